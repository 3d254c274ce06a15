import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The right soft key on the main menu asks first; yes ends the run loop and the MIDlet. */
public class ExitTest extends GameHarness {
    @Test
    public void asksThenEnds() {
        toMainMenu();
        press(RIGHT_SOFT);
        assertSame(screen.closeConfirm, screen.currentItem);
        // FIRE answers the highlighted No and returns to the main menu.
        press(action(Canvas.FIRE));
        assertSame(screen.mainMenu, screen.currentItem);

        // RIGHT moves to Yes. FIRE then stops the loop, so nothing paints again and hold would
        // time out.
        press(RIGHT_SOFT, action(Canvas.RIGHT));
        pressToEnd(action(Canvas.FIRE));
        assertFalse(GameCanvas2.running);
    }
}
