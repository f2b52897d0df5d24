/*
 * Follows the first boot from state 1 through state 3 to state 2, where sound question menu 0 is
 * up.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoLoadingThenTheSoundQuestion() {
        GameDriver.start();
        assertEquals(1, GameDriver.i("gameState"));
        GameDriver.until(3, 60);
        assertEquals("the logo gives way to loading", 3, GameDriver.i("gameState"));
        GameDriver.until(2, 60);
        assertEquals(2, GameDriver.i("gameState"));
        assertEquals("first boot asks about sound", 0, GameDriver.i("menuType"));
    }
}
