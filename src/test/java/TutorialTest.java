/*
 * Plays the tutorial, mode 0, from its offer through one waiting step to its end as a win. readOn
 * pages messages with '8', or '5' when none shows, while the game is in state 8. The long test
 * dispatches on gameState first and then on scene, doing one action per turn until huntMode leaves
 * 0. The outcome is read from saveTxtPos and allowSaving, then menus are paged back to menu 22.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tutorial (mode 0): its start, a step that waits for the player, and a play to its end. */
public class TutorialTest {
    /** Pages the script's messages until the game hands over to the player. */
    static void readOn() {
        for (int k = 0; k < 20 && GameDriver.i("gameState") == 8; k++) {
            // Capped at 20 presses so a script that never hands over fails instead of looping.
            GameDriver.press(GameDriver.get("message") != null ? '8' : '5');
        }
    }

    @Test
    public void yesToTheOfferStartsTheScriptAtStep47() {
        GameDriver.toMainMenu();
        // Entry 3, then 20, starts the tutorial and sets tutorialOffered.
        GameDriver.choose(3);
        GameDriver.choose(20);
        assertEquals(0, GameDriver.i("huntMode"));
        assertTrue("offered, and saved so", GameDriver.z("tutorialOffered"));
        assertTrue(GameDriver.until(8, 80));
        assertEquals(47, GameDriver.i("tutorialProgress"));
    }

    @Test
    public void aStepWaitsUntilItsConditionHolds() {
        GameDriver.toMainMenu();
        GameDriver.choose(6);
        GameDriver.choose(4);
        GameDriver.choose(20);
        assertTrue(GameDriver.until(8, 80));
        readOn();
        assertEquals("the first task: find the animal", 0, GameDriver.i("scene"));
        assertEquals(7, GameDriver.i("gameState"));
        GameDriver.frames(10);
        assertEquals("it waits", 7, GameDriver.i("gameState"));
        // While scene 0 waits, tutorialProgress holds at 50.
        assertEquals(50, GameDriver.i("tutorialProgress"));
        for (int k = 0; k < 100 && GameDriver.i("gameState") == 7; k++) {
            Object[] animal = (Object[]) GameDriver.get("scriptTarget");
            // Turns toward the side where the target's first position value lies relative to 64,
            // three frames per turn.
            GameDriver.hold(((short[]) animal[3])[0] < 64 ? GameDriver.LEFT : GameDriver.RIGHT, 3);
        }
        assertEquals("the animal in view goes on", 8, GameDriver.i("gameState"));
        readOn();
        assertEquals(51, GameDriver.i("tutorialProgress"));
        assertEquals(1, GameDriver.i("scene"));
    }

    /** Small game (types 3 and 5) in the side view, or null. */
    static Object[] smallGame() {
        for (Object[] e = (Object[]) GameDriver.get("entityList"); e != null; e = (Object[]) e[4]) {
            // Returns the first entity of type 3 or 5 whose first flag is set.
            if ((((byte[]) e[2])[0] == 3 || ((byte[]) e[2])[0] == 5) && ((boolean[]) e[1])[0]) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void theTutorialIsPlayedToItsEnd() {
        GameDriver.toMainMenu();
        GameDriver.choose(6);
        GameDriver.choose(4);
        GameDriver.choose(20);
        assertTrue(GameDriver.until(8, 80));
        // Does what each scene asks: find the animal, send the dog, shoot, let the dog fetch,
        // switch to the shotgun, shoot small game, open the map, walk to game, wait for the
        // animal, shoot it, use the caller, shoot the lured animal.
        for (int k = 0; k < 2000 && GameDriver.i("huntMode") == 0; k++) {
            int scene = GameDriver.i("scene");
            Object[] target = (Object[]) GameDriver.get("scriptTarget");
            // Messages and state 8 come first, so no action is taken while text is showing.
            if (GameDriver.i("gameState") == 8 || GameDriver.get("message") != null) {
                GameDriver.press(GameDriver.get("message") != null ? '8' : '5');
            } else if (GameDriver.i("gameState") == 9) {
                HuntTest.toGame();
            } else if (GameDriver.i("gameState") != 7) {
                GameDriver.frames(1);
            } else if ((scene == 0 || scene == 10) && target != null) {
                GameDriver.hold(CareerTest.pos(target)[0] < 64 ? GameDriver.LEFT : GameDriver.RIGHT, 3);
            } else if (scene == 1 || scene == 3 || scene == 12) {
                GameDriver.press(GameDriver.POUND);
                GameDriver.frames(5);
            } else if ((scene == 2 || scene == 11) && target != null && ((boolean[]) target[1])[0]) {
                HuntTest.panAndShoot(target, 0);
            } else if (scene == 4) {
                GameDriver.press(GameDriver.STAR);
                GameDriver.frames(20);
            } else if (scene == 6 && smallGame() != null) {
                HuntTest.panAndShoot(smallGame(), 0);
            } else if (scene == 7 || scene == 13 && HuntTest.animal(false) == null) {
                GameDriver.press(GameDriver.LEFT_SOFT);
            } else if (scene == 13) {
                HuntTest.panAndShoot(HuntTest.animal(false), 0);
            } else {
                GameDriver.frames(1);
            }
        }
        // saveTxtPos 155 with saving allowed marks the finish.
        assertEquals("step 76 ends it", 155, GameDriver.i("saveTxtPos"));
        assertTrue("as a win", GameDriver.z("allowSaving"));
        // '8' pages the end screens until state 2, at most 100 times.
        for (int k = 0; k < 100 && GameDriver.i("gameState") != 2; k++) {
            GameDriver.press('8');
        }
        assertEquals("back to the extras", 22, GameDriver.i("menuType"));
    }
}
