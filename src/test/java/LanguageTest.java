/*
 * Picks the second entry of the first-run language list and checks that the strings, the key rows
 * and the picture words switch to French. It also checks that the choice is saved as the first int
 * of "rspicto" and that the tutorial comes next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Picking a language switches the strings, the key map and the picture words, and keeps it. */
public class LanguageTest extends GameHarness {
    @Test
    public void frenchFromTheFirstRunList() throws Exception {
        press(action(Canvas.DOWN), LEFT_SOFT);
        assertEquals(1, GameCanvas2.language);
        assertEquals("Quitter", GameCanvas2.strings[12]);
        // Key 2's row ends with the digit itself after its letters; typeWord in the harness leaves
        // that last entry out.
        assertEquals("abcàâç2", new String(GameCanvas2.keyChars[1]));
        assertEquals("MAISON", GameCanvas2.pictureBoard.loadPictureText(0, false));
        assertEquals(1, record("rspicto").readInt());
        assertSame(screen.tutorialPage, screen.currentItem);
        assertEquals(GameCanvas2.strings[71], screen.currentItem.title.replace('~', ' '));
    }
}
