/*
 * Plays a two-person team game in which one player draws the word and the other types it. It
 * checks that both earn the same points and that the pair's joined names go into table 6.
 * drawThenGuess drives one round: the board shows currentGuess, one stroke is drawn and the drawer
 * menu hands over. The guesser then types the bubble's target, which must equal that word. A
 * second test checks word wrapping around an icon token in the small font.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A team of two passes the phone: one draws the word, the other guesses it; both score. */
public class PartyTest extends GameHarness {
    static void drawThenGuess() {
        press(LEFT_SOFT, LEFT_SOFT);
        assertSame(screen.boardScreen, screen.currentItem);
        assertNotNull(GameScreen.currentGuess);
        press('5');
        hold('6', 400);
        press('5', RIGHT_SOFT);
        assertSame(screen.drawerMenu, screen.currentItem);
        press(action(Canvas.FIRE), LEFT_SOFT);
        assertSame(screen.guessScreen, screen.currentItem);
        assertEquals(GameScreen.currentGuess, new String(screen.guessBubble.target));
        typeWord(screen.guessBubble.target);
        press(LEFT_SOFT);
        assertEquals(GameCanvas2.strings[98], screen.roundMenu.title);
    }

    @Test
    public void teamDrawsAndGuessesTwoRoundsThenPlaysAgain() {
        toMainMenu();
        choose(2);
        assertSame(screen.modeMenu, screen.currentItem);
        press(LEFT_SOFT, LEFT_SOFT, LEFT_SOFT);
        assertSame(screen.teamIntro, screen.currentItem);

        drawThenGuess();
        // drawerIndex and playerIndex point at different entries, and after one right answer both
        // hold the same positive score.
        ScoreEntry drawer = (ScoreEntry) GameCanvas2.rankedEntries.elementAt(GameCanvas2.drawerIndex);
        ScoreEntry guesser = (ScoreEntry) GameCanvas2.rankedEntries.elementAt(GameCanvas2.playerIndex);
        assertTrue(drawer != guesser && drawer.score > 0 && guesser.score == drawer.score);
        drawThenGuess();
        press(LEFT_SOFT);
        assertSame(screen.gameOverMenu, screen.currentItem);
        // The team's entry in table 6 carries both names and the first player's score.
        ScoreEntry team = (ScoreEntry) GameCanvas2.loadTopTen(6).elementAt(0);
        ScoreEntry first = (ScoreEntry) GameCanvas2.rankedEntries.elementAt(0);
        assertEquals("Player 1 & Player 2", team.label);
        assertEquals(first.score, team.score);

        press(LEFT_SOFT);
        choose(1);
        assertSame(screen.teamIntro, screen.currentItem);
        // first still refers to the old entry, whose score was set back to 0 by playing again.
        assertEquals(0, first.score);
    }

    @Test
    public void summaryLineWithAnIconTokenWrapsAtTheIconsWidth() {
        TextFont font = GameScreen.smallFont;
        String line = "[[artist_guesser:0]] ab";
        // The look-ahead at a space leaves out the token's spacing that measureString counts.
        int width = font.measureString(line) - font.spacing;
        // At exactly this width the line fits unbroken, while one pixel less breaks it at the
        // space, marked with '~', and not inside the token.
        assertEquals(line, new String(font.wrapText(line, width)));
        assertEquals("[[artist_guesser:0]]~ab", new String(font.wrapText(line, width - 1)));
    }
}
