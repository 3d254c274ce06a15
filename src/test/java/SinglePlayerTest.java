/*
 * Plays a single-player game from the setup screen. The guess screen replays a bundled picture,
 * which the test hurries to its end. A correct typed answer scores between 1 and 200 points, and
 * the next round ends on the strings[102] summary with one life fewer and the same score. Quitting
 * puts that score at the top of table 1 and shows strings[109] on the game-over menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A named player guesses replayed pictures; the score goes into high-score table 1. */
public class SinglePlayerTest extends GameHarness {
    @Test
    public void correctThenWrongGuessThenGameOverRecordsTheScore() {
        toMainMenu();
        choose(0);
        assertEquals("Player 1", screen.options[0].text);
        press(LEFT_SOFT, LEFT_SOFT);
        assertSame(screen.guessScreen, screen.currentItem);
        assertTrue(GameCanvas2.pictureBoard.playingBack && PictoCanvas.pointCount > 0);
        // Shortens the replay between frames: a new frameDelay mid-segment would stretch the drawn segment.
        PictoCanvas board = GameCanvas2.pictureBoard;
        board.paused = true;
        sleep(500);
        board.frameDelay = 1;
        board.nextStepTime = 0;
        board.paused = false;
        waitFor("the replay to end", new Condition() {
            public boolean holds() {
                return !board.playingBack;
            }
        });
        assertEquals("every bundled fill stays inside its shape", 0, board.pixelBits[0] & 15);
        ScoreEntry player = (ScoreEntry) GameCanvas2.rankedEntries.elementAt(0);
        assertEquals("Player 1", player.label);

        typeWord(screen.guessBubble.target);
        press(LEFT_SOFT);
        assertSame(screen.roundMenu, screen.currentItem);
        assertEquals(GameCanvas2.strings[98], screen.roundMenu.title);
        int score = player.score;
        // The offer starts at 200 and only falls, so a correct answer earns between 1 and 200
        // points.
        assertTrue(score > 0 && score <= 200);
        assertEquals(5, player.lives);

        press(LEFT_SOFT, LEFT_SOFT, LEFT_SOFT);
        assertEquals(GameCanvas2.strings[102], screen.roundMenu.title);
        assertEquals(4, player.lives);
        assertEquals(score, player.score);

        // The right soft key asks before quitting, and answering yes ends the game and records the
        // score.
        press(RIGHT_SOFT);
        yes();
        assertSame(screen.gameOverMenu, screen.currentItem);
        ScoreEntry best = (ScoreEntry) GameCanvas2.loadTopTen(1).elementAt(0);
        assertEquals("Player 1", best.label);
        assertEquals(score, best.score);
        assertTrue(screen.gameOverMenu.labels[0].replace('~', ' ').contains(GameCanvas2.strings[109]));
    }
}
