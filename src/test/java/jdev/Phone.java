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
    static GameCanvas start(String... options) {
        if (CatMID.instance == null) {
            boot(options);
            answerSoundPrompt(LEFT_SOFT);
            waitForMenu(10);
        }
        return canvas();
    }

    /** Waits for the sound prompt and answers it with the key. */
    static void answerSoundPrompt(int key) {
        waitFor("the sound prompt", () -> canvas() != null && (Boolean) get(canvas(), "soundPrompt"));
        while ((Boolean) get(canvas(), "soundPrompt")) {
            press(key);
        }
    }

    static void boot(String... options) {
        String[] args = java.util.Arrays.copyOf(options, options.length + 3);
        System.arraycopy(new String[]{"--appclassloader", "system", "jdev.CatMID"}, 0, args, options.length, 3);
        Headless.main(args);
    }

    /** Waits for the main menu (10) or the submenu (11) to take keys. */
    static void waitForMenu(int state) {
        waitFor("menu " + state, () -> state() == state && get(canvas(), "popupItems") != null);
    }

    static GameCanvas canvas() {
        Displayable d = CatMID.instance == null ? null : Display.getDisplay(CatMID.instance).getCurrent();
        return d instanceof GameCanvas ? (GameCanvas) d : null;
    }

    /** The MIDlet's one screen, also while a form is shown. */
    static GameCanvas screen() {
        return (GameCanvas) get(CatMID.instance, "mainScreen");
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
        for (int presses = 0; selected() != n; presses++) {
            if (presses > 20) {
                throw new AssertionError("menu item " + n + " not reached");
            }
            press(DOWN);
        }
        press(SELECT);
    }

    /**
     * From the main menu through the submenu to the setup screen; toggles the option rows given,
     * picks the first character and waits for the player's first discard.
     */
    static MahjongGame toTable(int... toggleRows) {
        menu(1);
        waitForMenu(11);
        press(SELECT);
        waitFor("the setup screen", () -> state() == 101);
        for (int row = 0; row < 6; row++) {
            for (int r : toggleRows) {
                if (r == row) {
                    press(SELECT);
                }
            }
            press(DOWN);
        }
        press(SELECT);
        return awaitFirstTurn();
    }

    /**
     * Waits for the player's first turn of a new game, which the player deals: a concealed kong
     * or a win that the dealt tiles offer is declined with left soft, so the hand keeps 14 tiles.
     */
    static MahjongGame awaitFirstTurn() {
        waitFor("the player's first turn", () -> {
            if (dialog() != null) {
                press(LEFT_SOFT);
            }
            return playersTurn() && dialog() == null;
        });
        return game();
    }

    /** Whether the table waits for the player's discard. */
    private static boolean playersTurn() {
        return state() == 100 && game().playState == 2;
    }

    /** Waits for the player's turn at the table, closing the dialogs on the way with select. */
    static MahjongGame awaitTurn() {
        playUntil("the player's turn", () -> playersTurn() && dialog() == null);
        return game();
    }

    /** Discards with select until the condition holds, closing each dialog with select. */
    static void playUntil(String what, Condition c) {
        for (long end = System.currentTimeMillis() + 600000; !c.holds(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            if (dialog() != null || playersTurn()) {
                press(SELECT);
            } else {
                sleep(50);
            }
        }
    }

    // Tiles: 万 条 筒 1-9, then the honours.
    static int m(int n) {
        return n - 1;
    }

    static int s(int n) {
        return n + 8;
    }

    static int p(int n) {
        return n + 17;
    }

    static final int EAST = 27, SOUTH = 28, WEST = 29, NORTH = 30, RED = 31, GREEN = 32, WHITE = 33;

    /** Gives the seat these concealed tiles; for the player, the last one is the drawn tile. */
    static void deal(MahjongGame g, int seat, int... tiles) {
        g.counts[seat] = RulesTest.tiles(tiles);
        g.meldCount[seat] = 0;
        if (seat == 0) {
            g.drawn = tiles[tiles.length - 1];
            g.cursor = tiles.length - 1;
        }
    }

    /** The six setup options, in the setup screen's order. */
    static boolean[] options(MahjongGame g) {
        return new boolean[]{g.chowAllowed, g.slideDiscards, g.kongsAllowed, g.endAtZero, g.autoCall, g.resultWaitsForKey};
    }

    /** Sets the next tiles of the wall. */
    static void wall(MahjongGame g, int... tiles) {
        System.arraycopy(tiles, 0, g.wall, g.wallPos, tiles.length);
    }

    /** Hands that can neither win nor claim the other seats' honours. */
    static final int[] LOOSE = {m(2), m(4), m(6), m(8), s(2), s(4), s(6), s(8), p(2), p(4), p(6), p(8), s(5)};

    /** The open dialog's text lines, or null. */
    static String[] dialog() {
        return (String[]) get(canvas(), "wrappedLines");
    }

    /** Waits for a dialog to slide in and take keys. */
    static void awaitDialog() {
        waitFor("a dialog", () -> dialog() != null);
        sleep(400);
    }

    static String text(int index, int line) {
        return canvas().getText(index, line);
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

    /** Waits for the condition, then a little longer, until the run loop takes keys. */
    static void waitFor(String what, Condition c) {
        for (long end = System.currentTimeMillis() + 60000; !c.holds(); sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
        sleep(150);
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
