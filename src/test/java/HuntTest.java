import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The side view of a career level: aim, fire, reload, weapons, helpers, damage and score. */
public class HuntTest {
    /** Level n from the menus, through the map to the first game in range, into the side view. */
    static void hunt(int n) {
        GameDriver.toMainMenu();
        fromTheMainMenu(n);
    }

    /** From the main menu, with the cheat, through the map into the side view of level n. */
    static void fromTheMainMenu(int n) {
        GameDriver.keys(CareerTest.CHEAT);
        CareerTest.startLevel(n);
        for (int k = 0; k < 40 && GameDriver.i("gameState") == 8; k++) {
            GameDriver.press('8');
        }
        GameDriver.frames(2);
        for (int k = 0; k < 10 && GameDriver.i("gameState") == 9; k++) {
            Object[] game = CareerTest.nearestOfType(2);
            CareerTest.walkTo(game != null ? game : CareerTest.firstOfType(8), 3136L);
            GameDriver.press(GameDriver.FIRE);
        }
        closeMessages();
        assertEquals("the side view", 7, GameDriver.i("gameState"));
    }

    /** Pages through a message box with 8, as its hint asks. */
    static void closeMessages() {
        for (int k = 0; k < 20 && (GameDriver.get("message") != null || GameDriver.i("gameState") == 8); k++) {
            GameDriver.press('8');
        }
        GameDriver.frames(20);
    }

    static short[] cursor() {
        return (short[]) ((Object[]) GameDriver.get("cursorEntity"))[3];
    }

    static int[] ints(String name) {
        return (int[]) GameDriver.get(name);
    }

    /** An animal alive in the side view (on the screen, if asked), or null. */
    static Object[] animal(boolean onScreen) {
        for (Object[] e = (Object[]) GameDriver.get("entityList"); e != null; e = (Object[]) e[4]) {
            boolean[] f = (boolean[]) e[1];
            if (((byte[]) e[2])[0] == 2 && f[0] && (f[1] || !onScreen) && ((short[]) e[10])[13] > 0) {
                return e;
            }
        }
        return null;
    }

    /** An animal alive on the screen, the view panned with the keys until one shows. */
    static Object[] visibleAnimal() {
        for (int k = 0; k < 200; k++) {
            if (animal(true) != null) {
                return animal(true);
            }
            GameDriver.hold(GameDriver.RIGHT, 1);
        }
        throw new AssertionError("no animal in view");
    }

    /**
     * Shoots at the entity: switches from a weapon with no rounds left and reloads first when the
     * clip is empty, waits until no cover stands
     * before it, then fires with 5. The crosshair is put on the entity in the frames of the shot
     * (playerX/playerY, which the aiming code copies into the crosshair): the keys move it too
     * coarsely to follow running game, and only within a band near the centre. dx moves the aim
     * that far right of the entity.
     */
    static void shootAt(Object[] e, int dx) {
        for (int k = 0; k < 4 && ints("clipAmmo")[GameDriver.i("currentWeapon")] + ints("reserveAmmo")[GameDriver.i("currentWeapon")] == 0; k++) {
            GameDriver.press(GameDriver.STAR);
            GameDriver.frames(20);
        }
        if (ints("clipAmmo")[GameDriver.i("currentWeapon")] == 0) {
            GameDriver.hold('5', 25);
        }
        for (int k = 0; k < 30 && HuntTest.isSolid(CareerTest.pos(e)[0] + dx, CareerTest.pos(e)[1] - 4); k++) {
            GameDriver.frames(1);
        }
        GameDriver.call("keyPressed", '5');
        for (int k = 0; k < 3; k++) {
            GameDriver.set("playerX", Integer.valueOf(CareerTest.pos(e)[0] + dx));
            GameDriver.set("playerY", Integer.valueOf(CareerTest.pos(e)[1] - 4));
            GameDriver.frames(1);
            GameDriver.call("keyReleased", '5');
        }
        GameDriver.frames(8);
    }

    /**
     * Pans the view toward the entity until it shows well inside the screen, then shoots at it;
     * false when it did not come into sight. dx moves the aim that far right of the entity.
     */
    static boolean panAndShoot(Object[] e, int dx) {
        int pan = CareerTest.pos(e)[0] < 64 ? GameDriver.LEFT : GameDriver.RIGHT;
        GameDriver.call("keyPressed", pan);
        for (int n = 0; n < 80 && !inside(e); n++) {
            GameDriver.frames(1);
        }
        GameDriver.call("keyReleased", pan);
        if (inside(e)) {
            shootAt(e, dx);
        }
        return inside(e);
    }

    static boolean inside(Object[] e) {
        return ((boolean[]) e[1])[1] && CareerTest.pos(e)[0] > 12 && CareerTest.pos(e)[0] < 116;
    }

    /** On the map: some steps toward the nearest animal, then 5, which opens the side view once game is in range. */
    static void toGame() {
        for (int k = 0; k < 10 && !GameDriver.z("mapAvailable"); k++) {
            CareerTest.stepTo(CareerTest.nearestOfType(2));
        }
        GameDriver.press(GameDriver.FIRE);
    }

    /**
     * Hunts in the level that runs until n animals are killed or the level ends: on the map
     * toward the nearest animal and into the side view, there shooting the animals it holds,
     * back to the map when none is left. Returns the last one killed.
     */
    static Object[] kill(int n) {
        Object[] tutorialOffered = null;
        for (int k = 0; k < 400 && GameDriver.i("killCount") < n && GameDriver.i("huntMode") != -1; k++) {
            if (GameDriver.get("message") != null || GameDriver.i("gameState") == 8) {
                closeMessages();
            } else if (GameDriver.i("gameState") == 9) {
                toGame();
            } else if (GameDriver.i("gameState") != 7) {
                GameDriver.frames(1);
            } else if (animal(false) != null) {
                Object[] target = animal(false);
                panAndShoot(target, 0);
                tutorialOffered = ((short[]) target[10])[13] <= 0 ? target : tutorialOffered;
                for (Object[] e = (Object[]) GameDriver.get("entityList"); e != null; e = (Object[]) e[4]) {
                    tutorialOffered = ((byte[]) e[2])[0] == 2 && ((short[]) e[10])[13] <= 0 ? e : tutorialOffered;
                }
            } else {
                GameDriver.press(GameDriver.LEFT_SOFT);
            }
        }
        assertEquals("killed (ticks " + GameDriver.i("elapsedTicks") + ", dialog " + GameDriver.i("huntMode") + ")", n, GameDriver.i("killCount"));
        return tutorialOffered;
    }

    /** Fires as the player does: 5 pressed and released. */
    static void fire() {
        GameDriver.press('5');
        GameDriver.frames(9);
        closeMessages();
    }

    @Test
    public void theCrosshairMovesAndThePanoramaScrolls() {
        hunt(0);
        int x = cursor()[0];
        int y = cursor()[1];
        GameDriver.hold('2', 3);
        assertTrue(cursor()[1] < y);
        GameDriver.hold(GameDriver.LEFT, 3);
        assertTrue(cursor()[0] < x);
        int scroll = GameDriver.i("scrollX");
        GameDriver.hold(GameDriver.LEFT, 60);
        assertTrue("the panorama scrolls at the edge", GameDriver.i("scrollX") != scroll);
        int width = GameDriver.i("mapColumns");
        for (int k = 0; k < 40; k++) {
            GameDriver.hold(GameDriver.LEFT, 20);
            int s = GameDriver.i("scrollX");
            assertTrue("scrollX wraps within the panorama", s >= 0 && s < width);
        }
    }

    @Test
    public void aShotSpendsARound() {
        hunt(0);
        int clip = ints("clipAmmo")[0];
        fire();
        assertEquals("a round spent", clip - 1, ints("clipAmmo")[0]);
    }

    @Test
    public void theLastRoundOfAWeaponReachesOnlyAsFarAsThatWeapon() {
        hunt(5);
        closeMessages();
        ints("clipAmmo")[0] = 1;
        ints("reserveAmmo")[0] = 0;
        Object[] e = visibleAnimal();
        int health = ((short[]) e[10])[13];
        panAndShoot(e, ((short[]) e[7])[2] - CareerTest.pos(e)[0] + 5);
        assertEquals("on to the next weapon", 1, GameDriver.i("currentWeapon"));
        assertEquals("5 px beside the animal is out of weapon 0's reach", health, ((short[]) e[10])[13]);
    }

    @Test
    public void aKillPaysItsReward() {
        hunt(0);
        Object[] tutorialOffered = kill(1);
        assertEquals("the reward", ((short[]) tutorialOffered[10])[15], GameDriver.i("score"));
        assertEquals(1, GameDriver.i("killCount"));
        int[] collected = ints("collected");
        assertEquals("counted by kind", 1, collected[0] + collected[1] + collected[2] + collected[3] + collected[4]);
        assertEquals("one shot or not", ((short[]) tutorialOffered[10])[17] == 1 ? 1 : 0, GameDriver.i("oneShotKills"));
    }

    @Test
    public void holdingFiveReloadsFromTheReserve() {
        hunt(0);
        fire();
        fire();
        int clip = ints("clipAmmo")[0];
        int reserve = ints("reserveAmmo")[0];
        GameDriver.call("keyPressed", '5');
        GameDriver.frames(25);
        int[] counts = ints("clipSizes");
        assertEquals("the clip is full", counts[0], ints("clipAmmo")[0]);
        assertEquals("taken from the reserve", reserve - (counts[0] - clip), ints("reserveAmmo")[0]);
        GameDriver.call("keyReleased", '5');
        GameDriver.frames(2);
        assertEquals("the release after a reload fires", counts[0] - 1, ints("clipAmmo")[0]);
    }

    @Test
    public void starSwitchesWeapons() {
        hunt(5);
        closeMessages();
        assertEquals(0, GameDriver.i("currentWeapon"));
        GameDriver.press(GameDriver.STAR);
        assertEquals(1, GameDriver.i("currentWeapon"));
        assertTrue(GameDriver.z("switching"));
        GameDriver.frames(20);
        GameDriver.press(GameDriver.STAR);
        GameDriver.press(GameDriver.STAR);
        assertEquals("weapon 3 is absent here", 0, GameDriver.i("currentWeapon"));
    }

    @Test
    public void theScopeOfWeaponThreeHoldsBreathOnZero() {
        GameDriver.toMainMenu();
        GameDriver.keys(CareerTest.CHEAT);
        GameDriver.choose(5);
        GameDriver.choose(208);
        GameDriver.press(GameDriver.DOWN);
        for (int k = 0; k < 4 && ((int[]) GameDriver.get("optionValues"))[2] != 3; k++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
        for (int k = 0; k < 80 && GameDriver.i("gameState") != 9; k++) {
            GameDriver.frames(1);
        }
        GameDriver.frames(2);
        for (int k = 0; k < 10 && GameDriver.i("gameState") == 9; k++) {
            CareerTest.walkTo(CareerTest.firstOfType(2), 3136L);
            GameDriver.press(GameDriver.FIRE);
        }
        closeMessages();
        for (int k = 0; k < 4 && GameDriver.i("currentWeapon") != 3; k++) {
            GameDriver.press(GameDriver.STAR);
            GameDriver.frames(20);
        }
        assertEquals(3, GameDriver.i("currentWeapon"));
        assertTrue("the scope view", GameDriver.z("scopeActive"));
        GameDriver.hold('0', 3);
        assertTrue("holding breath", GameDriver.i("steadyTimer") < 54);
        GameDriver.frames(60);
        assertEquals("breath comes back", 54, GameDriver.i("steadyTimer"));
    }

    @Test
    public void theCallerLuresAnAnimal() {
        hunt(0);
        int lures = GameDriver.i("callsLeft");
        assertTrue(lures > 0);
        GameDriver.press(GameDriver.POUND);
        assertEquals(lures - 1, GameDriver.i("callsLeft"));
        assertEquals("launched", 3, ((byte[]) ((Object[]) GameDriver.get("activeEntity"))[2])[7]);
        GameDriver.frames(20);
        GameDriver.press(GameDriver.POUND);
        assertEquals("it lures again", lures - 2, GameDriver.i("callsLeft"));
    }

    @Test
    public void aShotDoesNotScareTheAnimalsOfTheNextSideView() {
        hunt(0);
        fire();
        GameDriver.press(GameDriver.LEFT_SOFT);
        for (int k = 0; k < 10 && GameDriver.i("gameState") == 9; k++) {
            toGame();
        }
        closeMessages();
        Object[] next = visibleAnimal();
        GameDriver.frames(30);
        assertTrue("the animal stays", ((boolean[]) next[1])[0] && ((byte[]) next[2])[7] != 6);
    }

    @Test
    public void theDogGoesForTheTarget() {
        hunt(3);
        Object[] dog = (Object[]) GameDriver.get("dogEntity");
        assertNotNull(dog);
        assertEquals(7, ((byte[]) dog[2])[0]);
        visibleAnimal();
        closeMessages();
        GameDriver.call("keyPressed", GameDriver.POUND);
        boolean off = false;
        for (int k = 0; k < 10 && !off; k++) {
            GameDriver.frames(1);
            off = ((byte[]) dog[2])[7] != 0;
        }
        GameDriver.call("keyReleased", GameDriver.POUND);
        assertTrue("the dog sets off", off);
    }


    @Test
    public void damageFollowsTheWeaponAndDoublesOnAVitalZone() {
        hunt(0);
        Object[] animal = CareerTest.firstOfType(2);
        int[] normal = {50, 25, 50, 75};
        for (int weapon = 0; weapon < 4; weapon++) {
            GameDriver.set("currentWeapon", Integer.valueOf(weapon));
            ((short[]) animal[10])[18] = 1;
            assertEquals(normal[weapon], ((Integer) GameDriver.call("computeDecay", new Object[] {animal})).intValue());
            ((short[]) animal[10])[18] = 0;
            assertEquals(2 * normal[weapon], ((Integer) GameDriver.call("computeDecay", new Object[] {animal})).intValue());
        }
    }

    @Test
    public void coverStandsOnlyWhereTheTopLayerHasTiles() {
        hunt(0);
        // Layout 0 of the first region is the one with a top layer (layoutLayers).
        GameDriver.set("layoutIndex", Integer.valueOf(0));
        boolean cover = false;
        for (int dx = 0; dx < 128; dx++) {
            assertFalse("open sky", isSolid(dx, 5));
            cover |= isSolid(dx, 125);
        }
        assertTrue("some cover low down", cover);
    }

    static boolean isSolid(int dx, int dy) {
        return ((Boolean) GameDriver.call("isSolidAt", new Object[] {Integer.valueOf(dx), Integer.valueOf(dy)})).booleanValue();
    }
}
