/*
 * Boots and runs the game on a MIDP canvas: it reads JAD properties, shows an animated logo screen
 * and a splash, loads shared and per-language strings and key maps from resources, then hands
 * control to GameScreen and PictoCanvas. Nearly all state is held in static fields that those
 * classes also read and write. The loop in run() calls initGame() once, then repeats: it handles
 * resume after the canvas was hidden, passes the key stored by keyPressed to the board and screen,
 * paints them into an off-screen buffer and blits it through paint(). Long loads are framed by
 * startTransition, then tickTransition once per step, then endTransition, which drive the progress
 * panel that paint() draws. Settings, the picture order position and the top-ten tables are kept
 * in RMS record stores, which loadState, saveState, loadTopTen and saveTopTen read and write.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas2 extends MusicCanvas implements Constants
{
  public static PictoMIDlet midlet;
  /**
   * Graphics that most drawing goes to: the back buffer's Graphics after initGame, or the display
   * Graphics that paint() received before the buffer exists.
   */
  public static Graphics screenGraphics;
  /**
   * Full-screen off-screen image; paint() copies it to the display when it is non-null.
   */
  public static Image backBuffer;
  public static GameScreen gameScreen;
  public static PictoCanvas pictureBoard;
  public static Random random;
  public static Hashtable imageCache;
  public static int screenWidth;
  public static int gameHeight;
  public static int screenHeight;
  /**
   * 5 with the EFIGS property ON or absent, 1 otherwise; sets how many 127-string language blocks
   * the offset table of strings.bin holds.
   */
  public static int languageCount;
  /**
   * -1 until a mode is chosen; suspendGame acts only when it is >= 0, and run() paints the board
   * for values >= 5 even when it is not dirty.
   */
  public static int gameMode = -1;
  public static int roundResult = -1;
  public static int savedMatchRounds;
  /**
   * Set elsewhere to ask run() to start the screen's 750 ms fade-in on its next pass instead of
   * painting that frame.
   */
  public static boolean pendingTransition;
  public static int partyKind;
  public static int playerCount;
  public static int pickCount;
  public static int stage;
  public static int playerIndex;
  /**
   * Set by endTransition when it cannot finish because the canvas is paused or a resume is
   * pending; run() then calls endTransition again on resume.
   */
  public static boolean needsReload;
  public static boolean efigsEnabled;
  public static int drawerIndex;
  public static boolean saveRequested;
  public static boolean wasPlaying;
  /**
   * -1 means no language has been chosen yet; otherwise it selects the string block in
   * loadStrings, the .key file and the bit tested in each .pic header.
   */
  public static int language;
  public static int storedFlags;
  /**
   * Key value stored by keyPressed and taken by run(); 0 means none.
   */
  public static int pendingKey;
  public static int lastHandledKey;
  /**
   * Position in shuffledOrder of the next picture to try; persisted by saveState.
   */
  public static int queueIndex;
  public static int highlightColor;
  /**
   * 0 draws only the bar, values >= 1 also clear the screen and draw the framed panel, 1 and 3 add
   * hint string 24, and 4 replaces the bar with the scrolling banner.
   */
  public static int messageState;
  /**
   * Number of ticks at which the progress bar is full; reset to -1 when a transition ends.
   */
  public static int targetValue;
  /**
   * Ticks counted so far for the progress bar, or the banner's x position while messageState is 4.
   */
  public static int scrollPosition;
  public static int panelX;
  public static int panelY;
  public static int panelWidth;
  public static int panelHeight;
  public static String bannerText;
  public static int bannerMargin;
  public static int matchRounds;
  public static int selectedIndex;
  public static boolean inputLocked;
  public static boolean keyDown;
  public static boolean digitKeyDown;
  public static long nextScrollTime;
  public static int roundCount;
  public static int winnerIndex;
  public static boolean paused;
  public static boolean firstRun;
  public static boolean running;
  public static boolean repaintPending;
  public static boolean puzzleActive;
  public static int pictureCount;
  public static boolean soundOn;
  public static boolean vibrationOn;
  public static boolean tutorialShown;
  /**
   * True when no progress panel or banner is active; paint() draws the panel only while it is
   * false, and startTransition only starts when it is true.
   */
  public static boolean idle;
  public static boolean firstMenuOpened = false;
  public static boolean hintHidden;
  public static String[] playerNames;
  public static String[] strings;
  /**
   * 12 rows of characters, one per key, read from the current language's .key file.
   */
  public static char[][] keyChars;
  /**
   * 5 rows of 11 characters, persisted by saveState; a 0 char marks an empty cell and is skipped
   * by readRow.
   */
  public static char[][] nameGrid;
  public static TextFont font;
  /**
   * Persisted seed; shuffle reseeds from it, so the same seed rebuilds the same picture order
   * after a restart.
   */
  public static long randomSeed;
  public static Vector rankedEntries;
  /**
   * Permutation of the picture numbers 0..99, walked by pickNextPicture via queueIndex.
   */
  public static Vector shuffledOrder;
  public static Image splashImage;
  /**
   * 0 means no more-games entry, 1 a WAP link in moreGamesUri, 2 the static variant.
   */
  public static int moreGamesMode;
  public static String moreGamesUri;
  public static int toastX;
  /**
   * -1 tells drawToast to start the first queued message afresh: measure it and place it at the
   * box's right edge.
   */
  public static int toastWidth = -1;
  public static long toastTime;
  public static boolean toastSticky;
  public static Vector toastMessages;
  /**
   * CRC-32 lookup table, built on the first call to crc32.
   */
  public static int[] crcTable;
  /**
   * 361 entries read from sin.dat for the logo animation only; releaseSinTable drops it
   * afterwards.
   */
  public static short[] sinTable;

  /**
   * Stores the MIDlet and parses two JAD settings; no resources are loaded until run() calls
   * initGame.
   */
  public GameCanvas2(PictoMIDlet m)
  {
    //set the midlet reference for loading properties (language version)
    GameCanvas2.midlet = m;
    GameCanvas2.firstRun = true;
    GameCanvas2.idle = true;
    GameCanvas2.selectedIndex = -1;

    // getAppProperty returns null for a missing property, so s.equals throws and the catch treats
    // a missing EFIGS the same as ON.
    try
    {
      String s = m.getAppProperty("EFIGS");

      if (s.equals("ON"))
      {
        GameCanvas2.efigsEnabled = true;
        GameCanvas2.languageCount = 5;
      }
      else
      {
        GameCanvas2.efigsEnabled = false;
        GameCanvas2.languageCount = 1;
      }
    }
    catch (Exception e)
    {
      GameCanvas2.efigsEnabled = true;
      GameCanvas2.languageCount = 5;
    }

    // Example: "wapstatic" with a blank MoreGames_WAP_URI first gives 1, the blank URI resets it
    // to 0, and the check below turns it into 2; "WAP" with a URI gives 1, since the mode is
    // lower-cased first.
    moreGamesMode = 0;
    try
    {
      final String S = m.getAppProperty("MoreGames_Impl");
      // A missing MoreGames_Impl ends the constructor here with the mode left at 0; the EFIGS
      // settings are already done.
      if (S==null)
      {
        return;
      }
      final String MODE = S.toLowerCase();

      if (MODE.equals("static"))
      {
        moreGamesMode = 2;
        moreGamesUri  = null;
      }
      else if (MODE.equals("wap") || MODE.equals("wapstatic"))
      {
        moreGamesMode = 1;
        moreGamesUri  = m.getAppProperty("MoreGames_WAP_URI");
        if (moreGamesUri==null || (moreGamesUri=moreGamesUri.trim()).equals(""))
        {
          moreGamesMode = 0;
          moreGamesUri  = null;
        }
        if (MODE.equals("wapstatic") && (moreGamesMode==0))
        {
          moreGamesMode = 2;
        }
      }
      else
      {
        // Unkown mode...
        moreGamesMode = 0;
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Reads strings.bin: a table of 16-bit little-endian offsets (languageCount * 127 + 13 entries),
   * then the string bytes, with 12 shared strings first and one 127-string block per language.
   * With flag true it also loads the language's key map and counts its pictures; with flag false
   * it keeps only the shared strings.
   */
  public static void loadStrings(boolean flag)
  {
    int i = GameCanvas2.language;

    if (GameCanvas2.language < 0)
    {
      i = 0;
    }

    // Example: 5 languages give end = 648 offsets; language 2 gives sub = 266, so strings 0..11
    // are read, 12..265 skipped and 266..392 read.
    int end = GameCanvas2.languageCount * 127 + 12 + 1;
    int sub = 11 + 127 * i + 1;

    String[] array = new String[end];
    InputStream inputstream = midlet.getClass().getResourceAsStream("/strings.bin");
    int[] pointers = new int[end];
    try
    {
      //first extract all offsets
      for (int j = 0; j < pointers.length; j++)
      {
        // Low byte first, then high byte; the table is read in full before any string so the
        // stream is positioned at the first string's bytes.
        pointers[j] = inputstream.read() + (inputstream.read() << 8);
      }
      for (int j = 0; j < sub + 127; j++)
      {
        //compute string length
        int strlen = pointers[j+1]-pointers[j];
        //skip over strings of the other languages
        if ((j >= 12) && (j < sub))
        {
          inputstream.skip(strlen);
        }
        else
        {
          byte[] buffer = new byte[strlen];

          inputstream.read(buffer);
          // new String(byte[]) decodes with the platform's default encoding.
          array[j] = new String(buffer);
          // One progress tick per string kept; skipped strings add none, which is why initGame's
          // transition target depends on whether the full load will run.
          tickTransition();
        }
        // Without flag the loop ends right after index 12 is handled, so only the shared strings
        // and at most one more are read.
        if ((j >= 12) && !flag)
        {
          break;
        }
      }

      inputstream.close();
      // The result always has 12 shared strings followed by 127 strings of one language, 139 in
      // all. Without flag or with a negative language, the language slots stay null.
      GameCanvas2.strings = new String[139];
      System.arraycopy(array, 0, GameCanvas2.strings, 0, 12);

      // language -1 means no language has been chosen yet, so only the shared strings are
      // kept.
      if ((GameCanvas2.language >= 0) && flag)
      {
        System.arraycopy(array, sub, GameCanvas2.strings, 12, 127);
        // Insert the MIDlet version into its placeholder
        GameCanvas2.strings[40] = GameCanvas2.fillPlaceholder
                                  (GameCanvas2.strings[40],
                                  GameCanvas2.midlet.getAppProperty("MIDlet-Version"));
      }

      if (flag)
      {
        i = 0;

        // Without EFIGS there is a single key file, "/0.key", whatever the language.
        if (GameCanvas2.efigsEnabled)
        {
          i = GameCanvas2.language;
        }

        inputstream = GameCanvas2.midlet.getClass().
                      getResourceAsStream("/" + i + ".key");

        // Each of the 12 rows is a signed byte count followed by that many 16-bit chars.
        DataInputStream datainputstream = new DataInputStream(inputstream);
        GameCanvas2.keyChars = new char[12][];
        for (int k = 0; k < keyChars.length; k++)
        {
          int l = datainputstream.readByte();
          GameCanvas2.keyChars[k] = new char[l];
          for (int j1 = 0; j1 < l; j1++)
          {
            char c = datainputstream.readChar();
            GameCanvas2.keyChars[k][j1] = c;
          }
        }
        datainputstream.close();

        GameCanvas2.pictureCount = 0;
        // Counts which of the picture resources 0..99 are tagged for the current language: bit
        // language of each file's first byte. A missing file throws and is simply not counted.
        for (int l1 = 0; l1 < 100; l1++)
        {
          try
          {
            inputstream = GameCanvas2.midlet.getClass().
                          getResourceAsStream("/" + l1 + ".pic");

            DataInputStream datainputstream1 = new DataInputStream(inputstream);
            // The first byte of a .pic file is a bit mask of the languages the picture belongs to.
            byte byte0 = datainputstream1.readByte();
            // language is used here as a bit index, so it must be 0..7 for the byte mask to
            // make sense.
            byte byte1 = (byte) (1 << GameCanvas2.language);
            datainputstream1.close();

            if ((byte0 & byte1) != 0)
            {
              GameCanvas2.pictureCount++;
            }
          }
          catch (Exception exception2)
          {
          }
        }
      }
    }
    catch (IOException ioexception)
    {
    }
  }

  /**
   * Reads the score table number table from record store "rspicto_topten"+table. If the store is
   * missing or unreadable, an empty Vector comes back. If a record is truncated, the entries read
   * before the error are kept.
   */
  public static Vector loadTopTen(int table)
  {
    Vector vector = new Vector();

    RecordStore recordstore = null;
    ByteArrayInputStream bytearrayinputstream = null;
    DataInputStream datainputstream = null;

    try
    {
      byte[] abyte0 = null;
      // false means the store is not created, so a missing table throws and the empty Vector is
      // returned.
      recordstore = RecordStore.openRecordStore("rspicto_topten" + table, false);
      abyte0 = recordstore.getRecord(1);
      bytearrayinputstream = new ByteArrayInputStream(abyte0);
      datainputstream = new DataInputStream(bytearrayinputstream);
    }
    catch (Exception exception)
    {
      return vector;
    }

    try
    {
      // Record layout, as saveTopTen writes it: a short entry count, then per entry an int score,
      // a short label length and that many chars.
      int i = datainputstream.readShort();
      for (int j = 0; j < i; j++)
      {
        ScoreEntry scoreentry = new ScoreEntry("");
        scoreentry.score = datainputstream.readInt();
        char[] ac = new char[datainputstream.readShort()];
        for (int k = 0; k < ac.length; k++)
        {
          ac[k] = datainputstream.readChar();
        }

        scoreentry.label = new String(ac);
        vector.addElement(scoreentry);
      }
    }
    catch (Exception exception1)
    {
    }

    try
    {
      bytearrayinputstream.close();
      datainputstream.close();
      recordstore.closeRecordStore();
    }
    catch (Exception exception2)
    {
    }

    return vector;
  }

  /**
   * Sorts highest score first, serialises in the layout loadTopTen reads and writes it as record 1
   * of "rspicto_topten" + i, creating the store if needed.
   */
  public static void saveTopTen(Vector vector, int i)
  {
    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
    DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
    RecordStore recordstore = null;
    vector = sortEntries(vector);

    try
    {
      dataoutputstream.writeShort(vector.size());
      for (byte byte0 = 0; byte0 < vector.size(); byte0++)
      {
        ScoreEntry scoreentry = (ScoreEntry) vector.elementAt(byte0);
        dataoutputstream.writeInt(scoreentry.score);
        dataoutputstream.writeShort(scoreentry.label.length());

        for (int j = 0; j < scoreentry.label.length(); j++)
        {
          dataoutputstream.writeChar(scoreentry.label.charAt(j));
        }
      }
    }
    catch (Exception exception)
    {
    }

    byte[] abyte0 = bytearrayoutputstream.toByteArray();

    try
    {
      recordstore = RecordStore.openRecordStore("rspicto_topten" + i, true);
      // In a new store the first added record gets ID 1, so later saves can overwrite record 1
      // with setRecord.
      if (recordstore.getNumRecords() == 0)
      {
        recordstore.addRecord(abyte0, 0, abyte0.length);
      }
      else
      {
        recordstore.setRecord(1, abyte0, 0, abyte0.length);
      }
    }
    catch (RecordStoreException recordstoreexception)
    {
    }

   try
   {
      recordstore.closeRecordStore();
   }
   catch (Exception e)
   {}
  }

  /**
   * Selection sort into a new Vector, highest score first; the input Vector keeps its order
   * because its references are copied first.
   */
  public static Vector sortEntries(Vector vector)
  {
    Vector vector1 = new Vector();
    Vector vector2 = new Vector();
    for (int i = 0; i < vector.size(); i++)
    {
      vector2.addElement(vector.elementAt(i));
    }

    for (; vector2.size() > 0;)
    {
      int j = 0;
      for (int k = 0; k < vector2.size(); k++)
      {
        ScoreEntry scoreentry = (ScoreEntry) vector2.elementAt(k);
        ScoreEntry scoreentry1 = (ScoreEntry) vector2.elementAt(j);
        // Only a strictly greater score replaces the pick, so equal scores keep their input order:
        // scores 5, 9, 9, 2 come out as 9 (second entry), 9 (third), 5, 2.
        if (scoreentry.score > scoreentry1.score)
        {
          j = k;
        }
      }

      vector1.addElement(vector2.elementAt(j));
      vector2.removeElementAt(j);
    }

    return vector1;
  }

  /**
   * Replaces only the first '%' in s with s1, so "v%" and "1.2" give "v1.2"; a string without '%'
   * is returned as is.
   */
  public static String fillPlaceholder(String s, String s1)
  {
    int i = s.indexOf(0x25);
    if (i >= 0)
    {
      s = s.substring(0, i) + s1 + s.substring(i + 1);
    }
    return s;
  }

  /**
   * Upper-cases ASCII letters and the code points 0xE0..0xFD by subtracting 0x20, so 'é' (0xE9)
   * becomes 'É' (0xC9); every other char is returned unchanged.
   */
  public static char toUpperChar(char c)
  {
    if ((c >= 'a') && (c <= 'z'))
    {
      c = (char) (0x41 + (c - 0x61));
    }
    else if ((c >= 'A') && (c <= 'Z'))
    {
      return c;
    }
    else if ((c >= '\340') && (c <= '\375'))
    {
      // Example: 'ñ' (0xF1) maps to 0xD1, 'Ñ'.
      c = (char) (0xc0 + (c - 0xe0));
    }
    return c;
  }

  /**
   * Interruptions and other exceptions are swallowed, so the sleep may end early without notice.
   */
  private static void sleep(long l)
  {
    try
    {
      Thread.sleep(l);
    }
    catch (Exception exception)
    {
    }
  }

  /**
   * Draws the splash once after a resume, then the progress panel or banner when a transition is
   * running, and finally copies the back buffer to the screen; while paused it draws nothing.
   */
  public final void paint(Graphics g)
  {
    if (paused)
    {
      return;
    }

    // Draw splash screen at launch
    if (repaintPending && (splashImage != null))
    {
      screenGraphics.setClip(0, 0, GameCanvas2.screenWidth, screenHeight);
      screenGraphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      repaintPending = false;
    }

    // font is null between the logo screen and the final font load in initGame, so the panel is
    // not drawn during that gap.
    if (font != null && screenGraphics != null && !GameCanvas2.idle)
    {
      if (messageState >= 1)
      {
        screenGraphics.setClip(0, 0, GameCanvas2.screenWidth, screenHeight);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, GameCanvas2.screenWidth, screenHeight);
      }

      screenGraphics.setClip(0, panelY, GameCanvas2.screenWidth, panelHeight);

      // The bar is 3/4 of the panel width and centred on it; example: panelWidth 88 gives k = 66,
      // and with targetValue 153 and scrollPosition 51 the filled part is 66 * 51 / 153 = 22 px.
      int k = (panelWidth * 3) >> 2;
      int x = panelX + (panelWidth >> 1) - (k >> 1);
      int y = panelY + (panelHeight >> 1) + 5;
      int l = 0;

      // Once the count reaches the target the bar is full without dividing, and the clamp below
      // also covers a count past the target.
      if (scrollPosition >= targetValue)
      {
        l = k;
      }
      else
      {
        l = (k * scrollPosition) / targetValue;
      }

      if (l > k)
      {
        l = k;
      }

      if (messageState >= 1) // Draw transition surround box
      {
        screenGraphics.setColor(0x618549);
        screenGraphics.fillRect(0, panelY, GameCanvas2.screenWidth, panelHeight);
        screenGraphics.setColor(0xDEF4DE);
        screenGraphics.fillRect(0, panelY + 1, GameCanvas2.screenWidth, panelHeight - 2);
      }

      if (messageState == 4) //draw message banner scroller
      {
        // The banner moves 4 px left at most once per 80 ms, however often paint() runs.
        long l2 = System.currentTimeMillis();
        if (l2 > nextScrollTime)
        {
          scrollPosition -= 4;
          nextScrollTime = l2 + 80L;
        }

        // When the text has moved fully out on the left it starts again at the right edge.
        if (scrollPosition < -panelWidth)
        {
          scrollPosition = GameCanvas2.screenWidth;
        }

        font.drawText(screenGraphics, bannerText, scrollPosition,
                      panelY + (panelHeight >> 1) - (font.glyphHeight >> 1), 0);

        // Clears a strip one glyph high at the bottom of the screen and draws string 20 at its
        // left end.
        screenGraphics.setColor(0xDEF4DE);
        screenGraphics.setClip(0, screenHeight - font.glyphHeight - 1, GameCanvas2.screenWidth, font.glyphHeight + 1);
        screenGraphics.fillRect(0, screenHeight - font.glyphHeight - 1, GameCanvas2.screenWidth, font.glyphHeight + 1);
        screenGraphics.setClip(2, screenHeight - font.glyphHeight + 1, font.measureString(GameCanvas2.strings[20]) + 2, font.glyphHeight);
        font.drawText(screenGraphics, GameCanvas2.strings[20], 2, screenHeight - font.glyphHeight + 1, 20);
      }
      else //draw the progress bar
      {
        screenGraphics.setColor(highlightColor);
        screenGraphics.fillRect(x, y, l, 10);
        screenGraphics.setColor(0);
        screenGraphics.drawRect(x, y, k, 10);
      }

      if (((messageState == 3) || (messageState == 1)) && (strings != null) &&
          (strings[24] != null) && !hintHidden)
      {
        font.drawText(screenGraphics, GameCanvas2.strings[24], GameCanvas2.screenWidth >> 1,
                           panelY + (panelHeight >> 1) - font.glyphHeight, 1);
      }
    }

    // Before initGame creates the back buffer, the Graphics passed here becomes screenGraphics, so
    // early drawing targets the display directly.
    if (GameCanvas2.backBuffer != null)
    {
      g.setClip(0, 0, GameCanvas2.screenWidth, screenHeight);
      g.drawImage(GameCanvas2.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      screenGraphics = g;
    }
  }

  /**
   * serviceRepaints waits until the pending paint() has run, so each call completes one frame;
   * nothing is drawn while paused or not shown.
   */
  public final void requestRepaint()
  {
    if (!paused && isShown())
    {
      repaint();
      serviceRepaints();
    }
  }

  /**
   * Stores one key for run() instead of acting on it; presses are dropped while a transition holds
   * inputLocked.
   */
  public final synchronized void keyPressed(int keyId)
  {
    if (inputLocked)
    {
      return;
    }
    int i = 0;

    // Codes -6 and -7 are swapped with each other and kept as raw codes, like digits, '#' and '*';
    // all other keys become game actions, so both kinds share one int value space.
    if ((keyId == -6) || (keyId == -7))
    {
      keyId = (keyId == -6) ? -7 : -6;
      i = keyId;
    }
    else if ((keyId >= Canvas.KEY_NUM0 && keyId <= Canvas.KEY_NUM9) || // 0..9
             keyId==Canvas.KEY_POUND || keyId==Canvas.KEY_STAR)        // # *
    {
      i = keyId;
    }
    else
    {
      // getGameAction returns 0 for a key with no action, and 0 in pendingKey means no key, so
      // such a press is ignored.
      i = getGameAction(keyId);
    }

    // Digits 1-4 and 6-9 and the four arrow actions count as direction keys; run() keeps repeating
    // a held key only when this flag is set.
    GameCanvas2.digitKeyDown = false;

    if ((i == Canvas.KEY_NUM1) || (i == Canvas.KEY_NUM2) ||
        (i == Canvas.KEY_NUM3) || (i == Canvas.KEY_NUM4) ||
        (i == Canvas.KEY_NUM6) || (i == Canvas.KEY_NUM7) ||
        (i == Canvas.KEY_NUM8) || (i == Canvas.KEY_NUM9) ||
        (i == Canvas.LEFT) || (i == Canvas.RIGHT) || (i == Canvas.UP) ||
        (i == Canvas.DOWN))
    {
      GameCanvas2.digitKeyDown = true;
    }

    GameCanvas2.keyDown = true;
    GameCanvas2.pendingKey = i;
  }

  /**
   * Clearing both flags ends the auto-repeat that run() keeps up while a direction key is held.
   */
  public final synchronized void keyReleased(int keyId)
  {
    digitKeyDown = false;
    keyDown = false;
  }

  /**
   * Pauses the loop and the music when the canvas leaves the screen; the repaintPending reset
   * stops run() from treating this as a resume.
   */
  public final synchronized void hideNotify()
  {
    repaintPending = false;
    if (!paused)
    {
      paused = true;
      MusicCanvas.pauseTrack();
    }
  }

  /**
   * repaintPending set here is the resume signal: paint() redraws the splash and run() pauses the
   * game and decides whether music restarts.
   */
  public final synchronized void showNotify()
  {
    repaintPending = true;
    paused = false;
  }

  /**
   * Loads record 1 of "rspicto". The field order must match saveState exactly. With flag true, a
   * missing store resets and saves a fresh state (language -1 with EFIGS on), and a corrupt record
   * resets the settings. Returns language.
   */
  private static int loadState(boolean flag)
  {
    RecordStore recordstore = null;
    ByteArrayInputStream bytearrayinputstream = null;
    DataInputStream datainputstream = null;

    try
    {
      byte[] abyte0 = null;
      recordstore = RecordStore.openRecordStore("rspicto", false);
      abyte0 = recordstore.getRecord(1);
      bytearrayinputstream = new ByteArrayInputStream(abyte0);
      datainputstream = new DataInputStream(bytearrayinputstream);

      try
      {
        // Fields are read in the exact order saveState writes them; a short or corrupt record
        // stops at the first failing field, and the fields read before it keep their new values.
        GameCanvas2.language = datainputstream.readInt();
        GameCanvas2.queueIndex = datainputstream.readInt();
        GameCanvas2.pickCount = datainputstream.readInt();
        GameCanvas2.randomSeed = datainputstream.readLong();
        GameCanvas2.soundOn = datainputstream.readBoolean();
        GameCanvas2.vibrationOn = datainputstream.readBoolean();
        GameCanvas2.tutorialShown = datainputstream.readBoolean();
        GameCanvas2.playerNames = new String[6];
        for (int i = 0; i < 6; i++)
        {
          GameCanvas2.playerNames[i] = datainputstream.readUTF();
        }

        GameCanvas2.nameGrid = new char[5][11];
        for (int j = 0; j < 5; j++)
        {
          for (int k = 0; k <= 10; k++)
          {
            GameCanvas2.nameGrid[j][k] = datainputstream.readChar();
          }
        }

      }
      catch (Exception exception2)
      {
        // resetState then restores sound, vibration, names and nameGrid and clears the top-ten
        // tables, while language, queueIndex, pickCount and randomSeed keep what was read.
        if (flag)
        {
          resetState();
        }
      }

      recordstore.closeRecordStore();
    }
    catch (Exception exception)
    {
      // A missing store or record lands here; with flag true it writes fresh defaults so the next
      // load finds record 1.
      if (flag)
      {
        resetState();
        GameCanvas2.randomSeed = System.currentTimeMillis();
        GameCanvas2.queueIndex = 0;
        GameCanvas2.pickCount = 0;
        GameCanvas2.language = (GameCanvas2.efigsEnabled) ? -1 : 0;
        saveState();
      }
    }

    return GameCanvas2.language;
  }

  /**
   * Clears the top-ten tables 1..16 (5*3+1), reloads the sound default from the JAD and rebuilds
   * the default player names. The names are empty if the language strings are not loaded yet.
   */
  public static void resetState()
  {
    // Runs 16 times, for tables 1..16; the progress tick is skipped when gameScreen does not exist
    // yet.
    for (int i = 0; i < 5 * 3 + 1; i++)
    {
      if (gameScreen != null)
      {
        tickTransition();
      }

      saveTopTen(new Vector(), i + 1);
    }

    try
    {
      // A missing property makes equals throw, and the catch then turns both options on.
      GameCanvas2.soundOn = GameCanvas2.midlet.getAppProperty("Sound-Default").equals("ON");
      GameCanvas2.vibrationOn = GameCanvas2.midlet.getAppProperty("Vibration-Default").equals("ON");
    }
    catch (Exception exception)
    {
      GameCanvas2.soundOn = true;
      GameCanvas2.vibrationOn = true;
    }

    // This line overrides the property value, so vibrationOn ends true in every case.
    GameCanvas2.vibrationOn = true;
    GameCanvas2.playerNames = new String[6];
    for (int j = 0; j < 6; j++)
    {
      // Default names are string 23 followed by 1..6, for example "Player1" if string 23 were
      // "Player".
      GameCanvas2.playerNames[j] = (strings != null && strings[23] != null) ? new StringBuffer().append
                                                       (strings[23]).append
                                                       (j + 1).toString() : "";
    }

    if (gameScreen != null)
    {
      tickTransition();
    }

    GameCanvas2.nameGrid = new char[5][11];
    for (int k = 0; k < 5; k++)
    {
      for (int i1 = 0; i1 <= 10; i1++)
      {
        GameCanvas2.nameGrid[k][i1] = 0;
      }
    }
  }

  /**
   * Writes the fields in the order loadState reads them, then stores the bytes as record 1 of
   * "rspicto", creating the store if needed; playerNames needs 6 entries and nameGrid 5 rows of
   * 11.
   */
  public static void saveState()
  {
    byte[] abyte0 = null;
    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
    DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);

    try
    {
      dataoutputstream.writeInt(GameCanvas2.language);
      dataoutputstream.writeInt(GameCanvas2.queueIndex);
      dataoutputstream.writeInt(GameCanvas2.pickCount);
      dataoutputstream.writeLong(GameCanvas2.randomSeed);
      dataoutputstream.writeBoolean(GameCanvas2.soundOn);
      dataoutputstream.writeBoolean(GameCanvas2.vibrationOn);
      dataoutputstream.writeBoolean(GameCanvas2.tutorialShown);
      // writeUTF stores each name as a 2-byte length plus modified UTF-8, which readUTF in
      // loadState expects.
      for (int i = 0; i < 6; i++)
      {
        dataoutputstream.writeUTF(GameCanvas2.playerNames[i]);
      }

      for (int j = 0; j < 5; j++)
      {
        for (int k = 0; k <= 10; k++)
        {
          dataoutputstream.writeChar(GameCanvas2.nameGrid[j][k]);
        }
      }

      abyte0 = bytearrayoutputstream.toByteArray();
      dataoutputstream.close();
      bytearrayoutputstream.close();
    }
    catch (Exception exception)
    {
    }

    RecordStore recordstore = null;
    try
    {
      recordstore = RecordStore.openRecordStore("rspicto", true);
      // As with the top-ten tables, the first record added to a new store gets ID 1, which later
      // saves overwrite.
      if (recordstore.getNumRecords() == 0)
      {
        recordstore.addRecord(abyte0, 0, abyte0.length);
      }
      else
      {
        recordstore.setRecord(1, abyte0, 0, abyte0.length);
      }
    }
    catch (RecordStoreException recordstoreexception)
    {
    }

    try
    {
      recordstore.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * First call runs initGame and closes its loading transition; the loop then runs until running
   * becomes false, and then stops music and destroys the MIDlet.
   */
  public final void run()
  {
    if (firstRun)
    {
      firstRun = false;
      initGame();
      repaintPending = false;
      running = true;
      endTransition();
      GameCanvas2.idle = true;
    }

    while (running)
    {
      try
      {
        // Every pass sleeps 100 ms before the frame, and the 40 ms padding below is added after
        // it; example: 15 ms of work gives 25 ms padding, about 125 ms per pass.
        Thread.sleep(100L);
        Thread.yield();
      }
      catch (InterruptedException interruptedexception)
      {
      }
      long l = System.currentTimeMillis();

      if (!paused)
      {
        // repaintPending is set by showNotify, so this block runs once after the canvas is shown
        // again.
        if (repaintPending)
        {
          repaintPending = false;
          if (gameScreen != null)
          {
            gameScreen.lastPaintTime = System.currentTimeMillis();
          }

          // Finishes a transition that endTransition deferred while the canvas was paused or a
          // resume was pending.
          if (needsReload)
          {
            needsReload = false;
            endTransition();
          }

          suspendGame();
          sleep(250L);

          // If suspendGame left a different screen showing, music is resumed in the next step;
          // saveRequested serves here only as that resume flag.
          if ((gameScreen.currentItem != gameScreen.pauseMenu) &&
              (gameScreen.currentItem != gameScreen.resumeMenu))
          {
            saveRequested = true;
          }
        }

        if (saveRequested)
        {
          saveRequested = false;
          MusicCanvas.resumeTrack();
        }

        // One key is delivered per pass; the board gets it first while a puzzle is in play, then
        // the screen gets it too.
        if (pendingKey != 0)
        {
          int x;
          // Read and cleared under keyPressed's lock, so a key pressed meanwhile is not lost.
          synchronized (this)
          {
            x = pendingKey;
            // pendingKey stays set only while a puzzle is active on a dirty board and a direction
            // key is still held, so such a key repeats on every pass; any other key is cleared and
            // handled once.
            if (!GameCanvas2.puzzleActive || !puzzleActive || pictureBoard == null || !pictureBoard.dirty || !keyDown ||
                keyDown && !digitKeyDown)
            {
              pendingKey = 0;
            }
            if (pendingKey != 0 && lastHandledKey == pendingKey && !digitKeyDown)
            {
              pendingKey = 0;
              x = 0;
            }
          }
          if (GameCanvas2.puzzleActive && (GameCanvas2.pictureBoard != null) && GameCanvas2.pictureBoard.dirty)
          {
            GameCanvas2.pictureBoard.handleKey(x);
          }
          gameScreen.keyPressed(x);
          lastHandledKey = pendingKey;
        }

        // Once no key is pending during play, PictoCanvas.lastDirection is reset to -1.
        if ((pendingKey == 0) && (pictureBoard != null) && GameCanvas2.puzzleActive &&
            GameCanvas2.pictureBoard.dirty)
        {
          PictoCanvas.lastDirection = -1;
        }

        // Starting the fade-in sets a deadline 750 ms ahead and an offset of the full game height;
        // the screen is not painted on this pass.
        if (GameCanvas2.pendingTransition)
        {
          GameCanvas2.pendingTransition = false;
          gameScreen.fadingIn = true;
          gameScreen.pendingTransition = System.currentTimeMillis() + 750L;
          gameScreen.transitionOffset = GameCanvas2.gameHeight;
        }
        else
        {
          gameScreen.paint(screenGraphics);
        }

        // The board is drawn over the screen only after the fade-in, and its playback advances
        // only while no transition panel is showing.
        if ((pictureBoard != null) && !gameScreen.fadingIn &&
            (GameCanvas2.pictureBoard.dirty || (gameMode >= 5)))
        {
          if (GameCanvas2.pictureBoard.playingBack && idle)
          {
            GameCanvas2.pictureBoard.stepPlayback();
          }

          if (GameCanvas2.pictureBoard.dirty)
          {
            GameCanvas2.pictureBoard.paint(screenGraphics);
          }
        }
        // Runs on every active pass, after both board and screen have been drawn.
        MusicCanvas.stopShortTrack();

        requestRepaint();
      }

      long l1 = System.currentTimeMillis();
      if (l1 - l < 40L)
      {
        // wait out the rest of the 40 ms frame
        int i1 = (int) (40L - (l1 - l));
        if (i1 > 0 && i1 < 40)
        {
          sleep(i1);
        }
      }
    }

    MusicCanvas.stop();
    midlet.notifyDestroyed();
  }

  /**
   * Measures the layout, shows the logo animation for at least 6 seconds, shows the splash and
   * then loads state, strings, images and the menus inside one transition; it ends by opening the
   * language menu on a first EFIGS launch or the main menu otherwise.
   */
  private void initGame()
  {
    // This font serves only to measure glyph height for the hint bar under the game area: 1.5
    // glyph heights plus 4, plus 4 more for glyphs of 8 px or less.
    font = new TextFont(1);
    PictoMIDlet.screenWidth = getWidth();
    PictoMIDlet.screenHeight = getHeight();

    // Example: glyph height 10 gives 10 + 5 + 4 = 19, so gameHeight is screenHeight - 19; height 8
    // gives 8 + 4 + 4 + 4 = 20.
    int i = font.glyphHeight + (font.glyphHeight >> 1) + 4;
    if (font.glyphHeight <= 8)
    {
      i += 4;
    }

    PictoMIDlet.gameHeight = PictoMIDlet.screenHeight - i;
    font = null;
    screenWidth = PictoMIDlet.screenWidth;
    gameHeight = PictoMIDlet.gameHeight;
    screenHeight = PictoMIDlet.screenHeight;
    GameScreen.screenWidth = screenWidth;
    GameScreen.screenHeight = gameHeight;
    GameScreen.canvasHeight = screenHeight;
    // From here on everything is drawn into this buffer through screenGraphics, and paint() copies
    // it out.
    GameCanvas2.backBuffer = Image.createImage(screenWidth, screenHeight);
    GameCanvas2.screenGraphics = backBuffer.getGraphics();
    GameCanvas2.font = new TextFont(0);
    font.buildImage(0, 0);
    font.spacing = 0;
    imageCache = new Hashtable();

    try
    {
      Image image = Image.createImage("/spiral.png");
      imageCache.put("spiral", new ImageSprite(image));

      // Palette entry 7 of the cursor PNG is set to 0 before decoding; loadPngImage then rewrites
      // the PLTE chunk's CRC, since PNG decoders check chunk CRCs.
      byte[] abyte0 = readResource("/toolsCurs.png");
      patchPaletteColor(abyte0, 7, 0);

      Image image1 = loadPngImage(abyte0);
      imageCache.put("toolsCurs", new ImageSprite(image1, 7));
    }
    catch (Exception exception)
    {
    }

    int j = 0;

    // Only languages 0..4 have a caption string; -1 or any value out of range falls back to 0.
    if ((j = loadState(false)) < 0 || j >= 5)
    {
      j = 0;
    }

    loadStrings(false);

    // loadStrings(false) keeps only strings 0..11, and string j here is the logo-screen caption
    // for language j, wrapped to the screen width minus 4.
    char[] ac = font.wrapText(strings[0 + j], screenWidth - 4);
    String s = new String(ac);
    int l = font.measureChars(ac);
    Image image2 = null;
    Image image3 = null;
    Graphics graphics = null;
    ImageSprite imagesprite = null;
    int j1 = 0;

    try
    {
      image2 = Image.createImage("/ea.png");
      image3 = Image.createImage(screenWidth, screenHeight);
      imagesprite = (ImageSprite) imageCache.get("toolsCurs");
      j1 = ((ImageSprite) imageCache.get("spiral")).frameHeight;
    }
    catch (Exception exception1)
    {
    }

    int k1 = image2.getWidth();
    int l1 = image2.getHeight();
    // Centres the logo horizontally and, together with the caption, vertically in the game area,
    // but keeps its top at least the spiral frame height plus 12 px from the top.
    int i2 = (screenWidth >> 1) - (k1 >> 1);
    int j2 = (gameHeight >> 1) - ((l1 + l) >> 1);
    if (j2 < j1 + 12)
    {
      j2 = j1 + 12;
    }

    // The three points form a triangle whose long edge runs from below-left of the logo to above
    // its right edge; filled white and moved diagonally each frame, it hides a changing part of
    // the logo.
    int k2 = i2 + k1;
    int l2 = j2 + l1;
    int i3 = i2 - k1;
    int j3 = l2;
    int k3 = k2;
    int l3 = j2 - l1;

    graphics = image3.getGraphics();
    GameScreen.drawScreenFrame(graphics, 4, 0);
    GameScreen.drawRoundedBox(graphics, i2 - 6, j2 - 6, k1 + 12, l1 + 12, 0xffffff, 0, -1, -1, -1);
    // The logo screen ends 6 seconds after this point, counting the animation time.
    long l4 = System.currentTimeMillis();
    l4 += 6000L;
    loadSinTable();

    boolean flag = false;
    int i4 = -1;
    int j4 = -1;
    int k4 = -1;
    int l4_1 = -1;
    int STEP_COUNT = -1;
    int STEP_INDEX = 0;
    int HALF_WIDTH = 0;
    System.gc();

    // animate the cursor along a circle around the logo
    for (; !flag;)
    {
      // Cursor coordinates are fixed point with 8 fractional bits (value << 8), so the
      // interpolation below keeps sub-pixel steps.
      long l5 = System.currentTimeMillis();
      // Each step covers 1/STEP_COUNT of the remaining distance; with 4, 3, 2 and 1 the last step
      // divides by 1 and lands exactly on the target.
      if (STEP_COUNT > 0)
      {
        i4 = i4 + (k4 - i4) / STEP_COUNT;
        j4 = j4 + (l4_1 - j4) / STEP_COUNT;
        STEP_COUNT--;
      }
      // A new segment starts at the previous target (or, on the first pass, at a point on the
      // circle) and aims at a point on a circle of radius k1/2 around (i2 + k1/2, j2 + k1/2).
      if (STEP_COUNT <= 0)
      {
        int i5 = 0;
        int j5 = 0;
        if (i4 == -1)
        {
          STEP_INDEX += 9;
          i5 = i2 + (k1 >> 1) + ((sin(315 + STEP_INDEX) * (k1 >> 1)) >> 8);
          j5 = j2 + (k1 >> 1) + ((cos(315 + STEP_INDEX) * (k1 >> 1)) >> 8);
        }
        else
        {
          i5 = k4 >> 8;
          j5 = l4_1 >> 8;
        }

        int k5 = j5;
        // STEP_INDEX grows by 9 per segment, and the target angle alternates between 675 -
        // STEP_INDEX and 675 + STEP_INDEX, so the cursor swings across the circle with a widening
        // arc.
        int l5_2 = 360 + 315 - (STEP_INDEX += 9);

        if (HALF_WIDTH == 0)
        {
          l5_2 = 360 + 315 + STEP_INDEX;
        }

        // Each offset is (table value * radius) >> 8; both angle arguments stay positive, which
        // sin and cos need.
        int i5_2 = i2 + (k1 >> 1) + ((sin(l5_2) * (k1 >> 1)) >> 8);
        int j5_2 = j2 + (k1 >> 1) + ((cos(l5_2) * (k1 >> 1)) >> 8);
        i4 = i5 << 8;
        j4 = k5 << 8;
        k4 = i5_2 << 8;
        l4_1 = j5_2 << 8;
        if (HALF_WIDTH == 0)
        {
          HALF_WIDTH = 1;
        }
        else
        {
          HALF_WIDTH = 0;
        }
        // The animation stops once STEP_INDEX reaches 180, after the frame that set it; each frame
        // is followed by a 10 ms sleep.
        STEP_COUNT = 4;
        if (STEP_INDEX >= 180)
        {
          flag = true;
        }
      }

      screenGraphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      screenGraphics.drawImage(image3, 0, 0, Graphics.TOP | Graphics.LEFT);
      screenGraphics.setClip(i2, j2, k1, l1);
      screenGraphics.setColor(0xffffff);
      screenGraphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.gameHeight);
      screenGraphics.drawImage(image2, i2, j2, Graphics.TOP | Graphics.LEFT);

      // The triangle's offset grows with STEP_INDEX, from 0 up to about the logo width k1 at the
      // end.
      int i1_2 = ((STEP_INDEX - 9) * k1) / 180;
      screenGraphics.setColor(0xffffff);
      screenGraphics.fillTriangle(i3 + i1_2, j3 + i1_2, k3 + i1_2, l3 + i1_2, k2 + i1_2, l2 + i1_2);
      screenGraphics.setColor(0xff00ff);
      screenGraphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      // The sprite is drawn 46 px above the interpolated point.
      imagesprite.draw(screenGraphics, i4 >> 8, (j4 >> 8) - 46, 0);
      font.drawText(screenGraphics, s, screenWidth >> 1, j2 + l1 + font.glyphHeight, 1);

      requestRepaint();
      sleep(10L);
    }

    // The sine table is used only by the loop above, so it is dropped before the wait.
    releaseSinTable();
    // Busy-waits until the 6-second mark and redraws only when showNotify flagged a resume,
    // because the screen may have been lost while hidden.
    for (; System.currentTimeMillis() < l4;)
    {
      if (repaintPending)
      {
        repaintPending = false;
        screenGraphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        screenGraphics.drawImage(image3, 0, 0, Graphics.TOP | Graphics.LEFT);
        screenGraphics.setClip(i2, j2, k1, l1);
        screenGraphics.setColor(0xffffff);
        screenGraphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.gameHeight);
        screenGraphics.drawImage(image2, i2, j2, Graphics.TOP | Graphics.LEFT);
        screenGraphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        font.drawText(screenGraphics, s, screenWidth >> 1, j2 + l1 + font.glyphHeight, 1);
        requestRepaint();
      }
    }

    System.gc();
    // Draw splash screen at launch
    splashImage =null;
    try
    {
       splashImage   = Image.createImage("/splash.png");
    }
    catch(Exception e)
    {
    }


    l4 = System.currentTimeMillis();
    screenGraphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
    screenGraphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    repaintPending = false;
    requestRepaint();

    // targetValue is how many tickTransition calls fill the bar; the smaller value fits the first
    // EFIGS launch, where loadStrings(true), which ticks once per string, is skipped.
    startTransition(((efigsEnabled) && (language==-1)) ? 13 : 153);

    highlightColor = 0xFFFF00;
    messageState = 0;
    // Places the panel so that its bottom sits at 3/4 of the game height, replacing the centred
    // position that startTransition set.
    panelY = 3 * gameHeight / 4 - panelHeight;
    tickTransition();
    // The full load resets and saves defaults when the store is missing or corrupt, and may
    // replace language, which decides the branches below.
    loadState(true);
    // shuffle reseeds from randomSeed, so a stored seed rebuilds the same order as in the last
    // session and the stored queueIndex continues where it stopped.
    GameCanvas2.random = new Random(GameCanvas2.randomSeed);
    GameCanvas2.shuffledOrder = new Vector();

    for (int i3_1 = 0; i3_1 < 100; i3_1++)
    {
      GameCanvas2.shuffledOrder.addElement(new Integer(i3_1));
    }

    GameCanvas2.shuffledOrder = shuffle(GameCanvas2.shuffledOrder);
    tickTransition();

    // Don't load strings for n-e language whille starting Menu Option Screen.

    if (!(GameCanvas2.efigsEnabled) || ((GameCanvas2.efigsEnabled) && (GameCanvas2.language > -1)))
    {
      strings = null;

      System.gc();
      loadStrings(true);
    }

    System.gc();
    tickTransition();
    TextEntry textentry = new TextEntry(2, 2, 0);
    MessageBubble messagebubble = new MessageBubble("");
    System.gc();
    tickTransition();
    font = null;
    System.gc();
    // The final font takes the panel's colours, the same two that paint() uses for the panel frame
    // and fill.
    font = new TextFont(1);
    font.buildImage(0xDEF4DE, 0x618549);
    font.spacing = -1;

    try
    {
      Image image4 = Image.createImage("/page_peel.png");
      imageCache.put("page_peel", new ImageSprite(image4, 4));
      Image image5 = Image.createImage("/arrows.png");
      imageCache.put("arrows", new ImageSprite(image5, 4));
      Image image6 = Image.createImage("/artist_guesser.png");
      imageCache.put("artist_guesser", new ImageSprite(image6, 2));
      Image image7 = Image.createImage("/shadows.png");
      imageCache.put("shadows", new ImageSprite(image7, 3));
    }
    catch (Exception exception2)
    {
    }

    tickTransition();
    splashImage=null;
    System.gc();
    gameScreen = new GameScreen(this);
    tickTransition();

    // Strings for a language are not loaded on a first EFIGS launch, so only the language menu is
    // shown and no music starts.
    if (efigsEnabled && language == -1)
    {
      gameScreen.buildMenus();
      tickTransition();
      gameScreen.showMenu(gameScreen.firstLanguageMenu);
      firstMenuOpened = true;
    }
    else
    {
      tickTransition();
      gameScreen.buildMenus();

      gameScreen.showMenu(gameScreen.mainMenu);

      // The tutorial opens once; tutorialShown is saved at once so the next launch goes straight
      // to the main menu.
      if (!tutorialShown)
      {
        GameCanvas2.gameMode = 4;
        GameCanvas2.stage = 0;
        // TUTORIAL_TITLES[0] indexes strings, so strings must be fully loaded at this point; this
        // branch only runs when a language is set.
        gameScreen.tutorialPage.title = strings[TUTORIAL_TITLES[0]];
        gameScreen.layoutBoard(false);
        gameScreen.showMenu(gameScreen.tutorialPage);
        tutorialShown = true;
        saveState();
      }

      MusicCanvas.play("theme", true);
    }

    endTransition();
    splashImage=null;
    System.gc();
    repaintPending = true;
  }

  /**
   * Opens the pause menu and stops music only when a mode is active and either the board is in
   * play or the current screen item has layout 4; wasPlaying remembers whether the board was
   * active, and clearing dirty stops run() from updating it.
   */
  public static void suspendGame()
  {
    if (gameMode >= 0 &&
        ((GameCanvas2.pictureBoard != null) && GameCanvas2.pictureBoard.dirty ||
         (gameScreen.currentItem.layout == 4)))
    {
      gameScreen.showMenu(gameScreen.pauseMenu);

      MusicCanvas.stop();
      wasPlaying = GameCanvas2.pictureBoard.dirty;
      GameCanvas2.pictureBoard.dirty = false;
    }
  }

  /**
   * Frees the last round's options, bubble and screen buffer, then loads the next picture and
   * restarts its playback.
   */
  public static void startNextRound()
  {
    for (int i = 0; i < gameScreen.options.length; i++)
    {
      gameScreen.options[i] = null;
    }

    gameScreen.guessBubble = null;
    gameScreen.backBuffer = null;
    System.gc();

    roundCount++;
    gameScreen.penalty = 0;
    // The limit drops 1.5 s per round from 75 s down to 45 s; round 1 gives 73500 ms and
    // timePerChar 1671 ms, and from round 20 on it stays 45000 ms with 921 ms.
    gameScreen.timeLimit = Math.max(45000, 75000 - roundCount * 1500);
    gameScreen.timePerChar = (gameScreen.timeLimit - 10000) / 38;

    String s = pictureBoard.loadPictureText(pickNextPicture(), true);
    pictureBoard.startPlayback(35000);
    pictureBoard.dirty = true;
    gameScreen.guessBubble = new MessageBubble(s);
    gameScreen.timeSpent = 0L;
  }

  /**
   * Walks shuffledOrder from queueIndex and returns the first picture whose header has the current
   * language's bit; unreadable files are skipped.
   */
  public static int pickNextPicture()
  {
    int i = -1;

    while (i == -1)
    {
      // At the end of the order a new seed and a fresh shuffle of 0..99 start a new cycle, and
      // both counters restart at 0.
      if (queueIndex >= shuffledOrder.size())
      {
        GameCanvas2.randomSeed = System.currentTimeMillis();
        shuffledOrder.removeAllElements();

        for (int j = 0; j < 100; j++)
        {
          shuffledOrder.addElement(new Integer(j));
        }

        shuffledOrder = shuffle(shuffledOrder);
        GameCanvas2.queueIndex = 0;
        GameCanvas2.pickCount = 0;
      }

      i = ((Integer) shuffledOrder.elementAt(queueIndex)).intValue();
      GameCanvas2.queueIndex++;
      InputStream inputstream;
      try
      {
        inputstream = GameCanvas2.midlet.getClass().getResourceAsStream("/" + i + ".pic");

        DataInputStream datainputstream = new DataInputStream(inputstream);
        byte byte0 = datainputstream.readByte();
        byte byte1 = (byte) (1 << GameCanvas2.language);
        datainputstream.close();

        if ((byte0 & byte1) == 0)
        {
          i = -1;
        }
      }
      catch (Exception exception)
      {
        i = -1;
      }
    }

    // State is saved before pickCount is incremented, so the stored pickCount is one lower than
    // the value in memory until the next save.
    saveState();
    GameCanvas2.pickCount++;

    return i;
  }

  /**
   * Empties the input Vector and returns its elements in a new random order, seeded from
   * randomSeed when it is positive and from the clock otherwise.
   */
  private static Vector shuffle(Vector vector)
  {
    if (GameCanvas2.randomSeed > 0L)
    {
      GameCanvas2.random.setSeed(GameCanvas2.randomSeed);
    }
    else
    {
      GameCanvas2.random.setSeed(System.currentTimeMillis());
    }

    Vector vector1 = new Vector();
    while (vector.size() > 0)
    {
      // >>> 1 clears the sign bit so the index is never negative; example: with 3 elements left
      // and a shifted value of 10, index 10 % 3 = 1 is taken.
      int i = (GameCanvas2.random.nextInt() >>> 1) % vector.size();
      vector1.addElement(vector.elementAt(i));
      vector.removeElementAt(i);
    }

    return vector1;
  }

  /**
   * rankedEntries must not be empty, since its size is the modulus. Starting at a random index, it
   * returns the first active entry with rank 0 and gives it the next rank number.
   */
  public static int pickRankedEntry()
  {
    Random generator = new Random(System.currentTimeMillis());
    // orderedCount is counted once here, before any reset below, so ranks given after a reset
    // continue from this count.
    int start = (generator.nextInt() >>> 1) % rankedEntries.size();
    int index = start;
    int picked = -1;
    int orderedCount = 0;

    for (int i = 0; i < rankedEntries.size(); i++)
    {
      if (((ScoreEntry) rankedEntries.elementAt(i)).rank > 0)
      {
        orderedCount++;
      }
    }

    while (picked == -1)
    {
      ScoreEntry entry = (ScoreEntry) rankedEntries.elementAt(index);
      if (entry.rank == 0 && entry.active)
      {
        entry.rank = orderedCount + 1;
        picked = index;
        break;
      }

      index++;
      if (index >= rankedEntries.size())
      {
        index = 0;
      }

      // Example: 3 active entries ranked 1, 2 and 3 give no free entry; after a full cycle the one
      // ranked 1 is returned with its rank kept and the other two go back to 0.
      if (index == start && picked == -1)
      {
        // every entry was used: keep the first one, clear the rest
        for (int i = 0; i < rankedEntries.size(); i++)
        {
          ScoreEntry other = (ScoreEntry) rankedEntries.elementAt(i);
          if (other.rank == 1 && other.active)
          {
            picked = i;
          }
          else
          {
            other.rank = 0;
          }
        }
      }
    }

    return picked;
  }

  /**
   * Starts the scrolling banner: string 90 with the round number placed at '%', followed by s,
   * entering from the right edge in a panel centred in the game area.
   */
  public static void showBanner(String s)
  {
    bannerText = fillPlaceholder(strings[90], roundCount + "") + s;
    highlightColor = 0x8CB395;
    panelHeight = (font.glyphHeight << 1) + 20;
    panelY = (GameCanvas2.gameHeight >> 1) - (panelHeight >> 1);
    messageState = 4;
    panelWidth = GameScreen.labelFont.measureString(bannerText);
    idle = false;
    scrollPosition = screenWidth;
    nextScrollTime = System.currentTimeMillis() + 80L;
  }

  /**
   * Joins the non-zero chars of one nameGrid row; zeros are dropped wherever they are, so a row A,
   * 0, B, 0... gives "AB".
   */
  public static String readRow(int row)
  {
    String s = "";
    for (int i = 0; i < nameGrid[row].length; i++)
    {
      if (nameGrid[row][i] != 0)
      {
        s = s + nameGrid[row][i];
      }
    }

    return s;
  }

  /**
   * Blocks for 250 ms after starting the vibration; nothing happens when vibration is off.
   */
  public static void vibrate(int i)
  {
    if (GameCanvas2.vibrationOn)
    {
      MusicCanvas.vibrate(i);
      sleep(250L);
    }
  }

  /**
   * With flag true the queue is emptied first and this message becomes sticky, so drawToast shows
   * it again and again instead of removing it; the last call decides stickiness.
   */
  public static void queueToast(String s, boolean flag)
  {
    if (GameCanvas2.toastMessages == null)
    {
      GameCanvas2.toastMessages = new Vector();
    }
    if (flag)
    {
      GameCanvas2.toastMessages.removeAllElements();
    }
    GameCanvas2.toastMessages.addElement(s);
    GameCanvas2.toastSticky = flag;
  }

  /**
   * Draws the first queued message inside the box and restores the caller's clip afterwards; each
   * message is shown for as long as a scroll across the box would take.
   */
  public static void drawToast(Graphics g, TextFont f, int x, int y, int width, int height)
  {
    if ((GameCanvas2.toastMessages != null) && (GameCanvas2.toastMessages.size() > 0))
    {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();

      g.clipRect(x, y, width, height);
      // toastWidth -1 marks a message not yet started: it is measured and placed at the right edge
      // of the box.
      if (GameCanvas2.toastWidth < 0)
      {
        GameCanvas2.toastX = x + width;
        GameCanvas2.toastWidth = f.measureString((String) GameCanvas2.toastMessages.firstElement());
        GameCanvas2.toastTime = System.currentTimeMillis() + 80L;
      }

      // Text wider than the box scrolls at toastX; narrower text is drawn centred while toastX
      // still advances.
      if (GameCanvas2.toastWidth >= width)
      {
        f.drawText(g, (String) GameCanvas2.toastMessages.firstElement(), GameCanvas2.toastX, y + (height >> 1), 2);
      }
      else
      {
        f.drawText(g, (String) GameCanvas2.toastMessages.firstElement(), x + (width >> 1), y + (height >> 1), 3);
      }

      // Example: box width 100 and text width 60 take (100 + 60) / 4 = 40 steps of 80 ms, 3.2 s,
      // before the message is removed or, if sticky, restarted.
      if (GameCanvas2.toastX < x - GameCanvas2.toastWidth)
      {
        if (!GameCanvas2.toastSticky)
        {
          GameCanvas2.toastMessages.removeElementAt(0);
        }
        GameCanvas2.toastWidth = -1;
      }
      else if (System.currentTimeMillis() >= GameCanvas2.toastTime)
      {
        GameCanvas2.toastTime = System.currentTimeMillis() + 80L;
        GameCanvas2.toastX -= 4;
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }

  /**
   * Reads the resource with a single read into a 10240-byte buffer and returns exactly the bytes
   * read; a missing resource makes the stream null, and the catch returns null.
   */
  public static byte[] readResource(String s)
  {
    try
    {
      byte[] abyte0 = new byte[1024 * 10];
      InputStream inputstream = midlet.getClass().getResourceAsStream(s);
      int i = inputstream.read(abyte0);
      inputstream.close();
      byte[] abyte1 = new byte[i];
      System.arraycopy(abyte0, 0, abyte1, 0, i);

      return abyte1;
    }
    catch (Exception exception)
    {
      return null;
    }
  }

  // Overwrites palette entry i of the PNG's PLTE chunk with the RGB color j.
  public static void patchPaletteColor(byte[] abyte0, int i, int j)
  {
    // k is the start of the chunk's 4-byte length field, so k + 8 skips the length and type and
    // lands on the first RGB entry; entry 7 starts 21 bytes later.
    int k = new String(abyte0).indexOf("PLTE") - 4;
    int l = k + 8;
    int n = l + i * 3;
    abyte0[n++] = (byte) (j >> 16);
    abyte0[n++] = (byte) (j >> 8);
    abyte0[n] = (byte) j;
  }

  // Recomputes the CRC of the PLTE chunk, then decodes the PNG.
  public static Image loadPngImage(byte[] abyte0)
  {
    try
    {
      // Without a PLTE chunk indexOf gives -1, so i is -5 and the bytes are decoded unchanged.
      int i = new String(abyte0).indexOf("PLTE") - 4;
      if (i > 0)
      {
        // Big-endian chunk length; k is the offset just after the palette data, where the chunk's
        // CRC is stored.
        int j = ((abyte0[i + 0] & 0xff) << 24) | ((abyte0[i + 1] & 0xff) << 16) | ((abyte0[i + 2] & 0xff) << 8) | (abyte0[i + 3] & 0xff);
        int k = (i + 8) + j;
        // The CRC covers the 4 type bytes plus the data, starting at i + 4; crc32 returns the
        // register before its final inversion, which ~ applies.
        int l = crc32(abyte0, (i + 8) - 4, j + 4);
        l = ~l;
        abyte0[k++] = (byte) (l >> 24);
        abyte0[k++] = (byte) (l >> 16);
        abyte0[k++] = (byte) (l >> 8);
        abyte0[k++] = (byte) l;
      }

      return Image.createImage(abyte0, 0, abyte0.length);
    }
    catch (Exception exception)
    {
    }

    return null;
  }

  /**
   * Table-driven CRC-32 with the reflected polynomial 0xEDB88320, started from all ones; the
   * caller applies the final inversion.
   */
  private static int crc32(byte[] abyte0, int i, int j)
  {
    if (crcTable == null)
    {
      crcTable = new int[256];
      for (int k = 0; k < 256; k++)
      {
        int l = k;
        for (int j1 = 8; j1 > 0; j1--)
        {
          l = (l & 1) == 1 ? (l >>> 1) ^ 0xedb88320 : l >>> 1;
        }
        crcTable[k] = l;
      }
    }
    int i1 = i;
    int crc = -1;
    for (; j-- != 0;)
    {
      crc = crcTable[(crc ^ abyte0[i1++]) & 0xff] ^ (crc >>> 8);
    }

    return crc;
  }

  /**
   * Adds diff to each channel of a 0xRRGGBB colour and clamps it to 0..255; example: 0x618549 with
   * diff 40 gives 0x89AD71, and a negative diff darkens.
   */
  public static int blendColor(int rgb, int diff)
  {
    int r = rgb >> 16;
    int g = (rgb >> 8) & 255;
    int b = rgb & 255;
    r = (r + diff > 255) ? 255 : ((r + diff < 0) ? 0 : (r + diff));
    g = (g + diff > 255) ? 255 : ((g + diff < 0) ? 0 : (g + diff));
    b = (b + diff > 255) ? 255 : ((b + diff < 0) ? 0 : (b + diff));

    return (r << 16) | (g << 8) | b;
  }

  /**
   * Reads 361 big-endian shorts; any failure leaves sinTable null.
   */
  private static void loadSinTable()
  {
    try
    {
      InputStream inputstream = GameCanvas2.midlet.getClass().
                                getResourceAsStream("/sin.dat");

      DataInputStream datainputstream = new DataInputStream(inputstream);
      sinTable = new short[361];

      for (int i = 0; i < sinTable.length; i++)
      {
        sinTable[i] = datainputstream.readShort();
      }
      datainputstream.close();
    }
    catch (Exception exception)
    {
      sinTable = null;
    }
  }

  /**
   * alpha must not be negative, since % keeps the sign and a negative index would throw.
   */
  private static short sin(int alpha)
  {
    alpha %= 360;

    return sinTable[alpha];
  }

  /**
   * Returns the table entry 90 degrees before alpha, wrapped into 0..359; alpha must be 0 or more.
   */
  private static short cos(int alpha)
  {
    alpha -= 90;

    if (alpha < 0)
    {
      alpha = 360 + alpha;
    }
    alpha %= 360;

    return sinTable[alpha];
  }

  private static void releaseSinTable()
  {
    sinTable = null;
    System.gc();
  }

  /**
   * Does nothing while a transition or banner is active. It locks input, resets the count to 0 and
   * sets up a half-width panel centred in the game area; without a font the panel is 10 px high
   * and messageState 0 draws only the bar.
   */
  public static void startTransition(int i)
  {
    if (GameCanvas2.idle)
    {
      GameCanvas2.messageState = 1;
      GameCanvas2.targetValue = i;
      GameCanvas2.scrollPosition = 0;
      GameCanvas2.idle = false;
      GameCanvas2.inputLocked = true;
      panelWidth = screenWidth >> 1;
      // The font is null on the logo screen, which gives the plain 10 px bar.
      if (GameCanvas2.font != null)
      {
        panelHeight = (GameCanvas2.font.glyphHeight << 1) + 20;
      }
      else
      {
        panelHeight = 10;
        messageState = 0;
      }

      panelX = (GameCanvas2.screenWidth >> 1) - (GameCanvas2.panelWidth >> 1);
      panelY = (GameCanvas2.gameHeight >> 1) - (GameCanvas2.panelHeight >> 1);
      GameCanvas2.highlightColor = 0x8CB395;
      if (gameScreen != null)
      {
        GameScreen.drawHintBar(screenGraphics, GameCanvas2.font, " ", " ");
        PictoMIDlet.game.requestRepaint();
      }
    }
  }

  /**
   * Advances the bar one step and repaints at once while shown, so long loads show progress; in
   * banner state 4 the count is not changed because scrollPosition holds the banner position.
   */
  public static void tickTransition()
  {
    if (!GameCanvas2.idle)
    {
      if (GameCanvas2.messageState != 4)
      {
        GameCanvas2.scrollPosition++;
      }

      if (PictoMIDlet.game.isShown())
      {
        PictoMIDlet.game.requestRepaint();
      }
    }
  }

  /**
   * Fills the bar, shows it for 250 ms and returns to idle, except that a banner is left running.
   */
  public static void endTransition()
  {
    // While paused or awaiting resume the panel cannot be shown, so closing is deferred through
    // needsReload.
    if (repaintPending || paused)
    {
      needsReload = true;
    }
    else if (!GameCanvas2.idle && (GameCanvas2.messageState != 4))
    {
      GameCanvas2.scrollPosition = GameCanvas2.targetValue;
      PictoMIDlet.game.requestRepaint();
      sleep(250L);
      GameCanvas2.targetValue = -1;
      GameCanvas2.scrollPosition = -1;
      GameCanvas2.idle = true;
    }

    // Input is unlocked in every case, and a key stored during the transition is discarded.
    GameCanvas2.inputLocked = false;
    pendingKey = 0;
  }

}
