/*
 * Checks two stores kept in the game's static state: the top-ten table, by ending games with a
 * forced score and reloading table 1, and the drawing slots, by filling PictoCanvas's point
 * arrays, saving them to slots and loading them back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The top-ten tables and the saved drawing slots. */
public class StoreRulesTest extends GameHarness {
    @BeforeClass
    public static void toMain() {
        toMainMenu();
    }

    /**
     * Overwrites the first ranked entry's score mid-game so the game ends with exactly the given
     * score; returns whether the game-over menu's first label, with '~' read as spaces, contains
     * string 109.
     */
    static boolean gameOverWith(int score) {
        choose(0);
        press(LEFT_SOFT, LEFT_SOFT);
        ((ScoreEntry) GameCanvas2.rankedEntries.elementAt(0)).score = score;
        press(RIGHT_SOFT);
        choose(3);
        yes();
        assertSame(screen.gameOverMenu, screen.currentItem);
        boolean placed = screen.gameOverMenu.labels[0].replace('~', ' ').contains(GameCanvas2.strings[109]);
        press(LEFT_SOFT);
        return placed;
    }

    @Test
    public void scoreIsInsertedInOrderTableKeepsTenAndRefusesALowerScoreWhenFull() {
        fillTable(1, 1000);
        // A full table takes 450 at index 6, still holds ten entries and ends at 200; 50 is below
        // that last entry, so it is not placed and 200 stays last.
        assertTrue(gameOverWith(450));
        Vector table = GameCanvas2.loadTopTen(1);
        assertEquals(10, table.size());
        assertEquals("Player 1", ((ScoreEntry) table.elementAt(6)).label);
        assertEquals(450, ((ScoreEntry) table.elementAt(6)).score);
        assertEquals(200, ((ScoreEntry) table.elementAt(9)).score);

        assertFalse(gameOverWith(50));
        table = GameCanvas2.loadTopTen(1);
        assertEquals(10, table.size());
        assertEquals(200, ((ScoreEntry) table.elementAt(9)).score);
    }

    static final int[][] FIRST = {{-1, -1, -1, -1, 3, 3, 7}, {10, 300, 20, 40, 3, 3, 7}, {-1, -1, -1, -1, 3, 3, 7}, {50, 0, 60, 0, 2, 1, 2}};
    static final int[][] SECOND = {{5, 150, 6, 110, 5, 9, 4}};

    /**
     * Fills the parallel PictoCanvas arrays in the column order x1, x2, y1, y2, type, brush,
     * colour and sets pointCount to the row count.
     */
    static void setPoints(int[][] points) {
        for (int i = 0; i < points.length; i++) {
            PictoCanvas.xs1[i] = points[i][0];
            PictoCanvas.xs2[i] = points[i][1];
            PictoCanvas.ys1[i] = points[i][2];
            PictoCanvas.ys2[i] = points[i][3];
            PictoCanvas.types[i] = points[i][4];
            PictoCanvas.brushes[i] = points[i][5];
            PictoCanvas.colors[i] = points[i][6];
        }
        PictoCanvas.pointCount = points.length;
    }

    /**
     * Both pointCount and savedCount must equal the row count; rows are compared as text so a
     * failure shows the whole row.
     */
    static void assertPoints(int[][] points) {
        assertEquals(points.length, PictoCanvas.pointCount);
        assertEquals(points.length, PictoCanvas.savedCount);
        for (int i = 0; i < points.length; i++) {
            int[] read = {PictoCanvas.xs1[i], PictoCanvas.xs2[i], PictoCanvas.ys1[i], PictoCanvas.ys2[i], PictoCanvas.types[i],
                    PictoCanvas.brushes[i], PictoCanvas.colors[i]};
            assertEquals(java.util.Arrays.toString(points[i]), java.util.Arrays.toString(read));
        }
    }

    @Test
    public void savedSlotsReadBackAsTheSamePoints() {
        PictoCanvas board = GameCanvas2.pictureBoard;
        // Slot 0 is expected to fail before any save, yet to load with no points once slots 1 and
        // 3 hold data.
        assertFalse(board.loadPicture(0));
        board.replayTo(0);
        setPoints(FIRST);
        assertTrue(PictoCanvas.saveRecords(1));
        setPoints(SECOND);
        assertTrue(PictoCanvas.saveRecords(3));
        assertTrue(board.loadPicture(1));
        assertPoints(FIRST);
        assertTrue(board.loadPicture(3));
        assertPoints(SECOND);
        assertTrue(board.loadPicture(0));
        assertEquals(0, PictoCanvas.pointCount);
    }
}
