/*
 * Runs every menu, dialog and in-game screen of a MIDP drawing-and-guessing game on one canvas:
 * each screen is an Option, currentItem is the one shown, and history is a Stack that showMenu
 * pushes onto and goBack and popTo pop from. showMenu prepares a screen's text and geometry. paint
 * draws the cached page frame from backBuffer, then the content of the screen's layout, and also
 * runs the round timers, scoring and hint reveals. keyPressed moves the highlight or edits values
 * and forwards choices to onMenuCommand, one dispatch on the current Option that changes the game
 * state kept in GameCanvas2's static fields and opens the next screen. The constructor must run
 * before buildMenus, and buildMenus before the first showMenu, because the menus need the fonts
 * and paint needs a current screen.
 */
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Constants, from which COLORS, BRUSH_SIZES and TUTORIAL_TITLES are read without
 * qualification. Screen sizes and fonts are static so that the static helpers drawScreenFrame and
 * drawHintBar can use them without an instance.
 */
public class GameScreen implements Constants {
    /**
     * The screen currently shown and handled. It stays null until the first showMenu, and paint,
     * keyPressed and goBack dereference it without a check, so some screen must be shown before
     * the first frame is painted.
     */
    public Option currentItem;
    /**
     * Screens to return to, most recent on top. showMenu pushes the outgoing screen, goBack pops
     * one and popTo pops until a given screen. Showing the same Option again while it is current
     * (nameEntryMenu, once per player) pushes it again, so one object can sit in the stack several
     * times.
     */
    public Stack history = new Stack();
    /**
     * Direction of the back-and-forth scroll of an over-wide highlighted label in paint.
     * keyPressed sets it to true and showMenu and goBack set it to false, so the first step after
     * a key press goes left and after a screen change goes right.
     */
    public boolean scrollingLeft;
    /**
     * While true, paint reveals backBuffer only below transitionOffset and draws the page-peel
     * sprite, keyPressed ignores every key, and the round timer in paint does not advance. paint
     * clears it once pendingTransition has passed.
     */
    public boolean fadingIn;
    /**
     * Set to true by the main-menu handler and to false by the pause and drawing menus just before
     * gameOptions is shown. It decides whether gameOptions has language and reset rows and which
     * music starts when sound is switched on.
     */
    public static boolean fromMainMenu;
    public static int screenWidth;
    /**
     * Height of the page area above the soft-key bar. canvasHeight below is the full height, and
     * the band between the two belongs to drawHintBar.
     */
    public static int screenHeight;
    /**
     * Full canvas height; used for clips that must include the soft-key band and for frame style
     * 4, which covers the whole canvas.
     */
    public static int canvasHeight;
    /**
     * Size of the per-row arrays of firstLanguageMenu and of languageMenu's item list, taken from
     * GameCanvas2.languageCount.
     */
    public static int maxItems;
    /**
     * In game mode 2, 0 makes the turnScreen handler start a drawing turn and 1 a guessing turn.
     * onMenuCommand sets it to 1 when the drawer invites a guesser and to 0 after a correct
     * answer, a timeout or a tie break. When sound is switched on in gameOptions, value 1 selects
     * the looping theme.
     */
    public static int currentGuessMode;
    /**
     * Party kind picked in modeMenu: 0 when the team-size row is 2, 1 otherwise. It is copied into
     * GameCanvas2.partyKind when the mode is confirmed, and the play-again handler reads this copy
     * to choose the intro.
     */
    public int partyKind = 0;
    /**
     * Horizontal offset in pixels added to the highlighted label while it scrolls; reset to 0 on
     * every screen change and key press.
     */
    public int scrollX;
    /**
     * Top of the part of backBuffer that is visible during the page-turn transition.
     * prepareTransition sets it to screenHeight and paint lowers it to 0 over 750 ms; every
     * content clip in paint starts at this value.
     */
    public int transitionOffset;
    /**
     * Length of a timed round in milliseconds; paint ends the round when timeSpent reaches it.
     * Every handler that sets it keeps it at 45000 or more.
     */
    public int timeLimit;
    /**
     * Milliseconds of round time that cost 5 offered points once the first 5 seconds are over.
     * Always computed as (timeLimit - 10000) / 38, so a 73500 ms round gives 1671.
     */
    public int timePerChar;
    /**
     * Number of list rows that fit under the title, the scroll arrows and the hint line; computed
     * once in the constructor. Layout 0 lists with more visible rows than this scroll and show
     * arrows.
     */
    public int visibleItemCount;
    /**
     * Number of scroll pages of a text screen, maxScroll / scrollStep rounded up; computeLayout
     * sets it and paint uses it to size and place the scroll thumb.
     */
    public int pageCount;
    /**
     * Index into options of the text entry that receives keys and blinks. Layout 10 moves it with
     * up and down; wordInput and nameEntryMenu have one entry each, so there it is always 0.
     */
    public int sliderIndex;
    /**
     * What a yes in closeConfirm does: 2 opens GameCanvas2.moreGamesUri and ends the MIDlet, any
     * other value sets GameCanvas2.running to false. Handlers set it to 0 or 2 right before
     * showing closeConfirm.
     */
    public int confirmAction;
    /**
     * Row or cell highlighted on the current screen. showMenu resets it to 0, so handlers that
     * want another starting cell (tools, palette, brush size, speed) assign it after showMenu
     * returns.
     */
    public int highlightIndex;
    /**
     * paint returns at once while this is above 0. It starts at -1 and this class never changes
     * it.
     */
    public int pauseCounter = -1;
    /**
     * Frame height of the "spiral" sprite, the binding strip along the top of each page. Titles,
     * lists and the drawing board are placed below it; it stays 0 if the cache lookup fails.
     */
    public int titleHeight = 0;
    /**
     * Width of the wider of strings[51] and strings[52], the words paint shows for on/off values.
     * Value rows reserve this much space between their two arrows so both words fit without moving
     * the right arrow.
     */
    public int maxValueWidth;
    /**
     * Frame style (the screen's defaultValue) last rendered into backBuffer, or -1 to force a
     * redraw. paint redraws only when the style differs, and keyPressed ignores keys while it is
     * -1, which lasts from a screen change to the next paint.
     */
    public int lastDrawnItem = -1;
    /**
     * Points the current answer is worth: 200 minus the time deduction and penalty, at least 10.
     * paint recomputes it on every frame of a timed round, and the roundMenu branch of showMenu
     * awards it.
     */
    public int offeredPoints;
    /**
     * Points taken off offeredPoints for wrong answers, 20 per wrong answer on guessScreen. It is
     * cleared after a correct round and when a new guesser is invited.
     */
    public int penalty;
    /**
     * Number of text lines scrolled in layouts 7, 8 and 9, kept between 0 and maxScroll by
     * keyPressed; paint resets it to 0 when the text fits.
     */
    public int scrollSteps;
    /**
     * Lines moved per up or down key on text screens: 4, or the number of visible rows when fewer
     * than 4 fit.
     */
    public int scrollStep;
    /**
     * listTop and listBottom bound the visible text rows in pixels; computeLayout sets both,
     * snapping listBottom to a whole number of rows.
     */
    public int listTop;
    public int listBottom;
    /**
     * Height of the scrollbar thumb: the visible text height divided by pageCount + 1, at least 1
     * pixel.
     */
    public int thumbHeight;
    public int visibleRows;
    /**
     * Number of wrapped lines in the scrolled text, found by dividing its measured height by
     * glyphHeight.
     */
    public int totalItems;
    /**
     * Lines that can be scrolled: totalItems - visibleRows, or 0 when everything fits; paint shows
     * the scrollbar only when it is above 0.
     */
    public int maxScroll;
    /**
     * Number of the top-ten table read by loadTopTen and written by recordScore. Single-player
     * results use 1, the sorted party results 5, team results 6 to 8 and two-player results 9 to
     * 11; rankingMenu cycles within the last two groups.
     */
    public int scoreTable = 1;
    /**
     * Earliest time in ms for the next 4-pixel step of a wide label; pushed 80 ms ahead after each
     * step, on every key press and on every screen change.
     */
    public long nextScrollTime;
    /**
     * Time in ms when the page-turn reveal ends, 750 ms after a screen is set up or its frame
     * redrawn; -1 when no reveal is pending.
     */
    public long pendingTransition;
    /**
     * Milliseconds the buzzing player in game mode 1 has used of the 30000 ms answer time.
     * keyPressed resets it to 0 on a buzz and paint sets it to -1 when the time runs out.
     */
    public long elapsedTimeMs;
    /**
     * Milliseconds spent in the current timed round. paint adds the time since the previous frame
     * only while no transition runs, GameCanvas2.idle is set and no repaint is pending, so paused
     * time does not count.
     */
    public long timeSpent;
    /**
     * End time of the previous paint, the base for the per-frame increments of timeSpent and
     * elapsedTimeMs and set when a transition ends.
     */
    public long lastPaintTime;
    /**
     * Word for the current picture, returned by pictureBoard.loadPictureText when a mode 2 drawing
     * turn starts. It is written under the board, sizes the label tab in drawScreenFrame and is
     * handed to the MessageBubble of the following guessing turn.
     */
    public static String currentGuess;
    /**
     * bigFont draws highlighted rows and large numbers, smallFont titles and normal rows, monoFont
     * and shadowFont hints and text entries, textFont the soft-key labels. labelFont is the same
     * object as smallFont. The constructor sets all of them.
     */
    public static TextFont bigFont;
    public static TextFont textFont;
    public static TextFont smallFont;
    public static TextFont labelFont;
    public static TextFont monoFont;
    public static TextFont shadowFont;
    /**
     * One Option per screen. buildMenus creates most of them, onMenuCommand creates loadSlotMenu
     * and saveSlotMenu each time they open, and firstLanguageMenu and languageMenu exist only when
     * GameCanvas2.efigsEnabled. Handlers tell screens apart by comparing these references.
     */
    public Option firstLanguageMenu;
    public Option languageMenu;
    public Option mainMenu;
    public Option helpMenu;
    public Option gameHelpMenu;
    public Option boardScreen;
    public Option guessScreen;
    public Option buzzScreen;
    public Option pauseMenu;
    public Option resumeMenu;
    public Option drawingMenu;
    public Option drawerMenu;
    public Option duelIntro;
    public Option playAgainMenu;
    public Option quitGameConfirm;
    public Option tutorialPage;
    public Option tutorialEnd;
    public Option limitMenu;
    public Option duplicateMenu;
    public Option listMenu;
    public Option modeMenu;
    public Option turnScreen;
    public Option nameEntryMenu;
    public Option roundMenu;
    public Option teamIntro;
    public Option freeForAllIntro;
    public Option gameOverMenu;
    public Option rankingMenu;
    public Option highScoresMenu;
    public Option singleScoresMenu;
    public Option freeForAllScoresMenu;
    public Option toolsMenu;
    public Option confirmMenu;
    public Option brushSizeMenu;
    public Option paletteMenu;
    public Option speedMenu;
    public Option gameOptions;
    public Option saveSlotMenu;
    public Option overwriteConfirm;
    public Option exitConfirm;
    public Option quitConfirm;
    public Option loadSlotMenu;
    public Option closeConfirm;
    public Option saveOrQuitMenu;
    public Option wordInput;
    public Option resetConfirm;
    /**
     * Off-screen image holding the static page frame of the current style, two pixels taller than
     * the page area. paint copies it at the start of each frame and draws the changing content
     * over it.
     */
    public Image backBuffer;
    /**
     * Page-peel sprite drawn at the moving edge of the transition; prepareTransition picks its
     * frame from the style of the page being left.
     */
    public ImageSprite pageTurnEffect;
    /**
     * Arrow sprite: frame 0 is drawn above a scrollable list, frame 1 below it, and frames 2 and 3
     * to the left and right of a value.
     */
    public ImageSprite arrowSprite;
    /**
     * Text entries of a layout 5 or 10 screen, one per element of that screen's extraCounts,
     * created afresh by every showMenu of such a screen. Handlers that prefill a name therefore
     * assign options[sliderIndex].text after calling showMenu.
     */
    public TextEntry[] options;
    /**
     * Letters of the word being guessed. keyPressed feeds keys to it, paint draws it and reveals
     * hints, and the guess handlers ask it whether the word is solved. In this class it is created
     * for mode 2 guessing turns.
     */
    public MessageBubble guessBubble;
    public static GameCanvas2 game;
    /**
     * suffix text put aside while a value row hides the left soft-key label; null when nothing is
     * hidden.
     */
    public String savedSuffix;
    /**
     * Turn announcement built when turnScreen is shown. Every caller passes it to
     * GameCanvas2.showBanner right after showMenu(turnScreen), so the banner always uses the text
     * just built.
     */
    public String turnText;

    /**
     * Copies the screen size from PictoMIDlet, takes the sprites from GameCanvas2.imageCache and
     * derives the fonts from GameCanvas2.font. Menus are built later by buildMenus, which needs
     * the fonts set up here.
     */
    public GameScreen(GameCanvas2 canvas) {
        game = canvas;
        screenWidth = PictoMIDlet.screenWidth;
        screenHeight = PictoMIDlet.gameHeight;
        canvasHeight = PictoMIDlet.screenHeight;
        maxItems = GameCanvas2.languageCount;
        this.fadingIn = false;
        this.transitionOffset = 0;
        this.pendingTransition = -1L;
        // Requests a garbage collection before the fonts and images below are built.
        System.gc();
        this.history = new Stack();
        this.lastDrawnItem = -1;

        try {
            // The spiral frame height becomes the top margin for every layout; titles and lists
            // start 2 px below it.
            this.titleHeight = ((ImageSprite) GameCanvas2.imageCache.get("spiral")).frameHeight;
            this.pageTurnEffect = (ImageSprite) GameCanvas2.imageCache.get("page_peel");
            this.arrowSprite = (ImageSprite) GameCanvas2.imageCache.get("arrows");
            textFont = GameCanvas2.font;
            // bigFont is a copy of the canvas font and smallFont a copy of bigFont; monoFont is a
            // separate font and shadowFont a copy of it. Each copy gets its own buildImage
            // arguments, and the two larger fonts get spacing -1.
            bigFont = new TextFont(textFont);
            bigFont.buildImage(16777215, 16711680);
            bigFont.spacing = -1;
            smallFont = new TextFont(bigFont);
            smallFont.buildImage(16776161, 8747598);
            smallFont.spacing = -1;
            monoFont = new TextFont(0);
            monoFont.buildImage(0, 0);
            shadowFont = new TextFont(monoFont);
            shadowFont.buildImage(16777215, 16777215);
            // labelFont only aliases smallFont, so any change to one affects the other.
            labelFont = smallFont;
        } catch (Exception e) {
        }

        // Vertical space not available to list rows: title strip, 2 px, two text lines, the two
        // scroll arrows and 3 px. With screenHeight 300, titleHeight 20, glyphHeight 14 and an
        // arrow height of 10 this is 73 px, so visibleItemCount = 227 / 14 = 16.
        int reserved = this.titleHeight + 2 + (smallFont.glyphHeight << 1) + (this.arrowSprite.frameHeight << 1) + 3;
        this.visibleItemCount = (screenHeight - reserved) / smallFont.glyphHeight;
    }

    /**
     * Creates the Option for every fixed screen from the loaded strings. It runs again after a
     * language change, replacing every menu object, and each run also resets all six player names
     * in memory. GameCanvas2.tickTransition is called between groups of menus.
     */
    public final void buildMenus() {
        if (GameCanvas2.efigsEnabled) {
            this.firstLanguageMenu = new Option();
            this.firstLanguageMenu.labels = new String[]{GameCanvas2.strings[5], GameCanvas2.strings[6], GameCanvas2.strings[7], GameCanvas2.strings[8], GameCanvas2.strings[9]};
            this.firstLanguageMenu.layout = 0;
            // The language rows use parallel arrays sized by maxItems rather than by the five
            // labels.
            this.firstLanguageMenu.optionIds = new int[maxItems];
            this.firstLanguageMenu.subIndexes = new int[maxItems];
            this.firstLanguageMenu.currentIndex = new int[maxItems];
            this.firstLanguageMenu.enabled = new boolean[maxItems];

            // currentIndex -1 is what paint and keyPressed test with >= 0 to tell plain rows from
            // value rows, so every language row is a plain selectable item.
            for (int i = 0; i < maxItems; i++) {
                this.firstLanguageMenu.currentIndex[i] = -1;
                this.firstLanguageMenu.enabled[i] = true;
            }

            this.firstLanguageMenu.prefix = GameCanvas2.strings[11];
            this.firstLanguageMenu.suffix = GameCanvas2.strings[10];
            this.firstLanguageMenu.defaultValue = 1;
            this.firstLanguageMenu.title = GameCanvas2.strings[11];
        }

        // These menus need loaded strings and a non-negative GameCanvas2.language. Without
        // them only the player names below are reset.
        if (GameCanvas2.language >= 0 && GameCanvas2.strings != null) {
            // Uses smallFont, so this part only works after the constructor set up the fonts.
            this.maxValueWidth = Math.max(smallFont.measureString(GameCanvas2.strings[51]), smallFont.measureString(GameCanvas2.strings[52]));
            if (GameCanvas2.efigsEnabled) {
                this.languageMenu = new Option(11, new short[maxItems], 14, 18, 0);
                this.languageMenu.labels = new String[]{GameCanvas2.strings[5], GameCanvas2.strings[6], GameCanvas2.strings[7], GameCanvas2.strings[8], GameCanvas2.strings[9]};
                this.languageMenu.title = GameCanvas2.strings[27];
            }

            short[] mainItems;
            // Row 41 is added only when moreGamesMode is set; the main-menu handler reaches it as
            // row 8.
            if (GameCanvas2.moreGamesMode != 0) {
                mainItems = new short[]{28, 32, 29, 37, 137, 38, 77, 39, 41};
            } else {
                mainItems = new short[]{28, 32, 29, 37, 137, 38, 77, 39};
            }

            this.mainMenu = new Option(21, mainItems, 12, 18, 0);
            this.highScoresMenu = new Option(137, new short[]{28, 32, 29, 30, 31}, 14, 18, 0);
            // Disabled rows are skipped by keyPressed, so row 2 can never be highlighted. The two
            // rows after it are indented by three spaces.
            this.highScoresMenu.enabled[2] = false;
            this.highScoresMenu.labels[3] = new StringBuffer().append("   ").append(this.highScoresMenu.labels[3]).toString();
            this.highScoresMenu.labels[4] = new StringBuffer().append("   ").append(this.highScoresMenu.labels[4]).toString();
            this.highScoresMenu.selected = 0;
            this.helpMenu = new Option(77, new short[]{78, 81, 79, 80, 82}, 14, 18, 0);
            this.gameHelpMenu = new Option(77, new short[]{81, 79, 80, 82}, 14, 18, 0);
            this.pauseMenu = new Option(34, new short[]{35, 38, 77, 13}, 14, 18, 0);
            // The board, guess, buzz, text entry and turn screens get this one-entry item list;
            // they are driven by soft keys and their own layouts rather than list rows.
            short[] noItems = {11};
            this.boardScreen = new Option(11, noItems, 54, 66, 2);
            this.boardScreen.defaultValue = 1;
            this.guessScreen = new Option(11, noItems, 34, 59, 3);
            this.guessScreen.defaultValue = 1;
            this.buzzScreen = new Option(11, noItems, 34, 11, 4);
            this.buzzScreen.defaultValue = 1;
            this.wordInput = new Option(11, noItems, 14, 17, 5);
            this.wordInput.defaultValue = 1;
            // wordInput and nameEntryMenu carry the three one-element arrays from which showMenu
            // builds their single TextEntry, passing element i of each to the TextEntry
            // constructor. The two screens differ only in positions, 1 for wordInput and 0 for
            // nameEntryMenu.
            this.wordInput.extras = new int[]{1};
            this.wordInput.extraCounts = new int[]{10};
            this.wordInput.positions = new int[]{1};
            this.nameEntryMenu = new Option(11, noItems, 14, 17, 5);
            this.nameEntryMenu.defaultValue = 0;
            this.nameEntryMenu.extras = new int[]{1};
            this.nameEntryMenu.extraCounts = new int[]{10};
            this.nameEntryMenu.positions = new int[]{0};
            GameCanvas2.tickTransition();
            this.drawingMenu = new Option(54, new short[]{60, 61, 63, 64, 65, 38, 77, 13}, 14, 18, 0);
            this.drawerMenu = new Option(54, new short[]{58, 63, 64, 65, 38, 77, 13}, 14, 18, 0);
            // Grid screens: rowCount is used as the number of columns by showMenu and keyPressed.
            // The brush-size grid has 5 cells in one row, palette and speed 8 cells in 4 columns,
            // and tools 7 cells in 3 columns with the last cell centred.
            this.brushSizeMenu = new Option(64, (Image) null, 5, 14, 18);
            this.brushSizeMenu.rowCount = 5;
            this.paletteMenu = new Option(63, (Image) null, 8, 14, 18);
            this.paletteMenu.rowCount = 4;
            this.speedMenu = new Option(65, (Image) null, 8, 14, 18);
            this.speedMenu.rowCount = 4;
            this.toolsMenu = new Option(11, (Image) null, 7, 14, 18);
            this.toolsMenu.rowCount = 3;
            // Line shown under the tool grid; keyPressed replaces it with strings[124 +
            // highlightIndex] whenever the highlight moves.
            this.toolsMenu.hint = GameCanvas2.strings[88];
            this.toolsMenu.spacing = 1;
            GameCanvas2.tickTransition();
            if (GameCanvas2.efigsEnabled) {
                this.gameOptions = new Option(38, new short[]{43, 47, 5, 48}, 14, 11, 0);
            } else {
                this.gameOptions = new Option(38, new short[]{43, 47, 48}, 14, 18, 0);
            }

            // Rows 0 and 1 of gameOptions are on/off value rows; their values are loaded from the
            // saved settings here and written back by the gameOptions handler.
            this.gameOptions.currentIndex[0] = GameCanvas2.soundOn ? 1 : 0;
            this.gameOptions.currentIndex[1] = GameCanvas2.vibrationOn ? 1 : 0;
            this.modeMenu = new Option(67, noItems, 14, 19, 0);
            this.turnScreen = new Option(11, noItems, 11, 20, 0);
            this.turnScreen.defaultValue = 1;
            this.saveOrQuitMenu = new Option(21, new short[]{55, 57}, 14, 18, 0);
            short[] yesNo = {49, 50};
            short[] okOnly = {53};
            GameCanvas2.tickTransition();
            this.closeConfirm = new Option(111, yesNo, 14, 18, 8);
            this.resetConfirm = new Option(113, yesNo, 14, 18, 8);
            this.confirmMenu = new Option(70, yesNo, 14, 18, 8);
            this.quitGameConfirm = new Option(112, yesNo, 14, 18, 8);
            this.overwriteConfirm = new Option(114, yesNo, 14, 18, 8);
            this.exitConfirm = new Option(123, yesNo, 14, 18, 8);
            this.quitConfirm = new Option(123, yesNo, 14, 18, 8);
            this.limitMenu = new Option(87, okOnly, 11, 11, 8);
            // The limit dialog's title is strings[87] with its placeholder filled by "600".
            this.limitMenu.title = GameCanvas2.fillPlaceholder(GameCanvas2.strings[87], "600");
            this.limitMenu.defaultValue = 3;
            this.resumeMenu = new Option(35, okOnly, 11, 11, 8);
            this.resumeMenu.defaultValue = 3;
            this.duplicateMenu = new Option(116, okOnly, 11, 11, 8);
            this.duplicateMenu.defaultValue = 3;
            this.tutorialPage = new Option(71, okOnly, 14, 20, 8);
            this.tutorialPage.defaultValue = 3;
            this.tutorialEnd = new Option(76, yesNo, 14, 18, 8);
            this.tutorialEnd.defaultValue = 3;
            GameCanvas2.tickTransition();
            // Eight-argument Option screens; all of these are centred on half the screen width and
            // half the page height plus titleHeight.
            this.duelIntro = new Option(32, 96, 1, 14, 17, screenWidth >> 1, (screenHeight >> 1) + this.titleHeight, 7);
            this.teamIntro = new Option(30, 107, 1, 14, 17, screenWidth >> 1, (screenHeight >> 1) + this.titleHeight, 7);
            this.freeForAllIntro = new Option(31, 106, 1, 14, 17, screenWidth >> 1, (screenHeight >> 1) + this.titleHeight, 7);
            this.roundMenu = new Option(11, 11, 2, 13, 53, screenWidth >> 1, (screenHeight >> 1) + this.titleHeight, 9);
            this.gameOverMenu = new Option(105, 11, 2, 11, 17, screenWidth >> 1, (screenHeight >> 1) + this.titleHeight, 7);
            this.rankingMenu = new Option(137, new short[]{68, 11}, 14, 11, 9);
            this.rankingMenu.defaultValue = 0;
            this.freeForAllScoresMenu = new Option(137, 11, 0, 14, 11, screenWidth >> 1, (screenHeight >> 1) + this.titleHeight, 9);
            this.freeForAllScoresMenu.title = GameCanvas2.strings[31];
            this.singleScoresMenu = new Option(137, 11, 0, 14, 11, screenWidth >> 1, (screenHeight >> 1) + this.titleHeight, 9);
            this.singleScoresMenu.title = GameCanvas2.strings[28];
            this.playAgainMenu = new Option(115, yesNo, 14, 18, 0);
            GameCanvas2.tickTransition();
        }

        // Default names are strings[23] followed by 1 to 6, or empty strings before any strings
        // are loaded. The loop runs in both cases, so playerNames always holds six non-null names
        // afterwards.
        for (int i = 0; i < 6; i++) {
            String defaultName;
            if (GameCanvas2.strings != null) {
                defaultName = new StringBuffer().append(GameCanvas2.strings[23]).append(i + 1).toString();
            } else {
                defaultName = "";
            }
            GameCanvas2.playerNames[i] = defaultName;
        }

        GameCanvas2.tickTransition();
    }

    /**
     * Makes menu the current screen: pushes the old one, rewraps title and hint, fills
     * screen-specific text (mode rows, score lists, round and game-over summaries) and computes
     * the geometry that paint and keyPressed rely on. Every target except turnScreen gets the
     * page-turn transition. Several branches record scores or change round and match state, so
     * calling it is not a pure display step.
     */
    public final void showMenu(Option menu) {
        // Moving to turnScreen happens without the page-turn transition.
        if (menu != this.turnScreen) {
            this.prepareTransition();
        }

        // The outgoing screen remembers its highlight for goBack and loses its auto-advance
        // timestamp; otherwise paint would fire that screen's -2 command as soon as it is current
        // again.
        if (this.currentItem != null) {
            this.currentItem.timestamp = -1L;
            this.currentItem.savedHighlight = this.highlightIndex;
            this.history.push(this.currentItem);
        }

        // Label scrolling restarts from offset 0, moving right, no sooner than 80 ms from now.
        this.scrollX = 0;
        this.scrollingLeft = false;
        this.nextScrollTime = System.currentTimeMillis() + 80L;
        this.lastDrawnItem = -1;
        this.currentItem = menu;
        this.highlightIndex = 0;
        this.scrollSteps = 0;
        GameCanvas2.pendingKey = 0;
        System.gc();
        int wrapWidth;
        // Boxed text (layout 7) and button dialogs (layout 8) wrap 20 px narrower than other
        // layouts, for example 220 px instead of 236 px on a 240 px screen.
        if (menu.layout != 8 && menu.layout != 7) {
            wrapWidth = screenWidth - 4;
        } else {
            wrapWidth = screenWidth - 20;
        }

        menu.title = new String(smallFont.wrapText(menu.title, wrapWidth));
        // spacing becomes the pixel height of the wrapped hint; paint draws the hint that far
        // above the page bottom and the grid layout leaves room for it.
        if (menu.hint.length() > 0) {
            char[] wrapped = monoFont.wrapText(menu.hint, wrapWidth);
            menu.hint = new String(wrapped);
            menu.spacing = monoFont.measureChars(wrapped);
        }

        // modeMenu is rebuilt through setUp each time it opens: in game mode 2 with two rows (team
        // size, then rounds), otherwise with only the rounds row. Team size starts at 2 and steps
        // by 1 up to 6; rounds start at 2 and step by 2 up to 6, so left and right cycle 2, 4, 6.
        if (menu == this.modeMenu) {
            String[] labels;
            if (GameCanvas2.gameMode == 2) {
                labels = new String[2];
                labels[0] = GameCanvas2.strings[69];
                labels[1] = GameCanvas2.strings[68];
            } else {
                labels = new String[1];
                labels[0] = GameCanvas2.strings[68];
            }

            this.modeMenu.setUp(this.modeMenu, GameCanvas2.gameMode == 2 ? 29 : 32, this.modeMenu.layout, labels, new int[labels.length], this.modeMenu.listY, this.modeMenu.defaultValue, 14, 19);
            int roundsRow = 0;
            if (GameCanvas2.gameMode == 2) {
                this.modeMenu.currentIndex[0] = 2;
                this.modeMenu.minValues[0] = 2;
                this.modeMenu.maxValues[0] = 6;
                this.modeMenu.stepSizes[0] = 1;
                roundsRow = 1;
                this.modeMenu.title = new StringBuffer().append(GameCanvas2.strings[29]).append("~").append(GameCanvas2.strings[30]).toString();
                // A team size of 2 means team play, so partyKind is reset to 0 to match the
                // starting value.
                this.partyKind = 0;
            }

            this.modeMenu.currentIndex[roundsRow] = 2;
            this.modeMenu.minValues[roundsRow] = 2;
            this.modeMenu.maxValues[roundsRow] = 6;
            this.modeMenu.stepSizes[roundsRow] = 2;
        } else if (menu == this.gameOptions) {
            int lastRow = 2;
            // From the main menu the last row is strings[48], placed at row 3 when the language row
            // exists and row 2 otherwise. From elsewhere the same rows get strings[11],
            // which keyPressed treats as a row that cannot be highlighted.
            if (fromMainMenu) {
                if (GameCanvas2.efigsEnabled) {
                    this.currentItem.labels[2] = GameCanvas2.strings[27];
                    lastRow++;
                }
                this.currentItem.labels[lastRow] = GameCanvas2.strings[48];
            } else {
                if (GameCanvas2.efigsEnabled) {
                    this.currentItem.labels[2] = GameCanvas2.strings[11];
                    lastRow++;
                }
                this.currentItem.labels[lastRow] = GameCanvas2.strings[11];
            }

            // While a value row is highlighted the left soft-key label is hidden by setting suffix
            // to strings[11], and the old text is kept in savedSuffix. Leaving the value row sets
            // suffix to strings[18]; the saved text is not put back. keyPressed repeats this after
            // every key.
            if (this.currentItem.currentIndex[this.highlightIndex] >= 0 && this.currentItem != this.modeMenu) {
                this.savedSuffix = this.currentItem.suffix;
                this.currentItem.suffix = GameCanvas2.strings[11];
            } else if (this.savedSuffix != null) {
                this.currentItem.suffix = GameCanvas2.strings[18];
                this.savedSuffix = null;
            }
        }

        // The right soft-key label depends on the tutorial stage: strings[12] on the first page
        // when firstMenuOpened is set, strings[11] on the first page otherwise, and strings[14] on
        // every later page.
        if (menu == this.tutorialPage) {
            if (GameCanvas2.stage == 0 && GameCanvas2.firstMenuOpened) {
                this.tutorialPage.prefix = GameCanvas2.strings[12];
            } else if (GameCanvas2.stage == 0) {
                this.tutorialPage.prefix = GameCanvas2.strings[11];
            } else {
                this.tutorialPage.prefix = GameCanvas2.strings[14];
            }
        } else if (menu == this.rankingMenu) {
            // Builds the top-ten text for table scoreTable into labels[1]. labels[0] is the row that
            // picks the table.
            String text = "";
            Vector scores = GameCanvas2.loadTopTen(this.scoreTable);

            // Each line is rank, ". ", name, "~", score and strings[138]; ranks 1 to 9 get a
            // leading space so they line up with 10. Lines are joined with "~~", with none after
            // the last.
            for (int i = 0; i < scores.size(); i++) {
                ScoreEntry entry = (ScoreEntry) scores.elementAt(i);
                String line = new StringBuffer().append(i == 9 ? "" : " ").append(i + 1).append(". ").append(entry.label)
                        .append("~").append(entry.score).append(GameCanvas2.strings[138]).toString();
                text = new StringBuffer().append(text).append(line).toString();
                if (i < scores.size() - 1) {
                    text = new StringBuffer().append(text).append("~~").toString();
                }
            }

            this.rankingMenu.labels[1] = text;
            // computeLayout measures the last label, which for rankingMenu is labels[1], so the
            // list text must be stored first; currentItem already refers to menu at this point.
            this.computeLayout(menu.layout);
            menu.labels[1] = new String(smallFont.wrapText(menu.labels[1], screenWidth - 20));
        } else if (menu != this.singleScoresMenu && menu != this.freeForAllScoresMenu) {
            // Opening the drawing board stops the music.
            if (menu == this.boardScreen) {
                MusicCanvas.stop();
            } else if (menu == this.gameOverMenu) {
                // Turns off puzzle input and builds labels[0] of the game-over screen: the result
                // lines for the current game mode and, when a score made a top-ten table, the
                // strings[109] note.
                GameCanvas2.puzzleActive = false;
                if (GameCanvas2.gameMode == 0) {
                    ScoreEntry player = currentPlayer();
                    this.gameOverMenu.labels[0] = new StringBuffer().append(player.label).append("~").append(player.score)
                            .append(GameCanvas2.strings[138]).toString();
                    // Scores of 0 are never written to a table; recordScore also makes table 1 the
                    // current scoreTable for the ranking screens.
                    if (player.score > 0) {
                        this.recordScore(player, 1);
                    }

                    // placed is set by recordScore when the entry made it into the table. It adds
                    // strings[109] once and is then cleared.
                    if (player.placed) {
                        this.gameOverMenu.labels[0] = new StringBuffer().append(this.gameOverMenu.labels[0]).append("~")
                                .append(GameCanvas2.strings[109]).toString();
                        player.placed = false;
                    }
                } else if (GameCanvas2.gameMode == 2) {
                    // Table offset from rounds per player. 4 rounds with GameCanvas2.playerCount 2
                    // gives 4/2-1 = 1, so team results go to table 6+1 = 7. GameCanvas2.playerCount
                    // must not be zero here.
                    int tableOffset = GameCanvas2.matchRounds / GameCanvas2.playerCount - 1;
                    if (GameCanvas2.partyKind != 0) {
                        // Sorting works on a copy. The indexes kept in playerIndex and
                        // drawerIndex refer to the order of rankedEntries.
                        Vector copy = new Vector();
                        for (int i = 0; i < GameCanvas2.rankedEntries.size(); i++) {
                            copy.addElement(GameCanvas2.rankedEntries.elementAt(i));
                        }

                        Vector sorted = GameCanvas2.sortEntries(copy);
                        // The first element of the sorted copy is announced as winner with
                        // strings[110], and only its score can go into table 5; the other entries
                        // follow in sorted order.
                        ScoreEntry winner = (ScoreEntry) sorted.elementAt(0);
                        this.gameOverMenu.labels[0] = new StringBuffer().append(winner.label).append(GameCanvas2.strings[110]).toString();
                        this.gameOverMenu.labels[0] = new StringBuffer().append(this.gameOverMenu.labels[0]).append("~~")
                                .append(winner.label).append(":  ").append(winner.score).append(GameCanvas2.strings[138]).toString();
                        if (winner.score > 0) {
                            this.recordScore(winner, 5);
                        }

                        if (winner.placed) {
                            this.gameOverMenu.labels[0] = new StringBuffer().append(this.gameOverMenu.labels[0]).append("~~")
                                    .append(GameCanvas2.strings[109]).toString();
                            winner.placed = false;
                        }

                        for (int i = 1; i < GameCanvas2.rankedEntries.size(); i++) {
                            ScoreEntry other = (ScoreEntry) sorted.elementAt(i);
                            this.gameOverMenu.labels[0] = new StringBuffer().append(this.gameOverMenu.labels[0]).append("~~")
                                    .append(other.label).append(":  ").append(other.score).append(GameCanvas2.strings[138]).toString();
                        }
                    } else {
                        // With partyKind 0 the first two entries play as one team: named "first &
                        // second" and scored with the first entry's score. At least two entries
                        // are required.
                        ScoreEntry first = (ScoreEntry) GameCanvas2.rankedEntries.elementAt(0);
                        ScoreEntry second = (ScoreEntry) GameCanvas2.rankedEntries.elementAt(1);
                        ScoreEntry team = new ScoreEntry(new StringBuffer().append(first.label).append(" & ").append(second.label).toString());
                        team.score = first.score;
                        if (team.score > 0) {
                            // Team results go to table 6 + tableOffset, one table per match
                            // length.
                            this.recordScore(team, 6 + tableOffset);
                        }

                        this.gameOverMenu.labels[0] = new StringBuffer().append(team.label).append("~").append(team.score)
                                .append(GameCanvas2.strings[138]).toString();
                        if (team.placed) {
                            this.gameOverMenu.labels[0] = new StringBuffer().append(this.gameOverMenu.labels[0]).append("~")
                                    .append(GameCanvas2.strings[109]).toString();
                            team.placed = false;
                        } else {
                            // When the team did not reach the table, strings[108] with the number
                            // of rounds played is appended instead of the strings[109] note.
                            String roundsText = GameCanvas2.fillPlaceholder(GameCanvas2.strings[108], new StringBuffer().append(GameCanvas2.matchRounds).append("").toString());
                            this.gameOverMenu.labels[0] = new StringBuffer().append(this.gameOverMenu.labels[0]).append("~~")
                                    .append(roundsText).toString();
                        }

                        this.gameOverMenu.labels[0] = new String(smallFont.wrapText(this.gameOverMenu.labels[0], screenWidth - 20));
                    }
                } else if (GameCanvas2.gameMode == 1) {
                    // Game mode 1 always has two players. 2, 4 or 6 rounds give offsets 0, 1, 2,
                    // so tables 9 to 11, whatever tie breaks added to matchRounds.
                    int tableOffset = GameCanvas2.savedMatchRounds / 2 - 1;
                    // winnerIndex >= 0 is the index of the winning player. -1 means no single
                    // winner, and every score is listed instead.
                    if (GameCanvas2.winnerIndex >= 0) {
                        ScoreEntry winner = (ScoreEntry) GameCanvas2.rankedEntries.elementAt(GameCanvas2.winnerIndex);
                        this.gameOverMenu.labels[0] = new StringBuffer().append(winner.label).append(GameCanvas2.strings[110]).toString();
                        this.gameOverMenu.labels[0] = new StringBuffer().append(this.gameOverMenu.labels[0]).append("~~")
                                .append(winner.label).append(":  ").append(winner.score).append(GameCanvas2.strings[138]).toString();
                        if (winner.score > 0) {
                            this.recordScore(winner, 9 + tableOffset);
                        }

                        if (winner.placed) {
                            this.gameOverMenu.labels[0] = new StringBuffer().append(this.gameOverMenu.labels[0]).append("~")
                                    .append(GameCanvas2.strings[109]).toString();
                            winner.placed = false;
                        }

                        // The other player is 1 - winnerIndex. This relies on exactly two
                        // entries.
                        ScoreEntry loser = (ScoreEntry) GameCanvas2.rankedEntries.elementAt(1 - GameCanvas2.winnerIndex);
                        this.gameOverMenu.labels[0] = new StringBuffer().append(this.gameOverMenu.labels[0]).append("~~")
                                .append(loser.label).append(":  ").append(loser.score).append(GameCanvas2.strings[138]).toString();
                    } else {
                        // Without a single winner every entry is listed in rankedEntries order,
                        // "name:  score" plus strings[138], separated by "~~".
                        String text = "";
                        for (int i = 0; i < GameCanvas2.rankedEntries.size(); i++) {
                            ScoreEntry entry = (ScoreEntry) GameCanvas2.rankedEntries.elementAt(i);
                            text = new StringBuffer().append(text).append(entry.label).append(":  ").append(entry.score)
                                    .append(GameCanvas2.strings[138]).toString();
                            if (i != GameCanvas2.rankedEntries.size() - 1) {
                                text = new StringBuffer().append(text).append("~~").toString();
                            }
                        }

                        this.gameOverMenu.labels[0] = text;
                    }
                }

                // The finished text is wrapped to the page width minus 4 px before display.
                this.gameOverMenu.labels[0] = new String(smallFont.wrapText(this.gameOverMenu.labels[0], screenWidth - 4));
            } else if (menu == this.turnScreen) {
                // In game mode 2 the announcement names the current player, from strings[135] for
                // a drawing turn and strings[136] for a guessing turn, and fillPlaceholder then
                // runs once more with the same name. Modes 0 and 1 use strings[91]. In every other
                // case turnText keeps its previous value.
                if (GameCanvas2.gameMode == 2) {
                    String playerName = currentPlayer().label;
                    if (currentGuessMode == 0) {
                        this.turnText = GameCanvas2.fillPlaceholder(GameCanvas2.strings[135], playerName);
                    } else if (currentGuessMode == 1) {
                        this.turnText = GameCanvas2.fillPlaceholder(GameCanvas2.strings[136], playerName);
                    }

                    this.turnText = GameCanvas2.fillPlaceholder(this.turnText, playerName);
                } else if (GameCanvas2.gameMode == 1 || GameCanvas2.gameMode == 0) {
                    this.turnText = GameCanvas2.strings[91];
                }
            } else if (menu == this.roundMenu) {
                // GameCanvas2.roundResult says how the round ended. 0 is a wrong answer (guessScreen
                // and buzzScreen), 1 is time running out (paint), 2 is a correct answer.
                if (GameCanvas2.roundResult != 0 && GameCanvas2.roundResult != 1) {
                    if (GameCanvas2.roundResult == 2) {
                        ScoreEntry player = currentPlayer();
                        // The current player gains offeredPoints, the points on offer when the
                        // round ended. lastGain keeps the amount for the "old + gain = total" line
                        // below.
                        player.score += this.offeredPoints;
                        player.lastGain = this.offeredPoints;
                        if (GameCanvas2.gameMode == 2) {
                            // drawerIndex holds the index of the player who drew the picture,
                            // playerIndex the current player.
                            ScoreEntry drawer = (ScoreEntry) GameCanvas2.rankedEntries.elementAt(GameCanvas2.drawerIndex);
                            if (GameCanvas2.partyKind == 1 && GameCanvas2.playerCount == 2) {
                                // With one-on-one play (partyKind 1, two players) the drawer gets
                                // half of what the guesser got. The guesser's share was added
                                // before the halving. For example 150 points give the guesser 150
                                // and the drawer 75.
                                this.offeredPoints >>= 1;
                            }

                            drawer.score += this.offeredPoints;
                            drawer.lastGain = this.offeredPoints;
                        }

                        this.roundMenu.title = GameCanvas2.strings[98];
                    }
                } else {
                    // A wrong answer shows strings[102]; a timeout shows strings[103] and resets
                    // the canvas defaults. Both vibrate for 400 ms.
                    if (GameCanvas2.roundResult == 0) {
                        this.roundMenu.title = GameCanvas2.strings[102];
                    } else {
                        this.roundMenu.title = GameCanvas2.strings[103];
                        PictoCanvas.initDefaults();
                    }

                    GameCanvas2.vibrate(400);
                }

                // The sorted copy feeds the general listing, while rankedEntries keeps its order
                // because playerIndex and drawerIndex are positions in it.
                Vector copy = new Vector();
                for (int i = 0; i < GameCanvas2.rankedEntries.size(); i++) {
                    copy.addElement(GameCanvas2.rankedEntries.elementAt(i));
                }

                Vector sorted = GameCanvas2.sortEntries(copy);
                String header = "";
                String body = "";
                int leader = 0;
                int topScore = 0;
                // Team play shows one combined line for the first two entries. A known gain is
                // shown as "old + gain = total": score 350 with lastGain 150 gives "200 + 150 =
                // 350"; the old part is left out when it is 0, and lastGain -1 shows only the
                // total. Here the reset to -1 applies to the temporary team entry.
                if (GameCanvas2.gameMode == 2 && GameCanvas2.partyKind == 0) {
                    ScoreEntry first = (ScoreEntry) GameCanvas2.rankedEntries.elementAt(0);
                    ScoreEntry second = (ScoreEntry) GameCanvas2.rankedEntries.elementAt(1);
                    ScoreEntry team = new ScoreEntry(new StringBuffer().append(first.label).append(" & ").append(second.label).toString());
                    team.score = first.score;
                    team.lastGain = first.lastGain;
                    String line;
                    if (team.lastGain >= 0) {
                        String detail = new StringBuffer().append(body).append(team.label).append("~").toString();
                        if (team.score - team.lastGain > 0) {
                            detail = new StringBuffer().append(detail).append(team.score - team.lastGain).append(" + ").append(team.lastGain)
                                    .append(" = ").toString();
                        }

                        line = new StringBuffer().append(detail).append(team.score).toString();
                        team.lastGain = -1;
                    } else {
                        line = new StringBuffer().append(body).append(team.label).append("~").append(team.score).toString();
                    }

                    String withUnit = new StringBuffer().append(line).append(GameCanvas2.strings[138]).append("~").toString();
                    body = new StringBuffer().append(withUnit).append("~").toString();
                } else if (GameCanvas2.gameMode == 2 && GameCanvas2.partyKind == 1) {
                    // With partyKind 1 the drawer's line comes first and the guesser's second,
                    // each prefixed with its tag string, followed by everyone else. A displayed
                    // gain is reset to -1 on the entry, so the next summary shows only the total.
                    for (int i = 0; i < 2; i++) {
                        ScoreEntry entry;
                        String tag;
                        if (i == 0) {
                            entry = (ScoreEntry) GameCanvas2.rankedEntries.elementAt(GameCanvas2.drawerIndex);
                            tag = "[[artist_guesser:0]] ";
                        } else {
                            entry = currentPlayer();
                            tag = "[[artist_guesser:1]] ";
                        }

                        String tagged = new StringBuffer().append(body).append(tag).toString();
                        String line;
                        if (entry.lastGain >= 0) {
                            String detail = new StringBuffer().append(tagged).append(entry.label).append(":  ").toString();
                            if (entry.score - entry.lastGain > 0) {
                                detail = new StringBuffer().append(detail).append("~").append(entry.score - entry.lastGain).append(" + ")
                                        .append(entry.lastGain).append(" = ").toString();
                            }

                            line = new StringBuffer().append(detail).append(entry.score).toString();
                            entry.lastGain = -1;
                        } else {
                            line = new StringBuffer().append(tagged).append(entry.label).append(":  ").append(entry.score).toString();
                        }

                        body = new StringBuffer().append(line).append(GameCanvas2.strings[138]).append("~").toString();
                    }

                    body = new StringBuffer().append(body).append("~").toString();
                    // Everyone except the current player (playerIndex) and the drawer
                    // (drawerIndex), sorted, hidden entries skipped.
                    Vector others = new Vector();
                    for (int i = 0; i < GameCanvas2.rankedEntries.size(); i++) {
                        if (i != GameCanvas2.playerIndex && i != GameCanvas2.drawerIndex) {
                            others.addElement(GameCanvas2.rankedEntries.elementAt(i));
                        }
                    }

                    Vector sortedOthers = GameCanvas2.sortEntries(others);
                    for (int i = 0; i < sortedOthers.size(); i++) {
                        ScoreEntry entry = (ScoreEntry) sortedOthers.elementAt(i);
                        if (entry.visible) {
                            String line;
                            if (entry.lastGain >= 0) {
                                String detail = new StringBuffer().append(body).append(entry.label).append(":  ").toString();
                                if (entry.score - entry.lastGain > 0) {
                                    detail = new StringBuffer().append(detail).append("~").append(entry.score - entry.lastGain).append(" + ")
                                            .append(entry.lastGain).append(" = ").toString();
                                }

                                line = new StringBuffer().append(detail).append(entry.score).toString();
                                entry.lastGain = -1;
                            } else {
                                line = new StringBuffer().append(body).append(entry.label).append(":  ").append(entry.score).toString();
                            }

                            body = new StringBuffer().append(line).append(GameCanvas2.strings[138]).append("~").toString();
                        }
                    }
                } else {
                    // Other modes list every visible entry in sorted order and add a lives line:
                    // strings[101] when one life is left, otherwise strings[100] with the count
                    // filled in.
                    for (int i = 0; i < sorted.size(); i++) {
                        ScoreEntry entry = (ScoreEntry) sorted.elementAt(i);
                        if (entry.visible) {
                            String line;
                            if (entry.lastGain >= 0) {
                                String detail = new StringBuffer().append(body).append(entry.label).append(":  ").toString();
                                if (entry.score - entry.lastGain > 0) {
                                    detail = new StringBuffer().append(detail).append("~").append(entry.score - entry.lastGain).append(" + ")
                                            .append(entry.lastGain).append(" = ").toString();
                                }

                                line = new StringBuffer().append(detail).append(entry.score).toString();
                                entry.lastGain = -1;
                            } else {
                                line = new StringBuffer().append(body).append(entry.label).append(":  ").append(entry.score).toString();
                            }

                            String withUnit = new StringBuffer().append(line).append(GameCanvas2.strings[138]).append("~").toString();
                            if (entry.lives == 1) {
                                body = new StringBuffer().append(withUnit).append(GameCanvas2.strings[101]).toString();
                            } else {
                                body = new StringBuffer().append(withUnit)
                                        .append(GameCanvas2.fillPlaceholder(GameCanvas2.strings[100], new StringBuffer().append(entry.lives).append("").toString()))
                                        .toString();
                            }

                            if (i < sorted.size() - 1) {
                                body = new StringBuffer().append(body).append("~~").toString();
                            }
                        }
                    }
                }

                // leader is the first entry holding the highest score above 0; when all scores are
                // 0 both leader and topScore stay 0.
                for (int i = 0; i < GameCanvas2.rankedEntries.size(); i++) {
                    ScoreEntry entry = (ScoreEntry) GameCanvas2.rankedEntries.elementAt(i);
                    if (entry.score > topScore) {
                        topScore = entry.score;
                        leader = i;
                    }
                }

                // Counts entries sharing the top score, for example 2 for scores 300, 300, 100.
                // Skipped in game mode 2 after a wrong answer, because that round continues with
                // more guessing.
                int tiedCount = 0;
                boolean tie = false;
                if (GameCanvas2.gameMode != 2 || GameCanvas2.roundResult != 0) {
                    for (int i = 0; i < GameCanvas2.rankedEntries.size(); i++) {
                        ScoreEntry entry = (ScoreEntry) GameCanvas2.rankedEntries.elementAt(i);
                        if (entry.score == topScore) {
                            tiedCount++;
                        }
                    }
                }

                // Team play (mode 2, partyKind 0) never goes into a tie break.
                if (tiedCount >= 2 && (GameCanvas2.gameMode != 2 || GameCanvas2.partyKind != 0)) {
                    tie = true;
                }

                // A wrong answer does not finish the round, so it is subtracted from the played
                // count; roundCount itself is left unchanged.
                int playedRounds = GameCanvas2.roundCount;
                if (GameCanvas2.roundResult == 0) {
                    playedRounds--;
                }

                // The match is over once more rounds were played than the match length in
                // matchRounds. A length of 0 never ends here.
                if (GameCanvas2.matchRounds > 0 && playedRounds > GameCanvas2.matchRounds) {
                    // In game mode 0 the game-over screen opens at once, which pushes roundMenu
                    // under it in history; the rest of this branch still fills roundMenu's text.
                    if (GameCanvas2.gameMode == 0) {
                        this.showMenu(this.gameOverMenu);
                    }

                    if (tie) {
                        // a tie adds extra rounds for the leading players only
                        header = new StringBuffer().append(header).append(GameCanvas2.strings[92]).toString();
                        GameCanvas2.winnerIndex = -1;
                        // GameCanvas2.playerCount holds the number of players still in the game. It
                        // is recounted here from the tied leaders. Everyone else is marked
                        // inactive and their rank reset.
                        GameCanvas2.playerCount = 0;

                        for (int i = 0; i < GameCanvas2.rankedEntries.size(); i++) {
                            ScoreEntry entry = (ScoreEntry) GameCanvas2.rankedEntries.elementAt(i);
                            entry.rank = 0;
                            if (entry.score != topScore) {
                                entry.active = false;
                            } else {
                                GameCanvas2.playerCount++;
                            }
                        }

                        // A tie extends the match: mode 2 adds one round per tied player and mode
                        // 1 adds one round, so a mode 1 match of 4 rounds becomes 5. The next
                        // player comes from pickRankedEntry and starts by drawing.
                        if (GameCanvas2.gameMode == 2) {
                            GameCanvas2.matchRounds = GameCanvas2.matchRounds + GameCanvas2.playerCount;
                        } else if (GameCanvas2.gameMode == 1) {
                            GameCanvas2.matchRounds = GameCanvas2.matchRounds + 1;
                        }

                        currentGuessMode = 0;
                        GameCanvas2.playerIndex = GameCanvas2.pickRankedEntry();
                        GameCanvas2.drawerIndex = GameCanvas2.playerIndex;
                    } else {
                        GameCanvas2.winnerIndex = leader;
                    }
                } else if (GameCanvas2.pictureBoard != null && GameCanvas2.roundResult != 0) {
                    PictoCanvas.initDefaults();
                }

                // Heading is strings[90] with roundCount - 1 filled in, followed by "~~" and the
                // score body.
                String text = new StringBuffer().append(header)
                        .append(GameCanvas2.fillPlaceholder(GameCanvas2.strings[90], new StringBuffer().append(GameCanvas2.roundCount - 1).append("").toString()))
                        .append("~~").toString();
                String fullText = new StringBuffer().append(text).append(body).toString();
                // In game mode 2 the left soft key shows strings[53] while the match goes on and
                // strings[16] once a winner is known.
                if (GameCanvas2.gameMode == 2) {
                    if (GameCanvas2.winnerIndex == -1) {
                        this.roundMenu.suffix = GameCanvas2.strings[53];
                    } else {
                        this.roundMenu.suffix = GameCanvas2.strings[16];
                    }
                }

                // Clears the auto-advance timestamp so paint does not skip past this summary.
                menu.timestamp = -1L;
                this.roundMenu.labels[0] = fullText;
            }
        } else {
            // Plain score screens get the same top-ten text as rankingMenu, but in labels[0], for
            // table scoreTable.
            String text = "";
            Vector scores = GameCanvas2.loadTopTen(this.scoreTable);

            for (int i = 0; i < scores.size(); i++) {
                ScoreEntry entry = (ScoreEntry) scores.elementAt(i);
                String line = new StringBuffer().append(i == 9 ? "" : " ").append(i + 1).append(". ").append(entry.label)
                        .append("~").append(entry.score).append(GameCanvas2.strings[138]).toString();
                text = new StringBuffer().append(text).append(line).toString();
                if (i < scores.size() - 1) {
                    text = new StringBuffer().append(text).append("~~").toString();
                }
            }

            menu.labels[0] = text;
            this.computeLayout(menu.layout);
            menu.labels[0] = new String(smallFont.wrapText(menu.labels[0], screenWidth - 20));
        }

        // Layout 0 is a vertical list. The block width is the widest label, widened when any value
        // row exists so that the widest value-row label, two arrows and the width of strings[52]
        // fit. The block is centred and every row gets the same left x in optionIds; row keeps the
        // widest label and column the widest value-row label for paint.
        if (menu.layout == 0) {
            int maxWidth = 0;
            int maxValueLabel = 0;
            boolean hasValues = false;

            for (int i = 0; i < menu.labels.length; i++) {
                int width = smallFont.measureString(menu.labels[i]);
                maxWidth = Math.max(width, maxWidth);
                if (menu.currentIndex[i] >= 0) {
                    maxValueLabel = Math.max(width, maxValueLabel);
                    hasValues = true;
                }
            }

            menu.row = maxWidth;
            menu.column = maxValueLabel;
            if (hasValues) {
                maxWidth = Math.max(maxWidth, maxValueLabel + (this.arrowSprite.frameWidth << 1) + smallFont.measureString(GameCanvas2.strings[52]));
            }

            int left = (screenWidth >> 1) - (maxWidth >> 1);
            for (int i = 0; i < menu.optionIds.length; i++) {
                menu.optionIds[i] = left;
            }

            // The list is centred in the space below the title; closeConfirm and resetConfirm get
            // no extra title line. With screenHeight 300, titleHeight 20, glyphHeight 14 and 5
            // rows: top = 22 + 17 = 39, listHeight = 80, listY = 39 + 130 - 40 = 129.
            int rows = menu.labels.length;
            if (rows > this.visibleItemCount) {
                int reserved = this.titleHeight + 2 + (smallFont.glyphHeight << 1) + (this.arrowSprite.frameHeight << 1) + 3;
                rows = (screenHeight - reserved) / smallFont.glyphHeight;
            }

            int listHeight = rows * (smallFont.glyphHeight + 2);
            int top = this.titleHeight + 2;
            if (menu != this.closeConfirm && menu != this.resetConfirm) {
                top += smallFont.glyphHeight + 3;
            }

            menu.listY = top + (screenHeight - top >> 1) - (listHeight >> 1);
        } else if (menu.layout == 1) {
            Image image = null;
            if (menu == this.toolsMenu) {
                try {
                    // If the tools image cannot be loaded the exception is dropped and the icon
                    // stays null.
                    image = Image.createImage("/menu_tools.png");
                } catch (Exception e) {
                }
            } else if (menu == this.paletteMenu) {
                // The palette strip is drawn in reverse, cell i showing COLORS[7 - i]. The palette
                // handler and drawingMenu therefore convert indexes with 7 - i.
                image = Image.createImage(320, 40);
                Graphics graphics = image.getGraphics();
                for (int i = 0; i < 8; i++) {
                    graphics.setClip(40 * i, 0, 40, 40);
                    graphics.setColor(COLORS[7 - i]);
                    graphics.fillRect(40 * i + 2, 2, 36, 36);
                }
            } else if (menu == this.brushSizeMenu) {
                image = Image.createImage(200, 40);
                Graphics graphics = image.getGraphics();
                // Brush preview dots have diameter (i + 1) * 40 / 6, so the five cells show 6, 13,
                // 20, 26 and 33 px dots centred in 36 px squares.
                for (int i = 0; i < 5; i++) {
                    graphics.setClip(40 * i, 0, 40, 40);
                    graphics.setColor(16777215);
                    graphics.fillRect(40 * i + 2, 2, 36, 36);
                    graphics.setColor(0);
                    int size = (i + 1) * 40 / 6;
                    int centerX = 40 * i + 20;
                    graphics.fillArc(centerX - (size >> 1), 20 - (size >> 1), size, size, 0, 360);
                }
            } else if (menu == this.speedMenu) {
                image = Image.createImage(320, 40);
                Graphics graphics = image.getGraphics();
                // Speed cells show the numbers 1 to 8, one more than the speed index the handler
                // stores.
                for (int i = 0; i < 8; i++) {
                    graphics.setClip(40 * i, 0, 40, 40);
                    graphics.setColor(16777215);
                    graphics.fillRect(40 * i + 2, 2, 36, 36);
                    bigFont.drawString(graphics, new StringBuffer().append(i + 1).append("").toString(), 40 * i + 20, 22, 3);
                }
            }

            menu.icon = image;
            // optionIds receives the x centre and values the y centre of every cell.
            menu.values = new int[menu.itemCount];
            int columns = menu.rowCount;
            // Row count for the grids built here: tools 7/3 + 7%3 = 3 rows, palette and speed 8/4
            // = 2, brush sizes 5/5 = 1.
            int rows = menu.itemCount / columns + menu.itemCount % columns;
            // By default cell centres are spaced screenWidth / (columns + 1) apart: on a 240 px
            // screen with 4 columns they sit at 48, 96, 144 and 192.
            int cellWidth = screenWidth / (columns + 1);
            int iconWidth = menu.icon.getWidth() / menu.itemCount;
            int iconHeight = menu.icon.getHeight();
            int cellHeight = (screenHeight - this.titleHeight - smallFont.glyphHeight) / (rows + 1);
            int firstX = cellWidth;
            int firstY = this.titleHeight + (cellHeight >> 1) + 2;
            // When a cell is not wider than its icon the free space is split evenly: 5 brush cells
            // of 40 px on 240 px give a gap of (240 - 200) / 6 = 6, pitch 46 and centres 26, 72,
            // 118, 164, 210. With a gap of 1 px or less the icons touch and the row is centred.
            if (cellWidth <= iconWidth) {
                int gap = (screenWidth - columns * iconWidth) / (columns + 1);
                int left;
                if (gap <= 1) {
                    cellWidth = iconWidth;
                    left = (screenWidth >> 1) - (iconWidth * columns >> 1);
                } else {
                    cellWidth += gap;
                    left = gap;
                }

                firstX = left + (iconWidth >> 1);
            }

            // Vertical counterpart: the height left after the icons, and after two monoFont lines
            // when a hint exists, is split into rows + 1 gaps.
            if (cellHeight <= iconHeight) {
                int freeHeight = screenHeight - this.titleHeight - smallFont.glyphHeight - iconHeight * rows;
                if (menu.spacing > 0) {
                    freeHeight -= monoFont.glyphHeight << 1;
                }

                int gap = freeHeight / (rows + 1);
                cellHeight = gap <= 1 ? iconHeight : iconHeight + gap;
                firstY = this.titleHeight + (iconHeight >> 1) + 2;
            }

            // A title longer than one character pushes the grid down by one line.
            if (menu.title.length() > 1) {
                firstY += smallFont.glyphHeight;
            }

            // The incomplete last row is recentred: for tools (7 cells, 3 columns) lastRowCount is
            // 1 and cell 6 lands at firstX + 3 * cellWidth / 2 - cellWidth / 2, under the middle
            // column.
            int lastRowCount = menu.itemCount % menu.rowCount;
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    int index = row * columns + column;
                    if (index < menu.itemCount) {
                        menu.optionIds[index] = firstX + column * cellWidth;
                        menu.values[index] = firstY + row * cellHeight;
                        // an incomplete last row is centred
                        if (lastRowCount != 0 && index >= menu.itemCount - lastRowCount) {
                            menu.optionIds[index] = firstX + columns * cellWidth / (lastRowCount + 1) - (cellWidth >> 1);
                        }
                    }
                }
            }
        } else if (menu.layout != 3) {
            if (menu.layout != 5 && menu.layout != 10) {
                if (menu.layout != 8 && menu.layout != 9) {
                    if (menu.layout == 7) {
                        this.computeLayout(menu.layout);
                        menu.labels[0] = new String(smallFont.wrapText(menu.labels[0], screenWidth - 20));
                    }
                } else {
                    this.computeLayout(menu.layout);
                }
            } else {
                // One entry per element of extraCounts; only the first blinks, marking it as the
                // one that receives keys.
                this.options = new TextEntry[menu.extraCounts.length];
                this.sliderIndex = 0;

                for (int i = 0; i < this.options.length; i++) {
                    this.options[i] = new TextEntry(menu.extras[i], menu.extraCounts[i], menu.positions[i]);
                    this.options[i].blinking = false;
                }

                this.options[this.sliderIndex].blinking = true;
            }
        }

        // subIndexes receives the pixel width of each label; paint scrolls a highlighted label
        // whose width reaches the screen width.
        if (menu.labels != null) {
            for (int i = 0; i < menu.labels.length; i++) {
                menu.subIndexes[i] = smallFont.measureString(menu.labels[i]);
            }
        }

        // width sizes the title underline; height is the total height of the wrapped title, and
        // paint underlines only titles no taller than one line.
        if (menu.title != null && menu.title.length() > 0) {
            menu.width = smallFont.measureString(menu.title);
            menu.height = smallFont.measureChars(menu.title.toCharArray());
        }

        // The reveal ends 750 ms from now, and a queued key is dropped so a key pressed during the
        // change cannot act on the new screen.
        this.pendingTransition = System.currentTimeMillis() + 750L;
        GameCanvas2.pendingKey = 0;
    }

    /**
     * Computes scroll metrics for the text layouts 7, 8 and 9 and returns at once for any other.
     * It reads currentItem, so that must already be the screen in question, and it sets the shared
     * TextFont.maxWidth to screenWidth - 20. Example: 30 text lines with 12 visible give maxScroll
     * 18, scrollStep 4, pageCount 5, and over 12 * 14 = 168 px a thumb of 168 / 6 = 28 px.
     */
    private void computeLayout(int layout) {
        if (layout != 7 && layout != 8 && layout != 9) {
            return;
        }

        int top = this.titleHeight + 2;
        TextFont font = smallFont;
        TextFont.maxWidth = screenWidth - 20;
        if (layout == 8) {
            // Dialogs (layout 8) scroll their title and stop 42 px above the page bottom, leaving
            // room for the buttons paint draws there.
            this.listTop = top;
            this.listBottom = screenHeight - 30 - 12;
            this.totalItems = font.measureChars(font.wrapText(this.currentItem.title, TextFont.maxWidth)) / font.glyphHeight;
        } else {
            // Layouts 7 and 9 scroll their last label; layout 9 starts one text line and 4 px
            // lower than layout 7 to fit the value selector under the title.
            if (layout == 7) {
                this.listTop = top + smallFont.glyphHeight + 6;
            } else {
                this.listTop = top + smallFont.glyphHeight * 2 + 10;
            }

            this.listBottom = screenHeight - 2;
            this.totalItems = font.measureChars(font.wrapText(this.currentItem.labels[this.currentItem.labels.length - 1], TextFont.maxWidth)) / font.glyphHeight;
        }

        this.visibleRows = (this.listBottom - this.listTop) / font.glyphHeight;
        this.maxScroll = this.totalItems - this.visibleRows > 0 ? this.totalItems - this.visibleRows : 0;
        // listBottom is snapped down to whole rows so the clip and scrollbar match the text
        // exactly.
        this.listBottom = this.listTop + this.visibleRows * font.glyphHeight;
        this.scrollStep = 4;
        if (this.visibleRows < this.scrollStep) {
            this.scrollStep = this.visibleRows;
        }

        // The page count rounds up: maxScroll 18 with scrollStep 4 gives 5 pages.
        this.pageCount = this.maxScroll / this.scrollStep;
        if (this.maxScroll % this.scrollStep != 0) {
            this.pageCount++;
        }

        this.thumbHeight = (this.listBottom - this.listTop) / (this.pageCount + 1);
        if (this.thumbHeight < 1) {
            this.thumbHeight = 1;
        }
    }

    /**
     * Returns to the previous screen with a page-turn transition. history must not be empty, since
     * Stack.pop then throws EmptyStackException. Leaving drawingMenu saves the game state first.
     */
    public final void goBack() {
        this.prepareTransition();
        if (this.currentItem == this.drawingMenu) {
            GameCanvas2.saveState();
        }

        this.scrollX = 0;
        this.nextScrollTime = System.currentTimeMillis() + 80L;
        this.scrollingLeft = false;
        // Drops the outgoing screen's icon strip so its memory can be reclaimed; showMenu builds
        // it again if that screen is reopened.
        this.currentItem.icon = null;
        System.gc();
        this.currentItem = (Option) this.history.pop();
        // Restores the highlighted row that keyPressed stored in savedHighlight for that screen.
        this.highlightIndex = this.currentItem.savedHighlight;
        this.lastDrawnItem = -1;
        GameCanvas2.pendingKey = 0;
        // Scroll metrics are shared fields, so they are recomputed for the screen returned to; its
        // labels and layout arrays are not rebuilt.
        this.computeLayout(this.currentItem.layout);
    }

    /**
     * Goes back until target is current, each step with goBack's side effects such as saving when
     * leaving drawingMenu. It stops at an empty history even when target was never reached.
     */
    private void popTo(Option target) {
        while (this.currentItem != target && this.history.size() > 0) {
            this.goBack();
        }
    }

    /**
     * The entry at index playerIndex, used throughout as the current player.
     */
    private static ScoreEntry currentPlayer() {
        return (ScoreEntry) GameCanvas2.rankedEntries.elementAt(GameCanvas2.playerIndex);
    }

    /**
     * Draws one frame: fires an expired auto-advance, redraws the frame buffer when the style
     * changes, draws the soft-key bar, copies the frame with the transition clip, then draws the
     * current layout's content. On timed screens it also advances the timers, ends rounds on
     * timeout, computes offered points and reveals hints, so it must keep being called during
     * play.
     */
    public final void paint(Graphics g) {
        if (this.pauseCounter > 0) {
            return;
        }

        // A positive timestamp is an auto-advance deadline. While it runs the left label shows
        // strings[16]; once it passes, the screen receives command -2, the same command key -7
        // produces.
        if (this.currentItem.timestamp > 0L) {
            this.currentItem.suffix = GameCanvas2.strings[16];
            if (System.currentTimeMillis() >= this.currentItem.timestamp) {
                this.currentItem.timestamp = -1L;
                this.onMenuCommand(this.currentItem, -2);
                return;
            }
        }

        // Only the frame style (defaultValue) decides whether backBuffer is redrawn, so screens
        // sharing a style reuse the buffer; each redraw restarts the 750 ms reveal.
        if (this.lastDrawnItem != this.currentItem.defaultValue || this.backBuffer == null) {
            if (this.backBuffer == null) {
                try {
                    this.backBuffer = Image.createImage(screenWidth, screenHeight + 2);
                } catch (Exception e) {
                }
            }

            drawScreenFrame(this.backBuffer.getGraphics(), this.currentItem.defaultValue, this.currentItem.layout);
            this.lastDrawnItem = this.currentItem.defaultValue;
            this.pendingTransition = System.currentTimeMillis() + 750L;
            GameCanvas2.pendingKey = 0;
        }

        // prefix is drawn on the right soft-key tab and suffix on the left one.
        drawHintBar(g, textFont, this.currentItem.prefix, this.currentItem.suffix);
        if (this.fadingIn) {
            long now = System.currentTimeMillis();
            if (now > this.pendingTransition) {
                this.transitionOffset = 0;
                this.pendingTransition = -1L;
                this.fadingIn = false;
                this.lastPaintTime = now;
                g.setClip(0, 0, screenWidth, canvasHeight);
                g.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                // Remaining reveal time scaled to the page height: 375 ms left with screenHeight
                // 300 gives offset 150, so the new page is uncovered from the bottom upwards.
                this.transitionOffset = (int) (this.pendingTransition - now) * screenHeight / 750;
            }

            g.setClip(0, this.transitionOffset, screenWidth, canvasHeight - this.transitionOffset);
        } else {
            this.transitionOffset = 0;
            g.setClip(0, 0, screenWidth, canvasHeight);
        }

        g.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (this.currentItem.layout == 0) {
            g.setClip(0, this.transitionOffset, screenWidth, screenHeight - this.transitionOffset);
            // A title equal to strings[11] counts as empty and is not drawn.
            if (this.currentItem.title.length() > 0 && !this.currentItem.title.equals(GameCanvas2.strings[11])) {
                int centerX = screenWidth >> 1;
                int titleY = this.titleHeight + 2;
                smallFont.drawText(g, this.currentItem.title, centerX, titleY, 1);
                int underlineY = titleY + smallFont.glyphHeight;
                if (!this.currentItem.title.equals(GameCanvas2.strings[11]) && this.currentItem.height <= smallFont.glyphHeight) {
                    g.setColor(8747598);
                    g.fillRoundRect(centerX - (this.currentItem.width >> 1), underlineY, this.currentItem.width, 3, 3, 3);
                    g.setColor(16776161);
                    g.fillRoundRect(centerX - (this.currentItem.width >> 1) + 1, underlineY + 1, this.currentItem.width - 2, 1, 3, 3);
                }
            }

            int y = this.currentItem.listY;
            g.setColor(16777215);
            int shownCount = 0;
            for (int i = 0; i < this.currentItem.labels.length; i++) {
                if (!this.currentItem.labels[i].equals(GameCanvas2.strings[11])) {
                    shownCount++;
                }
            }

            // rows is the window size. The window is centred on the highlight and clamped to the
            // list: with 12 labels, 8 rows and highlight 10, first = 6 is lowered to 4 and last
            // becomes 12.
            int rows = shownCount;
            if (shownCount > this.visibleItemCount) {
                int reserved = this.titleHeight + 2 + (smallFont.glyphHeight << 1) + (this.arrowSprite.frameHeight << 1) + 3;
                rows = (screenHeight - reserved) / smallFont.glyphHeight;
            }

            int first = this.highlightIndex - (rows >> 1);
            if (first > this.currentItem.labels.length - rows) {
                first = this.currentItem.labels.length - rows;
            }

            if (first < 0) {
                first = 0;
            }

            int last = first + rows;
            if (last > this.currentItem.labels.length) {
                last = this.currentItem.labels.length;
            }

            // Arrows appear only for lists longer than visibleItemCount: the up arrow when rows
            // are hidden above, the down arrow when rows are hidden below.
            if (shownCount > this.visibleItemCount) {
                if (first > 0) {
                    int arrowY = this.currentItem.listY - this.arrowSprite.frameHeight;
                    this.arrowSprite.frame = 0;
                    this.arrowSprite.draw(g, screenWidth >> 1, arrowY, 1);
                }

                if (last < shownCount) {
                    int arrowY = this.currentItem.listY + rows * (smallFont.glyphHeight + 2) - 2;
                    this.arrowSprite.frame = 1;
                    this.arrowSprite.draw(g, screenWidth >> 1, arrowY, 1);
                }
            }

            // hasValue and anchor keep their values across rows: rows are centred with anchor 1
            // until a value row has been drawn, and rows from that one onwards start at the list's
            // left x.
            boolean hasValue = false;
            int anchor = 0;
            for (int i = first; i < last; i++) {
                int x = this.currentItem.optionIds[0];
                if (this.currentItem.currentIndex[i] >= 0) {
                    hasValue = true;
                    // The value column starts 2 px right of the widest value-row label, so all
                    // values line up; the value is centred in maxValueWidth between the two
                    // arrows.
                    int leftArrowX = x + this.currentItem.column + 2;
                    this.arrowSprite.frame = 2;
                    // A value whose step (stepSizes) is 0 cannot change and is drawn without
                    // arrows.
                    if (this.currentItem.stepSizes[i] > 0) {
                        this.arrowSprite.draw(g, leftArrowX, y + (smallFont.glyphHeight >> 1), 2);
                    }

                    // Values with an upper limit (maxValues) of 1 or less are on/off and show
                    // strings[52] for 0 and strings[51] otherwise. Larger ranges show the number.
                    String value = this.currentItem.maxValues[i] <= 1
                            ? (this.currentItem.currentIndex[i] == 0 ? GameCanvas2.strings[52] : GameCanvas2.strings[51])
                            : new StringBuffer().append(this.currentItem.currentIndex[i]).append("").toString();
                    int valueX = leftArrowX + this.arrowSprite.frameWidth;
                    (i == this.highlightIndex ? bigFont : smallFont).drawText(g, value, valueX + (this.maxValueWidth >> 1), y, 1);
                    int rightArrowX = valueX + this.maxValueWidth;
                    this.arrowSprite.frame = 3;
                    if (this.currentItem.stepSizes[i] > 0) {
                        this.arrowSprite.draw(g, rightArrowX, y + (smallFont.glyphHeight >> 1), 2);
                    }
                }

                int labelX = x;
                if (!hasValue) {
                    anchor = 1;
                    labelX = screenWidth >> 1;
                }

                // selected == 0 (set for highScoresMenu) overrides the other alignments: all labels
                // start at the left edge of the widest label, centred as a block.
                if (this.currentItem.selected == 0) {
                    anchor = 20;
                    labelX = screenWidth / 2 - this.currentItem.row / 2;
                }

                // previews of the current colour, brush size and number next to their menu rows
                if (this.currentItem == this.drawingMenu || this.currentItem == this.drawerMenu) {
                    // Preview rows use the same numbering as the drawing-menu handler: colour,
                    // size and speed are rows 2 to 4 in drawingMenu and 1 to 3 in drawerMenu. Each
                    // preview is a 25 px box right of the widest of those three labels.
                    int colorRow = -1;
                    int sizeRow = -1;
                    int numberRow = -1;
                    if (this.currentItem == this.drawingMenu) {
                        colorRow = 2;
                        sizeRow = 3;
                        numberRow = 4;
                    } else if (this.currentItem == this.drawerMenu) {
                        colorRow = 1;
                        sizeRow = 2;
                        numberRow = 3;
                    }

                    g.setClip(0, this.transitionOffset, screenWidth, screenHeight - this.transitionOffset);
                    int labelWidth = 0;
                    for (int row = colorRow; row <= numberRow; row++) {
                        labelWidth = Math.max(smallFont.measureString(this.currentItem.labels[row]), labelWidth);
                    }

                    int boxX = labelX + labelWidth;
                    if (i == colorRow) {
                        g.setColor(COLORS[PictoCanvas.selectedColor]);
                        g.fillRect(boxX, y, 25, 25);
                        g.setColor(4194304);
                        g.drawRect(boxX, y, 25, 25);
                        g.setColor(16730698);
                        g.drawRect(boxX, y, 24, 24);
                    } else if (i == sizeRow) {
                        // A higher brush index leaves less inset and gives a larger dot. inset =
                        // (BRUSH_SIZES.length - index)*12/BRUSH_SIZES.length, at most 12, in the
                        // 25 px box.
                        int remaining;
                        if (PictoCanvas.toolMode == 7) {
                            remaining = BRUSH_SIZES.length - PictoCanvas.eraserSizeIndex;
                        } else {
                            remaining = BRUSH_SIZES.length - PictoCanvas.penSizeIndex;
                        }

                        int inset = remaining * 12 / BRUSH_SIZES.length;
                        g.setColor(16777215);
                        g.fillRect(boxX, y, 25, 25);
                        g.setColor(0);
                        // When the dot would be 2 px wide or less a 2 x 2 square is drawn at the
                        // box centre instead.
                        if (25 - (inset << 1) <= 2) {
                            g.fillRect(boxX + 12 - 1, y + 12 - 1, 2, 2);
                        } else {
                            g.fillArc(boxX + inset, y + inset, 25 - (inset << 1), 25 - (inset << 1), 0, 360);
                        }

                        g.setColor(4194304);
                        g.drawRect(boxX, y, 25, 25);
                        g.setColor(16730698);
                        g.drawRect(boxX, y, 24, 24);
                    } else if (i == numberRow) {
                        g.setColor(16777215);
                        g.fillRect(boxX, y, 25, 25);
                        // Shows speedIndex + 1, the same numbers the speed grid displays.
                        monoFont.drawString(g, new StringBuffer().append(PictoCanvas.speedIndex + 1).append("").toString(), boxX + 12, y + 12, 3);
                        g.setColor(4194304);
                        g.drawRect(boxX, y, 25, 25);
                        g.setColor(16730698);
                        g.drawRect(boxX, y, 24, 24);
                    }
                }

                g.setClip(0, this.transitionOffset, screenWidth, screenHeight - this.transitionOffset);
                if (i == this.highlightIndex) {
                    // labels wider than the screen scroll back and forth
                    if (this.currentItem.subIndexes[i] >= screenWidth && System.currentTimeMillis() >= this.nextScrollTime) {
                        int labelWidth = this.currentItem.subIndexes[i];
                        // scrollingLeft is the scroll direction. true moves the label left
                        // until its right end is on screen. false moves it right until its left
                        // end is at 0. Each step is 4 px, every 80 ms.
                        if (this.scrollingLeft) {
                            this.scrollX -= 4;
                            if (labelX + this.scrollX - (labelWidth >> 1) <= screenWidth - labelWidth) {
                                this.scrollingLeft = false;
                            }
                        } else {
                            this.scrollX += 4;
                            if (labelX + this.scrollX - (labelWidth >> 1) >= 0) {
                                this.scrollingLeft = true;
                            }
                        }

                        this.nextScrollTime = System.currentTimeMillis() + 80L;
                    }

                    bigFont.drawText(g, this.currentItem.labels[i], labelX + this.scrollX, y, anchor);
                } else {
                    smallFont.drawText(g, this.currentItem.labels[i], labelX, y, anchor);
                }

                // Row pitch is glyphHeight + 2, the same pitch showMenu used to centre the list.
                y += smallFont.glyphHeight + 2;
            }
        } else if (this.currentItem.layout == 1) {
            // closeConfirm and resetConfirm draw their title centred at listY; other grids put the
            // title just under the binding strip.
            g.setClip(0, this.transitionOffset, screenWidth, screenHeight - this.transitionOffset);
            if (this.currentItem != this.closeConfirm && this.currentItem != this.resetConfirm) {
                smallFont.drawText(g, this.currentItem.title, screenWidth >> 1, this.titleHeight + 2, 1);
            } else {
                smallFont.drawString(g, this.currentItem.title, screenWidth >> 1, this.currentItem.listY, 3);
            }

            int iconWidth = this.currentItem.icon.getWidth() / this.currentItem.itemCount;
            int iconHeight = this.currentItem.icon.getHeight();
            g.setColor(16777215);

            for (int i = 0; i < this.currentItem.itemCount; i++) {
                int centerX = this.currentItem.optionIds[i];
                int centerY = this.currentItem.values[i];
                g.setClip(0, this.transitionOffset, screenWidth, screenHeight - this.transitionOffset);
                // Each cell is clipped to its own column, so only frame i of the strip shows
                // through; the highlighted cell gets a different background.
                g.clipRect(centerX - (iconWidth >> 1), 0, iconWidth, screenHeight);
                if (this.highlightIndex == i) {
                    g.setColor(14808320);
                } else {
                    g.setColor(16764777);
                }

                g.fillRect(centerX - (iconWidth >> 1), centerY - (iconHeight >> 1), iconWidth, iconHeight);
                // Moving the strip left by i frame widths lines frame i up with the clipped cell.
                g.drawImage(this.currentItem.icon, centerX - iconWidth * i - (iconWidth >> 1), centerY, Graphics.LEFT | Graphics.VCENTER);
                // The three picker grids get a frame: three nested rectangles around the
                // highlighted cell and two around the others.
                if (this.currentItem == this.brushSizeMenu || this.currentItem == this.paletteMenu || this.currentItem == this.speedMenu) {
                    if (i == this.highlightIndex) {
                        g.setColor(16103342);
                        g.drawRect(centerX - (iconWidth >> 1), centerY - (iconHeight >> 1), iconWidth - 2, iconHeight - 2);
                        g.setColor(4194304);
                        g.drawRect(centerX - (iconWidth >> 1) + 1, centerY - (iconHeight >> 1) + 1, iconWidth - 4, iconHeight - 4);
                        g.setColor(4194304);
                        g.drawRect(centerX - (iconWidth >> 1) + 2, centerY - (iconHeight >> 1) + 2, iconWidth - 6, iconHeight - 6);
                    } else {
                        g.setColor(4194304);
                        g.drawRect(centerX - (iconWidth >> 1), centerY - (iconHeight >> 1), iconWidth - 2, iconHeight - 2);
                        g.setColor(15763834);
                        g.drawRect(centerX - (iconWidth >> 1) + 1, centerY - (iconHeight >> 1) + 1, iconWidth - 4, iconHeight - 4);
                    }
                }
            }

            // spacing above 0 means a wrapped hint exists; showMenu stored its height there.
            if (this.currentItem.spacing > 0) {
                String hint = this.currentItem.hint;
                g.setClip(0, this.transitionOffset, screenWidth, screenHeight - this.transitionOffset);
                int hintY = screenHeight - this.currentItem.spacing - 2;
                monoFont.drawString(g, hint, screenWidth >> 1, hintY, 1);
            }

            g.setClip(0, this.transitionOffset, screenWidth, screenHeight - this.transitionOffset);
        } else if (this.currentItem.layout != 5 && this.currentItem.layout != 10) {
            // Layout 2 in game mode 2 is the drawer's board: the word is written under the board,
            // and the drawer's name and score are queued as a toast above it on every frame.
            if (this.currentItem.layout == 2 && GameCanvas2.gameMode == 2) {
                g.setClip(0, this.transitionOffset, screenWidth, screenHeight - this.transitionOffset);
                labelFont.drawString(g, currentGuess, GameCanvas2.pictureBoard.offsetX,
                        GameCanvas2.pictureBoard.offsetY + GameCanvas2.pictureBoard.height + (labelFont.glyphHeight >> 1), 20);
                ScoreEntry player = currentPlayer();
                String banner = new StringBuffer().append(player.label).append(":  ").append(player.score).append(GameCanvas2.strings[138]).toString();
                GameCanvas2.queueToast(banner, true);
                GameCanvas2.drawToast(g, smallFont, 12, GameCanvas2.pictureBoard.offsetY - 6 - smallFont.glyphHeight - 2, screenWidth - 24, smallFont.glyphHeight);
            } else if (this.currentItem.layout != 3 && this.currentItem.layout != 4) {
                // Text layouts share one path: 7 and 9 draw an underlined title, while 8 (dialog)
                // uses its title as the scrolled text and adds buttons.
                if (this.currentItem.layout == 7 || this.currentItem.layout == 9 || this.currentItem.layout == 8) {
                    g.setClip(0, this.transitionOffset, screenWidth, screenHeight - this.transitionOffset);
                    if (this.currentItem.layout != 8) {
                        int centerX = screenWidth >> 1;
                        int titleY = this.titleHeight + 2;
                        smallFont.drawText(g, this.currentItem.title, centerX, titleY, 1);
                        if ((this.currentItem.layout == 7 || this.currentItem.layout == 9) && !this.currentItem.title.equals(GameCanvas2.strings[11])) {
                            g.setColor(8747598);
                            g.fillRoundRect(centerX - (this.currentItem.width >> 1), titleY + smallFont.glyphHeight, this.currentItem.width, 3, 3, 3);
                            g.setColor(16776161);
                            g.fillRoundRect(centerX - (this.currentItem.width >> 1) + 1, titleY + 1 + smallFont.glyphHeight, this.currentItem.width - 2, 1, 3, 3);
                        }
                    }

                    TextFont.maxWidth = screenWidth - 20;
                    g.setClip(0, this.transitionOffset, screenWidth, screenHeight - this.transitionOffset);
                    int textX = screenWidth >> 1;
                    TextFont font = smallFont;
                    String text = "";
                    if (this.currentItem.layout == 8) {
                        text = this.currentItem.title;
                    } else if (this.currentItem.layout == 9) {
                        // Layout 9 with more than one row (rankingMenu) draws labels[0] and
                        // currentIndex[0] between arrows on one line and shows labels[1] as the
                        // text; otherwise labels[0] is the text.
                        int textIndex = 0;
                        if (this.currentItem.currentIndex.length > 1) {
                            int valueY = this.titleHeight + (bigFont.glyphHeight << 1) + 3 + 2;
                            int leftArrowX = screenWidth + bigFont.measureString(this.currentItem.labels[0]) >> 1;
                            this.arrowSprite.frame = 2;
                            this.arrowSprite.draw(g, leftArrowX, valueY, 3);
                            int rightArrowX = leftArrowX + this.arrowSprite.frameWidth + this.maxValueWidth;
                            this.arrowSprite.frame = 3;
                            this.arrowSprite.draw(g, rightArrowX, valueY, 3);
                            bigFont.drawString(g, this.currentItem.labels[0], textX - (rightArrowX - leftArrowX >> 1), valueY, 3);
                            bigFont.drawString(g, new StringBuffer().append(this.currentItem.currentIndex[0]).append("").toString(),
                                    leftArrowX + (rightArrowX - leftArrowX >> 1), valueY, 3);
                            textIndex++;
                        }

                        text = this.currentItem.labels[textIndex];
                    } else if (this.currentItem.layout == 7) {
                        text = this.currentItem.labels[0];
                    }

                    int anchor;
                    int textY;
                    // Scrolling text is anchored at its top and moved up by scrollSteps lines, 3
                    // px left to leave room for the 4 px scrollbar; text that fits is centred in
                    // the area.
                    if (this.maxScroll > 0) {
                        anchor = 17;
                        textY = this.listTop - font.glyphHeight * this.scrollSteps;
                        textX -= 3;
                    } else {
                        anchor = 3;
                        textY = this.listTop + (this.listBottom - this.listTop >> 1);
                    }

                    if (this.maxScroll > 0) {
                        g.clipRect(0, this.listTop, screenWidth, this.visibleRows * font.glyphHeight);
                        g.setColor(8404992);
                        g.drawRect(screenWidth - 4 - 4, this.listTop, 4, this.visibleRows * font.glyphHeight - 1);
                        // The thumb moves one slot per page: page = scrollSteps / scrollStep
                        // rounded up, and the slot height is computed in 8.8 fixed point to keep
                        // its fraction. With 168 px, pageCount 5 and page 2: 168 * 256 / 6 = 7168,
                        // times 2 = 14336, shifted right by 8 = 56 px below listTop. The last page
                        // is pinned to the bottom.
                        int page = this.scrollSteps / this.scrollStep;
                        if (this.scrollSteps % this.scrollStep != 0) {
                            page++;
                        }

                        int thumbY = this.pageCount == page
                                ? this.listBottom - this.thumbHeight
                                : this.listTop + fixedToInt(page * (intToFixed(this.listBottom - this.listTop) / (this.pageCount + 1)));
                        g.fillRect(screenWidth - 4 - 4, thumbY, 4, this.thumbHeight);
                        TextFont.maxWidth = screenWidth - 20;
                    } else {
                        this.scrollSteps = 0;
                    }

                    font.drawString(g, text, textX, textY, anchor);
                    // Dialog buttons are 101 x 29 boxes spaced 102 px plus gap apart; with two
                    // buttons on a 240 px screen gap = 12 and centres are 63 and 177. The loop
                    // runs from the last label, so labels[0] ends up on the right.
                    if (this.currentItem.layout == 8) {
                        int buttonCount = this.currentItem.labels.length;
                        int gap = 0;
                        int buttonX;
                        if (buttonCount == 1) {
                            buttonX = screenWidth >> 1;
                        } else {
                            gap = (screenWidth - 204) / 3;
                            buttonX = gap + 51;
                        }

                        for (int i = buttonCount - 1; i >= 0; i--) {
                            int buttonY = screenHeight - 15 - 6;
                            g.setClip(0, this.listBottom, screenWidth, screenHeight - this.listBottom);
                            g.setColor(9221524);
                            g.fillRoundRect(buttonX - 51, buttonY - 15, 101, 29, 6, 6);
                            g.setColor(13229770);
                            g.fillRoundRect(buttonX + 2 - 51, buttonY + 2 - 15, 97, 25, 6, 6);
                            (i == this.highlightIndex ? bigFont : smallFont).drawString(g, this.currentItem.labels[i], buttonX, buttonY, 3);
                            buttonX += gap + 102;
                        }
                    }
                }
            } else {
                // Layouts 3 and 4 are the guessing screens.
                g.setClip(0, this.transitionOffset, screenWidth, screenHeight - this.transitionOffset);
                // While the board runs in layout 4 its frame and points tab are drawn every frame,
                // plus a "0:ss" countdown once 10 s or less remain: 9500 ms left shows 0:10, 4200
                // ms shows 0:05.
                if (this.currentItem.layout == 4 && GameCanvas2.pictureBoard.dirty) {
                    int labelWidth = bigFont.measureString(new StringBuffer().append(200).append(GameCanvas2.strings[138]).toString()) + 12;
                    int labelHeight = bigFont.glyphHeight + 6;
                    drawRoundedBox(g, GameCanvas2.pictureBoard.offsetX - 6, GameCanvas2.pictureBoard.offsetY - 6,
                            fixedToInt(GameCanvas2.pictureBoard.width) + 12, GameCanvas2.pictureBoard.height + 12, 16777215, 16711680, 1,
                            labelWidth, labelHeight);
                    int remaining = (int) (this.timeLimit - this.timeSpent);
                    if (remaining <= 10000) {
                        int seconds = remaining / 1000 + 1;
                        labelFont.drawString(g, new StringBuffer().append("0:").append(seconds <= 9 ? "0" : "").append(seconds).append("").toString(),
                                24, GameCanvas2.pictureBoard.offsetY - 6 - smallFont.glyphHeight - 2, 20);
                    }

                    // In game mode 1 the score toast is drawn under the board.
                    if (GameCanvas2.gameMode == 1) {
                        GameCanvas2.drawToast(g, smallFont, 12, GameCanvas2.pictureBoard.offsetY + GameCanvas2.pictureBoard.height + 12,
                                screenWidth - 24, smallFont.glyphHeight);
                    }
                }

                if (this.currentItem.layout == 4 && !GameCanvas2.pictureBoard.dirty) {
                    smallFont.drawText(g, this.currentItem.title, screenWidth >> 1, this.titleHeight + smallFont.glyphHeight, 1);
                    // Game mode 1 answer phase: the buzzing player has 30 s. elapsedTimeMs only
                    // advances while GameCanvas2.idle is set.
                    this.guessBubble.draw(g, labelFont, bigFont, screenWidth >> 1, screenHeight >> 1);
                    if (GameCanvas2.gameMode == 1) {
                        long now = System.currentTimeMillis();
                        if (GameCanvas2.idle) {
                            this.elapsedTimeMs += now - this.lastPaintTime;
                        }

                        // Seconds shown count down from 30: with 12500 ms used the display reads
                        // 17500 / 1000 + 1 = 18.
                        int seconds = (int) ((30000L - this.elapsedTimeMs) / 1000L) + 1;
                        smallFont.drawText(g, new StringBuffer().append(seconds).append("").toString(), screenWidth >> 1,
                                (screenHeight >> 1) + (smallFont.glyphHeight << 1), 1);
                        // After 30 s the buzzing player loses a life and the round ends as a
                        // timeout.
                        if (this.elapsedTimeMs >= 30000L) {
                            this.elapsedTimeMs = -1L;
                            currentPlayer().lives--;
                            GameCanvas2.roundResult = 1;
                            this.showMenu(this.roundMenu);
                            return;
                        }
                    }
                } else if (this.currentItem.layout == 3) {
                    this.guessBubble.draw(g, labelFont, bigFont, screenWidth >> 1,
                            GameCanvas2.pictureBoard.offsetY + GameCanvas2.pictureBoard.height + 12);
                    int remaining = (int) (this.timeLimit - this.timeSpent);
                    if (remaining <= 10000) {
                        int seconds = remaining / 1000 + 1;
                        labelFont.drawString(g, new StringBuffer().append("0:").append(seconds <= 9 ? "0" : "").append(seconds).append("").toString(),
                                24, GameCanvas2.pictureBoard.offsetY - 6 - smallFont.glyphHeight - 2, 20);
                    }
                }

                g.setClip(0, this.transitionOffset, screenWidth, screenHeight - this.transitionOffset);
                // In game mode 2 the player banner sits above the board until the last 10 s, when
                // the countdown takes that place; the banner stops short of the points tab.
                if (GameCanvas2.gameMode == 2 && GameCanvas2.pictureBoard.dirty && this.timeLimit - this.timeSpent >= 10000L) {
                    ScoreEntry player = currentPlayer();
                    String banner = new StringBuffer().append(player.label).append(":  ").append(player.score).append(GameCanvas2.strings[138]).toString();
                    GameCanvas2.queueToast(banner, true);
                    int labelWidth = bigFont.measureString(new StringBuffer().append(200).append(GameCanvas2.strings[138]).toString()) + 24;
                    GameCanvas2.drawToast(g, smallFont, 12, GameCanvas2.pictureBoard.offsetY - 6 - smallFont.glyphHeight - 2,
                            GameCanvas2.pictureBoard.offsetX + fixedToInt(GameCanvas2.pictureBoard.width) - labelWidth, smallFont.glyphHeight);
                }

                // Round timing runs while the board is active, and always in game mode 5.
                if (GameCanvas2.pictureBoard.dirty || GameCanvas2.gameMode == 5) {
                    if (!this.fadingIn && GameCanvas2.idle && !GameCanvas2.repaintPending) {
                        this.timeSpent += System.currentTimeMillis() - this.lastPaintTime;
                    }

                    // On timeout, modes 1 and 5 take a life from every player who still has lives,
                    // other modes only from the current player; the board stops and roundMenu
                    // shows the timeout.
                    if (this.timeSpent >= this.timeLimit) {
                        if (GameCanvas2.gameMode != 5 && GameCanvas2.gameMode != 1) {
                            currentPlayer().lives--;
                        } else {
                            for (int i = 0; i < GameCanvas2.rankedEntries.size(); i++) {
                                ScoreEntry entry = (ScoreEntry) GameCanvas2.rankedEntries.elementAt(i);
                                if (entry.lives > 0) {
                                    entry.lives--;
                                }
                            }
                        }

                        GameCanvas2.pictureBoard.dirty = false;
                        GameCanvas2.roundResult = 1;
                        this.showMenu(this.roundMenu);
                    }

                    // the points on offer drop after the first five seconds
                    int deduction = 0;
                    // Example: a first-round timeLimit of 73500 gives timePerChar 1671; after
                    // 15000 ms the deduction is 5 * (10000 / 1671) = 25, so 175 minus penalty is
                    // offered, never less than 10.
                    if (this.timeSpent > 5000L) {
                        deduction = (int) (5L * ((this.timeSpent - 5000L) / this.timePerChar));
                    }

                    this.offeredPoints = 200 - deduction - this.penalty;
                    if (this.offeredPoints < 10) {
                        this.offeredPoints = 10;
                    }

                    if (GameCanvas2.pictureBoard.dirty) {
                        int pointsX = GameCanvas2.pictureBoard.offsetX + fixedToInt(GameCanvas2.pictureBoard.width);
                        int pointsY = GameCanvas2.pictureBoard.offsetY - smallFont.glyphHeight;
                        bigFont.drawString(g, new StringBuffer().append("").append(this.offeredPoints).append(GameCanvas2.strings[138]).toString(),
                                pointsX, pointsY, 24);
                    }

                    // Hints are spread over 75000 ms: hints = hiddenCount - rounds / 4 - 1
                    // reveals, the next due when timeSpent reaches (revealCount + 1) * 75000 /
                    // (hints + 1). With hiddenCount 6 in round 1 that is 5 reveals, one every
                    // 12500 ms. In game mode 2, rounds / 4 equals roundCount / playerCount, so
                    // later rounds give fewer hints.
                    int rounds = GameCanvas2.roundCount;
                    if (GameCanvas2.gameMode == 2) {
                        rounds = rounds / GameCanvas2.playerCount << 2;
                    }

                    int hints = this.guessBubble.hiddenCount - (rounds >> 2) - 1;
                    if (hints > 0) {
                        int interval = 75000 / (hints + 1);
                        if (this.timeSpent >= (this.guessBubble.revealCount + 1) * interval) {
                            this.guessBubble.revealHint();
                        }
                    }
                }
            }
        } else {
            // Layouts 5 and 10 are text entry screens: entries are spaced evenly down the page,
            // each with its label, if any, just above it.
            g.setClip(0, this.transitionOffset, screenWidth, screenHeight - this.transitionOffset);
            int centerX = screenWidth >> 1;
            int titleY = this.titleHeight + (smallFont.glyphHeight >> 1);
            smallFont.drawText(g, this.currentItem.title, centerX, titleY, 1);

            for (int i = 0; i < this.options.length; i++) {
                int entryY = this.titleHeight + (i + 1) * (screenHeight / (this.options.length + 1));
                if (this.currentItem.labels[i] != null) {
                    smallFont.drawString(g, this.currentItem.labels[i], centerX, entryY - shadowFont.glyphHeight - 5, 1);
                }

                this.options[i].paint(g, shadowFont, monoFont, entryY);
            }
        }

        // The page peel is drawn last, over everything, at the moving edge of the reveal.
        if (this.fadingIn) {
            g.setClip(0, 0, screenWidth, canvasHeight);
            this.pageTurnEffect.draw(g, screenWidth - this.pageTurnEffect.frameWidth, this.transitionOffset - this.pageTurnEffect.frameHeight, 0);
        }

        // Stamped at the very end so the next frame's timer increment covers exactly the time
        // between frames.
        this.lastPaintTime = System.currentTimeMillis();
    }

    /**
     * Handles one key for the current layout. 1, 6, 2, 5 and 8 are the MIDP Canvas game actions
     * UP, DOWN, LEFT, RIGHT and FIRE, and 50, 56, 52, 54 and 53 the key codes of keypad 2, 8, 4, 6
     * and 5, so both act as directions. Key -6 becomes command -1 and key -7 command -2. At the
     * end the highlight is stored in the screen for goBack.
     */
    public final void keyPressed(int key) {
        this.scrollX = 0;
        this.scrollingLeft = true;
        this.nextScrollTime = System.currentTimeMillis() + 80L;
        // Keys are ignored until the first paint of a new screen and during the page-turn reveal.
        if (this.lastDrawnItem < 0 || this.fadingIn) {
            return;
        }

        // Text entry layouts pass soft keys to the entry first and raise the commands afterwards,
        // so they are excluded here.
        if (this.currentItem.layout != 5 && this.currentItem.layout != 10) {
            if (key == -6) {
                this.onMenuCommand(this.currentItem, -1);
                return;
            }

            if (key == -7) {
                this.onMenuCommand(this.currentItem, -2);
                return;
            }
        }

        if (this.currentItem.layout == 0) {
            // Up and down wrap around and skip disabled rows and rows labelled strings[11]; at
            // least one row must be selectable or the do-while loops keep searching.
            if (key != 8 && key != 53) {
                if (key == 1 || key == 50) {
                    if (this.currentItem.labels.length > 1) {
                        do {
                            if (--this.highlightIndex < 0) {
                                this.highlightIndex = this.currentItem.labels.length - 1;
                            }
                        } while (!this.currentItem.enabled[this.highlightIndex] || this.currentItem.labels[this.highlightIndex].equals(GameCanvas2.strings[11]));
                    }
                } else if (key == 6 || key == 56) {
                    if (this.currentItem.labels.length > 1) {
                        do {
                            if (++this.highlightIndex > this.currentItem.labels.length - 1) {
                                this.highlightIndex = 0;
                            }
                        } while (!this.currentItem.enabled[this.highlightIndex] || this.currentItem.labels[this.highlightIndex].equals(GameCanvas2.strings[11]));
                    }
                } else if (key == 2 || key == 52) {
                    if (this.currentItem.currentIndex[this.highlightIndex] >= 0) {
                        // Value rows step down by stepSizes and wrap to maxValues below
                        // minValues. Right does the reverse, so 2, 4, 6 cycles in both directions.
                        // Each change is reported to the handler with the row index.
                        this.currentItem.currentIndex[this.highlightIndex] -= this.currentItem.stepSizes[this.highlightIndex];
                        if (this.currentItem.currentIndex[this.highlightIndex] < this.currentItem.minValues[this.highlightIndex]) {
                            this.currentItem.currentIndex[this.highlightIndex] = this.currentItem.maxValues[this.highlightIndex];
                        }

                        this.onMenuCommand(this.currentItem, this.highlightIndex);
                    }
                } else if ((key == 5 || key == 54) && this.currentItem.currentIndex[this.highlightIndex] >= 0) {
                    this.currentItem.currentIndex[this.highlightIndex] += this.currentItem.stepSizes[this.highlightIndex];
                    if (this.currentItem.currentIndex[this.highlightIndex] > this.currentItem.maxValues[this.highlightIndex]) {
                        this.currentItem.currentIndex[this.highlightIndex] = this.currentItem.minValues[this.highlightIndex];
                    }

                    this.onMenuCommand(this.currentItem, this.highlightIndex);
                }
            } else if (this.currentItem.currentIndex[this.highlightIndex] < 0) {
                this.onMenuCommand(this.currentItem, this.highlightIndex);
            }

            if (this.currentItem.currentIndex[this.highlightIndex] >= 0 && this.currentItem != this.modeMenu) {
                this.savedSuffix = this.currentItem.suffix;
                this.currentItem.suffix = GameCanvas2.strings[11];
            } else if (this.savedSuffix != null) {
                this.currentItem.suffix = GameCanvas2.strings[18];
                this.savedSuffix = null;
            }

            // In listMenu the left label shows strings[18] on the last row and strings[46] on
            // every other row.
            if (this.currentItem == this.listMenu) {
                if (this.highlightIndex == this.listMenu.labels.length - 1) {
                    this.listMenu.suffix = GameCanvas2.strings[18];
                } else {
                    this.listMenu.suffix = GameCanvas2.strings[46];
                }
            }
        } else if (this.currentItem.layout == 1) {
            // Grid navigation works on the row and column of the highlighted cell, with extra
            // handling for an incomplete last row. For tools (7 cells, 3 columns): right on cell 6
            // goes to cell 0, and left on cell 0 wraps to row 2, column 2, index 8, which is
            // clamped to 6.
            int columns = this.currentItem.rowCount;
            int rows = this.currentItem.itemCount / this.currentItem.rowCount;
            int row = this.highlightIndex / this.currentItem.rowCount;
            int column = this.highlightIndex % this.currentItem.rowCount;
            int lastRowCount = -2;
            boolean partialRow = false;
            boolean onLastItem = false;
            if (this.currentItem.itemCount % this.currentItem.rowCount != 0) {
                partialRow = true;
                lastRowCount = this.currentItem.itemCount % this.currentItem.rowCount;
                rows++;
                if (this.highlightIndex == this.currentItem.itemCount - 1) {
                    onLastItem = true;
                    column++;
                }
            }

            // FIRE selects the highlighted cell.
            if (key == 8 || key == 53) {
                this.onMenuCommand(this.currentItem, this.highlightIndex);
                return;
            }

            if (key != 1 && key != 50) {
                if (key != 6 && key != 56) {
                    if (key != 2 && key != 52) {
                        if ((key == 5 || key == 54) && (++column >= columns || onLastItem && partialRow)) {
                            column = 0;
                            if (++row >= rows) {
                                row = 0;
                            }
                        }
                    } else if (--column < 0 || onLastItem && partialRow) {
                        column = columns - 1;
                        if (--row < 0) {
                            row = rows - 1;
                        }
                    }
                } else {
                    row++;
                    if (lastRowCount != column && partialRow) {
                        rows--;
                    }

                    if (row >= rows) {
                        row = 0;
                        if (++column >= columns) {
                            column = 0;
                        }
                    }
                }
            } else if (--row < 0) {
                if (lastRowCount != --column && partialRow) {
                    rows--;
                }

                row = rows - 1;
                if (column < 0) {
                    column = columns - 1;
                }
            }

            // An index past the last cell, possible with an incomplete last row, is clamped to the
            // last cell.
            this.highlightIndex = row * columns + column;
            if (this.highlightIndex >= this.currentItem.itemCount) {
                this.highlightIndex = this.currentItem.itemCount - 1;
            }

            if (this.currentItem == this.toolsMenu) {
                // Tool hints are strings[124] to [130] in grid order. The boardScreen handler
                // builds the same order from the current tool.
                this.toolsMenu.hint = GameCanvas2.strings[124 + this.highlightIndex];
            }
        } else if (this.currentItem.layout == 5) {
            // Layout 5: while the entry is disabled, key -7 or FIRE only enables it and shows
            // strings[17] as the left label. After that, keys go to the entry, and the soft keys
            // also raise their commands.
            if (!this.options[this.sliderIndex].enabled && (key == -7 || key == 8)) {
                this.options[this.sliderIndex].enabled = true;
                this.currentItem.suffix = GameCanvas2.strings[17];
            } else {
                this.options[this.sliderIndex].pressKey(key);
                if (key == -6) {
                    this.onMenuCommand(this.currentItem, -1);
                    return;
                }

                if (key == -7) {
                    this.onMenuCommand(this.currentItem, -2);
                    return;
                }
            }
        } else if (this.currentItem.layout == 10) {
            // Layout 10: UP moves to the next entry and DOWN to the previous one, both wrapping;
            // only the active entry blinks.
            if (key == 1) {
                for (int i = 0; i < this.options.length; i++) {
                    this.options[i].blinking = false;
                }

                this.sliderIndex = (this.sliderIndex + 1) % this.options.length;
                this.options[this.sliderIndex].blinking = true;
            } else if (key == 6) {
                for (int i = 0; i < this.options.length; i++) {
                    this.options[i].blinking = false;
                }

                this.sliderIndex = (this.sliderIndex - 1) % this.options.length;
                if (this.sliderIndex < 0) {
                    this.sliderIndex = this.options.length - 1;
                }

                this.options[this.sliderIndex].blinking = true;
            } else {
                this.options[this.sliderIndex].pressKey(key);
                if (key == -6) {
                    this.onMenuCommand(this.currentItem, -1);
                    return;
                }

                if (key == -7) {
                    this.onMenuCommand(this.currentItem, -2);
                    return;
                }
            }
        } else if (this.currentItem.layout != 3 && this.currentItem.layout != 4) {
            // Text layouts: up and down scroll by scrollStep within 0 to maxScroll. In dialogs
            // left and right move between buttons and FIRE chooses one; layout 9 adjusts its value
            // row instead.
            if (this.currentItem.layout == 7 || this.currentItem.layout == 9 || this.currentItem.layout == 8) {
                if (key != 1 && key != 6 && key != 50 && key != 56) {
                    if (this.currentItem.layout == 8) {
                        if (key != 8 && key != 53) {
                            if (key != 2 && key != 52) {
                                if ((key == 5 || key == 54) && ++this.highlightIndex > this.currentItem.labels.length - 1) {
                                    this.highlightIndex = 0;
                                }
                            } else if (--this.highlightIndex < 0) {
                                this.highlightIndex = this.currentItem.labels.length - 1;
                            }
                        } else {
                            this.onMenuCommand(this.currentItem, this.highlightIndex);
                        }
                    } else if (this.currentItem.layout == 9 && this.currentItem.currentIndex.length > 1) {
                        // the key code itself is passed on as the command
                        if (key != 2 && key != 52) {
                            // Layout 9 passes the key code itself as the command, not the row
                            // index. The rankingMenu handler reacts to 5 and 2, the RIGHT and LEFT
                            // game actions, and to keys 6 and 4.
                            if ((key == 5 || key == 54) && this.currentItem.currentIndex[this.highlightIndex] >= 0) {
                                this.currentItem.currentIndex[this.highlightIndex] += this.currentItem.stepSizes[this.highlightIndex];
                                if (this.currentItem.currentIndex[this.highlightIndex] > this.currentItem.maxValues[this.highlightIndex]) {
                                    this.currentItem.currentIndex[this.highlightIndex] = this.currentItem.minValues[this.highlightIndex];
                                }

                                this.onMenuCommand(this.currentItem, key);
                            }
                        } else if (this.currentItem.currentIndex[this.highlightIndex] >= 0) {
                            this.currentItem.currentIndex[this.highlightIndex] -= this.currentItem.stepSizes[this.highlightIndex];
                            if (this.currentItem.currentIndex[this.highlightIndex] < this.currentItem.minValues[this.highlightIndex]) {
                                this.currentItem.currentIndex[this.highlightIndex] = this.currentItem.maxValues[this.highlightIndex];
                            }

                            this.onMenuCommand(this.currentItem, key);
                        }
                    }
                } else {
                    if (key == 1 || key == 50) {
                        this.scrollSteps -= this.scrollStep;
                        if (this.scrollSteps < 0) {
                            this.scrollSteps = 0;
                        }

                        return;
                    }

                    if (key == 6 || key == 56) {
                        this.scrollSteps += this.scrollStep;
                        if (this.scrollSteps > this.maxScroll) {
                            this.scrollSteps = this.maxScroll;
                        }

                        return;
                    }
                }
            }
        } else {
            // Layouts 3 and 4: FIRE submits the answer as command -2 and is also passed on. Keys
            // go to the guess bubble in layout 3, and in layout 4 once the board is stopped. In
            // game mode 1 while the board runs, keypad 1 or 3 buzzes for player 0 or 1: the title
            // asks that player, command 1 stops the board and the 30 s answer timer starts.
            if (key == 8) {
                this.onMenuCommand(this.currentItem, -2);
            }

            if (this.currentItem.layout == 3) {
                this.guessBubble.onKey(key);
            } else if (!GameCanvas2.pictureBoard.dirty) {
                this.guessBubble.onKey(key);
            } else if (GameCanvas2.gameMode == 1 && (key == 49 || key == 51)) {
                if (key == 49) {
                    GameCanvas2.playerIndex = 0;
                } else if (key == 51) {
                    GameCanvas2.playerIndex = 1;
                }

                this.guessBubble.reset(false);
                String playerName = currentPlayer().label;
                String prompt = GameCanvas2.fillPlaceholder(GameCanvas2.strings[97], playerName);
                this.currentItem.title = new String(smallFont.wrapText(prompt, screenWidth - 12));
                this.currentItem.suffix = GameCanvas2.strings[59];
                this.onMenuCommand(this.currentItem, 1);
                this.elapsedTimeMs = 0L;
            }
        }

        // Stored on every key so goBack restores the same row when this screen is returned to.
        if (this.currentItem != null) {
            this.currentItem.savedHighlight = this.highlightIndex;
        }
    }

    /**
     * Inserts entry into top-ten table number table and saves the table. It also makes table the
     * current table in scoreTable, so the ranking screen shows it next. Sets entry.placed when the
     * entry gets in.
     */
    private void recordScore(ScoreEntry entry, int table) {
        this.scoreTable = table;
        Vector scores = GameCanvas2.loadTopTen(this.scoreTable);
        boolean inserted = false;

        // The entry goes before the first stored score it strictly beats, so equal scores stay
        // behind older ones: 300 added to 500, 300, 300 becomes fourth. The entry object itself is
        // stored in the table.
        for (int i = 0; i < scores.size(); i++) {
            ScoreEntry other = (ScoreEntry) scores.elementAt(i);
            if (entry.score > other.score) {
                scores.insertElementAt(entry, i);
                inserted = true;
                entry.placed = true;
                break;
            }
        }

        // A score that beats nobody still enters at the end while the table holds fewer than 10
        // entries.
        if (!inserted && scores.size() < 10) {
            entry.placed = true;
            scores.insertElementAt(entry, scores.size());
        }

        // Anything pushed past place 10 is dropped.
        if (scores.size() > 10) {
            scores.setSize(10);
            scores.trimToSize();
        }

        // The table is written back even when the entry did not place.
        GameCanvas2.saveTopTen(scores, this.scoreTable);
    }

    /**
     * Central handler for every screen. item is a row or cell index (0 or more), -1 from key -6,
     * or -2 from key -7 or an expired timestamp; layout 9 passes key codes instead. Branches match
     * menu by reference, and those that do not return fall through to the defaults at the end: -1
     * goes back and -2 selects the highlighted plain row.
     */
    private void onMenuCommand(Option menu, int item) {
        if (menu == this.mainMenu) {
            if (item == -1) {
                this.confirmAction = 0;
                this.showMenu(this.closeConfirm);
                return;
            }

            // Single-player start: a new entry list, round 1 and a match of at most 50 pictures or
            // as many as exist. timeLimit = max(45000, 75000 - 1500 * roundCount) = 73500 ms for
            // round 1. When fewer unpicked pictures remain than the match needs, queueIndex is set
            // to 101.
            if (item == 0) {
                GameCanvas2.gameMode = 0;
                GameCanvas2.rankedEntries = new Vector();
                GameCanvas2.playerIndex = 0;
                GameCanvas2.winnerIndex = -1;
                GameCanvas2.roundCount = 1;
                GameCanvas2.matchRounds = Math.min(50, GameCanvas2.pictureCount);
                this.timeLimit = Math.max(45000, 75000 - GameCanvas2.roundCount * 1500);
                this.timePerChar = (this.timeLimit - 10000) / 38;
                if (GameCanvas2.pictureCount - GameCanvas2.pickCount < GameCanvas2.matchRounds) {
                    GameCanvas2.queueIndex = 101;
                }

                this.nameEntryMenu.title = GameCanvas2.strings[134];
                // The name entry's TextEntry is created inside showMenu, so the name is prefilled
                // only after that call.
                this.showMenu(this.nameEntryMenu);
                this.options[this.sliderIndex].text = GameCanvas2.playerNames[0];
            } else if (item == 1) {
                GameCanvas2.gameMode = 1;
                GameCanvas2.rankedEntries = new Vector();
                GameCanvas2.winnerIndex = -1;
                this.nameEntryMenu.title = GameCanvas2.fillPlaceholder(GameCanvas2.strings[133], "1");
                this.showMenu(this.modeMenu);
            } else if (item == 2) {
                GameCanvas2.gameMode = 2;
                GameCanvas2.rankedEntries = new Vector();
                GameCanvas2.winnerIndex = -1;
                this.nameEntryMenu.title = GameCanvas2.fillPlaceholder(GameCanvas2.strings[133], "1");
                this.showMenu(this.modeMenu);
            } else if (item == 3) {
                // Free drawing: boardScreen is shown first and the board built after it;
                // layoutBoard also sets the board's soft-key labels.
                GameCanvas2.gameMode = 3;
                this.showMenu(this.boardScreen);
                this.layoutBoard(false);
                GameCanvas2.puzzleActive = true;
                GameCanvas2.pictureBoard.dirty = true;
            } else if (item == 4) {
                this.showMenu(this.highScoresMenu);
            } else if (item == 5) {
                fromMainMenu = true;
                this.showMenu(this.gameOptions);
            } else if (item == 6) {
                this.showMenu(this.helpMenu);
            } else if (item == 7) {
                // Text screens like this one are created on demand and not kept in a field.
                this.showMenu(new Option(39, 40, 2, 14, 11, screenWidth >> 1, (screenHeight >> 1) + this.titleHeight, 7));
            } else if (item == 8) {
                // With a more-games address the choice is confirmed through closeConfirm with
                // confirmAction 2; without one an information screen opens instead.
                if (GameCanvas2.moreGamesUri != null) {
                    this.confirmAction = 2;
                    this.showMenu(this.closeConfirm);
                    return;
                }

                if (GameCanvas2.moreGamesUri == null) {
                    this.showMenu(new Option(41, 42, 2, 14, 11, screenWidth >> 1, (screenHeight >> 1) + this.titleHeight, 7));
                }
            }
        } else if (menu == this.modeMenu) {
            // In game mode 2 row 0 is the team size and row 1 the rounds; otherwise rounds is row
            // 0 and teamRow 255 matches no row. partyKind and the title are recomputed from the
            // team size on every command.
            int roundsRow = 0;
            int teamRow = 255;
            if (GameCanvas2.gameMode == 2) {
                roundsRow++;
                teamRow = 0;
            }

            if (GameCanvas2.gameMode == 2) {
                // Team size 2 gives partyKind 0 (team play). Any other size
                // gives 1 (one-on-one).
                this.partyKind = this.modeMenu.currentIndex[teamRow] == 2 ? 0 : 1;
                String modeName = this.partyKind == 0 ? GameCanvas2.strings[30] : GameCanvas2.strings[31];
                this.modeMenu.title = new StringBuffer().append(GameCanvas2.strings[29]).append("~").append(modeName).toString();
            }

            if (item == -1) {
                // Back clears the game mode and then falls through to goBack at the end.
                GameCanvas2.gameMode = -1;
            } else if (item == teamRow) {
                // A team-size change reconfigures the rounds row: team play steps by the team size
                // up to three times it (size 2 gives 2, 4, 6), while one-on-one fixes the rounds
                // at the team size with step 0, which hides its arrows, and disables the row.
                int teamSize = this.modeMenu.currentIndex[teamRow];
                this.modeMenu.minValues[roundsRow] = 2;
                if (this.partyKind == 0) {
                    this.modeMenu.stepSizes[roundsRow] = teamSize;
                    this.modeMenu.maxValues[roundsRow] = teamSize * 3;
                    this.modeMenu.enabled[roundsRow] = true;
                } else if (this.partyKind == 1) {
                    this.modeMenu.stepSizes[roundsRow] = 0;
                    this.modeMenu.maxValues[roundsRow] = 6;
                    this.modeMenu.enabled[roundsRow] = false;
                }

                this.modeMenu.currentIndex[roundsRow] = teamSize;
            } else if (item == roundsRow) {
                if (GameCanvas2.gameMode == 2) {
                    int teamSize = this.modeMenu.currentIndex[teamRow];
                    this.partyKind = teamSize == 2 ? 0 : 1;
                    if (this.partyKind == 0) {
                        this.modeMenu.stepSizes[roundsRow] = teamSize;
                        this.modeMenu.maxValues[roundsRow] = teamSize * 3;
                    }
                }
            } else if (item == -2) {
                // matchRounds holds the match length in rounds. The copy in savedMatchRounds is
                // used for replays, since a tie break extends matchRounds.
                GameCanvas2.matchRounds = this.modeMenu.currentIndex[roundsRow];
                GameCanvas2.savedMatchRounds = GameCanvas2.matchRounds;
                if (GameCanvas2.gameMode == 2) {
                    // GameCanvas2.playerCount holds the number of players: the chosen team size in
                    // game mode 2, always 2 otherwise.
                    GameCanvas2.playerCount = this.modeMenu.currentIndex[teamRow];
                    GameCanvas2.partyKind = this.partyKind;
                } else {
                    GameCanvas2.playerCount = 2;
                }

                // Round 1 gets the same time limits as single-player play, and the pictures are
                // checked the same way before names are asked for.
                GameCanvas2.roundCount = 1;
                this.timeLimit = Math.max(45000, 75000 - GameCanvas2.roundCount * 1500);
                this.timePerChar = (this.timeLimit - 10000) / 38;
                if (GameCanvas2.pictureCount - GameCanvas2.pickCount < GameCanvas2.matchRounds) {
                    GameCanvas2.queueIndex = 101;
                }

                this.showMenu(this.nameEntryMenu);
                this.options[this.sliderIndex].text = GameCanvas2.playerNames[0];
            }
        } else if (menu == this.helpMenu || menu == this.gameHelpMenu) {
            int row = 0;
            // helpMenu has an extra row 0 (the tutorial). gameHelpMenu begins with the help
            // rows, and 255 disables the tutorial check.
            int tutorialRow = 255;
            if (menu == this.helpMenu) {
                row++;
                tutorialRow = 0;
            }

            int firstHelpRow = row++;
            int secondHelpRow = row++;
            int thirdHelpRow = row++;
            int fourthHelpRow = row;
            if (item == tutorialRow) {
                GameCanvas2.gameMode = 4;
                GameCanvas2.stage = 0;
                this.tutorialPage.title = GameCanvas2.strings[TUTORIAL_TITLES[GameCanvas2.stage]];
                this.layoutBoard(false);
                this.showMenu(this.tutorialPage);
            } else if (item == firstHelpRow) {
                this.showMenu(new Option(81, 85, 0, 14, 11, screenWidth >> 1, (screenHeight >> 1) + this.titleHeight, 7));
            } else if (item == secondHelpRow) {
                this.showMenu(new Option(79, 83, 0, 14, 11, screenWidth >> 1, (screenHeight >> 1) + this.titleHeight, 7));
            } else if (item == thirdHelpRow) {
                this.showMenu(new Option(80, 84, 0, 14, 11, screenWidth >> 1, (screenHeight >> 1) + this.titleHeight, 7));
            } else if (item == fourthHelpRow) {
                this.showMenu(new Option(82, 86, 0, 14, 11, screenWidth >> 1, (screenHeight >> 1) + this.titleHeight, 7));
            }
        } else if (menu == this.gameOptions) {
            // Row numbers depend on fromMainMenu and efigsEnabled: with both, the language row is
            // 2 and the reset row 3; with only fromMainMenu the reset row is 2; from elsewhere 254
            // and 255 match no row. helpRow opens resetConfirm.
            int row = 2;
            int languageRow = 254;
            int helpRow = 255;
            if (fromMainMenu) {
                if (GameCanvas2.efigsEnabled) {
                    row++;
                    languageRow = 2;
                }

                helpRow = row;
            }

            if (item == -1) {
                GameCanvas2.saveState();
            } else if (item == 0) {
                // Switching sound on restarts music: from the main menu or during guessing
                // (currentGuessMode 1) the looping theme, otherwise "scratch" once.
                GameCanvas2.soundOn = this.gameOptions.currentIndex[0] == 1;
                if (GameCanvas2.soundOn) {
                    if (!fromMainMenu && currentGuessMode != 1) {
                        MusicCanvas.play("scratch", false);
                    } else {
                        MusicCanvas.play("theme", true);
                    }
                } else {
                    MusicCanvas.stop();
                }

                GameCanvas2.saveState();
            } else if (item == 1) {
                // The setting is saved and then vibrate(400) is called as feedback.
                GameCanvas2.vibrationOn = this.gameOptions.currentIndex[1] == 1;
                GameCanvas2.saveState();
                GameCanvas2.vibrate(400);
            } else if (GameCanvas2.efigsEnabled && item == languageRow) {
                this.showMenu(this.languageMenu);
            } else if (item == helpRow) {
                this.showMenu(this.resetConfirm);
            }
        } else if (menu == this.firstLanguageMenu || menu == this.languageMenu) {
            // Only the in-game language menu goes back; the first-run menu has nothing under it.
            if (item == -1) {
                if (menu == this.languageMenu) {
                    this.goBack();
                }

                return;
            }

            if (item >= 0) {
                // Changing language reloads all strings and rebuilds every menu while the loading
                // screen shows. The row index becomes
                // GameCanvas2.language.
                GameCanvas2.hintHidden = true;
                GameCanvas2.startTransition(145);
                GameCanvas2.language = item;
                GameCanvas2.saveState();
                GameCanvas2.strings = null;
                System.gc();
                GameCanvas2.loadStrings(true);
                this.buildMenus();
                GameCanvas2.endTransition();
                GameCanvas2.hintHidden = false;
                // After the first language choice the theme starts. If the tutorial has never been
                // shown, mainMenu is pushed under the first tutorial page, so leaving the tutorial
                // lands there, and the flag is saved; otherwise the main menu opens with
                // gameOptions on top.
                if (menu != this.languageMenu) {
                    MusicCanvas.play("theme", true);
                    if (!GameCanvas2.tutorialShown) {
                        GameCanvas2.gameMode = 4;
                        GameCanvas2.stage = 0;
                        this.tutorialPage.title = GameCanvas2.strings[TUTORIAL_TITLES[GameCanvas2.stage]];
                        this.layoutBoard(false);
                        this.showMenu(this.mainMenu);
                        this.showMenu(this.tutorialPage);
                        GameCanvas2.tutorialShown = true;
                        GameCanvas2.saveState();
                        return;
                    }

                    this.showMenu(this.mainMenu);
                    this.showMenu(this.gameOptions);
                }

                return;
            }
        } else if (menu == this.limitMenu || menu == this.duplicateMenu) {
            // Any row closes these notices; closing limitMenu also reactivates the board.
            if (item >= 0) {
                this.goBack();
                if (menu == this.limitMenu) {
                    GameCanvas2.pictureBoard.dirty = true;
                }
            }

            return;
        } else if (menu == this.closeConfirm || menu == this.resetConfirm) {
            // Row 0 goes back. Row 1 of closeConfirm either opens moreGamesUri through
            // platformRequest and ends the MIDlet, or stops the main loop with running = false. If
            // the request throws, the address is cleared and an information screen replaces the
            // dialog.
            if (item == 0) {
                this.goBack();
            } else if (item == 1) {
                if (menu == this.closeConfirm) {
                    if (this.confirmAction == 2) {
                        if (GameCanvas2.moreGamesUri != null) {
                            try {
                                MusicCanvas.stop();
                                GameCanvas2.midlet.platformRequest(GameCanvas2.moreGamesUri);
                                GameCanvas2.running = false;
                                GameCanvas2.midlet.notifyDestroyed();
                                return;
                            } catch (ConnectionNotFoundException e) {
                                GameCanvas2.moreGamesUri = null;
                            } catch (Exception e) {
                                GameCanvas2.moreGamesUri = null;
                            }
                        }

                        if (GameCanvas2.moreGamesUri == null) {
                            this.goBack();
                            this.showMenu(new Option(41, 42, 2, 14, 11, screenWidth >> 1, (screenHeight >> 1) + this.titleHeight, 7));
                        }
                    } else {
                        GameCanvas2.running = false;
                    }
                } else {
                    // Reset restores defaults and saves them while the transition screen shows,
                    // reloads the two toggles into gameOptions and restarts the theme.
                    GameCanvas2.startTransition(22);
                    GameCanvas2.tickTransition();
                    GameCanvas2.resetState();
                    GameCanvas2.tickTransition();
                    GameCanvas2.saveState();
                    GameCanvas2.tickTransition();
                    this.gameOptions.currentIndex[0] = GameCanvas2.soundOn ? 1 : 0;
                    MusicCanvas.play("theme", true);
                    this.gameOptions.currentIndex[1] = GameCanvas2.vibrationOn ? 1 : 0;
                    GameCanvas2.endTransition();
                    this.goBack();
                }
            }
        } else if (menu == this.confirmMenu) {
            if (item == -1 || item == 0) {
                this.goBack();
                return;
            }

            // Yes commits any open stroke, clears the canvas and its point count, unwinds to the
            // board past the tools menu and reactivates drawing.
            if (item == 1) {
                PictoCanvas board = GameCanvas2.pictureBoard;
                board.commitStroke();
                board.clearCanvas();
                PictoCanvas.pointCount = 0;
                PictoCanvas.painting = false;
                this.popTo(this.boardScreen);
                this.toolsMenu.icon = null;
                System.gc();
                GameCanvas2.puzzleActive = true;
                board.dirty = true;
            }
        } else if (menu == this.pauseMenu) {
            // Resume restores the board's active state from wasPlaying; music restarts only when
            // returning to a guessing screen.
            if (item == -1 || item == 0) {
                GameCanvas2.pictureBoard.dirty = GameCanvas2.wasPlaying;
                this.goBack();
                if (this.currentItem == this.guessScreen || this.currentItem == this.buzzScreen) {
                    MusicCanvas.play("game", true);
                }

                return;
            }

            if (item == 1) {
                fromMainMenu = false;
                this.showMenu(this.gameOptions);
            } else if (item == 2) {
                this.showMenu(this.gameHelpMenu);
            } else if (item == 3) {
                this.showMenu(this.quitGameConfirm);
            }
        } else if (menu == this.resumeMenu) {
            if (item == 0) {
                this.goBack();
                MusicCanvas.play("theme", true);
            }
        } else if (menu == this.quitGameConfirm) {
            if (item == 0) {
                this.goBack();
            } else if (item == 1) {
                // In single-player mode quitting goes through gameOverMenu, so the score is still
                // recorded; other modes end the game and unwind to the main menu.
                if (GameCanvas2.gameMode == 0) {
                    this.showMenu(this.gameOverMenu);
                } else {
                    GameCanvas2.puzzleActive = false;
                    GameCanvas2.gameMode = -1;
                    MusicCanvas.play("theme", true);
                    this.popTo(this.mainMenu);
                }
            }
        } else if (menu == this.tutorialPage) {
            // Back on the first page asks to close the application when firstMenuOpened is set and
            // is otherwise ignored. On later pages the tutorial pages are unwound and the previous
            // stage is shown.
            if (item == -1) {
                if (GameCanvas2.stage == 0 && GameCanvas2.firstMenuOpened) {
                    this.confirmAction = 0;
                    this.showMenu(this.closeConfirm);
                } else {
                    if (GameCanvas2.stage == 0) {
                        return;
                    }

                    while (this.currentItem == this.tutorialPage) {
                        this.goBack();
                    }

                    GameCanvas2.stage--;
                    if (GameCanvas2.stage < 0) {
                        return;
                    }

                    this.tutorialPage.title = GameCanvas2.strings[TUTORIAL_TITLES[GameCanvas2.stage]];
                    this.showMenu(this.tutorialPage);
                }

                return;
            }

            if (item == -2) {
                if (this.currentItem != this.tutorialPage && this.currentItem != this.boardScreen) {
                    return;
                }

                this.showMenu(this.exitConfirm);
            } else {
                // Next resets the canvas. Stages 1, 2 and 4 open the board for practice with tool
                // 1 in stages 1 and 2 and tool 5 in stage 4; stage 5 leads to tutorialEnd; other
                // stages advance to the next page.
                PictoCanvas.initDefaults();
                GameCanvas2.pictureBoard.resetState();
                if (GameCanvas2.stage == 1 || GameCanvas2.stage == 2 || GameCanvas2.stage == 4) {
                    this.showMenu(this.boardScreen);
                    this.boardScreen.prefix = GameCanvas2.strings[14];
                    this.boardScreen.suffix = GameCanvas2.strings[20];
                    PictoCanvas board = GameCanvas2.pictureBoard;
                    GameCanvas2.puzzleActive = true;
                    board.dirty = true;
                    PictoCanvas.toolMode = GameCanvas2.stage != 1 && GameCanvas2.stage != 2 ? 5 : 1;
                    PictoCanvas.curTool = PictoCanvas.toolMode;
                    return;
                }

                if (GameCanvas2.stage == 5) {
                    this.showMenu(this.tutorialEnd);
                } else {
                    GameCanvas2.stage++;
                    this.tutorialPage.title = GameCanvas2.strings[TUTORIAL_TITLES[GameCanvas2.stage]];
                    this.showMenu(this.tutorialPage);
                }
            }

            return;
        } else if (menu == this.tutorialEnd) {
            // Back returns to the last page one stage earlier.
            if (item == -1) {
                GameCanvas2.stage--;
                this.goBack();
                return;
            }

            // Row 0 unwinds every tutorial page and board, then clears firstMenuOpened.
            if (item == 0) {
                do {
                    this.goBack();
                } while (this.currentItem == this.tutorialPage || this.currentItem == this.boardScreen);

                GameCanvas2.firstMenuOpened = false;
            } else if (item == 1) {
                // Starts free drawing with the main menu underneath. layoutBoard(true) keeps
                // the tutorial drawing and only rescales it.
                this.popTo(this.mainMenu);
                GameCanvas2.gameMode = 3;
                this.boardScreen.prefix = GameCanvas2.strings[54];
                this.boardScreen.suffix = GameCanvas2.strings[66];
                this.showMenu(this.boardScreen);
                GameCanvas2.puzzleActive = true;
                GameCanvas2.pictureBoard.dirty = true;
                PictoCanvas.toolMode = 1;
                PictoCanvas.curTool = 1;
                this.layoutBoard(true);
                GameCanvas2.firstMenuOpened = false;
            }
        } else if (menu == this.guessScreen) {
            if (item == -1) {
                GameCanvas2.suspendGame();
                return;
            }

            // The answer is judged by guessBubble and the board stops either way. A wrong answer
            // adds 20 to penalty and costs the current player a life before the summary opens.
            if (item == -2) {
                boolean correct = this.guessBubble.isSolved();
                GameCanvas2.puzzleActive = false;
                GameCanvas2.pictureBoard.dirty = false;
                String sound;
                if (correct) {
                    GameCanvas2.roundResult = 2;
                    this.showMenu(this.roundMenu);
                    sound = "correct";
                } else {
                    this.penalty += 20;
                    currentPlayer().lives--;
                    GameCanvas2.roundResult = 0;
                    this.showMenu(this.roundMenu);
                    sound = "wrong";
                }

                MusicCanvas.play(sound, false);
                return;
            }
        } else if (menu == this.buzzScreen) {
            // Command -1 first reactivates a stopped board and restores the labels; with a running
            // board it suspends the game. Command 1, a buzz from keyPressed, stops the board for
            // answering. Command -2 in modes other than 1 and 5 first stops a running board; with
            // the board stopped it judges the answer.
            PictoCanvas board = GameCanvas2.pictureBoard;
            if (item == -1) {
                if (!board.dirty) {
                    board.dirty = true;
                    this.buzzScreen.suffix = GameCanvas2.strings[11];
                    this.buzzScreen.prefix = GameCanvas2.strings[34];
                    return;
                }

                GameCanvas2.suspendGame();
                return;
            }

            if (item == 1) {
                board.dirty = false;
                this.buzzScreen.suffix = GameCanvas2.strings[59];
                this.buzzScreen.prefix = GameCanvas2.strings[14];
            } else if (item == -2) {
                if (GameCanvas2.gameMode != 1 && GameCanvas2.gameMode != 5 && board.dirty) {
                    board.dirty = false;
                    return;
                }

                if (!board.dirty) {
                    GameCanvas2.puzzleActive = false;
                    String sound;
                    if (this.guessBubble.isSolved()) {
                        GameCanvas2.roundResult = 2;
                        this.showMenu(this.roundMenu);
                        sound = "correct";
                    } else {
                        currentPlayer().lives--;
                        GameCanvas2.roundResult = 0;
                        this.showMenu(this.roundMenu);
                        sound = "wrong";
                    }

                    MusicCanvas.play(sound, false);
                }

                return;
            }
        } else if (menu == this.duelIntro) {
            // The board must exist before turnScreen opens, and showMenu(turnScreen) builds
            // turnText before showBanner displays it.
            if (item == -2) {
                this.layoutBoard(false);
                this.showMenu(this.turnScreen);
                GameCanvas2.showBanner(new StringBuffer().append("    ").append(this.turnText).toString());
            }
        } else if (menu == this.teamIntro || menu == this.freeForAllIntro) {
            if (item == -1) {
                this.popTo(this.mainMenu);
                return;
            }

            if (item == -2) {
                this.layoutBoard(false);
                this.showMenu(this.turnScreen);
                GameCanvas2.showBanner(new StringBuffer().append("    ").append(this.turnText).toString());
            }

            return;
        } else if (menu == this.boardScreen) {
            // Key -6 opens the menu for the mode (drawingMenu in free drawing, back in the
            // tutorial, drawerMenu otherwise); key -7 opens the tool grid, or quitConfirm in the
            // tutorial. Both stop the music and the board.
            if (item == -1) {
                if (GameCanvas2.gameMode == 3) {
                    this.showMenu(this.drawingMenu);
                } else if (GameCanvas2.gameMode == 4) {
                    this.goBack();
                } else {
                    this.showMenu(this.drawerMenu);
                }

                MusicCanvas.stop();
                GameCanvas2.puzzleActive = false;
                GameCanvas2.pictureBoard.dirty = false;
                return;
            }

            if (item == -2) {
                if (GameCanvas2.gameMode == 4) {
                    this.showMenu(this.quitConfirm);
                } else {
                    // Maps the current tool code to its grid cell, mirroring the toolsMenu handler
                    // (where cell 3 is the clear command): 1, 2, 7, 0, 3, 5, 6 go to cells 0 to 6,
                    // and any other code to cell 0. The highlight is set after showMenu, which
                    // resets it.
                    int tool = PictoCanvas.toolMode;
                    int toolIndex = 0;
                    if (tool == 1) {
                        toolIndex = 0;
                    } else if (tool == 2) {
                        toolIndex = 1;
                    } else if (tool == 7) {
                        toolIndex = 2;
                    } else if (tool == 0) {
                        toolIndex = 3;
                    } else if (tool == 3) {
                        toolIndex = 4;
                    } else if (tool == 5) {
                        toolIndex = 5;
                    } else if (tool == 6) {
                        toolIndex = 6;
                    }

                    this.toolsMenu.hint = GameCanvas2.strings[124 + toolIndex];
                    this.showMenu(this.toolsMenu);
                    this.highlightIndex = toolIndex;
                }

                MusicCanvas.stop();
                GameCanvas2.puzzleActive = false;
                GameCanvas2.pictureBoard.dirty = false;
                return;
            }
        } else if (menu == this.drawingMenu || menu == this.drawerMenu) {
            // drawingMenu rows: load 0, save 1, colour 2, size 3, speed 4, options 5, help 6, exit
            // 7. drawerMenu has invite as row 0 instead of load and save, so every later row
            // is one lower. 255 marks rows that do not exist. paint's preview rows use the same
            // numbers.
            int row = 2;
            int inviteRow = 255;
            int loadRow = 0;
            int saveRow = 1;
            if (menu == this.drawerMenu) {
                loadRow = 255;
                saveRow = 255;
                row = 1;
                inviteRow = 0;
            }

            int paletteRow = row++;
            int sizeRow = row++;
            int numberRow = row++;
            int optionsRow = row++;
            int helpRow = row++;
            int exitRow = row;
            // Back from the drawing menus resumes the board.
            if (item == -1) {
                GameCanvas2.puzzleActive = true;
                GameCanvas2.pictureBoard.dirty = true;
            } else if (item == loadRow) {
                // Slot lists are rebuilt at every opening; a slot whose name starts with '\0' is
                // empty and shows strings[22].
                this.loadSlotMenu = new Option(60, new short[5], 14, 18, 0);
                for (int i = 0; i < 5; i++) {
                    if (GameCanvas2.nameGrid[i][0] == '\0') {
                        this.loadSlotMenu.labels[i] = GameCanvas2.strings[22];
                    } else {
                        this.loadSlotMenu.labels[i] = GameCanvas2.readRow(i);
                    }
                }

                this.showMenu(this.loadSlotMenu);
            } else if (item == saveRow) {
                this.saveSlotMenu = new Option(61, new short[5], 14, 18, 0);
                for (int i = 0; i < 5; i++) {
                    if (GameCanvas2.nameGrid[i][0] == '\0') {
                        this.saveSlotMenu.labels[i] = GameCanvas2.strings[22];
                    } else {
                        this.saveSlotMenu.labels[i] = GameCanvas2.readRow(i);
                    }
                }

                this.showMenu(this.saveSlotMenu);
            } else if (item == inviteRow) {
                // Inviting needs at least two recorded points. The drawer becomes drawerIndex, the
                // next player comes from pickRankedEntry, and currentGuessMode 1 makes turnScreen
                // start a guessing turn. With too few points an information screen opens.
                if (PictoCanvas.pointCount > 1) {
                    currentGuessMode = 1;
                    this.penalty = 0;
                    GameCanvas2.drawerIndex = GameCanvas2.playerIndex;
                    GameCanvas2.playerIndex = GameCanvas2.pickRankedEntry();
                    this.showMenu(this.turnScreen);
                    GameCanvas2.showBanner(new StringBuffer().append("    ").append(this.turnText).toString());
                } else {
                    this.showMenu(new Option(11, 89, 2, 14, 11, screenWidth >> 1, (screenHeight >> 1) + this.titleHeight, 7));
                }
            } else if (item == paletteRow) {
                this.showMenu(this.paletteMenu);
                // Palette cells are drawn in reverse, so the highlight is 7 - selectedColor.
                this.highlightIndex = 7 - PictoCanvas.selectedColor;
            } else if (item == sizeRow) {
                this.showMenu(this.brushSizeMenu);
                if (PictoCanvas.toolMode == 7) {
                    this.highlightIndex = PictoCanvas.eraserSizeIndex;
                } else {
                    this.highlightIndex = PictoCanvas.penSizeIndex;
                }
            } else if (item == numberRow) {
                this.showMenu(this.speedMenu);
                this.highlightIndex = PictoCanvas.speedIndex;
            } else if (item == optionsRow) {
                fromMainMenu = false;
                this.showMenu(this.gameOptions);
            } else if (item == helpRow) {
                this.showMenu(this.gameHelpMenu);
            } else if (item == exitRow) {
                // Exit from drawerMenu asks quitGameConfirm. In free drawing, points not yet saved
                // (savedCount differs from pointCount) lead to saveOrQuitMenu; otherwise the board
                // is dropped and the main menu returns.
                if (menu == this.drawerMenu) {
                    this.showMenu(this.quitGameConfirm);
                } else if (PictoCanvas.savedCount != PictoCanvas.pointCount) {
                    this.showMenu(this.saveOrQuitMenu);
                } else {
                    GameCanvas2.pictureBoard = null;
                    GameCanvas2.puzzleActive = false;
                    GameCanvas2.gameMode = -1;
                    MusicCanvas.play("theme", true);
                    this.popTo(this.mainMenu);
                }
            }
        } else if (menu == this.saveOrQuitMenu) {
            if (item == 0) {
                this.saveSlotMenu = new Option(61, new short[5], 14, 18, 0);
                for (int i = 0; i < 5; i++) {
                    if (GameCanvas2.nameGrid[i][0] == '\0') {
                        this.saveSlotMenu.labels[i] = GameCanvas2.strings[22];
                    } else {
                        this.saveSlotMenu.labels[i] = GameCanvas2.readRow(i);
                    }
                }

                // Goes back first so the save list replaces this dialog in history.
                this.goBack();
                this.showMenu(this.saveSlotMenu);
            } else if (item == 1) {
                GameCanvas2.pictureBoard = null;
                GameCanvas2.puzzleActive = false;
                GameCanvas2.gameMode = -1;
                MusicCanvas.play("theme", true);
                this.popTo(this.mainMenu);
            }
        } else if (menu == this.loadSlotMenu) {
            // Only occupied slots load; the picture is replayed up to its stored point count and
            // the menus are unwound to the board.
            if (item >= 0 && GameCanvas2.nameGrid[item][0] != '\0') {
                PictoCanvas board = GameCanvas2.pictureBoard;
                PictoCanvas.painting = false;
                board.loadPicture(item);
                board.replayTo(PictoCanvas.pointCount);
                GameCanvas2.puzzleActive = true;
                board.dirty = true;
                while (this.currentItem != this.boardScreen) {
                    this.goBack();
                }
            }
        } else if (menu == this.saveSlotMenu) {
            if (item >= 0) {
                // The chosen slot is kept in selectedIndex for overwriteConfirm and wordInput.
                GameCanvas2.selectedIndex = item;
                // An occupied slot asks through overwriteConfirm before its name is edited.
                if (GameCanvas2.nameGrid[item][0] != '\0') {
                    this.showMenu(this.overwriteConfirm);
                } else {
                    this.wordInput.title = GameCanvas2.strings[132];
                    this.showMenu(this.wordInput);
                    if (GameCanvas2.nameGrid[item][0] != '\0') {
                        this.options[this.sliderIndex].text = GameCanvas2.readRow(item);
                    }
                }
            }
        } else if (menu == this.overwriteConfirm) {
            if (item == -1 || item == 0) {
                this.goBack();
                return;
            }

            if (item == 1) {
                this.wordInput.title = GameCanvas2.strings[132];
                this.showMenu(this.wordInput);
                if (GameCanvas2.nameGrid[GameCanvas2.selectedIndex][0] != '\0') {
                    this.options[this.sliderIndex].text = GameCanvas2.readRow(GameCanvas2.selectedIndex);
                }
            }
        } else if (menu == this.exitConfirm || menu == this.quitConfirm) {
            if (item == -1 || item == 0) {
                if (menu == this.quitConfirm && (GameCanvas2.stage == 1 || GameCanvas2.stage == 2 || GameCanvas2.stage == 4)) {
                    GameCanvas2.puzzleActive = true;
                    GameCanvas2.pictureBoard.dirty = true;
                }

                this.goBack();
                return;
            }

            if (item == 1) {
                this.showMenu(this.mainMenu);
                MusicCanvas.play("theme", true);
            }
        } else if (menu == this.wordInput) {
            // An empty name becomes strings[26] plus the slot number. The name is copied into 11
            // chars padded with '\0' and compared with every other slot's name; a match opens
            // duplicateMenu. Otherwise the first 10 chars are stored, the records and state saved,
            // and the save list shown with its new label.
            if (item == -2) {
                this.options[this.sliderIndex].commitPending();
                if (this.options[this.sliderIndex].text.length() == 0) {
                    this.options[this.sliderIndex].text = new StringBuffer().append(GameCanvas2.strings[26]).append(GameCanvas2.selectedIndex).toString();
                }

                char[] typed = this.options[this.sliderIndex].text.toCharArray();
                char[] slotName = new char[11];
                for (int i = 0; i < slotName.length; i++) {
                    if (i < typed.length) {
                        slotName[i] = typed[i];
                    }
                }

                boolean duplicate = false;
                for (int slot = 0; slot < 5; slot++) {
                    if (slot != GameCanvas2.selectedIndex) {
                        boolean same = true;
                        for (int i = 0; i < slotName.length; i++) {
                            if (slotName[i] != GameCanvas2.nameGrid[slot][i]) {
                                same = false;
                                break;
                            }
                        }

                        if (same) {
                            duplicate = true;
                            break;
                        }
                    }
                }

                if (duplicate) {
                    this.showMenu(this.duplicateMenu);
                    return;
                }

                System.arraycopy(slotName, 0, GameCanvas2.nameGrid[GameCanvas2.selectedIndex], 0, 10);
                PictoCanvas.saveRecords(GameCanvas2.selectedIndex);
                GameCanvas2.saveState();
                this.saveSlotMenu.labels[GameCanvas2.selectedIndex] = this.options[this.sliderIndex].text;
                this.popTo(this.saveSlotMenu);
                return;
            }
        } else if (menu == this.paletteMenu) {
            if (item >= 0) {
                // Cell i shows COLORS[7 - i], so the stored colour index is 7 - item.
                PictoCanvas.curColor = item = 7 - item;
                PictoCanvas.selectedColor = item;
                this.goBack();
            }
        } else if (menu == this.brushSizeMenu) {
            if (item >= 0) {
                // Tool 7 has its own brush index and size (eraserSizeIndex, eraserSize). All other
                // tools share penSizeIndex and penSize.
                if (PictoCanvas.toolMode == 7) {
                    PictoCanvas.eraserSizeIndex = item;
                    PictoCanvas.eraserSize = BRUSH_SIZES[item];
                } else {
                    PictoCanvas.penSizeIndex = item;
                    PictoCanvas.penSize = BRUSH_SIZES[item];
                }

                PictoCanvas.brushSize = BRUSH_SIZES[item];
                // A stroke in progress also gets the new size on its last point.
                if (PictoCanvas.painting && PictoCanvas.pointCount > 0) {
                    PictoCanvas.brushes[PictoCanvas.pointCount - 1] = BRUSH_SIZES[item];
                }

                this.goBack();
            }
        } else if (menu == this.speedMenu) {
            if (item >= 0) {
                PictoCanvas.speedIndex = item;
                this.goBack();
            }
        } else if (menu == this.toolsMenu) {
            // Command -2 re-dispatches the highlighted cell. Cells 0, 1, 2, 4, 5 and 6 select
            // tools 1, 2, 7, 3, 5 and 6; cell 3 opens confirmMenu and leaves the grid open. Every
            // other outcome, -1 included, drops the grid image, resumes the board and goes back.
            PictoCanvas board = GameCanvas2.pictureBoard;
            int tool = PictoCanvas.toolMode;
            board.lastHit = -1;
            if (item != -1) {
                if (item == -2) {
                    this.onMenuCommand(menu, this.highlightIndex);
                    return;
                }

                if (item >= 0) {
                    if (item == 0) {
                        tool = 1;
                    } else if (item == 1) {
                        tool = 2;
                    } else if (item == 2) {
                        tool = 7;
                    } else {
                        if (item == 3) {
                            this.showMenu(this.confirmMenu);
                            return;
                        }

                        if (item == 4) {
                            tool = 3;
                        } else if (item == 5) {
                            tool = 5;
                        } else if (item == 6) {
                            tool = 6;
                        }
                    }

                    // An open stroke is committed before the tool changes.
                    if (PictoCanvas.painting) {
                        board.commitStroke();
                    }

                    PictoCanvas.toolMode = tool;
                    PictoCanvas.curTool = tool;
                    PictoCanvas.painting = false;
                }
            }

            this.toolsMenu.icon = null;
            System.gc();
            GameCanvas2.puzzleActive = true;
            board.dirty = true;
            this.goBack();
            return;
        } else if (menu == this.nameEntryMenu) {
            // Back steps to the previous player: the last entry is removed, its name put back into
            // the field and the title shows its number. The command then falls through to goBack,
            // which returns to the earlier copy of this same screen.
            if (item == -1) {
                if (GameCanvas2.rankedEntries != null && GameCanvas2.rankedEntries.size() > 0) {
                    int size = GameCanvas2.rankedEntries.size();
                    String prompt = GameCanvas2.fillPlaceholder(GameCanvas2.strings[133], new StringBuffer().append(size).append("").toString());
                    this.nameEntryMenu.title = new String(smallFont.wrapText(prompt, screenWidth - 12));
                    this.options[this.sliderIndex].text = ((ScoreEntry) GameCanvas2.rankedEntries.elementAt(GameCanvas2.rankedEntries.size() - 1)).label;
                    GameCanvas2.rankedEntries.removeElementAt(GameCanvas2.rankedEntries.size() - 1);
                }

                if (GameCanvas2.gameMode == 0) {
                    GameCanvas2.gameMode = -1;
                }
            } else if (item == -2) {
                // An empty name becomes strings[23] plus the player's number. Names are stored in
                // playerNames at the new player's index, so at most six players fit.
                this.options[this.sliderIndex].commitPending();
                if (this.options[this.sliderIndex].text.length() == 0) {
                    this.options[this.sliderIndex].text = GameCanvas2.strings[23];
                    if (GameCanvas2.rankedEntries != null) {
                        TextEntry entry = this.options[this.sliderIndex];
                        entry.text = new StringBuffer().append(entry.text).append(GameCanvas2.rankedEntries.size() + 1).toString();
                    }
                }

                GameCanvas2.playerNames[GameCanvas2.rankedEntries.size()] = this.options[this.sliderIndex].text;
                GameCanvas2.saveState();
                // Single player: unwinds to the main menu, adds the one entry, builds the board
                // and announces the first turn.
                if (GameCanvas2.gameMode == 0) {
                    this.popTo(this.mainMenu);
                    ScoreEntry player = new ScoreEntry(this.options[this.sliderIndex].text);
                    GameCanvas2.rankedEntries.addElement(player);
                    this.layoutBoard(false);
                    this.showMenu(this.turnScreen);
                    GameCanvas2.showBanner(new StringBuffer().append("    ").append(this.turnText).toString());
                    return;
                }

                // In game modes 1 and 2, names are asked for one after another until the player
                // count in GameCanvas2.playerCount is reached.
                if (GameCanvas2.gameMode == 2 || GameCanvas2.gameMode == 1) {
                    // The first name is accepted as typed; later names equal to an existing label
                    // are rejected through duplicateMenu.
                    if (GameCanvas2.rankedEntries.size() == 0) {
                        ScoreEntry player = new ScoreEntry(this.options[this.sliderIndex].text);
                        GameCanvas2.rankedEntries.addElement(player);
                        int nextNumber = GameCanvas2.rankedEntries.size() + 1;
                        String nextName = GameCanvas2.playerNames[GameCanvas2.rankedEntries.size()];
                        this.nameEntryMenu.title = GameCanvas2.fillPlaceholder(GameCanvas2.strings[133], new StringBuffer().append(nextNumber).append("").toString());
                        this.showMenu(this.nameEntryMenu);
                        this.options[this.sliderIndex].text = nextName;
                    } else {
                        boolean taken = false;
                        for (int i = 0; i < GameCanvas2.rankedEntries.size(); i++) {
                            String existing = ((ScoreEntry) GameCanvas2.rankedEntries.elementAt(i)).label;
                            if (existing.equals(this.options[this.sliderIndex].text)) {
                                taken = true;
                            }
                        }

                        if (taken) {
                            this.showMenu(this.duplicateMenu);
                            return;
                        }

                        ScoreEntry player = new ScoreEntry(this.options[this.sliderIndex].text);
                        GameCanvas2.rankedEntries.addElement(player);
                        // Once playerCount names are in, the history is unwound to the main menu.
                        // Mode 2 picks the first drawer and shows the team or free-for-all intro;
                        // mode 1 fills both names into strings[96] for the duel intro.
                        if (GameCanvas2.rankedEntries.size() >= GameCanvas2.playerCount) {
                            this.popTo(this.mainMenu);
                            GameCanvas2.drawerIndex = 0;
                            GameCanvas2.playerIndex = 0;
                            if (GameCanvas2.gameMode == 2) {
                                this.roundMenu.suffix = GameCanvas2.strings[53];
                                currentGuessMode = 0;
                                GameCanvas2.playerIndex = GameCanvas2.pickRankedEntry();
                                GameCanvas2.drawerIndex = GameCanvas2.playerIndex;
                                if (GameCanvas2.partyKind == 0) {
                                    this.showMenu(this.teamIntro);
                                    return;
                                }

                                this.showMenu(this.freeForAllIntro);
                                return;
                            }

                            String firstName = ((ScoreEntry) GameCanvas2.rankedEntries.elementAt(0)).label;
                            String secondName = ((ScoreEntry) GameCanvas2.rankedEntries.elementAt(1)).label;
                            String intro = GameCanvas2.fillPlaceholder(GameCanvas2.fillPlaceholder(GameCanvas2.strings[96], firstName), secondName);
                            this.duelIntro.labels[0] = intro;
                            this.showMenu(this.duelIntro);
                            return;
                        }

                        // Otherwise the same screen is shown again for the next player, prefilled
                        // with that player's saved name.
                        int nextNumber = GameCanvas2.rankedEntries.size() + 1;
                        String nextName = GameCanvas2.playerNames[GameCanvas2.rankedEntries.size()];
                        this.nameEntryMenu.title = GameCanvas2.fillPlaceholder(GameCanvas2.strings[133], new StringBuffer().append(nextNumber).append("").toString());
                        this.showMenu(this.nameEntryMenu);
                        this.options[this.sliderIndex].text = nextName;
                    }
                }

                return;
            }
        } else if (menu == this.rankingMenu) {
            // cycles through the high score tables of the selected category
            if (item == 5 || item == 54) {
                // Right steps 6, 7, 8, 6 or 9, 10, 11, 9 and left the reverse; the screen is
                // reopened from highScoresMenu so ranking screens do not pile up in history. These
                // match the game-over tables: 2, 4 or 6 rounds with two team players give tables
                // 6, 7 and 8.
                if (this.scoreTable <= 8) {
                    if (++this.scoreTable > 8) {
                        this.scoreTable = 6;
                    }
                } else if (this.scoreTable <= 11 && ++this.scoreTable > 11) {
                    this.scoreTable = 9;
                }

                this.popTo(this.highScoresMenu);
                this.showMenu(this.rankingMenu);
            } else if (item == 2 || item == 52) {
                if (this.scoreTable <= 8) {
                    if (--this.scoreTable < 6) {
                        this.scoreTable = 8;
                    }
                } else if (this.scoreTable <= 11 && --this.scoreTable < 9) {
                    this.scoreTable = 11;
                }

                this.popTo(this.highScoresMenu);
                this.showMenu(this.rankingMenu);
            }
        } else if (menu == this.highScoresMenu) {
            // Rows map to table 1 + row: row 0 opens table 1, row 1 the two-player group starting
            // at 9, row 3 the team group starting at 6, row 4 table 5; row 2 is disabled and does
            // nothing. The group screens get a rounds selector from 2 to 6 stepping by 2 that
            // moves along with the table.
            if (item >= 0) {
                this.scoreTable = 1 + item;
                if (this.scoreTable == 4) {
                    this.scoreTable = 6;
                    this.popTo(this.highScoresMenu);
                    this.rankingMenu.title = GameCanvas2.strings[30];
                    this.showMenu(this.rankingMenu);
                    this.rankingMenu.labels[0] = GameCanvas2.strings[68];
                    this.rankingMenu.currentIndex[0] = 2;
                    this.rankingMenu.stepSizes[0] = 2;
                    this.rankingMenu.minValues[0] = 2;
                    this.rankingMenu.maxValues[0] = 6;
                    return;
                }

                if (this.scoreTable == 5) {
                    this.scoreTable = 5;
                    this.showMenu(this.freeForAllScoresMenu);
                    return;
                }

                if (this.scoreTable == 2) {
                    this.scoreTable = 9;
                    this.popTo(this.highScoresMenu);
                    this.rankingMenu.title = GameCanvas2.strings[32];
                    this.showMenu(this.rankingMenu);
                    this.rankingMenu.labels[0] = GameCanvas2.strings[68];
                    this.rankingMenu.currentIndex[0] = 2;
                    this.rankingMenu.stepSizes[0] = 2;
                    this.rankingMenu.minValues[0] = 2;
                    this.rankingMenu.maxValues[0] = 6;
                    return;
                }

                if (this.scoreTable != 1) {
                    return;
                }

                this.showMenu(this.singleScoresMenu);
                return;
            }
        } else if (menu == this.turnScreen) {
            if (item == -1) {
                return;
            }

            // Confirming the turn screen sets idle and starts the next phase for the mode.
            if (item == -2) {
                GameCanvas2.idle = true;
                if (GameCanvas2.gameMode == 2) {
                    if (GameCanvas2.winnerIndex > -1 || GameCanvas2.roundCount > GameCanvas2.matchRounds) {
                        this.showMenu(this.gameOverMenu);
                        return;
                    }

                    // Drawing turn: the board opens and the next picture's word is loaded into
                    // currentGuess.
                    if (currentGuessMode == 0) {
                        this.showMenu(this.boardScreen);
                        currentGuess = GameCanvas2.pictureBoard.loadPictureText(GameCanvas2.pickNextPicture(), false);
                        GameCanvas2.pictureBoard.resetState();
                        GameCanvas2.puzzleActive = true;
                        GameCanvas2.pictureBoard.dirty = true;
                        return;
                    }

                    // Guessing turn: a new MessageBubble for the word and the next round.
                    // timeLimit = 120000 - 15000 * roundCount / playerCount, at least 45000: round
                    // 3 with 2 players gives 97500 ms and timePerChar 2302. The drawing is
                    // replayed with startPlayback(35000).
                    GameCanvas2.puzzleActive = false;
                    GameCanvas2.pictureBoard.dirty = true;
                    this.guessBubble = new MessageBubble(currentGuess);
                    this.showMenu(this.guessScreen);
                    GameCanvas2.roundCount++;
                    this.timeLimit = 120000 - 15000 * GameCanvas2.roundCount / GameCanvas2.playerCount;
                    if (this.timeLimit < 45000) {
                        this.timeLimit = 45000;
                    }

                    this.timePerChar = (this.timeLimit - 10000) / 38;
                    this.timeSpent = 0L;
                    GameCanvas2.pictureBoard.startPlayback(35000);
                } else if (GameCanvas2.gameMode == 0) {
                    // Single player continues only while the current player has lives left.
                    if (currentPlayer().lives <= 0) {
                        return;
                    }

                    this.buzzScreen.suffix = GameCanvas2.strings[11];
                    GameCanvas2.startNextRound();
                    this.showMenu(this.guessScreen);
                } else {
                    if (GameCanvas2.gameMode != 1) {
                        return;
                    }

                    // Two players: the scores are shown as a toast, and a buzz round starts unless
                    // a winner is already known.
                    String banner = "";
                    for (int i = 0; i < GameCanvas2.rankedEntries.size(); i++) {
                        ScoreEntry entry = (ScoreEntry) GameCanvas2.rankedEntries.elementAt(i);
                        banner = new StringBuffer().append(banner).append(entry.label).append("   ").append(entry.score)
                                .append(GameCanvas2.strings[138]).append("    ").toString();
                    }

                    GameCanvas2.queueToast(banner, true);
                    if (GameCanvas2.winnerIndex != -1) {
                        return;
                    }

                    GameCanvas2.startNextRound();
                    this.showMenu(this.buzzScreen);
                    this.buzzScreen.prefix = GameCanvas2.strings[34];
                    this.buzzScreen.suffix = GameCanvas2.strings[11];
                }

                MusicCanvas.play("game", true);
            }

            return;
        } else if (menu == this.roundMenu) {
            if (item == -1) {
                this.showMenu(this.quitGameConfirm);
                return;
            }

            // After a correct answer the time and penalty are reset. Except in mode 0, the match
            // ends once roundCount has passed matchRounds; otherwise the next turn is announced,
            // in mode 2 as a drawing turn.
            if (item == -2) {
                if (GameCanvas2.roundResult != 0 && GameCanvas2.roundResult != 1) {
                    if (GameCanvas2.roundResult == 2) {
                        this.timeSpent = 0L;
                        this.penalty = 0;
                        if (GameCanvas2.roundCount > GameCanvas2.matchRounds && GameCanvas2.gameMode != 0) {
                            GameCanvas2.roundResult = -1;
                            this.showMenu(this.gameOverMenu);
                            return;
                        }

                        if (GameCanvas2.gameMode == 2) {
                            currentGuessMode = 0;
                            GameCanvas2.puzzleActive = true;
                        }

                        this.showMenu(this.turnScreen);
                        GameCanvas2.showBanner(new StringBuffer().append("    ").append(this.turnText).toString());
                    }
                } else if (GameCanvas2.gameMode == 2) {
                    // Mode 2 timeout: next drawing turn, or game over past the last round. A wrong
                    // answer goes back to guessing with the board running.
                    if (GameCanvas2.roundResult == 1) {
                        currentGuessMode = 0;
                        this.roundMenu.suffix = GameCanvas2.strings[53];
                        GameCanvas2.puzzleActive = true;
                        if (GameCanvas2.roundCount > GameCanvas2.matchRounds && GameCanvas2.gameMode != 0) {
                            GameCanvas2.roundResult = -1;
                            this.showMenu(this.gameOverMenu);
                            return;
                        }

                        this.showMenu(this.turnScreen);
                        GameCanvas2.showBanner(new StringBuffer().append("    ").append(this.turnText).toString());
                        return;
                    }

                    GameCanvas2.pictureBoard.dirty = true;
                    MusicCanvas.play("game", true);
                    this.goBack();
                } else if (GameCanvas2.gameMode == 1) {
                    // A player without lives ends the two-player game.
                    if (currentPlayer().lives <= 0) {
                        ScoreEntry first = (ScoreEntry) GameCanvas2.rankedEntries.elementAt(0);
                        ScoreEntry second = (ScoreEntry) GameCanvas2.rankedEntries.elementAt(1);
                        // When a player runs out of lives, the other player wins, unless both ran
                        // out together on a timeout. In that case winnerIndex stays -1 and all
                        // scores are listed.
                        if (GameCanvas2.roundResult != 1 || first.lives > 0 || second.lives > 0) {
                            GameCanvas2.winnerIndex = GameCanvas2.playerIndex == 0 ? 1 : 0;
                        }

                        this.showMenu(this.gameOverMenu);
                        return;
                    }

                    // Mode 1 timeout: next turn or game over; a wrong answer returns to the buzz
                    // screen with the board running.
                    if (GameCanvas2.roundResult == 1) {
                        if (GameCanvas2.roundCount > GameCanvas2.matchRounds) {
                            this.showMenu(this.gameOverMenu);
                        } else {
                            this.showMenu(this.turnScreen);
                            GameCanvas2.showBanner(new StringBuffer().append("    ").append(this.turnText).toString());
                        }

                        GameCanvas2.roundResult = -1;
                        return;
                    }

                    this.buzzScreen.prefix = GameCanvas2.strings[34];
                    this.buzzScreen.suffix = GameCanvas2.strings[11];
                    GameCanvas2.pictureBoard.dirty = true;
                    MusicCanvas.play("game", true);
                    this.goBack();
                } else if (GameCanvas2.gameMode == 0) {
                    // Single player: no lives left ends the game; a timeout announces the next
                    // turn; a wrong answer returns to guessing.
                    if (currentPlayer().lives <= 0) {
                        // winnerIndex 2 marks a finished single-player game.
                        GameCanvas2.winnerIndex = 2;
                        this.roundMenu.timestamp = -1L;
                        this.showMenu(this.gameOverMenu);
                    } else {
                        if (GameCanvas2.roundResult == 1) {
                            GameCanvas2.roundResult = -1;
                            this.showMenu(this.turnScreen);
                            GameCanvas2.showBanner(new StringBuffer().append("    ").append(this.turnText).toString());
                            return;
                        }

                        GameCanvas2.pictureBoard.dirty = true;
                        MusicCanvas.play("game", true);
                        this.goBack();
                    }
                }
            }

            // -1 marks that no round result is pending.
            GameCanvas2.roundResult = -1;
            return;
        } else if (menu == this.gameOverMenu) {
            // Mode 0 returns to the main menu under a transition screen; modes 1 and 2 ask whether
            // to play again.
            if (item == -2) {
                if (GameCanvas2.gameMode == 0) {
                    GameCanvas2.startTransition(3);
                    GameCanvas2.tickTransition();
                    this.popTo(this.mainMenu);
                    GameCanvas2.tickTransition();
                    MusicCanvas.play("theme", true);
                    GameCanvas2.endTransition();
                    GameCanvas2.gameMode = -1;
                    return;
                }

                if (GameCanvas2.gameMode == 1 || GameCanvas2.gameMode == 2) {
                    this.showMenu(this.playAgainMenu);
                }
            }

            return;
        } else if (menu == this.playAgainMenu) {
            // No or back clears the toasts and returns to the main menu.
            if (item == 0 || item == -1) {
                GameCanvas2.gameMode = -1;
                GameCanvas2.toastMessages.removeAllElements();
                this.popTo(this.mainMenu);
                MusicCanvas.play("theme", true);
                return;
            }

            if (item == 1) {
                // replay with the same players
                this.popTo(this.mainMenu);
                int size = GameCanvas2.rankedEntries.size();
                // Every player is reset to active, rank 0, no gain, score 0 and 5 lives.
                // matchRounds is restored from savedMatchRounds, dropping any tie-break extension.
                for (int i = 0; i < size; i++) {
                    ScoreEntry entry = (ScoreEntry) GameCanvas2.rankedEntries.elementAt(i);
                    entry.active = true;
                    entry.rank = 0;
                    entry.lastGain = -1;
                    entry.score = 0;
                    entry.lives = 5;
                }

                GameCanvas2.playerCount = size;
                GameCanvas2.matchRounds = GameCanvas2.savedMatchRounds;
                GameCanvas2.winnerIndex = -1;
                GameCanvas2.roundCount = 1;
                GameCanvas2.drawerIndex = GameCanvas2.pickRankedEntry();
                GameCanvas2.playerIndex = GameCanvas2.drawerIndex;
                this.timeLimit = Math.max(45000, 75000 - GameCanvas2.roundCount * 1500);
                this.timePerChar = (this.timeLimit - 10000) / 38;
                if (GameCanvas2.pictureCount - GameCanvas2.pickCount < GameCanvas2.matchRounds) {
                    GameCanvas2.queueIndex = 101;
                }

                // Mode 2 chooses the intro from this class's partyKind.
                if (GameCanvas2.gameMode == 2) {
                    this.roundMenu.suffix = GameCanvas2.strings[53];
                    currentGuessMode = 0;
                    if (this.partyKind == 0) {
                        this.showMenu(this.teamIntro);
                    } else {
                        if (this.partyKind != 1) {
                            return;
                        }

                        this.showMenu(this.freeForAllIntro);
                    }
                } else {
                    // The intro placeholders are filled with the player names in order.
                    String intro = GameCanvas2.strings[96];
                    String banner = "";
                    for (int i = 0; i < GameCanvas2.rankedEntries.size(); i++) {
                        ScoreEntry entry = (ScoreEntry) GameCanvas2.rankedEntries.elementAt(i);
                        banner = new StringBuffer().append(banner).append(entry.label).append("   ").append(entry.score)
                                .append(GameCanvas2.strings[138]).append("    ").toString();
                        intro = GameCanvas2.fillPlaceholder(intro, entry.label);
                    }

                    GameCanvas2.queueToast(banner, true);
                    this.duelIntro.labels[0] = intro;
                    this.showMenu(this.duelIntro);
                }

                return;
            }
        }

        // Default back: any screen without its own -1 handling returns to the previous one.
        if (item == -1) {
            this.goBack();
            return;
        }

        // suffix is compared by reference; it is assigned from the same strings[11] element, so a
        // hidden left label blocks selection, as does a highlighted value row.
        if (item == -2 && this.currentItem.suffix != GameCanvas2.strings[11] && this.currentItem.currentIndex[this.highlightIndex] < 0) {
            this.onMenuCommand(menu, this.highlightIndex);
        }
    }

    /**
     * Picks the peel frame from the outgoing screen's frame style (1 gives frame 0, 2 gives 2, 0
     * gives 3, 3 gives 1) and starts the transition. Style 4, a missing current screen or a
     * transition already running start nothing. It sets GameCanvas2.pendingTransition and moves
     * transitionOffset to the full page height, but does not set fadingIn.
     */
    private void prepareTransition() {
        if (this.currentItem != null && !this.fadingIn && this.currentItem.defaultValue != 4) {
            if (this.currentItem.defaultValue == 1) {
                this.pageTurnEffect.frame = 0;
            } else if (this.currentItem.defaultValue == 2) {
                this.pageTurnEffect.frame = 2;
            } else if (this.currentItem.defaultValue == 0) {
                this.pageTurnEffect.frame = 3;
            } else if (this.currentItem.defaultValue == 3) {
                this.pageTurnEffect.frame = 1;
            }

            GameCanvas2.pendingTransition = true;
            this.transitionOffset = screenHeight;
        }
    }

    /**
     * Sizes and centres the drawing board below the title. Its height is what remains after the
     * title strip, a text line, 24 px and another line plus 4 px; its width is 339/256 of that,
     * capped at 4/5 of the screen width, and is passed in 8.8 fixed point.
     */
    public final void layoutBoard(boolean keepDrawing) {
        int height = screenHeight - this.titleHeight - smallFont.glyphHeight - 24 - (smallFont.glyphHeight + 4);
        // the width is kept in 8.8 fixed point at 339/256 of the height
        int fixedWidth = 339 * height;
        // Example: screenHeight 300, titleHeight 20 and glyphHeight 14 give height 224 and width
        // 296 px. On a 240 px screen the cap is 192 px (49152 in fixed point) and height becomes
        // 49152 / 339 = 144.
        if (fixedToInt(fixedWidth) > screenWidth * 4 / 5) {
            fixedWidth = intToFixed(screenWidth * 4 / 5);
            height = fixedWidth / 339;
        }

        // In the tutorial the height is half the width, 96 px in the example.
        if (GameCanvas2.gameMode == 4) {
            height = fixedToInt(fixedWidth) >> 1;
        }

        int left = (screenWidth >> 1) - (fixedToInt(fixedWidth) >> 1);
        // With the example's 192 x 144 board: left = 120 - 96 = 24 and top = 20 + 140 - 72 = 88.
        int top = this.titleHeight + (screenHeight - this.titleHeight >> 1) - (height >> 1);
        // keepDrawing with an existing board only rescales it; otherwise a new board replaces the
        // old one, timed in game modes 0 and 1.
        if (keepDrawing && GameCanvas2.pictureBoard != null) {
            GameCanvas2.pictureBoard.resize(left, top, fixedWidth, height);
        } else {
            GameCanvas2.pictureBoard = null;
            System.gc();
            boolean timed = false;
            if (GameCanvas2.gameMode == 0 || GameCanvas2.gameMode == 1) {
                timed = true;
            }

            GameCanvas2.pictureBoard = new PictoCanvas(left, top, fixedWidth, height, timed);
        }

        // The tutorial sets its own soft-key labels, so only other modes get strings[54] and
        // strings[66] here.
        if (GameCanvas2.gameMode != 4) {
            this.boardScreen.prefix = GameCanvas2.strings[54];
            this.boardScreen.suffix = GameCanvas2.strings[66];
        }
    }

    /**
     * Draws the page frame of the given style and, for layouts 2 to 4, the decorations around the
     * board into g, in practice backBuffer. Style 4 covers the full canvas including the soft-key
     * band.
     */
    public static void drawScreenFrame(Graphics g, int style, int layout) {
        int right = screenWidth - 1;
        int bottom = screenHeight;
        if (style == 4) {
            bottom = canvasHeight;
            g.setClip(0, 0, screenWidth, canvasHeight);
        } else {
            g.setClip(0, 0, screenWidth, screenHeight + 2);
        }

        g.setColor(0);
        g.fillRect(0, 0, screenWidth, canvasHeight);
        int paperColor = 14611678;
        // Three stacked boxes form the page edge: the paper box 6 px past the bottom, a darker
        // blended edge 2 px past, then the page in the style's colours.
        drawRoundedBox(g, 0, 0, right, bottom + 6, paperColor, 6391113, -1, 0, 0);
        drawRoundedBox(g, 0, 0, right, bottom + 2, GameCanvas2.blendColor(paperColor, -220), GameCanvas2.blendColor(paperColor, -180), -1, 0, 0);
        int fillColor;
        int borderColor;
        if (style == 2) {
            fillColor = 13688820;
            borderColor = 7573431;
        } else if (style != 0 && style != 4) {
            if (style == 3) {
                fillColor = 14611678;
                borderColor = 6391113;
            } else {
                fillColor = 16768977;
                borderColor = 15552550;
            }
        } else {
            fillColor = 16776161;
            borderColor = 8747598;
        }

        drawRoundedBox(g, 0, 0, right, bottom, fillColor, borderColor, -1, 0, 0);
        // grid lines of the notepad page
        g.setColor(12632256);
        g.setStrokeStyle(1);
        // Lines every 10 px, starting 8 px inside the edges.
        for (int x = 8; x < right - 8; x += 10) {
            g.drawLine(x, 8, x, bottom - 8);
        }

        for (int y = 8; y < bottom - 8; y += 10) {
            g.drawLine(8, y, right - 8, y);
        }

        g.setStrokeStyle(0);
        ImageSprite spiral;
        // Eight spiral rings are placed screenWidth / 9 apart along the top edge.
        if (GameCanvas2.imageCache != null && (spiral = (ImageSprite) GameCanvas2.imageCache.get("spiral")) != null) {
            for (int i = 0; i < 8; i++) {
                spiral.draw(g, screenWidth / 9 * (i + 1), 0, 1);
            }
        }

        if (layout == 2 || layout == 3 || layout == 4) {
            // Board frames: the mode 2 or 6 drawing board gets a bottom-left tab sized to
            // currentGuess; layout 3 gets a top-right tab sized for "200" plus strings[138]; other
            // layout 2 boards get tutorial instructions above and below, or the badge tab at top
            // left with strings[25].
            if (layout == 2 && (GameCanvas2.gameMode == 2 || GameCanvas2.gameMode == 6)) {
                if (currentGuess != null) {
                    int labelWidth = smallFont.measureString(currentGuess) + 12;
                    int labelHeight = smallFont.glyphHeight + 6;
                    drawRoundedBox(g, GameCanvas2.pictureBoard.offsetX - 6, GameCanvas2.pictureBoard.offsetY - 6,
                            fixedToInt(GameCanvas2.pictureBoard.width) + 12, GameCanvas2.pictureBoard.height + 12, 16777215, 16711680, 2,
                            labelWidth, labelHeight);
                }
            } else {
                if (layout == 3) {
                    int labelWidth = bigFont.measureString(new StringBuffer().append(200).append(GameCanvas2.strings[138]).toString()) + 12;
                    int labelHeight = bigFont.glyphHeight + 6;
                    drawRoundedBox(g, GameCanvas2.pictureBoard.offsetX - 6, GameCanvas2.pictureBoard.offsetY - 6,
                            fixedToInt(GameCanvas2.pictureBoard.width) + 12, GameCanvas2.pictureBoard.height + 12, 16777215, 16711680, 1,
                            labelWidth, labelHeight);
                    return;
                }

                // Layout 4's frame is drawn by paint instead, because it depends on whether the
                // board is running.
                if (layout != 4) {
                    if (GameCanvas2.gameMode == 4) {
                        String textAbove = null;
                        String textBelow = null;
                        if (GameCanvas2.stage == 1) {
                            textAbove = GameCanvas2.strings[117];
                            textBelow = GameCanvas2.strings[118];
                        } else if (GameCanvas2.stage == 2) {
                            textAbove = GameCanvas2.strings[119];
                            textBelow = GameCanvas2.strings[120];
                        } else if (GameCanvas2.stage == 4) {
                            textAbove = GameCanvas2.strings[121];
                            textBelow = GameCanvas2.strings[122];
                        }

                        String wrappedAbove = new String(monoFont.wrapText(textAbove, screenWidth - 12));
                        String wrappedBelow = new String(monoFont.wrapText(textBelow, screenWidth - 12));
                        int aboveHeight = monoFont.measureChars(wrappedAbove.toCharArray());
                        monoFont.drawString(g, wrappedAbove, screenWidth >> 1, GameCanvas2.pictureBoard.offsetY - 6 - aboveHeight, 17);
                        monoFont.drawString(g, wrappedBelow, screenWidth >> 1, GameCanvas2.pictureBoard.offsetY + GameCanvas2.pictureBoard.height + 6 + 2, 17);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        drawRoundedBox(g, GameCanvas2.pictureBoard.offsetX - 6, GameCanvas2.pictureBoard.offsetY - 6,
                                fixedToInt(GameCanvas2.pictureBoard.width) + 12, GameCanvas2.pictureBoard.height + 12, 16777215, 16711680, -1,
                                0, 0);
                        return;
                    }

                    // Any exception while drawing the badge tab is dropped.
                    try {
                        ImageSprite badge = (ImageSprite) GameCanvas2.imageCache.get("artist_guesser");
                        int labelWidth = bigFont.measureString(GameCanvas2.strings[25]) + badge.frameWidth + 24;
                        int labelHeight = badge.frameHeight;
                        drawRoundedBox(g, GameCanvas2.pictureBoard.offsetX - 6, GameCanvas2.pictureBoard.offsetY - 6,
                                fixedToInt(GameCanvas2.pictureBoard.width) + 12, GameCanvas2.pictureBoard.height + 12, 16777215, 16711680, 0,
                                labelWidth, labelHeight);
                        g.setClip(0, 0, screenWidth, canvasHeight);
                        badge.draw(g, GameCanvas2.pictureBoard.offsetX, GameCanvas2.pictureBoard.offsetY - (labelHeight >> 1), 2);
                        bigFont.drawString(g, GameCanvas2.strings[25], GameCanvas2.pictureBoard.offsetX + (badge.frameWidth << 1),
                                GameCanvas2.pictureBoard.offsetY - (labelHeight >> 1), 2);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Fills a box with a 1 px border and optionally a tab on one edge (-1 means none). The tab is
     * drawn first, the box over it, then a fill-coloured strip covers the border between them. The
     * tab is 2 * tabHeight + 2 tall and centred on the edge: tabHeight 20 gives 42 px, 21 of them
     * outside the box.
     */
    public static void drawRoundedBox(Graphics g, int x, int y, int width, int height, int fillColor, int borderColor, int tabPosition, int tabWidth, int tabHeight) {
        int tabX = 0;
        if (tabPosition != -1) {
            // tab positions: 0 top left, 1 top right, 2 bottom left, 3 bottom right
            int tabBoxHeight = (tabHeight << 1) + 2;
            tabX = tabPosition != 0 && tabPosition != 2 ? x + width - tabWidth : x;
            int tabY = (tabPosition != 0 && tabPosition != 1 ? y + height : y) - (tabBoxHeight >> 1);
            g.setColor(borderColor);
            g.fillRoundRect(tabX, tabY, tabWidth, tabBoxHeight, 12, 12);
            g.setColor(fillColor);
            g.fillRoundRect(tabX + 1, tabY + 1, tabWidth - 2, tabBoxHeight - 2, 12, 12);
        }

        g.setColor(borderColor);
        g.fillRoundRect(x, y, width, height, 12, 12);
        g.setColor(fillColor);
        g.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 12, 12);
        if (tabPosition != -1) {
            g.setColor(fillColor);
            int joinY;
            if (tabPosition != 0 && tabPosition != 1) {
                joinY = y + height;
            } else {
                joinY = y;
            }

            // The joining strip is 13 px tall, centred on the box edge and 1 px in from the tab
            // sides.
            g.fillRect(tabX + 1, joinY - 6, tabWidth - 2, 13);
        }
    }

    /**
     * Draws the soft-key band below the page. A label of a single space means no label on that
     * side. Each tab is at least 2/5 of the screen wide. Example with canvasHeight 320 and
     * screenHeight 300: barHeight 18, the right box at y 292, the left box at y 288, labels
     * centred at y 311.
     */
    public static void drawHintBar(Graphics g, TextFont font, String rightLabel, String leftLabel) {
        boolean hasLeft = !leftLabel.equals(" ");
        boolean hasRight = !rightLabel.equals(" ");
        int tabWidth = Math.max(Math.max(font.measureString(leftLabel), font.measureString(rightLabel)) + 5, screenWidth * 2 / 5);
        int barHeight = canvasHeight - screenHeight - 2;
        g.setClip(0, screenHeight, screenWidth, canvasHeight);
        g.setColor(0);
        g.fillRect(0, screenHeight, screenWidth, canvasHeight);
        int fillColor = 14611678;
        int borderColor = 6391113;
        // The right box is drawn first and 4 px lower, so the left box overlaps it. The left box
        // is always drawn; its tab only when a left label exists.
        if (hasRight) {
            drawRoundedBox(g, 0, canvasHeight - (barHeight << 1) + 8, screenWidth - 1, barHeight - 1, fillColor, borderColor, 3, tabWidth, barHeight - 8);
        }

        int leftTab = 2;
        if (!hasLeft) {
            leftTab = -1;
        }

        drawRoundedBox(g, 0, canvasHeight - (barHeight << 1) + 4, screenWidth - 1, barHeight - 1, fillColor, borderColor, leftTab, tabWidth, barHeight - 4);
        font.drawText(g, leftLabel, tabWidth >> 1, canvasHeight - (barHeight >> 1), 3);
        font.drawText(g, rightLabel, screenWidth - (tabWidth >> 1), canvasHeight - (barHeight >> 1), 3);
    }

    /**
     * Converts 8.8 fixed point to whole pixels; the arithmetic shift rounds towards negative
     * infinity, so 75936 gives 296.
     */
    private static int fixedToInt(int value) {
        return value >> 8;
    }

    /**
     * Converts whole pixels to 8.8 fixed point: 192 gives 49152.
     */
    private static int intToFixed(int value) {
        return value << 8;
    }
}
