package jdev;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Test helper: starts CatMID headless in MicroEmulator once per test JVM, presses keys as a user
 * does and reads the screen's state.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Phone() {
    }

    /** Starts the MIDlet (once) and answers the sound prompt with no; waits for the main menu. */
    static GameCanvas start() {
        if (CatMID.instance == null) {
            boot();
            waitFor("the sound prompt", () -> canvas() != null && (Boolean) get(canvas(), "soundPrompt"));
            press(LEFT_SOFT);
            waitForMenu(10);
        }
        return canvas();
    }

    static void boot() {
        Headless.main(new String[]{"--appclassloader", "system", "jdev.CatMID"});
    }

    /** Waits for the main menu (10) or the submenu (11) to take keys. */
    static void waitForMenu(int state) {
        waitFor("menu " + state, () -> state() == state && get(canvas(), "popupItems") != null);
    }

    static GameCanvas canvas() {
        Displayable d = CatMID.instance == null ? null : Display.getDisplay(CatMID.instance).getCurrent();
        return d instanceof GameCanvas ? (GameCanvas) d : null;
    }

    static Displayable current() {
        return Display.getDisplay(CatMID.instance).getCurrent();
    }

    static MahjongGame game() {
        return (MahjongGame) get(canvas(), "game");
    }

    static int state() {
        return (Byte) get(canvas(), "screenState");
    }

    static int selected() {
        return (Integer) get(canvas(), "selIndex");
    }

    /**
     * A short key press, as on the device, with time for the run loop to see it once (a longer
     * one repeats).
     */
    static void press(int key) {
        GameCanvas c = canvas();
        c.keyPressed(key);
        c.keyReleased(key);
        sleep(200);
    }

    /** From the main menu: moves the cursor to item n and selects it. */
    static void menu(int n) {
        while (selected() != n) {
            press(DOWN);
        }
        press(SELECT);
    }

    static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition c) {
        for (long end = System.currentTimeMillis() + 60000; !c.holds(); sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
