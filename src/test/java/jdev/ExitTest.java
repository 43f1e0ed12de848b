package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {

    /** The menu's exit saves the score table and ends the MIDlet. */
    @Test
    public void exitSavesScoresAndEndsTheMidlet() throws Exception {
        start();
        menu(6);
        waitFor("the MIDlet to end", () -> CatMID.instance == null);
        RecordStore scores = RecordStore.openRecordStore("score", false);
        assertEquals(1, scores.getNumRecords());
        scores.closeRecordStore();
    }
}
