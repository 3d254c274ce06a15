/*
 * Opens the pause menu during a single-player guess round and checks that the board stops
 * redrawing and timeSpent holds still. Resuming marks the board for redraw and restarts the clock.
 * Hiding and then showing the canvas brings the pause menu back, and quitting from it asks first
 * and ends on the game-over menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The pause menu stops board and clock, resume continues them, quit asks first. */
public class PauseTest extends GameHarness {
    @Test
    public void pauseResumeHideAndQuit() {
        toMainMenu();
        choose(0);
        press(LEFT_SOFT, LEFT_SOFT, RIGHT_SOFT);
        assertSame(screen.pauseMenu, screen.currentItem);
        assertFalse(GameCanvas2.pictureBoard.dirty);
        // With the menu open, half a second must pass without timeSpent changing.
        final long spent = screen.timeSpent;
        sleep(500);
        assertEquals(spent, screen.timeSpent);

        press(action(Canvas.FIRE));
        assertSame(screen.guessScreen, screen.currentItem);
        assertTrue(GameCanvas2.pictureBoard.dirty);
        waitFor("the clock to run again", new Condition() {
            public boolean holds() {
                return screen.timeSpent > spent;
            }
        });

        // hideNotify and showNotify are called directly, as the platform calls them when the
        // canvas leaves and regains the screen, and no key is pressed, so the test polls for the
        // pause menu.
        PictoMIDlet.game.hideNotify();
        PictoMIDlet.game.showNotify();
        waitFor("the pause menu", new Condition() {
            public boolean holds() {
                return screen.currentItem == screen.pauseMenu;
            }
        });
        // waitFor only sees the menu become current, while settle waits until it is drawn and
        // takes keys.
        settle();
        choose(3);
        assertSame(screen.quitGameConfirm, screen.currentItem);
        yes();
        assertSame(screen.gameOverMenu, screen.currentItem);
    }
}
