/*
 * Loads shipped levels through StateLoading into GameplayState and rides them in 50 ms steps, each
 * polling keys and then updating the current screen. Emulator.hold and release keep a key down
 * across steps. Helpers find checkpoints by behaviour and ride until one becomes current or is
 * left. Another helper restarts the level two checkpoints before a given one by setting
 * GameLevel.startCheckpoint and calling reset. The tests then check speed, track side, forks,
 * deadly sections, savepoints, the timer, lives and the tutorial replay.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import application.WagonsMIDlet;

import org.junit.Before;
import org.junit.Test;

/**
 * Rides the shipped levels through StateLoading and GameplayState ("StateGame"), with GameplayState
 * driven in fixed 50 ms updates and keys held as the device reports them.
 */
public class RideTest {

    /**
     * Device key codes for the four directions.
     */
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2;

    GameLevel level;

    @Before
    public void startGame() throws Exception {
        MainMenuState2.returnedFromGame = false;
        // Static flags are reset so a pause or a menu return in an earlier test does not carry
        // over.
        WagonsMIDlet.gamePaused = false;
        Emulator.start();
        Emulator.frames(1);
    }

    /** StateLoading paints once, loads on the next update, then the ride starts. */
    void load(String name) {
        // "RMS" selects level 1 and other names are parsed as numbers. Ten lives give each test a
        // known count to subtract from.
        LevelSelectState.currentLevel = "RMS".equals(name) ? 1 : Integer.parseInt(name);
        WagonsMIDlet.lifeCount = 10;
        Emulator.show("StateLoading", name);
        Emulator.frames(3);
        assertEquals("StateGame", Emulator.screen());
        // The shared instance, read again after each load.
        level = GameLevel.getInstance();
    }

    /** What GameContext.frame does for the current screen, with 50 ms per frame. */
    void ride(int ms) {
        BaseScreen screen = Emulator.context.current;
        // The time is rounded up to whole 50 ms steps: ride(120) runs at t = 0, 50 and 100, three
        // updates.
        for (int t = 0; t < ms; t += 50) {
            // Keys are polled before each update, so a held key acts in the same step.
            screen.pollKeys();
            screen.update(50);
        }
    }

    /** Rides until the checkpoint is current. */
    void reach(Link link) {
        // The condition is checked before any step, so a link that is already current returns at
        // once. The assertion fails after two minutes of ride time.
        for (int t = 0; level.currentCheckpoint != link; t += 50) {
            ride(50);
            assertTrue("never reached", t < 120000);
        }
    }

    /** Rides until the checkpoint has been current and is left again. */
    void pass(Link link) {
        reach(link);
        while (level.currentCheckpoint == link) {
            ride(50);
        }
    }

    Link first(Behaviour behaviour) {
        // Scans in index order, so the lowest index with that behaviour wins, and throws when none
        // matches.
        for (int i = 0; i < level.checkpointCount; i++) {
            if (level.checkpoints[i].behaviour == behaviour) {
                return level.checkpoints[i];
            }
        }
        throw new AssertionError("no checkpoint with " + behaviour);
    }

    int index(Link link) {
        // Compares by identity and counts up until it meets the link, so the link must be one of
        // level.checkpoints.
        for (short i = 0; ; i++) {
            if (level.checkpoints[i] == link) {
                return i;
            }
        }
    }

    /** Restarts the ride two checkpoints before the link, as a savepoint there would. */
    void startBefore(Link link) {
        // Finds a checkpoint i whose linkA is the link, then a j whose linkA is i, giving the
        // chain j, i, link. Only linkA is followed.
        for (short i = 0; i < level.checkpointCount; i++) {
            if (level.checkpoints[i].linkA == index(link)) {
                for (short j = 0; j < level.checkpointCount; j++) {
                    if (level.checkpoints[j].linkA == i) {
                        GameLevel.startCheckpoint = j;
                        // reset restores the clock from savedTicks, which the savepoint test
                        // compares with minutes * 60 + seconds. 120 matches the 02 00 a level 1
                        // ride starts with.
                        level.savedTicks = 120;
                        level.reset();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no predecessor");
    }

    @Test
    public void levelLoadsAndTheRideRunsAndSteers() {
        load("1");
        assertEquals("1", level.levelData.levelName);
        assertNotNull(level.skyImage);
        assertNotNull(level.signAnimations);
        assertFalse(GameplayState.replayActive);
        assertEquals(0, GameLevel.startCheckpoint);
        // level 1 starts unarmed, with 2:00 on the clock
        assertFalse(level.gunEnabled);
        assertEquals("02 00", level.timerText.toString());
        Link start = level.nearCheckpoint;
        // Three seconds of riding move the near checkpoint on and take the clock from 02 00 to 01
        // 57.
        ride(3000);
        assertTrue(level.nearCheckpoint != start);
        assertEquals("01 57", level.timerText.toString());
        Emulator.hold(UP);
        // Speed carries over between holds, so the value after holding down starts from the one
        // left by holding up.
        ride(1000);
        assertEquals(2621, level.speed);
        Emulator.release(UP);
        Emulator.hold(DOWN);
        ride(2000);
        assertEquals(819, level.speed);
        Emulator.release(DOWN);
        Emulator.hold(LEFT);
        ride(500);
        // Holding left gives track side 0 and holding right gives 2.
        assertEquals(0, level.trackSide);
        Emulator.release(LEFT);
        Emulator.hold(RIGHT);
        ride(500);
        assertEquals(2, level.trackSide);
    }

    @Test
    public void pauseResumesTheRideOrLeavesToTheMenu() {
        load("1");
        ride(1500);
        Link near = level.nearCheckpoint;
        // 35 is the MIDP pound key, which pauses. -6 resumes without moving the ride on.
        Emulator.press(35);
        assertEquals("StatePause", Emulator.screen());
        Emulator.press(-6);
        assertEquals("StateGame", Emulator.screen());
        assertSame(near, level.nearCheckpoint);
        // hideNotify brings up the pause screen on the next frame.
        Emulator.context.hideNotify();
        Emulator.frames(1);
        assertEquals("StatePause", Emulator.screen());
        // -7 on the pause screen leaves to the menu and sets returnedFromGame.
        Emulator.press(-7);
        assertEquals("StateMainMenu", Emulator.screen());
        assertTrue(MainMenuState2.returnedFromGame);
        Emulator.show("StateGame", null);
        boolean sound = WagonsMIDlet.soundEnabled;
        // 42 is the MIDP star key, which toggles sound during the ride.
        Emulator.press(42);
        assertEquals(!sound, WagonsMIDlet.soundEnabled);
    }

    @Test
    public void forkFollowsTheRoll() {
        load("1");
        Link barrier = first(GameLevel.barrierTrack);
        // The fork is the barrier's linkA. A left roll leads into the fork's linkA branch and a
        // right roll into its linkB branch.
        Link fork = level.checkpoints[barrier.linkA];
        Emulator.hold(LEFT);
        pass(barrier);
        Link left = level.checkpoints[fork.linkA];
        assertTrue(level.midCheckpoint == left || level.farCheckpoint == left);
        Emulator.release(LEFT);
        startBefore(barrier);
        Emulator.hold(RIGHT);
        pass(barrier);
        Link right = level.checkpoints[fork.linkB];
        assertTrue(level.midCheckpoint == right || level.farCheckpoint == right);
        // Taking either branch costs no life, so the count is still 10.
        assertEquals(10, WagonsMIDlet.lifeCount);
    }

    @Test
    public void brokenRailsNeedTheRollTheSignShows() {
        load("1");
        Link rails = first(GameLevel.bounceTrack);
        assertEquals(-2, rails.kind);
        // With right held the rails are passed alive. With no key held the same stretch kills and
        // costs one life.
        startBefore(rails);
        Emulator.hold(RIGHT);
        pass(rails);
        assertFalse(level.dead);
        Emulator.release(RIGHT);
        startBefore(rails);
        pass(rails);
        assertTrue(level.dead);
        assertEquals(9, WagonsMIDlet.lifeCount);
    }

    @Test
    public void sharpBendsNeedSlowAndAbyssFast() {
        load("3");
        Link sharp = first(GameLevel.sharpBendTrack);
        startBefore(sharp);
        // Slow through the sharp bend survives it and fast dies. UP stays held into the abyss
        // below, and lives fall from 10 to 9 to 8.
        Emulator.hold(DOWN);
        pass(sharp);
        assertFalse(level.dead);
        Emulator.release(DOWN);
        Emulator.hold(UP);
        startBefore(sharp);
        pass(sharp);
        assertTrue(level.dead);
        assertEquals(9, WagonsMIDlet.lifeCount);

        Link abyss = first(GameLevel.abyssTrack);
        startBefore(abyss);
        // With UP still held the abyss is passed. After release the ride dies there and controls
        // are turned off.
        pass(abyss);
        assertFalse(level.dead);
        Emulator.release(UP);
        startBefore(abyss);
        pass(abyss);
        assertTrue(level.dead);
        assertFalse(level.controlsEnabled);
        assertEquals(8, WagonsMIDlet.lifeCount);
    }

    @Test
    public void deadEndCostsALife() {
        load("3");
        Link deadEnd = first(GameLevel.rampTrack);
        // the dead end is the right branch of the second fork, so only rolling right leads there
        Link barrier = null;
        for (int i = 0; i < level.checkpointCount; i++) {
            Link fork = level.checkpoints[i];
            // A fork has linkB other than -1. For the fork whose right branch leads straight to
            // the dead end, the barrier is the checkpoint just before it in the array. If several
            // forks match, the last one wins.
            if (fork.linkB != -1 && level.checkpoints[fork.linkB].linkA == index(deadEnd)) {
                barrier = level.checkpoints[i - 1];
            }
        }
        startBefore(barrier);
        Emulator.hold(LEFT);
        // With left held, four seconds of riding stay clear of the dead end.
        ride(4000);
        assertFalse(level.dead);
        Emulator.release(LEFT);
        startBefore(barrier);
        Emulator.hold(RIGHT);
        // reach stops as soon as the dead end is current, and by then the death and straightenMode
        // are already set.
        reach(deadEnd);
        assertTrue(level.dead);
        assertTrue(level.straightenMode);
        assertEquals(9, WagonsMIDlet.lifeCount);
    }

    @Test
    public void savepointRestartsThereAfterADeath() {
        load("1");
        // Passing the spawn track makes it the start checkpoint and records the clock in
        // savedTicks.
        Link save = first(GameLevel.spawnTrack);
        Emulator.hold(RIGHT);
        pass(save);
        Emulator.release(RIGHT);
        assertEquals(index(save), GameLevel.startCheckpoint);
        int ticks = level.savedTicks;
        // too fast into the sharp bend after it
        Emulator.hold(UP);
        pass(first(GameLevel.sharpBendTrack));
        Emulator.release(UP);
        assertTrue(level.dead);
        // Rides until the death sequence ends, failing if it lasts 8 seconds or more.
        for (int t = 0; level.dead; t += 50) {
            ride(50);
            assertTrue(t < 8000);
        }
        assertEquals(9, WagonsMIDlet.lifeCount);
        assertSame(save, level.nearCheckpoint);
        // The clock is back at the saved value, less at most four seconds ridden since the
        // restart.
        assertTrue(level.minutes * 60 + level.seconds <= ticks);
        assertTrue(level.minutes * 60 + level.seconds > ticks - 5);
    }

    @Test
    public void timeOutCostsALifeAndTheLastLifeEndsTheGame() {
        load("1");
        ride(1500);
        level.minutes = 0;
        level.seconds = 0;
        // Forty milliseconds left at 0:00 run out within the first 50 ms step.
        level.millisLeft = 40;
        ride(100);
        // dead and gameOver are both set although lives remain, with the count going from 10 to 9.
        assertTrue(level.dead && level.gameOver);
        assertEquals(9, WagonsMIDlet.lifeCount);
        while (level.dead) {
            ride(50);
        }
        // Once the death ends, the level restarts with the full 02 00 and a score of 0.
        assertEquals("02 00", level.timerText.toString());
        assertEquals(0, level.scoreValue);
        // With one life left the next timeout ends the game, and the next frame shows the
        // congratulations screen.
        WagonsMIDlet.lifeCount = 1;
        level.minutes = 0;
        level.seconds = 0;
        ride(4000);
        Emulator.frames(1);
        assertEquals("StateCongratulations", Emulator.screen());
    }

    @Test
    public void tutorialReplaysItsHintsAndReturnsToTheMenu() {
        // Level 0 is the tutorial, ridden as a replay with no keys held, capped at 200 s of ride
        // time.
        load("0");
        assertTrue(GameplayState.replayActive);
        for (int t = 0; t < 200000 && !level.victory; t += 50) {
            ride(50);
        }
        assertTrue(level.victory);
        assertEquals(31, TutorialHints.hintIndex);
        // The tutorial leaves the lives untouched.
        assertEquals(10, WagonsMIDlet.lifeCount);
        // Three seconds after the victory, the next frame returns to the main menu.
        ride(3000);
        Emulator.frames(1);
        assertEquals("StateMainMenu", Emulator.screen());
    }
}
