package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The map ("StateMap", GameViewState) opened with the left soft key from a ride on level 1. */
public class MapScreenTest {

    private GameLevel level;

    @Before
    public void rideLevelOne() throws Exception {
        MainMenuState2.returnedFromGame = false;
        Emulator.start();
        Emulator.frames(1);
        Emulator.show("StateLoading", "1");
        for (int i = 0; i < 10 && !"StateGame".equals(Emulator.screen()); i++) {
            Emulator.frames(1);
        }
        assertEquals("StateGame", Emulator.screen());
        level = GameLevel.getInstance();
        // The map key is taken only once the opening fade (88 px at 1 px per 8 ms) is over.
        for (int i = 0; i < 45; i++) {
            Thread.sleep(25);
            Emulator.frames(1);
        }
    }

    @Test
    public void mapShowsCaveTrackAndArrowAndSelectReturnsToTheSameRide() {
        LevelData data = level.levelData;
        Link near = level.nearCheckpoint;
        byte[] kinds = new byte[level.checkpointCount];
        for (int i = 0; i < kinds.length; i++) {
            kinds[i] = level.checkpoints[i].kind;
        }

        Emulator.press(-6);
        assertEquals("StateMap", Emulator.screen());

        // The map covers 156x190 from (10, 10): walls and the outside in 0x580A0A, the floor in
        // lighter shades, the track as red and dark dots, and the green arrow at the wagon (88, 105).
        int walls = 0;
        int floor = 0;
        int track = 0;
        for (int y = 10; y < 200; y++) {
            for (int x = 10; x < 166; x++) {
                int c = Emulator.pixel(x, y);
                if (c == 0x580A0A) {
                    walls++;
                } else if (c == 0xFF0000 || c == 0x121212) {
                    track++;
                } else if (c != 0x00FF00) {
                    floor++;
                }
            }
        }
        assertTrue("walls " + walls, walls > 1000);
        assertTrue("floor " + floor, floor > 500);
        assertTrue("track " + track, track > 100);
        int arrow = 0;
        for (int y = 105 - 13; y <= 105 + 13; y++) {
            for (int x = 88 - 13; x <= 88 + 13; x++) {
                if (Emulator.pixel(x, y) == 0x00FF00) {
                    arrow++;
                }
            }
        }
        assertTrue("arrow " + arrow, arrow > 20);

        // The walk marks visited checkpoints in their kind and takes the marks back.
        for (int i = 0; i < kinds.length; i++) {
            assertEquals("kind of checkpoint " + i, kinds[i], level.checkpoints[i].kind);
        }

        Emulator.press(-5);
        assertEquals("StateGame", Emulator.screen());
        assertSame(level, GameLevel.getInstance());
        assertSame(data, level.levelData);
        assertSame(near, level.nearCheckpoint);
    }

    @Test
    public void rightSoftKeyLeavesForTheMainMenuWithContinue() {
        Emulator.press(-6);
        assertEquals("StateMap", Emulator.screen());
        Emulator.press(-7);
        assertEquals("StateMainMenu", Emulator.screen());
        assertTrue(MainMenuState2.returnedFromGame);
    }
}
