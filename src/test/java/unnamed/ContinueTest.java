/*
 * Drives the real WagonsMIDlet through Emulator key presses and frames to check three things.
 * Quitting mid-level writes a saved game that Continue restores after a fresh MIDlet start. Going
 * through level select or playing the tutorial leaves no saved game. A new game shows the
 * StateRestart warning first. Record stores live in memory: Emulator.start empties them, but
 * Emulator.restart keeps them, which is what lets a save outlive a restart. The ride helpers move
 * time forward by calling the current screen's update directly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import application.WagonsMIDlet;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Saving a level on quit, continue from the main menu, and the restart warning (StateRestart). */
public class ContinueTest {

    /**
     * Set by playLevel1; the first test compares it with the instance that Continue builds to
     * prove the level was rebuilt from storage.
     */
    GameLevel level;

    @Before
    public void startGame() throws Exception {
        // These static flags outlive a test in the same JVM, so they are reset before each start.
        MainMenuState2.returnedFromGame = false;
        GameplayState.replayActive = false;
        // A fresh MIDlet over empty stores; one frame carries out its queued first switch, and -7
        // then leaves the first screen for the main menu.
        Emulator.start();
        Emulator.frames(1);
        Emulator.press(-7);
    }

    /** New game from the main menu: level select, tutorial offer declined, world map, level 1. */
    void playLevel1() {
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.press(-7);
        Emulator.press(-5);
        // Three frames take StateLoading over to StateGame; the assertion fails if loading needs
        // more.
        Emulator.frames(3);
        assertEquals("StateGame", Emulator.screen());
        level = GameLevel.getInstance();
        // 5000 ms is 100 updates of 50 ms each.
        ride(5000);
    }

    /**
     * Runs no frame, so nothing is painted and a pending changeState is not carried out. ms=50
     * gives one update, and a value that is not a multiple of 50 rounds up, e.g. 60 gives two.
     */
    void ride(int ms) {
        for (int t = 0; t < ms; t += 50) {
            Emulator.context.current.update(50);
        }
    }

    /**
     * The store must already exist (createIfNecessary is false), so a missing store throws instead
     * of returning null.
     */
    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    @Test
    public void quittingMidLevelSavesItAndContinueResumesItAfterARestart() throws Exception {
        // The loop ends only once a life has gone (lifeCount has left its starting 10) and the
        // wagon is no longer dead.
        playLevel1();
        // no roll at the broken rails costs a life; the ride goes on from the start
        while (WagonsMIDlet.lifeCount == 10 || level.dead) {
            ride(50);
        }
        ride(5000);
        byte lives = WagonsMIDlet.lifeCount;
        int near = level.nearCheckpoint.position.x;
        int time = level.minutes * 60 + level.seconds;
        int millis = level.millisLeft;
        byte diamonds = level.scoreValue;
        assertTrue(diamonds > 0);
        // One flag per object slot; a null slot counts as not removed, on both sides of the
        // comparison below.
        boolean[] removed = new boolean[level.gameObjectCount];
        for (int i = 0; i < removed.length; i++) {
            removed[i] = level.gameObjects[i] != null && level.gameObjects[i].removed;
        }

        // -7 leaves the ride and -7 again reaches the exit question; -6 then quits, which writes
        // LastLevel as the single byte 1.
        Emulator.press(-7);
        Emulator.press(-7);
        assertEquals("StateExitGame", Emulator.screen());
        Emulator.press(-6);
        assertArrayEquals(new byte[] {1}, record("LastLevel"));

        // a new start: nothing of the level is left in memory
        Field instance = GameLevel.class.getDeclaredField("instance");
        // With the static instance cleared, the level after the restart can only come from the
        // saved game.
        instance.setAccessible(true);
        instance.set(null, null);
        // Wrong values on purpose: the asserts below show the restart reads them back from
        // storage, e.g. currentLevel 7 returns to 1.
        LevelSelectState.currentLevel = 7;
        WagonsMIDlet.lifeCount = 3;
        WagonsMIDlet.totalScore = 500;
        Emulator.restart();
        assertEquals(1, LevelSelectState.currentLevel);
        Emulator.frames(1);
        Emulator.press(-7);
        assertTrue(MainMenuState2.canContinue);
        Emulator.press(-5);
        assertEquals("StateLoading", Emulator.screen());
        Emulator.frames(3);
        assertEquals("StateGame", Emulator.screen());
        GameLevel saved = GameLevel.getInstance();
        assertNotSame(level, saved);
        assertEquals("1", saved.levelData.levelName);
        assertEquals(near, saved.nearCheckpoint.position.x);
        assertEquals(time, saved.minutes * 60 + saved.seconds);
        assertEquals(millis, saved.millisLeft);
        assertEquals(diamonds, saved.scoreValue);
        for (int i = 0; i < removed.length; i++) {
            assertEquals(removed[i], saved.gameObjects[i] != null && saved.gameObjects[i].removed);
        }
        assertEquals(lives, WagonsMIDlet.lifeCount);
        // totalScore comes back as 0, not the 500 set above, and canContinue clears once the saved
        // game is taken up.
        assertEquals(0, WagonsMIDlet.totalScore);
        assertFalse(MainMenuState2.canContinue);
    }

    @Test
    public void aGameGivenUpThroughLevelSelectIsNotSavedOnQuit() throws Exception {
        playLevel1();
        Emulator.press(-7);
        // play, yes: level select, where the player looks at level 7 and goes back, then quits
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.press(-5);
        assertEquals("StateSelectLevel", Emulator.screen());
        // Six presses of -4 step the selection from level 1 to 7.
        for (int i = 1; i < 7; i++) {
            Emulator.press(-4);
        }
        Emulator.press(-7);
        Emulator.press(-7);
        assertEquals("StateExitGame", Emulator.screen());
        Emulator.press(-6);
        // Passing through level select dropped the saved game, so the quit wrote no Game store and
        // Continue is not offered after the restart.
        assertFalse(RecordStorage.exists("Game"));
        Emulator.restart();
        Emulator.frames(1);
        Emulator.press(-7);
        assertFalse(MainMenuState2.canContinue);
    }

    @Test
    public void theRightSoftKeyLeavesALevelThatContinueGoesBackTo() {
        playLevel1();
        int time = level.minutes * 60 + level.seconds;
        Link near = level.nearCheckpoint;
        Emulator.press(-7);
        assertEquals("StateMainMenu", Emulator.screen());
        Emulator.press(-5);
        assertEquals("StateGame", Emulator.screen());
        // The same Link object and the same clock mean the ride was left and resumed in place, not
        // reloaded.
        assertSame(near, level.nearCheckpoint);
        assertEquals(time, level.minutes * 60 + level.seconds);
    }

    @Test
    public void aNewGameWarnsThatTheGameInProgressIsLost() throws Exception {
        playLevel1();
        Emulator.press(-7);
        // onCleanup followed by restart over the same stores leaves a saved game, which
        // canContinue reports.
        Emulator.midlet.onCleanup();
        Emulator.restart();
        Emulator.frames(1);
        Emulator.press(-7);
        assertTrue(MainMenuState2.canContinue);
        // play: warning; back: main menu
        Emulator.press(-2);
        Emulator.press(-5);
        assertEquals("StateRestart", Emulator.screen());
        Emulator.press(-7);
        assertEquals("StateMainMenu", Emulator.screen());
        // help, tutorial: warning; yes: the tutorial
        Emulator.show("StateHelpMenu", null);
        Emulator.press(-5);
        assertEquals("StateRestart", Emulator.screen());
        Emulator.press(-5);
        Emulator.frames(3);
        assertEquals("0", level.levelData.levelName);
        // play, yes: level select, which drops the saved game
        Emulator.show("StateRestart", null);
        Emulator.press(-5);
        assertEquals("StateSelectLevel", Emulator.screen());
        assertFalse(RecordStorage.exists("Game"));
        assertFalse(MainMenuState2.canContinue);
    }

    @Test
    public void theFirstGameOffersTheTutorialBeforeLevel1() {
        // On a first game the level select leads to the tutorial offer, and -5 accepts it.
        Emulator.press(-5);
        Emulator.press(-5);
        assertEquals("StatePlayTutorial", Emulator.screen());
        Emulator.press(-5);
        Emulator.frames(3);
        assertTrue(GameplayState.replayActive);
        assertEquals("0", GameLevel.getInstance().levelData.levelName);
        // quitting the tutorial keeps no saved game
        Emulator.midlet.onCleanup();
        assertFalse(RecordStorage.exists("Game"));
    }
}
