import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The about page fills in the MIDlet-Version from the JAD. */
public class AboutTest extends GameHarness {
    @Test
    public void showsTheVersion() {
        toMainMenu();
        // The about page is the eighth main-menu row, counting from zero.
        choose(7);
        assertEquals("About", screen.currentItem.title);
        assertEquals("Version 1.0.0", screen.currentItem.labels[0]);
    }
}
