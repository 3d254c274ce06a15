/*
 * Walks the tutorial from the main menu: each page is checked by stage and title, board stages are
 * passed by drawing with a held key, and accepting the end page opens the free-drawing board with
 * the rectangle kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The tutorial pages, with a stroke, a diagonal and a rectangle drawn on the board. */
public class TutorialTest extends GameHarness {
    /**
     * The title must be string 71 plus the stage, read with '~' as spaces; stage 2 expects string
     * 73.
     */
    static void page(int stage) {
        assertSame(screen.tutorialPage, screen.currentItem);
        assertEquals(stage, GameCanvas2.stage);
        assertEquals(GameCanvas2.strings[71 + stage], screen.currentItem.title.replace('~', ' '));
    }

    static void drawOnBoard(int key) {
        press(action(Canvas.FIRE));
        assertSame(screen.boardScreen, screen.currentItem);
        press('5');
        hold(key, 400);
        press('5');
    }

    @Test
    public void pagesAdvanceWhenTheBoardStagesAreDrawn() {
        press(LEFT_SOFT);
        assertEquals(4, GameCanvas2.gameMode);
        page(0);
        press(action(Canvas.FIRE));
        page(1);
        drawOnBoard('6');
        page(2);
        drawOnBoard('3');
        page(3);
        press(action(Canvas.FIRE));
        page(4);
        drawOnBoard('3');
        assertEquals(5, PictoCanvas.toolMode);
        assertSame(screen.tutorialEnd, screen.currentItem);
        PictoCanvas board = GameCanvas2.pictureBoard;
        int tutorialHeight = board.height;
        int bottom = PictoCanvas.ys2[0];
        yes();
        assertSame(screen.boardScreen, screen.currentItem);
        assertEquals(3, GameCanvas2.gameMode);
        assertTrue(GameCanvas2.puzzleActive && GameCanvas2.pictureBoard.dirty);
        assertEquals("the rectangle is kept on the free-drawing board", 1, PictoCanvas.pointCount);
        // The kept rectangle's bottom is rescaled by the height ratio with integer division: a
        // bottom of 100 drawn at height 200 becomes 150 on a board 300 high.
        assertEquals(bottom * board.height / tutorialHeight, PictoCanvas.ys2[0]);
    }
}
