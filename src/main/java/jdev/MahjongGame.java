package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game at the table: four seats, the wall, the hands, the claims and the score. Tiles are
 * numbered 0-33: 万 条 筒 1-9, then 东 南 西 北 中 发 白.
 */
public final class MahjongGame {

    // The kinds of a set laid open: a chow (its lowest tile), a pong, a kong and a concealed kong.
    static final int CHOW = 0, PONG = 1, KONG = 2, CONCEALED = 3;
    // The fans, in the order of the level's fan table.
    static final int WIN = 0, SELF_DRAWN = 1, CONCEALED_HAND = 2, ALL_PONGS = 3, HALF_FLUSH = 4, FLUSH = 5;
    // Tile sizes on the table: a small one for sets and discards, the player's hand taller.
    private static final int TW = 11, TH = 13, HAND_H = 26, BAND_H = 41;

    private final GameCanvas canvas;
    private final int levelCount;
    private final Random random = new Random();
    private Player player;

    // Sound on.
    boolean soundOn = true;
    // The six setup options: chow allowed, discards slide, kongs allowed, a seat at 0 points ends
    // the game, the player's wins are declared at once, a hand's result waits for a key.
    boolean chowAllowed = true;
    boolean slideDiscards = true;
    boolean kongsAllowed = true;
    boolean endAtZero = true;
    boolean autoCall = true;
    boolean resultWaitsForKey = false;
    // The characters of seat 0 (the player) and seats 1-3.
    byte playerCharacter, seat1Character, seat2Character, seat3Character;
    // 1: redraw the whole table; -6: the "game saved" notice.
    int mode;
    // 1: the game plays by itself; 2: it waits for the player's discard; 0: idle.
    int playState;
    // The player's points at game end.
    int finalScore;

    // The level, written by GameCanvas.loadLevel: its image ids, sizes, texts (labels: the tile and
    // fan names) and numbers (values: the tile colours and fan points), and the cloth's sprites.
    short[] imageIds;
    byte[] sizes;
    String[][] labels;
    int[][] values;
    int[][] cloth;
    byte[][] cardImageIndex = new byte[2][];
    // 0-3 the seats' points, 4-7 the last hand's change, 8-11 the table's size from loadLevel.
    short[] scores = new short[12];

    // The hand: the wall and the next tile to draw, each seat's concealed tiles as counts per
    // tile, its open sets and its discards.
    int[] wall = new int[136];
    int wallPos;
    byte[][] counts = new byte[4][34];
    int[][] meldTile = new int[4][4];
    int[][] meldKind = new int[4][4];
    int[] meldCount = new int[4];
    int[][] discards = new int[4][64];
    int[] discardCount = new int[4];
    // The hand of the game (0-3), its dealer, the seat to play and whether it draws first.
    int handNo, dealer, turn;
    boolean needDraw;
    // The tile the player drew last (-1: none), shown apart; the cursor in the player's hand.
    int drawn = -1;
    int cursor;
    private boolean quit;
    // A discard on its way to its place: its seat and step (0: none).
    private int slideSeat, slideStep;
    // The top of the open dialog's backing, which keeps its text readable over the table; -1: none.
    private int dialogTop = -1;

    MahjongGame(GameCanvas canvas, int levelCount) {
        this.canvas = canvas;
        this.levelCount = levelCount;
    }

    int nextRandom(int n) {
        return random.nextInt(n);
    }

    /** Plays tune n looped while sound is on; a device without audio stays silent. */
    void playTune(int n) {
        closePlayers();
        if (!soundOn) {
            return;
        }
        try {
            InputStream in = getClass().getResourceAsStream("/" + n + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    void closePlayers() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.close();
            player = null;
        }
    }

    // ---- Starting, saving and loading ----

    /** Loads the table (level 0) with the canvas's progress bar; false when it can't. */
    private boolean loadTable() {
        canvas.loadedImages = 0;
        canvas.totalImages = canvas.images.length;
        return levelCount > 0 && canvas.loadLevel(0, this, true) && labels != null && cloth != null;
    }

    /** A new game with the chosen characters and options; its setup is kept for the next one. */
    boolean initialize() {
        if (!loadTable()) {
            return false;
        }
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            writeSetup(new DataOutputStream(b));
            store("setup", b.toByteArray());
        } catch (Exception e) {
        }
        resetGame(true);
        return true;
    }

    /** Puts back the last game's setup, or on the first run a drawn one with the defaults. */
    boolean loadState(boolean inGame) {
        DataInputStream in = restore("setup");
        try {
            readSetup(in);
            in.close();
        } catch (Exception e) {
            playerCharacter = (byte) nextRandom(6);
            byte[] seats = new byte[4];
            seats[0] = playerCharacter;
            for (int s = 1; s < 4; s++) {
                seats[s] = (byte) nextRandom(6);
                for (int o = 0; o < s; o++) {
                    if (seats[o] == seats[s]) {
                        s--;
                        break;
                    }
                }
            }
            seat1Character = seats[1];
            seat2Character = seats[2];
            seat3Character = seats[3];
            chowAllowed = slideDiscards = kongsAllowed = endAtZero = autoCall = true;
            resultWaitsForKey = false;
        }
        return true;
    }

    private void writeSetup(DataOutputStream out) throws Exception {
        out.write(new byte[]{playerCharacter, seat1Character, seat2Character, seat3Character});
        boolean[] o = {chowAllowed, slideDiscards, kongsAllowed, endAtZero, autoCall, resultWaitsForKey};
        for (int i = 0; i < o.length; i++) {
            out.writeBoolean(o[i]);
        }
    }

    private void readSetup(DataInputStream in) throws Exception {
        playerCharacter = in.readByte();
        seat1Character = in.readByte();
        seat2Character = in.readByte();
        seat3Character = in.readByte();
        chowAllowed = in.readBoolean();
        slideDiscards = in.readBoolean();
        kongsAllowed = in.readBoolean();
        endAtZero = in.readBoolean();
        autoCall = in.readBoolean();
        resultWaitsForKey = in.readBoolean();
    }

    /** Saves the whole game, at the player's turn, in the record store "game". */
    boolean saveProgress() {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            writeSetup(out);
            for (int i = 0; i < 8; i++) {
                out.writeShort(scores[i]);
            }
            out.write(new byte[]{(byte) handNo, (byte) dealer, (byte) turn, (byte) drawn, (byte) wallPos});
            for (int i = 0; i < wall.length; i++) {
                out.writeByte(wall[i]);
            }
            for (int s = 0; s < 4; s++) {
                out.write(counts[s]);
                out.writeByte(meldCount[s]);
                for (int m = 0; m < meldCount[s]; m++) {
                    out.writeByte(meldKind[s][m] << 6 | meldTile[s][m]);
                }
                out.writeByte(discardCount[s]);
                for (int d = 0; d < discardCount[s]; d++) {
                    out.writeByte(discards[s][d]);
                }
            }
            return store("game", b.toByteArray());
        } catch (Exception e) {
            return false;
        }
    }

    /** Loads the table and the saved game, which goes on where it was saved; false: none. */
    boolean loadSavedGame() {
        DataInputStream in = restore("game");
        if (in == null || !loadTable()) {
            return false;
        }
        try {
            readSetup(in);
            for (int i = 0; i < 8; i++) {
                scores[i] = in.readShort();
            }
            handNo = in.readByte();
            dealer = in.readByte();
            turn = in.readByte();
            drawn = in.readByte();
            wallPos = in.readUnsignedByte();
            for (int i = 0; i < wall.length; i++) {
                wall[i] = in.readByte();
            }
            for (int s = 0; s < 4; s++) {
                in.readFully(counts[s]);
                meldCount[s] = in.readByte();
                for (int m = 0; m < meldCount[s]; m++) {
                    int v = in.readByte();
                    meldKind[s][m] = v >> 6 & 3;
                    meldTile[s][m] = v & 0x3f;
                }
                discardCount[s] = in.readByte();
                for (int d = 0; d < discardCount[s]; d++) {
                    discards[s][d] = in.readByte();
                }
            }
            in.close();
        } catch (Exception e) {
            return false;
        }
        // A game is saved at the player's turn, after the draw: it goes on there through
        // stepTurn, which repaints the table.
        playState = 1;
        needDraw = false;
        quit = false;
        mode = 1;
        return true;
    }

    /** Replaces the record store's content with one record. */
    private static boolean store(String name, byte[] data) {
        try {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
            RecordStore rs = RecordStore.openRecordStore(name, true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The record store's one record, or null when there is none. */
    private static DataInputStream restore(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Deals a hand: with newGame the game starts again from hand 1 with 100 points each,
     * otherwise the hand handNo, dealt by seat handNo.
     */
    void resetGame(boolean newGame) {
        if (newGame) {
            handNo = 0;
            for (int s = 0; s < 4; s++) {
                scores[s] = 100;
                scores[4 + s] = 0;
            }
        }
        dealer = handNo % 4;
        for (int i = 0; i < 136; i++) {
            wall[i] = i / 4;
        }
        for (int i = 135; i > 0; i--) {
            int j = nextRandom(i + 1);
            int t = wall[i];
            wall[i] = wall[j];
            wall[j] = t;
        }
        wallPos = 0;
        for (int s = 0; s < 4; s++) {
            counts[s] = new byte[34];
            meldCount[s] = 0;
            discardCount[s] = 0;
            for (int i = 0; i < 13; i++) {
                counts[s][wall[wallPos++]]++;
            }
        }
        turn = dealer;
        needDraw = true;
        drawn = -1;
        cursor = 0;
        quit = false;
        slideStep = 0;
        playState = 1;
        mode = 1;
    }

    /** The in-game menu's quit: the next tick sends the run loop back to the main menu. */
    void quitRound() {
        quit = true;
    }

    /** Back to play after the options menu. */
    void restoreMode() {
        mode = 0;
        canvas.repaintNow();
    }

    // ---- Playing ----

    /** One turn of the seat to play; waits for the player's discard by playState 2. */
    boolean stepTurn() {
        int s = turn;
        if (needDraw) {
            if (!draw(s)) {
                return false;
            }
            int k;
            while (kongsAllowed && (k = kongTile(s)) >= 0
                    && (s != 0 || confirm(format(7, new String[]{name(k)})))) {
                counts[s][k] -= 4;
                addMeld(s, CONCEALED, k);
                if (!draw(s)) {
                    return false;
                }
            }
        }
        needDraw = true;
        if (s == 0) {
            // A key still held from the player's last discard does not discard again.
            canvas.clearKeys();
            cursor = handSize(counts[0]) - 1;
            playState = 2;
            mode = 1;
            canvas.repaintNow();
            return false;
        }
        discard(s, chooseDiscard(counts[s]));
        return false;
    }

    /**
     * Seat s draws; a self-drawn win ends the hand. False when the hand has ended, by that win or
     * by an empty wall.
     */
    private boolean draw(int s) {
        if (wallPos >= wall.length) {
            endHand(-1, -1);
            return false;
        }
        int t = wall[wallPos++];
        counts[s][t]++;
        if (s == 0) {
            drawn = t;
        }
        if (winning(counts[s]) && (s != 0 || autoCall || confirm(getText(0)))) {
            endHand(s, -1);
            return false;
        }
        return true;
    }

    /** The player's keys while the game waits for a discard. */
    boolean tick(int key) {
        if (quit) {
            quit = false;
            playState = 0;
            return true;
        }
        int n = handSize(counts[0]);
        switch (key) {
            case -3:
            case Canvas.KEY_NUM4:
                cursor = (cursor + n - 1) % n;
                canvas.repaintNow();
                break;
            case -4:
            case Canvas.KEY_NUM6:
                cursor = (cursor + 1) % n;
                canvas.repaintNow();
                break;
            case -5:
            case Canvas.KEY_NUM5:
                int t = handOrder()[cursor];
                drawn = -1;
                playState = 1;
                discard(0, t);
                break;
            case -6:
                int k = canvas.showPopupMenu(canvas.splitLines(canvas.texts[7]), 0, -1, -1, true);
                canvas.handleAction(k, (byte) 1);
                break;
        }
        return false;
    }

    /** Seat s discards t; then the other seats may claim it, or the next seat plays. */
    private void discard(int s, int t) {
        counts[s][t]--;
        discards[s][discardCount[s]++] = t;
        if (slideDiscards) {
            slideSeat = s;
            for (slideStep = 4; slideStep > 0; slideStep--) {
                canvas.repaintNow();
                canvas.sleep(40);
            }
        }
        canvas.repaintNow();
        if (s != 0) {
            canvas.sleep(250);
        }
        if (!claim(s, t)) {
            turn = (s + 1) % 4;
        }
    }

    /**
     * The claims on the discard t of seat from: a win, in turn order from the discarder, beats a
     * pong or kong, which beats a chow by the next seat. True when a seat took the tile.
     */
    private boolean claim(int from, int t) {
        for (int i = 1; i < 4; i++) {
            int s = (from + i) % 4;
            counts[s][t]++;
            boolean win = winning(counts[s]);
            counts[s][t]--;
            if (win && (s != 0 || autoCall
                    || confirm(format(1, new String[]{seatName(from), name(t)})))) {
                discardCount[from]--;
                counts[s][t]++;
                endHand(s, from);
                return true;
            }
        }
        int s = -1;
        for (int i = 1; i < 4; i++) {
            if (counts[(from + i) % 4][t] >= 2) {
                s = (from + i) % 4;
            }
        }
        if (s > 0) {
            take(from, s, counts[s][t] == 3 && kongsAllowed ? KONG : PONG, t);
            return true;
        }
        // The player's choices: pong, kong, the chows that hold t, and pass.
        int[] kind = new int[6];
        int[] low = new int[6];
        String[] items = new String[6];
        int n = 0;
        if (s == 0) {
            kind[n] = PONG;
            items[n++] = getText(3);
            if (counts[0][t] == 3 && kongsAllowed) {
                kind[n] = KONG;
                items[n++] = getText(4);
            }
        }
        if (from == 3 && chowAllowed) {
            for (int c = t - 2; c <= t; c++) {
                if (c >= 0 && c < 25 && c / 9 == (c + 2) / 9 && holdsChow(c, t)) {
                    kind[n] = CHOW;
                    low[n] = c;
                    items[n++] = format(5, new String[]{name(c).substring(0, 1) + name(c + 1).substring(0, 1) + name(c + 2)});
                }
            }
        }
        if (n == 0) {
            return false;
        }
        items[n++] = getText(6);
        String[] choices = new String[n];
        System.arraycopy(items, 0, choices, 0, n);
        int c = ask(format(2, new String[]{seatName(from), name(t)}), 1, 0, choices) >> 8;
        mode = 1;
        if (c >= n - 1) {
            canvas.repaintNow();
            return false;
        }
        take(from, 0, kind[c], kind[c] == CHOW ? low[c] : t);
        return true;
    }

    /** A dialog through the canvas, on a plain backing: its result. */
    private int ask(String text, int flags, int timeout, String[] items) {
        back(text, items);
        int r = canvas.runSelectLoop(text, flags, timeout, items, null);
        dialogTop = -1;
        return r;
    }

    private boolean confirm(String text) {
        back(text, null);
        boolean r = canvas.confirm(text);
        dialogTop = -1;
        return r;
    }

    /** The backing for a dialog of the text and items, which slides up to the bottom edge. */
    private void back(String text, String[] items) {
        int lines = Math.max(canvas.wrapText(text, GameCanvas.screenWidth - 16).length, 2) + (items == null ? 0 : items.length);
        dialogTop = Math.max(20, GameCanvas.screenHeight - 12 - (lines + 1) * canvas.lineHeight);
    }

    /** Whether the player holds the two other tiles of the chow from c that t completes. */
    private boolean holdsChow(int c, int t) {
        for (int i = c; i < c + 3; i++) {
            if (i != t && counts[0][i] == 0) {
                return false;
            }
        }
        return true;
    }

    /** Seat s takes the discard of seat from for a set; after a kong it draws a replacement. */
    private void take(int from, int s, int kind, int tile) {
        discardCount[from]--;
        if (kind == CHOW) {
            int t = discards[from][discardCount[from]];
            for (int i = tile; i < tile + 3; i++) {
                if (i != t) {
                    counts[s][i]--;
                }
            }
        } else {
            counts[s][tile] -= kind == KONG ? 3 : 2;
        }
        addMeld(s, kind, tile);
        turn = s;
        needDraw = kind == KONG;
        drawn = -1;
        canvas.repaintNow();
    }

    void addMeld(int s, int kind, int tile) {
        meldKind[s][meldCount[s]] = kind;
        meldTile[s][meldCount[s]++] = tile;
    }

    /** A tile seat s holds four of, for a concealed kong, or -1. */
    private int kongTile(int s) {
        for (int t = 0; t < 34; t++) {
            if (counts[s][t] == 4) {
                return t;
            }
        }
        return -1;
    }

    /**
     * The opponents' discard: the least connected tile, lone honours first, then lone terminals,
     * then the other lone tiles, and the lowest among equals.
     */
    static int chooseDiscard(byte[] c) {
        int best = -1, bestValue = 0;
        for (int t = 0; t < 34; t++) {
            if (c[t] == 0) {
                continue;
            }
            int v = c[t] * 10;
            if (t < 27) {
                int r = t % 9;
                v += r == 0 || r == 8 ? 2 : 4;
                for (int d = -2; d <= 2; d++) {
                    if (d != 0 && r + d >= 0 && r + d < 9 && c[t + d] > 0) {
                        v += d == 1 || d == -1 ? 4 : 2;
                    }
                }
            }
            if (best < 0 || v < bestValue) {
                best = t;
                bestValue = v;
            }
        }
        return best;
    }

    /** Whether the concealed tiles c make four sets and a pair, less the open sets. */
    static boolean winning(byte[] c) {
        if (handSize(c) % 3 != 2) {
            return false;
        }
        for (int p = 0; p < 34; p++) {
            if (c[p] >= 2) {
                c[p] -= 2;
                boolean ok = sets(c, 0);
                c[p] += 2;
                if (ok) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean sets(byte[] c, int t) {
        while (t < 34 && c[t] == 0) {
            t++;
        }
        if (t == 34) {
            return true;
        }
        boolean ok = false;
        if (c[t] >= 3) {
            c[t] -= 3;
            ok = sets(c, t);
            c[t] += 3;
        }
        if (!ok && t < 27 && t % 9 < 7 && c[t + 1] > 0 && c[t + 2] > 0) {
            c[t]--;
            c[t + 1]--;
            c[t + 2]--;
            ok = sets(c, t);
            c[t]++;
            c[t + 1]++;
            c[t + 2]++;
        }
        return ok;
    }

    /** The fans of seat s's winning hand, one bit each. */
    int fans(int s, boolean selfDrawn) {
        int f = 1 << WIN;
        if (selfDrawn) {
            f |= 1 << SELF_DRAWN;
        }
        boolean concealed = true, pongs = true;
        int suits = 0;
        for (int m = 0; m < meldCount[s]; m++) {
            concealed &= meldKind[s][m] == CONCEALED;
            pongs &= meldKind[s][m] != CHOW;
            suits |= 1 << meldTile[s][m] / 9;
        }
        int pairs = 0;
        for (int t = 0; t < 34; t++) {
            if (counts[s][t] > 0) {
                suits |= 1 << t / 9;
                pongs &= counts[s][t] == 2 || counts[s][t] == 3;
                pairs += counts[s][t] == 2 ? 1 : 0;
            }
        }
        if (concealed) {
            f |= 1 << CONCEALED_HAND;
        }
        if (pongs && pairs == 1) {
            f |= 1 << ALL_PONGS;
        }
        int suited = suits & 7;
        if (suited == 1 || suited == 2 || suited == 4) {
            f |= 1 << (suits == suited ? FLUSH : HALF_FLUSH);
        }
        return f;
    }

    /**
     * Pays the win of seat winner, from the discarder from or, when self-drawn (-1), from each
     * other seat; the changes go to scores[4..7]. Returns the fans.
     */
    int settle(int winner, int from) {
        int f = fans(winner, from < 0);
        int total = 0;
        for (int i = 0; i < values[1].length; i++) {
            if ((f >> i & 1) != 0) {
                total += values[1][i];
            }
        }
        for (int s = 0; s < 4; s++) {
            scores[4 + s] = (short) (s == winner ? (from < 0 ? 3 * total : total) : from < 0 || s == from ? -total : 0);
            scores[s] += scores[4 + s];
        }
        return f;
    }

    /**
     * Ends the hand won by winner (-1: drawn) from the discarder from (-1: self-drawn), shows
     * the result, then deals the next hand or ends the game.
     */
    private void endHand(int winner, int from) {
        String msg;
        if (winner < 0) {
            for (int s = 0; s < 4; s++) {
                scores[4 + s] = 0;
            }
            msg = getText(10);
        } else {
            int f = settle(winner, from);
            msg = from < 0 ? format(8, new String[]{seatName(winner)}) : format(9, new String[]{seatName(winner), seatName(from)});
            for (int i = 0; i < labels[1].length; i++) {
                if ((f >> i & 1) != 0) {
                    msg += "\n" + format(15, new String[]{labels[1][i], "" + values[1][i]});
                }
            }
        }
        for (int s = 0; s < 4; s++) {
            msg += "\n" + format(11, new String[]{seatName(s), "" + scores[s], (scores[4 + s] > 0 ? "+" : "") + scores[4 + s]});
        }
        playState = 1;
        drawn = -1;
        mode = 1;
        canvas.repaintNow();
        ask(msg, 4, resultWaitsForKey ? 0 : 60, null);
        if (nextHand()) {
            resetGame(false);
            canvas.repaintNow();
        } else {
            finalScore = Math.max(0, scores[0]);
            playState = 0;
            canvas.showScore();
        }
    }

    /** Moves on to the next hand; false when the game is over (four hands, or a bust seat). */
    boolean nextHand() {
        handNo++;
        boolean bust = false;
        for (int s = 0; s < 4; s++) {
            bust |= scores[s] <= 0;
        }
        return handNo < 4 && !(endAtZero && bust);
    }

    // ---- Drawing ----

    /** The player's concealed tiles in drawing order: sorted, the drawn tile last. */
    int[] handOrder() {
        int[] order = new int[handSize(counts[0])];
        int n = 0;
        for (int t = 0; t < 34; t++) {
            for (int i = counts[0][t] - (t == drawn ? 1 : 0); i > 0; i--) {
                order[n++] = t;
            }
        }
        if (drawn >= 0 && counts[0][drawn] > 0) {
            order[n] = drawn;
        }
        return order;
    }

    /** The number of concealed tiles in the counts c. */
    private static int handSize(byte[] c) {
        int n = 0;
        for (int t = 0; t < 34; t++) {
            n += c[t];
        }
        return n;
    }

    private String getText(int line) {
        return canvas.getText(6, line);
    }

    private String format(int line, String[] params) {
        return canvas.formatText(getText(line), params);
    }

    private String name(int t) {
        return labels[0][t];
    }

    private String seatName(int s) {
        byte[] c = {playerCharacter, seat1Character, seat2Character, seat3Character};
        return canvas.getLine(canvas.texts[1], c[s]);
    }

    void paint(Graphics g) {
        drawTable(g, -1);
    }

    void drawScreen(Graphics g) {
        drawTable(g, cursor);
    }

    /**
     * The table: the cloth, a band for each seat (name, points, dealer and turn marks, the
     * opponents' hidden tiles as backs, then open sets and discards), the player's hand at the
     * bottom with the tile at sel raised.
     */
    private void drawTable(Graphics g, int sel) {
        int cw = sizes[6], ch = sizes[8];
        for (int r = 0; r < cloth.length; r++) {
            for (int c = 0; c < cloth[r].length; c++) {
                canvas.drawSprite(g, cloth[r][c], c * cw + cw / 2, r * ch + ch / 2, null, 0);
            }
        }
        for (int i = 0; i < 4; i++) {
            int s = (i + 1) % 4;
            int y = i * BAND_H + 1;
            String head = seatName(s) + " " + scores[s] + (s == dealer ? " " + getText(14) : "");
            int x = canvas.font.stringWidth(head) + 12;
            canvas.drawBox(1, y, x - 6, canvas.lineHeight, g, 1, s == turn ? 0xffd040 : 0xe0e0d0);
            GameCanvas.drawOutlinedText(head, 4, y + 1, g, 0x202020, -1);
            if (s == 0) {
                String info = format(13, new String[]{"" + (handNo + 1)}) + " " + format(12, new String[]{"" + (wall.length - wallPos)});
                GameCanvas.drawOutlinedText(info, GameCanvas.screenWidth - canvas.font.stringWidth(info) - 3, y + 1, g, 0xffffff, 0);
            } else {
                for (int k = handSize(counts[s]); k > 0; k--, x += 5) {
                    canvas.drawBox(x, y + 2, 5, canvas.lineHeight - 4, g, 1, 0x3f62a8);
                }
            }
            // Open sets, then as many of the latest discards as the two rows hold.
            int[] row = new int[32];
            int n = 0;
            for (int m = 0; m < meldCount[s]; m++) {
                int t = meldTile[s][m];
                for (int j = 0; j < (meldKind[s][m] >= KONG ? 4 : 3); j++) {
                    row[n++] = meldKind[s][m] == CHOW ? t + j : t;
                }
            }
            int first = Math.max(0, discardCount[s] - (32 - n));
            for (int d = first; d < discardCount[s]; d++) {
                row[n++] = discards[s][d];
            }
            for (int j = 0; j < n; j++) {
                int tx = 1 + j % 16 * TW, ty = y + canvas.lineHeight + 1 + j / 16 * TH;
                boolean open = j < n - (discardCount[s] - first);
                if (slideStep > 0 && s == slideSeat && j == n - 1) {
                    // The discard slides from the seat's name towards its place.
                    tx = 1 + (tx - 1) * (4 - slideStep) / 4;
                    ty -= slideStep * 3;
                }
                drawTile(g, row[j], tx, ty, TH, open ? 0xfff0c0 : 0xf8f8f8);
            }
        }
        int[] order = handOrder();
        int hy = GameCanvas.screenHeight - HAND_H - 2;
        for (int j = 0; j < order.length; j++) {
            int x = 1 + j * TW + (drawn >= 0 && j == order.length - 1 ? 4 : 0);
            drawTile(g, order[j], x, j == sel ? hy - 4 : hy, HAND_H, j == sel ? 0xffe080 : 0xf8f8f8);
        }
        if (dialogTop >= 0) {
            g.setColor(0xf0ecd8);
            g.fillRect(4, dialogTop, GameCanvas.screenWidth - 8, GameCanvas.screenHeight - 4 - dialogTop);
        }
        if (mode == -6) {
            String s = canvas.getLine(canvas.texts[4], 4);
            canvas.drawLabel((GameCanvas.screenWidth - canvas.font.stringWidth(s) - 8) / 2, 110, g, s, false, 0xddf59d);
        }
    }

    /**
     * One tile as a box with its name from the level: a tall tile shows the name's characters one
     * above the other, a small one its first character, in the tile's colour.
     */
    private void drawTile(Graphics g, int t, int x, int y, int h, int bg) {
        canvas.drawBox(x, y, TW, h, g, 1, bg);
        String s = name(t);
        int lines = h == TH ? 1 : s.length();
        for (int i = 0; i < lines; i++) {
            String c = s.substring(i, i + 1);
            GameCanvas.drawOutlinedText(c, x + (TW - canvas.font.stringWidth(c)) / 2, y + i * (h / 2), g, values[0][t], -1);
        }
    }
}
