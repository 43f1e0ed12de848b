package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest {

    /** Splash screens, the sound prompt answered yes, the intro, then the main menu. */
    @Test
    public void splashSoundPromptIntroAndMenu() throws Exception {
        boot();
        List<Integer> seen = new ArrayList<>();
        waitFor("the sound prompt", () -> {
            if (canvas() != null && !seen.contains(state())) {
                seen.add(state());
            }
            return canvas() != null && (Boolean) get(canvas(), "soundPrompt");
        });
        answerSoundPrompt(RIGHT_SOFT);
        waitFor("the main menu", () -> {
            if (!seen.contains(state())) {
                seen.add(state());
            }
            return state() == 10 && get(canvas(), "popupItems") != null;
        });
        assertEquals("[0, 1, 111, 10]", seen.toString());
        assertTrue(game().soundOn);
        assertEquals(7, ((String[]) get(canvas(), "popupItems")).length);
        // The data files' arrays are read whole from a stream that hands out a byte a read.
        InputStream trickle = new ByteArrayInputStream(new byte[]{0, 3, 7, 8, 9}) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        assertArrayEquals(new byte[]{7, 8, 9}, (byte[]) canvas().readArray(new DataInputStream(trickle), 0, 3));
    }
}
