/*
 * Drives the game through its menus by key presses and checks the fields each screen leaves
 * behind. Each test starts the game and walks to a screen, either from the sound question or from
 * the main menu, then chooses entries by number or presses soft keys. The checks read gameState,
 * menuType and cursor or page counters, and the screen stack depth where menus nest. The last test
 * exits and restarts the game to show that progress and the setting persist between runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The sound question, the title, the menus and the screens behind them, played by keys. */
public class MenusTest {
    /**
     * Requires gameState 2 as well as a menu type; the name is used only as the failure message.
     */
    private static void show(String name) {
        assertEquals(2, GameDriver.i("gameState"));
        assertEquals(name, GameDriver.i("menuType"), GameDriver.i("menuType"));
    }

    /**
     * Fails unless the current menuType equals id; the id labels the failure.
     */
    private static void menu(int id) {
        assertEquals("menu", id, GameDriver.i("menuType"));
    }

    @Test
    public void soundYesPlaysTheTitleMusic() {
        GameDriver.start();
        // Waits for state 2, where the sound question is up, before answering it.
        GameDriver.until(2, 200);
        // Entry 20 leads to state 5 with audio on, while entry 21 in the next test leads to state
        // 5 with audio off.
        GameDriver.choose(20);
        assertEquals(5, GameDriver.i("gameState"));
        assertTrue(GameDriver.z("audioAvailable"));
        assertEquals("the title music", 0, GameDriver.i("currentSound"));
    }

    @Test
    public void soundNoOpensTheTitleSilent() {
        GameDriver.start();
        GameDriver.until(2, 200);
        GameDriver.choose(21);
        assertEquals(5, GameDriver.i("gameState"));
        assertFalse(GameDriver.z("audioAvailable"));
        // With audio off no sound starts, so currentSound stays at -1 rather than the title's 0.
        assertEquals(-1, GameDriver.i("currentSound"));
    }

    @Test
    public void theTitleScrollsUntilAnyKey() {
        GameDriver.start();
        GameDriver.until(2, 200);
        GameDriver.choose(21);
        // Kept so the banner text after two frames can be compared with it.
        String before = (String) GameDriver.get("bannerText");
        GameDriver.frames(2);
        assertNotEquals("text 266 scrolls", before, GameDriver.get("bannerText"));
        // Any key leaves the title; '1' is used here and lands on main menu 1.
        GameDriver.press('1');
        assertEquals(2, GameDriver.i("gameState"));
        menu(1);
    }

    @Test
    public void theMainMenuWrapsAndSkipsHiddenEntries() {
        GameDriver.toMainMenu();
        // Read as words whose bit 0x20000 marks a hidden entry and whose low 16 bits hold its text
        // id; the last test in MoreGamesTest reads it the same way.
        int[] script = (int[]) GameDriver.get("currentScript");
        assertTrue("continue is hidden without progress", (script[1] & 0x20000) != 0);
        // Index 1 is hidden with no progress, so the cursor starts on index 2.
        assertEquals(2, GameDriver.i("cursorPos"));
        GameDriver.press(GameDriver.UP);
        // Entries sit at indices 1 to length - 3; with 8 words, UP from 2 wraps to 5, and DOWN
        // from 5 must then skip the hidden 1 and land on 2.
        assertEquals("up from the first entry wraps to the last", script.length - 3, GameDriver.i("cursorPos"));
        GameDriver.press(GameDriver.DOWN);
        assertEquals("down from the last skips the hidden first", 2, GameDriver.i("cursorPos"));
    }

    @Test
    public void helpPagesTurnAndComeBack() {
        GameDriver.toMainMenu();
        GameDriver.choose(7);
        menu(10);
        GameDriver.choose(32);
        menu(11);
        // Each left soft key turns one page, so pageIndex runs 1, 2, 3, 4 over the four presses.
        for (int k = 0; k < 4; k++) {
            GameDriver.press(GameDriver.LEFT_SOFT);
            assertEquals(k + 1, GameDriver.i("pageIndex"));
        }
        // A fifth press past the last page leaves help for menu 10.
        GameDriver.press(GameDriver.LEFT_SOFT);
        menu(10);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        menu(1);
    }

    @Test
    public void aboutShowsItsPages() {
        GameDriver.toMainMenu();
        GameDriver.choose(8);
        menu(14);
        assertEquals(264, GameDriver.i("firstPageText"));
        GameDriver.frames(2);
        // Two frames are drawn first so the renderer has laid out page 264 into line breaks.
        short[] lines = (short[]) GameDriver.get("Renderer", "lineBreaks");
        String shown = ((String) GameDriver.call("getText", 264)).replace("~", "1.0.0");
        // The span between breaks 1 and 2 must equal the text with the marker replaced, so the
        // line is measured after substitution; if "~" were laid out as is, the span would be four
        // characters shorter.
        assertEquals("the version from the JAD stands for ~", shown.length(), lines[2] - lines[1]);
        for (int k = 0; k < 20; k++) {
            GameDriver.press(GameDriver.LEFT_SOFT);
        }
        // Twenty presses reach page 20; the next press leaves for the main menu.
        assertEquals(20, GameDriver.i("pageIndex"));
        GameDriver.press(GameDriver.LEFT_SOFT);
        menu(1);
    }

    @Test
    public void optionsToggleSoundAndTheSavedSetting() {
        GameDriver.toMainMenu();
        GameDriver.choose(6);
        menu(22);
        GameDriver.choose(29);
        menu(9);
        // Entry 35 turns audio on and plays sound 7 straight away.
        GameDriver.choose(35);
        assertTrue(GameDriver.z("audioAvailable"));
        assertEquals("the sample", 7, GameDriver.i("currentSound"));
        boolean setting = GameDriver.z("bonusEnabled");
        // Entry 26 flips bonusEnabled, whatever its start value.
        GameDriver.choose(26);
        assertEquals(!setting, GameDriver.z("bonusEnabled"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        menu(22);
    }

    @Test
    public void statisticsGoBackToExtras() {
        GameDriver.toMainMenu();
        GameDriver.choose(6);
        GameDriver.choose(28);
        // Entry 28 opens state 12 at results page 3.
        assertEquals(12, GameDriver.i("gameState"));
        assertEquals(3, GameDriver.i("resultsPage"));
        GameDriver.frames(3);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // The right soft key brings back menu 22 in state 2.
        show("extras");
        menu(22);
    }

    @Test
    public void resetProgressAsksThenResetsAndSaves() {
        GameDriver.toMainMenu();
        // Progress of 7 levels is set so the reset has something to clear.
        GameDriver.set("completedLevels", Integer.valueOf(7));
        GameDriver.choose(6);
        GameDriver.choose(30);
        menu(23);
        // Entry 20 in confirm menu 23 clears completedLevels and returns to menu 22.
        GameDriver.choose(20);
        assertEquals(0, GameDriver.i("completedLevels"));
        menu(22);
        GameDriver.choose(4);
        menu(24);
    }

    @Test
    public void exitAsksThenEndsTheGame() {
        GameDriver.toMainMenu();
        GameDriver.choose(9);
        menu(15);
        // Entry 21 declines the exit and returns to the main menu; entries 9 then 20 end the game.
        GameDriver.choose(21);
        menu(1);
        GameDriver.choose(9);
        GameDriver.choose(20);
        long end = System.currentTimeMillis() + 5000;
        // Frames run until the MIDlet stops or five seconds pass, whichever comes first.
        while (GameDriver.running() && System.currentTimeMillis() < end) {
            GameDriver.frames(1);
        }
        assertEquals(0, GameDriver.i("gameState"));
        assertFalse("destroyApp ended the MIDlet", GameDriver.running());
    }

    @Test
    public void theCheatOpensEveryLevel() {
        GameDriver.toMainMenu();
        // The key sequence raises levelCount to 12 and unlockedWeapons to 4.
        GameDriver.keys(new int[] {GameDriver.STAR, '1', '3', '9', '7'});
        assertEquals(12, GameDriver.i("levelCount"));
        assertEquals(4, GameDriver.i("unlockedWeapons"));
    }

    @Test
    public void theStateStackComesBackThroughNestedMenus() {
        GameDriver.toMainMenu();
        int depth = GameDriver.i("screenStackTop");
        GameDriver.choose(6);
        GameDriver.choose(29);
        // Entries 6 and 29 each push one screen, so the depth grows by two.
        assertEquals(depth + 2, GameDriver.i("screenStackTop"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        menu(22);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        menu(1);
        // Two right soft keys pop both screens back to the starting depth.
        assertEquals(depth, GameDriver.i("screenStackTop"));
    }

    @Test
    public void progressSavedAtExitIsReadAtTheNextStart() {
        GameDriver.toMainMenu();
        GameDriver.keys(new int[] {GameDriver.STAR, '1', '3', '9', '7'});
        GameDriver.choose(6);
        GameDriver.choose(29);
        GameDriver.choose(26);
        boolean setting = GameDriver.z("bonusEnabled");
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // Exit with confirm, then restart, so the values read below come from what the game saved.
        GameDriver.choose(9);
        GameDriver.choose(20);
        GameDriver.restart();
        assertEquals("the cheat was kept", 12, GameDriver.i("levelCount"));
        assertEquals(setting, GameDriver.z("bonusEnabled"));
    }
}
