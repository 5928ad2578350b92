/**
 * Drives one skater in a two-team puck game. Positions use fixed point with 14 fractional bits, so
 * 0x40000 is 4 px. Each visible frame, update ends a speed burst, runs the AI while game.state is
 * 1, calls Entity's update, and then pushes the player out of the cut corners, the edges and the
 * strips beside column 96. setRole stores an offset and a Y range, and moveToLane heads for homeX
 * and the clamped row that getTargetY works out from them. passTo and shoot release the puck
 * through the static game, which must be set before setRole or update runs.
 */
public class Player extends Entity {

  /**
   * Added to the followed entity's posY in getTargetY, so 393216 is 24 px.
   */
  private int offset;
  /**
   * maxBound and minBound clamp the lane row and come only from setRole; for role 0 they are
   * equal.
   */
  private int maxBound;
  private int minBound;
  /**
   * Sides 0 to 5 form one team and 6 to 11 the other, as isTeammate decides.
   */
  public int side;
  public int role;
  public static GameLoop game;
  public int lastTarget;
  /**
   * Starts at 0 and drops by one on every visible update, so the first burst needs 11 updates
   * before setCooldown(10) arms it.
   */
  public int cooldown;
  /**
   * While chasing, a positive value counts down the frames left to chase and a negative value
   * counts the frames left in the lane; 0 means no choice has been made yet.
   */
  public int turnTimer;
  public int waitCount;

  public Player(int i) {
    lastTarget = -1;
    side = i;
  }

  public Player(Player template, int i) {
    super(template);
    lastTarget = -1;
    side = i;
  }

  public boolean isTeammate(Player other) {
    // A null holder counts as no teammate, so a loose puck is handled like an opponent's puck.
    return other != null && ((side < 6 && other.side < 6) || (side >= 6 && other.side >= 6));
  }

  public void update() {
    if (!visible) {
      return;
    }

    if(--cooldown == 0) {
      // Undoes the burst of 1 px a frame (speed += 0x4000) that setCooldown added, once the
      // countdown reaches zero. The countdown keeps going negative afterwards.
      speed -= 0x4000;
      setHeading(angle, speed);
    }

    // The receiver and the active player skip the AI below but still get the physics and the
    // edge handling.
    if (this != game.receiver && this != game.activePlayer) {
      if (game.state == 1) {
        if (game.puck.holder == this) {
          waitCount++;
        } else {
          waitCount = 0;
        }
        if (role == 2) {
          if (side < 6) {
            // Recomputed every frame, so this overwrites the random jitter added in setRole.
            offset = 393216;
          } else {
            offset = -393216;
          }
          if(!isTeammate((Player)game.puck.holder)) offset = -offset;
        }
        if(game.puck.holder != null && isTeammate((Player) game.puck.holder)) {
          if(role != 0) {
            if(game.puck.holder != this) {
              // A speed roll may add a 10-tick burst, but only when findPlayer returns a player.
              Player opponent = game.findPlayer(this, side >= 6 ? 0 : 6, 5, 3);
              if (opponent != null && game.rollChance(side, game.statSpeed)) {
                setCooldown(10);
              }
              moveToLane();
            } else {
              // Gives the distance to the end row the team attacks. |diff| from 25 to 68 allows a
              // shot; for side 2 at y 300, diff is 60 and diffAbs is 36.
              int diff = (side < 6 ? 360 : 0) - getY();
              int diffAbs = Math.abs(diff) - 24;
              if (diffAbs < 45 && diffAbs > 0 && game.rollChance(side, game.statReload)) {
                // 0x180000 is column 96. The target's offset from it is scaled by
                // 0x118000/0x190000, that is 70/100, so a target 20 px right makes an aim 14 px
                // right, toward row 336 or 24, at 3 px a tick.
                int targetDx = game.target.posX - 0x180000;
                int aimDx = div(mul(targetDx, 0x118000), 0x190000);
                shoot(
                  angleOf(0x180000 + aimDx - posX, ((side < 6 ? 336 : 24) << 14) - posY),
                  0x30000
                );
              } else {
                int heading = homeAngle();
                Player mate = null;
                // Because + binds tighter than <<, the chance is (stat + waitCount) * 2 percent;
                // with stat 10 and waitCount 25 that is 70.
                if (waitCount > 20 && Math.abs(game.random.nextInt() % 100) < (game.getStat(side, game.statArmor) + waitCount << 1)
                    && (mate = game.findPlayer(this, side < 6 ? 1 : 7, 5, game.rollChance(side, game.statMobility) ? 2 : 0)) != null) {
                  passTo(mate);
                } else if(game.hasClearPath(this)) {
                  setHeading(heading, speed);
                } else if(game.rollChance(side, game.statPower) && angle != heading - 32 && angle != heading + 32) {
                  int offset = 32;
                  if(game.random.nextInt() < 0) offset = -offset;
                  setHeading(heading + offset, speed);
                }
              }
            }
          } else if(role == 0) {
            if(game.puck.holder == this) {
              // The heading is set first so that the puck is placed 5 px ahead along it.
              setHeading(homeAngle(), 0);
              game.puck.moveBy(0, 0);
              game.puck.posX = posX + mul(0x50000, cos(angle));
              game.puck.posY = posY + mul(0x50000, sin(angle));
              passTo(game.findPlayer(this, side + 1, 5, 0));
            } else {
              moveBy((homeX << 14) - posX, (homeY << 14) - posY);
            }
          }
        } else if(role != 0) {
          if(game.closestPlayer == this) {
            // Mirrored with 0x5a0000 (row 360), a held puck at least 33 px from row 0 (or from row
            // 360) makes turnTimer commit for 20 frames to chasing or to the lane.
            if(game.puck.holder != null
                && (side < 6 ? game.puck.posY : 0x5a0000 - game.puck.posY) >= 0x84000) {
              if(turnTimer == 0) {
                if(game.rollChance(side, game.statRange)) {
                  turnTimer = 20;
                } else {
                  turnTimer = -20;
                }
              }
              if(turnTimer > 0) {
                chase(game.puck);
                turnTimer--;
              } else {
                moveToLane();
                turnTimer++;
              }
            } else {
              chase(game.puck);
              turnTimer = 0;
            }
          } else {
            moveToLane();
            turnTimer = 0;
          }
        } else if(role == 0) {
          // Within 45 px of the puck's row, the goalie tracks its X, clamped to 84 to 108 px,
          // which is 96 ± 12.
          if(Math.abs(game.puck.posY - posY) < 0xb4000) {
            int puckX = game.puck.posX;
            if(puckX < 0x150000) {
              puckX = 0x150000;
            }
            if(puckX > 0x1b0000) {
              puckX = 0x1b0000;
            }
            moveBy(puckX - posX, 0);
          } else if(velocityY == 0) {
            moveBy((homeX << 14) - posX, (homeY << 14) - posY);
          }
        }
      }
    }

    super.update();
    {
      int x = getX();
      int y = getY();
      // Each corner cut puts the player back on its diagonal. For the top-left, x + y = 38, so
      // posY becomes 38 px minus posX.
      if (x < 38 && y < 38 && y < 38 - x) {
        posY = 0x98000 - posX;
        moveBy(0, 0);
      }
      if (x > 154 && y < 38 && y < -154 + x) {
        posY = -0x268000 + posX;
        moveBy(0, 0);
      }
      if (x < 38 && y > 322 && y > 322 + x) {
        posY = 0x508000 + posX;
        moveBy(0, 0);
      }
      if (x > 154 && y > 322 && y > 514 - x) {
        posY = 0x808000 - posX;
        moveBy(0, 0);
      } else if (x < 0) { // Left bound
        posX = 0;
        moveBy(0, velocityY);
      } else if (x > 192) { // Right bound
        posX = 0x300000;
        moveBy(0, velocityY);
      } else if (y < 0) { // Top bound
        posY = 0;
        moveBy(velocityX, 0);
      } else if (y > 360) { // Bottom bound
        posY = 0x5a0000;
        moveBy(velocityX, 0);
      }
      // Entering the strip around column 96 rolls back the step and keeps only the smaller
      // velocity component. The strip reaches 10 rows deeper when role != 0.
      if (y < 24 + (role != 0 ? 10 : 0) && Math.abs(x - 96) < 12 && y > 14) {
        posX -= velocityX;
        posY -= velocityY;
        if (Math.abs(velocityX) > Math.abs(velocityY)) {
          moveBy(0, velocityY);
        } else {
          moveBy(velocityX, 0);
        }
      }
      // Mirrors the top strip: it runs from row 336 (326 for role != 0) to row 346.
      if (y > 336 - (role != 0 ? 10 : 0) && Math.abs(x - 96) < 12 && y < 346) {
        posX -= velocityX;
        posY -= velocityY;
        if (Math.abs(velocityX) > Math.abs(velocityY)) {
          moveBy(0, velocityY);
        } else {
          moveBy(velocityX, 0);
        }
      }
    }
    if(currentSpeed != 0) {
      if(!isAnimating()) {
        startAnimation();
      }
    } else {
      stopAnimation();
    }
  }

  public void setCooldown(int i) {
    // Only re-arms after cooldown has fallen below -i. With i = 10, that is more than 20 updates
    // after the previous call, so the burst is never stacked twice.
    if(cooldown < -i) {
      // The burst lasts i ticks; getTargetY passes 50, which needs the cooldown below -50.
      cooldown = i;
      speed += 0x4000;
      setHeading(angle, speed);
    }
  }

  public void moveToLane() {
    int dx = (homeX << 14) - posX;
    int dy = getTargetY() - posY;
    // Moves only when the player is more than 10 px off in either axis. Closer than that, it calls
    // moveBy(0, 0) on every third frame.
    if(Math.abs(dy) > 0x28000 || Math.abs(dx) > 0x28000) {
      moveBy(dx, dy);
    } else if(game.frameCount % 3 == 0) {
      moveBy(0, 0);
    }
  }

  private int getTargetY() {
    Entity followed = game.puck;
    // A role 1 player marks a fixed opponent while the puck is not held by a teammate and lies in
    // its own end (y ≤ 120, or y ≥ 240 for sides 6 and up).
    if(role == 1 && !isTeammate((Player)game.puck.holder)
        && ((side < 6 && game.puck.getY() <= 120) || (side >= 6 && game.puck.getY() >= 240))) {
      int i = 0;
      switch(side) {
        default:
          break;
        case 1:
          i = 10;
          break;
        case 2:
          i = 11;
          break;
        case 7:
          i = 4;
          break;
        case 8:
          i = 5;
          break;
      }
      // Sides not listed use players[0].
      followed = game.players[i];
      setCooldown(50);
    }
    // For side 3 in role 1, a puck at 20 px gives 20 - 36 = -16, which is raised to minBound, 36
    // px.
    int i1 = followed.posY + offset;
    if(i1 < minBound) {
      i1 = minBound;
    } else if(i1 > maxBound) {
      i1 = maxBound;
    }
    return i1;
  }

  public void passTo(Player mate) {
    int dx = mate.posX - game.puck.posX;
    int dy = mate.posY - game.puck.posY;
    // k is the distance divided by 3 px, the number of ticks the puck needs at 3 px a tick. The
    // puck aims where the mate will be after k ticks; a mate 30 px away makes k 10 and
    // receiverTimer 12.
    int k = div(sqrt(mul(dx, dx) + mul(dy, dy)), 0x30000);
    game.puck.moveBy(div(mul(k, mate.velocityX) + dx, k), div(mul(k, mate.velocityY) + dy, k));
    if(game.state == 1 && !game.rollChance(side, game.statMorale)) {
      // The remainder shifted right by 5 perturbs angle by -8..7.
      game.puck.angle += game.random.nextInt() % 256 >> 5;
      if(game.puck.currentSpeed > 3) {
        game.puck.currentSpeed -= Math.abs(game.random.nextInt() % 3) << 14;
      }
    }
    shoot(game.puck.angle, game.puck.currentSpeed);
    game.receiver = mate;
    game.receiverTimer = (k >> 14) + 2;
  }

  public void shoot(int heading, int newSpeed) {
    game.puck.setHeading(heading, newSpeed);
    // The puck is released, and grabCooldown holds off a new grab for 3 ticks.
    game.puck.holder = null;
    game.puck.holdTicks = 0;
    game.lastShooter = this;
    game.grabCooldown = 3;
  }

  public void setRole(int i) {
    role = i;
    switch(i) {
      default:
        break;
      // The lanes mirror about row 180. Side below 6 uses offset -36 and range 36 to 230 px; the
      // other side uses +36 and 130 to 324.
      case 1:
        if (side < 6) {
          offset = -589824;
          minBound = 589824;
          maxBound = 3768320;
        } else {
          offset = 589824;
          minBound = 2129920;
          maxBound = 5308416;
        }
        break;
      case 0:
        offset = 0;
        // Role 0 pins Y to the home row.
        minBound = homeY << 14;
        maxBound = minBound;
        // Only side 0 faces down, while every other side faces up.
        if (side == 0) {
          facing = FACING_DOWN;
        } else {
          facing = FACING_UP;
        }
        break;
      // Role 2 uses ±24 px with range 57 to 278 or 82 to 303, flipped when a teammate does not
      // hold the puck.
      case 2:
        if (side < 6) {
          offset = 393216;
          minBound = 933888;
          maxBound = 4554752;
        } else {
          offset = -393216;
          minBound = 1343488;
          maxBound = 4964352;
        }
        if (!isTeammate((Player) game.puck.holder)) {
          offset = -offset;
        }
        break;
      // Role 3 uses ±45 px with range 105 to 315 or 45 to 255.
      case 3:
        if (side < 6) {
          offset = 737280;
          minBound = 1720320;
          maxBound = 5160960;
        } else {
          offset = -737280;
          minBound = 737280;
          maxBound = 4177920;
        }
        break;
    }
    if (i != 0) {
      // Java's % keeps the sign, so the jitter is well under 1 px. The speed change adds up over
      // repeated setRole calls.
      offset += game.random.nextInt() % 10;
      minBound += game.random.nextInt() % 5;
      maxBound += game.random.nextInt() % 5;
    }
    speed += game.random.nextInt() % 8192;
  }

  public int homeAngle() {
    // 128 is the heading used to carry the puck toward row 360, which sides below 6 attack.
    return side >= 6 ? 0 : 128;
  }
}
