import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;

/**
 * Waits for the game that HostRunner started in MicroEmulator's headless host (memory record
 * stores, its default 176 x 220 screen, target/picto.jar and target/picto.jad) and presses its
 * keys through GameCanvas2.keyPressed. Each test class runs in a JVM of its own. No lambdas: the host's class
 * loader rewrites these classes with a bytecode library that predates them.
 */
@RunWith(HostRunner.class)
public abstract class GameHarness {
    /**
     * These are raw soft-key codes passed to keyPressed, because action() maps only game actions.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static GameScreen screen;

    @BeforeClass
    public static void startGame() {
        waitFor("the game to start", new Condition() {
            public boolean holds() {
                return GameCanvas2.running;
            }
        });
        screen = GameCanvas2.gameScreen;
        settle();
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) {
        // Thirty seconds covers a cold host start, and a stuck condition fails the test instead of
        // hanging it.
        long end = System.currentTimeMillis() + 30000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interruption ends the test as an error rather than cutting the wait short.
            throw new RuntimeException(e);
        }
    }

    /** Waits until the current screen has been drawn, no page turn runs and input is open. */
    static void settle() {
        waitFor("the screen to settle", new Condition() {
            public boolean holds() {
                // All of these must hold together. A key sent while any is false could be dropped
                // or reach the next screen.
                return !GameCanvas2.pendingTransition && screen.lastDrawnItem >= 0 && !screen.fadingIn
                        && !GameCanvas2.inputLocked && GameCanvas2.pendingKey == 0;
            }
        });
    }

    static int action(int gameAction) {
        return PictoMIDlet.game.getKeyCode(gameAction);
    }

    static void press(int... keys) {
        for (int key : keys) hold(key, 0);
    }

    static void hold(int key, long ms) {
        // Settling first makes the key reach the screen the caller expects.
        settle();
        PictoMIDlet.game.keyPressed(key);
        // With ms 0 the key is a tap. A longer ms lets held-key movement run before the release.
        sleep(ms);
        PictoMIDlet.game.keyReleased(key);
        // The key must be taken and a repaint must then follow, so the caller's asserts see its
        // effect.
        waitFor("the key to be taken", new Condition() {
            public boolean holds() {
                return GameCanvas2.pendingKey == 0;
            }
        });
        // A changed paint time counts as proof that the key's effect has been drawn.
        final long painted = screen.lastPaintTime;
        waitFor("the game to handle the key", new Condition() {
            public boolean holds() {
                return screen.lastPaintTime != painted;
            }
        });
        settle();
    }

    /** Presses a key that ends the run loop and waits for the loop's thread to end. */
    static void pressToEnd(int key) {
        // This does not wait for a repaint, because once the loop ends nothing paints again.
        settle();
        PictoMIDlet.game.keyPressed(key);
        final Thread loop = ((PictoMIDlet) GameCanvas2.midlet).gameThread;
        waitFor("the game loop to end", new Condition() {
            public boolean holds() {
                return !loop.isAlive();
            }
        });
    }

    /** Moves down a list to row and selects it with FIRE. */
    static void choose(int row) {
        // Moves relative to the current highlight, so row is a row index only when the list starts
        // on row 0.
        for (int i = 0; i < row; i++) press(action(Canvas.DOWN));
        press(action(Canvas.FIRE));
    }

    /** Answers the highlighted-"No" yes/no screen with Yes. */
    static void yes() {
        // RIGHT moves the highlight from No to Yes.
        press(action(Canvas.RIGHT), action(Canvas.FIRE));
    }

    /** First run: picks English, then leaves the tutorial for the main menu. */
    static void toMainMenu() {
        // The first LEFT_SOFT takes the highlighted first language, English. The second LEFT_SOFT
        // leaves the tutorial, and yes confirms it.
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        yes();
    }

    /** Types word into the guess bubble with the language's multi-tap rows, a cell at a time. */
    static void typeWord(char[] word) {
        for (char letter : word) {
            // Row 1 is key '2'. A letter at position i takes i + 1 taps. The row's last char is
            // never searched.
            int row = 1;
            int times = 0;
            search:
            for (; row < GameCanvas2.keyChars.length; row++) {
                for (int i = 0; i < GameCanvas2.keyChars[row].length - 1; i++) {
                    // Only the row char is upper-cased, so the target letters must already be
                    // upper case.
                    if (GameCanvas2.toUpperChar(GameCanvas2.keyChars[row][i]) == letter) {
                        times = i + 1;
                        break search;
                    }
                }
            }
            // Rows 1-8 map to '2'-'9' (49 + row), row 9 to '*' (42), row 10 to '0' (48) and later
            // rows to '#' (35). A letter found in no row gets 0 taps.
            int key = row <= 8 ? 49 + row : row == 9 ? 42 : row == 10 ? 48 : 35;
            for (int i = 0; i < times; i++) press(key);
            // RIGHT commits the letter and moves to the next cell without waiting for the
            // multi-tap timeout.
            press(action(Canvas.RIGHT));
        }
    }

    /** Fills high-score table with ten entries, the best scoring top and each next one 100 less. */
    static void fillTable(int table, int top) {
        Vector entries = new Vector();
        for (int i = 0; i < 10; i++) {
            ScoreEntry entry = new ScoreEntry("P" + i);
            // For example, a top of 10000 gives 10000, 9900, ..., 9100.
            entry.score = top - 100 * i;
            entries.addElement(entry);
        }
        GameCanvas2.saveTopTen(entries, table);
    }

    /** Record 1 of a record store, to read with the layout the game wrote it in. */
    static DataInputStream record(String store) throws Exception {
        // With false, the store must already exist, so a store the game never wrote fails the
        // test.
        RecordStore records = RecordStore.openRecordStore(store, false);
        // Record ids start at 1, so this is the first record added.
        byte[] data = records.getRecord(1);
        records.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }
}
