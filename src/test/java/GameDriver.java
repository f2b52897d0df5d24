import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the phone does, through MicroEmulator's headless host in this JVM, and plays
 * it by keys sent to the canvas. MicroEmulator loads the MIDlet's classes through its own class
 * loader, so the game's fields and methods are reached by name.
 */
public final class GameDriver {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, POUND = 35;

    private static Class game;

    /** Whether the game is hidden: its own value of isHidden while the driver holds the loop. */
    private static boolean hidden;

    /** The descriptor the next start reads its properties from. */
    public static String jad = "target/hunt.jad";

    private GameDriver() {
    }

    /** Starts the game on a phone with nothing saved. */
    public static void start() {
        stop();
        File[] saved = new File(System.getProperty("user.home"), ".microemulator").listFiles();
        for (int k = 0; saved != null && k < saved.length; k++) {
            File[] stores = saved[k].listFiles();
            for (int n = 0; stores != null && n < stores.length; n++) {
                stores[n].delete();
            }
        }
        restart();
    }

    /** Ends the game that runs, as its exit does. */
    private static void stop() {
        if (game != null) {
            set("gameState", Integer.valueOf(0));
            set("isHidden", Boolean.FALSE);
            long wait = System.currentTimeMillis() + 5000;
            while (running() && System.currentTimeMillis() < wait) {
                sleep();
            }
            game = null;
        }
    }

    /**
     * Starts the MIDlet, keeping what the phone saved, and waits until the loop runs its frames.
     * A game already running is ended first; the new one is loaded afresh, with fields of its own.
     */
    public static void restart() {
        Object old = MIDletBridge.getCurrentMIDlet();
        stop();
        Headless.main(new String[] {"--rms", "file", "--propertiesjad", jad, "GloftHUNT"});
        long end = System.currentTimeMillis() + 20000;
        while (game == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            if (running()) {
                try {
                    game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()
                            .loadClass("GameCanvas");
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                if (MIDletBridge.getCurrentMIDlet() == old) {
                    game = null;
                }
            }
            sleep();
        }
        set("noFrameDelay", Boolean.TRUE);
        while (get("instance") == null || i("tickCounter") < 1) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game loop did not start");
            }
            sleep();
        }
        hidden = false;
        set("isHidden", Boolean.TRUE);
        // The phone shows the canvas in its own time; showNotify clears the guard that holds the
        // loop, so it is held again once that is past.
        while (!shown() && System.currentTimeMillis() < end) {
            sleep();
        }
        sleep();
        set("isHidden", Boolean.TRUE);
        // The same chances in every run.
        set("random", new Random(7));
    }

    private static boolean shown() {
        Object canvas = get("instance");
        try {
            return ((Boolean) canvas.getClass().getMethod("isShown").invoke(canvas)).booleanValue();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the game's MIDlet is the one the host runs. */
    public static boolean running() {
        Object m = MIDletBridge.getCurrentMIDlet();
        return m != null && m.getClass().getName().equals("GloftHUNT");
    }

    public static Object get(String name) {
        try {
            return field(name).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of another of the game's classes. */
    public static Object get(String className, String name) {
        try {
            Field f = game.getClassLoader().loadClass(className).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static int i(String name) {
        return ((Number) get(name)).intValue();
    }

    public static boolean z(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    public static void set(String name, Object value) {
        try {
            field(name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a static method of the game (or the canvas's own, on the instance) by name. */
    public static Object call(String name, Object[] args) {
        Method[] ms = game.getDeclaredMethods();
        for (int k = 0; k < ms.length; k++) {
            if (ms[k].getName().equals(name) && ms[k].getParameterTypes().length == args.length) {
                try {
                    ms[k].setAccessible(true);
                    return ms[k].invoke(get("instance"), args);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    public static Object call(String name) {
        return call(name, new Object[0]);
    }

    public static Object call(String name, int arg) {
        return call(name, new Object[] {Integer.valueOf(arg)});
    }

    /**
     * Lets n frames pass. Between calls the loop is held through the hide guard (isHidden, which
     * the loop waits on), so the game's clocks run only as the test plays; the game's own value
     * of the guard is kept aside meanwhile.
     */
    public static void frames(int n) {
        release();
        try {
            run(n);
        } finally {
            hold();
        }
    }

    /** Calls the canvas's hideNotify or showNotify, as the phone does, on the game's own guard. */
    public static void notifyCanvas(String name) {
        release();
        call(name);
        hold();
    }

    /** Lets the loop go for ms milliseconds as the game's own guard allows, then holds it again. */
    public static void idle(int ms) {
        release();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            hold();
        }
    }

    private static void release() {
        set("isHidden", Boolean.valueOf(hidden));
    }

    private static void hold() {
        hidden = z("isHidden");
        set("isHidden", Boolean.TRUE);
    }

    // Counts the frames as tickCounter changes (the game also resets it), spinning rather than
    // sleeping, so the loop is held again within a frame of the last one.
    private static void run(int n) {
        Field ticks = field("tickCounter");
        long end = System.currentTimeMillis() + 5000 + n * 50L;
        try {
            int last = ticks.getInt(null);
            for (int seen = 0; seen < n; ) {
                int now = ticks.getInt(null);
                if (now != last) {
                    seen++;
                    last = now;
                }
                if (i("gameState") == 0) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the game loop stopped in state " + i("gameState"));
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets frames pass until the game is in the state, at most the given number. */
    public static boolean until(int state, int maxFrames) {
        for (int k = 0; k < maxFrames && i("gameState") != state; k++) {
            frames(1);
        }
        return i("gameState") == state;
    }

    /**
     * A short press: down for one frame, then up. Keys are latched as a frame is drawn and acted
     * on in the next, so two frames follow the release.
     */
    public static void press(int key) {
        settle();
        call("keyPressed", key);
        frames(1);
        call("keyReleased", key);
        frames(2);
    }

    /** Pages a message shown with 8, as its hint asks, or else lets n frames pass. */
    public static void readOrWait(int n) {
        if (get("message") != null || i("gameState") == 8) {
            press('8');
        } else {
            frames(n);
        }
    }

    /** Presses each key in turn. */
    public static void keys(int[] codes) {
        for (int k = 0; k < codes.length; k++) {
            press(codes[k]);
        }
    }

    /** Holds a key down for n frames. */
    public static void hold(int key, int n) {
        settle();
        call("keyPressed", key);
        frames(n);
        call("keyReleased", key);
        frames(2);
    }

    /** Moves the menu cursor down to the entry with the given command and selects it with 5. */
    public static void choose(int command) {
        for (int k = 0; k < 20; k++) {
            int[] script = (int[]) get("currentScript");
            if ((script[i("cursorPos")] & 0xFFFF) == command) {
                press(FIRE);
                return;
            }
            press(DOWN);
        }
        throw new AssertionError("no entry " + command + " in menu " + i("menuType"));
    }

    /** From the start through the sound question (answered no) and the title to the main menu. */
    public static void toMainMenu() {
        start();
        until(2, 200);
        choose(21);
        press(FIRE);
        if (i("menuType") != 1) {
            throw new AssertionError("the main menu did not open");
        }
    }

    /** Waits out the short pause after a menu change, in which the game drops presses. */
    private static void settle() {
        for (int k = 0; k < 10 && i("inputDelay") > 0; k++) {
            frames(1);
        }
    }

    private static Field field(String name) {
        try {
            Field f = game.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
