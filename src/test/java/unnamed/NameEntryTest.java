/*
 * Plays from the menus into a game, forces the last life to run out, and follows game over into
 * name entry. It checks the summed score, the highscore table in memory and in both record stores,
 * and that a restart reads the name and the table back. Up and down change the letter under the
 * cursor and right moves the cursor on. A second test shows that a PlayerName store without its
 * record still works and gets the entered name written to it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import application.WagonsMIDlet;
import application.records.RMSHighscores;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Game over, name entry (StateEnterName) and the table, kept over a restart of the MIDlet. */
public class NameEntryTest {

    /**
     * Colours sampled at the bottom corners of the game-over screen: the icon at the left, and
     * background where a continue key would be drawn.
     */
    static final int ICON = 0x30A030, BACKGROUND = 0x182858;

    /** One letter step up or down: the key held during a frame, then the repeat delay. */
    static void step(int key) {
        Emulator.press(key);
        // The update goes straight to the current screen, outside the emulator's frame loop.
        Emulator.context.current.update(300);
    }

    @Test
    public void losingAllLivesAsksForANameAndShowsItInTheTableAfterARestart() throws Exception {
        // Static flag cleared so an earlier test's return from a game does not change the main
        // menu.
        MainMenuState2.returnedFromGame = false;
        Emulator.start();
        Emulator.frames(1);
        // Answers no to sound, then keys through the menu and level selection into a game. Three
        // frames let the loading screen paint, load and hand over.
        Emulator.press(-7);
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.press(-7);
        Emulator.press(-5);
        Emulator.frames(3);
        assertEquals("StateGame", Emulator.screen());
        // the last life runs out of time, with 450 points from earlier levels
        GameLevel level = GameLevel.getInstance();
        // One life left and 450 points banked, with the clock at zero so the level ends on time.
        WagonsMIDlet.lifeCount = 1;
        WagonsMIDlet.totalScore = 450;
        level.minutes = 0;
        level.seconds = 0;
        // Six seconds of 50 ms updates let the death run its course. The next frame then shows the
        // congratulations screen.
        for (int t = 0; t < 6000; t += 50) {
            Emulator.context.current.update(50);
        }
        Emulator.frames(1);
        assertEquals("StateCongratulations", Emulator.screen());
        assertEquals(0, WagonsMIDlet.lifeCount);
        // The total adds the level's score value times ten and the seconds left on the clock to
        // the banked 450. For example, scoreValue 3 with 0:00 left gives 450 + 30 = 480.
        int points = 450 + level.scoreValue * 10 + level.minutes * 60 + level.seconds;
        assertEquals(points, WagonsMIDlet.totalScore);
        // 800 ms more passes before the screen's keys are sampled.
        Emulator.context.current.update(800);
        Emulator.frames(1);
        // game over: no continue key
        assertEquals(ICON, Emulator.pixel(10, 210));
        assertEquals(BACKGROUND, Emulator.pixel(165, 210));
        // Select leads to name entry, by which point the score is back to 0 and the lives to 9.
        // The points variable keeps the value to look for in the table.
        Emulator.press(-5);
        assertEquals("StateEnterName", Emulator.screen());
        assertEquals(0, WagonsMIDlet.totalScore);
        assertEquals(9, WagonsMIDlet.lifeCount);

        // "------": up to 'a', right, up twice to 'b', right, down to 'z'; the rest stays blank
        step(-1);
        step(-4);
        step(-1);
        step(-1);
        step(-4);
        step(-2);
        // -7 confirms the name, pads it with spaces to six characters, places it in the table and
        // opens the highscores.
        Emulator.press(-7);
        assertEquals("StateHighScores", Emulator.screen());
        // Against the defaults 1000, 800, 600, 400, 200 the new score ranks fourth. The old 400
        // moves to fifth and 200 drops out.
        assertEquals("abz   ", WagonsMIDlet.highscoresNicknames[3]);
        assertEquals(points, WagonsMIDlet.highscoresPoints[3]);
        assertEquals(400, WagonsMIDlet.highscoresPoints[4]);
        RMSHighscores stored = (RMSHighscores) RecordStorage.load("Highscores", RMSHighscores.class).elementAt(0);
        assertEquals("abz   ", stored.nicknames[3]);
        assertEquals(points, stored.points[3]);
        // The name is also kept on its own in the PlayerName store, as a UTF string in record 1.
        RecordStore names = RecordStore.openRecordStore("PlayerName", false);
        assertEquals("abz   ", new DataInputStream(new ByteArrayInputStream(names.getRecord(1))).readUTF());
        names.closeRecordStore();

        // after a restart the table and the name are read back
        WagonsMIDlet.highscoresNicknames = new String[5];
        Emulator.restart();
        assertEquals("abz   ", WagonsMIDlet.highscoresNicknames[3]);
        Emulator.frames(1);
        Emulator.press(-7);
        Emulator.show("StateEnterName", new Integer(0));
        // Entry starts from the saved name, so one step up on the first letter turns abz into bbz.
        step(-1);
        Emulator.press(-7);
        assertEquals("bbz   ", WagonsMIDlet.highscoresNicknames[0]);
    }

    @Test
    public void aNameStoreWithoutItsRecordStartsFromDashesAndIsWrittenAgain() throws Exception {
        Emulator.start();
        // An empty PlayerName store exists before the restart, so the MIDlet finds the store but
        // no record 1.
        RecordStorage.create("PlayerName");
        Emulator.restart();
        Emulator.frames(1);
        Emulator.press(-7);
        Emulator.show("StateEnterName", new Integer(0));
        step(-1);
        Emulator.press(-7);
        // Entry starts from dashes. One step up turns the first dash into a, and the untouched
        // dashes are saved as spaces.
        assertEquals("a     ", WagonsMIDlet.highscoresNicknames[0]);
        RecordStore names = RecordStore.openRecordStore("PlayerName", false);
        // Record 1 is written into the store that had none.
        assertEquals("a     ", new DataInputStream(new ByteArrayInputStream(names.getRecord(1))).readUTF());
        names.closeRecordStore();
    }
}
