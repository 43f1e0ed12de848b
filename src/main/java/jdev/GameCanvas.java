/*
 * Runs the screens, input and resource loading of the game driven by MahjongGame. The constructor
 * reads an index from the data resource (section offsets, texts, sprite frame data and sequences,
 * and an optional display block with a key map), loads the first splash set and starts run on its
 * own thread. run plays the splash and intro screens, then loops about every 50 ms on screenState.
 * From that loop it hands control to blocking loops such as showPopupMenu, runSelectLoop and
 * runPage, which share selIndex, frameTick and the key fields with paint. Keys flow from
 * keyPressed and keyReleased into pendingKey and the timers, and reach the game thread only
 * through pollKey. Images are counted per id in imageRefs, and the load passes in loadImages read
 * or free images to match those counts.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Serves as the canvas, as the Runnable of the game thread and as the listener of the name form's
 * commands. commandAction is called by the platform, not by the game thread.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Whether -6 or -8 may close the open popup menu with -1. It is set from the argument of each
     * showPopupMenu call.
     */
    private boolean cancellable;
    /**
     * When false, paint skips the loading overlay even while loadPercent is positive. Callers
     * clear it around sprite loads that should not cover the screen, then set it back.
     */
    boolean showLoading;
    /**
     * Set by hideNotify and cleared by showNotify. While it is set, the main loop in run only
     * sleeps and polls no keys.
     */
    private boolean paused;
    /**
     * Once set, the main loop in run ends; only the exit action of the main menu sets it.
     */
    private boolean finished;
    /**
     * Logical drawing area used for all layout. In most states paint blacks out the part of the
     * real canvas below screenHeight.
     */
    static short screenHeight;
    static short screenWidth;
    /**
     * Decoded images indexed by image id; null means not loaded. The array is sized from section 3
     * of the index and is filled or cleared only by the load passes, following imageRefs.
     */
    protected Image[] images;
    protected Font font;
    private MahjongGame game;
    private String[] playerNames;
    private int[] scores;
    private int[] iconIds;
    boolean suppressPanel = false;
    boolean soundPrompt = false;
    /**
     * Pairs of key codes: even positions hold the code to match and odd positions its replacement.
     * It stays null unless the display block lists at least one pair.
     */
    private byte[] keyMap;
    /**
     * Shared progress pair for loadImagesProgress. loadedImages grows across calls and the bar
     * shows it against totalImages; loadImagesProgress loads nothing while totalImages is 0 or
     * less.
     */
    int totalImages;
    int loadedImages = 0;
    /**
     * Two ints per sprite. The first packs the image index in bits 24-31 and the source x and y,
     * each stored plus 2048, in bits 12-23 and 0-11. The second packs the transform code in bits
     * 24-31, the width in bits 12-23 and the height in bits 0-11.
     */
    private int[] frameData;
    /**
     * -1 means no wipe. 1 and 3 wipe in horizontal strips from the top and from the bottom. 0
     * wipes in vertical strips from the left, and any other value from the right.
     */
    private byte transitionMode;
    /**
     * Multi-part frames. A frame code with bit 31 set indexes this table with its low 31 bits.
     * Each entry packs a sprite index in bits 20-30 and x and y offsets, each stored plus 512, in
     * bits 10-19 and 0-9.
     */
    protected int[][] sequences;
    /**
     * Reference count per image id. An image is kept while its count is positive, and a lowered
     * count takes effect only at the next load pass.
     */
    private byte[] imageRefs;
    /**
     * Height of the dialog box built by runSelectLoop, capped at screenHeight - 24.
     */
    private short listHeight;
    /**
     * Chosen row among extraLines in an open dialog. runSelectLoop returns it in bits 8 and up of
     * its result.
     */
    private byte subSelection;
    /**
     * Flags of the open dialog. Bits 0, 1 and 2 choose which soft-key labels are drawn and what
     * the soft keys return. Bit 3 makes the dialog reset game.mode when it closes.
     */
    private byte menuFlags;
    /**
     * Dialog width, always screenWidth - 8 while a dialog is open.
     */
    private short listWidth;
    /**
     * Top edge of the dialog. It slides from screenHeight up to its resting place.
     */
    private short listY;
    /**
     * Code of the key currently held, after keyMap; 0 when no key is pending.
     */
    private int pendingKey;
    /**
     * Row pitch for all text: the font height plus 2 pixels.
     */
    protected byte lineHeight;
    /**
     * Loading progress from 10 to 100 while images load, reset to -1 when done. paint draws the
     * loading overlay only while it is positive.
     */
    private byte loadPercent;
    /**
     * Number of scroll positions for the open text page or dialog. The down arrow shows while
     * selIndex + 1 is below it.
     */
    private int pageCount;
    /**
     * Visible rows and position of the open popup menu; a negative position centres it.
     */
    private byte popupCount;
    private int popupX;
    private int popupY;
    /**
     * For each entry of frameCodes, the list of frames read for it as int arrays.
     */
    protected int[][][] spriteFrames;
    protected int[] frameCodes;
    /**
     * Shared cursor: the highlighted item in menus and the first visible line in text pages and
     * dialogs. Each modal loop resets it when it starts.
     */
    private int selIndex = 0;
    /**
     * Thickness of each strip in the wipe transition.
     */
    private byte wipeSize;
    /**
     * Key repeat delay. -1 marks a fresh press not yet delivered, and a positive value counts
     * polls that return -1000 before the held key repeats.
     */
    private byte holdTimer;
    /**
     * Counts polls after a release. A new key pressed while it is positive skips the first-repeat
     * delay.
     */
    private byte releaseTimer;
    /**
     * Offset tables from the resource index. Section 3 holds image entry offsets in the image
     * resource, section 4 holds sprite set offsets and section 5 holds level offsets in the data
     * resource. A section with no entries is null.
     */
    private int[][] sectionOffsets;
    /**
     * Final score shown in the name form and recorded by commandAction.
     */
    private int score;
    /**
     * Current screen: 0 and 1 splash, 2 rules, 3 help, 4 score table, 10 main menu, 11 submenu,
     * 100 play, 101 setup, 110 chosen setup, 111 intro animation.
     */
    private byte screenState;
    /**
     * Set nonzero by keyReleased. The next pollKey consumes it and drops the pending key.
     */
    private int releaseFlag;
    /**
     * General tick counter. run counts it down for the splash and intro screens and up once per
     * main-loop pass, and the modal loops advance it; drawing uses it to pick animation frames.
     */
    private int frameTick;
    /**
     * Index of the first empty score slot after the last recordScore, or 10 when all slots hold
     * names.
     */
    private int emptySlot;
    private Command okCommand;
    /**
     * Cursor on the setup screen: 0-5 are the six rule toggles and 6-11 are the six characters.
     */
    int menuIndex;
    /**
     * String table from the resource index. Entries hold several lines separated by newlines.
     * Entry 3 is wrapped into rulesLines in run and then set to null.
     */
    protected String[] texts;
    private String[] rulesLines;
    private String imageDataPath;
    /**
     * Body lines of the open dialog. It is non-null only while runSelectLoop runs, and paint draws
     * the dialog whenever it is set.
     */
    private String[] wrappedLines;
    /**
     * Items of the open popup menu; non-null only while showPopupMenu runs.
     */
    private String[] popupItems;
    /**
     * Name last entered in the score form. It prefills the next form and is stored as the first
     * field of the score record.
     */
    static String playerName = "";
    /**
     * Optional choice rows shown under the dialog text.
     */
    private String[] extraLines;
    private String recordName;
    /**
     * dataPath holds the index, sprite sets and levels; imageDataPath holds the image entries
     * addressed by section 3.
     */
    private String dataPath;
    private TextField nameField;
    private Thread gameThread;
    /**
     * After loadSprites each sprite vector holds two elements: element 0 is the short[] of image
     * ids and element 1 is the int[] frame list. Before that, or after a failed read, it is empty.
     */
    protected Vector scoreSprites;
    protected Vector buttonSprites;
    private Vector splashSprites;
    protected Vector sceneSprites;
    Vector cursorSprites;
    protected Vector characterSprites;

    static {
        // Defaults for the logical size until the constructor sets it.
        screenWidth = 128;
        screenHeight = 128;
    }

    /**
     * Reads the whole resource index once and keeps the tables the drawing code needs. It then
     * loads the first splash set and starts the game thread.
     */
    public GameCanvas() {
        // Ten-slot score table ordered highest first. An empty name marks an unused slot.
        scores = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        playerNames = new String[]{"", "", "", "", "", "", "", "", "", ""};
        recordName = "score";
        score = 0;
        emptySlot = 0;
        dataPath = "/res.png";
        imageDataPath = "/resimg.png";
        showLoading = true;
        keyMap = null;
        pendingKey = 0;
        holdTimer = 0;
        releaseTimer = 0;
        releaseFlag = 0;
        frameTick = 10;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        lineHeight = (byte) (font.getHeight() + 2);
        cursorSprites = new Vector();
        splashSprites = new Vector();
        sceneSprites = new Vector();
        buttonSprites = new Vector();
        characterSprites = new Vector();
        scoreSprites = new Vector();
        finished = false;
        paused = false;
        menuIndex = 0;
        cancellable = true;
        popupItems = null;
        wrappedLines = null;
        extraLines = null;
        iconIds = null;
        transitionMode = -1;

        try {
            setFullScreenMode(true);
            InputStream inputstream = getClass().getResourceAsStream(dataPath);
            DataInputStream datainputstream = new DataInputStream(inputstream);
            // Bits 24-31 of the header give the number of section tables. Bit 23 says whether a
            // display block follows the sprite tables.
            int header = datainputstream.readInt();
            boolean hasDisplayBlock = (header >> 23 & 1) != 0;
            sectionOffsets = new int[header >> 24][];
            for (int j = 0; j < sectionOffsets.length; j++) {
                // Each table is an int array with a short length prefix. A length of zero or less
                // leaves that section null.
                sectionOffsets[j] = (int[]) readArray(datainputstream, 0, 1);
            }

            // One image slot per entry in section 3. All counts start at zero, so nothing is
            // loaded yet.
            images = new Image[sectionOffsets[3].length];
            imageRefs = new byte[images.length];
            for (int k = 0; k < imageRefs.length; k++) {
                imageRefs[k] = 0;
            }

            // A string and an int table follow; they are read only to move past them.
            datainputstream.readUTF();
            texts = (String[]) readArray(datainputstream, 0, 0);
            readArray(datainputstream, 0, 1);
            // The short gives the sprite count, with two ints per sprite. That count is passed to
            // readArray, so no length prefix is read for this table.
            frameData = new int[datainputstream.readShort() << 1];
            frameData = (int[]) readArray(datainputstream, frameData.length, 1);
            // Frame sequences follow, each a length-prefixed int array.
            short sequenceCount = datainputstream.readShort();
            sequences = new int[sequenceCount][];
            for (int l = 0; l < sequenceCount; l++) {
                sequences[l] = (int[]) readArray(datainputstream, 0, 1);
            }

            // Each code entry holds an int code, a byte frame count and that many length-prefixed
            // int arrays.
            byte codeCount = datainputstream.readByte();
            frameCodes = new int[codeCount];
            spriteFrames = new int[codeCount][][];
            for (int code = 0; code < codeCount; code++) {
                frameCodes[code] = datainputstream.readInt();
                int frameCount = datainputstream.readByte();
                spriteFrames[code] = new int[frameCount][];
                for (int f = 0; f < frameCount; f++) {
                    spriteFrames[code][f] = (int[]) readArray(datainputstream, 0, 1);
                }

            }

            // The display block holds a skipped byte, the width, the height and a pair count. If
            // the count is positive, 2 * count raw bytes of key pairs follow.
            if (hasDisplayBlock) {
                datainputstream.readByte();
                screenWidth = datainputstream.readShort();
                screenHeight = datainputstream.readShort();
                System.out.println(screenWidth + "first");
                System.out.println(screenHeight + "first");
                byte keyPairs;
                if ((keyPairs = datainputstream.readByte()) > 0) {
                    keyMap = (byte[]) readArray(datainputstream, keyPairs << 1, 3);
                }
            }
            datainputstream.close();
            
            screenWidth=176;
            screenHeight=204;
            
            System.out.println(screenWidth + "second");
            System.out.println(screenHeight + "second");
            // Splash set 0 is loaded before the thread starts, so the first paint has something to
            // show.
            loadSprites(0, splashSprites, true, false);
            gameThread = new Thread(this);
            gameThread.start();
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Flags 8 set no label bits, so -5, -6, -7 or -8 closes the dialog with result 4, and bit 3
     * resets game.mode on close. It blocks the calling thread until then.
     */
    final void openMessage(String text, int spriteList[]) {
        runSelectLoop(text, 8, 0, null, spriteList);
    }

    /**
     * Flags 11 show labels 0 and 1. -7 or -5 return 1 and -6 or -8 return 2, and only 1 counts as
     * yes. It blocks until one of those keys is pressed.
     */
    final boolean confirm(String text) {
        if (runSelectLoop(text, 11, 0, null, null) == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reloads scene set 3, which the main menu draws, before switching to state 10.
     */
    final void returnToMenu() {
        loadSprites(3, sceneSprites, true, false);
        selIndex = 0;
        game.playTune(0);
        screenState = 10;
        repaintNow();
    }

    /**
     * Shows the name entry form and returns at once. The result arrives later through
     * commandAction.
     */
    final void showScore() {
        showScoreForm();
    }

    /**
     * soundPrompt makes paint draw the prompt over the splash. clearKeys first drops any key still
     * pending, so only a new press answers. -6 answers no and -7 answers yes; other keys are
     * ignored, and the loop polls every 50 ms.
     */
    final boolean askSound() {
        soundPrompt = true;
        repaintNow();
        clearKeys();
        boolean soundOn = false;
        boolean waiting = true;
        while (waiting) {
            switch (pollKey()) {
                case -6:
                    waiting = false;
                    game.soundOn = false;
                    break;

                case -7:
                    soundOn = true;
                    waiting = false;
                    game.soundOn = true;
                    break;
            }
            sleep(50);
        }
        soundPrompt = false;
        return soundOn;
    }

    /**
     * Drops the pending key and all timers, so the next pollKey returns 0 until a new press. Most
     * handlers call it after acting, so one press acts only once.
     */
    protected final void clearKeys() {
        releaseFlag = 0;
        pendingKey = 0;
        holdTimer = 0;
        releaseTimer = 0;
    }

    /**
     * Both commands restore the canvas and open the score table (state 4), but only okCommand
     * records the score under the typed name. showLoading is cleared around the sprite load, so no
     * overlay covers the table.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            playerName = nameField.getString();
            okCommand = null;
            nameField = null;
            recordScore(playerName, score);
            Display.getDisplay(CatMID.instance).setCurrent(this);
            showLoading = false;
            loadSprites(40, scoreSprites, true, false);
            showLoading = true;
            screenState = 4;
            repaintNow();
            return;
        } else {
            Display.getDisplay(CatMID.instance).setCurrent(this);
            showLoading = false;
            loadSprites(40, scoreSprites, true, false);
            showLoading = true;
            screenState = 4;
            repaintNow();
            return;
        }
    }

    /**
     * Handles a key on the game setup screen.
     */
    private void handleKey(int key) {
        // Called once per main-loop pass in state 101 with the polled key. That key may be 0 or
        // -1000, which match no case.
        switch (key) {
            case -7:
            case -5:
            case KEY_NUM5:
                // menuIndex 0-5 each flip one game rule. 6-11 pick the character at menuIndex - 6
                // and start play.
                switch (menuIndex) {
                    case 0:
                        game.chowAllowed = !game.chowAllowed;
                        break;

                    case 1:
                        game.slideDiscards = !game.slideDiscards;
                        break;

                    case 2:
                        game.kongsAllowed = !game.kongsAllowed;
                        break;

                    case 3:
                        game.endAtZero = !game.endAtZero;
                        break;

                    case 4:
                        game.autoCall = !game.autoCall;
                        break;

                    case 5:
                        game.resultWaitsForKey = !game.resultWaitsForKey;
                        break;

                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        // playerCharacter is the chosen character, 0-5. Each loop starts on a taken
                        // value so it draws at least once. It repeats until it gets a value
                        // different from the earlier picks, giving three opponents that differ
                        // from the player and from each other.
                        game.playerCharacter = (byte) (menuIndex - 6);
                        for (game.seat1Character = game.playerCharacter; game.seat1Character == game.playerCharacter; game.seat1Character = (byte) game.nextRandom(6)) {
                        }
                        for (game.seat2Character = game.playerCharacter; game.seat2Character == game.playerCharacter || game.seat2Character == game.seat1Character; game.seat2Character = (byte) game.nextRandom(6)) {
                        }
                        for (game.seat3Character = game.playerCharacter; game.seat3Character == game.playerCharacter || game.seat3Character == game.seat1Character || game.seat3Character == game.seat2Character; game.seat3Character = (byte) game.nextRandom(6)) {
                        }
                        repaintNow();
                        clearSprites(buttonSprites);
                        clearSprites(characterSprites);
                        // On success play starts in state 100. On failure getLine index 3 of
                        // texts[4] is shown and the setup screen stays.
                        if (game.initialize()) {
                            game.closePlayers();
                            screenState = 100;
                        } else {
                            openMessage(getLine(texts[4], 3), null);
                        }
                        break;
                }
                // Clearing after each key means a held key acts once instead of repeating.
                clearKeys();
                repaintNow();
                break;

            // Goes back to the main menu. The setup sprites are released first, so their images
            // can be freed at the next load pass.
            case -6:
                clearSprites(buttonSprites);
                clearSprites(characterSprites);
                loadSprites(3, sceneSprites, true, false);
                selIndex = 0;
                screenState = 10;
                repaintNow();
                break;

            // Right moves through the characters only, wrapping 11 to 6; on a rule row it changes
            // nothing.
            case -4:
            case KEY_NUM6:
                if (menuIndex >= 6 && menuIndex <= 10) {
                    menuIndex++;
                } else if (menuIndex == 11) {
                    menuIndex = 6;
                }
                if (menuIndex >= 6 && menuIndex <= 11) {
                    showLoading = false;
                    // Each character has its own animation sprite set, 9 + 4 * (menuIndex - 6).
                    // menuIndex 8 loads set 17.
                    loadSprites(9 + (menuIndex - 6) * 4, characterSprites, true, false);
                    showLoading = true;
                }
                clearKeys();
                repaintNow();
                break;

            case -3:
            case KEY_NUM4:
                if (menuIndex >= 7 && menuIndex <= 11) {
                    menuIndex--;
                } else if (menuIndex == 6) {
                    menuIndex = 11;
                }
                if (menuIndex >= 6 && menuIndex <= 11) {
                    showLoading = false;
                    loadSprites(9 + (menuIndex - 6) * 4, characterSprites, true, false);
                    showLoading = true;
                }
                clearKeys();
                repaintNow();
                break;

            // Down walks the rules one by one and moves from rule 5 to character 6. From the first
            // character row 6-8 it moves to the row below (7 goes to 10), and from 9-11 it goes
            // back to rule 0.
            case -2:
            case KEY_NUM8:
                if (menuIndex >= 6 && menuIndex <= 8) {
                    menuIndex += 3;
                } else if (menuIndex >= 9) {
                    menuIndex = 0;
                } else if (menuIndex == 5) {
                    menuIndex = 6;
                } else {
                    menuIndex++;
                }
                if (menuIndex >= 6 && menuIndex <= 11) {
                    showLoading = false;
                    loadSprites(9 + (menuIndex - 6) * 4, characterSprites, true, false);
                    showLoading = true;
                }
                clearKeys();
                repaintNow();
                break;

            // Up mirrors this. 6-8 go to rule 5, 9-11 go to the row above, rule 0 wraps to 11, and
            // other rules step back one.
            case -1:
            case KEY_NUM2:
                if (menuIndex >= 6 && menuIndex <= 8) {
                    menuIndex = 5;
                } else if (menuIndex >= 9) {
                    menuIndex -= 3;
                } else if (menuIndex == 0) {
                    menuIndex = 11;
                } else {
                    menuIndex--;
                }
                if (menuIndex >= 6 && menuIndex <= 11) {
                    showLoading = false;
                    loadSprites(9 + (menuIndex - 6) * 4, characterSprites, true, false);
                    showLoading = true;
                }
                clearKeys();
                repaintNow();
                break;
        }
    }

    /**
     * A null name skips insertion, but the table is still saved. Afterwards emptySlot is the first
     * slot with an empty name, or 10 when there is none.
     */
    public final void recordScore(String name, int points) {
        if (name != null) {
            if (name.length() == 0) {
                // An empty entry is replaced by a fixed default name, because an empty name would
                // mark the slot as free.
                name = "\u73A9\u5BB6";
            }
            addScore(points, name);
        }
        saveScores();
        emptySlot = 0;
        while (emptySlot < playerNames.length && playerNames[emptySlot].length() > 0) {
            emptySlot++;
        }
        selIndex = 0;
    }

    /**
     * Builds a form with the final score and a name field of at most 3 characters, and shows it in
     * place of the canvas.
     */
    private void showScoreForm() {
        Form form = new Form("\u79ef\u5206");
        score = game.finalScore;
        form.append(new StringItem("", "\u60A8\u7684\u5F97\u5206:" + score + "\u5206"));
        nameField = new TextField("\u60A8\u7684\u6635\u79F0:", playerName, 3, TextField.ANY);
        form.append(nameField);
        form.setCommandListener(this);
        // Both commands return to the score table, but only this one records the score.
        okCommand = new Command("\u786E\u5B9A", Command.STOP, 1);
        form.addCommand(okCommand);
        form.addCommand(new Command("\u53D6\u6D88", Command.CANCEL, 1));
        Display.getDisplay(CatMID.instance).setCurrent(form);
    }

    /**
     * Runs the action chosen in a menu. menuType 0 is the main menu, 3 the submenu, 1 the options
     * list and 2 the in-game menu. The result is 1 only for item 5 of type 1, and 0 otherwise.
     */
    final int handleAction(int selectedItem, byte menuType) {
        int result = 0;

// Handle different menu types
        if (menuType == 0) {
// Main menu actions
            switch (selectedItem) {
                case 0: // New game
                    repaintNow();
                    // loadState is told whether play is running. On success the button set and the
                    // player's character set are loaded, and state 110 shows the chosen setup
                    // before play.
                    if (game.loadState(screenState == 100)) {
                        clearSprites(sceneSprites);
                        loadSprites(4, buttonSprites, true, false);
                        showLoading = false;
                        loadSprites(9 + game.playerCharacter * 4, characterSprites, true, false);
                        showLoading = true;
                        screenState = 110;
                        repaintNow();
                    }
                    break;
                case 1: // Open submenu
                    selIndex = 0;
                    screenState = 11;
                    repaintNow();
                    break;
                case 2: // High scores
                    showLoading = false;
                    loadSprites(40, scoreSprites, true, false);
                    showLoading = true;
                    screenState = 4;
                    repaintNow();
                    break;
                case 3: // Toggle sound
                    game.soundOn = !game.soundOn;
                    if (!game.soundOn) {
                        game.closePlayers();
                    } else {
                        game.playTune(0);
                    }
                    repaintNow();
                    break;
                case 4: {
                    // Game rules page
                    byte prevMode = screenState;
                    screenState = 2;
                    // Scroll positions are the wrapped rule lines plus 5, minus the rows that fit.
                    // With 30 lines, screenHeight 204 and lineHeight 14 that is 30 + 5 - 14 = 21.
                    int rulesSize = rulesLines.length + 5;
                    rulesSize -= screenHeight / lineHeight;
                    if (rulesSize < 0) {
                        rulesSize = 0;
                    }
                    // runPage blocks until -5, -6 or -8 is pressed, then restores prevMode.
                    runPage(rulesSize, prevMode);
                    selIndex = 0;
                    break;
                }
                case 5: {
                    // Help page
                    byte prevMode = screenState;
                    screenState = 3;

                    // 4 / lineHeight is 0 for any lineHeight above 4.
                    int helpSize = 4 / lineHeight;
                    // With 20 help lines, screenHeight 204 and lineHeight 14 this gives 0 + 20 -
                    // 14 + 1 = 7, then 8 after the final increment. A negative result becomes 0
                    // and gets no increment.
                    helpSize += splitLines(texts[2]).length;
                    helpSize -= screenHeight / lineHeight;
                    helpSize++;

                    if (helpSize < 0) {
                        helpSize = 0;
                    } else {
                        helpSize++;
                    }

                    runPage(helpSize, prevMode);
                    break;
                }
                case 6: // Save scores and exit
                    // Scores are saved before exit, and finished stops the main loop.
                    game.closePlayers();
                    saveScores();
                    finished = true;
                    CatMID.exit();
                    break;
            }
        } else if (menuType == 3) {
            switch (selectedItem) {
                // -1 is what a cancelled submenu returns.
                case -1: // Back to menu
                    selIndex = 0;
                    screenState = 10;
                    repaintNow();
                    break;
                case 0: // Game setup screen
                    clearSprites(sceneSprites);
                    loadSprites(4, buttonSprites, true, false);
                    screenState = 101;
                    menuIndex = 0;
                    repaintNow();
                    break;
                case 1: {
                    repaintNow();
                    clearSprites(sceneSprites);
                    // On failure the main menu is restored before the message, so the message
                    // shows over it.
                    if (game.loadSavedGame()) {
                        game.closePlayers();
                        screenState = 100;
                    } else {
                        returnToMenu();
                        openMessage(getLine(texts[4], 3), null);
                    }
                    break;
                }

            }
        } else if (menuType == 1) {
// Options menu actions
            switch (selectedItem) {
                case 0: // Resume game
                    // Outside play, control falls into case 1, whose guard also fails, so nothing
                    // happens.
                    if (screenState == 100) {
                        game.restoreMode();
                        break;
                    }
                case 1: // Save game
                    if (screenState == 100) {
                        // On success one frame is painted with game.mode -6 and suppressPanel set,
                        // then held for a second. On failure getLine index 5 of texts[4] is shown.
                        // Either way restoreMode follows.
                        if (game.saveProgress()) {
                            suppressPanel = true;
                            game.mode = -6;
                            repaintNow();
                            suppressPanel = false;
                            sleep(1000);
                        } else {
                            openMessage(getLine(texts[4], 5), null);
                        }
                        game.restoreMode();
                    }
                    break;
                case 2: // Toggle sound
                    game.soundOn = !game.soundOn;
                    if (!game.soundOn) {
                        game.closePlayers();
                    }
                    break;
                case 3: {
                    // Rules
                    byte prevMode = screenState;
                    screenState = 2;
                    int rulesSize = rulesLines.length + 5;
                    rulesSize -= screenHeight / lineHeight;
                    if (rulesSize < 0) {
                        rulesSize = 0;
                    }
                    runPage(rulesSize, prevMode);
                    selIndex = 0;
                    game.restoreMode();
                    break;
                }
                case 4: {
                    // Help
                    byte prevMode = screenState;
                    screenState = 3;

                    int helpSize = 4 / lineHeight;
                    helpSize += splitLines(texts[2]).length;
                    helpSize -= screenHeight / lineHeight;
                    helpSize++;

                    if (helpSize < 0) {
                        helpSize = 0;
                    } else {
                        helpSize++;
                    }

                    runPage(helpSize, prevMode);
                    game.restoreMode();
                    break;
                }
                case 5: // Reset
                    if (screenState == 100) {
                        game.resetGame(true);
                    }
                    break;
            }

            if (selectedItem == 5) {
                result = 1;
            }
        } else if (menuType == 2) {
// In-game menu actions
            switch (selectedItem) {
                case 0:
                    if (screenState == 100) {
                    }
                    break;
                case 1: // Toggle sound
                    game.soundOn = !game.soundOn;
                    if (!game.soundOn) {
                        game.closePlayers();
                    }
                    break;
                case 2: {
                    // Rules
                    byte prevMode = screenState;
                    screenState = 2;
                    int rulesSize = rulesLines.length + 5;
                    rulesSize -= screenHeight / lineHeight;
                    if (rulesSize < 0) {
                        rulesSize = 0;
                    }
                    runPage(rulesSize, prevMode);
                    selIndex = 0;
                    break;
                }
                case 3: {
                    // Help
                    byte prevMode = screenState;
                    screenState = 3;

                    int helpSize = 4 / lineHeight;
                    helpSize += splitLines(texts[2]).length;
                    helpSize -= screenHeight / lineHeight;
                    helpSize++;

                    if (helpSize < 0) {
                        helpSize = 0;
                    } else {
                        helpSize++;
                    }

                    runPage(helpSize, prevMode);
                    break;
                }
                case 4: // Exit level
                    if (screenState == 100) {
                        game.quitRound();
                    }
                    break;
            }
        }

        return result;
    }

    /**
     * The shadow is drawn one pixel down and right in shadowColor. A negative shadowColor means no
     * shadow.
     */
    static final void drawOutlinedText(String text, int x, int y, Graphics graphics, int color, int shadowColor) {
        if (shadowColor >= 0) {
            graphics.setColor(shadowColor);
            graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws value with digit sprites 8 px apart and drops leading zeros. Part 10 of the frame goes
     * 8 px left of x, and the digits start at x. 4071 draws 4, 0, 7 and 1 at x, x + 8, x + 16 and
     * x + 24; 0 draws no digit at all.
     */
    private void drawNumber(Graphics graphics, int value, int x, int y, int frame) {
        int digit5 = value / 100000;
        int digit4 = value % 100000 / 10000;
        int digit3 = value % 10000 / 1000;
        int digit2 = value % 1000 / 100;
        int digit1 = value % 100 / 10;
        int digit0 = value % 10;
        drawSpriteList(graphics, scoreSprites, x - 8, y, frame, 10);
        if (digit5 == 0) {
            if (digit4 == 0) {
                if (digit3 == 0) {
                    if (digit2 == 0) {
                        if (digit1 == 0) {
                            if (digit0 != 0) {
                                drawSpriteList(graphics, scoreSprites, x, y, frame, digit0);
                            }
                        } else {
                            drawSpriteList(graphics, scoreSprites, x, y, frame, digit1);
                            drawSpriteList(graphics, scoreSprites, x + 8, y, frame, digit0);
                        }
                    } else {
                        drawSpriteList(graphics, scoreSprites, x, y, frame, digit2);
                        drawSpriteList(graphics, scoreSprites, x + 8, y, frame, digit1);
                        drawSpriteList(graphics, scoreSprites, x + 16, y, frame, digit0);
                    }
                } else {
                    drawSpriteList(graphics, scoreSprites, x, y, frame, digit3);
                    drawSpriteList(graphics, scoreSprites, x + 8, y, frame, digit2);
                    drawSpriteList(graphics, scoreSprites, x + 16, y, frame, digit1);
                    drawSpriteList(graphics, scoreSprites, x + 24, y, frame, digit0);
                }
            } else {
                drawSpriteList(graphics, scoreSprites, x, y, frame, digit4);
                drawSpriteList(graphics, scoreSprites, x + 8, y, frame, digit3);
                drawSpriteList(graphics, scoreSprites, x + 16, y, frame, digit2);
                drawSpriteList(graphics, scoreSprites, x + 24, y, frame, digit1);
                drawSpriteList(graphics, scoreSprites, x + 32, y, frame, digit0);
            }
        } else {
            drawSpriteList(graphics, scoreSprites, x, y, frame, digit5);
            drawSpriteList(graphics, scoreSprites, x + 8, y, frame, digit4);
            drawSpriteList(graphics, scoreSprites, x + 16, y, frame, digit3);
            drawSpriteList(graphics, scoreSprites, x + 24, y, frame, digit2);
            drawSpriteList(graphics, scoreSprites, x + 32, y, frame, digit1);
            drawSpriteList(graphics, scoreSprites, x + 40, y, frame, digit0);
        }
    }

    /**
     * Draws a border from frame 0 of cursorSprites. Parts 0-3 are the corners, part 4 tiles the
     * top and bottom every 10 px, and parts 5 and 6 tile the left and right every 8 px. A negative
     * fillColor leaves the inside unfilled.
     */
    protected final void drawPanel(Graphics graphics, int x, int y, int width, int height, int fillColor) {
        if (fillColor >= 0) {
            graphics.setColor(fillColor);
            graphics.fillRect(x, y, width, height);
        }
        drawSpriteList(graphics, cursorSprites, x, y, 0, 0);
        drawSpriteList(graphics, cursorSprites, x + width, y, 0, 1);
        drawSpriteList(graphics, cursorSprites, x + width, y + height, 0, 2);
        drawSpriteList(graphics, cursorSprites, x, y + height, 0, 3);
        // Tiles start one step in and stop a step short of the far corner; width 50 places top
        // tiles at 10, 20 and 30.
        for (int dx = 10; dx < width - 10; dx += 10) {
            drawSpriteList(graphics, cursorSprites, dx + x, y, 0, 4);
            drawSpriteList(graphics, cursorSprites, dx + x, y + height + 2, 0, 4);
        }

        for (int dy = 8; dy < height - 8; dy += 8) {
            drawSpriteList(graphics, cursorSprites, x, y + dy, 0, 5);
            drawSpriteList(graphics, cursorSprites, width + x + 2, y + dy, 0, 6);
        }
    }

    /**
     * frame is reduced modulo the list length, so an ever-growing tick loops the animation. A
     * partIndex below 0 draws every part; otherwise only that part is drawn.
     */
    final void drawFrame(Graphics graphics, int[] sprite, int x, int y, int frame, int partIndex, short[] clipRect) {
        int frameIndex = frame % sprite.length;
        int[] spriteData;
        // A value with bit 31 set stands for a sequence. Any other value is itself a single part.
        if ((spriteData = new int[]{sprite[frameIndex]})[0] >> 31 != 0) {
            spriteData = sequences[spriteData[0] & 0x7fffffff];
        }
        for (int part = 0; part < spriteData.length; part++) {
            if (partIndex < 0 || part == partIndex) {
                // Example: 0x3811FE decodes to sprite 3 drawn 4 px right of and 2 px above the
                // given point (516 - 512 and 510 - 512).
                int spriteIndex = spriteData[part] >> 20 & 0x7ff;
                int dx = (spriteData[part] >> 10 & 0x3ff) - 512;
                int dy = (spriteData[part] & 0x3ff) - 512;
                drawSprite(graphics, spriteIndex, x + dx, y + dy, clipRect, 0);
            }
        }

    }

    /**
     * Same layout as drawPanel but from frame 3, which has separate parts for the bottom edge (5),
     * the left (6) and the right (7).
     */
    protected final void drawFlatPanel(Graphics graphics, int x, int y, int width, int height, int fillColor) {
        if (fillColor >= 0) {
            graphics.setColor(fillColor);
            graphics.fillRect(x, y, width, height);
        }
        drawSpriteList(graphics, cursorSprites, x, y, 3, 0);
        drawSpriteList(graphics, cursorSprites, x + width, y, 3, 1);
        drawSpriteList(graphics, cursorSprites, x + width, y + height, 3, 2);
        drawSpriteList(graphics, cursorSprites, x, y + height, 3, 3);
        for (int dx = 10; dx < width - 10; dx += 10) {
            drawSpriteList(graphics, cursorSprites, dx + x, y, 3, 4);
            drawSpriteList(graphics, cursorSprites, dx + x, y + height + 2, 3, 5);
        }

        for (int dy = 8; dy < height - 8; dy += 8) {
            drawSpriteList(graphics, cursorSprites, x, y + dy, 3, 6);
            drawSpriteList(graphics, cursorSprites, width + x + 2, y + dy, 3, 7);
        }
    }

    /**
     * Draws a sprite centred at the given position.
     *
     * @param graphics - Graphics context
     * @param spriteIndex - Index of sprite to draw
     * @param x - X position
     * @param y - Y position
     * @param clipRect - Clipping rectangle (can be null)
     * @param srcOffsetX - Extra horizontal offset into the source image
     */
    final void drawSprite(Graphics graphics, int spriteIndex, int x, int y, short[] clipRect, int srcOffsetX) {
        // Source x and y are stored plus 2048. The sprite is centred, so its middle lands on x, y.
        int idx = spriteIndex << 1;
        Image spriteImage = images[frameData[idx] >> 24 & 0xff];
        int srcX = (frameData[idx] >> 12 & 0xfff) - 2048 + srcOffsetX;
        int srcY = (frameData[idx] & 0xfff) - 2048;
        int transformMode = frameData[idx + 1] >> 24 & 0xff;
        int width = frameData[idx + 1] >> 12 & 0xfff;
        int height = frameData[idx + 1] & 0xfff;
        // A null image means the id is not loaded, so nothing is drawn.
        if (spriteImage == null) {
            return;
        }
        int left = x - (width >> 1);
        int top = y - (height >> 1);
        int clipLeft = left;
        int clipTop = top;
        int clipRight = width + clipLeft;
        int clipBottom = height + clipTop;
        // The clipped box only decides whether anything would be visible. The region drawn below
        // still starts at left, top.
        if (clipRect != null) {
            if (clipLeft < clipRect[0]) {
                clipLeft = clipRect[0];
            }
            if (clipTop < clipRect[1]) {
                clipTop = clipRect[1];
            }
            if (clipRight > clipRect[2]) {
                clipRight = clipRect[2];
            }
            if (clipBottom > clipRect[3]) {
                clipBottom = clipRect[3];
            }
        }
        if (clipRight <= clipLeft || clipBottom <= clipTop) {
            return;
        }
        // Drawing is also skipped when the sprite lies wholly right of or below the logical area,
        // or wholly left of or above it.
        if (clipLeft >= screenWidth || clipTop >= screenHeight) {
            return;
        }
        if (clipRight <= 0 || clipBottom <= 0) {
            return;
        }
        // A negative source origin trims the region and moves the screen position by the same
        // amount, so the visible pixels stay put. srcX -3 with width 20 becomes srcX 0, width 17
        // and left + 3.
        if (srcX < 0) {
            width += srcX;
            left -= srcX;
            srcX = 0;
        }
        if (srcY < 0) {
            height += srcY;
            top -= srcY;
            srcY = 0;
        }
        // The region is cut to the image edges.
        if (srcX + width > spriteImage.getWidth()) {
            width = spriteImage.getWidth() - srcX;
        }
        if (srcY + height > spriteImage.getHeight()) {
            height = spriteImage.getHeight() - srcY;
        }
        // Transform codes 0-5 map to the transforms below. Any other code draws nothing.
        switch (transformMode) {
            case 0:
                graphics.drawRegion(spriteImage, srcX, srcY, width, height, Sprite.TRANS_NONE, left, top, Graphics.TOP | Graphics.LEFT);
                break;

            case 1:
                // Rotating by 90 or 270 swaps the on-screen width and height, so left and top
                // shift by half the difference to keep the centre. Width 20 and height 10 move
                // left by 5 and top by -5.
                graphics.drawRegion(spriteImage, srcX, srcY, width, height, Sprite.TRANS_ROT270, left + (width - height) / 2, top + (height - width) / 2, Graphics.TOP | Graphics.LEFT);
                break;

            case 2:
                graphics.drawRegion(spriteImage, srcX, srcY, width, height, Sprite.TRANS_ROT180, left, top, Graphics.TOP | Graphics.LEFT);
                break;

            case 3:
                graphics.drawRegion(spriteImage, srcX, srcY, width, height, Sprite.TRANS_ROT90, left + (width - height) / 2, top + (height - width) / 2, Graphics.TOP | Graphics.LEFT);
                break;

            case 4:
                graphics.drawRegion(spriteImage, srcX, srcY, width, height, Sprite.TRANS_MIRROR, left, top, Graphics.TOP | Graphics.LEFT);
                break;

            case 5:
                graphics.drawRegion(spriteImage, srcX, srcY, width, height, Sprite.TRANS_MIRROR_ROT180, left, top, Graphics.TOP | Graphics.LEFT);
                break;

            default:
                break;
        }
    }

    /**
     * Bit 1 of style gives a raised box: lighter top and left edges, darker bottom and
     * right. Bit 2 adds an outline 120 darker. Without bit 1 the box is drawn sunken on a fixed
     * fill.
     */
    final void drawBox(int x, int y, int width, int height, Graphics graphics, int style, int bgColor) {
        if ((style & 1) != 0) {
            if ((style & 2) != 0) {
                setShade(graphics, bgColor, -120);
                graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
            }
            graphics.setColor(bgColor);
            graphics.fillRect(x, y, width, height);
            // Raised style: a one-pixel highlight along the top and left and a shadow along the
            // bottom and right. The corner pixels keep the fill colour.
            setShade(graphics, bgColor, 40);
            graphics.fillRect(x, y + 1, 1, height - 2);
            graphics.fillRect(x + 1, y, width - 2, 1);
            setShade(graphics, bgColor, -60);
            graphics.fillRect(x + 1, y + height - 1, width - 2, 1);
            graphics.fillRect(x + width - 1, y + 1, 1, height - 2);
        } else {
            // Sunken style: the inner fill is a fixed colour that does not depend on bgColor. The
            // edges use bgColor, darker on the top and left and lighter on the bottom and right.
            graphics.setColor(0x2f2f);
            graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
            setShade(graphics, bgColor, -60);
            graphics.fillRect(x, y + 1, 1, height - 2);
            graphics.fillRect(x + 1, y, width - 2, 1);
            setShade(graphics, bgColor, 40);
            graphics.fillRect(x + 1, y + height - 1, width - 2, 1);
            graphics.fillRect(x + width - 1, y + 1, 1, height - 2);
        }
    }

    /**
     * x and y are the label's bottom corner: the left one, or the right one when rightAlign is
     * set. The box is 8 px wider than the text and lineHeight + 4 high, and is drawn raised and
     * outlined (style 3).
     */
    final void drawLabel(int x, int y, Graphics graphics, String text, boolean rightAlign, int bgColor) {
        int textWidth = font.stringWidth(text);
        int labelWidth = textWidth + 8;
        int labelHeight = lineHeight + 4;
        if (rightAlign) {
            x -= labelWidth;
        }
        y -= labelHeight;
        drawBox(x, y, labelWidth, labelHeight, graphics, 3, bgColor);
        drawOutlinedText(text, x + 4, y + 3, graphics, 0x3f3f3f, 0xffffff);
    }

    /**
     * The main menu (state 10) and submenu (state 11) are drawn from sceneSprites frames; the
     * strings only set the menu width and count. In other states the spacing is 0 and no item
     * sprite is drawn.
     */
    protected final void drawMenu(Graphics graphics, String[] items, int x, int y, int visibleItems, int frameNumber) {
        int[] widths = new int[items.length];
        int maxItemWidth = maxLineWidth(items, widths);
        int menuWidth = maxItemWidth + 16;
        if (visibleItems <= 0) {
            visibleItems = items.length;
        }

        int itemSpacing = 0;
        if (screenState == 10) {
            itemSpacing = 15;
        } else if (screenState == 11) {
            itemSpacing = 20;
        }

        int menuHeight = itemSpacing * visibleItems;
        if (x < 0) {
            x = (screenWidth - menuWidth) >> 1;
        }
        if (y < 0) {
            y = (screenHeight - menuHeight) >> 1;
        }
        // The list scrolls so the selected item is the last visible row: selIndex 5 with 4 rows
        // shows items 2 to 5.
        int startIndex = selIndex - visibleItems + 1;
        if (startIndex < 0) {
            startIndex = 0;
        }
        y++;
        int centerX = x + (menuWidth >> 1);
        for (int i = 0; i < visibleItems; i++) {
            int itemIndex = (i + startIndex) % items.length;
            if (screenState == 10) {
                drawSpriteList(graphics, sceneSprites, centerX, y, itemIndex + 1, 0);
            } else if (screenState == 11) {
                drawSpriteList(graphics, sceneSprites, centerX, y, itemIndex + 8, 0);
            }
            // The selected item adds part 1 of its frame. Item 3 instead draws part 1 or 2 of
            // frame 4, chosen by game.soundOn.
            if (itemIndex == selIndex) {
                if (itemIndex != 3) {
                    if (screenState == 10) {
                        drawSpriteList(graphics, sceneSprites, centerX, y, itemIndex + 1, 1);
                    } else if (screenState == 11) {
                        drawSpriteList(graphics, sceneSprites, centerX, y, itemIndex + 8, 1);
                    }
                } else {
                    drawSpriteList(graphics, sceneSprites, centerX, y, itemIndex + 1, game.soundOn ? 1 : 2);
                }
                // A decoration frame follows: itemIndex + 10 in state 10 (none for item 6), and
                // itemIndex + 25 otherwise.
                if (screenState == 10) {
                    if (itemIndex != 6) {
                        drawSpriteList(graphics, sceneSprites, centerX, y, itemIndex + 10, -1);
                    }
                } else {
                    drawSpriteList(graphics, sceneSprites, centerX, y, itemIndex + 25, -1);
                }
            }
            y += itemSpacing;
        }

    }

    /**
     * Text form of the menu, used during play. It draws a panel 10 px wider than the widest item,
     * one lineHeight per row, with the selected row brighter. Scrolling keeps the selected row
     * last, as in drawMenu.
     */
    protected final void drawSelectMenu(Graphics graphics, String[] items, int x, int y, int visibleItems, int frameNumber) {
        int[] itemWidths = new int[items.length];
        int maxWidth = maxLineWidth(items, itemWidths);
        int menuWidth = maxWidth + 16;
        if (visibleItems <= 0) {
            visibleItems = items.length;
        }
        int itemHeight = lineHeight;
        int menuHeight = itemHeight * visibleItems;
        if (x < 0) {
            x = (screenWidth - menuWidth) >> 1;
        }
        if (y < 0) {
            y = (screenHeight - menuHeight) >> 1;
        }
        drawPanel(graphics, x - 5, y, menuWidth + 10, menuHeight, 0x5344);
        int firstVisibleIndex = selIndex - visibleItems + 1;
        if (firstVisibleIndex < 0) {
            firstVisibleIndex = 0;
        }
        int itemY = y + 1;
        int centerX = x + (menuWidth >> 1);
        for (int idx = 0; idx < visibleItems; idx++) {
            int itemIndex = (idx + firstVisibleIndex) % items.length;
            int textX = centerX - (itemWidths[itemIndex] >> 1);
            drawOutlinedText(items[itemIndex], textX, itemY, graphics, itemIndex == selIndex ? 0xccff66 : 0x8fbc8f, 0);
            // For the item equal to this literal, a one-character state text chosen by
            // game.soundOn is drawn beside it.
            if (items[itemIndex].equals("\u97F3\u6548\u5F00\u5173") && itemIndex == selIndex) {
                if (!game.soundOn) {
                    drawOutlinedText("\u5F00", centerX, itemY, graphics, 0x8fbc8f, 0);
                } else {
                    drawOutlinedText("\u5173", centerX + (itemWidths[itemIndex] >> 2), itemY, graphics, 0x8fbc8f, 0);
                }
            }
            if (itemIndex == selIndex) {
                // Cursor marks go on both sides of the selected row, each half the width of a
                // fixed literal plus 5 px from the centre, so they keep their place whatever the
                // item width. Part 6 and the part numbered by the item index are drawn on each
                // side.
                drawSpriteList(graphics, cursorSprites, centerX + (font.stringWidth("\u5F00\u59CB\u6E38\u620F") >> 1) + 5, itemY + (itemHeight >> 1), 2, 6);
                drawSpriteList(graphics, cursorSprites, centerX + (font.stringWidth("\u5F00\u59CB\u6E38\u620F") >> 1) + 5, itemY + (itemHeight >> 1), 2, itemIndex);
                drawSpriteList(graphics, cursorSprites, centerX - (font.stringWidth("\u5F00\u59CB\u6E38\u620F") >> 1) - 5, itemY + (itemHeight >> 1), 2, 6);
                drawSpriteList(graphics, cursorSprites, centerX - (font.stringWidth("\u5F00\u59CB\u6E38\u620F") >> 1) - 5, itemY + (itemHeight >> 1), 2, itemIndex);
            }
            itemY += itemHeight;
        }
    }

    /**
     * Draws a framed box of text lines with an optional icon and scroll arrows.
     *
     * @param graphics - Graphics context
     * @param lines - Lines to display; a leading '#' marks a highlighted line
     * @param startLine - First line to show
     * @param spriteList - Icon sprite (can be null)
     */
    final void drawTextBox(Graphics graphics, int x, int y, int width, int height, String[] lines, int startLine, int[] spriteList) {
        drawPanel(graphics, x, y, width, height, -1);
        int startX = 0;

        // The bounds of the icon's frame 0 put its top-left at the box corner, and the text starts
        // right of it by the icon width. The icon animates with frameTick.
        if (spriteList != null) {
            short[] bounds = new short[]{0, 0, 0, 0};
            computeFrameBounds(0, 0, spriteList[0], bounds, -1);
            drawFrame(graphics, spriteList, x - bounds[0], y - bounds[1], frameTick, -1, null);
            startX += bounds[2] - bounds[0];

        }
        // Text is clipped to the box, and the clip is restored to the logical area afterwards.
        graphics.setClip(x, y, width, height);
        int lineY = y + 1;
        int visibleLines = height / lineHeight;
        // While a dialog with soft-key labels is open, one row is kept free for them.
        if (wrappedLines != null && (menuFlags & 7) != 0) {
            visibleLines--;
        }
        for (int line = 0; line < visibleLines; line++) {
            int textIndex = line + startLine;
            if (textIndex >= lines.length) {
                break;
            }
            if (line > 0) {
                graphics.setColor(0xd1e599);
                graphics.drawLine(x + startX, lineY - 1, x + width - 1, lineY - 1);
            }
            // A line starting with '#' is drawn without the mark, in a different colour with a
            // shadow, and takes 2 extra px.
            if (lines[textIndex].length() > 0 && lines[textIndex].charAt(0) == '#') {
                lineY++;
                drawOutlinedText(lines[textIndex].substring(1), x + startX + 1, lineY, graphics, 0, 0xd1e599);
                lineY++;
            } else {
                drawOutlinedText(lines[textIndex], startX + x + 1, lineY, graphics, 0x54a6, -1);
            }
            lineY += lineHeight;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Scroll arrows at the bottom of the screen: up while scrolled, down while more positions
        // remain.
        if (selIndex > 0) {
            drawSpriteList(graphics, cursorSprites, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
        }
        if (selIndex + 1 < pageCount) {
            drawSpriteList(graphics, cursorSprites, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
        }
    }

    /**
     * Frame 0 of scoreSprites is the title. Up to 9 row rules run 20 px apart from y 20, stopping
     * before maxY.
     */
    protected final void drawScoreTable(Graphics graphics) {
        int maxY = screenHeight - 8;
        drawPanel(graphics, 2, 2, screenWidth - 4, screenHeight - 4, -1);
        drawSpriteList(graphics, scoreSprites, screenWidth / 2, 10, 0, -1);
        int lineY = 20;
        graphics.setColor(0x9d00);
        graphics.drawLine(25, 20, 25, screenHeight - 4);
        graphics.drawLine(105, 20, 105, screenHeight - 4);
        for (int row = 0; row < 9; row++) {
            graphics.setColor(0x9d00);
            graphics.drawLine(0, lineY, screenWidth, lineY);
            lineY += 20;
            if (lineY >= maxY) {
                break;
            }
        }

        // Rows with an empty name are skipped, so filled slots draw one after another 20 px apart.
        // Each row shows rank part k of frame 1, the name, and the score in digit frame 2 or 3 by
        // slot parity. Drawing stops before maxY.
        int y = 32;
        for (int k = 0; k < playerNames.length; k++) {
            if (playerNames[k].length() > 0) {
                drawSpriteList(graphics, scoreSprites, 10, y, 1, k);
                if (k % 2 == 0) {
                    drawNumber(graphics, scores[k], 120, y, 2);
                } else {
                    drawNumber(graphics, scores[k], 120, y, 3);
                }
                drawOutlinedText(playerNames[k], 30, y - 8, graphics, 0xffa5, 0);
                y += 20;
                if (y >= maxY) {
                    return;
                }
            }
        }
    }

    /**
     * During play the popup is the text menu and on the menu screens it is the sprite menu; other
     * states draw no popup.
     */
    private void drawPopup(Graphics graphics) {
        if (popupItems == null) {
            return;
        }
        if (screenState == 100) {
            drawSelectMenu(graphics, popupItems, popupX, popupY, popupCount, frameTick);
        } else if (screenState == 10 || screenState == 11) {
            drawMenu(graphics, popupItems, popupX, popupY, popupCount, frameTick);
        }
    }

    /**
     * Draws the frame list, element 1, of a vector filled by loadSprites; an empty vector draws
     * nothing.
     */
    final void drawSpriteList(Graphics graphics, Vector spriteList, int x, int y, int frame, int partIndex) {
        if (spriteList.size() < 2) {
            return;
        } else {
            drawFrame(graphics, (int[]) spriteList.elementAt(1), x, y, frame, partIndex, null);
            return;
        }
    }

    final void drawSpriteList(Graphics graphics, Vector spriteList, int x, int y, int frame, int partIndex, short[] clipRect) {
        if (spriteList.size() < 2) {
            return;
        } else {
            drawFrame(graphics, (int[]) spriteList.elementAt(1), x, y, frame, partIndex, clipRect);
            return;
        }
    }

    /**
     * "%d" with a digit d is replaced by params[d]. An index out of range or a null param drops
     * the placeholder; any other character after "%" stands for itself, and a trailing "%" is
     * dropped.
     */
    final String formatText(String format, String params[]) {
        // Example: "Score %0 of %1" with {"5", "9"} gives "Score 5 of 9", and "%%" gives "%".
        String result = "";
        for (int i = 0; i < format.length(); i++) {
            char ch;
            if ((ch = format.charAt(i)) != '%') {
                result = result + ch;
            } else if (++i < format.length()) {
                char index;
                if ((index = format.charAt(i)) >= '0' && index <= '9') {
                    int j;
                    if ((j = index - '0') < params.length && params[j] != null) {
                        result = result + params[j];
                    }
                } else {
                    result = result + index;
                }
            }
        }

        return result;
    }

    /**
     * Frees all image buffers and clears game logic data.
     *
     * @param game - Game logic to clear
     */
    final void releaseLevel(MahjongGame game) {
        // Flags 0 only lower the level's image counts; the images are freed at the next load pass.
        loadImages(game.imageIds, 0);
        game.imageIds = null;
        game.sizes = null;
        game.labels = null;
        game.values = null;
        game.cloth = null;
    }

    /**
     * Lowers the counts of the set's images, then empties the vector. The images go at the next
     * load pass.
     */
    final void clearSprites(Vector vector) {
        if (vector.size() > 0) {
            loadImages((short[]) vector.elementAt(0), 0);
        }
        vector.removeAllElements();
    }

    /**
     * Calculates the bounding box of a sprite frame.
     *
     * @param x - X position
     * @param y - Y position
     * @param frame - Frame code
     * @param bounds - Output rectangle for bounds
     * @param partIndex - Part to include (-1 for all)
     */
    final void computeFrameBounds(int x, int y, int frame, short[] bounds, int partIndex) {
        // Builds the union of the part bounds. The first matching part seeds bounds. If no part
        // matches, bounds is left as the caller passed it.
        short[] partBounds = new short[]{0, 0, 0, 0};
        int[] parts = new int[]{frame};
        boolean seeded = false;
        if (frame >> 31 != 0) {
            parts = sequences[frame & 0x7fffffff];
        }
        // An empty sequence returns with bounds unchanged.
        if (parts.length <= 0) {
            return;
        }
        for (int i = 0; i < parts.length; i++) {
            if (partIndex < 0 || i == partIndex) {
                int spriteIndex = parts[i] >> 20 & 0x7ff;
                int dx = (parts[i] >> 10 & 0x3ff) - 512;
                int dy = (parts[i] & 0x3ff) - 512;
                if (!seeded) {
                    computeSpriteBounds(x + dx, y + dy, spriteIndex, bounds);
                    seeded = true;
                } else {
                    computeSpriteBounds(x + dx, y + dy, spriteIndex, partBounds);
                    if (bounds[0] > partBounds[0]) {
                        bounds[0] = partBounds[0];
                    }
                    if (bounds[1] > partBounds[1]) {
                        bounds[1] = partBounds[1];
                    }
                    if (bounds[2] < partBounds[2]) {
                        bounds[2] = partBounds[2];
                    }
                    if (bounds[3] < partBounds[3]) {
                        bounds[3] = partBounds[3];
                    }
                }
            }
        }

    }

    /**
     * Calculates the bounding box of a single sprite.
     *
     * @param x - X position
     * @param y - Y position
     * @param spriteIndex - Sprite index
     * @param bounds - Output rectangle for bounds
     */
    final void computeSpriteBounds(int x, int y, int spriteIndex, short bounds[]) {
        // Uses the same centring as drawSprite: width 20 and height 10 at 0, 0 give -10, -5, 10,
        // 5.
        int idx = spriteIndex << 1;
        int w = frameData[idx + 1] >> 12 & 0xfff;
        int h = frameData[idx + 1] & 0xfff;
        bounds[0] = (short) (x - (w >> 1));
        bounds[1] = (short) (y - (h >> 1));
        bounds[2] = (short) (bounds[0] + w);
        bounds[3] = (short) (bounds[1] + h);
    }

    /**
     * Returns the next key press with key repeat support.
     *
     * @return key code (0 if no key, -1000 while waiting for repeat)
     */
    protected final int pollKey() {
        // Trace of a held key: keyPressed sets holdTimer to -1, and the first poll returns the key
        // and sets holdTimer to 4. The next four polls return -1000. After that every poll returns
        // the key again while it is held.
        int key = 0;
        if (releaseTimer > 0) {
            releaseTimer--;
        }
        if (holdTimer > 0) {
            holdTimer--;
            key = -1000;
        } else {
            if (pendingKey != 0) {
                key = pendingKey;
                if (holdTimer < 0) {
                    holdTimer = 4;
                }
            }
        }
        // A release is handled after the key is chosen, so a tap released before the poll is still
        // delivered once. Then the key is dropped and releaseTimer starts at 16.
        if (releaseFlag != 0) {
            releaseFlag = 0;
            pendingKey = 0;
            holdTimer = 0;
            releaseTimer = 16;
        }

        return key;
    }

    /**
     * Calculates the width of the widest line in the array.
     *
     * @param array - Array of strings
     * @param out - Optional array to store individual widths
     * @return width of the widest line
     */
    final int maxLineWidth(String[] array, int out[]) {
        // A null array gives 0. out, when given, must be at least as long as array.
        if (array == null) {
            return 0;
        }
        int result = font.stringWidth(array[0]);
        if (out != null) {
            out[0] = result;
        }
        for (int k = 1; k < array.length; k++) {
            int width = font.stringWidth(array[k]);
            if (out != null) {
                out[k] = width;
            }
            if (result < width) {
                result = width;
            }
        }

        return result;
    }

    /**
     * Displays a popup menu with navigation support.
     *
     * @param items - Array of menu item strings
     * @param maxVisible - Maximum visible items
     * @param x - X position (negative for centered)
     * @param y - Y position (negative for centered)
     * @param cancellable - Whether menu can be cancelled
     * @return selected index or -1 if cancelled
     */
    final int showPopupMenu(String[] items, int maxVisible, int x, int y, boolean cancellable) {
        boolean open = true;
        if (maxVisible > items.length) {
            maxVisible = items.length;
        }
        this.cancellable = cancellable;
        popupItems = items;
        // In state 10, selIndex is kept from the caller; elsewhere the menu opens on item 0.
        if (screenState != 10) {
            selIndex = 0;
        }
        frameTick = 0;
        // maxVisible is capped at the item count. 0 draws every item, because drawMenu and
        // drawSelectMenu treat 0 or less as all.
        popupCount = (byte) maxVisible;
        popupX = x;
        popupY = y;
        game.mode = 1;
        clearKeys();
        while (open) {
            frameTick++;
            int key;
            // Any nonzero code, -1000 included, ends with clearKeys, so holding a key moves the
            // cursor only once. wrapSelection with flags 7 moves on both axes and wraps.
            if ((key = pollKey()) != 0) {
                selIndex = wrapSelection(selIndex, popupItems.length, key, 7);
                switch (key) {
                    // Cancel yields -1 only when the menu is cancellable; otherwise the key does
                    // nothing.
                    case -8:
                    case -6:
                        if (this.cancellable) {
                            open = false;
                            selIndex = -1;
                        }
                        break;
                    case -7:
                    case -5:
                        open = false;
                        break;
                }
                clearKeys();
            }
            if (open) {
                repaintNow();
                sleep(50);
            }
        }
        clearKeys();
        popupItems = null;
        game.mode = 1;
        // In states 10 and 11 no repaint is forced here.
        if (screenState != 10 && screenState != 11) {
            repaintNow();
        }
        return selIndex;
    }

    /**
     * Returns a text entry, or one line of it.
     *
     * @param index - Text index
     * @param line - Line number (negative for the whole text)
     * @return the text, or null if the index is out of range
     */
    final String getText(int index, int line) {
        if (index < 0 || index >= texts.length) {
            return null;
        }
        if (line < 0) {
            return texts[index];
        } else {
            return getLine(texts[index], line);
        }
    }

    /**
     * Returns the line at index line, counting from 0, or an empty string past the end. For
     * "a\n\nc", index 1 gives an empty string and index 2 gives "c".
     */
    final String getLine(String s, int line) {
        while (s.length() > 0) {
            int newline;
            String head;
            if ((newline = s.indexOf('\n')) < 0) {
                head = s;
                s = "";
            } else {
                head = s.substring(0, newline);
                s = s.substring(newline + 1);
            }
            if (line-- <= 0) {
                return head;
            }
        }

        return "";
    }

    protected final void hideNotify() {
        // Makes the main loop in run idle until showNotify.
        paused = true;
    }

    private byte addScore(int value, String name) {
        // Keeps the table sorted highest first. The search stops at the first free slot or the
        // first score not above value, so ties go above older entries. Inserting 70 into 90, 70,
        // 50 takes slot 1, shifts the rest down and drops slot 9. Returns the slot used.
        byte slot = 0;
        do {
            // Returns -1 without changing anything when all ten slots hold scores higher than
            // value.
            if (slot >= 10) {
                return -1;
            }
            if (playerNames[slot].length() == 0) {
                break;
            }
            if (value < scores[slot]) {
                slot++;
                continue;
            }
            for (int k = 9; k > slot; k--) {
                scores[k] = scores[k - 1];
                playerNames[k] = playerNames[k - 1];
            }

            break;
        } while (true);
        scores[slot] = value;
        playerNames[slot] = name;
        return slot;
    }

    protected final void keyPressed(int keyCode) {
        // Codes are matched against keyMap by absolute value. A code with no entry is stored as
        // its absolute value.
        int key = Math.abs(keyCode);
        if (keyMap != null) {
            for (int k = 0; k < keyMap.length; k += 2) {
                if (key == keyMap[k]) {
                    key = keyMap[k + 1];
                    break;
                }
            }

        }
        // During the first splash, a press after the first tick only cuts the wait short by
        // setting frameTick to 1; the key itself is not kept.
        if (screenState == 0 && frameTick > 1) {
            frameTick = 1;
            return;
        }
        // Pressing the key already pending changes nothing. A fresh press gets holdTimer -1, so it
        // repeats after a delay. A switch from another key, or a press soon after a release, gets
        // 0 and repeats without the delay.
        if (pendingKey != key) {
            if (pendingKey == 0 && releaseTimer <= 0) {
                holdTimer = -1;
            } else {
                holdTimer = 0;
            }
            pendingKey = key;
            releaseFlag = 0;
        }

    }

    protected final void keyReleased(int keyCode) {
        // Only marks the release; pollKey drops the key on its next call. releaseTimer starts at 8
        // unless it is already counting.
        if (pendingKey != 0) {
            releaseFlag = -1;
            if (releaseTimer <= 0) {
                releaseTimer = 8;
            }
        }
    }

    /**
     * Reads an array of specified type from input stream.
     *
     * @param is - Input stream
     * @param count - Number of elements (0 or less to read count from stream)
     * @param type - Array type (0=String, 1=int, 2=short, 3=byte)
     * @return array, or null if the count is not positive or the type is unknown
     */
    protected final Object readArray(DataInputStream is, int count, int type) throws Exception {
        // A positive count is used as the length and no prefix is read, as for frameData and
        // keyMap.
        int length;
        if ((length = count) <= 0) {
            length = is.readShort();
        }
        if (length <= 0) {
            return null;
        }
        switch (type) {
            case 0:
                String[] strings = new String[length];
                for (int k = 0; k < length; k++) {
                    strings[k] = is.readUTF();
                }

                return strings;

            case 1:
                int ints[] = new int[length];
                for (int k = 0; k < length; k++) {
                    ints[k] = is.readInt();
                }

                return ints;

            case 2:
                short shorts[] = new short[length];
                for (int k = 0; k < length; k++) {
                    shorts[k] = is.readShort();
                }

                return shorts;

            case 3:
                byte bytes[] = new byte[length];
                is.readFully(bytes);
                return bytes;
        }
        return null;
    }

    /**
     * Main paint method - delegates to game or screen-specific drawing.
     *
     * @param graphics - Graphics context
     */
    protected final void paint(Graphics graphics) {
        // Outside play, the strip of the real canvas below the logical area is blacked out unless
        // a popup is open or suppressPanel is set.
        if (popupItems == null && !suppressPanel && screenState != 100) {
            graphics.setColor(0);
            graphics.fillRect(0, screenHeight, getWidth(), getHeight() - screenHeight);
        }
        graphics.setFont(font);
        switch (screenState) {
            case 0:
            case 1:
                // Splash screens fill with white and draw frame 0 of the splash set, which is
                // hidden in state 1 while the sound prompt is up. The bottom text is getLine index
                // 0 of texts[4] in state 0 and index 1 in state 1.
                if (splashSprites.size() > 0) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (screenState != 1 || !soundPrompt) {
                        drawSpriteList(graphics, splashSprites, screenWidth / 2, screenHeight / 2, 0, -1);
                    }
                }
                drawOutlinedText(getLine(texts[4], screenState == 0 ? 0 : 1), 2, screenHeight - lineHeight, graphics, 0x305030, 0xe0e0e0);
                // The sound prompt covers the splash with a question, two answer texts in the
                // bottom corners and frame 1 of the splash set.
                if (soundPrompt) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawOutlinedText("\u5F00\u542F\u97F3\u6548?", screenWidth / 2 - font.stringWidth("\u5F00\u542F\u97F3\u6548"), screenHeight / 2, graphics, 0x54a6, -1);
                    drawOutlinedText("\u5426", 10, screenHeight - 20, graphics, 0x54a6, -1);
                    drawOutlinedText("\u662F", screenWidth - 20, screenHeight - 20, graphics, 0x54a6, -1);
                    drawSpriteList(graphics, splashSprites, screenWidth / 2 + 40, screenHeight / 2, 1, -1);
                }
                break;

            case 2:
                graphics.setColor(0xffffcc);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // selIndex is the first rule line shown.
                drawTextBox(graphics, 2, 2, screenWidth - 4, screenHeight - 4, rulesLines, selIndex, null);
                break;

            case 3:
                String[] helpLines = splitLines(texts[2]);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                int textHeight = 4 + helpLines.length * lineHeight;
                // Help is centred when it fits, otherwise scrolled by selIndex rows. Ten lines at
                // lineHeight 14 are 144 px high, so on a 204 px area they start at 30, plus 2.
                int lineY = textHeight <= screenHeight ? (screenHeight - textHeight) / 2 : -selIndex * lineHeight + 2;
                lineY += 2;
                graphics.setColor(0xffffe0);
                for (int line = 0; line < helpLines.length; line++) {
                    graphics.drawString(helpLines[line], screenWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER);
                    lineY += lineHeight;
                }

                if (selIndex > 0) {
                    drawSpriteList(graphics, cursorSprites, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
                }
                if (selIndex + 1 < pageCount) {
                    drawSpriteList(graphics, cursorSprites, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
                }
                break;

            case 4:
                graphics.setColor(0x6633);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawScoreTable(graphics);
                break;

            case 10:
            case 11:
                // Frame 0 of the scene set is the backdrop, and the popup is drawn only once the
                // set is loaded.
                if (sceneSprites.size() > 0) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawSpriteList(graphics, sceneSprites, screenWidth / 2, screenHeight / 2, 0, -1);
                    drawPopup(graphics);
                }
                break;

            case 100:
                // playState 1 blacks out the lower strip and then draws through game.paint.
                // playState 2 draws through game.drawScreen.
                if (game.playState == 1) {
                    if (popupItems == null && !suppressPanel) {
                        graphics.setColor(0);
                        graphics.fillRect(0, screenHeight, getWidth(), getHeight() - screenHeight);
                    }
                    game.paint(graphics);
                } else if (game.playState == 2) {
                    game.drawScreen(graphics);
                }
                if (popupItems != null) {
                    drawPopup(graphics);
                }
                break;
            case 101:
                // Setup screen. For each rule flag that is off, or for resultWaitsForKey when it
                // is on, part n of frame 8 is drawn. On a rule, the cursor is part 6 + menuIndex
                // of frame 8. On a character, it is frame 6 + menuIndex (12-17), and that
                // character's animation plays from characterSprites.
                if (buttonSprites.size() > 0) {
                    graphics.setColor(0x0ccfffff);
                    graphics.fillRect(0, 0, screenWidth, 84);
                    graphics.setColor(0x25868d);
                    graphics.drawLine(0, 70, screenWidth, 70);
                    graphics.setColor(0x66cccc);
                    graphics.drawLine(0, 71, screenWidth, 71);
                    graphics.setColor(0x30afb5);
                    graphics.fillRect(0, 72, screenWidth, 20);

                    graphics.setColor(0x66cccc);
                    graphics.fillRect(0, 84, screenWidth, 20);

                    graphics.setColor(0x9966);
                    graphics.fillRect(0, screenHeight - 110, screenWidth, screenHeight - 110);

                    graphics.setColor(0x35adbe);

                    graphics.fillRect(screenWidth - 45 - 43 + 7, 1, 72, 94);

                    graphics.fillRect(screenWidth - 45 - 43, 8, 86, 80);
                    drawSpriteList(graphics, buttonSprites, screenWidth / 2, screenHeight - 55, 9, -1);
                    drawSpriteList(graphics, buttonSprites, screenWidth - 20, screenHeight - 50, 10, -1);
                    drawSpriteList(graphics, buttonSprites, screenWidth / 2, screenHeight - 50, 11, -1);

                    drawSpriteList(graphics, buttonSprites, screenWidth - 45, 46, 7, -1);
                    drawSpriteList(graphics, buttonSprites, 43, 82, 0, -1);
                    if (!(game.chowAllowed)) {
                        drawSpriteList(graphics, buttonSprites, screenWidth - 45, 46, 8, 0);
                    }
                    if (!(game.slideDiscards)) {
                        drawSpriteList(graphics, buttonSprites, screenWidth - 45, 46, 8, 1);
                    }
                    if (!(game.kongsAllowed)) {
                        drawSpriteList(graphics, buttonSprites, screenWidth - 45, 46, 8, 2);
                    }
                    if (!(game.endAtZero)) {
                        drawSpriteList(graphics, buttonSprites, screenWidth - 45, 46, 8, 3);
                    }
                    if (!(game.autoCall)) {
                        drawSpriteList(graphics, buttonSprites, screenWidth - 45, 46, 8, 4);
                    }
                    if (game.resultWaitsForKey) {
                        drawSpriteList(graphics, buttonSprites, screenWidth - 45, 46, 8, 5);
                    }
                    if (menuIndex >= 6 && menuIndex <= 11) {
                        drawSpriteList(graphics, characterSprites, 42, 40, frameTick, -1);
                        drawSpriteList(graphics, buttonSprites, 43, 82, menuIndex - 5, -1);
                    }
                    switch (menuIndex) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            drawSpriteList(graphics, buttonSprites, screenWidth - 45, 46, 8, 6 + menuIndex);
                            break;

                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            drawSpriteList(graphics, buttonSprites, screenWidth / 2, screenHeight - 50, 6 + menuIndex, -1);
                            break;
                    }
                }
                break;

            case 110:
                // Same backdrop as state 101, showing the chosen character and frame 12 +
                // character for each seat. The player's frame is drawn again last, so it ends on
                // top.
                if (buttonSprites.size() > 0) {
                    graphics.setColor(0x0ccfffff);
                    graphics.fillRect(0, 0, screenWidth, 84);
                    graphics.setColor(0x25868d);
                    graphics.drawLine(0, 70, screenWidth, 70);
                    graphics.setColor(0x66cccc);
                    graphics.drawLine(0, 71, screenWidth, 71);
                    graphics.setColor(0x30afb5);
                    graphics.fillRect(0, 72, screenWidth, 20);

                    graphics.setColor(0x66cccc);
                    graphics.fillRect(0, 84, screenWidth, 20);

                    graphics.setColor(0x9966);
                    graphics.fillRect(0, screenHeight - 110, screenWidth, screenHeight - 110);

                    graphics.setColor(0x35adbe);

                    graphics.fillRect(screenWidth - 45 - 43 + 7, 1, 72, 94);

                    graphics.fillRect(screenWidth - 45 - 43, 8, 86, 80);
                    drawSpriteList(graphics, buttonSprites, screenWidth / 2, screenHeight - 55, 9, -1);
                    drawSpriteList(graphics, buttonSprites, screenWidth - 20, screenHeight - 50, 10, -1);
                    drawSpriteList(graphics, buttonSprites, screenWidth / 2, screenHeight - 50, 11, -1);
                    drawSpriteList(graphics, buttonSprites, screenWidth - 45, 46, 7, -1);
                    drawSpriteList(graphics, buttonSprites, 43, 82, 0, -1);
                    if (!(game.chowAllowed)) {
                        drawSpriteList(graphics, buttonSprites, screenWidth - 45, 46, 8, 0);
                    }
                    if (!(game.slideDiscards)) {
                        drawSpriteList(graphics, buttonSprites, screenWidth - 45, 46, 8, 1);
                    }
                    if (!(game.kongsAllowed)) {
                        drawSpriteList(graphics, buttonSprites, screenWidth - 45, 46, 8, 2);
                    }
                    if (!(game.endAtZero)) {
                        drawSpriteList(graphics, buttonSprites, screenWidth - 45, 46, 8, 3);
                    }
                    if (!(game.autoCall)) {
                        drawSpriteList(graphics, buttonSprites, screenWidth - 45, 46, 8, 4);
                    }
                    if (game.resultWaitsForKey) {
                        drawSpriteList(graphics, buttonSprites, screenWidth - 45, 46, 8, 5);
                    }
                    drawSpriteList(graphics, characterSprites, 42, 40, frameTick, -1);
                    drawSpriteList(graphics, buttonSprites, 43, 82, game.playerCharacter + 1, -1);
                    drawSpriteList(graphics, buttonSprites, screenWidth / 2, screenHeight - 50, 12 + game.playerCharacter, -1);
                    drawSpriteList(graphics, buttonSprites, screenWidth / 2, screenHeight - 50, 12 + game.seat1Character, -1);
                    drawSpriteList(graphics, buttonSprites, screenWidth / 2, screenHeight - 50, 12 + game.seat2Character, -1);
                    drawSpriteList(graphics, buttonSprites, screenWidth / 2, screenHeight - 50, 12 + game.seat3Character, -1);
                    drawSpriteList(graphics, buttonSprites, screenWidth / 2, screenHeight - 50, 12 + game.playerCharacter, -1);
                }
                break;
            case 111:
                // Intro driven by frameTick counting down from 150, with frame 24 always as the
                // backdrop. Above 100, frame 22 rises to the centre. From 100 to 51, frames 18 and
                // 20 move in from both sides. From 50 to 1, frame 16 rises to the centre over
                // frames 19, 21 and 23.
                drawSpriteList(graphics, sceneSprites, screenWidth / 2, screenHeight / 2, 24, -1);
                if (frameTick > 100) {
                    drawSpriteList(graphics, sceneSprites, screenWidth / 2, screenHeight / 2 + (frameTick - 100), 22, -1);
                } else if (frameTick > 50) {
                    drawSpriteList(graphics, sceneSprites, screenWidth / 2, screenHeight / 2, 23, -1);
                    drawSpriteList(graphics, sceneSprites, screenWidth / 2 - (frameTick - 50), screenHeight / 2, 18, -1);
                    drawSpriteList(graphics, sceneSprites, screenWidth / 2 + (frameTick - 50), screenHeight / 2, 20, -1);
                } else if (frameTick > 0) {
                    drawSpriteList(graphics, sceneSprites, screenWidth / 2, screenHeight / 2, 23, -1);
                    drawSpriteList(graphics, sceneSprites, screenWidth / 2, screenHeight / 2, 19, -1);
                    drawSpriteList(graphics, sceneSprites, screenWidth / 2, screenHeight / 2, 21, -1);
                    drawSpriteList(graphics, sceneSprites, screenWidth / 2, screenHeight / 2 + (frameTick), 16, -1);
                }
                break;

            default:
                break;
        }
        // Loading overlay: nine markers, with the one at index loadPercent / 10 drawn 5 px higher.
        // loadPercent 46 raises index 4, and 90 or more raises none.
        if (loadPercent > 0 && showLoading) {
            graphics.setColor(0x6633);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawOutlinedText("\u8F7D\u5165\u4E2D...", screenWidth / 2 - font.stringWidth("\u8F7D\u5165\u4E2D...") / 2, screenHeight / 2 + 10, graphics, 0xffffff, -1);
            for (int i = 0; i < 9; i++) {
                if (i == loadPercent / 10) {
                    drawSpriteList(graphics, cursorSprites, 30 + i * 14, screenHeight - 30, i + 6, -1);
                } else {
                    drawSpriteList(graphics, cursorSprites, 30 + i * 14, screenHeight - 25, i + 6, -1);
                }
            }

        } else if (wrappedLines != null) {
            // Dialog: centred horizontally, with the choice rows under the text and arrows around
            // the selected one.
            int left = (screenWidth - listWidth) / 2;
            short top = listY;
            int bottom = top + listHeight;
            drawTextBox(graphics, left, top, listWidth, listHeight, wrappedLines, selIndex, iconIds);
            graphics.setClip(left, top, listWidth, listHeight);
            if (extraLines != null) {
                int itemY = top + (wrappedLines.length * lineHeight + 2);
                int centerX = left + listWidth / 2;
                for (int item = 0; item < extraLines.length && itemY < bottom; itemY += lineHeight, item++) {
                    int halfWidth = font.stringWidth(extraLines[item]) / 2;
                    drawOutlinedText(extraLines[item], centerX - halfWidth, itemY, graphics, item == subSelection ? 0x9200b1 : 0x700088, 0xcfcfcf);
                    if (item == subSelection) {
                        drawSpriteList(graphics, cursorSprites, centerX - halfWidth - 2, itemY + lineHeight / 2, 2, 0);
                        drawSpriteList(graphics, cursorSprites, centerX + halfWidth + 2, itemY + lineHeight / 2, 2, 1);
                    }
                }

            }
            int labelY = bottom - 2;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            String[] labels = splitLines(texts[5]);
            // With no labels, a blinking arrow shows in two of every three 3-tick groups. Label
            // bit 0 draws labels[0] at the left, and bits 1 and 2 draw labels[1] or labels[3] at
            // the right.
            if ((menuFlags & 7) == 0 && frameTick / 3 % 3 != 0) {
                drawSpriteList(graphics, cursorSprites, screenWidth - 1, bottom + 2, 1, 3);
            }
            if ((menuFlags & 4) == 4) {
                drawLabel(screenWidth - 8, labelY, graphics, labels[3], true, 0xddf59d);
            }
            if ((menuFlags & 2) == 2) {
                drawLabel(screenWidth - 8, labelY, graphics, labels[1], true, 0xddf59d);
            }
            if ((menuFlags & 1) == 1) {
                drawLabel(8, labelY, graphics, labels[0], false, 0xddf59d);
            }
        }

        if (transitionMode >= 0) {
            // Wipe the screen to black in strips of wipeSize
            boolean wiping = true;
            int offset = 0;
            while (wiping) {
                int stripX;
                int stripY;
                short stripW;
                short stripH;
                switch (transitionMode) {
                    case 1:
                    case 3:
                        // Strips start every 10 px and stop once offset + 10 reaches the screen
                        // extent. Mode 1 runs from the top and mode 3 from the bottom.
                        if (offset + 10 >= screenHeight) {
                            wiping = false;
                        }
                        stripY = transitionMode == 1 ? offset : screenHeight - offset - wipeSize;
                        stripX = 0;
                        stripW = screenWidth;
                        stripH = wipeSize;
                        break;

                    default:
                        if (offset + 10 >= screenWidth) {
                            wiping = false;
                        }
                        stripX = transitionMode == 0 ? offset : screenWidth - offset - wipeSize;
                        stripY = 0;
                        stripW = wipeSize;
                        stripH = screenHeight;
                        break;
                }
                graphics.setColor(0);
                graphics.fillRect(stripX, stripY, stripW, stripH);
                offset += 10;
            }
        }
    }

    /**
     * Loads high scores from persistent storage.
     */
    final void loadScores() {
        // Opens or creates the store, reads the first record with data, then stops. The record
        // holds playerName followed by ten pairs of name and score. A short record keeps the
        // entries read so far, and any store error leaves the table as it was.
        try {
            RecordStore recordstore = RecordStore.openRecordStore(recordName, true);
            int id = 1;
            while (id < recordstore.getNextRecordID()) {
                if (recordstore.getRecordSize(id) > 0) {
                    byte[] record;
                    if ((record = recordstore.getRecord(id)) == null) {
                        id++;
                    } else {
                        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record, 0, record.length);
                        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                        try {
                            playerName = datainputstream.readUTF();
                            for (int j = 0; j < 10; j++) {
                                playerNames[j] = datainputstream.readUTF();
                                scores[j] = datainputstream.readInt();
                            }

                        } catch (Exception exception1) {
                        }
                        datainputstream.close();
                        break;
                    }
                } else {
                    id++;
                }
            }
            recordstore.closeRecordStore();
            return;
        } catch (Exception _ex) {
            return;
        }
    }

    /**
     * Loads a game level from the resource file.
     *
     * @param levelIndex - Level number to load
     * @param game - Game logic instance
     * @param loadNow - Load images immediately
     * @return false if the level index is out of range
     */
    final boolean loadLevel(int levelIndex, MahjongGame game, boolean loadNow) {
        // The previous level's images are released first, even when levelIndex turns out to be
        // invalid.
        releaseLevel(game);
        if (sectionOffsets[5] == null || levelIndex < 0 || levelIndex >= sectionOffsets[5].length) {
            return false;
        }
        // Each load reopens the data resource and skips to the level offset, which counts from the
        // start of the stream.
        InputStream inputstream = getClass().getResourceAsStream(dataPath);
        DataInputStream datainputstream = new DataInputStream(inputstream);
        try {
            try {
                datainputstream.skip(sectionOffsets[5][levelIndex]);
                datainputstream.readUTF();
                game.imageIds = (short[]) readArray(datainputstream, 0, 2);
                String[] names = (String[]) readArray(datainputstream, 0, 0);
                int[] numbers = (int[]) readArray(datainputstream, 0, 1);
                game.sizes = new byte[12];
                datainputstream.readFully(game.sizes);
                // Five ints and an optional table of short pairs are read only to move past them.
                readArray(datainputstream, 5, 1);
                short pairCount;
                if ((pairCount = datainputstream.readShort()) > 0) {
                    readArray(datainputstream, pairCount * 2, 2);
                }
                for (int i = 0; i < 2; i++) {
                    // Two byte tables follow, each with a short length prefix.
                    game.cardImageIndex[i] = new byte[datainputstream.readShort()];
                    datainputstream.readFully(game.cardImageIndex[i]);
                }

                short tableCount;
                // Slot 0 holds the first string and int tables read above. The remaining tableCount
                // pairs follow in stream order.
                game.labels = new String[(tableCount = datainputstream.readShort()) + 1][];
                game.values = new int[tableCount + 1][];
                game.labels[0] = names;
                game.values[0] = numbers;
                for (int j = 0; j < tableCount; j++) {
                    game.labels[j + 1] = (String[]) readArray(datainputstream, 0, 0);
                    game.values[j + 1] = (int[]) readArray(datainputstream, 0, 1);
                }

                // columns is the length of each cloth row and rows the number of rows.
                byte columns = datainputstream.readByte();
                byte rows = datainputstream.readByte();
                game.cloth = new int[rows][];
                for (int k = 0; k < rows; k++) {
                    game.cloth[k] = (int[]) readArray(datainputstream, columns, 1);
                }

                // Derived sizes: with columns 8, rows 6, sizes[6] 10 and sizes[9] 2,
                // scores[8] is 8 * 10 + 6 * 2 = 92.
                game.scores[8] = (short) (columns * game.sizes[6] + rows * game.sizes[9]);
                game.scores[9] = (short) (rows * game.sizes[8] + columns * game.sizes[7]);
                // scores[10] and scores[11] keep the raw cloth size.
                game.scores[10] = (short) columns;
                game.scores[11] = (short) rows;
            } catch (Exception exception1) {
            }
            datainputstream.close();
            // Level 0 loads through the shared progress counter; other levels use their own.
            if (levelIndex == 0) {
                loadImagesProgress(game.imageIds, loadNow ? 3 : 1);
            } else {
                loadImages(game.imageIds, loadNow ? 3 : 1);
            }
        } catch (Exception _ex) {
        }
        return true;
    }

    /**
     * Loads sprite data from the resource file.
     *
     * @param spriteIndex - Sprite set index
     * @param sprites - Vector to store loaded sprites
     * @param loadNow - Load images immediately
     * @param sharedProgress - Load images with the shared progress counter
     * @return always true
     */
    final boolean loadSprites(int spriteIndex, Vector sprites, boolean loadNow, boolean sharedProgress) {
        // Clearing first gives back the old set's image counts before the new ones are added.
        clearSprites(sprites);
        InputStream inputstream = getClass().getResourceAsStream(dataPath);
        DataInputStream datainputstream = new DataInputStream(inputstream);
        short[] list = null;
        try {
            try {
                datainputstream.skip(sectionOffsets[4][spriteIndex]);
                list = (short[]) readArray(datainputstream, 0, 2);
                int[] frames = (int[]) readArray(datainputstream, 0, 1);
                // Both elements are added only after both reads succeed, so a failed read leaves
                // the vector empty.
                sprites.addElement(list);
                sprites.addElement(frames);
            } catch (Exception exception) {
            }
            datainputstream.close();
            // loadNow false (flags 1) only counts the images; they load at the next pass with bit
            // 1.
            if (!sharedProgress) {
                loadImages(list, loadNow ? 3 : 1);
            } else {
                loadImagesProgress(list, loadNow ? 3 : 1);
            }
        } catch (Exception _ex) {
        }
        return true;
    }

    /**
     * Loads or unloads images referenced by the given array.
     *
     * @param imageIds - Array of image indices
     * @param flags - Load/unload flags
     */
    final void loadImages(short imageIds[], int flags) {
        // Bit 0 of flags raises each listed count; otherwise each is lowered. Ids outside the
        // image range are skipped. Bit 1 runs the load pass.
        if (imageIds != null) {
            for (int j = 0; j < imageIds.length; j++) {
                short id;
                if ((id = imageIds[j]) < 0 || id >= images.length) {
                    continue;
                }
                if ((flags & 1) != 0) {
                    imageRefs[id]++;
                } else {
                    imageRefs[id]--;
                }
            }

        }
        if ((flags & 2) == 0) {
            return;
        }
        // The pass frees every image whose count is 0 or less and counts the ones still to load.
        int total = 0;
        for (int k = 0; k < imageRefs.length; k++) {
            if (imageRefs[k] <= 0) {
                images[k] = null;
                continue;
            }
            if (images[k] == null) {
                total++;
            }
        }

        if (total <= 0) {
            return;
        }
        // Progress shows only past the splash states. With 4 images to load it reads 10, then 32,
        // 55, 77 and 100.
        if (screenState > 1) {
            loadPercent = 10;
            repaintNow();
        }
        int imageCount = 0;
        try {
            InputStream inputstream = getClass().getResourceAsStream(imageDataPath);
            DataInputStream datainputstream = new DataInputStream(inputstream);
            // Image entries are stored in id order, each a short length followed by the bytes.
            // Needed entries are read whole, and others are skipped by the gap to the next offset,
            // so each offset gap must equal the entry's full size.
            datainputstream.skipBytes(sectionOffsets[3][0]);
            for (int l = 0; l < imageRefs.length; l++) {
                if (imageRefs[l] > 0 && images[l] == null) {
                    short length;
                    byte data[] = new byte[length = datainputstream.readShort()];
                    datainputstream.readFully(data);
                    images[l] = Image.createImage(data, 0, length);
                    imageCount++;
                    if (screenState > 1) {
                        loadPercent = (byte) (10 + (90 * imageCount) / total);
                        System.out.println("hereAdjust");
                        repaintNow();
                    }
                } else if (l + 1 < imageRefs.length) {
                    int skip = sectionOffsets[3][l + 1] - sectionOffsets[3][l];
                    datainputstream.skipBytes(skip);
                }
            }

            // -1 hides the overlay.
            if (loadPercent >= 0) {
                loadPercent = -1;
            }
            datainputstream.close();
        } catch (Exception _ex) {
        }
    }

    /**
     * Same as loadImages, except that progress uses the shared loadedImages and totalImages, and
     * nothing is loaded while totalImages is 0 or less.
     */
    final void loadImagesProgress(short imageIds[], int flags) {
        if (imageIds != null) {
            for (int j = 0; j < imageIds.length; j++) {
                short id;
                if ((id = imageIds[j]) < 0 || id >= images.length) {
                    continue;
                }
                if ((flags & 1) != 0) {
                    imageRefs[id]++;
                } else {
                    imageRefs[id]--;
                }
            }

        }
        if ((flags & 2) == 0) {
            return;
        }
        // Release images that are no longer referenced
        for (int k = 0; k < imageRefs.length; k++) {
            if (imageRefs[k] <= 0) {
                images[k] = null;
            }
        }

        if (totalImages <= 0) {
            return;
        }
        try {
            InputStream inputstream = getClass().getResourceAsStream(imageDataPath);
            DataInputStream datainputstream = new DataInputStream(inputstream);
            datainputstream.skipBytes(sectionOffsets[3][0]);
            for (int l = 0; l < imageRefs.length; l++) {
                if (imageRefs[l] > 0 && images[l] == null) {
                    short length;
                    byte data[] = new byte[length = datainputstream.readShort()];
                    datainputstream.readFully(data);
                    images[l] = Image.createImage(data, 0, length);
                    loadedImages++;
                    if (screenState > 1) {
                        loadPercent = (byte) (10 + (90 * loadedImages) / totalImages);
                        System.out.println(loadedImages + "mync");
                        System.out.println(totalImages + "mynCount");
                        System.out.println(loadPercent + "nLoadPecent");
                        repaintNow();
                    }
                } else if (l + 1 < imageRefs.length) {
                    int skip = sectionOffsets[3][l + 1] - sectionOffsets[3][l];
                    datainputstream.skipBytes(skip);
                }
            }

            if (loadPercent >= 0) {
                loadPercent = -1;
            }
            datainputstream.close();
        } catch (Exception _ex) {
        }
    }

    /**
     * Main game thread - handles screen state transitions.
     */
    public final void run() {
        // First splash: 9 waits of 500 ms, cut short by a key press (see keyPressed), then set 41
        // is loaded.
        frameTick = 10;
        while (frameTick > 0) {
            frameTick--;
            if (frameTick <= 0) {
                loadSprites(41, splashSprites, true, false);
                repaintNow();
                break;
            }
            sleep(500);
            repaintNow();
        }

        // Two more splashes follow, with 4 waits each; the third moves to state 1.
        frameTick = 5;
        while (frameTick > 0) {
            frameTick--;
            if (frameTick <= 0) {
                loadSprites(42, splashSprites, true, false);
                repaintNow();
                break;
            }
            sleep(500);
            repaintNow();
        }

        frameTick = 5;
        while (frameTick > 0) {
            frameTick--;
            if (frameTick <= 0) {
                loadSprites(1, splashSprites, true, false);
                screenState = 1;
                break;
            }
            sleep(500);
            repaintNow();
        }

        // Rules are wrapped once to the final width, and the raw text is dropped afterwards.
        rulesLines = wrapText(texts[3], screenWidth - 8);

        texts[3] = null;

        // The game gets the level count, or 0 when section 5 is empty.
        game = new MahjongGame(this, sectionOffsets[5] == null ? 0 : sectionOffsets[5].length);

        loadScores();

        askSound();
        repaintNow();

        // The cursor set, which supplies panels, arrows and loading markers, and the scene set
        // stay loaded; the splash set is released.
        loadSprites(2, cursorSprites, true, false);
        loadSprites(3, sceneSprites, true, false);
        clearSprites(splashSprites);

        game.playTune(0);
        // Intro: 150 ticks, 5 ms apart above 20 and 10 ms apart below, repainting each tick, then
        // the main menu.
        screenState = 111;
        frameTick = 150;
        while (frameTick > 0) {
            frameTick--;
            if (frameTick <= 0) {
                screenState = 10;
                repaintNow();
                sleep(200);
                break;
            }
            if (frameTick > 20) {
                sleep(5);
            } else if (frameTick > 0) {
                sleep(10);
            }
            repaintNow();
        }

        try {
            long last = System.currentTimeMillis();
            // Each pass handles the current state, then waits out the rest of 50 ms and advances
            // frameTick.
            while (!finished) {

                int k;

                if (paused) {
                    sleep(50);
                } else {
                    switch (screenState) {
                        default:
                            break;
                        case 4:
                            // On the score table only -6 leaves.
                            switch (k = pollKey()) {
                                case -6:
                                    clearSprites(scoreSprites);
                                    loadSprites(3, sceneSprites, true, false);
                                    selIndex = 0;
                                    game.playTune(0);
                                    screenState = 10;
                                    repaintNow();
                                    break;
                            }
                            break;
                        case 10: {
                            // The main menu popup cannot be cancelled, so handleAction gets an
                            // item index.
                            k = showPopupMenu(splitLines(texts[0]), 4, -1, screenHeight - 75, false);
                            handleAction(k, (byte) 0);
                            clearKeys();
                            break;
                        }
                        case 11: {
                            // The submenu can be cancelled, and its -1 goes back to the main menu.
                            k = showPopupMenu(splitLines(texts[9]), 2, -1, screenHeight - 70, true);
                            handleAction(k, (byte) 3);
                            clearKeys();
                            break;
                        }

                        case 101: {
                            handleKey(pollKey());
                            repaintNow();
                            break;
                        }

                        case 110: {
                            // Waits up to 12 polls, about 200 ms apart, for -5, -6 or -7. Anything
                            // but -6, including no key, starts play; -6 returns to the main menu.
                            int polls = 10;
                            clearKeys();
                            k = pollKey();
                            while ((k != -7 && k != -6 && k != -5) && polls >= 0) {
                                repaintNow();
                                polls--;
                                k = pollKey();
                                sleep(200);
                            }
                            if (k != -6) {
                                clearKeys();
                                clearSprites(buttonSprites);
                                clearSprites(characterSprites);
                                if (game.initialize()) {
                                    game.closePlayers();
                                    screenState = 100;
                                } else {
                                    openMessage(getLine(texts[4], 3), null);
                                }
                                break;
                            } else {
                                clearSprites(buttonSprites);
                                clearSprites(characterSprites);
                                loadSprites(3, sceneSprites, true, false);
                                selIndex = 0;
                                screenState = 10;
                                repaintNow();
                                break;
                            }

                        }

                        case 100:
                            // playState 1 runs stepTurn without keys. playState 2 passes the polled
                            // key to tick, and -9/-7 open the in-game menu.
                            if (game.playState == 1) {
                                // A true result from stepTurn or tick ends play and returns to the
                                // main menu.
                                if (game.stepTurn()) {
                                    loadSprites(3, sceneSprites, true, false);
                                    selIndex = 0;
                                    game.playTune(0);
                                    screenState = 10;
                                }
                                break;
                            }
                            if (game.playState == 2) {
                                k = pollKey();
                                if (game.tick(k)) {
                                    loadSprites(3, sceneSprites, true, false);
                                    selIndex = 0;
                                    game.playTune(0);
                                    screenState = 10;
                                } else {
                                    switch (k) {
                                        case -9:
                                        case -7:
                                            k = showPopupMenu(splitLines(texts[8]), 0, -1, -1, true);
                                            handleAction(k, (byte) 2);
                                            clearKeys();
                                            break;
                                    }
                                }
                            }
                            break;

                    }
                }
                long now;
                if ((now = System.currentTimeMillis()) - last < 50L) {
                    Thread.sleep(50L - (now - last));
                }
                last = System.currentTimeMillis();
                frameTick++;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Handles menu navigation and returns new selection index.
     *
     * @param currentIndex - Current selection
     * @param maxItems - Total number of items
     * @param keyCode - Key code
     * @param wrapFlags - 1 = left/right keys, 2 = up/down keys, 4 = wrap around
     * @return new selection index
     */
    static final int wrapSelection(int currentIndex, int maxItems, int keyCode, int wrapFlags) {
        // Down or right adds one and up or left subtracts one, each only when its axis bit is set.
        // At an end, bit 2 wraps; otherwise the index stays. 4 of 5 with down gives 0 under flags
        // 7 and 4 under flags 2.
        if (keyCode == -2 || keyCode == KEY_NUM8) {
            if ((wrapFlags & 2) != 0) {
                if (++currentIndex >= maxItems) {
                    if ((wrapFlags & 4) != 0) {
                        currentIndex = 0;
                    } else {
                        currentIndex--;
                    }
                }
            }
        } else if ((keyCode == -4 || keyCode == KEY_NUM6) && (wrapFlags & 1) != 0) {
            if (++currentIndex >= maxItems) {
                if ((wrapFlags & 4) != 0) {
                    currentIndex = 0;
                } else {
                    currentIndex--;
                }
            }
        }
        if (keyCode == -1 || keyCode == KEY_NUM2) {
            if ((wrapFlags & 2) == 0) {
                return currentIndex;
            }
            if (--currentIndex < 0) {
                if ((wrapFlags & 4) != 0) {
                    currentIndex = maxItems - 1;
                } else {
                    currentIndex++;
                }
            }
        } else if ((keyCode == -3 || keyCode == KEY_NUM4) && (wrapFlags & 1) != 0) {
            if (--currentIndex < 0) {
                if ((wrapFlags & 4) != 0) {
                    currentIndex = maxItems - 1;
                } else {
                    currentIndex++;
                }
            }
        }
        return currentIndex;
    }

    /**
     * Helper method for help and rules screens.
     */
    private void runPage(int pages, byte returnMode) {
        // Blocks the game thread. Up and down scroll through the pages positions without wrapping,
        // and -5, -6 or -8 restore returnMode and end the loop. selIndex is left at the last
        // position, so some callers reset it.
        boolean running = true;
        pageCount = (short) pages;
        selIndex = 0;

        frameTick = 0;
        repaintNow();
        int key;

        while (running) {
            if ((key = pollKey()) != 0) {
                selIndex = wrapSelection(selIndex, pages, key, 2);
                switch (key) {
                    case -5:
                    case -6:
                    case -8:
                        running = false;
                        screenState = returnMode;
                        clearKeys();
                        game.mode = 1;
                        break;
                }

                repaintNow();
            }

            frameTick++;
            sleep(50);
        }

    }

    /**
     * Sets color with RGB adjustment (brighten/darken).
     *
     * @param graphics - Graphics context
     * @param color - RGB color
     * @param delta - Adjustment value
     */
    final void setShade(Graphics graphics, int color, int delta) {
        // Adds delta to each channel and clamps it to 0..255. 0x808080 with +40 becomes 0xA8A8A8.
        // channels[0] is blue and channels[2] is red.
        int channels[] = new int[]{0, 0, 0};
        for (int c = 0; c < 3; c++) {
            channels[c] = color >> c * 8 & 0xff;
            channels[c] += delta;
            channels[c] = Math.min(255, Math.max(0, channels[c]));
        }

        graphics.setColor(channels[2], channels[1], channels[0]);
    }

    /**
     * Shows a selection dialog with text and optional menu items.
     *
     * @param text - Dialog text
     * @param flags - Display flags
     * @param timeout - Auto-close timeout (0 = no timeout)
     * @param items - Menu items (can be null)
     * @param spriteList - Icon sprites (can be null)
     * @return selected action or combined index
     */
    final int runSelectLoop(String text, int flags, int timeout, String[] items, int spriteList[]) {
        // The box is 8 px narrower than the screen, and the text is 8 px narrower still, less the
        // icon width. The minimum height is two rows, or the icon height when there is an icon.
        listWidth = (short) (screenWidth - 8);
        iconIds = spriteList;
        int textWidth = listWidth - 8;
        int textHeight = lineHeight * 2;

        if (iconIds != null) {
            short bounds[] = new short[]{0, 0, 0, 0};
            computeFrameBounds(0, 0, iconIds[0], bounds, -1);
            textWidth -= bounds[2] - bounds[0];
            textHeight = bounds[3] - bounds[1];
        }

        menuFlags = (byte) (flags);
        wrappedLines = wrapText(text, textWidth);

        listHeight = (short) Math.max((wrappedLines.length * lineHeight), textHeight);

        // Label bits add a row plus 8 px, and each choice adds a row.
        if ((menuFlags & 7) != 0) {
            listHeight += lineHeight + 8;
        }

        if (items != null) {
            extraLines = items;
            listHeight += items.length * lineHeight;
        }
        // Above screenHeight - 24 the box is capped and the overflow becomes scroll rows. 230 px
        // on a 204 px area at lineHeight 14 gives (230 - 204 + 24) / 14 = 3 rows and a height of
        // 180, plus 2 rows when labels show.
        if (listHeight > screenHeight - 24) {
            pageCount = (listHeight - screenHeight + 24) / lineHeight;
            listHeight = (short) (screenHeight - 24);
            if ((menuFlags & 7) != 0) {
                pageCount += 2;
            }
        } else {
            pageCount = 0;
        }

        int result = 0;
        selIndex = 0;
        subSelection = 0;

        // Slide-in animation
        int slideSpeed = 4;

        // Slides in from below with a growing step of 4, 8, 12 px. A box resting at y 100 passes
        // 200, 192, 180, 164, 144 and 120, then stops at 100.
        listY = (short) screenHeight;

        int targetY = screenHeight - listHeight - 4;

        while (listY > targetY) {
            listY -= slideSpeed;
            if (listY < targetY) {
                listY = (short) targetY;
            }
            slideSpeed += 4;
            repaintNow();
            sleep(10);
        }

        int elapsed = 0;
        clearKeys();

        while (result == 0) {
            int key;
            if ((key = pollKey()) != 0) {
                // With choices, up and down move the choice with wrap, and the scroll advances one
                // row whenever extraLines.length - subSelection is more than pageCount - selIndex;
                // it is not moved back here. Without choices, up and down scroll the text.
                if (extraLines != null) {
                    subSelection = (byte) wrapSelection(subSelection, extraLines.length, key, 6);
                    if (pageCount > 0) {
                        int bottom = extraLines.length - subSelection;
                        if (bottom > pageCount - selIndex) {
                            selIndex = selIndex + 1;
                        }
                    }
                } else if (pageCount > 0) {
                    selIndex = wrapSelection(selIndex, pageCount, key, 2);
                }

                // -6 or -8 give 2 when bit 1 is set, else 4 when bit 2 is set or no label bit is.
                // -7 or -5 give 4 when bit 2 is set or no label bit is, else 1 when bit 0 is. A
                // key matching no set bit leaves result 0, and the loop goes on.
                switch (key) {
                    case -8:
                    case -6:
                        if (((menuFlags & 7)) == 0) {
                            result = 4;
                        }
                        if ((menuFlags & 2) == 2) {
                            result = 2;
                            break;
                        }
                        if (((menuFlags & 4) == 4)) {
                            result = 4;
                        }
                        break;

                    case -7:
                    case -5:
                        if (((menuFlags & 7)) == 0) {
                            result = 4;
                        }
                        if ((menuFlags & 1) == 1) {
                            result = 1;
                        }
                        if (((menuFlags & 4) == 4)) {
                            result = 4;
                        }
                        break;
                }
            }

            repaintNow();
            sleep(50);
            elapsed++;
            frameTick++;

            // The timeout counts 50 ms passes and closes only dialogs with bit 2 set or flags 0,
            // with result 1.
            if (timeout > 0 && elapsed > timeout && ((menuFlags & 4) == 4 || menuFlags == 0)) {
                result = 1;
            }
        }

        clearKeys();
        iconIds = null;
        if (extraLines != null) {
            // The choice goes in bits 8 and up: choice 2 closed with 1 returns 0x201.
            result |= subSelection << 8;
        }
        wrappedLines = null;
        extraLines = null;
        if ((flags & 8) != 0) {
            game.mode = 1;
            repaintNow();
        }
        return result;
    }

    protected final void showNotify() {
        // game is null until run creates it.
        paused = false;
        if (game != null) {
            game.mode = 1;
        }
    }

    final void sleep(int ms) {
        // An interruption just ends the wait early.
        try {
            Thread.sleep(ms);
        } catch (Exception _ex) {
        }
    }

    /**
     * Wraps text to fit within maxWidth pixels.
     *
     * @param text - Text to wrap
     * @param maxWidth - Maximum width
     * @return array of wrapped lines
     */
    final String[] wrapText(String text, int maxWidth) {
        // Wraps per character: a line breaks before the character that would make it wider than
        // maxWidth, and each newline ends a line, so empty lines are kept. A final empty line is
        // dropped, so "ab\n" gives one line. A character wider than maxWidth at the start yields
        // an empty first line.
        Vector vector = new Vector();
        int length = text.length();
        String line = "";

        for (int k = 0; k < length; k++) {
            char ch ;
            if ((ch = text.charAt(k)) == '\n') {
                vector.addElement(line);
                line = "";
            } else {
                if (font.stringWidth(line + ch) > maxWidth) {
                    vector.addElement(line);
                    line = "" + ch;
                } else {
                    line = line + ch;
                }
            }
        }

        if (line.length() > 0) {
            vector.addElement(line);
        }

        String[] lines = new String[vector.size()];
        for (int l = 0; l < vector.size(); l++) {
            lines[l] = (String) vector.elementAt(l);
        }

        vector.removeAllElements();
        return lines;
    }

    /**
     * Splits text into lines based on newline characters.
     *
     * @param text - Text to split
     * @return array of lines
     */
    final String[] splitLines(String text) {
        // Splits on newlines while one is found past position 0. "a\nb" gives "a" and "b", but
        // once the rest starts with a newline it is kept whole, so "a\n\nb" gives "a" and "\nb".
        Vector vector = new Vector();

        int newline;
        while ((newline = text.indexOf('\n')) > 0) {
            vector.addElement(text.substring(0, newline));
            text = text.substring(newline + 1);
        }
        vector.addElement(text);
        String lines[] = new String[vector.size()];
        for (int l = 0; l < vector.size(); l++) {
            lines[l] = (String) vector.elementAt(l);
        }

        vector.removeAllElements();
        return lines;
    }

    /**
     * Forces immediate repaint and services repaint queue.
     */
    final void repaintNow() {
        // serviceRepaints waits until the pending paint has run, so the screen matches the fields
        // before the caller goes on.
        repaint();
        serviceRepaints();
    }

    /**
     * Saves the high score table to persistent storage.
     */
    final void saveScores() {
        // Writes the same layout loadScores reads, then deletes the store and recreates it with
        // this one record. Errors are dropped; a missing store on the first save only skips the
        // delete.
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            try {
                dataoutputstream.writeUTF(playerName);
                for (int i = 0; i < 10; i++) {
                    dataoutputstream.writeUTF(playerNames[i]);
                    dataoutputstream.writeInt(scores[i]);
                }

                RecordStore.deleteRecordStore(recordName);
            } catch (Exception exception) {
            }
            dataoutputstream.close();

            byte record[] = bytearrayoutputstream.toByteArray();
            RecordStore recordstore = RecordStore.openRecordStore(recordName, true);
            recordstore.addRecord(record, 0, record.length);
            recordstore.closeRecordStore();
        } catch (Exception _ex) {
        }
    }


}
