/*
 * Changes sound and vibration on the options screen and reads both back from "rspicto". state()
 * skips the record's first 20 bytes to reach the two flags. The test then switches the language to
 * German through the language menu. A reset follows, which empties table 1, restores the default
 * player name in the new language and turns sound back on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Sound, vibration, language and reset, all kept in "rspicto". */
public class OptionsTest extends GameHarness {
    static DataInputStream state() throws Exception {
        DataInputStream in = record("rspicto");
        in.skipBytes(20);
        return in;
    }

    @Test
    public void togglesLanguageAndReset() throws Exception {
        toMainMenu();
        // A changed name and a stored score give the reset something to undo.
        GameCanvas2.playerNames[0] = "Zed";
        HighScoresTest.store(1, "Ann", 500);
        choose(5);
        assertSame(screen.gameOptions, screen.currentItem);
        press(action(Canvas.RIGHT));
        assertFalse(GameCanvas2.soundOn);
        // DOWN moves to the vibration row and LEFT turns it off, just as RIGHT on the first row
        // turned sound off.
        press(action(Canvas.DOWN), action(Canvas.LEFT));
        assertFalse(GameCanvas2.vibrationOn);
        DataInputStream saved = state();
        assertFalse(saved.readBoolean());
        assertFalse(saved.readBoolean());

        choose(1);
        assertSame(screen.languageMenu, screen.currentItem);
        // Row 3 of the language menu sets language 3, and choosing it returns to the options
        // screen.
        choose(3);
        assertEquals(3, GameCanvas2.language);
        assertEquals("Beenden", GameCanvas2.strings[12]);
        assertSame(screen.gameOptions, screen.currentItem);

        choose(3);
        yes();
        assertEquals(0, GameCanvas2.loadTopTen(1).size());
        assertEquals("Spieler 1", GameCanvas2.playerNames[0]);
        assertTrue(GameCanvas2.soundOn);
        assertTrue(state().readBoolean());
    }
}
