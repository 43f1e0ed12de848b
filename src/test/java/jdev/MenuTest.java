/*
 * Moves through the main menu with keys: the seven items wrap around, sound toggles, the score
 * table, rules and help pages, and the setup screen. Each test waits on the main menu first and
 * returns to it. menu(n) moves the cursor to an item and selects it.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The main menu's items; each test starts and ends on the main menu. */
public class MenuTest {

    @Before
    public void onMainMenu() {
        start();
        waitForMenu(10);
    }

    @Test
    public void downAndUpMoveThroughTheSevenItemsAndWrap() {
        int first = selected();
        for (int i = 1; i <= 7; i++) {
            press(DOWN);
            // Modulo 7 follows the wrap: seven DOWNs come back to the first item, and one UP from
            // there lands on first + 6.
            assertEquals((first + i) % 7, selected());
        }
        press(UP);
        assertEquals((first + 6) % 7, selected());
    }

    @Test
    public void soundItemTogglesSound() {
        boolean before = game().soundOn;
        menu(3);
        // Selecting the sound item flips soundOn and returns to the main menu; selecting it again
        // flips it back.
        waitFor("sound toggled", () -> game().soundOn != before);
        waitForMenu(10);
        menu(3);
        waitFor("sound toggled back", () -> game().soundOn == before);
    }

    @Test
    public void scoreTableAndBack() {
        menu(2);
        waitFor("the score table", () -> state() == 4);
        press(LEFT_SOFT);
        waitForMenu(10);
    }

    @Test
    public void rulesPageScrollsAndHelpPageShows() {
        menu(4);
        waitFor("the rules page", () -> state() == 2);
        assertTrue((Integer) get(canvas(), "pageCount") > 0);
        press(DOWN);
        press(DOWN);
        // On the rules page, selIndex counts the page: two DOWNs reach 2 and one UP goes back to
        // 1.
        assertEquals(2, selected());
        press(UP);
        assertEquals(1, selected());
        press(LEFT_SOFT);
        waitForMenu(10);
        menu(5);
        waitFor("the help page", () -> state() == 3);
        press(LEFT_SOFT);
        waitForMenu(10);
    }

    @Test
    public void setupScreenTogglesOptionsAndMovesBetweenCharacters() {
        menu(1);
        waitForMenu(11);
        press(SELECT);
        waitFor("the setup screen", () -> state() == 101);
        MahjongGame g = game();
        boolean[] before = options(g);
        // Select flips each of the six option rows and DOWN moves on, leaving the cursor at index
        // 6.
        for (int row = 0; row < 6; row++) {
            press(SELECT);
            press(DOWN);
        }
        boolean[] after = options(g);
        for (int row = 0; row < 6; row++) {
            assertEquals("option " + row, !before[row], after[row]);
        }
        assertEquals(6, canvas().menuIndex);
        press(RIGHT);
        press(RIGHT);
        assertEquals(8, canvas().menuIndex);
        // 8 → 7 → 6, then LEFT wraps from 6 to 11.
        press(LEFT);
        press(LEFT);
        press(LEFT);
        assertEquals(11, canvas().menuIndex);
        press(LEFT_SOFT);
        waitForMenu(10);
    }
}
