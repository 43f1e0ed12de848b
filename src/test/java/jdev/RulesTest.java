/*
 * Checks the game's rules directly on a game object that has no table, by writing tile counts and
 * melds into a seat and then calling the rule methods. The tiles and bits helpers turn lists of
 * tiles and fans into the count array and the fan bitmask that the game uses, so each expected
 * result reads as a plain list. Within the fans test, g's melds carry from one case to the next,
 * so meldCount is cleared before each new meld is added.
 */
package jdev;

import static jdev.MahjongGame.*;
import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The game's rules, on a game that is not at a table. */
public class RulesTest {

    private final MahjongGame g = new MahjongGame(null, 1);

    /**
     * Each argument adds one to its tile's slot, so repeated tiles stack: tiles(EAST, EAST, EAST)
     * holds 3 at EAST. Every other slot of the 34 stays 0.
     */
    static byte[] tiles(int... t) {
        byte[] c = new byte[34];
        for (int i : t) {
            c[i]++;
        }
        return c;
    }

    /**
     * Only seat 0's concealed counts are replaced, and any melds already added to that seat still
     * count.
     */
    private int fans(boolean selfDrawn, int... concealed) {
        g.counts[0] = tiles(concealed);
        return g.fans(0, selfDrawn);
    }

    /**
     * Each fan number sets its own bit, and a repeated number sets the same bit again. For
     * example, bits(0, 2) is 1 | 4 = 5.
     */
    static int bits(int... fans) {
        int f = 0;
        for (int i : fans) {
            f |= 1 << i;
        }
        return f;
    }

    @Test
    public void winningHandsAreFourSetsAndAPair() {
        assertTrue(winning(tiles(m(1), m(2), m(3), m(4), m(5), m(6), m(7), m(8), m(9), EAST, EAST, EAST, SOUTH, SOUTH)));
        // With three sets claimed, one set and the pair remain.
        assertTrue(winning(tiles(s(1), s(2), s(3), SOUTH, SOUTH)));
        // Eight tiles form a pong of 2s, the chow 3-4-5 and a pair of 5s, which is two sets plus
        // the pair.
        assertTrue(winning(tiles(p(2), p(2), p(2), p(3), p(4), p(5), p(5), p(5))));
        // Four different winds can't form a set.
        assertFalse(winning(tiles(m(1), m(2), m(3), m(4), m(5), m(6), m(7), m(8), m(9), EAST, EAST, SOUTH, WEST, NORTH)));
        // Honours and the ends of a suit make no chow.
        assertFalse(winning(tiles(EAST, SOUTH, WEST, RED, RED)));
        // Chows don't run across suits, so 8-9 in one suit can't join a 1 of another suit.
        assertFalse(winning(tiles(m(8), m(9), s(1), RED, RED)));
        // Four tiles can't split into sets and a single pair.
        assertFalse(winning(tiles(m(1), m(2), m(3), RED)));
    }

    @Test
    public void fans() {
        assertEquals(bits(WIN, SELF_DRAWN, CONCEALED_HAND),
                fans(true, m(1), m(2), m(3), s(4), s(5), s(6), p(7), p(8), p(9), EAST, EAST, EAST, SOUTH, SOUTH));
        // A claimed pong leaves 11 tiles in the hand, and the result is all pongs without the
        // concealed-hand fan.
        g.addMeld(0, PONG, EAST);
        assertEquals(bits(WIN, ALL_PONGS), fans(false, m(1), m(1), m(1), s(2), s(2), s(2), p(3), p(3), p(3), SOUTH, SOUTH));
        g.meldCount[0] = 0;
        // A concealed meld still counts as a concealed hand, and honours mixed with a single suit
        // give a half flush.
        g.addMeld(0, CONCEALED, m(1));
        assertEquals(bits(WIN, CONCEALED_HAND, HALF_FLUSH), fans(false, m(2), m(3), m(4), m(5), m(6), m(7), EAST, EAST, EAST, m(9), m(9)));
        g.meldCount[0] = 0;
        g.addMeld(0, CHOW, m(1));
        assertEquals(bits(WIN, FLUSH), fans(false, m(2), m(3), m(4), m(5), m(6), m(7), m(8), m(8), m(8), m(9), m(9)));
    }

    @Test
    public void discarderPaysAWinAndEachOtherSeatPaysASelfDrawnOne() {
        g.values = new int[][]{null, {8, 2, 2, 6, 6, 16}};
        g.resetGame(true);
        g.counts[1] = tiles(m(1), m(2), m(3), s(4), s(5), s(6), p(7), p(8), p(9), EAST, EAST, EAST, SOUTH, SOUTH);
        g.meldCount[1] = 0;
        assertEquals(bits(WIN, CONCEALED_HAND), g.settle(1, 2));
        // The first four entries are running totals from 100, and the next four are the changes
        // from this hand: the winner gets +10 and only the discarder pays 10.
        assertArrayEquals(new short[]{100, 110, 90, 100, 0, 10, -10, 0}, java.util.Arrays.copyOf(g.scores, 8));
        assertEquals(bits(WIN, SELF_DRAWN, CONCEALED_HAND), g.settle(1, -1));
        // When the win is self-drawn, each of the three other seats pays 12 and the winner gains
        // 36, so 110 + 36 = 146.
        assertArrayEquals(new short[]{88, 146, 78, 88, -12, 36, -12, -12}, java.util.Arrays.copyOf(g.scores, 8));
    }

    @Test
    public void opponentsDiscardLoneHonoursThenLoneTerminalsThenTheLeastConnected() {
        assertEquals(WEST, chooseDiscard(tiles(m(1), m(5), EAST, EAST, WEST, s(3), s(4))));
        assertEquals(m(1), chooseDiscard(tiles(m(1), m(5), EAST, EAST, s(3), s(4))));
        // Here s3-s4 and p8-p9 are each connected, and the East pair is kept, so the isolated m5
        // is discarded.
        assertEquals(m(5), chooseDiscard(tiles(m(5), EAST, EAST, s(3), s(4), p(9), p(8))));
    }

    @Test
    public void theDealerMovesEachHandAndTheGameEndsAfterFourOrABust() {
        g.resetGame(true);
        for (int hand = 1; hand < 4; hand++) {
            assertTrue(g.nextHand());
            g.resetGame(false);
            assertEquals(hand, g.dealer);
            assertEquals(hand, g.turn);
            assertEquals(52, g.wallPos);
        }
        // After four hands, nextHand reports that the game is over.
        assertFalse(g.nextHand());
        g.resetGame(true);
        assertEquals(0, g.dealer);
        g.scores[2] = 0;
        // A seat with a score of 0 ends the game while endAtZero is set.
        assertFalse(g.nextHand());
        g.endAtZero = false;
        g.handNo = 0;
        assertTrue(g.nextHand());
    }
}
