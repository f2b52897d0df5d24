/*
 * Plays the free hunt and the shooting range reached from menu 5 and checks their setup, rounds,
 * scores and saving. Setup tests move through optionValues rows and read huntMode, levelIndex and
 * activeMask after starting. Range tests share toRange, untilTheRoundRuns and clearTheFirstRound:
 * the last shoots clays from the entity list while scene is 73, counting shots and misses from
 * ammo and claysHit, then pages on to the scores in state 11. The counts let a test check
 * shotsTaken and the percentage that getPercentage returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The other modes of menu 6: the free hunt (mode 20) and the shooting range (mode 18). */
public class OtherModesTest {
    /**
     * Current value of setup row row: row 1 is the region, rows 2 and 3 the two weapons.
     */
    static int option(int row) {
        return ((int[]) GameDriver.get("optionValues"))[row];
    }

    static void toRange() {
        GameDriver.toMainMenu();
        // The cheat opens every level and weapon, so the range, needing 30000 points, can be
        // entered.
        GameDriver.keys(CareerTest.CHEAT);
        GameDriver.choose(5);
        GameDriver.choose(209);
    }

    /** Reads the round's messages until it throws clays (step 73). */
    static void untilTheRoundRuns() {
        // Bounded at 100 reads so a round that never reaches scene 73 fails an assertion rather
        // than hanging.
        for (int k = 0; k < 100 && GameDriver.i("scene") != 73; k++) {
            GameDriver.readOrWait(2);
        }
    }

    /**
     * The range from the start, its first round cleared by shooting the clays; the shots
     * and the shots that hit nothing, counted by the test.
     */
    static int[] clearTheFirstRound() {
        toRange();
        untilTheRoundRuns();
        // Index 0 counts rounds fired, index 1 shots that left claysHit unchanged.
        int[] shots = new int[2];
        for (int k = 0; k < 1000 && GameDriver.i("scene") == 73; k++) {
            Object[] clay = null;
            // Walks the list through link e[4] and keeps the last entity of type 4 with its first
            // flag set.
            for (Object[] e = (Object[]) GameDriver.get("entityList"); e != null; e = (Object[]) e[4]) {
                if (((byte[]) e[2])[0] == 4 && ((boolean[]) e[1])[0]) {
                    clay = e;
                }
            }
            if (clay == null) {
                GameDriver.frames(1);
            } else {
                int hits = GameDriver.i("claysHit");
                // Clip plus reserve of weapon slot 1 before the shot; the drop after panAndShoot
                // is the number fired.
                int rounds = HuntTest.ints("clipAmmo")[1] + HuntTest.ints("reserveAmmo")[1];
                HuntTest.panAndShoot(clay, 0);
                int fired = rounds - HuntTest.ints("clipAmmo")[1] - HuntTest.ints("reserveAmmo")[1];
                shots[0] += fired;
                // A shot counts as a miss only if rounds were fired and claysHit did not rise.
                shots[1] += fired > 0 && GameDriver.i("claysHit") == hits ? 1 : 0;
            }
        }
        // Once the clays stop, '8' pages the end-of-round messages until state 11.
        for (int k = 0; k < 100 && GameDriver.i("gameState") != 11; k++) {
            GameDriver.press('8');
        }
        assertEquals("the round's scores", 11, GameDriver.i("gameState"));
        return shots;
    }

    @Test
    public void theFreeHuntSetupKeepsTheWeaponsApart() {
        GameDriver.toMainMenu();
        GameDriver.keys(CareerTest.CHEAT);
        GameDriver.choose(5);
        GameDriver.choose(208);
        assertEquals(5, GameDriver.i("menuType"));
        // RIGHT on row 1 picks the second region, which starts as level index 6.
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("the second region", 1, option(1));
        GameDriver.press(GameDriver.DOWN);
        int other = option(3);
        // Five RIGHT presses cycle weapon A through its values; each must differ from weapon B,
        // and B must end unchanged.
        for (int k = 0; k < 5; k++) {
            GameDriver.press(GameDriver.RIGHT);
            assertTrue("weapons A and B never equal", option(2) != option(3));
        }
        assertEquals(other, option(3));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(20, GameDriver.i("huntMode"));
        assertEquals("region 2", 6, GameDriver.i("levelIndex"));
        // Each chosen weapon sets its own bit, so weapons 2 and 0 would give mask 5.
        assertEquals((1 << option(2)) | (1 << option(3)), GameDriver.i("activeMask"));
    }

    @Test
    public void aLockedWeaponIsLeftOutOfTheFreeHunt() {
        GameDriver.toMainMenu();
        GameDriver.choose(5);
        GameDriver.choose(208);
        // Without the cheat unlockedWeapons is 1.
        assertEquals("two weapons open", 1, GameDriver.i("unlockedWeapons"));
        GameDriver.press(GameDriver.DOWN);
        // Sets weapon A to 2 and weapon B to 0, each within four presses.
        for (int k = 0; k < 4 && option(2) != 2; k++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.DOWN);
        for (int k = 0; k < 4 && option(3) != 0; k++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
        assertEquals(20, GameDriver.i("huntMode"));
        // Weapon 2 is not open, so only bit 0 stays in the mask, which is 1.
        assertEquals("weapon B alone", 1, GameDriver.i("activeMask"));
    }

    @Test
    public void theFreeHuntEndsAtItsTimeWithResults() {
        LevelEndTest.freeHuntToTheEnd(0);
        // '8' pages to the results in state 12, at most 40 times.
        for (int k = 0; k < 40 && GameDriver.i("gameState") != 12; k++) {
            GameDriver.press('8');
        }
        assertEquals("the results", 12, GameDriver.i("gameState"));
        LevelEndTest.throughTheResults();
        assertEquals(6, GameDriver.i("menuType"));
    }

    @Test
    public void theRangeIsShutUntil30000Points() {
        GameDriver.toMainMenu();
        GameDriver.choose(5);
        GameDriver.choose(209);
        // Without the cheat entry 209 leaves menu 6 open and stays in state 2.
        assertEquals("locked", 6, GameDriver.i("menuType"));
        assertEquals(2, GameDriver.i("gameState"));
    }

    @Test
    public void theFirstRangeRoundStartsStraightIn() {
        toRange();
        assertEquals(18, GameDriver.i("huntMode"));
        // Either state 7 or state 8 is accepted; the second wait runs only if the first fails.
        assertTrue(GameDriver.until(7, 80) || GameDriver.until(8, 80));
        untilTheRoundRuns();
        // Waits until at least one of the 15 clays is thrown.
        for (int k = 0; k < 100 && GameDriver.i("claysLeft") == 15; k++) {
            GameDriver.readOrWait(1);
        }
        assertEquals("the shotgun", 1, GameDriver.i("currentWeapon"));
        assertEquals(99, HuntTest.ints("reserveAmmo")[1]);
        // Round 1 needs 5 hits; the next test sees 6 at round 2.
        assertEquals("round + 4 hits", GameDriver.i("rangeLevel") + 4, GameDriver.i("claysNeeded"));
        assertEquals(15, GameDriver.i("claysTotal"));
        assertTrue("clays are thrown", GameDriver.i("claysLeft") < 15);
        boolean thrown = false;
        // A rise in spawnTimer between two frames is taken as a fresh throw, after which a type 5
        // entity must exist.
        for (int k = 0; k < 400 && !thrown; k++) {
            int timer = GameDriver.i("spawnTimer");
            GameDriver.frames(1);
            thrown = GameDriver.i("spawnTimer") > timer;
        }
        assertTrue("a bird", thrown && CareerTest.firstOfType(5) != null);
    }

    @Test
    public void aRoundThatCannotBeWonEndsTheRun() {
        toRange();
        // Nothing is shot, so the round runs out and huntMode leaves 18 within 200 reads.
        for (int k = 0; k < 200 && GameDriver.i("huntMode") == 18; k++) {
            GameDriver.readOrWait(20);
        }
        // Text 156 without saving marks the failed run, whereas the finished tutorial gives 155
        // with saving allowed.
        assertEquals("failed", 156, GameDriver.i("saveTxtPos"));
        assertFalse(GameDriver.z("allowSaving"));
    }

    @Test
    public void afterTheFirstRoundTheRangeAsksNewOrContinue() {
        GameDriver.toMainMenu();
        GameDriver.keys(CareerTest.CHEAT);
        // Round 3 stored, so entering the range asks new or continue in menu 7.
        GameDriver.set("rangeLevel", Integer.valueOf(3));
        GameDriver.choose(5);
        GameDriver.choose(209);
        assertEquals(7, GameDriver.i("menuType"));
        GameDriver.choose(3);
        assertEquals(21, GameDriver.i("menuType"));
        // Entry 20 in menu 21 starts a new run, resetting rangeLevel to 1.
        GameDriver.choose(20);
        assertEquals("a new run starts at round 1", 1, GameDriver.i("rangeLevel"));
        assertEquals(18, GameDriver.i("huntMode"));
    }

    @Test
    public void aClearedRoundShowsItsScoresAndFiveStartsTheNext() {
        int[] shots = clearTheFirstRound();
        assertEquals("the next round", 2, GameDriver.i("rangeLevel"));
        assertEquals("the best score kept", GameDriver.i("score"), GameDriver.i("bestPoints"));
        assertEquals("shots", shots[0], GameDriver.i("shotsTaken"));
        // Integer percentage of hits: 12 shots with 3 misses gives 9 * 100 / 12 = 75.
        assertEquals("accuracy", (shots[0] - shots[1]) * 100 / shots[0], ((Integer) GameDriver.call("getPercentage")).intValue());
        GameDriver.press('5');
        untilTheRoundRuns();
        assertEquals("round 2 needs 6", 6, GameDriver.i("claysNeeded"));
        // The restart shows round 2 was saved when it was reached.
        GameDriver.restart();
        assertEquals("saved", 2, GameDriver.i("rangeLevel"));
    }

    @Test
    public void rightSoftAfterARoundLeavesTheRange() {
        clearTheFirstRound();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // Right soft key after the scores opens confirm menu 18; entry 20 leaves to main menu 1.
        assertEquals(18, GameDriver.i("menuType"));
        GameDriver.choose(20);
        assertTrue(GameDriver.until(2, 80));
        assertEquals("the main menu", 1, GameDriver.i("menuType"));
    }
}
