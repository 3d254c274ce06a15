/*
 * Replaces the harness's start-up wait with one that samples the back buffer every 20 ms until the
 * game runs. It records whether the logo colour, the splash colours at two fixed points and the
 * progress panel ever appeared. The test then checks those flags, the first language list and the
 * English default string. It also reads the fresh "rspicto" record, whose first int is -1 and
 * whose name is still empty.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The first start shows the logo, the splash and the progress panel, then the languages. */
public class StartUpTest extends GameHarness {
    static boolean logoShown;
    static boolean splashShown;
    static boolean progressShown;

    /**
     * Declaring startGame here hides GameHarness.startGame, so JUnit runs only this one, and it
     * must set screen and settle by itself.
     */
    @BeforeClass
    public static void startGame() {
        int[] pixels = new int[176 * 220];
        long end = System.currentTimeMillis() + 30000L;
        while (!GameCanvas2.running && System.currentTimeMillis() < end) {
            Image buffer = GameCanvas2.backBuffer;
            if (buffer != null) {
                // Each pass copies the whole 176 x 220 frame, the host's screen size, into pixels.
                buffer.getRGB(pixels, 0, 176, 0, 0, 176, 220);
                for (int rgb : pixels) logoShown |= (rgb & 0xffffff) == 0x2e7d32;
                // Index 176 * y + x is the pixel at (x, y), so the two samples are (2, 2) and
                // (120, 160).
                splashShown |= (pixels[176 * 2 + 2] & 0xffffff) == 0x618549 && (pixels[176 * 160 + 120] & 0xffffff) == 0xdef4de;
            }
            // The progress panel counts as shown once targetValue is positive while idle is false.
            progressShown |= GameCanvas2.targetValue > 0 && !GameCanvas2.idle;
            sleep(20);
        }
        screen = GameCanvas2.gameScreen;
        settle();
    }

    @Test
    public void firstStartShowsLogoSplashProgressThenTheLanguageList() throws Exception {
        assertTrue("logo", logoShown);
        assertTrue("splash", splashShown);
        assertTrue("progress panel", progressShown);
        assertSame(screen.firstLanguageMenu, screen.currentItem);
        assertArrayEquals(new String[] {"English", "Français", "Italiano", "Deutsch", "Español"}, screen.firstLanguageMenu.labels);
        assertEquals("A drawing and guessing game", GameCanvas2.strings[0]);
        DataInputStream state = record("rspicto");
        assertEquals(-1, state.readInt());
        // After the leading -1 int, 4 + 4 + 8 + 3 bytes are skipped to reach the stored name.
        state.skipBytes(4 + 4 + 8 + 3);
        assertEquals("no default name before the language strings are loaded", "", state.readUTF());
    }
}
