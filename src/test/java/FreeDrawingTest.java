/*
 * Walks through the free drawing board, checking the static counters in PictoCanvas after each
 * step. Holding a key moves the cursor, and key 5 starts and ends strokes. The test then picks a
 * tool and a pen size from the menus and draws a stroke with them. It saves the sketch, clears the
 * board, loads the sketch back and leaves through the save-or-quit menu, with each step relying on
 * the state the one before left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Move, draw, undo, change tool and colour, pick from Tools and Menu, save, load, exit. */
public class FreeDrawingTest extends GameHarness {
    @Test
    public void drawUndoToolsSaveLoadAndExit() throws Exception {
        toMainMenu();
        choose(3);
        assertSame(screen.boardScreen, screen.currentItem);
        // Holding 6 for half a second must move the cursor more than two pixels from where it
        // started.
        int x = PictoCanvas.cursorX;
        hold('6', 500);
        assertTrue(PictoCanvas.cursorX > x + 2);
        // Key 5, a held 2 and key 5 again draw one stroke, which leaves pointCount at 3.
        press('5');
        hold('2', 300);
        press('5');
        assertEquals(3, PictoCanvas.pointCount);
        press('5');
        hold('6', 300);
        hold('2', 300);
        // Pressing 0 while a stroke is open cancels it, so the count stays at 3.
        press('0');
        assertEquals("a cancelled stroke leaves no entry", 3, PictoCanvas.pointCount);
        // After these keys the board is empty again, with tool 2 and colour 0 selected.
        press('0', '#', '*');
        assertEquals(0, PictoCanvas.pointCount);
        assertEquals(2, PictoCanvas.toolMode);
        assertEquals(0, PictoCanvas.selectedColor);

        press(LEFT_SOFT);
        assertSame(screen.toolsMenu, screen.currentItem);
        int right = action(Canvas.RIGHT);
        // Four steps right in the tools menu, then FIRE, select tool 5.
        press(right, right, right, right, action(Canvas.FIRE));
        assertEquals(5, PictoCanvas.toolMode);
        press(RIGHT_SOFT);
        choose(3);
        // Three steps right in the pen row select size index 4, which gives a pen size of 9, and
        // the next stroke stores 9 as its first brush value.
        press(right, right, right, action(Canvas.FIRE));
        assertEquals(4, PictoCanvas.penSizeIndex);
        assertEquals(9, PictoCanvas.penSize);
        press(RIGHT_SOFT, '5');
        hold('3', 300);
        press('5');
        assertEquals(1, PictoCanvas.pointCount);
        assertEquals(9, PictoCanvas.brushes[0]);

        press(RIGHT_SOFT);
        choose(1);
        press(action(Canvas.FIRE), LEFT_SOFT);
        // Saving names the first sketch "Sketch 0" in row 0 and writes 1 as the first short of
        // "picto_picts".
        assertEquals("Sketch 0", GameCanvas2.readRow(0));
        assertEquals(1, record("picto_picts").readShort());
        // The board is cleared after the save, so the load that follows must bring back its single
        // point.
        press(RIGHT_SOFT, RIGHT_SOFT, '0');
        assertEquals(0, PictoCanvas.pointCount);
        press(RIGHT_SOFT);
        choose(0);
        press(action(Canvas.FIRE));
        assertSame(screen.boardScreen, screen.currentItem);
        assertEquals(1, PictoCanvas.pointCount);

        press('5');
        hold('9', 300);
        press('5', RIGHT_SOFT);
        choose(7);
        assertSame(screen.saveOrQuitMenu, screen.currentItem);
        choose(1);
        assertSame(screen.mainMenu, screen.currentItem);
        // Quitting without saving returns to the main menu and sets gameMode to -1.
        assertEquals(-1, GameCanvas2.gameMode);
    }
}
