import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The other modes of menu 6: the free hunt (mode 20) and the shooting range (mode 18). */
public class OtherModesTest {
    static int option(int row) {
        return ((int[]) GameDriver.get("optionValues"))[row];
    }

    static void toRange() {
        GameDriver.toMainMenu();
        GameDriver.keys(CareerTest.CHEAT);
        GameDriver.choose(5);
        GameDriver.choose(209);
    }

    @Test
    public void theFreeHuntSetupKeepsTheWeaponsApart() {
        GameDriver.toMainMenu();
        GameDriver.keys(CareerTest.CHEAT);
        GameDriver.choose(5);
        GameDriver.choose(208);
        assertEquals(5, GameDriver.i("menuType"));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("the second region", 1, option(1));
        GameDriver.press(GameDriver.DOWN);
        int other = option(3);
        for (int k = 0; k < 5; k++) {
            GameDriver.press(GameDriver.RIGHT);
            assertTrue("weapons A and B never equal", option(2) != option(3));
        }
        assertEquals(other, option(3));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(20, GameDriver.i("dialogId"));
        assertEquals("region 2", 6, GameDriver.i("difficulty"));
        assertEquals((1 << option(2)) | (1 << option(3)), GameDriver.i("activeMask"));
    }

    @Test
    public void theFreeHuntEndsAtItsTimeWithResults() {
        LevelEndTest.freeHuntToTheEnd(0);
        for (int k = 0; k < 40 && GameDriver.i("gameState") != 12; k++) {
            GameDriver.press('8');
        }
        assertEquals("the results", 12, GameDriver.i("gameState"));
        for (int k = 0; k < 6 && GameDriver.i("gameState") == 12; k++) {
            GameDriver.press(GameDriver.FIRE);
        }
        assertEquals(6, GameDriver.i("menuType"));
    }

    @Test
    public void theRangeIsShutUntil30000Points() {
        GameDriver.toMainMenu();
        GameDriver.choose(5);
        GameDriver.choose(209);
        assertEquals("locked", 6, GameDriver.i("menuType"));
        assertEquals(2, GameDriver.i("gameState"));
    }

    @Test
    public void theFirstRangeRoundStartsStraightIn() {
        toRange();
        assertEquals(18, GameDriver.i("dialogId"));
        assertTrue(GameDriver.until(7, 80) || GameDriver.until(8, 80));
        for (int k = 0; k < 100 && GameDriver.i("scene") != 73; k++) {
            if (GameDriver.get("message") != null) {
                GameDriver.press('8');
            } else {
                GameDriver.frames(2);
            }
        }
        GameDriver.frames(30);
        assertEquals("the shotgun", 1, GameDriver.i("activeColumn"));
        assertEquals(99, HuntTest.ints("reserveAmmo")[1]);
        assertEquals("round + 4 hits", GameDriver.i("difficulty2") + 4, GameDriver.i("monsterTarget"));
        assertEquals(15, GameDriver.i("monstersTotal"));
        assertTrue("clays are thrown", GameDriver.i("monstersRemaining") < 15);
    }

    @Test
    public void aRoundThatCannotBeWonEndsTheRun() {
        toRange();
        for (int k = 0; k < 200 && GameDriver.i("dialogId") == 18; k++) {
            if (GameDriver.get("message") != null) {
                GameDriver.press('8');
            } else {
                GameDriver.frames(20);
            }
        }
        assertEquals("failed", 156, GameDriver.i("saveTxtPos"));
        assertFalse(GameDriver.z("allowSaving"));
    }

    @Test
    public void afterTheFirstRoundTheRangeAsksNewOrContinue() {
        GameDriver.toMainMenu();
        GameDriver.keys(CareerTest.CHEAT);
        GameDriver.set("difficulty2", Integer.valueOf(3));
        GameDriver.choose(5);
        GameDriver.choose(209);
        assertEquals(7, GameDriver.i("menuType"));
        GameDriver.choose(3);
        assertEquals(21, GameDriver.i("menuType"));
        GameDriver.choose(20);
        assertEquals("a new run starts at round 1", 1, GameDriver.i("difficulty2"));
        assertEquals(18, GameDriver.i("dialogId"));
    }
}
