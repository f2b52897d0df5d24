import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the phone does, through MicroEmulator's headless host in this JVM, and plays
 * it by keys sent to the canvas. MicroEmulator loads the MIDlet's classes through its own class
 * loader, so the game's fields and methods are reached by name. Each test class runs in a JVM of
 * its own (see the pom), so every class starts from a fresh game.
 */
public final class GameDriver {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, POUND = 35;

    private static Class game;

    private GameDriver() {
    }

    /** Starts the MIDlet and waits until the loop runs its frames. */
    public static void start() {
        Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "target/hunt.jad",
                "GloftHUNT"});
        long end = System.currentTimeMillis() + 20000;
        while (game == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            if (MIDletBridge.getCurrentMIDlet() != null) {
                try {
                    game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()
                            .loadClass("GameCanvas");
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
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
    }

    public static Object get(String name) {
        try {
            return field(name).get(null);
        } catch (IllegalAccessException e) {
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

    /** Lets n frames pass. */
    public static void frames(int n) {
        int target = i("tickCounter") + n;
        long end = System.currentTimeMillis() + 20000 + n * 50L;
        while (i("tickCounter") < target) {
            if (System.currentTimeMillis() > end || i("gameState") == 0) {
                return;
            }
            sleep();
        }
    }

    /** Lets frames pass until the game is in the state, at most the given number. */
    public static boolean until(int state, int maxFrames) {
        for (int k = 0; k < maxFrames && i("gameState") != state; k++) {
            frames(1);
        }
        return i("gameState") == state;
    }

    /** A short press: down for one frame, then up. */
    public static void press(int key) {
        call("keyPressed", key);
        frames(1);
        call("keyReleased", key);
        frames(1);
    }

    /** Presses each key in turn. */
    public static void keys(int[] codes) {
        for (int k = 0; k < codes.length; k++) {
            press(codes[k]);
        }
    }

    /** Holds a key down for n frames. */
    public static void hold(int key, int n) {
        call("keyPressed", key);
        frames(n);
        call("keyReleased", key);
        frames(1);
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
