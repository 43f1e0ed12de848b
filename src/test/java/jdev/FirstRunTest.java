/*
 * Covers a first run with empty record stores: continue with nothing saved, and the setup that a
 * first new game draws. The @Before method waits on the main menu. The second test shows that a
 * later new game keeps the characters and options from the previous setup.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** A first run, with empty record stores. */
public class FirstRunTest {

    @Before
    public void onMainMenu() {
        start();
        waitForMenu(10);
    }

    @Test
    public void continueWithNothingSavedSaysSo() {
        menu(1);
        waitForMenu(11);
        press(DOWN);
        // The second submenu item finds nothing saved, shows text(4, 3) and goes back to the main
        // menu with its scene sprites.
        press(SELECT);
        awaitDialog();
        assertEquals(text(4, 3), String.join("", dialog()));
        press(SELECT);
        waitForMenu(10);
        assertFalse(((Vector) get(canvas(), "sceneSprites")).isEmpty());
    }

    @Test
    public void newGameDrawsASetupOnTheFirstRunThenReusesTheLastOne() {
        menu(0);
        waitFor("the match screen", () -> state() == 110);
        MahjongGame g = game();
        // The four seats get four different characters, and the options start as shown.
        assertEquals(4, new HashSet<>(Arrays.asList(g.playerCharacter, g.seat1Character, g.seat2Character, g.seat3Character)).size());
        assertEquals("[true, true, true, true, true, false]", Arrays.toString(options(g)));
        waitFor("the table", () -> state() == 100);
        GameTest.quitFromInGameMenu();

        // Toggling rows 0 and 5 gives a setup that differs from the first one, so matching it
        // below shows it was reused.
        g = toTable(0, 5);
        String last = Arrays.asList(g.playerCharacter, g.seat1Character, g.seat2Character, g.seat3Character) + Arrays.toString(options(g));
        GameTest.quitFromInGameMenu();
        menu(0);
        waitFor("the match screen", () -> state() == 110);
        assertEquals(last, Arrays.asList(g.playerCharacter, g.seat1Character, g.seat2Character, g.seat3Character) + Arrays.toString(options(g)));
        assertEquals("[false, true, true, true, true, true]", Arrays.toString(options(g)));
        waitFor("the table", () -> state() == 100);
        GameTest.quitFromInGameMenu();
    }
}
