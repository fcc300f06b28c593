/*
 * Runs the in-game screen. enter builds the scanline renderer, camera and terrain rows the first
 * time only, then rebuilds or restores the render queue according to the string passed in, and
 * sets fog, tint and the starting gun state. update turns elapsed time into 50 ms GameLevel
 * physics steps, ticks the level and drives a black fade that closes from both sides and reopens;
 * at full close it picks the next screen or restarts from checkpoints. pollKeys feeds the level
 * real key states, or TutorialHints flags while replayActive is set. paint layers the scene, hint
 * banner, buttons, fade bars and lives text.
 */
package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Gameplay screen: runs the level in 50 ms physics steps, plays the two-sided black fade between
 * attempts, and feeds TutorialHints keys during a replay.
 */
public final class GameplayState extends BaseScreen
{
    /**
     * Caps the time carried into one update at 250 ms, so a long stall runs at most five 50 ms
     * physics steps.
     */
    private static final int ACCUMULATOR_RESET_LIMIT = 250;

    /**
     * Fade direction that makes fadeOffset grow, closing the black bars toward the centre.
     */
    private static final int FADE_POSITIVE = 1;

    /**
     * Static flag read by enter, update, pollKeys and paint: input comes from TutorialHints, the
     * gun starts disabled and the red hint banner is drawn.
     */
    public static boolean replayActive = false;
    private GameLevel level;
    /**
     * Milliseconds not yet consumed by physics steps; update clamps it to 250 and removes 50 per
     * step.
     */
    private int tickAccumulator;
    private ScanlineRenderer renderer;
    private Camera camera;
    /**
     * Width in pixels of each black bar: 0 means no fade, and 88 covers half of the 176-pixel
     * width from each side, so the screen is fully black.
     */
    private short fadeOffset;
    /**
     * +1 while closing, -1 while opening, 0 when idle; handleKey ignores every key while it is
     * nonzero.
     */
    private short fadeDirection;
    private AnimatedSprite2 buttonSprites;
    /**
     * Set when enter rebuilds the queue; the next full close of the fade clears it instead of
     * restarting the level.
     */
    private boolean needsRefresh;
    private StringBuffer replayLabel;
    /**
     * Shared buffer whose characters 14 and 15 paint overwrites with the life count digits.
     */
    private StringBuffer lifeCountText = Texts.livesNine;

    public GameplayState(String id, GameContext stateManager)
    {
        super(id, stateManager);
        new Bootstrap();
    }

    public final boolean enter(Object data)
    {
        level = GameLevel.getInstance();

        tickAccumulator = 0;

        // Renderer, camera and terrain rows are created on the first entry only and reused on
        // later entries.
        if (renderer == null)
        {
            try
            {
                System.out.println(":: creating Renderer");
                renderer = new ScanlineRenderer(176, 220, 0x04, 16);
                // Must come after the renderer exists, because buildTerrain reads its halfWidth
                // and height and stores rows into it.
                buildTerrain(level.skyImage);
                camera = new Camera();
                camera.init(renderer.width, renderer.height, 64, 64, 140, 0x20, GameLevel.scaleSteps, 0x8000, level.levelData.paletteSize);
                // Renderer, level and this screen all use the same Camera object.
                renderer.camera = camera;
                level.renderer = renderer;
                level.attachCamera(camera);
                System.out.println(new StringBuffer().append(":: Free mem after creating renderer ").append(Runtime.getRuntime().freeMemory() / 0x400L).append(" KB").toString());
            }
            catch (Exception err)
            {
                err.printStackTrace();
                // On failure the error screen receives the message, and enter returns false.
                stateManager.changeState("ErrorAppState", "Renderer init failed!");
                return false;
            }

        }

        // Open players are closed only when sound is disabled and isPlaying returns nonzero.
        if (WagonsMIDlet.soundEnabled || MusicPlayer.isPlaying() == 0)
        {
        }
        else
        {
            MusicPlayer.closeAll();
        }

        boolean initFromRms = false;

        // "ClearQueue" starts with only the tile map queued and empties visibleObjects;
        // "InitQueueRMS" queues the tile map plus every non-null object among the first
        // visibleCount.
        if (data != null)
        {
            renderer.clearColorBuffer();
            renderer.clearAlphaBuffer();
            if (((String) data).compareTo("ClearQueue") == 0)
            {
                renderer.reset();
                renderer.addToQueue(level.tileMap);
                for (int i = 0; i < level.visibleObjects.length; i++)
                {
                    level.visibleObjects[i] = null;
                }


                // Starting at 88 with direction +1 makes the next update hit the limit at once,
                // flip to opening and consume needsRefresh rather than restart the level.
                fadeOffset = 88;
                fadeDirection = FADE_POSITIVE;
                level.visibleCount = 0;
                needsRefresh = true;

            }
            else if (((String) data).compareTo("InitQueueRMS") == 0)
            {
                renderer.reset();
                renderer.addToQueue(level.tileMap);
                for (int i = 0; i < level.visibleCount; i++)
                {
                    if (level.visibleObjects[i] != null)
                    {
                        renderer.addToQueue(level.visibleObjects[i]);
                    }

                }

                fadeOffset = 88;
                fadeDirection = FADE_POSITIVE;
                needsRefresh = true;
                initFromRms = true;
            }
            // One physics step and camera update place the scene before the first paint.
            level.stepPhysics();
            level.updateCamera();
            WagonsMIDlet.playGameMusic();
        }
        // Packs the first three entries of the last palette into 0xRRGGBB, e.g. 0x20, 0x40, 0x60
        // give 0x204060.
        int rgb = level.levelData.palettes[(level.levelData.palettes.length - 1)][0] << 16 | level.levelData.palettes[(level.levelData.palettes.length - 1)][1] << 8 | level.levelData.palettes[(level.levelData.palettes.length - 1)][2];

        Terrain.setFogColor(rgb);
        // The mask clears the low nibble of each channel, e.g. 0x2A4B6C becomes 0x204060.
        camera.setTint(rgb & ~0xF0F0F);
        renderer.setClearValue(rgb, (byte) 127);

        buttonSprites = (AnimatedSprite2) ResourceManager.getInstance().getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);

        TextRenderer.getInstance().setFontByName("FONT_SMALL");
        // Only the "ClearQueue" start sets the gun; a queue restored from RMS leaves gunEnabled
        // and ammo as they are.
        if ((needsRefresh) && (!initFromRms))
        {
            boolean noGunAtBeginning;
            // Level 1 and replays start with the gun disabled; other levels start with it enabled
            // and ammo 6.
            if ((LevelSelectState.currentLevel != 1) && (replayActive == false))
            {
                level.gunEnabled = true;
                level.ammo = 6;
                noGunAtBeginning = false;
            }
            else
            {
                level.gunEnabled = false;
                level.ammo = 0;
                noGunAtBeginning = true;
            }
            WagonsMIDlet.noGunAtBeginning = noGunAtBeginning;
        }

        System.out.println(new StringBuffer().append(":: Free mem after game init ").append(Runtime.getRuntime().freeMemory() / 0x400L).append(" KB").toString());
        // Busy-waits until every key is released, so a key still held from the previous screen is
        // not read as game input.
        while (stateManager.getKeyStates() != 0)
        {
        }

        WagonsMIDlet.firstGameRun = false;

        return true;
    }

    public final void exit()
    {
        buttonSprites = null;
    }

    public final void update(int elapsed)
    {
        tickAccumulator += elapsed;
        // Clamp the accumulated time, then run one physics step per 50 ms slice
        GameplayState target = null;
        int newAccumulator = 0;
        boolean ready;
        if (tickAccumulator > ACCUMULATOR_RESET_LIMIT)
        {
            target = this;
            newAccumulator = ACCUMULATOR_RESET_LIMIT;
            ready = false;
        }
        else
        {
            ready = true;
        }
        // Example: 130 ms accumulated gives two physics steps and leaves 30 ms; 400 ms is first
        // clamped to 250 and gives five steps, leaving 0. The branches with ready false only store
        // newAccumulator and go round again.
        do
        {
            if (ready)
            {
                if (tickAccumulator >= 50)
                {
                    level.stepPhysics();
                    target = this;
                    newAccumulator = target.tickAccumulator - 50;
                    ready = false;
                    continue;
                }
                // tick gets the full elapsed time, not the 50 ms remainder.
                if (elapsed != 0)
                {
                    level.updateCamera();
                    level.tick(elapsed);
                }
                if (fadeDirection != 0)
                {
                    // Moves elapsed/8 pixels per update, so a 40 ms update moves 5 pixels and a
                    // full close of 88 pixels takes about 700 ms.
                    fadeOffset = (short) (fadeOffset + (fadeDirection * elapsed >> 3));
                    if (fadeOffset >= 88)
                    {
                        // Turns +1 into -1, so the bars start opening from fully closed.
                        fadeDirection -= fadeDirection * 2;
                        fadeOffset = 88;
                        // Screen changes and level restarts happen only at full close, while the
                        // screen is black.
                        if (level.victory)
                        {
                            // A negative chargeLevel leads to the "Level" screen and any other to
                            // "Boss". A replay goes back to the main menu instead.
                            if (level.chargeLevel < 0)
                            {
                                if (replayActive)
                                {
                                    stateManager.changeState("StateMainMenu", new Boolean(false));
                                    MusicPlayer.closeAll();
                                }
                                else
                                {
                                    stateManager.changeState("StateCongratulations", "Level");
                                }
                            }
                            else
                            {
                                stateManager.changeState("StateCongratulations", "Boss");
                            }
                        }
                        else if (WagonsMIDlet.lifeCount <= 0)
                        {
                            stateManager.changeState("StateCongratulations", "GameOver");
                        }
                        else if (!needsRefresh)
                        {
                            // The restart reloads checkpoints, resets and steps the level once,
                            // then recomputes heading from the camera vector through atan2 shifted
                            // to fixed point.
                            level.loadCheckpoints(level.levelData.checkpointsPath);
                            level.reset();
                            level.stepPhysics();
                            level.heading = TrigTable.atan2(level.cameraCurrent.y, level.cameraCurrent.x) << Constants.FIXED_SHIFT;
                        }
                        else
                        {
                            needsRefresh = false;
                        }
                    }
                    else if (fadeOffset < 0)
                    {
                        // Opening stops once the bars pass below zero width.
                        fadeDirection = 0;
                        fadeOffset = 0;
                    }
                }
                else
                {
                    // With no fade running, death starts a closing fade after gameOverTimer passes
                    // 4000.
                    if ((level.dead) && (level.gameOverTimer > 4000))
                    {
                        fadeDirection = 1;
                        fadeOffset = 0;
                    }

                }

                if (replayActive)
                {
                    // Counts the replay hint down; hintY, the first coordinate paint gives the
                    // banner text, drops elapsed/8 each update.
                    TutorialHints.currentDistance -= elapsed;
                    TutorialHints.hintY -= elapsed >> 3;
                }
                // Checked after the level has stepped this frame; setPaused and the pause key also
                // set this flag.
                if (WagonsMIDlet.gamePaused)
                {
                    stateManager.changeState("StatePause");
                }
                return;
            }
            target.tickAccumulator = newAccumulator;
            ready = true;
        } while (true);
    }

    public final void pollKeys()
    {
        // During a replay the hint's key flags are sent while currentDistance is positive, and no
        // keys are sent after that.
        level.handleInput(!replayActive ? stateManager.getKeyStates() : TutorialHints.currentDistance > 0 ? TutorialHints.hintFlags[TutorialHints.hintIndex] : 0);
    }

    public final void paint(Graphics g)
    {
        // Draw order matters: scene and level first, then banner and buttons, then fade bars, with
        // the lives text last so it sits over the black.
        renderer.setClip(0, 0, renderer.width, renderer.height);

        renderer.render(g);
        level.render(g);

        int gameWidth = 176;
        int gameHeight = 220;

        if (replayActive)
        {
            int lineHeight = TextRenderer.getInstance().textHeight(1);
            g.setColor(0xA00000);
            // Red strip at y 46, one text line high plus 4 pixels.
            g.fillRect(0, 46, gameWidth, lineHeight + 4);
            if ((TutorialHints.currentDistance > 0) && (TutorialHints.hints[TutorialHints.hintIndex] != null))
            {
                // replayLabel keeps the last hint, so its text stays on the banner after
                // currentDistance runs out.
                replayLabel = TutorialHints.hints[TutorialHints.hintIndex];
            }
            if (replayLabel != null)
            {
                TextRenderer.getInstance().drawText(g, TutorialHints.hintY, 48, replayLabel);
            }
        }
        if (level.chargeLevel < 0)
        {
            // Drawn only while chargeLevel < 0, the same condition under which key -6 opens the map.
            buttonSprites.drawFrameAt(g, 1, gameHeight - 2 - buttonSprites.frameHeight, 1);
        }

        // Button frame 0 is drawn at the bottom-right corner on every frame.
        buttonSprites.drawFrameAt(g, gameWidth - buttonSprites.frameWidth - 1, gameHeight - 2 - buttonSprites.frameHeight, 0);
        if (level.frozen)
        {
            level.overlayBanner.draw(g, 0, 0);
        }
        if (fadeOffset != 0)
        {
            g.setColor(0);
            // One bar grows from the left edge and one from the right, each fadeOffset wide.
            g.fillRect(0, 0, fadeOffset, gameHeight);
            g.fillRect(gameWidth - fadeOffset, 0, fadeOffset, gameHeight);
        }
        if ((level.frozen) || (level.gameOver))
        {
            StringBuffer text;
            if (WagonsMIDlet.lifeCount > 1)
            {
                // Digits are written as ASCII ('0' is 48): 12 lives gives '1','2'; 7 gives '7'
                // followed by a space.
                if (WagonsMIDlet.lifeCount >= 10)
                {
                    lifeCountText.setCharAt(14, (char) (WagonsMIDlet.lifeCount / 10 + 48));
                    lifeCountText.setCharAt(15, (char) (WagonsMIDlet.lifeCount % 10 + 48));
                }
                else
                {
                    lifeCountText.setCharAt(14, (char) (WagonsMIDlet.lifeCount + 48));
                    lifeCountText.setCharAt(15, ' ');
                }
                text = lifeCountText;
            }
            else if (WagonsMIDlet.lifeCount == 1)
            {
                text = Texts.livesOne;
            }
            else
            {
                text = Texts.noLives;
            }
            // Slides the text down as the fade closes: fadeOffset 88 gives (88<<9)/176 = 256 and
            // 220*256>>8 = 220; 44 gives 110.
            int offsetY = gameHeight * ((fadeOffset << 9) / gameWidth) >> 8;
            // Drawn twice, 2 pixels apart, so the second copy sits on a shadow of the first.
            TextRenderer.getInstance().drawMultilineText(g, 37, 2 + offsetY + 82, text);
            TextRenderer.getInstance().drawMultilineText(g, 35, 0 + offsetY + 82, text);
        }
    }

    public final void handleKey(int key)
    {
        if (fadeDirection != 0)
        {
            return;
        }
        // Opens the map with this level, but only while chargeLevel is negative.
        if ((key == -6) && (level.chargeLevel < 0))
        {
            stateManager.changeState("StateMap", level);
            return;
        }
        if (key == -7)
        {
            MusicPlayer.stopMusic();
            stateManager.changeState("StateMainMenu", new Boolean(true));
            return;
        }
        // 35 and 42 are the MIDP '#' and '*' key codes: '#' pauses and '*' toggles sound.
        if (key == 35)
        {
            WagonsMIDlet.gamePaused = true;
            stateManager.changeState("StatePause");
            return;
        }
        if (key == 42)
        {
            WagonsMIDlet.soundEnabled = !WagonsMIDlet.soundEnabled;
            if (WagonsMIDlet.soundEnabled)
            {
                // When isPlaying returns 0, the game music is loaded through playGameMusic;
                // otherwise playDefault is called.
                if (MusicPlayer.isPlaying() == 0)
                {
                    System.out.println(":: Loading music");
                    WagonsMIDlet.playGameMusic();
                }
                else
                {
                    MusicPlayer.playDefault();
                }
            }
            else
            {
                MusicPlayer.stopMusic();
            }
        }
    }

    /**
     * Pausing sets the flag and switches to the pause screen; unpausing only clears the flag.
     */
    public final void setPaused(boolean paused)
    {
        if (paused)
        {
            WagonsMIDlet.gamePaused = true;
            stateManager.changeState("StatePause");
        }
        else
        {
            WagonsMIDlet.gamePaused = false;
        }
    }



    /**
     * Builds floor heights from the image's alpha. For every second column i below halfWidth it
     * scans up from the bottom row to the first transparent pixel or row 0, then writes height -
     * row - 5 at i/2 and mirrors it at halfWidth - 1 - i/2. For example, height 100 with a
     * transparent pixel at row 60 stores 35. Every ceiling entry is renderer.height.
     */
    private final void buildTerrain(Image tmpTerrainImage)
    {
        int terrainW = tmpTerrainImage.getWidth();
        int terrainH = tmpTerrainImage.getHeight();
        int row = 0;
        // ScanlineRenderer.pixels is reused as the buffer and must hold width*height ints.
        int[] raw = ScanlineRenderer.pixels;

        try
        {

            ImageUtil.getPixels(tmpTerrainImage, raw, 0, tmpTerrainImage.getWidth(), 0, 0, tmpTerrainImage.getWidth(), tmpTerrainImage.getHeight());
            short[] ceiling = new short[renderer.halfWidth];

            for (int i = 0; i < renderer.halfWidth; i++)
            {
                ceiling[i] = (short) renderer.height;
            }

            short[] floor = new short[renderer.halfWidth];

            // Scan each sampled column upward until a transparent pixel is found
            for (int i = 0; i < renderer.halfWidth; i += 2)
            {
                // Scan up from the bottom row at x = i while the pixel is not
                // transparent, stopping at row 0.
                for (row = tmpTerrainImage.getHeight() - 1; ((raw[(i + row * tmpTerrainImage.getWidth())] >> 24) != 0) && (row > 0); row--)
                {
                }
                floor[(i >> 1)] = (short) (tmpTerrainImage.getHeight() - row - 5);
                floor[(renderer.halfWidth - (i >> 1) - 1)] = (short) (tmpTerrainImage.getHeight() - row - 5);
            }
            renderer.floorRows = floor; renderer.ceilingRows = ceiling;
        }
        catch (Exception err)
        {
            // A failure here means the floor and ceiling rows are not set.
            err.toString();
        }
        // Requests collection after the pixel and row arrays have been built.
        System.gc();
    }
}
