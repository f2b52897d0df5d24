/*
 * Checks the more-games screen: its panels, its link choice and how the descriptor's link lines
 * shape it. Tests either use the usual descriptor or write their own with chosen URL lines before
 * start. Once the screen is open, arrow keys move between panels and items, fire records a URL on
 * the MIDlet class and the game ends, while the right soft key returns to the main menu. With
 * every panel removed, the test expects the main menu's entry 286 to be absent or hidden.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;

/** The main menu's "more games" screen (MenuScreen) and the links of the JAD. */
public class MoreGamesTest {
    @After
    public void usualDescriptor() {
        // Resets the path after each test so a test that wrote its own descriptor does not affect
        // the next one.
        GameDriver.jad = "target/hunt.jad";
    }

    static Object screen(String name) {
        return GameDriver.get("MenuScreen", name);
    }

    static void open() {
        GameDriver.toMainMenu();
        // Entry 286 opens state 15; fifteen frames let the screen load until m_state is 1.
        GameDriver.choose(286);
        assertEquals(15, GameDriver.i("gameState"));
        GameDriver.frames(15);
        assertEquals("loaded", 1, ((Integer) screen("m_state")).intValue());
    }

    /** A descriptor with the given link properties, the others left out. */
    static void descriptor(String links) throws IOException {
        FileWriter w = new FileWriter("target/links.jad");
        // Only the basic MIDlet lines are written, so only the link lines passed in add panel
        // settings.
        w.write("MIDlet-1: Hunt, , GloftHUNT\nMIDlet-Name: Hunt\nMIDlet-Vendor: Hunt developers\n"
                + "MIDlet-Version: 1.0.0\nMIDlet-Jar-URL: hunt.jar\n" + links);
        w.close();
        GameDriver.jad = "target/links.jad";
    }

    @Test
    public void aChosenLinkLeavesTheGameForIt() {
        open();
        GameDriver.press(GameDriver.RIGHT);
        // One RIGHT moves from panel 0 to panel 1.
        assertEquals("the next panel", 1, ((Integer) screen("m_activePanel")).intValue());
        GameDriver.press(GameDriver.FIRE);
        assertEquals("http://localhost/p/1", GameDriver.get("GloftHUNT", "urlToOpen"));
        // After a link is chosen the game goes to state 0, then the MIDlet is awaited for up to
        // five seconds.
        GameDriver.frames(3);
        assertEquals(0, GameDriver.i("gameState"));
        long end = System.currentTimeMillis() + 5000;
        while (GameDriver.running() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertFalse("destroyApp ended the MIDlet", GameDriver.running());
    }

    @Test
    public void upAndDownPickAnItemOfAGroup() {
        open();
        int[] panels = (int[]) screen("m_activePanels");
        // Steps right at most seven times until the active panel's id is 3, the panel whose DOWN
        // press selects item 1.
        for (int k = 0; k < 7 && panels[((Integer) screen("m_activePanel")).intValue()] != 3; k++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, ((Integer) screen("selectedItem")).intValue());
        GameDriver.press(GameDriver.FIRE);
        // Item 1 gives the second link of that group.
        assertEquals("http://localhost/wh/2", GameDriver.get("GloftHUNT", "urlToOpen"));
    }

    @Test
    public void theRightSoftKeyGoesBack() {
        open();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.frames(2);
        assertEquals(2, GameDriver.i("gameState"));
        assertEquals(1, GameDriver.i("menuType"));
        assertNull(GameDriver.get("GloftHUNT", "urlToOpen"));
    }

    @Test
    public void delDropsAPanelAndNoKeepsItWithoutALink() throws IOException {
        descriptor("URL-ASP3: DEL\nURL-RF07: NO\nURL-SPORTS: NO\nURL-WH-MDPL: DEL\nURL-WH: DEL\n"
                + "URL-BS-KIKO: http://localhost/bs/1\n");
        GameDriver.start();
        GameDriver.until(2, 200);
        // The DEL lines remove panels, leaving four active ones with ids 1, 2, 4 and 6.
        assertEquals(4, ((Integer) screen("m_activeCount")).intValue());
        int[] panels = (int[]) screen("m_activePanels");
        assertEquals(1, panels[0]);
        assertEquals("a missing link keeps its panel", 2, panels[1]);
        assertEquals(4, panels[2]);
        assertEquals(6, panels[3]);
        // A NO line keeps its panel, but urlAddress holds null for it.
        assertNull("NO keeps no link", ((String[]) screen("urlAddress"))[1]);
    }

    @Test
    public void withNoPanelTheEntryIsHidden() throws IOException {
        descriptor("URL-ASP3: DEL\nURL-RF07: DEL\nURL-TO07: DEL\nURL-SPORTS: DEL\nURL-OPERATOR: DEL\n");
        GameDriver.toMainMenu();
        assertFalse(((Boolean) screen("asi_enabled")).booleanValue());
        int[] main = (int[]) GameDriver.get("currentScript");
        // Scans entries 1 to length - 3 and requires any entry with id 286 to carry the hidden
        // bit.
        for (int k = 1; k < main.length - 2; k++) {
            assertTrue("286 hidden", (main[k] & 0xFFFF) != 286 || (main[k] & 0x20000) != 0);
        }
    }
}
