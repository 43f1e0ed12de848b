/*
 * Plays at the table with key presses: a whole hand, the in-game menu, a drawn hand and a full
 * game ending on the score form and score table. Each test reaches the table with Phone.toTable.
 * quitFromInGameMenu returns it to the main menu and is also used by ClaimTest. Waits poll the
 * game's fields and the canvas's private fields through reflection.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/** Playing at the table with the keys; each test starts and ends on the main menu. */
public class GameTest {

    @Before
    public void onMainMenu() {
        start();
        waitForMenu(10);
    }

    @Test
    public void handPlayedThroughByKeysThenTheNextSeatDeals() {
        MahjongGame g = toTable(1);
        assertEquals(0, g.dealer);
        assertEquals(14, g.handOrder().length);
        press(LEFT);
        press(LEFT);
        assertEquals(11, g.cursor);
        int tile = g.handOrder()[11];
        int before = g.counts[0][tile];
        press(SELECT);
        waitFor("the discard", () -> g.counts[0][tile] == before - 1);
        // playUntil keeps discarding with select and closing dialogs until the second hand reaches
        // the player's turn.
        playUntil("the second hand", () -> g.handNo == 1 && g.playState == 2 && dialog() == null);
        // Payments only move points between seats, so the four totals of 100 still sum to 400.
        assertEquals(400, g.scores[0] + g.scores[1] + g.scores[2] + g.scores[3]);
        assertEquals(1, g.dealer);
        quitFromInGameMenu();
    }

    /**
     * Waits for the player's turn, then opens the in-game menu with right soft and picks its fifth
     * item (four DOWNs), which leads back to the main menu.
     */
    static void quitFromInGameMenu() {
        awaitTurn();
        press(RIGHT_SOFT);
        waitFor("the in-game menu", () -> get(canvas(), "popupItems") != null);
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(SELECT);
        waitForMenu(10);
    }

    @Test
    public void inGameMenuContinuesThenQuitsToTheMainMenu() {
        MahjongGame g = toTable();
        press(RIGHT_SOFT);
        waitFor("the in-game menu", () -> get(canvas(), "popupItems") != null);
        press(SELECT);
        waitFor("the table", () -> get(canvas(), "popupItems") == null);
        // The popup closes and the hand goes on at the player's turn.
        assertEquals(1, g.mode);
        assertEquals(2, g.playState);
        quitFromInGameMenu();
    }

    @Test
    public void emptyWallEndsTheHandDrawnWithoutPayments() {
        MahjongGame g = toTable(1);
        // Two runs of 万 and a 2-8条 run, discarding the drawn 中, which no seat can claim.
        deal(g, 0, m(2), m(3), m(4), m(5), m(6), m(7), s(2), s(3), s(4), s(5), s(6), s(7), s(8), RED);
        for (int seat = 1; seat < 4; seat++) {
            deal(g, seat, LOOSE);
        }
        g.wallPos = g.wall.length;
        press(SELECT);
        waitFor("the result", () -> dialog() != null);
        assertEquals(text(6, 10), dialog()[0]);
        for (int seat = 0; seat < 4; seat++) {
            assertEquals(100, g.scores[seat]);
            // Both the totals and this hand's changes (scores[4 + seat]) are untouched.
            assertEquals(0, g.scores[4 + seat]);
        }
        // The result closes by itself after about 3 s, and the next seat deals.
        waitFor("the result to close", () -> dialog() == null);
        assertEquals(1, g.handNo);
        assertEquals(1, g.dealer);
        quitFromInGameMenu();
    }

    @Test
    public void gameEndShowsTheScoreFormThenTheTable() throws Exception {
        // No early end at 0 points: the game runs its four hands.
        MahjongGame g = toTable(1, 3);
        playUntil("the score form", () -> current() instanceof Form);
        assertEquals(0, g.playState);
        assertEquals(4, g.handNo);
        assertEquals(Math.max(0, g.scores[0]), g.finalScore);
        // The form's OK command is read from the screen by reflection and sent as if pressed.
        screen().commandAction((Command) get(screen(), "okCommand"), current());
        waitFor("the score table", () -> canvas() != null && state() == 4);
        String[] names = (String[]) get(canvas(), "playerNames");
        int[] scores = (int[]) get(canvas(), "scores");
        boolean recorded = false;
        // The player's entry is found by name and by the finalScore it recorded.
        for (int i = 0; i < names.length; i++) {
            recorded |= names[i].equals("\u73A9\u5BB6") && scores[i] == g.finalScore;
        }
        assertTrue(recorded);
        press(LEFT_SOFT);
        waitForMenu(10);
    }
}
