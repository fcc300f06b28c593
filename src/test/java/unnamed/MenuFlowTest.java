/*
 * Drives the MIDlet's menus through Emulator by pressing key codes, then checks which screen is
 * current, the sound and music flags, sample pixels and the stored highscore table. Each test
 * starts from a fresh emulator one frame in, with the sound prompt showing. There -6 answers yes
 * and -7 answers no, and either answer leads to the main menu. Tests that skip the path through
 * the keys jump straight to a screen with Emulator.show, passing that screen's argument.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import application.WagonsMIDlet;
import application.records.RMSHighscores;

import org.junit.Before;
import org.junit.Test;

/** The menu side as WagonsMIDlet joins it, driven by keys. */
public class MenuFlowTest {

    /**
     * Colour of the menu background. A sampled pixel equal to it means nothing is drawn there, or
     * the row is not focused.
     */
    static final int BACKGROUND = 0x182858;
    /**
     * Colour a focused row is drawn in.
     */
    static final int HIGHLIGHTED = 0xFFD020;

    @Before
    public void startGame() throws Exception {
        // The flag is static and other tests set it when they leave a game, so it is cleared
        // before the start so that no earlier value shapes the main menu.
        MainMenuState2.returnedFromGame = false;
        Emulator.start();
        // One frame lets the sound prompt become current before any key is sent.
        Emulator.frames(1);
    }

    @Test
    public void soundPromptYesTurnsTheMenuMusicOn() {
        assertEquals("StateSoundPrompt", Emulator.screen());
        Emulator.press(-6);
        assertEquals("StateMainMenu", Emulator.screen());
        assertTrue(WagonsMIDlet.soundEnabled);
        // isPlaying reports an int, 1 while the menu music runs and 0 when it does not.
        assertEquals(1, MusicPlayer.isPlaying());
    }

    @Test
    public void soundPromptNoLeavesItOff() {
        Emulator.press(-7);
        assertEquals("StateMainMenu", Emulator.screen());
        assertTrue(!WagonsMIDlet.soundEnabled);
        assertEquals(0, MusicPlayer.isPlaying());
    }

    @Test
    public void mainMenuItemsOpenTheirScreens() {
        Emulator.press(-7);
        // Item i is reached with i presses of down from the top, so the list follows the menu
        // order. Each return with -7 puts the focus back on the first item. The sixth entry needs
        // five presses and opens level selection again, so down wraps from the last item to the
        // first.
        String[] screens = {"StateSelectLevel", "StateHighScores", "StateOptions", "StateHelpMenu", "StateCredits",
            "StateSelectLevel"};
        for (int i = 0; i < screens.length; i++) {
            for (int down = 0; down < i; down++) {
                Emulator.press(-2);
            }
            Emulator.press(-5);
            assertEquals(screens[i], Emulator.screen());
            // -7 backs out of each of these screens to the main menu.
            Emulator.press(-7);
            assertEquals("StateMainMenu", Emulator.screen());
        }
        // Up from the first item wraps to the last one, credits.
        Emulator.press(-1);
        Emulator.press(-5);
        assertEquals("StateCredits", Emulator.screen());
    }

    @Test
    public void continueIsListedAfterLeavingAGame() {
        // Answering no reaches a menu without continue, so the sampled point on row 1 is plain
        // background.
        Emulator.press(-7);
        // Row 1 of the main menu holds continue, focused as the first item.
        assertEquals(BACKGROUND, Emulator.pixel(88, 39));
        // Showing the main menu with TRUE as its argument lists continue, so the same pixel now
        // shows the highlight.
        Emulator.show("StateMainMenu", Boolean.TRUE);
        assertEquals(HIGHLIGHTED, Emulator.pixel(88, 39));
    }

    @Test
    public void helpOpensStoryControlsAndTutorial() {
        Emulator.show("StateHelpMenu", null);
        Emulator.press(-2);
        Emulator.press(-5);
        assertEquals("StateHelpStory", Emulator.screen());
        Emulator.press(-7);
        assertEquals("StateHelpMenu", Emulator.screen());
        Emulator.press(-2);
        // -6 also opens the focused help item, not only -5.
        Emulator.press(-6);
        assertEquals("StateHelpControls", Emulator.screen());
        Emulator.press(-7);
        Emulator.press(-2);
        Emulator.press(-5);
        // The third help item starts the tutorial, which goes through the loading screen.
        assertEquals("StateLoading", Emulator.screen());
    }

    @Test
    public void creditsScrollWithUpAndDownAndGoBackOrEndTheMidlet() {
        Emulator.show("StateCredits", null);
        // Colour of the credits text.
        int text = 0xC8C8C8;
        // The first line is text and the second one blank.
        assertEquals(text, Emulator.pixel(20, 50));
        // One press of down scrolls the credits by a line, so the sampled point now falls on the
        // blank second line.
        Emulator.press(-2);
        assertEquals(BACKGROUND, Emulator.pixel(20, 50));
        // Two presses of up after one down bring the text back to the same point, so scrolling up
        // stops at the first line.
        Emulator.press(-1);
        Emulator.press(-1);
        assertEquals(text, Emulator.pixel(20, 50));
        Emulator.press(-7);
        assertEquals("StateMainMenu", Emulator.screen());
        Emulator.show("StateCredits", null);
        // -6 on the credits ends the MIDlet, after which no screen is current.
        Emulator.press(-6);
        assertNull(Emulator.screen());
    }

    @Test
    public void highscoresAreSavedOnAFirstRunAndReadAfterwards() throws Exception {
        // Opening the table on a first run writes the default table into the Highscores store.
        // load returns a Vector of records.
        Emulator.show("StateHighScores", null);
        assertEquals("StateHighScores", Emulator.screen());
        RMSHighscores stored = (RMSHighscores) RecordStorage.load("Highscores", RMSHighscores.class).elementAt(0);
        assertEquals("[player, player, player, player, player]", java.util.Arrays.toString(stored.nicknames));
        assertEquals("[1000, 800, 600, 400, 200]", java.util.Arrays.toString(stored.points));

        // A two-entry table saved directly is read back into WagonsMIDlet's static arrays by the
        // restart.
        RecordStorage.save("Highscores", new RMSHighscores(new String[] {"ann", "bob"}, new int[] {50, 40}));
        Emulator.restart();
        assertEquals("ann", WagonsMIDlet.highscoresNicknames[0]);
        assertEquals(40, WagonsMIDlet.highscoresPoints[1]);
    }

    @Test
    public void quitAsksAndYesEndsTheMidlet() {
        // The first -7 answers the sound prompt and the second asks to quit from the main menu.
        Emulator.press(-7);
        Emulator.press(-7);
        assertEquals("StateExitGame", Emulator.screen());
        // -7 on the quit prompt means no and returns to the menu, and -6 means yes and ends the
        // MIDlet.
        Emulator.press(-7);
        assertEquals("StateMainMenu", Emulator.screen());
        Emulator.press(-7);
        Emulator.press(-6);
        assertNull(Emulator.screen());
    }
}
