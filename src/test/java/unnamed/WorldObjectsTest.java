/*
 * Drives the game through Emulator and checks what the level's objects do when touched or shot,
 * plus the painted HUD. Each test resets static flags, starts the emulator, then calls load, which
 * runs the loading screen for a numbered level and captures the GameLevel. Only after that can
 * helpers find objects by type and layer, place the camera next to one, and fire at it. Tests then
 * call tick or onEvent directly, or step the screen in 50 ms updates, and assert on score, ammo,
 * timer, lives, screen names and pixel colours.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Before;
import org.junit.Test;

/** The level's objects as the loader places them from the shipped level files, and the HUD. */
public class WorldObjectsTest {

    /**
     * Set by load; null until a test has loaded a level.
     */
    GameLevel level;

    @Before
    public void startGame() throws Exception {
        // These are static, so values left by an earlier test would carry into the next one.
        MainMenuState2.returnedFromGame = false;
        WagonsMIDlet.gamePaused = false;
        Emulator.start();
        Emulator.frames(1);
    }

    void load(String name) {
        // The loading screen reads the static level number and life count, so both are set before
        // it is shown. Three frames are enough for it to reach StateGame.
        LevelSelectState.currentLevel = Integer.parseInt(name);
        WagonsMIDlet.lifeCount = 10;
        Emulator.show("StateLoading", name);
        Emulator.frames(3);
        assertEquals("StateGame", Emulator.screen());
        level = GameLevel.getInstance();
    }

    /**
     * Returns the first match in gameObjects order. A negative layer matches any layer. Fails with
     * AssertionError when nothing matches.
     */
    GameEntity object(int type, int layer) {
        for (int i = 0; i < level.gameObjectCount; i++) {
            if (level.gameObjects[i].type == type && (layer < 0 || level.gameObjects[i].layer == layer)) {
                return level.gameObjects[i];
            }
        }
        throw new AssertionError("no object of type " + type);
    }

    /** Puts the camera the given raw units west of the object, looking east at it. */
    void aimAt(GameEntity o, int raw) {
        // raw << 11 converts raw units to position units, so 80 raw puts the camera 163840 units
        // west. Heading 0 is along +x, which atan2 maps to 0, and cameraCurrent is set to (1 <<
        // 16, 0) to match.
        level.camera.x = o.animator.posX - (raw << 11);
        level.camera.y = o.animator.posY;
        level.heading = 0;
        level.cameraCurrent.x = 1 << 16;
        level.cameraCurrent.y = 0;
    }

    void shoot(GameEntity o) {
        // Both fire flags are set before delivering event 50. That event with these flags is what
        // the tests below treat as a shot reaching the object.
        level.firing = true;
        level.fireJustPressed = true;
        o.onEvent(50, level);
    }

    int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so colours compare as plain RGB.
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void diamondsScoreOnTheirSideOnly() {
        load("1");
        GameEntity red = object(5, 2);
        int x = red.animator.posX;
        int y = red.animator.posY;
        // The red diamond on layer 2 collides only when tested against layer 2. Once ticked, it
        // adds 3 to the score and stops colliding.
        assertFalse(red.collides(x, y, 0));
        assertTrue(red.collides(x, y, 2));
        red.tick(level);
        assertEquals(3, level.scoreValue);
        assertFalse(red.collides(x, y, 2));
        GameEntity blue = object(4, 1);
        assertTrue(blue.collides(blue.animator.posX, blue.animator.posY, 0));
        blue.tick(level);
        // 3 + 1 gives 4, and the score text is padded to two characters.
        assertEquals(" 4", level.scoreText.toString());
        red.onEvent(1100, level);
        assertTrue(red.removed);
    }

    @Test
    public void ammoBoxArmsTheGunWhichFiresWhileAmmoLasts() {
        load("1");
        assertFalse(level.gunEnabled);
        // Firing before the ammo box is picked up does nothing.
        level.handleInput(GameCanvas.FIRE_PRESSED);
        assertFalse(level.firing);
        object(7, -1).tick(level);
        assertEquals(6, level.ammo);
        level.handleInput(GameCanvas.FIRE_PRESSED);
        assertEquals(5, level.ammo);
        // A press 50 ms after the last shot does not fire. By 600 ms it fires again, and spending
        // the last round disables the gun.
        level.tick(50);
        level.handleInput(GameCanvas.FIRE_PRESSED);
        assertEquals(5, level.ammo);
        level.tick(600);
        level.ammo = 1;
        level.handleInput(GameCanvas.FIRE_PRESSED);
        level.tick(650);
        assertEquals(0, level.ammo);
        assertFalse(level.gunEnabled);
    }

    @Test
    public void hourGlassAddsFifteenSeconds() {
        load("1");
        level.minutes = 1;
        level.seconds = 50;
        object(6, -1).tick(level);
        // 1:50 plus 15 seconds gives 2:05, shown as "02 05".
        assertEquals("02 05", level.timerText.toString());
        assertTrue(level.notifyTimer > 0);
    }

    @Test
    public void signsAndEnemiesAreShotWhenAimedAt() {
        load("2");
        GameEntity sign = object(0, -1);
        aimAt(sign, 80);
        // Heading is fixed point, so degrees are shifted by FIXED_SHIFT. Twenty degrees off
        // misses, while an exact aim scores 2.
        level.heading = 20 << Constants.FIXED_SHIFT;
        shoot(sign);
        assertEquals(0, level.scoreValue);
        level.heading = 0;
        shoot(sign);
        assertEquals(2, level.scoreValue);
        assertFalse(level.fireJustPressed);
        // 1 degree off across the wrap from 359 to 0
        GameEntity other = object(1, -1);
        aimAt(other, 80);
        // 359 against a bearing of 0 is a difference of 1 degree across the wrap, so the shot
        // still scores.
        level.heading = 359 << Constants.FIXED_SHIFT;
        shoot(other);
        assertEquals(4, level.scoreValue);

        Guard enemy = (Guard) object(8, -1);
        aimAt(enemy, 30);
        shoot(enemy);
        assertTrue(enemy.dead);
        assertEquals(6, level.scoreValue);
        // A dead guard no longer collides with the camera.
        assertFalse(enemy.collides(level.camera.x, level.camera.y, 1));

        // a bearing of about 358 against a heading of 0
        load("3");
        enemy = (Guard) object(8, -1);
        aimAt(enemy, 30);
        // Moving the camera north by a thirtieth of the distance leaves the guard slightly south.
        // With y growing downward, atan2 then gives about 358.
        level.camera.y -= (30 << 11) / 30;
        shoot(enemy);
        assertTrue(enemy.dead);
    }

    @Test
    public void enemyReachingTheWagonCostsALife() {
        load("2");
        Guard enemy = (Guard) object(8, -1);
        aimAt(enemy, 60);
        assertFalse(enemy.collides(level.camera.x, level.camera.y, 1));
        aimAt(enemy, 15);
        // The guard collides at 15 raw but not at 60. Ticking it while it collides costs one life,
        // freezes the level and disables controls.
        assertTrue(enemy.collides(level.camera.x, level.camera.y, 1));
        enemy.tick(level);
        assertEquals(9, WagonsMIDlet.lifeCount);
        assertTrue(level.dead && level.frozen);
        assertFalse(level.controlsEnabled);
    }

    @Test
    public void barricadeIsKnockedDownWithoutCost() {
        load("1");
        GameEntity barricade = object(12, -1);
        aimAt(barricade, 10);
        assertTrue(barricade.collides(level.camera.x, level.camera.y, 1));
        barricade.tick(level);
        assertFalse(barricade.collides(level.camera.x, level.camera.y, 1));
        assertFalse(level.dead);
        assertEquals(10, WagonsMIDlet.lifeCount);
    }

    @Test
    public void bossIsBeatenByShotsFiredWhileItIsUnderTheAim() {
        load("4");
        // The boss's health is kept in chargeLevel, which starts at FireballGroup.maxFireballs.
        assertEquals(FireballGroup.maxFireballs, level.chargeLevel);
        String clock = level.timerText.toString();
        GameEntity boss = object(10, -1);
        BaseScreen game = Emulator.context.current;
        int health = level.chargeLevel;
        // fire is held while the boss is drawn ahead, within a few degrees of the aim
        for (int t = 0; t < 120000 && !level.victory; t += 50) {
            // The shift applies after the subtraction, so dx and dy are offsets in raw units.
            // Adding 360 before % keeps the bearing within 0..359, so within 10 degrees either
            // side of the heading and 130 raw units counts as under the aim.
            int dx = boss.animator.posX - level.camera.x >> 11;
            int dy = boss.animator.posY - level.camera.y >> 11;
            int bearing = (TrigTable.atan2(dy, dx) - (level.heading >> Constants.FIXED_SHIFT) + 360) % 360;
            if ((bearing < 10 || bearing > 350) && dx * dx + dy * dy < 130 * 130) {
                Emulator.hold(-5);
            } else {
                Emulator.release(-5);
            }
            // Keys are polled before each update so the held or released key -5 takes effect in
            // the same step.
            game.pollKeys();
            game.update(50);
            // a respawn does not heal the boss
            assertTrue(level.chargeLevel <= health);
            health = level.chargeLevel;
        }
        Emulator.release(-5);
        assertEquals(0, level.chargeLevel);
        assertTrue(level.victory);
        // its fireballs took lives on the way; the clock stands in a boss level
        assertTrue(WagonsMIDlet.lifeCount < 10);
        assertEquals(clock, level.timerText.toString());
        // Three more seconds of updates, then one frame, take the game to the congratulations
        // screen with the level number advanced to 5.
        for (int t = 0; t < 3000; t += 50) {
            game.update(50);
        }
        Emulator.frames(1);
        assertEquals("StateCongratulations", Emulator.screen());
        assertEquals(5, LevelSelectState.currentLevel);
    }

    @Test
    public void hudIsLaidOutForTheScreen() {
        load("1");
        object(7, -1).tick(level);
        // past the opening fade
        for (int t = 0; t < 1000; t += 50) {
            Emulator.context.current.update(50);
        }
        // Paints the game screen into a 176 by 220 image and samples fixed points of the HUD.
        Image screen = Image.createImage(176, 220);
        Emulator.context.current.paint(screen.getGraphics());
        assertEquals(0x604028, rgb(screen, 88, 205));
        assertEquals(0xC8A078, rgb(screen, 30, 160));
        assertEquals(0x5A5A64, rgb(screen, 120, 110));
        assertEquals(0xFFFFFF, rgb(screen, 88, 103));
        assertEquals(0xC8B43C, rgb(screen, 4, 80));
        assertEquals(0x3C3C3C, rgb(screen, 132, 46));
    }

    @Test
    public void loaderSkipsUnknownObjectsAndStopsAtTheEndOfTheData() {
        load("1");
        // Loading this file replaces the level's checkpoints and objects. Only 2 checkpoints and 3
        // objects result, the first a DiamondPickup at x 176 << 11.
        level.loadCheckpoints("/world/broken.cp");
        assertEquals(2, level.checkpointCount);
        assertEquals(3, level.gameObjectCount);
        assertSame(DiamondPickup.class, level.gameObjects[0].getClass());
        assertEquals(176 << 11, level.gameObjects[0].animator.posX);
        assertEquals(0, level.checkpoints[1].linkA);

        // Level 13 leads to ErrorAppState instead of StateGame.
        Emulator.show("StateLoading", "13");
        Emulator.frames(3);
        assertEquals("ErrorAppState", Emulator.screen());
    }
}
