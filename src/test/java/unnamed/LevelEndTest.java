package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import application.WagonsMIDlet;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Level end (StateCongratulations), level select and the world map, as the menus lead there. */
public class LevelEndTest {

    static final int ICON = 0x30A030, BACKGROUND = 0x182858, BLOCKED = 0xC82020;

    GameLevel level;

    @Before
    public void startGame() throws Exception {
        MainMenuState2.returnedFromGame = false;
        Emulator.start();
        Emulator.frames(1);
        // no sound
        Emulator.press(-7);
        level = GameLevel.getInstance();
    }

    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    /** Rides from the checkpoint before the exit, as a savepoint there would, until the result shows. */
    void finishLevel() {
        int exit = 0;
        while (level.checkpoints[exit].behaviour != GameLevel.finishTrack) {
            exit++;
        }
        for (short i = 0; i < level.checkpointCount; i++) {
            if (level.checkpoints[i].linkA == exit) {
                GameLevel.startCheckpoint = i;
            }
        }
        level.savedTicks = 100;
        level.savedScore = 3;
        level.reset();
        BaseScreen game = Emulator.context.current;
        for (int t = 0; t < 60000 && !level.victory; t += 50) {
            game.update(50);
        }
        assertTrue(level.victory);
        // the fade
        for (int t = 0; t < 3000; t += 50) {
            game.update(50);
        }
        Emulator.frames(1);
    }

    @Test
    public void finishingLevel1ShowsTheResultAndLeadsToLevel2() throws Exception {
        // main menu -> new game -> level 1 -> tutorial offer -> no -> world map -> level 1
        Emulator.press(-5);
        assertEquals("StateSelectLevel", Emulator.screen());
        assertArrayEquals(new byte[] {10, 0, 0}, record("LifeAndScore"));
        Emulator.press(-5);
        assertEquals("StatePlayTutorial", Emulator.screen());
        Emulator.press(-7);
        assertEquals("StateWorldMap", Emulator.screen());
        Emulator.press(-5);
        Emulator.frames(3);
        assertEquals("StateGame", Emulator.screen());
        assertEquals("1", level.levelData.levelName);

        finishLevel();
        assertEquals("StateCongratulations", Emulator.screen());
        int score = level.scoreValue * 10 + level.minutes * 60 + level.seconds;
        assertTrue(score > 90);
        assertEquals(score, WagonsMIDlet.totalScore);
        assertEquals(2, LevelSelectState.currentLevel);
        assertArrayEquals(new byte[] {2}, record("LevelsCompleted"));
        assertArrayEquals(new byte[] {10, (byte) score, (byte) (score >> 8)}, record("LifeAndScore"));
        // the bars open on a 176x220 screen; both soft keys show after a level
        Emulator.context.current.update(800);
        Emulator.frames(1);
        assertEquals(ICON, Emulator.pixel(10, 210));
        assertEquals(ICON, Emulator.pixel(165, 210));
        assertEquals(BACKGROUND, Emulator.pixel(88, 216));

        Emulator.press(-5);
        assertEquals("StateLoading", Emulator.screen());
        Emulator.frames(3);
        assertEquals("2", level.levelData.levelName);

        // back to the menu once the fade is open; a new game warns, and level select offers 2 but not 3
        Emulator.context.current.update(1000);
        Emulator.press(-7);
        assertTrue(MainMenuState2.returnedFromGame);
        Emulator.press(-2);
        Emulator.press(-5);
        assertEquals("StateRestart", Emulator.screen());
        Emulator.press(-5);
        assertEquals("StateSelectLevel", Emulator.screen());
        // level 2's colour behind its thumbnail
        assertEquals(0x7586A0, Emulator.pixel(88, 95));
        Emulator.press(-4);
        assertEquals(3, LevelSelectState.currentLevel);
        assertEquals(BLOCKED, Emulator.pixel(88, 95));
        Emulator.press(-5);
        assertEquals("StateSelectLevel", Emulator.screen());
        Emulator.press(-3);
        Emulator.press(-5);
        assertEquals("StateLoading", Emulator.screen());
        Emulator.frames(3);
        assertEquals("2", level.levelData.levelName);
        // the progress is read back on the next start
        WagonsMIDlet.levelsComplete = 1;
        Emulator.restart();
        assertEquals(2, WagonsMIDlet.levelsComplete);
    }

    @Test
    public void levelsOneFiveAndNineOpenTheWorldMapOfTheirEpisode() {
        int[] cross = {50, 68, 150, 98, 50, 168};
        for (int episode = 0; episode < 3; episode++) {
            LevelSelectState.currentLevel = 4 * episode;
            Emulator.show("StateCongratulations", episode == 0 ? "Level" : "Boss");
            Emulator.press(-5);
            assertEquals("StateWorldMap", Emulator.screen());
            // the bars open and the cross blinks off and on again
            Emulator.context.current.update(400);
            Emulator.context.current.update(400);
            Emulator.frames(1);
            assertEquals(0xD02020, Emulator.pixel(cross[2 * episode], cross[2 * episode + 1]));
            Emulator.press(-5);
            assertEquals("StateLoading", Emulator.screen());
            Emulator.frames(3);
            assertEquals(String.valueOf(4 * episode + 1), level.levelData.levelName);
        }
        // a boss below level 12 grants a life
        assertEquals(12, WagonsMIDlet.lifeCount);
        Emulator.show("StateWorldMap", null);
        Emulator.press(-6);
        assertEquals("StateSelectLevel", Emulator.screen());
    }

    @Test
    public void bossOfTheLastLevelCompletesTheGame() {
        LevelSelectState.currentLevel = 12;
        WagonsMIDlet.totalScore = 100;
        Emulator.show("StateCongratulations", "Boss");
        assertEquals(12, LevelSelectState.currentLevel);
        assertFalse(MainMenuState2.returnedFromGame);
        // no continue icon, and the score is too low for the table
        Emulator.context.current.update(800);
        Emulator.frames(1);
        assertEquals(BACKGROUND, Emulator.pixel(165, 210));
        Emulator.press(-5);
        assertEquals("StateHighScores", Emulator.screen());
        assertEquals(9, WagonsMIDlet.lifeCount);
        assertEquals(0, WagonsMIDlet.totalScore);
    }

    /** Game over with this total; returns the slot the name goes to, or -1 for the table. */
    int gameOver(int total) {
        WagonsMIDlet.highscoresPoints = new int[] {1000, 800, 600, 400, 200};
        WagonsMIDlet.highscoresNicknames = new String[] {"a", "b", "c", "d", "e"};
        WagonsMIDlet.totalScore = total;
        level.scoreValue = 0;
        level.minutes = 0;
        level.seconds = 0;
        Emulator.show("StateCongratulations", "GameOver");
        // the right soft key does nothing after game over
        Emulator.press(-7);
        assertEquals("StateCongratulations", Emulator.screen());
        Emulator.press(-5);
        if ("StateHighScores".equals(Emulator.screen())) {
            return -1;
        }
        assertEquals("StateEnterName", Emulator.screen());
        // confirming the untouched name writes blanks into the slot
        Emulator.press(-7);
        return Arrays.asList(WagonsMIDlet.highscoresNicknames).indexOf("      ");
    }

    @Test
    public void aScoreGoesAboveEqualScoresAndPushesTheLastOneOut() {
        assertEquals(2, gameOver(600));
        assertEquals("[1000, 800, 600, 600, 400]", Arrays.toString(WagonsMIDlet.highscoresPoints));
        assertEquals("[a, b,       , c, d]", Arrays.toString(WagonsMIDlet.highscoresNicknames));
        assertEquals(4, gameOver(200));
        assertEquals("[1000, 800, 600, 400, 200]", Arrays.toString(WagonsMIDlet.highscoresPoints));
        assertEquals("[a, b, c, d,       ]", Arrays.toString(WagonsMIDlet.highscoresNicknames));
        assertEquals(0, gameOver(5000));
        assertEquals("[5000, 1000, 800, 600, 400]", Arrays.toString(WagonsMIDlet.highscoresPoints));
    }

    @Test
    public void aScoreBelowTheLastPlaceLeavesTheTable() {
        assertEquals(-1, gameOver(199));
        assertEquals("[1000, 800, 600, 400, 200]", Arrays.toString(WagonsMIDlet.highscoresPoints));
        assertEquals(9, WagonsMIDlet.lifeCount);
    }
}
