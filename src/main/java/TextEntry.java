/*
 * Implements a multi-tap text field for numeric keypads. pressKey maps key codes to rows of
 * GameCanvas2.keyChars and cycles a pending character while the same key is pressed. That
 * character is committed when another key, key code 5 or 6, or a timeout arrives. While
 * multiTapDeadline is non-negative, the pending character is held in keyIndex and charIndex, and
 * text holds only committed characters. paint draws the field and also commits a pending character
 * once its 1250 ms deadline has passed, so the timeout acts only while paint keeps being called;
 * commitPending finishes entry and trims the text.
 */
import javax.microedition.lcdui.Graphics;

public class TextEntry implements Constants
{

  public int keyIndex;
  public int charIndex;
  public int maxLength;
  public int left;
  public int top;
  public int width;
  public boolean needsLayout;
  public boolean firstPress;
  public boolean textChanged;
  public String text;
  public int pending;
  public long multiTapDeadline;
  public boolean newSequence;
  public int mode;
  public boolean enabled;
  public boolean blinking;
  public boolean cursorVisible;
  public long blinkTime;

  public TextEntry(int kind, int maxLength, int mode)
  {
    text = "";
    multiTapDeadline = -1L;
    newSequence = true;
    this.maxLength = maxLength;
    needsLayout = true;
    // firstPress makes the first typed character replace any text set beforehand.
    firstPress = true;
    textChanged = true;
    this.mode = mode;
    enabled = true;
    blinking = true;
  }

  public final void pressKey(int keyCode)
  {
    if (!enabled)
    {
        return;
    }

    // The previous row is kept because mapKey overwrites keyIndex before the commit below reads
    // the old row.
    int prevKeyIndex = keyIndex;
    cursorVisible = true;
    // Any key shows the cursor and holds it steady for 500 ms before blinking resumes.
    blinkTime = System.currentTimeMillis() + 500L;
    if (mapKey(keyCode))
    {
        if (firstPress)
        {
            firstPress = false;
            text = "";
            textChanged = true;
        }
        // Once text reaches maxLength, character keys are ignored, though the cursor still
        // reappears.
        if (text.length() >= maxLength)
        {
        return;
        }

        // Mode 2 accepts digits only
        if (mode == 2)
        {
            if (keyCode < 48 || keyCode > 57)
            {
                return;
            }
            // Key code 55 ('7') becomes the digit 7 and is appended at once, with no pending
            // character.
            keyCode -= 48;
            text += keyCode;
            textChanged = true;
        } else
        {
        // Another key commits the pending character; the same key cycles through its characters
        if (keyIndex != prevKeyIndex && !newSequence)
        {
            text += GameCanvas2.keyChars[prevKeyIndex][charIndex];
            textChanged = true;
            charIndex = 0;
            // Once that character fills the text, the new key starts nothing.
            if (text.length() >= maxLength)
            {
                newSequence = true;
                multiTapDeadline = -1L;
                return;
            }
            // The new key's first character, at charIndex 0, is now pending.
            multiTapDeadline = System.currentTimeMillis() + 1250L;
        } else
        {
            multiTapDeadline = System.currentTimeMillis() + 1250L;
            if (!newSequence)
            {
                // Each repeated press moves charIndex forward and wraps to 0 after the row's last
                // character, so a three-character row goes 0, 1, 2, 0.
                charIndex++;
                if (charIndex >= GameCanvas2.keyChars[keyIndex].length)
                {
                    charIndex = 0;
                }
            }
            // In mode 1 a '.' is stepped over to the next character in the row.
            if (GameCanvas2.keyChars[keyIndex][charIndex] == '.' && mode == 1)
            {
                charIndex++;
            }
        }
        // From here on, another press of the same key cycles its row instead of starting a new
        // character.
        newSequence = false;
        }
    } else
    if (keyCode == 2 || keyCode == 1)
    {
        firstPress = false;
        // Codes 1 and 2 cancel a pending character without committing it. With nothing pending,
        // they delete the last committed character.
        if (multiTapDeadline >= 0L)
        {
            keyIndex = -1;
            newSequence = true;
            charIndex = 0;
            multiTapDeadline = -1L;
        } else
        if (text.length() >= 1)
        {
            text = text.substring(0, text.length() - 1);
            textChanged = true;
        }
    } else
    if (keyCode == 5 || keyCode == 6)
    {
        firstPress = false;
        // Codes 5 and 6 commit the pending character. Since mapKey leaves keyIndex alone for these
        // codes, prevKeyIndex is still its row. With nothing pending, they add a space if there is
        // room.
        if (multiTapDeadline >= 0L)
        {
            text += GameCanvas2.keyChars[prevKeyIndex][charIndex];
            keyIndex = -1;
            newSequence = true;
            textChanged = true;
            charIndex = 0;
            multiTapDeadline = -1L;
        } else
        if (text.length() < maxLength)
        {
            text += " ";
            textChanged = true;
        }
    }
  }

  public final void commitPending()
  {
    if (multiTapDeadline >= 0L)
    {
        text += GameCanvas2.keyChars[keyIndex][charIndex];
        keyIndex = -1;
        newSequence = true;
        charIndex = 0;
        multiTapDeadline = -1L;
    }
    // Trimming drops any spaces left at either end, including spaces added by codes 5 and 6.
    text = text.trim();
  }

  // Maps a numeric key to its row in the multi-tap character table
  private boolean mapKey(int keyCode)
  {
    // Key codes are character values: '1' to '9' give rows 0 to 8, '*' gives 9, '0' gives 10 and
    // '#' gives 11, so 53 ('5') gives row 4.
    if (keyCode >= 49 && keyCode <= 57)
    {
        keyIndex = keyCode - 49;
    } else
    if (keyCode == 48)
    {
        keyIndex = 10;
    } else
    if (keyCode == 42)
    {
        keyIndex = 9;
    } else
    if (keyCode == 35)
    {
        keyIndex = 11;
    } else
    {
        return false;
    }
    // A row that is absent or empty drops any pending character without committing it and reports
    // the key as unmapped.
    if (keyIndex >= GameCanvas2.keyChars.length || GameCanvas2.keyChars[keyIndex].length <= 0)
    {
        keyIndex = -1;
        multiTapDeadline = -1L;
        charIndex = 0;
        newSequence = true;
        return false;
    }
    return true;
  }

  public final void paint(Graphics g, TextFont font, TextFont blink, int y)
  {
    if (!enabled)
    {
        return;
    }

    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    if (needsLayout)
    {
        // Layout is worked out once, as a centered field 24 pixels narrower than the screen; a
        // 240-pixel screen gives width 216 and left 12.
        needsLayout = false;
        width = GameCanvas2.screenWidth - 24;
        left = (GameCanvas2.screenWidth >> 1) - (width >> 1);
        top = y;
    }
    String display = text;
    // The pending character is shown but is not in text until committed, and once its deadline has
    // passed it is appended here.
    if (multiTapDeadline >= 0L)
    {
        display += GameCanvas2.keyChars[keyIndex][charIndex];
        if (System.currentTimeMillis() > multiTapDeadline)
        {
            text += GameCanvas2.keyChars[keyIndex][charIndex];
            keyIndex = -1;
            newSequence = true;
            charIndex = 0;
            multiTapDeadline = -1L;
            textChanged = true;
        }
    }
    if (textChanged)
    {
        textChanged = false;
        // pending caches the width of the committed text, so the text is measured only when it
        // changes.
        pending = blink.measureString(text);
    }
    if (blinking)
    {
        if (System.currentTimeMillis() > blinkTime)
        {
            cursorVisible = !cursorVisible;
            blinkTime = System.currentTimeMillis() + 500L;
        }
    } else
    {
        cursorVisible = false;
    }
    // The underscore cursor is hidden once the text is full.
    if (cursorVisible && text.length() < maxLength)
    {
        display += "_";
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    if (blinking)
    {
        // While blinking, the black frame extends one pixel further on every side.
        g.clipRect(left - 1, top - 3, width + 2, font.glyphHeight + 6);
        g.setColor(0);
        g.fillRect(left - 1, top - 3, width + 2, font.glyphHeight + 6);
    } else
    {
        g.clipRect(left, top - 2, width, font.glyphHeight + 4);
        g.setColor(0);
        g.fillRect(left, top - 2, width, font.glyphHeight + 4);
    }
    g.setColor(0xa0c196);
    // The inner fill leaves a one-pixel black border inside the frame.
    g.fillRect(left + 1, (top + 1) - 2, width - 2, (font.glyphHeight + 4) - 2);
    // Both strings start at the same x, centered on the width of the committed text. The display
    // string, with its pending character and cursor, therefore runs past the center to the right,
    // and font then draws the committed text over it.
    blink.drawString(g, display, (left + (width >> 1)) - (pending >> 1), top, 0);
    font.drawString(g, text, (left + (width >> 1)) - (pending >> 1), top, 0);
    // The caller's clip is restored on the way out.
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

}
