package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.renrolia.sherlockholmes.main.SherlockHolmesMidlet;

/**
 * Starts the game in MicroEmulator inside the test's JVM, as the phone does, and drives it with
 * keys and taps. Each test class runs in a JVM of its own (see the pom), so one game a class.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

    private GameDriver() {
    }

    /** Starts the MIDlet with the device language (the one the phone reports as microedition.locale). */
    static void start(String language) throws Exception {
        Locale.setDefault(new Locale(language));
        System.setProperty("microedition.locale", language);
        Headless.main(new String[] {"--appclassloader", "system", "--logCallLocation", "false", "--resizableDevice", "128", "160", "--rms", "memory",
                "--propertiesjad", "target/phone-game.jad", SherlockHolmesMidlet.class.getName()});
        waitFor("the canvas", () -> display() != null && display().getCurrent() != null);
        Thread watch = new Thread(() -> {
            for (int last = -1;; last = GameCanvas.state) {
                if (GameCanvas.state != last) {
                    HISTORY.append(" " + GameCanvas.state + "@" + (System.currentTimeMillis() - T0));
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        watch.setDaemon(true);
        watch.start();
    }

    /** The states seen and the taps made, with their times, for the message of a test that fails. */
    static final StringBuffer HISTORY = new StringBuffer();
    static final long T0 = System.currentTimeMillis();

    /** Starts the game, answers the sound question with its first item (No) and waits for the main menu. */
    static void startAtMainMenu(String language) throws Exception {
        start(language);
        waitState(11);
        press(FIRE);
        waitState(2);
    }

    /** Waits through the loading screen until the mission plays. */
    static void waitForPlay() throws Exception {
        waitState(15);
        waitState(7);
        waitFor("the mission", () -> GameProgress.active);
        frames(2);
    }

    static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                Thread game = SherlockHolmesMidlet.ms_vThread;
                StringBuilder where = new StringBuilder();
                for (StackTraceElement e : game.getStackTrace()) {
                    where.append("\n  ").append(e);
                }
                fail("timed out waiting for " + what + " in state " + GameCanvas.state + HISTORY + where);
            }
            Thread.sleep(20);
        }
    }

    static void waitState(int state) throws Exception {
        waitFor("state " + state, () -> GameCanvas.state == state);
        // changeState sets the state before it lays the new menu out.
        frames(5);
    }

    static void frames(int count) throws InterruptedException {
        Thread.sleep(60L * count);
    }

    /** A short press: down for two frames, then up. */
    static void press(int key) throws Exception {
        display().keyPressed(key);
        frames(2);
        display().keyReleased(key);
        frames(3);
    }

    /** Holds a key until the condition holds. */
    static void hold(int key, String what, Callable<Boolean> condition) throws Exception {
        display().keyPressed(key);
        try {
            waitFor(what, condition);
        } finally {
            display().keyReleased(key);
        }
        frames(2);
    }

    static void tap(int x, int y) throws Exception {
        HISTORY.append(" tap" + x + "," + y + "@" + (System.currentTimeMillis() - T0) + ":" + GameCanvas.state + "/" + get(GameCanvas.class, "scroll_offset"));
        display().pointerPressed(x, y);
        frames(2);
        display().pointerReleased(x, y);
        frames(3);
    }

    /** The y of a shown menu row's centre. */
    static int rowY(int row) throws Exception {
        waitFor("the menu layout", () -> (Integer) get(GameCanvas.class, "menu_top") != -1);
        int height = (Integer) get(GameCanvas.class, "button_height");
        return (Integer) get(GameCanvas.class, "menu_top") + rowOffset()
                + (height + (Integer) get(GameCanvas.class, "button_gap")) * row + (height >> 1);
    }

    /** Taps a shown menu row: the press selects the row under it and confirms it. */
    static void tapItem(int row) throws Exception {
        tap(64, rowY(row));
    }

    /** Taps the blinking arrow under a menu that scrolls. */
    static void tapScrollDown() throws Exception {
        rowY(0);
        tap(64, (Integer) get(GameCanvas.class, "menu_top") + (Integer) get(GameCanvas.class, "menu_height")
                - ((Integer) get(GameCanvas.class, "arrow_height") >> 1));
    }

    /** Taps the menus' right softkey. */
    static void tapRightSoftkey() throws Exception {
        tap((Integer) get(GameCanvas.class, "right_softkey_x"), 146);
    }

    /** Holds the pointer down at (x, y) until the condition holds. */
    static void holdPointer(int x, int y, String what, Callable<Boolean> condition) throws Exception {
        display().pointerPressed(x, y);
        try {
            waitFor(what, condition);
        } finally {
            display().pointerReleased(x, y);
        }
        frames(2);
    }

    private static int rowOffset() throws Exception {
        boolean scrolls = (Boolean) get(GameCanvas.class, "can_scroll_up") || (Boolean) get(GameCanvas.class, "can_scroll_down");
        return scrolls ? (Integer) get(GameCanvas.class, "arrow_height") + (Integer) get(GameCanvas.class, "button_gap") : 0;
    }

    /** Reads a private static field. */
    static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object call(Class<?> type, String name, Object... args) throws Exception {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
