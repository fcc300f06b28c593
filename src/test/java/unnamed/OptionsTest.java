/*
 * Checks the options screen, reached as the third main-menu item. It covers toggling sound and
 * vibration, cycling the volume, and both answers to the clear-scores prompt, plus
 * RecordStorage.save overwriting the stored table. Button labels are read by reflection from the
 * menu field of the current OptionsState. Persistence is checked by restarting the emulator and
 * reading the static arrays WagonsMIDlet fills from the Highscores store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import application.WagonsMIDlet;
import application.records.RMSHighscores;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The options screen, opened from the main menu, and clearing the highscores. */
public class OptionsTest {

    @Before
    public void openOptions() throws Exception {
        MainMenuState2.returnedFromGame = false;
        Emulator.start();
        Emulator.frames(1);
        // Answers no to sound, then two presses of down from the top reach the options item.
        Emulator.press(-7);
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-5);
        assertEquals("StateOptions", Emulator.screen());
    }

    @Test
    public void soundTogglesTheMenuMusicAndItsLabel() throws Exception {
        // The first button toggles sound from the off state left by the prompt. Its label ends in
        // O when on and X when off, and -6 toggles it back.
        Emulator.press(-5);
        assertTrue(WagonsMIDlet.soundEnabled);
        assertEquals(1, MusicPlayer.isPlaying());
        assertEquals("sound O", label(0));
        Emulator.press(-6);
        assertTrue(!WagonsMIDlet.soundEnabled);
        assertEquals(0, MusicPlayer.isPlaying());
        assertEquals("sound X", label(0));
        Emulator.press(-2);
        Emulator.press(-2);
        // vibraEnabled is set directly, so the select on the third button turns it off and shows
        // X.
        WagonsMIDlet.vibraEnabled = true;
        Emulator.press(-5);
        assertEquals("vibra X", label(2));
        Emulator.press(-7);
        assertEquals("StateMainMenu", Emulator.screen());
    }

    @Test
    public void volumeCyclesFromZeroToFive() throws Exception {
        Emulator.press(-2);
        // Volume is set to 4 just before the press, so select steps it to 5 and the next press
        // wraps it to 0, keeping the range 0..5.
        WagonsMIDlet.soundVolume = 4;
        Emulator.press(-5);
        assertEquals(5, WagonsMIDlet.soundVolume);
        assertEquals("volume 5", label(1));
        Emulator.press(-5);
        assertEquals(0, WagonsMIDlet.soundVolume);
    }

    @Test
    public void clearScoresYesResetsAndSavesTheTable() throws Exception {
        // Only the in-memory record changes here. Yes on the prompt must reset it and also save
        // the defaults, which the restart reads back.
        WagonsMIDlet.highscoresRecord.nicknames[0] = "ann";
        WagonsMIDlet.highscoresRecord.points[0] = 5000;
        openClearScores();
        Emulator.press(-6);
        assertEquals("StateHighScores", Emulator.screen());
        Emulator.restart();
        assertEquals("player", WagonsMIDlet.highscoresNicknames[0]);
        assertEquals("[1000, 800, 600, 400, 200]", Arrays.toString(WagonsMIDlet.highscoresPoints));
    }

    @Test
    public void clearScoresNoReturnsToOptions() throws Exception {
        WagonsMIDlet.highscoresRecord.points[0] = 5000;
        // Saved to the store first, so the restart after answering no still finds 5000.
        RecordStorage.save("Highscores", WagonsMIDlet.highscoresRecord);
        openClearScores();
        Emulator.press(-7);
        assertEquals("StateOptions", Emulator.screen());
        Emulator.restart();
        assertEquals(5000, WagonsMIDlet.highscoresPoints[0]);
    }

    @Test
    public void aSavedTableReplacesTheStoredOne() throws Exception {
        RecordStorage.save("Highscores", new RMSHighscores(new String[] {"a"}, new int[] {1}));
        RecordStorage.save("Highscores", new RMSHighscores(new String[] {"b", "c"}, new int[] {3, 2}));
        Vector records = RecordStorage.load("Highscores", RMSHighscores.class);
        // A single record remains, so each save replaces the stored table instead of adding one.
        assertEquals(1, records.size());
        RMSHighscores table = (RMSHighscores) records.elementAt(0);
        assertEquals("[b, c]", Arrays.toString(table.nicknames));
        assertEquals("[3, 2]", Arrays.toString(table.points));
    }

    private static void openClearScores() {
        // Up from the first options item wraps to the last one, clear scores.
        Emulator.press(-1);
        Emulator.press(-5);
        assertEquals("StateResetHighScores", Emulator.screen());
    }

    /** The text the options screen shows on its button with the given id. */
    private static String label(int id) throws Exception {
        // The field is read by reflection from the current screen, which must be an OptionsState
        // for the cast and the field lookup to work.
        Field field = OptionsState.class.getDeclaredField("menu");
        field.setAccessible(true);
        return ((MenuScreen) field.get(Emulator.context.current)).getItem(id).text.toString();
    }
}
