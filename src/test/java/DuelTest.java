/*
 * Plays a two-player buzz-in match and checks who wins, what table 9 records, and that playing
 * again resets the players. buzzAndAnswer drives one round: it opens the buzz screen, buzzes
 * player 0 with key 1, types the hidden word and ends on the round menu. The test calls it twice
 * per match, matching the two rounds that matchRounds holds after the replay. Scores and lives are
 * read from static state in GameCanvas2, so each check depends on the keys pressed before it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Two players buzz in with keys 1 and 3; the winner goes into table 9; play again; both scores shown. */
public class DuelTest extends GameHarness {
    static void buzzAndAnswer() {
        // Two left soft presses lead from the intro or the round menu to the buzz screen, and key
        // 1 then buzzes for the player at index 0.
        press(LEFT_SOFT, LEFT_SOFT);
        assertSame(screen.buzzScreen, screen.currentItem);
        press('1');
        assertEquals(0, GameCanvas2.playerIndex);
        typeWord(screen.guessBubble.target);
        press(LEFT_SOFT);
        assertSame(screen.roundMenu, screen.currentItem);
        assertEquals(GameCanvas2.strings[98], screen.roundMenu.title);
    }

    @Test
    public void twoRoundsWinnerRecordedThenPlayAgain() {
        toMainMenu();
        choose(1);
        assertSame(screen.modeMenu, screen.currentItem);
        assertEquals(2, screen.modeMenu.currentIndex[0]);
        press(LEFT_SOFT, '2', LEFT_SOFT, '2', LEFT_SOFT);
        assertSame(screen.duplicateMenu, screen.currentItem);
        press(action(Canvas.FIRE), '3', LEFT_SOFT);
        assertSame(screen.duelIntro, screen.currentItem);
        // Labels mark wrapped line breaks with '~', so they are turned back into spaces before the
        // text is compared.
        assertTrue(screen.duelIntro.labels[0].replace('~', ' ').startsWith("a (key 1) and ad (key 3)"));

        buzzAndAnswer();
        // first keeps a reference to the player's entry, so after the replay the same object shows
        // that its score and lives were reset.
        ScoreEntry first = (ScoreEntry) GameCanvas2.rankedEntries.elementAt(0);
        assertTrue(first.score > 0);
        buzzAndAnswer();
        press(LEFT_SOFT);
        assertSame(screen.gameOverMenu, screen.currentItem);
        // Player 0 answered both rounds, so it wins and its label "a" heads table 9.
        assertEquals(0, GameCanvas2.winnerIndex);
        assertEquals("a", ((ScoreEntry) GameCanvas2.loadTopTen(9).elementAt(0)).label);

        press(LEFT_SOFT);
        choose(1);
        assertSame(screen.duelIntro, screen.currentItem);
        assertEquals(0, first.score);
        assertEquals(5, first.lives);
        assertEquals(2, GameCanvas2.matchRounds);

        // Ten entries from 10000 down to 9100 fill table 9, so this match's winner cannot place,
        // yet the result must still list the other player with 0 points.
        fillTable(9, 10000);
        buzzAndAnswer();
        buzzAndAnswer();
        press(LEFT_SOFT);
        assertSame(screen.gameOverMenu, screen.currentItem);
        assertTrue("an unplaced winner's result still lists the other player",
                screen.gameOverMenu.labels[0].replace('~', ' ').contains("ad:  0"));
    }
}
