/*
 * Holds a word to be guessed as per-cell arrays: target letters, shown characters, revealed flags
 * and flash counters. Number keys write into the cursor cell, cycling through a row of
 * GameCanvas2.keyChars on repeated presses. A different key, a timeout or a hint moves the cursor
 * to the next unrevealed cell. draw has to run regularly, because it also drives the cursor blink,
 * the auto-advance timeout and the reveal flashes. onKey, revealHint and draw share the cursor,
 * charIndex, freshEntry and timing fields.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Entry field for guessing a hidden word. Each number key maps to a sequence
 * of characters that cycles with repeat presses.
 */
public class MessageBubble implements Constants {

    public char[] shown;
    public char[] target;
    public boolean[] revealed;
    public boolean needsLayout = true;
    public int[] flashCount;
    public long[] flashUntil;
    public int selectedKey = -1;
    public int charIndex;
    public int cursor;
    public boolean cursorOn;
    public long blinkTime;
    public boolean freshEntry = true;
    public long autoAdvanceTime = -1;
    public int hiddenCount;
    public int revealCount;
    public int totalWidth;
    public int cellWidth;
    public long revealUntil = -1;

    /** Key sequence (*#**#*) that, when typed, force-solves the bubble (cheat). */
    public static final int[] unlockKeys = new int[] {
        42, 35, 42, 42, 35, 42};
    /**
     * Counts the unlock keys matched so far. It is static, so every bubble shares the progress.
     */
    public static int keyStep = 0;

    public MessageBubble(String name) {
        blinkTime = System.currentTimeMillis() + 500;

        target = new char[name.length()];
        for (int i = 0; i < name.length(); i++) {        
            target[i] = name.charAt(i);
            // Typed characters pass through the same GameCanvas2.toUpperChar in onKey, so isSolved
            // can compare them directly.
            target[i] = GameCanvas2.toUpperChar(target[i]);
        }
        // This is only provisional, because reset recounts hiddenCount once the arrays exist.
        hiddenCount = target.length;
        shown = new char[hiddenCount];
        revealed = new boolean[hiddenCount];
        flashCount = new int[hiddenCount];
        flashUntil = new long[hiddenCount];
        reset(true);
    }

    /**
     * Returns true only when every shown character equals its target; separators and hinted
     * letters already match.
     */
    public final boolean isSolved() {
        boolean solved = true;
        for (int i = 0; i < shown.length; i++) {
            if (shown[i] != target[i]) {
                solved = false;
            }
        }
        return solved;

    }

    /**
     * Reveals one random hidden letter unless a key was pressed within the
     * last four seconds; the last hidden letter is never revealed.
     */
    public final void revealHint() {
        // A key press sets revealUntil four seconds ahead, and hints are skipped until then. Once
        // that time passes, the field is cleared so later calls skip this check.
        if (revealUntil > -1)  {
            if (System.currentTimeMillis() <= revealUntil) return;
            revealUntil = -1;
        }
        Vector unrevealed = new Vector(); 
        for (int i = 0; i < shown.length; i++) {
            if (!revealed[i])
                unrevealed.addElement(new Integer(i));
        }
        // Requiring more than one candidate keeps at least one letter for the player. For example,
        // with hidden cells 1, 4 and 6, one of the three is picked.
        if (unrevealed.size() > 1) {
            // The >>> 1 clears the sign bit, so the remainder is a valid index.
            int index = (GameCanvas2.random.nextInt() >>> 1) % unrevealed.size();
            int idx = ((Integer)unrevealed.elementAt(index)).intValue();
            shown[idx] = target[idx];
            revealed[idx] = true;
            // Sets 15 flash ticks; flashUntil 0 makes the next draw start counting down at once.
            flashCount[idx] = 15;
            flashUntil[idx] = 0;
            revealCount++;
            if (cursor == idx)
                advanceCursor();
        }
    }
    /**
     * Moves the cursor to the first unrevealed cell after it, wrapping to search from the start.
     * If no cell is unrevealed, the cursor stays put, and the wrap search can land back on its own
     * cell.
     */
    private void advanceCursor() {
        try {
            int comps = cursor;
            boolean found = false;
            for (int i = comps + 1; i < revealed.length; i++) {
                if (!revealed[i]) {
                    comps = i;
                    found = true;
                    break;
                }
            }
            if (!found) {
                for (int i = 0; i < revealed.length; i++) {
                    if (!revealed[i]) {
                        comps = i;
                        break;
                    }
                }
            }
            if (comps >= 0)  cursor = comps;
        } catch (Exception ex) {}
    }

    /**
     * With full true, every letter is hidden again; with false, revealed cells stay revealed.
     * Spaces, hyphens and periods are always shown and marked revealed, so they never count toward
     * hiddenCount. A flashCount of -1 marks a cell with no flash running.
     */
    public final void reset(boolean full) {
        hiddenCount = 0;
        for (int i = 0; i < target.length; i++) {
            if (target[i] != ' ' && target[i] != '-' && target[i] != '.' && (full || !revealed[i])) {
                shown[i] = '*';
                revealed[i] = false;
                hiddenCount++;
            } else {
                shown[i] = target[i];
                revealed[i] = true;
            }
            flashCount[i] = -1;
        }
        revealCount = 0;
    }

    public final void onKey(int key) {
        int selOld = selectedKey;

        // Every key press shows the cursor, restarts its blink and holds off hints for 4000 ms.
        cursorOn = true;
        blinkTime = System.currentTimeMillis() + 500;
        revealUntil = System.currentTimeMillis() + 4000;
        // A completed sequence takes effect on the next press, whatever key it is. After *#**#*,
        // keyStep is 6, and the seventh press fills every cell. A mismatch resets keyStep to 0
        // without counting the key, so * followed by * leaves it at 0.
        if (keyStep == unlockKeys.length) {    
            for (int i = 0; i < target.length; i++){
                shown[i] = target[i];
                revealed[i] = true;
            }
            keyStep = 0;

        } else {
             keyStep = key == unlockKeys[keyStep] ? keyStep+1 : 0;
        }
        if (mapKey(key)) {
            // A different character key during an entry commits the current cell. The cursor moves
            // on, and the new key's first character goes into the next cell.
            if (selectedKey != selOld && !freshEntry) {
                charIndex = 0;
                advanceCursor();   // a different key moves to the next unsolved cell

                autoAdvanceTime = System.currentTimeMillis() + 1250;
            } else {
                autoAdvanceTime = System.currentTimeMillis() + 1250;
                // Repeating a key cycles charIndex, which wraps when it reaches length-1. For a
                // row of 4 characters, the indices run 0, 1, 2, 0.
                if (!freshEntry) {
                    charIndex++;
                    if (charIndex >= GameCanvas2.keyChars[selectedKey].length-1)
                        charIndex = 0;
                }
                freshEntry = false;
            }
            // Revealed cells are never overwritten, although the key choice is still recorded.
            if (!revealed[cursor]) {
                char ach = GameCanvas2.keyChars[selectedKey][charIndex];
                ach = GameCanvas2.toUpperChar(ach);
                shown[cursor] = ach;
            }
        } else if (key == 2 || key == 1) {
            // move to the previous unsolved cell
            charIndex = 0;
            freshEntry = true;
            autoAdvanceTime = -1;
            // If no unrevealed cell lies before the cursor, it stays put, but the pending entry is
            // still ended.
            int i = cursor;
            boolean found = false;
            for (;--i>=0;) {
                if (!revealed[i]) {
                    found = true;
                    break;
                }
            }
            if (!found) return;
            cursor = i;
            return;
        } else if (key == 5 || key == 6) {
            // move to the next unsolved cell
            charIndex = 0;
            freshEntry = true;
            autoAdvanceTime = -1;
            int i = cursor;
            boolean found = false;
            for (;++i < revealed.length;) {
                if (!revealed[i]) {
                    found = true;
                    break;
                }
            }
            if (!found) return;
            cursor = i;
            return;
        }
    }

    /**
     * Maps '2'..'9' to rows 1..8, '*' to 9, '0' to 10 and '#' to 11; for example, '5' (53) gives
     * 4. A code with no row, or with an empty row, leaves selectedKey at -1 and returns false, so
     * onKey then tries the movement keys.
     */
    private boolean mapKey(int key) {
        if (key >= 50 && key <= 57){   // '2'..'9'
            selectedKey = key - 49;
        } else if (key == 48){   // '0'
            selectedKey = 10;  
        } else if (key == 42){   // '*'
            selectedKey = 9;  
        } else if (key == 35){   // '#'
            selectedKey = 11;
        } else { 
            selectedKey = -1;
            return false;
        } if (selectedKey < GameCanvas2.keyChars.length && GameCanvas2.keyChars[selectedKey].length > 0)  return true;
        selectedKey = -1;
        return false;
    } 
    private final static int cursorDuration = 500;
    private final static int flashDuration = 125;

    public final void draw(Graphics g, TextFont dialogFont, TextFont messageFont, int x, int y) {

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        long time = System.currentTimeMillis();

        // Layout is computed on the first draw. Each cell is glyphWidth+2 wide, plus one spare
        // cell; for example, glyphWidth 6 and 5 letters give totalWidth 48 and cellWidth 8.
        if (needsLayout) {
            needsLayout = false;
            totalWidth = (dialogFont.glyphWidth+2)*(shown.length+1);
            cellWidth = totalWidth / (shown.length+1);
        }

        if (time > blinkTime) {
            cursorOn = !cursorOn;
            blinkTime = time + cursorDuration;
        }
        // If 1250 ms pass after a character key without another press, the entry is committed and
        // the cursor moves on.
        if (autoAdvanceTime > -1 && time > autoAdvanceTime) {
                  advanceCursor();
            freshEntry = true;
            charIndex = 0;
            autoAdvanceTime = -1;
        }

        // Cell centres start one cell in from the left edge, which leaves half a cell of padding
        // on each side.
        int x0 = x - (totalWidth >> 1);
        g.setClip(x0-2, y-2, totalWidth+4, dialogFont.glyphHeight+6);
        g.setColor(0x000000);
        // The white rectangle is one pixel smaller on each side, leaving a one-pixel black border.
        g.fillRect(x0-2, y-2, totalWidth+4, dialogFont.glyphHeight+4);
        g.setColor(0xffffff);
        g.fillRect(x0-1, y-1, totalWidth+2, dialogFont.glyphHeight+2);

        int x2 = x0 + cellWidth;
        for (int i = 0; i < shown.length; i++) {
            int w2 = dialogFont.glyphWidth + 2;
          
            if (i == cursor && cursorOn) {
                g.setColor(0xff0000);
                g.fillRect(x2 - (w2>>1), y, w2, dialogFont.glyphHeight);

            }

            // A flash ticks every 125 ms, so a count of 15 lasts about 1.9 s. When the count
            // reaches 0 it becomes -1, which ends the flash.
            if (flashCount[i] > 0 && time > flashUntil[i]) {
                flashCount[i]--;
                if (flashCount[i] == 0)
                    flashCount[i] = -1;
                flashUntil[i] = time + flashDuration;
            }

            // dialogFont draws hidden and typed cells and odd flash ticks. messageFont draws
            // revealed cells once their flash is over, and even ticks, so a new hint alternates
            // between the two fonts.
            if (!(revealed[i] & flashCount[i] < 0) && !(flashCount[i] > 0 && flashCount[i]%2 == 0))
                dialogFont.drawText(g, shown[i] + "", x2, y, Graphics.HCENTER);
            else
                messageFont.drawText(g, shown[i] + "", x2, y, Graphics.HCENTER);

            x2 += cellWidth;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    } 
}
