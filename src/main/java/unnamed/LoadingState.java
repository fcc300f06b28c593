package unnamed;

import application.WagonsMIDlet;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Loads the game and objects pools, hands their resources to the level and loads the level named
 * by the parameter: "0" the tutorial, "1".."12" a level, "RMS" the saved game. Then the ride
 * starts.
 */
public final class LoadingState extends BaseScreen implements ResourceLoadListener
{
    private String levelName;
    private boolean loaded;
    private boolean painted;
    /** The pool being loaded: false the game pool, true the objects pool. */
    private boolean loadingObjects;

    public LoadingState(String name, GameContext stateManager)
    {
        super(name, stateManager);
    }

    public final boolean enter(Object param)
    {
        levelName = (String) param;
        loaded = false;
        painted = false;
        return true;
    }

    /**
     * Loads once, on the first update after the black screen has been painted.
     */
    public final void update(int elapsed)
    {
        if (loaded || !painted)
        {
            return;
        }
        loaded = true;
        try
        {
            // The pools load once and stay for every later level.
            if (WagonsMIDlet.gameResourcesPoolID == -1)
            {
                loadingObjects = false;
                ResourceManager.getInstance().loadPoolAndJoin(this, "/ResGame.txt");
            }
            if (WagonsMIDlet.objectsResourcesPoolID == -1)
            {
                loadingObjects = true;
                ResourceManager.getInstance().loadPoolAndJoin(this, "/ResObjects.txt");
            }

            GameLevel level = GameLevel.getInstance();
            ResourceManager pool = ResourceManager.getInstance();
            short id = WagonsMIDlet.gameResourcesPoolID;
            level.skyImage = (Image) pool.getResource("GAME_SKY", id);
            level.wheelImage = (Image) pool.getResource("GAME_WHEEL", id);
            level.carImage = (Image) pool.getResource("GAME_CAR", id);
            level.ammoImage = (Image) pool.getResource("GAME_AMMO", id);
            level.aimImage = (Image) pool.getResource("GAME_AIM", id);
            level.alertBanner = (AnimatedSprite2) pool.getResource("SPRITE_ALERT", id);
            level.dialogBanner = (AnimatedSprite2) pool.getResource("SPRITE_DIALOG", id);
            level.overlayBanner = (AnimatedSprite2) pool.getResource("SPRITE_OVERLAY", id);
            level.hudBar = (AnimatedSprite2) pool.getResource("SPRITE_HUD", id);
            level.gunAnimation = (AnimatedSprite2) pool.getResource("SPRITE_GUN", id);
            level.explosionAnim = (AnimatedSprite2) pool.getResource("SPRITE_EXPLOSION", id);
            level.chargeBar = (AnimatedSprite2) pool.getResource("SPRITE_CHARGE", id);
            level.signAnimations = (AnimationSet) pool.getResource("ANIMSPRITE_SIGNS", id);
            // The gun's frameDuration is the length of one shot, and the level divides by it.
            level.alertBanner.configurePlayback(300, true);
            level.dialogBanner.configurePlayback(300, true);
            level.hudBar.configurePlayback(150, true);
            level.gunAnimation.configurePlayback(600, false);

            GameplayState.replayActive = "0".equals(levelName);
            TutorialHints.hintIndex = -1;
            TutorialHints.currentDistance = 0;
            if ("RMS".equals(levelName))
            {
                level.loadSavedGame();
                // Lives and score as the player left the level: 3 bytes, lives then the score low byte
                // first.
                if (RecordStorage.exists("LifeAndScore"))
                {
                    RecordStore store = RecordStore.openRecordStore("LifeAndScore", false);
                    byte[] data = store.getRecord(1);
                    store.closeRecordStore();
                    WagonsMIDlet.lifeCount = data[0];
                    WagonsMIDlet.totalScore = (data[1] & 0xFF) | ((data[2] & 0xFF) << 8);
                }
                stateManager.changeState("StateGame", "InitQueueRMS");
            }
            else
            {
                GameLevel.startCheckpoint = 0;
                level.loadLevel(new LevelData(levelName));
                stateManager.changeState("StateGame", "ClearQueue");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            stateManager.changeState("ErrorAppState", "Level loading failed!");
        }
    }

    public final void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        painted = true;
    }

    /**
     * ANIMSET entries name the frames file on the path line and the animations file as the
     * parameter.
     */
    public final Object loadUnknownResource(short poolId, String name, String type, String path, String params)
    {
        if (type.compareTo("ANIMSET") == 0)
        {
            return new AnimationSet(new DataInputStream(getClass().getResourceAsStream(path)),
                    new DataInputStream(getClass().getResourceAsStream(params)), null);
        }
        throw new RuntimeException("Unknown resource type " + type + " of " + name);
    }

    public final void onResourcesLoadingProgress(short poolId, short progress, String error)
    {
        if (error != null)
        {
            throw new RuntimeException("Error occurred while loading game resources: " + error);
        }
        if (progress == 100)
        {
            if (loadingObjects)
            {
                WagonsMIDlet.objectsResourcesPoolID = poolId;
            }
            else
            {
                WagonsMIDlet.gameResourcesPoolID = poolId;
            }
        }
    }
}
