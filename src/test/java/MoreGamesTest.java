import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** With MoreGames_Impl "static" the ninth main item opens an information page. */
public class MoreGamesTest extends GameHarness {
    @Test
    public void staticModeShowsTheInformationPage() {
        toMainMenu();
        // Runs with the JAD named after this class, where the main menu gains a ninth row.
        assertEquals(9, screen.mainMenu.labels.length);
        assertEquals("More Games", screen.mainMenu.labels[8]);
        choose(8);
        assertEquals("More Games", screen.currentItem.title);
        assertEquals(GameCanvas2.strings[42], screen.currentItem.labels[0].replace('~', ' '));
    }
}
