/*
 * Starts one single-player round before the tests. It checks how offeredPoints falls with time and
 * with wrong guesses, and that reaching timeLimit costs a life. It also checks how a MessageBubble
 * reveals hints and judges a guess. offerAfter sets timeSpent directly and waits so the running
 * round can recompute the offer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The points on offer in a round and the guess bubble's reveal and check. */
public class RoundRulesTest extends GameHarness {
    @BeforeClass
    public static void startRound() {
        toMainMenu();
        choose(0);
        press(LEFT_SOFT, LEFT_SOFT);
        assertSame(screen.guessScreen, screen.currentItem);
    }

    /**
     * The sleep lets the game loop act on the new time, and the bounds check that the clock has
     * not moved a full second further, which would change the offer.
     */
    static int offerAfter(long spent) {
        screen.timeSpent = spent;
        sleep(300);
        assertTrue(screen.timeSpent >= spent && screen.timeSpent < spent + 1000);
        return screen.offeredPoints;
    }

    @Test
    public void offerFallsWithTimeAndWrongGuessesDownToTenThenTimesOut() {
        assertEquals(200, offerAfter(0));
        int step = screen.timePerChar;
        // With 5000 ms gone plus three steps of timePerChar the offer is 15 below 200, and the
        // extra 100 ms keeps the set time past the third step.
        assertEquals(200 - 15, offerAfter(5000 + 3 * step + 100));
        // Answering with nothing typed ends on the round menu titled strings[102], and continuing
        // returns to the round with a penalty of 20, taken off the offer from time 0.
        press(LEFT_SOFT);
        assertEquals(GameCanvas2.strings[102], screen.roundMenu.title);
        press(LEFT_SOFT);
        assertSame(screen.guessScreen, screen.currentItem);
        assertEquals(20, screen.penalty);
        assertEquals(200 - 20, offerAfter(0));
        // Two seconds before timeLimit the offer has reached its floor of 10.
        assertEquals(10, offerAfter(screen.timeLimit - 2000));

        ScoreEntry player = (ScoreEntry) GameCanvas2.rankedEntries.elementAt(0);
        int lives = player.lives;
        // With timeSpent at timeLimit the round times out by itself, shows the summary titled
        // strings[103] and takes one life.
        screen.timeSpent = screen.timeLimit;
        waitFor("the time-out summary", new Condition() {
            public boolean holds() {
                return screen.currentItem == screen.roundMenu;
            }
        });
        settle();
        assertEquals(GameCanvas2.strings[103], screen.roundMenu.title);
        assertEquals(lives - 1, player.lives);
    }

    @Test
    public void bubbleRevealsAllButOneLetterAndChecksTheGuess() {
        // The hyphen stays visible while all eight letters start hidden as '*'.
        MessageBubble bubble = new MessageBubble("ice-cream");
        assertEquals("***-*****", new String(bubble.shown));
        // However many hints are asked, eight letters give only seven reveals, so the word is
        // never solved by hints alone.
        for (int i = 0; i < 20; i++) bubble.revealHint();
        assertEquals(7, bubble.revealCount);
        assertFalse(bubble.isSolved());

        // Once a key has been typed into this two-letter bubble, revealHint reveals nothing.
        bubble = new MessageBubble("ab");
        bubble.onKey('2');
        bubble.revealHint();
        assertEquals(0, bubble.revealCount);
        assertFalse(bubble.isSolved());
        // A second 2 cycles the first cell from 'A' to 'B'. 5 and 2 are the values of Canvas.RIGHT
        // and Canvas.LEFT, which move to the next cell and back, so retyping the first cell starts
        // again at 'A' and "AB" solves the word.
        bubble.onKey('2');
        assertEquals('B', bubble.shown[0]);
        bubble.onKey(5);
        bubble.onKey('2');
        assertEquals("BA", new String(bubble.shown));
        assertFalse(bubble.isSolved());
        bubble.onKey(2);
        bubble.onKey('2');
        assertEquals("AA", new String(bubble.shown));
        bubble.onKey(5);
        bubble.onKey('2');
        bubble.onKey('2');
        assertTrue(bubble.isSolved());
    }
}
