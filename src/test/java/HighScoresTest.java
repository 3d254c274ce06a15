/*
 * Writes one entry each into tables 1 and 10 before the menus open. It then checks that the
 * single-player list shows table 1, and that the ranking screen starts on table 9 and moves to
 * table 10 with RIGHT.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The high-score screens read the tables of each mode and round count. */
public class HighScoresTest extends GameHarness {
    /**
     * Saves a one-entry list as the given table through saveTopTen; OptionsTest calls it as well.
     */
    static void store(int table, String name, int score) {
        ScoreEntry entry = new ScoreEntry(name);
        entry.score = score;
        Vector entries = new Vector();
        entries.addElement(entry);
        GameCanvas2.saveTopTen(entries, table);
    }

    @Test
    public void singlePlayerTableAndTwoPlayerTablesByRounds() {
        store(1, "Ann", 500);
        store(10, "Cy", 250);
        toMainMenu();
        choose(4);
        press(action(Canvas.FIRE));
        assertSame(screen.singleScoresMenu, screen.currentItem);
        assertTrue(screen.singleScoresMenu.labels[0].replace('~', ' ').startsWith(" 1. Ann 500 pts"));

        press(RIGHT_SOFT);
        choose(1);
        assertSame(screen.rankingMenu, screen.currentItem);
        assertEquals(9, screen.scoreTable);
        // Nothing was stored in table 9, so its list line is empty.
        assertEquals("", screen.rankingMenu.labels[1]);
        press(action(Canvas.RIGHT));
        assertEquals(10, screen.scoreTable);
        assertEquals(4, screen.rankingMenu.currentIndex[0]);
        assertTrue(screen.rankingMenu.labels[1].replace('~', ' ').startsWith(" 1. Cy 250 pts"));
    }
}
