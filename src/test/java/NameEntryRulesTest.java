/*
 * Types into the first name field of the single-player setup. Repeated presses of one key cycle
 * its row without committing, and the letter commits on timeout or when another key is pressed.
 * LEFT first ends a pending letter and then deletes, and the finished label keeps ten characters.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Multi-tap entry: a key cycles its row, another key or the timeout commits, left deletes, ten letters at most. */
public class NameEntryRulesTest extends GameHarness {
    @Test
    public void multiTapCyclesCommitsOnTimeoutOrAnotherKeyAndDeletes() {
        toMainMenu();
        choose(0);
        final TextEntry field = screen.options[0];
        // Three presses of 2 cycle to 'c', but the text stays empty until the letter commits.
        press('2', '2', '2');
        assertEquals("", field.text);
        assertEquals('c', GameCanvas2.keyChars[field.keyIndex][field.charIndex]);
        waitFor("the timeout to commit the letter", new Condition() {
            public boolean holds() {
                return field.text.equals("c");
            }
        });
        press('2', '3');
        assertEquals("ca", field.text);
        assertEquals('d', GameCanvas2.keyChars[field.keyIndex][field.charIndex]);
        // The first LEFT leaves no letter pending, as the cleared deadline shows, and the second
        // removes the committed 'a'.
        press(action(Canvas.LEFT));
        assertEquals(-1L, field.multiTapDeadline);
        press(action(Canvas.LEFT));
        assertEquals("c", field.text);
        // These presses would make eleven characters after "c", but the saved label keeps only the
        // first ten.
        press('0', '0', '4', '2', '3', '2', '3', '2', '3', '2', '3', LEFT_SOFT);
        assertEquals("c0gadadada", ((ScoreEntry) GameCanvas2.rankedEntries.elementAt(0)).label);
    }
}
