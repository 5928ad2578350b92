/*
 * Checks Entity's fixed-point helpers, where 1 << 14 is one grid unit and a heading runs 0..255:
 * the trigonometry tables against angleOf, the speed cap and stop rules of moveBy and accelerate,
 * a path-driven sweep, what reset restores and how sortByDepth treats a short list.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EntityTest {
    @Test
    public void headingsRunClockwiseFromUpAndAngleOfInvertsThem() {
        // sin(0) is -1.0, so heading 0 points up the screen, towards smaller y; 64 points right,
        // 128 down and 192 left.
        assertEquals(-16384, Entity.sin(0));
        assertEquals(0, Entity.cos(0));
        assertEquals(16384, Entity.cos(64));
        assertEquals(16384, Entity.sin(128));
        assertEquals(-16384, Entity.cos(192));
        assertEquals(0, Entity.angleOf(0, -5));
        assertEquals(96, Entity.angleOf(7, 7));
        assertEquals(192, Entity.angleOf(-1 << 14, 0));
        // Each heading's unit vector, scaled by 24, must come back through angleOf as the same
        // heading, so the tables and their inverse agree on all 256 values.
        for (int a = 0; a < 256; a++) {
            assertEquals(a, Entity.angleOf(Entity.cos(a) * 24, Entity.sin(a) * 24));
        }
        assertEquals(5 << 14, Entity.sqrt(25 << 14));
        // mul and div rescale by 1 << 14, so 6 × 0.5 = 3 and 2 ÷ 0.5 = 4.
        assertEquals(3 << 14, Entity.mul(6 << 14, 1 << 13));
        assertEquals(4 << 14, Entity.div(2 << 14, 1 << 13));
    }

    @Test
    public void motionIsCappedAtTheTopSpeedAndStopsOnAZeroVector() {
        Entity unit = new Entity();
        unit.speed = 3 << 14;
        // The vector is 50 units long; moveBy caps its length at speed, 3, but keeps its
        // direction, so velocityX is 3 × 3/5 = 1.8 units, give or take 2 raw units.
        unit.moveBy(30 << 14, 40 << 14);
        assertEquals(3 << 14, unit.currentSpeed);
        assertEquals(Entity.angleOf(3, 4), unit.angle);
        assertEquals((3 << 14) * 3 / 5, unit.velocityX, 2);
        unit.moveBy(1 << 14, 0);
        assertEquals(1 << 14, unit.velocityX);
        assertEquals(64, unit.angle);
        unit.update();
        assertEquals(1, unit.getX());
        assertEquals(2, unit.direction);
        unit.moveBy(0, 0);
        assertEquals(0, unit.currentSpeed);
        assertEquals(64, unit.angle);
        // friction never turns the motion round
        unit.setHeading(128, 2048);
        unit.accelerate(0, -4096);
        assertEquals(0, unit.currentSpeed);
        assertEquals(0, unit.velocityY);
    }

    @Test
    public void theTargetSweepsAcrossTheGoalMouthAndBack() {
        Entity target = new Entity();
        target.homeX = 96;
        target.homeY = 14;
        target.path = new byte[] {1, 7, 0, 4, -7, 0, 10, 7, 0, 12, 7, 0};
        target.reset();
        int min = 96, max = 96;
        // Over 26 updates x passes 96 at ticks 12 and 25 and reaches 75 and 117, 21 columns either
        // side, while y stays on row 14.
        for (int tick = 0; tick < 26; tick++) {
            target.update();
            min = Math.min(min, target.getX());
            max = Math.max(max, target.getX());
            if (tick % 13 == 12) {
                assertEquals(96, target.getX());
            }
        }
        assertEquals(75, min);
        assertEquals(117, max);
        assertEquals(14, target.getY());
    }

    @Test
    public void resetPutsTheUnitHomeAndDropsThePuck() {
        Entity puck = new Entity();
        puck.homeX = 96;
        puck.homeY = 180;
        puck.holder = new Entity();
        puck.holdTicks = 9;
        puck.setPosition(10, 10);
        puck.setHeading(32, 1 << 14);
        // The unit goes home with holder and holdTicks cleared and no velocity, but its heading of
        // 32 stays.
        puck.reset();
        assertEquals(96, puck.getX());
        assertEquals(180, puck.getY());
        assertNull(puck.holder);
        assertEquals(0, puck.holdTicks);
        assertEquals(0, puck.velocityX);
        assertEquals(32, puck.angle);
    }

    @Test
    public void sortingByDepthKeepsTheListInItsOrder() {
        Entity[] list = new Entity[3];
        for (int i = 0; i < 3; i++) {
            list[i] = new Entity();
            list[i].setPosition(0, 30 - 10 * i);
        }
        Entity first = list[0];
        Entity.sortByDepth(list);
        assertSame(first, list[0]);
        assertEquals(30, list[0].getY());
    }
}
