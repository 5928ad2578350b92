public class Vehicle extends Board {

  private int offset;
  private int maxBound;
  private int minBound;
  public int side;
  public int state;
  public static GameLoop game;
  public int lastTarget;
  public int cooldown;
  public int turnTimer;
  public int waitCount;

  public Vehicle(int i) {
    lastTarget = -1;
    side = i;
  }

  public Vehicle(Vehicle vehicle, int i) {
    super(vehicle);
    lastTarget = -1;
    side = i;
  }

  public boolean isSameSide(Vehicle vehicle) {
    return vehicle != null && ((side < 6 && vehicle.side < 6) || (side >= 6 && vehicle.side >= 6));
  }

  public void update() {
    if (!active) {
      return;
    }

    if(--cooldown == 0) {
      // Undoes the quarter-turn (0x4000) that setCooldown added, once the countdown reaches zero.
      // The countdown keeps going negative afterwards.
      angle -= 0x4000;
      setPosition(aim, angle);
    }

    // The locked target and the active tank skip the AI below but still get the physics and the
    // edge handling.
    if (this != game.lockedTarget && this != game.activeTank) {
      if (game.state == 1) {
        if (game.projectile.target == this) {
          waitCount++;
        } else {
          waitCount = 0;
        }
        if (state == 2) {
          if (side < 6) {
            // Recomputed every frame, so this overwrites the random jitter added in setState.
            offset = 393216;
          } else {
            offset = -393216;
          }
          if(!isSameSide((Vehicle)game.projectile.target)) offset = -offset;
        }
        if(game.projectile.target != null && isSameSide(((Vehicle)game.projectile.target))) {
          if(state != 0) {
            if(game.projectile.target != this) {
              Vehicle tank = game.findTank(this, side >= 6 ? 0 : 6, 5, 3);
              if (tank != null && game.rollChance(side, game.statSpeed)) {
                setCooldown(10);
              }
              moveToLane();
            } else {
              // The distance from row 360 (sides below 6) or row 0, minus 24. The range 0..45
              // therefore accepts distances of 25 to 68 rows.
              int diff = (side < 6 ? 360 : 0) - getGridY();
              int diffAbs = Math.abs(diff) - 24;
              if (diffAbs < 45 && diffAbs > 0 && game.rollChance(side, game.statReload)) {
                int l4 = game.trajectory.worldX - 0x180000;
                // Scales the x offset from column 96 by 0x118000/0x190000, which is 70/100.
                int j5 = fixedDiv(fixedMul(l4, 0x118000), 0x190000);
                setTarget(
                  fixedAtan2(0x180000 + j5 - worldX, ((side < 6 ? 336 : 24) << 14) - worldY),
                  0x30000
                );
              } else {
                int homeX = getHomeX();
                Vehicle vehicle = null;
                // Shift binds looser than +, so the threshold is (chance + waitCount) * 2,
                // compared against 0..99.
                if (waitCount > 20 && Math.abs(game.random.nextInt() % 100) < (game.getChance(side, game.statArmor) + waitCount << 1)
                    && (vehicle = game.findTank(this, side < 6 ? 1 : 7, 5, game.rollChance(side, game.statMobility) ? 2 : 0)) != null) {
                  attack(vehicle);
                } else if(game.isClear(this)) {
                  setPosition(homeX, angle);
                } else if(game.rollChance(side, game.statPower) && aim != homeX - 32 && aim != homeX + 32) {
                  int offset = 32;
                  if(game.random.nextInt() < 0) offset = -offset;
                  setPosition(homeX + offset, angle);
                }
              }
            }
          } else if(state == 0) {
            if(game.projectile.target == this) {
              setPosition(getHomeX(), 0);
              game.projectile.moveBy(0, 0);
              game.projectile.worldX = worldX + fixedMul(0x50000, fixedSin(aim));
              game.projectile.worldY = worldY + fixedMul(0x50000, fixedSin(aim));
              attack(game.findTank(this, side + 1, 5, 0));
            } else {
              moveBy((this.gridX << 14) - worldX, (homeY << 14) - worldY);
            }
          }
        } else if(state != 0) {
          if(game.nextTarget == this) {
            if(game.projectile.target != null
                && (side < 6 ? game.projectile.worldY : 0x5a0000 - game.projectile.worldY) >= 0x84000) {
              // A new roll happens only when the timer is at zero. Then it chases for 20 frames or
              // holds the lane for 20 frames.
              if(turnTimer == 0) {
                if(game.rollChance(side, game.statRange)) {
                  turnTimer = 20;
                } else {
                  turnTimer = -20;
                }
              }
              if(turnTimer > 0) {
                moveToward(game.projectile);
                turnTimer--;
              } else {
                moveToLane();
                turnTimer++;
              }
            } else {
              moveToward(game.projectile);
              turnTimer = 0;
            }
          } else {
            moveToLane();
            turnTimer = 0;
          }
        } else if(state == 0) {
          // Within 45 rows of the projectile, track its x, clamped to columns 84..108, which is 96
          // +/- 12.
          if(Math.abs(game.projectile.worldY - worldY) < 0xb4000) {
            int j3 = game.projectile.worldX;
            if(j3 < 0x150000) {
              j3 = 0x150000;
            }
            if(j3 > 0x1b0000) {
              j3 = 0x1b0000;
            }
            moveBy(j3 - worldX, 0);
          } else if(velY == 0) {
            moveBy((this.gridX << 14) - worldX, (homeY << 14) - worldY);
          }
        }
      }
    }

    super.update();
    {
      // World coordinates are grid units shifted left by 14. For example, 0x300000 is column 192
      // and 0x5a0000 is row 360.
      int x = getGridX();
      int y = getGridY();
      // The corner cuts snap onto the diagonal. Here that is y = 38 - x, since 0x98000 is 38 <<
      // 14.
      if (x < 38 && y < 38 && y < 38 - x) {
        worldY = 0x98000 - worldX;
        moveBy(0, 0);
      }
      if (x > 154 && y < 38 && y < -154 + x) {
        worldY = -0x268000 + worldX;
        moveBy(0, 0);
      }
      if (x < 38 && y > 322 && y > 322 + x) {
        worldY = 0x508000 + worldX;
        moveBy(0, 0);
      }
      // Only this corner shares the else chain with the edge clamps. When it applies, the edge
      // clamps are skipped this frame.
      if (x > 154 && y > 322 && y > 514 - x) {
        worldY = 0x808000 - worldX;
        moveBy(0, 0);
      } else if (x < 0) { // Left bound
        worldX = 0;
        moveBy(0, velY);
      } else if (x > 192) { // Right bound
        worldX = 0x300000;
        moveBy(0, velY);
      } else if (y < 0) { // Top bound
        worldY = 0;
        moveBy(velX, 0);
      } else if (y > 360) { // Bottom bound
        worldY = 0x5a0000;
        moveBy(velX, 0);
      }
      // Entering the strip around column 96 rolls back the step and keeps only the smaller
      // velocity component. The strip reaches 10 rows deeper when state != 0.
      if (y < 24 + (state != 0 ? 10 : 0) && Math.abs(x - 96) < 12 && y > 14) {
        worldX -= velX;
        worldY -= velY;
        if (Math.abs(velX) > Math.abs(velY)) {
          moveBy(0, velY);
        } else {
          moveBy(velX, 0);
        }
      }
      if (y > 336 - (state != 0 ? 10 : 0) && Math.abs(x - 96) < 12 && y < 346) {
        worldX -= velX;
        worldY -= velY;
        if (Math.abs(velX) > Math.abs(velY)) {
          moveBy(0, velY);
        } else {
          moveBy(velX, 0);
        }
      }
    }
    if(speed != 0) {
      if(!isMoving()) {
        brake();
      }
    } else {
      halt();
    }
  }

  public void setCooldown(int i) {
    // Only re-arms after cooldown has fallen below -i. With i = 10, that is more than 20 updates
    // after the previous call, so the quarter-turn is never stacked twice.
    if(cooldown < -i) {
      cooldown = i;
      angle += 0x4000;
      setPosition(aim, angle);
    }
  }

  public void moveToLane() {
    int l = (gridX << 14) - worldX;
    int i1 = getTargetX() - worldY;
    // Moves only if more than 10 grid units (0x28000) off on either axis. Otherwise it calls
    // moveBy(0, 0) every third frame.
    if(Math.abs(i1) > 0x28000 || Math.abs(l) > 0x28000) {
      moveBy(l, i1);
    } else if(game.frameCount % 3 == 0) {
      moveBy(0, 0);
    }
  }

  private int getTargetX() {
    Board drawable = game.projectile;
    if(state == 1 && !isSameSide((Vehicle)game.projectile.target)
        && ((side < 6 && game.projectile.getGridY() <= 120) || (side >= 6 && game.projectile.getGridY() >= 240))) {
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
      // Sides not listed use tanks[0].
      drawable = game.tanks[i];
      setCooldown(50);
    }
    // Returns a world Y clamped to [minBound, maxBound].
    int i1 = drawable.worldY + offset;
    if(i1 < minBound) {
      i1 = minBound;
    } else if(i1 > maxBound) {
      i1 = maxBound;
    }
    return i1;
  }

  public void attack(Vehicle vehicle) {
    int i = vehicle.worldX - game.projectile.worldX;
    int j = vehicle.worldY - game.projectile.worldY;
    // The distance divided by 0x30000. The target is led by its velocity times k.
    int k = fixedDiv(fixedSqrt(fixedMul(i, i) + fixedMul(j, j)), 0x30000);
    game.projectile.moveBy(fixedDiv(fixedMul(k, vehicle.velX) + i, k), fixedDiv(fixedMul(k, vehicle.velY) + j, k));
    if(game.state == 1 && !game.rollChance(side, game.statMorale)) {
      // The remainder shifted right by 5 perturbs aim by -8..7.
      game.projectile.aim += game.random.nextInt() % 256 >> 5;
      if(game.projectile.speed > 3) {
        game.projectile.speed -= Math.abs(game.random.nextInt() % 3) << 14;
      }
    }
    setTarget(game.projectile.aim, game.projectile.speed);
    game.lockedTarget = vehicle;
    // Lock lasts the integer part of k plus 2 frames.
    game.lockTimer = (k >> 14) + 2;
  }

  public void setTarget(int x, int y) {
    game.projectile.setPosition(x, y);
    game.projectile.target = null;
    game.projectile.pathStep = 0;
    game.defaultTarget = this;
    game.retargetTimer = 3;
  }

  public void setState(int i) {
    state = i;
    switch(i) {
      default:
        break;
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
        // State 0 pins Y to the home row.
        minBound = homeY << 14;
        maxBound = minBound;
        if (side == 0) {
          hold = 1;
        } else {
          hold = 2;
        }
        break;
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
        if (!isSameSide((Vehicle) game.projectile.target)) {
          offset = -offset;
        }
        break;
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
      // Each % gives a signed jitter, for example -9..9 raw units for offset.
      offset += game.random.nextInt() % 10;
      minBound += game.random.nextInt() % 5;
      maxBound += game.random.nextInt() % 5;
    }
    angle += game.random.nextInt() % 8192;
  }

  public int getHomeX() {
    return side >= 6 ? 0 : 128;
  }
}
