/*
 * Runs the whole MIDlet through the phone helpers, with file-backed record storage under a
 * temporary home. The test reaches a table, saves from the options menu, quits and waits for the
 * MIDlet to end. It then starts the MIDlet again and continues the saved game, comparing a text
 * snapshot of the game taken before and after.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class SaveTest {

    /** Saved from the options menu, the game goes on after the MIDlet is ended and started again. */
    @Test
    public void saveThenContinueAfterARestart() throws Exception {
        // A fresh home directory keeps this run's saved file apart from any other run's.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        start("--rms", "file");
        MahjongGame g = toTable(1);
        press(SELECT);
        g = awaitTurn();
        press(LEFT_SOFT);
        waitFor("the options menu", () -> get(canvas(), "popupItems") != null);
        press(DOWN);
        press(SELECT);
        // The lambdas need an effectively final variable, and g is reassigned.
        MahjongGame saved = g;
        waitFor("the notice", () -> saved.mode == -6);
        // The snapshot is taken only after the notice closes and play resumes.
        waitFor("play", () -> saved.mode == 0);
        String before = snapshot(g);
        GameTest.quitFromInGameMenu();
        menu(6);
        // Waiting for the instance to clear makes the second start a new MIDlet.
        waitFor("the MIDlet to end", () -> CatMID.instance == null);

        start("--rms", "file");
        menu(1);
        waitForMenu(11);
        press(DOWN);
        press(SELECT);
        assertEquals(before, snapshot(awaitTurn()));
    }

    /**
     * All the state is folded into one string, so a single assertEquals compares everything.
     */
    static String snapshot(MahjongGame g) {
        return Arrays.asList(g.playerCharacter, g.seat1Character, g.seat2Character, g.seat3Character, g.slideDiscards, g.handNo, g.dealer,
                g.turn, g.wallPos, g.drawn, Arrays.toString(Arrays.copyOf(g.scores, 8)), Arrays.toString(g.wall),
                Arrays.deepToString(g.counts), live(g.meldTile, g.meldCount), live(g.meldKind, g.meldCount),
                live(g.discards, g.discardCount), Arrays.toString(g.handOrder())).toString();
    }

    /** Each seat's entries up to its count: a claimed discard is left behind the count. */
    static String live(int[][] rows, int[] counts) {
        // Rows are joined with no separator. For example, counts {2, 0} give "[a, b][]", and
        // counts needs at least as many entries as rows.
        String s = "";
        for (int i = 0; i < rows.length; i++) {
            s += Arrays.toString(Arrays.copyOf(rows[i], counts[i]));
        }
        return s;
    }
}
