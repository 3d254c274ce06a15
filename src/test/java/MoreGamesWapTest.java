import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** With MoreGames_Impl "wap" the ninth item asks, then hands the URI to the phone and exits. */
public class MoreGamesWapTest extends GameHarness {
    @Test
    public void confirmThenPlatformRequestAndExit() {
        toMainMenu();
        // The URI comes from this class's own JAD.
        assertEquals("http://localhost/games", GameCanvas2.moreGamesUri);
        choose(8);
        assertSame(screen.closeConfirm, screen.currentItem);
        press(action(Canvas.RIGHT));
        // Yes hands the URI over and ends the loop, so pressToEnd waits on the loop's thread.
        pressToEnd(action(Canvas.FIRE));
        assertFalse(GameCanvas2.running);
    }
}
