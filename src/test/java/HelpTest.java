/*
 * Opens each of the four help pages from the help menu in turn and compares the shown text with
 * its language string. Where a page can scroll, one step down and one step back up check the
 * scroll position, and at least one page must turn out to scroll.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The four help pages show their text and scroll it where it is longer than the screen. */
public class HelpTest extends GameHarness {
    @Test
    public void fourPagesThatScroll() {
        toMainMenu();
        choose(6);
        assertSame(screen.helpMenu, screen.currentItem);
        int[] texts = {85, 83, 84, 86};
        int scrolled = 0;
        for (int text : texts) {
            choose(1);
            assertEquals(GameCanvas2.strings[text], screen.currentItem.labels[0].replace('~', ' '));
            if (screen.maxScroll > 0) {
                press(action(Canvas.DOWN));
                // One DOWN press moves by scrollStep but never past maxScroll.
                assertEquals(Math.min(screen.scrollStep, screen.maxScroll), screen.scrollSteps);
                press(action(Canvas.UP));
                assertEquals(0, screen.scrollSteps);
                scrolled++;
            }
            press(RIGHT_SOFT);
        }
        assertTrue(scrolled > 0);
    }
}
