/*
 * Checks claims on other seats' discards, the setup options that change them, and the options menu
 * at the table. Each test reaches the table with toTable, toggling setup rows given by their index
 * in options() order. It then overwrites hands and the next wall tiles with deal and wall, and
 * presses select to discard. The test follows the game by polling the claim list (items), the
 * dialog and the game's public arrays. The @Before and @After methods start and end every test on
 * the main menu, so a test may stop at a form, the score table or the table.
 */
package jdev;

import static jdev.MahjongGame.*;
import static jdev.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Claims, the setup options and the options menu at the table. Each test deals the hands it needs
 * at the player's first turn; the player then discards the drawn 发, which nobody can claim.
 */
public class ClaimTest {

    @Before
    public void onMainMenu() {
        start();
        waitForMenu(10);
    }

    @After
    public void backToMainMenu() {
        // A score form is not a canvas; the cancel command sent to the MIDlet's screen lets the
        // wait below find a canvas that takes key presses.
        if (current() instanceof Form) {
            screen().commandAction(new Command("", Command.CANCEL, 1), current());
        }
        waitFor("a screen that takes keys", () -> canvas() != null);
        // The waits elsewhere in these tests label state 4 as the score table, left with left
        // soft, and state 100 as the table, left through the in-game menu.
        if (state() == 4) {
            press(LEFT_SOFT);
        } else if (state() == 100) {
            GameTest.quitFromInGameMenu();
        }
        waitForMenu(10);
    }

    /** Seat 1 draws 8筒 and then discards 东. */
    static void seatOneDiscardsEast(MahjongGame g) {
        // Seats 2 and 3 hold LOOSE hands, so only the player can react to seat 1's 东; wall puts 8筒
        // at wallPos, the next tile drawn.
        deal(g, 1, m(2), m(2), m(2), m(5), m(5), m(5), m(8), m(8), m(8), p(5), p(5), p(5), EAST);
        deal(g, 2, LOOSE);
        deal(g, 3, LOOSE);
        wall(g, p(8));
    }

    /** The seat draws 5条 and then discards 1万; the seats before it discard 白 and 中. */
    static void seatDiscardsOneWan(MahjongGame g, int seat) {
        // All three other seats get LOOSE first; the chosen seat's hand then overwrites its own.
        for (int s = 1; s < 4; s++) {
            deal(g, s, LOOSE);
        }
        deal(g, seat, EAST, EAST, EAST, SOUTH, SOUTH, SOUTH, WEST, WEST, WEST, NORTH, NORTH, NORTH, m(1));
        // Seat 1 draws first, so it needs only 5条; for a later seat, the earlier draws 白 and 中
        // come first in the wall.
        wall(g, seat == 1 ? new int[]{s(5)} : new int[]{WHITE, RED, s(5)});
        // The player holds 2万 and 3万 but no 1万, so the 1万 can complete the run 1-2-3 but cannot be
        // ponged; the last tile, 发, is the drawn one and is discarded.
        deal(g, 0, m(2), m(3), m(6), m(8), m(9), p(5), p(7), p(9), s(1), s(3), s(5), s(7), s(9), GREEN);
    }

    /**
     * Reads the canvas's extraLines field by reflection; it is null while no claim list is open,
     * which the wait in the kong test relies on.
     */
    static String[] items() {
        return (String[]) get(canvas(), "extraLines");
    }

    @Test
    public void playerPongsThroughTheList() {
        MahjongGame g = toTable(1);
        seatOneDiscardsEast(g);
        deal(g, 0, EAST, EAST, m(1), m(4), m(7), s(1), s(4), s(7), p(1), p(4), p(7), s(9), p(9), GREEN);
        press(SELECT);
        awaitDialog();
        // The claim list shows exactly two entries here.
        assertEquals(Arrays.asList(text(6, 3), text(6, 6)), Arrays.asList(items()));
        // The box has room for the text, both items and the label row: it fills the backing.
        assertEquals(get(g, "dialogTop"), GameCanvas.screenHeight - (Short) get(canvas(), "listHeight") - 4);
        // Select takes the first entry, and the assertions below show it is the pong.
        press(SELECT);
        awaitTurn();
        assertEquals(1, g.meldCount[0]);
        assertEquals(PONG, g.meldKind[0][0]);
        assertEquals(EAST, g.meldTile[0][0]);
        assertEquals(0, g.counts[0][EAST]);
        // The claimed 东 leaves seat 1's discards.
        assertEquals(0, g.discardCount[1]);
        // 14 tiles − the discarded 发 − the two 东 moved into the pong = 11 concealed tiles.
        assertEquals(11, g.handOrder().length);
    }

    @Test
    public void kongClaimDrawsAReplacementAndKongsCanBeTurnedOff() {
        MahjongGame g = toTable(1);
        seatOneDiscardsEast(g);
        // The tile after seat 1's 8筒 is 9万, which the kong takes as its replacement.
        wall(g, p(8), m(9));
        deal(g, 0, EAST, EAST, EAST, m(1), m(4), m(7), s(1), s(4), s(7), p(1), p(4), p(7), s(9), GREEN);
        press(SELECT);
        awaitDialog();
        // With three 东 in hand, a third entry appears in the middle of the list, and DOWN selects
        // it.
        assertEquals(Arrays.asList(text(6, 3), text(6, 4), text(6, 6)), Arrays.asList(items()));
        press(DOWN);
        press(SELECT);
        awaitTurn();
        assertEquals(KONG, g.meldKind[0][0]);
        assertEquals(m(9), g.drawn);
        // 14 − 发 − three 东 into the kong + the 9万 replacement = 11.
        assertEquals(11, g.handOrder().length);
        GameTest.quitFromInGameMenu();

        // Row 2 is kongsAllowed in options() order; toggling it drops the middle entry.
        g = toTable(1, 2);
        seatOneDiscardsEast(g);
        deal(g, 0, EAST, EAST, EAST, m(1), m(4), m(7), s(1), s(4), s(7), p(1), p(4), p(7), s(9), GREEN);
        press(SELECT);
        awaitDialog();
        assertEquals(Arrays.asList(text(6, 3), text(6, 6)), Arrays.asList(items()));
        // The second entry now closes the list without making any meld.
        press(DOWN);
        press(SELECT);
        waitFor("the list to close", () -> items() == null);
        assertEquals(0, g.meldCount[0]);
    }

    @Test
    public void chowOnlyFromTheLeftNeighbourAndOnlyWhenAllowed() {
        MahjongGame g = toTable(1);
        seatDiscardsOneWan(g, 1);
        // Seat 1 plays right after the player, so its 1万 must not offer a chow.
        discardWithoutAClaimList(g, "no claim list for seat 1's discard");
        GameTest.quitFromInGameMenu();

        g = toTable(1);
        // Seat 3 plays just before the player, so its 1万 offers a chow.
        seatDiscardsOneWan(g, 3);
        press(SELECT);
        awaitDialog();
        assertEquals(2, items().length);
        press(SELECT);
        awaitTurn();
        assertEquals(CHOW, g.meldKind[0][0]);
        // The claimed 1万 is also the lowest tile of the run 1-2-3.
        assertEquals(m(1), g.meldTile[0][0]);
        assertEquals(0, g.counts[0][m(2)]);
        GameTest.quitFromInGameMenu();

        // Row 0 is chowAllowed in options() order.
        g = toTable(0, 1);
        seatDiscardsOneWan(g, 3);
        discardWithoutAClaimList(g, "no chow when chow is off");
    }

    /** The player discards; seat 3's turn passes with no claim list, and the turn comes back. */
    static void discardWithoutAClaimList(MahjongGame g, String why) {
        press(SELECT);
        // The condition runs on every poll, so a claim list that shows up at any moment fails the
        // test at once. The wait ends when the table is back at the player's turn (playState 2)
        // after seat 3 has discarded.
        waitFor("the player's next turn", () -> {
            assertNull(why, items());
            return g.playState == 2 && g.discardCount[3] > 0;
        });
        assertEquals(0, g.meldCount[0]);
    }

    /** The player discards 发: seat 1 holds two, seats 2 and 3 both win on it. */
    static void greenWinsForSeatsTwoAndThree(MahjongGame g) {
        deal(g, 0, m(1), m(4), m(7), s(1), s(4), s(7), p(1), p(4), p(7), s(9), p(9), EAST, SOUTH, GREEN);
        deal(g, 1, GREEN, GREEN, m(2), m(4), m(6), m(8), s(2), s(4), s(6), s(8), p(2), p(4), p(6));
        // 1-9万 and 1-2-3条 make four runs, so the single 发 completes a pair for both seats 2 and 3.
        int[] ready = {m(1), m(2), m(3), m(4), m(5), m(6), m(7), m(8), m(9), s(1), s(2), s(3), GREEN};
        deal(g, 2, ready);
        deal(g, 3, ready);
    }

    @Test
    public void aWinBeatsAPongAndTheFirstSeatInTurnOrderWins() {
        MahjongGame g = toTable(1);
        greenWinsForSeatsTwoAndThree(g);
        press(SELECT);
        waitFor("the result", () -> dialog() != null);
        // Seat 1 could pong the 发, but the win comes first, so seat 1 makes no meld.
        assertEquals(0, g.meldCount[1]);
        // scores[4 + seat] holds this hand's change. Seat 2 comes before seat 3 in turn order, so
        // it wins; the player pays it all, and seat 3 gets nothing.
        assertTrue(g.scores[4 + 2] > 0);
        assertEquals(-g.scores[4 + 2], g.scores[4]);
        assertEquals(0, g.scores[4 + 3]);
    }

    @Test
    public void aSeatAtZeroPointsEndsTheGameAtOnce() {
        MahjongGame g = toTable(1);
        greenWinsForSeatsTwoAndThree(g);
        // With only 5 points, the payment takes the player to zero or below. The game then ends
        // after this first hand, and finalScore is clamped at 0.
        g.scores[0] = 5;
        press(SELECT);
        waitFor("the score form", () -> current() instanceof Form);
        assertEquals(1, g.handNo);
        assertEquals(0, g.finalScore);
    }

    @Test
    public void thePlayersWinIsDeclaredAtOnceOrAskedWhenAutoWinIsOff() {
        // Four runs plus a single 东: after discarding 发, the player waits on the 东 that seat 1
        // discards.
        int[] ready = {m(1), m(2), m(3), m(4), m(5), m(6), m(7), m(8), m(9), s(1), s(2), s(3), EAST, GREEN};
        MahjongGame g = toTable(1);
        seatOneDiscardsEast(g);
        deal(g, 0, ready);
        press(SELECT);
        waitFor("the result", () -> dialog() != null);
        assertTrue(g.scores[4] > 0);
        waitFor("the result to close", () -> dialog() == null);
        GameTest.quitFromInGameMenu();

        // Row 4 is autoCall in options() order; toggling it turns the win into a question.
        g = toTable(1, 4);
        seatOneDiscardsEast(g);
        deal(g, 0, ready);
        press(SELECT);
        awaitDialog();
        String name = canvas().getLine(canvas().texts[1], g.seat1Character);
        // The question is text(6, 1) filled in with seat 1's character name and the tile, compared
        // with the dialog's wrapped lines joined together.
        assertEquals(canvas().formatText(text(6, 1), new String[]{name, "\u4E1C"}), String.join("", dialog()));
        // Left soft declines the win, so no payment is made and the player keeps the starting 100.
        press(LEFT_SOFT);
        waitFor("the question to close", () -> dialog() == null);
        assertEquals(0, g.scores[4]);
        assertEquals(100, g.scores[0]);
    }

    @Test
    public void theResultWaitsForAKeyWhenAsked() {
        // Row 5 is resultWaitsForKey in options() order.
        MahjongGame g = toTable(1, 5);
        for (int seat = 1; seat < 4; seat++) {
            deal(g, seat, LOOSE);
        }
        // wallPos at the wall's end leaves nothing to draw, so the hand ends drawn after the
        // player's discard.
        g.wallPos = g.wall.length;
        press(SELECT);
        awaitDialog();
        // Five seconds is longer than the result's automatic close, so the dialog still being open
        // shows that it waits for a key.
        sleep(5000);
        assertNotNull(dialog());
        press(SELECT);
        waitFor("the result to close", () -> dialog() == null);
        assertEquals(1, g.handNo);
    }

    @Test
    public void optionsMenuResumesAndRestartsTheGame() {
        MahjongGame g = toTable(1);
        // Left soft opens the options menu, and its first item resumes play.
        press(LEFT_SOFT);
        waitFor("the options menu", () -> get(canvas(), "popupItems") != null);
        press(SELECT);
        waitFor("play", () -> get(canvas(), "popupItems") == null && g.mode == 0);
        assertEquals(2, g.playState);
        g.scores[0] = 50;
        g.handNo = 2;
        press(LEFT_SOFT);
        waitFor("the options menu", () -> get(canvas(), "popupItems") != null);
        // The sixth item restarts the game, which resets the changed score and hand number.
        for (int i = 0; i < 5; i++) {
            press(DOWN);
        }
        press(SELECT);
        awaitFirstTurn();
        assertEquals(0, g.handNo);
        assertEquals(100, g.scores[0]);
        assertEquals(0, g.discardCount[0]);
        assertEquals(14, g.handOrder().length);
        // 53 = 4 seats × 13 dealt tiles + the player's draw as dealer.
        assertEquals(53, g.wallPos);
    }
}
