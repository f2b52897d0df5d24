import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tutorial (mode 0): its start and a step that waits for the player. */
public class TutorialTest {
    /** Pages the script's messages until the game hands over to the player. */
    static void readOn() {
        for (int k = 0; k < 20 && GameDriver.i("gameState") == 8; k++) {
            GameDriver.press(GameDriver.get("message") != null ? '8' : '5');
        }
    }

    @Test
    public void yesToTheOfferStartsTheScriptAtStep47() {
        GameDriver.toMainMenu();
        GameDriver.choose(3);
        GameDriver.choose(20);
        assertEquals(0, GameDriver.i("dialogId"));
        assertTrue("offered, and saved so", GameDriver.z("dead"));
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
        assertEquals(50, GameDriver.i("tutorialProgress"));
        for (int k = 0; k < 100 && GameDriver.i("gameState") == 7; k++) {
            Object[] animal = (Object[]) GameDriver.get("scriptTarget");
            GameDriver.hold(((short[]) animal[3])[0] < 64 ? GameDriver.LEFT : GameDriver.RIGHT, 3);
        }
        assertEquals("the animal in view goes on", 8, GameDriver.i("gameState"));
        readOn();
        assertEquals(51, GameDriver.i("tutorialProgress"));
        assertEquals(1, GameDriver.i("scene"));
    }
}
