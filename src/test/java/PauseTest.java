/*
 * Checks the pause menu and what the phone's hide and show notices do to the running game, and the
 * sound rules. Tests reach the map or side view through CareerTest and HuntTest helpers, pause
 * with the right soft key, then pick resume, options, help, restart or quit. Pausing pushes one
 * screen and resume pops it, so the screen stack depth is compared before and after. One test
 * reads a pixel of the emulator's display to check the map is drawn again after resuming.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Pause, resume, restart and quit; the phone hiding the game; the sounds. */
public class PauseTest {
    /**
     * Starts career level 0 and moves to the map in state 9.
     */
    static void onTheMap() {
        GameDriver.toMainMenu();
        CareerTest.startLevel(0);
        CareerTest.toMap();
    }

    /** A pixel of what the phone's screen shows. */
    static int pixel(int x, int y) {
        // Reads the emulator's display image, which this test needs to be a BufferedImage.
        java.awt.Image screen = ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
                .getDisplayImage()).getImage();
        // Returns ARGB; callers mask off alpha before comparing.
        return ((BufferedImage) screen).getRGB(x, y);
    }

    static void pause() {
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals("paused", 10, GameDriver.i("gameState"));
        assertEquals(16, GameDriver.i("menuType"));
    }

    @Test
    public void theRightSoftKeyPausesAndResumeComesBack() {
        onTheMap();
        int depth = GameDriver.i("screenStackTop");
        pause();
        // Pausing pushes one screen onto the stack.
        assertEquals(depth + 1, GameDriver.i("screenStackTop"));
        GameDriver.choose(10);
        assertEquals("the map again", 9, GameDriver.i("gameState"));
        assertEquals(depth, GameDriver.i("screenStackTop"));
        GameDriver.frames(1);
        // After one frame the pixel at (64, 80) must differ from 0x24531D, compared without its
        // alpha.
        assertTrue("the map is drawn over the menu", (pixel(64, 80) & 0xFFFFFF) != 0x24531D);
        HuntTest.hunt(0);
        pause();
        GameDriver.choose(10);
        assertEquals("the side view again", 7, GameDriver.i("gameState"));
        // A hide in the side view after a resume pauses again into state 10.
        GameDriver.notifyCanvas("hideNotify");
        assertEquals("a hide after the pause pauses", 10, GameDriver.i("gameState"));
        GameDriver.notifyCanvas("showNotify");
        GameDriver.choose(10);
        assertEquals(7, GameDriver.i("gameState"));
    }

    @Test
    public void optionsAndHelpOpenFromThePauseAndComeBack() {
        onTheMap();
        pause();
        GameDriver.choose(29);
        assertEquals(9, GameDriver.i("menuType"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(16, GameDriver.i("menuType"));
        // Options and help both return to pause menu 16 and stay in state 10.
        GameDriver.choose(7);
        assertEquals(10, GameDriver.i("menuType"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(16, GameDriver.i("menuType"));
        assertEquals(10, GameDriver.i("gameState"));
    }

    @Test
    public void restartStartsTheLevelAgain() {
        onTheMap();
        // Twenty frames let elapsedTicks grow so the restart can be seen to lower it.
        GameDriver.frames(20);
        int clock = GameDriver.i("elapsedTicks");
        pause();
        // Entry 11 asks in menu 19; entry 20 confirms and reloads the level into state 8.
        GameDriver.choose(11);
        assertEquals(19, GameDriver.i("menuType"));
        GameDriver.choose(20);
        assertTrue("the level again", GameDriver.until(8, 80));
        assertEquals(1, GameDriver.i("huntMode"));
        CareerTest.toMap();
        assertTrue("the clock starts again", GameDriver.i("elapsedTicks") < clock);
    }

    @Test
    public void theBurrowLevelRestartsWithOnlyItsOwnBurrows() {
        GameDriver.toMainMenu();
        GameDriver.keys(CareerTest.CHEAT);
        CareerTest.startLevel(9);
        HuntTest.closeMessages();
        // Burrow count before the restart; the restarted level must have the same count, not more.
        int burrows = GameDriver.i("burrowCount");
        pause();
        GameDriver.choose(11);
        GameDriver.choose(20);
        assertTrue("the level again", GameDriver.until(8, 80));
        HuntTest.closeMessages();
        assertEquals("its own burrows", burrows, GameDriver.i("burrowCount"));
        assertEquals(7, GameDriver.i("gameState"));
    }

    @Test
    public void quittingAFreeHuntCountsItsResultsAndLaterRestartsWork() {
        LevelEndTest.startTheFreeHunt();
        // A score of 1000 set here must reach careerScore after the quit.
        GameDriver.set("score", Integer.valueOf(1000));
        pause();
        GameDriver.choose(12);
        GameDriver.choose(20);
        assertTrue("the results", GameDriver.until(12, 80));
        LevelEndTest.throughTheResults();
        assertEquals("the score counted", 1000, GameDriver.i("careerScore"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        CareerTest.startLevel(1);
        CareerTest.toMap();
        pause();
        GameDriver.choose(11);
        GameDriver.choose(20);
        assertTrue("the level again", GameDriver.until(8, 80));
        // Restarting level 1 after a free hunt must take level 1's own mode, the first value of
        // its config row.
        assertEquals(((int[][]) GameDriver.get("levelConfigs"))[1][0], GameDriver.i("huntMode"));
    }

    @Test
    public void quitSavesAndGoesBackToTheMainMenu() {
        onTheMap();
        pause();
        GameDriver.choose(12);
        // Entry 12 asks in menu 18; entry 20 confirms and returns to main menu 1.
        assertEquals(18, GameDriver.i("menuType"));
        GameDriver.choose(20);
        assertTrue(GameDriver.until(2, 80));
        assertEquals(1, GameDriver.i("menuType"));
    }

    @Test
    public void hidingPausesOnceAndShowingGoesOn() {
        onTheMap();
        Object canvas = GameDriver.get("instance");
        int depth = GameDriver.i("screenStackTop");
        GameDriver.notifyCanvas("hideNotify");
        // A second hide while paused must not push another screen.
        GameDriver.notifyCanvas("hideNotify");
        assertEquals("paused once", depth + 1, GameDriver.i("screenStackTop"));
        assertEquals(10, GameDriver.i("gameState"));
        GameDriver.notifyCanvas("showNotify");
        GameDriver.frames(3);
        assertEquals("the loop goes on", 16, GameDriver.i("menuType"));
        GameDriver.choose(10);
        assertEquals(9, GameDriver.i("gameState"));
        // The same canvas object serves before and after the hide.
        assertTrue(canvas == GameDriver.get("instance"));
    }

    @Test
    public void theTitleMusicComesBackAfterAHide() {
        GameDriver.start();
        GameDriver.until(2, 200);
        GameDriver.choose(20);
        assertEquals(0, GameDriver.i("currentSound"));
        GameDriver.notifyCanvas("hideNotify");
        // A hide stops the playing sound.
        assertEquals("stopped", -1, GameDriver.i("currentSound"));
        int frame = GameDriver.i("tickCounter");
        GameDriver.idle(300);
        // tickCounter must not change while hidden, so the loop does no frames.
        assertEquals("the loop holds while hidden", frame, GameDriver.i("tickCounter"));
        GameDriver.notifyCanvas("showNotify");
        // Showing again replays the title sound 0.
        assertEquals("replayed", 0, GameDriver.i("currentSound"));
    }

    @Test
    public void aQuieterSoundDoesNotCutAPlayingOne() {
        GameDriver.start();
        GameDriver.until(2, 200);
        GameDriver.choose(20);
        assertEquals(0, GameDriver.i("currentSound"));
        // Sound 7 does not replace a playing 0, but after stopSound it plays, and sound 2 then
        // replaces 7.
        GameDriver.call("playSound", 7);
        assertEquals("the sample waits", 0, GameDriver.i("currentSound"));
        GameDriver.call("stopSound");
        GameDriver.call("playSound", 7);
        assertEquals(7, GameDriver.i("currentSound"));
        GameDriver.call("playSound", 2);
        assertEquals("the jingle cuts the sample", 2, GameDriver.i("currentSound"));
        // With audio off nothing plays: currentSound stays -1 and audioAvailable stays false.
        GameDriver.set("audioAvailable", Boolean.FALSE);
        GameDriver.call("stopSound");
        GameDriver.call("playSound", 2);
        assertEquals("silent", -1, GameDriver.i("currentSound"));
        assertFalse(GameDriver.z("audioAvailable"));
    }
}
