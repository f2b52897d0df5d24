/*
 * Drives the running game through GameDriver, reading and writing its named fields, pressing keys
 * and stepping frames, to reach each way a level ends and check what follows. Helpers bring the
 * game to an end state: loseByAmmo for a loss, winTheFirstLevel and toTheResults for a won career
 * level, freeHuntToTheEnd for the timed free hunt. throughTheResults then pages onward, and
 * several tests call GameDriver.restart to check what was saved. The checks share a few fields:
 * saveTxtPos holds the end message, allowSaving separates a win from a loss, timeUntilAction is -1
 * while no end is queued, and huntMode turns -1 once the level is over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** How a level ends: its goal, its time or a loss; the results, the unlocks and the saves. */
public class LevelEndTest {
    /**
     * Level 0 from the start, fired into the sky until the rounds run out and the loss is queued;
     * tried again when a stray shot ends the level otherwise.
     */
    static void loseByAmmo() {
        // Up to three tries, because a shot into the sky can still end the level another way; the
        // loop stops as soon as the out-of-ammo message, 157, is set.
        for (int attempt = 0; attempt < 3; attempt++) {
            HuntTest.hunt(0);
            // Holding 2 moves the crosshair up, as HuntTest checks, so the shots below go into the
            // sky.
            GameDriver.hold('2', 20);
            // Fires until an end is queued (timeUntilAction no longer negative) or the level is
            // over; 150 shots of 9 frames each bound the wait.
            for (int k = 0; k < 150 && GameDriver.i("timeUntilAction") < 0 && GameDriver.i("huntMode") != -1; k++) {
                GameDriver.press('5');
                GameDriver.frames(9);
            }
            if (GameDriver.i("saveTxtPos") == 157) {
                break;
            }
        }
        assertEquals("out of ammo", 157, GameDriver.i("saveTxtPos"));
        assertFalse("a loss", GameDriver.z("allowSaving"));
        // Pages the end messages with 8, at most 40 presses, until state 10 shows.
        for (int k = 0; k < 40 && GameDriver.i("gameState") != 10; k++) {
            GameDriver.press('8');
        }
        // Menu 20 is the retry question; aLossOffersARetryThatRestarts and
        // noToTheRetryGoesToTheMainMenu answer it with choices 20 and 21.
        assertEquals("the retry question", 20, GameDriver.i("menuType"));
    }

    /** The free hunt, its 2700 ticks played out on the map. */
    static void freeHuntToTheEnd(int score) {
        startTheFreeHunt();
        // The score is set right after the start, so the results and unlocks at the end are worked
        // out from it.
        GameDriver.set("score", Integer.valueOf(score));
        // At most 40 steps of 100 frames; the loop ends early once huntMode is -1.
        for (int k = 0; k < 40 && GameDriver.i("huntMode") != -1; k++) {
            GameDriver.frames(100);
        }
        assertTrue("the time limit", GameDriver.i("elapsedTicks") >= 2700);
        assertTrue("a win", GameDriver.z("allowSaving"));
    }

    /** The free hunt from the start, set up as it comes, to its map. */
    static void startTheFreeHunt() {
        GameDriver.toMainMenu();
        GameDriver.choose(5);
        GameDriver.choose(208);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(20, GameDriver.i("huntMode"));
        // Either the opening message, state 8, arrives in the wait, or the map, state 9, already
        // shows.
        assertTrue(GameDriver.until(8, 80) || GameDriver.i("gameState") == 9);
        for (int k = 0; k < 10 && GameDriver.i("gameState") == 8; k++) {
            GameDriver.press('8');
        }
        assertEquals("the free hunt starts on the map", 9, GameDriver.i("gameState"));
    }

    /** Level 0 from the start, won by its three kills, to the results. */
    static void winTheFirstLevel() {
        HuntTest.hunt(0);
        toTheResults();
    }

    /** Pages through the results with 5, the tally skipped. */
    static void throughTheResults() {
        // At most six presses while state 12, the results, lasts; the first press skips the tally.
        for (int k = 0; k < 6 && GameDriver.i("gameState") == 12; k++) {
            GameDriver.press(GameDriver.FIRE);
        }
    }

    /** Level 0, in its side view, won by its three kills, to the results. */
    static void toTheResults() {
        // kill asserts exactly three kills; the 12 frames let the queued end run before its
        // messages are closed.
        HuntTest.kill(3);
        GameDriver.frames(12);
        HuntTest.closeMessages();
        assertTrue("the results", GameDriver.until(12, 40));
        assertTrue("won", GameDriver.z("gameWon"));
    }

    @Test
    public void aWonLevelCountsItsScoreAndOffersTheNext() {
        winTheFirstLevel();
        // Taken before the results are left, because leaving adds the level score to careerScore.
        int gained = GameDriver.i("careerScore") + GameDriver.i("score");
        // The first region was won before.
        GameDriver.set("completedLevels", Integer.valueOf(63));
        // Presses 5 until the results are left, bounded at six.
        for (int k = 0; k < 6 && !GameDriver.z("isExiting"); k++) {
            GameDriver.press(GameDriver.FIRE);
        }
        assertEquals("the region notice", 2, GameDriver.i("resultsPage"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the score counted", gained, GameDriver.i("careerScore"));
        assertEquals("the level menu", 3, GameDriver.i("menuType"));
        assertEquals("the next level", 1, GameDriver.i("levelIndex"));
        assertEquals(2, GameDriver.i("cursorPos"));
        // restart brings the game back up, so values equal after it must come from the save.
        GameDriver.restart();
        assertEquals("saved", 63, GameDriver.i("completedLevels"));
        assertEquals(gained, GameDriver.i("careerScore"));
    }

    @Test
    public void aWinAfterTheStatisticsCountsItsTally() {
        // Opens the statistics screen and leaves it with two right soft keys before level 0
        // starts, so the win below comes after that visit.
        GameDriver.toMainMenu();
        GameDriver.choose(6);
        GameDriver.choose(28);
        GameDriver.frames(3);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        HuntTest.fromTheMainMenu(0);
        toTheResults();
        // Page 0 is the tally, which this path shows instead of skipping it.
        assertEquals("the tally", 0, GameDriver.i("resultsPage"));
        int gained = GameDriver.i("careerScore") + GameDriver.i("score");
        throughTheResults();
        assertEquals("the score counted", gained, GameDriver.i("careerScore"));
        assertEquals("the level menu", 3, GameDriver.i("menuType"));
    }

    @Test
    public void trophyPointsCountOnceAndTheNextLevelStartsWithNone() {
        winTheFirstLevel();
        // Rank plus bonus points, read before the results are paged, is the total the rank must
        // reach exactly once.
        int points = GameDriver.i("rankPoints") + GameDriver.i("bonusPoints");
        assertTrue(GameDriver.i("bonusPoints") > 0);
        throughTheResults();
        assertEquals("counted when the tally is skipped", points, GameDriver.i("rankPoints"));
        // Choice 216 starts the next level from the level menu; state 8 is its opening message.
        GameDriver.choose(216);
        assertTrue(GameDriver.until(8, 80));
        assertEquals("none carried over", 0, GameDriver.i("bonusPoints"));
    }

    @Test
    public void theLastLevelWonShowsTheEnding() {
        winTheFirstLevel();
        // Every other level was won before.
        GameDriver.set("completedLevels", Integer.valueOf(4094));
        throughTheResults();
        assertEquals("the ending", 13, GameDriver.i("gameState"));
        // One press of 5 leaves the ending in place; the left soft key moves on to its text, state
        // 14.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(13, GameDriver.i("gameState"));
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals("its text", 14, GameDriver.i("gameState"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals("more games", 15, GameDriver.i("gameState"));
        GameDriver.restart();
        // The flag survives the restart, so the ending counts as already shown.
        assertTrue("shown once", GameDriver.z("endingShown"));
    }

    @Test
    public void aLossOffersARetryThatRestarts() {
        loseByAmmo();
        GameDriver.choose(20);
        assertTrue("the level again", GameDriver.until(8, 80));
        // huntMode 1 is the mode level 0 runs in, and a full clip of 4 shows the retry reset the
        // ammo the loss used up.
        assertEquals(1, GameDriver.i("huntMode"));
        assertEquals("full rounds", 4, HuntTest.ints("clipAmmo")[0]);
    }

    @Test
    public void noToTheRetryGoesToTheMainMenu() {
        loseByAmmo();
        GameDriver.choose(21);
        // State 2 with menu 1 is the main menu.
        assertTrue(GameDriver.until(2, 80));
        assertEquals(1, GameDriver.i("menuType"));
    }

    @Test
    public void theTimeLimitEndsALevel() {
        GameDriver.toMainMenu();
        // Started without the cheat, and only the map is played, so no kill can end the level
        // before its time.
        CareerTest.startLevel(1);
        CareerTest.toMap();
        int[][] configs = (int[][]) GameDriver.get("levelConfigs");
        for (int k = 0; k < 80 && GameDriver.i("huntMode") != -1 && GameDriver.i("timeUntilAction") < 0; k++) {
            GameDriver.readOrWait(50);
        }
        // The message lists the state fields so a failure shows where the run stopped; column 1 of
        // level 1's config row is the tick count the clock must reach.
        assertTrue("state " + GameDriver.i("gameState") + " ticks " + GameDriver.i("elapsedTicks") + " dialog " + GameDriver.i("huntMode") + " queued " + GameDriver.i("timeUntilAction") + " text " + GameDriver.i("saveTxtPos"), GameDriver.i("elapsedTicks") >= configs[1][1]);
        assertFalse("lost", GameDriver.z("allowSaving"));
    }

    @Test
    public void aWinCountsTheResultsAndUnlocks() {
        freeHuntToTheEnd(3500);
        // Pages the messages with 8 until state 3 shows, bounded at 40 presses.
        for (int k = 0; k < 40 && GameDriver.i("gameState") != 3; k++) {
            GameDriver.press('8');
        }
        assertTrue("the results", GameDriver.until(12, 40));
        assertTrue("an unlock is listed", GameDriver.i("eventCount") > 0);
        // 3500 passes the 3000 threshold, giving two unlocked weapons.
        assertEquals("weapons open at 3000", 2, GameDriver.i("unlockedWeapons"));
        throughTheResults();
        assertEquals("the score counted", 3500, GameDriver.i("careerScore"));
        assertEquals("free hunt returns to its menu", 6, GameDriver.i("menuType"));
        GameDriver.restart();
        assertEquals("saved", 3500, GameDriver.i("careerScore"));
    }

    @Test
    public void eachCountedGoalEndsItsLevelAsAWin() {
        // level, collected[] index (0 game, 1 small game, 2 predators, 3 burrow creatures), count, message
        int[][] goals = {{2, 1, 10, 155}, {4, 0, 7, 155}, {5, 0, 4, 82}, {6, 0, 5, 113}, {9, 3, 10, 123}, {10, 2, 3, 127}};
        for (int n = 0; n < goals.length; n++) {
            GameDriver.toMainMenu();
            GameDriver.keys(CareerTest.CHEAT);
            CareerTest.startLevel(goals[n][0]);
            HuntTest.closeMessages();
            HuntTest.ints("collected")[goals[n][1]] = goals[n][2] - 1;
            // Three frames let the level check its goal before the assertion.
            GameDriver.frames(3);
            assertEquals("one short", -1, GameDriver.i("timeUntilAction"));
            HuntTest.ints("collected")[goals[n][1]] = goals[n][2];
            GameDriver.frames(3);
            assertEquals("level " + goals[n][0], goals[n][3], GameDriver.i("saveTxtPos"));
            assertTrue(GameDriver.z("allowSaving"));
        }
    }

    /** Level 3 (mode 4) with n fetched trophies of the given value, then its messages read. */
    static void trophies(int n, int value) {
        GameDriver.toMainMenu();
        GameDriver.keys(CareerTest.CHEAT);
        CareerTest.startLevel(3);
        HuntTest.closeMessages();
        // Each trophy takes the first animal, gives it the value in field 12 and hands it over as
        // the caught entity; 12 frames let the catch be counted and its message appear.
        for (int k = 0; k < n; k++) {
            Object[] animal = CareerTest.firstOfType(2);
            ((short[]) animal[10])[12] = (short) value;
            GameDriver.set("caughtEntity", animal);
            GameDriver.frames(12);
            HuntTest.closeMessages();
        }
        // Pages with 8 until an end is queued or the level is over, at most 20 presses.
        for (int k = 0; k < 20 && GameDriver.i("timeUntilAction") < 0 && GameDriver.i("huntMode") != -1; k++) {
            GameDriver.press('8');
        }
    }

    @Test
    public void threeTrophiesOf130WinTheTrophyLevelAndThreeSmallerLose() {
        // Each call restarts level 3 from the main menu, so the counts do not carry over. Two
        // trophies of 130 leave mode 4 running, three win with message 155, and three of 129 lose
        // with 156.
        trophies(2, 130);
        assertEquals("two are not enough", 4, GameDriver.i("huntMode"));
        trophies(3, 130);
        assertEquals(155, GameDriver.i("saveTxtPos"));
        assertTrue(GameDriver.z("allowSaving"));
        trophies(3, 129);
        assertEquals(156, GameDriver.i("saveTxtPos"));
        assertFalse(GameDriver.z("allowSaving"));
    }

    @Test
    public void theVehicleDrawsPredatorsAndIsLostWhenItsHealthRunsOut() {
        GameDriver.toMainMenu();
        GameDriver.keys(CareerTest.CHEAT);
        CareerTest.startLevel(11);
        Object[] vehicle = CareerTest.firstOfType(8);
        // Loops until scene 53, the predator waves, paging messages and putting the hunter beside
        // the vehicle whenever the map shows.
        for (int k = 0; k < 400 && GameDriver.i("scene") != 53; k++) {
            if (GameDriver.get("message") != null || GameDriver.i("gameState") == 8) {
                GameDriver.press('8');
            } else if (GameDriver.i("gameState") == 9) {
                // Put beside the vehicle: the region's predators catch a hunter who walks there.
                CareerTest.pos(CareerTest.hunter())[0] = CareerTest.pos(vehicle)[0];
                // The hunter is set 200 units below the vehicle on the map.
                CareerTest.pos(CareerTest.hunter())[1] = (short) (CareerTest.pos(vehicle)[1] + 200);
                GameDriver.frames(2);
                GameDriver.press(GameDriver.FIRE);
            } else {
                GameDriver.frames(1);
            }
        }
        assertEquals("the vehicle's scene", 4, GameDriver.i("layoutIndex"));
        assertEquals("the waves start", 53, GameDriver.i("scene"));
        GameDriver.frames(40);
        // After 40 frames fewer than 10 ticks have passed, so the level clock does not run through
        // the waves.
        assertTrue("the clock stands", GameDriver.i("elapsedTicks") < 10);
        Object[] predator = null;
        // Keeps the last live entity of type 6 in the list as the predator.
        for (Object[] e = (Object[]) GameDriver.get("entityList"); e != null; e = (Object[]) e[4]) {
            predator = ((byte[]) e[2])[0] == 6 && ((boolean[]) e[1])[0] ? e : predator;
        }
        assertTrue("a predator comes", predator != null);
        ((short[]) vehicle[10])[13] = 0;
        GameDriver.frames(12);
        assertEquals(139, GameDriver.i("saveTxtPos"));
        assertFalse(GameDriver.z("allowSaving"));
    }

    /** In level 7 (mode 8), walks to the marker and inspects the spot in its side view with 5. */
    static void inspect(Object[] marker) {
        // Steps toward the marker while it is far, presses 5 once near, and leaves any other side
        // view, until the side view open is this marker's own.
        for (int k = 0; k < 400 && (GameDriver.i("gameState") != 7 || GameDriver.get("specialEntity") != marker); k++) {
            if (GameDriver.get("message") != null || GameDriver.i("gameState") == 8) {
                GameDriver.press('8');
            } else if (GameDriver.i("gameState") == 7) {
                GameDriver.press(GameDriver.LEFT_SOFT);
            } else if (CareerTest.distance(CareerTest.hunter(), marker) >= 3136L) {
                CareerTest.stepTo(marker);
            } else {
                GameDriver.press(GameDriver.FIRE);
            }
        }
        assertEquals("the marker's side view", marker, GameDriver.get("specialEntity"));
        Object[] spot = null;
        for (Object[] e = (Object[]) GameDriver.get("entityList"); e != null; e = (Object[]) e[4]) {
            // The spot is the last type-8 entity in the side view whose field 13 is not negative.
            spot = ((byte[]) e[2])[0] == 8 && ((short[]) e[10])[13] >= 0 ? e : spot;
        }
        // Bit 0x400 of the marker's flags is set once the spot is inspected; up to ten tries.
        for (int n = 0; n < 10 && (((int[]) marker[0])[0] & 0x400) == 0; n++) {
            if (GameDriver.get("message") != null || GameDriver.i("gameState") == 8) {
                GameDriver.press('8');
                continue;
            }
            GameDriver.call("keyPressed", GameDriver.RIGHT);
            // Pans right until the spot sits between x 30 and 98, then writes the aim 6 px above
            // it, the way HuntTest.shootAt does.
            for (int k = 0; k < 80 && !(CareerTest.pos(spot)[0] > 30 && CareerTest.pos(spot)[0] < 98); k++) {
                GameDriver.frames(1);
            }
            GameDriver.call("keyReleased", GameDriver.RIGHT);
            GameDriver.frames(10);
            GameDriver.set("playerX", Integer.valueOf(CareerTest.pos(spot)[0]));
            GameDriver.set("playerY", Integer.valueOf(CareerTest.pos(spot)[1] - 6));
            GameDriver.frames(2);
            GameDriver.press('5');
        }
        assertTrue("inspected, and crossed out on the map", (((int[]) marker[0])[0] & 0x400) != 0);
    }

    @Test
    public void theMarkedSpotBringsThePredator() {
        GameDriver.toMainMenu();
        GameDriver.keys(CareerTest.CHEAT);
        CareerTest.startLevel(7);
        Object[] marked = null;
        Object[] other = null;
        for (Object[] e = (Object[]) GameDriver.get("entityList"); e != null; e = (Object[]) e[4]) {
            // Markers are type-8 entities with a negative field 13; bit 0x40 separates the marked
            // one from the other, and the last of each kind is kept.
            if (((byte[]) e[2])[0] == 8 && ((short[]) e[10])[13] < 0) {
                marked = (((int[]) e[0])[0] & 0x40) != 0 ? e : marked;
                other = (((int[]) e[0])[0] & 0x40) == 0 ? e : other;
            }
        }
        inspect(other);
        // Progress 117 is the empty-spot text and 118 the tracks text.
        assertEquals("nothing here", 117, GameDriver.i("tutorialProgress"));
        for (int k = 0; k < 20 && GameDriver.i("gameState") != 9; k++) {
            // The left soft key leaves a side view and 8 pages any message, until the map shows
            // again.
            GameDriver.press(GameDriver.i("gameState") == 7 ? GameDriver.LEFT_SOFT : '8');
        }
        inspect(marked);
        assertEquals("the tracks", 118, GameDriver.i("tutorialProgress"));
        for (int k = 0; k < 20 && GameDriver.i("scene") != 51; k++) {
            GameDriver.press('8');
        }
        GameDriver.frames(2);
        // Scene 51 sets a type-6 entity as the script target and switches to weapon 3.
        assertEquals("the predator comes", 6, ((byte[]) ((Object[]) GameDriver.get("scriptTarget"))[2])[0]);
        assertEquals("with the rifle", 3, GameDriver.i("currentWeapon"));
    }

    @Test
    public void theQueueTakesOnlyTheFirstEnd() {
        GameDriver.toMainMenu();
        CareerTest.startLevel(0);
        CareerTest.toMap();
        // The first queued end, a win with message 78, is the one kept; the second, a loss with
        // 156, leaves saveTxtPos and allowSaving as they were.
        GameDriver.call("queueEvent", new Object[] {Boolean.TRUE, Integer.valueOf(78), Integer.valueOf(9)});
        GameDriver.call("queueEvent", new Object[] {Boolean.FALSE, Integer.valueOf(156), Integer.valueOf(9)});
        assertEquals(78, GameDriver.i("saveTxtPos"));
        assertTrue(GameDriver.z("allowSaving"));
        // Twelve frames let the queued end run, after which huntMode is -1.
        GameDriver.frames(12);
        assertEquals("ended", -1, GameDriver.i("huntMode"));
    }

    @Test
    public void unlocksFollowTheCareerTotal() {
        GameDriver.toMainMenu();
        // 4000 career plus 1500 level score gives the 5500 total the unlock checks use.
        GameDriver.set("careerScore", Integer.valueOf(4000));
        GameDriver.set("score", Integer.valueOf(1500));
        GameDriver.call("queueUnlocks");
        int[][] configs = (int[][]) GameDriver.get("levelConfigs");
        int open = 0;
        // Counts levels in order while 5500 reaches the price in column 12 times 100; a price of
        // 40 (4000) is paid, a price of 60 (6000) is not, and counting stops at the first unpaid
        // level.
        while (open < 12 && 5500 >= configs[open][12] * 100) {
            open++;
        }
        assertEquals("levels whose price is paid", open, GameDriver.i("levelCount"));
        assertEquals("3000 and 5000 reached, 12000 not", 3, GameDriver.i("unlockedWeapons"));
        // Entry 209 stays locked at this total.
        assertTrue("the range stays shut", (Boolean) GameDriver.call("isLocked", 209));
    }
}
