/*
 * Tests that drive a career level through GameDriver: choosing it in the menus, loading (gameState
 * 6), the briefing (8), the map (9) and the side view (7). The helpers read each entity as an
 * Object array: e[2] is a byte table with the type at [0] and the behaviour state at [7], e[3]
 * holds the x, y position, e[4] links to the next entity, e[6] is a predator's target and e[11]
 * the trail buffer. Each test begins from a fresh game through toMainMenu or start, so no test
 * depends on another.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A career level chosen in the menus: loading, the briefing, the map and the way into the hunt. */
public class CareerTest {
    /**
     * Pressed on the main menu before starting levels that lockedLevelsStayShut shows to be shut
     * without it.
     */
    static final int[] CHEAT = {GameDriver.STAR, '1', '3', '9', '7'};

    /** From the main menu through the tutorial offer and the region to level n, into the briefing. */
    static void startLevel(int n) {
        GameDriver.choose(3);
        // The tutorial offer (menuType 24) does not always appear; command 21 declines it, after
        // which the region menu is expected.
        if (GameDriver.i("menuType") == 24) {
            GameDriver.choose(21);
        }
        // Levels 0 to 5 sit in region 210 and 6 to 11 in region 212; level n is command 214 + 2n,
        // so level 6 is 226 under 212.
        GameDriver.choose(n < 6 ? 210 : 212);
        GameDriver.choose(214 + 2 * n);
        assertEquals("level loading", 6, GameDriver.i("gameState"));
        assertTrue("the briefing", GameDriver.until(8, 80));
    }

    /** Pages through the briefing to the map. */
    static void toMap() {
        // Each '8' press pages the briefing; 20 presses bound the loop so a stuck briefing fails
        // on the assert below.
        for (int k = 0; k < 20 && GameDriver.i("gameState") == 8; k++) {
            GameDriver.press('8');
        }
        assertEquals("the map", 9, GameDriver.i("gameState"));
        GameDriver.frames(1);
    }

    static short[] pos(Object[] e) {
        return (short[]) e[3];
    }

    static Object[] hunter() {
        return (Object[]) GameDriver.get("playerEntity");
    }

    static long distance(Object[] a, Object[] b) {
        // The shift by 4 binds after the subtraction, so the difference is scaled down before
        // squaring and the square is scaled back up by 16. For example, dx 224 and dy 0 give 14,
        // then 196, then 3136, the threshold the tests use.
        int dx = pos(a)[0] - pos(b)[0] >> 4;
        int dy = pos(a)[1] - pos(b)[1] >> 4;
        return (long) (dx * dx + dy * dy) << 4;
    }

    static Object[] firstOfType(int type) {
        // The list ends at a null link in e[4]; the first match in list order is returned, not the
        // nearest.
        for (Object[] e = (Object[]) GameDriver.get("entityList"); e != null; e = (Object[]) e[4]) {
            if (((byte[]) e[2])[0] == type) {
                return e;
            }
        }
        return null;
    }

    /** Walks the hunter with the number keys toward the entity until it is that close. */
    static void walkTo(Object[] target, long close) {
        // Gives up after 300 steps, so an unreachable target fails the assert instead of hanging.
        for (int k = 0; k < 300 && distance(hunter(), target) >= close; k++) {
            stepTo(target);
        }
        assertTrue("the hunter reached it", distance(hunter(), target) < close);
    }

    /** One step of the hunter toward the entity. */
    static void stepTo(Object[] target) {
        int dx = pos(target)[0] - pos(hunter())[0];
        int dy = pos(target)[1] - pos(hunter())[1];
        // A 40-unit dead zone on each axis picks a keypad column and row. For example, dx 100 and
        // dy -50 give column 2 and row 0, so key '3' (up-right); both inside 40 gives '5'.
        int col = dx < -40 ? 0 : dx > 40 ? 2 : 1;
        int row = dy < -40 ? 0 : dy > 40 ? 2 : 1;
        GameDriver.hold("123456789".charAt(row * 3 + col), 1);
    }

    /** The entity of the type nearest the hunter. */
    static Object[] nearestOfType(int type) {
        Object[] best = null;
        for (Object[] e = (Object[]) GameDriver.get("entityList"); e != null; e = (Object[]) e[4]) {
            // Distances are recomputed on each comparison because the hunter does not move during
            // the loop.
            if (((byte[]) e[2])[0] == type && (best == null || distance(hunter(), e) < distance(hunter(), best))) {
                best = e;
            }
        }
        return best;
    }

    @Test
    public void aLevelStartsFromTheMenusAndBriefs() {
        GameDriver.toMainMenu();
        GameDriver.choose(3);
        assertEquals("the tutorial offer", 24, GameDriver.i("menuType"));
        GameDriver.choose(21);
        assertEquals("the region", 2, GameDriver.i("menuType"));
        GameDriver.choose(210);
        assertEquals(3, GameDriver.i("menuType"));
        GameDriver.choose(214);
        assertEquals(6, GameDriver.i("gameState"));
        assertTrue(GameDriver.until(8, 80));
        int[][] configs = (int[][]) GameDriver.get("levelConfigs");
        assertEquals(configs[0][0], GameDriver.i("huntMode"));
        assertEquals("the briefing text of mode 1", 76, GameDriver.i("tutorialProgress"));
        toMap();
    }

    @Test
    public void lockedLevelsStayShut() {
        GameDriver.toMainMenu();
        GameDriver.choose(3);
        GameDriver.choose(21);
        GameDriver.choose(212);
        assertEquals("region 2 is locked", 2, GameDriver.i("menuType"));
        GameDriver.choose(210);
        GameDriver.choose(218);
        assertEquals("level 3 is locked", 3, GameDriver.i("menuType"));
        assertEquals(2, GameDriver.i("gameState"));
    }

    @Test
    public void continueStartsTheLastLevel() {
        GameDriver.start();
        // Progress is set before the title reaches the main menu. Command 21 answers the sound
        // question and FIRE passes the title, so choose(2) acts on the main menu.
        GameDriver.set("completedLevels", Integer.valueOf(3));
        GameDriver.set("nextCareerLevel", Byte.valueOf((byte) 2));
        GameDriver.until(2, 200);
        GameDriver.choose(21);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.choose(2);
        assertEquals(6, GameDriver.i("gameState"));
        assertEquals(2, GameDriver.i("levelIndex"));
        assertTrue(GameDriver.until(8, 80));
    }

    @Test
    public void everyLevelOfBothRegionsLoads() {
        for (int n = 0; n < 12; n++) {
            GameDriver.toMainMenu();
            GameDriver.keys(CHEAT);
            startLevel(n);
            assertEquals(n, GameDriver.i("levelIndex"));
            GameDriver.frames(3);
        }
    }

    @Test
    public void theHunterWalksAndAnimalsKeepAway() {
        GameDriver.toMainMenu();
        startLevel(0);
        toMap();
        int animals = 0;
        for (Object[] e = (Object[]) GameDriver.get("entityList"); e != null; e = (Object[]) e[4]) {
            if (((byte[]) e[2])[0] == 2) {
                animals++;
                // 3136 is the scaled distance of 224 units along one axis, as worked in distance.
                assertTrue("placed away from the hunter", distance(e, hunter()) >= 3136L);
                assertNotNull("trail buffers", e[11]);
            }
        }
        int[][] configs = (int[][]) GameDriver.get("levelConfigs");
        // The number of animals placed equals the sum of columns 8, 9 and 10 of the first level's
        // configuration.
        assertEquals("the quota", configs[0][8] + configs[0][9] + configs[0][10], animals);
        int x = pos(hunter())[0];
        int y = pos(hunter())[1];
        // UP lowers y and '6' raises x, so screen coordinates grow downward and to the right.
        GameDriver.hold(GameDriver.UP, 5);
        assertTrue(pos(hunter())[1] < y);
        GameDriver.hold('6', 5);
        assertTrue(pos(hunter())[0] > x);
        int clock = GameDriver.i("elapsedTicks");
        GameDriver.frames(9);
        assertTrue("the timer runs", GameDriver.i("elapsedTicks") >= clock + 9);
    }

    @Test
    public void anApproachedAnimalFleesAndLeavesTracks() {
        GameDriver.toMainMenu();
        startLevel(0);
        toMap();
        Object[] animal = firstOfType(2);
        // Approaching stops as soon as state 18 (fleeing) shows, within at most 300 steps.
        for (int k = 0; k < 300 && ((byte[]) animal[2])[7] != 18; k++) {
            stepTo(animal);
        }
        assertEquals("fleeing", 18, ((byte[]) animal[2])[7]);
        GameDriver.frames(30);
        int marks = 0;
        // Only the first 30 trail entries are checked, and any non-negative entry counts as a
        // mark.
        for (int k = 0; k < 30; k++) {
            marks += ((short[]) animal[11])[k] >= 0 ? 1 : 0;
        }
        assertTrue("tracks", marks > 0);
    }

    @Test
    public void predatorsChaseInTheSecondRegion() {
        GameDriver.toMainMenu();
        GameDriver.keys(CHEAT);
        startLevel(6);
        toMap();
        Object[] predator = firstOfType(6);
        assertNotNull(predator);
        GameDriver.frames(40);
        assertNotNull("a target", predator[6]);
        boolean closer = false;
        for (int k = 0; k < 30 && !closer; k++) {
            Object[] prey = (Object[]) predator[6];
            long before = distance(predator, prey);
            GameDriver.frames(3);
            // A gain counts only if the predator kept the same prey across the three frames; a
            // switched target restarts the check.
            closer = predator[6] == prey && distance(predator, prey) < before;
        }
        assertTrue("closing in", closer);
    }

    @Test
    public void gameInRangeOpensTheSideViewAndLeftSoftReturns() {
        GameDriver.toMainMenu();
        startLevel(0);
        toMap();
        // Reaching the scaled distance 3136 is what makes mapAvailable true here. FIRE then opens
        // the side view (7), and the left soft key returns to the map (9).
        walkTo(firstOfType(2), 3136L);
        GameDriver.frames(1);
        assertTrue(GameDriver.z("mapAvailable"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the side view", 7, GameDriver.i("gameState"));
        GameDriver.frames(3);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals("back on the map", 9, GameDriver.i("gameState"));
    }
}
