/*
 * Runs one cave ride level. A level's tile layers and a graph of checkpoints with its game objects
 * are loaded from resource streams. The camera then moves along a quadratic curve through
 * successive checkpoints, while the objects listed by the current checkpoint are updated and
 * tested for hits, a countdown timer runs and the HUD is drawn. The single instance comes from
 * getInstance. loadLevel builds the cave, reads the checkpoints and objects, then calls
 * resetState, which needs backgroundImage set beforehand. Each frame, update moves position and
 * heading, updateCamera sends the pose to the Camera given to setCamera, tick advances timers and
 * objects, and render draws. The state is saved to the "Game" record store as one record, so
 * toByteArray and loadFromBytes must keep the same field order.
 */
package unnamed;

import application.WagonsMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class CaveGame
{
    /**
     * Created on the first getInstance call. The constructor is private, so that call is the only
     * way to obtain the game.
     */
    private static CaveGame instance;

    /**
     * Indexed by the low four bits of each object's type byte in loadCheckpoints, so each entry's
     * position must match its type number. Types with no special resource rule look up their
     * sprite resource by this name.
     */
    public final static String[] spriteNames =
    {
        "ANIMSPRITE_CROSSROADS",
        "ANIMSPRITE_BROKENRAILS",
        "ANIMSPRITE_SLOWDOWN",
        "ANIMSPRITE_SKULL",
        "ANIMSPRITE_DIAMOND",
        "ANIMSPRITE_DIAMOND2",
        "ANIMSPRITE_TIME",
        "ANIMSPRITE_AMMO",
        "ANIMSPRITE_ENEMY",
        "ANIMSPRITE_GHOST",
        "ANIMSPRITE_BOSS",
        "ANIMSPRITE_STICK",
        "ANIMSPRITE_BARRIER",
        "ANIMSPRITE_SPIDER",
        "ANIMSPRITE_SAVER",
    };

    /**
     * Used as multipliers followed by a right shift of Fixed.shift. turnRateMax decays turnAccel
     * on every update. fastTurnLimit bleeds off turnSpeed while inertiaOn is set.
     */
    public final static int turnRateMax = Fixed.unit * 94 / 100;
    public final static int fastTurnLimit = Fixed.unit * 90 / 100;
    /**
     * handleKeys puts accelStep into steerInput, and update adds steerInput to turnSpeed. maxSpeed
     * clamps turnSpeed to plus or minus its value. steerThreshold sets the turn speed past which
     * updateTarget picks the side zone 0 or 2.
     */
    public final static int accelStep = 4 * Fixed.unit;
    public final static int maxSpeed = 20 * Fixed.unit;
    public final static int steerThreshold = 10 * Fixed.unit;

    public final static int[] levelSizes = {512, 848, 1536};

    /**
     * Rebuilt by updateVisibleObjects each time a checkpoint's sensor list is applied: first the
     * tile set, then the visible objects.
     */
    public RenderQueue renderer;

    public LevelData levelData;

    public TileMap tileSet;
    /**
     * Pairs of overlay row indices. tick swaps each pair every 200 ms, so the two rows alternate.
     */
    public Vector tileSwaps;

    /**
     * Milliseconds summed by tick and reset once they reach 200, which paces the tile row swaps.
     */
    public short animTimer;

    /**
     * Objects are stored in the order they were read from the level file, and checkpoint sensors
     * and saved records refer to them by that index. objectCount is how many belong to the current
     * level. The array can be longer and keep leftover objects from earlier levels for reuse.
     */
    public Actor[] objects;
    public short objectCount;
    /**
     * Holds at most 14 entries, the array's length, which updateVisibleObjects caps against. tick
     * sets an entry to null once its object is removed, but visibleCount stays the same.
     */
    public Actor[] visibleObjects;
    public short visibleCount;

    /**
     * After loadCheckpoints, each node's speed and angle fields hold indices of linked nodes, with
     * -1 for no link. The gear field picks the node's trigger.
     */
    public Node[] checkpoints;
    public short checkpointCount;
    /**
     * startCp, nextCp and lastCp are the three nodes the current curve passes through. targetCp is
     * the node whose trigger is in effect. lookCp and frontCp give updateTarget its aim when
     * turning one way or the other.
     */
    public Node startCp;
    public Node nextCp;
    public Node lastCp;
    public Node targetCp;
    public Node lookCp;
    public Node frontCp;

    /**
     * Set once the half-way step in update has moved targetCp to nextCp, so that step runs only
     * once per segment. The segment start clears it again.
     */
    public boolean switching;

    /**
     * Left shift applied to position x and y before they go to the camera. Set from TileMap.shift
     * in buildCave.
     */
    public int scaleShift;

    /**
     * Shared trigger objects. loadCheckpoints assigns one of them to each node according to its
     * gear value. update calls prepare, isActive and apply on the trigger of targetCp.
     */
    public static ControlNormal ctrlNormal = new ControlNormal();
    public static ControlReverse ctrlReverse = new ControlReverse();
    public static Bullet ctrlSpin = new Bullet();
    public static ControlSlow ctrlSlow = new ControlSlow();
    public static ControlSpring ctrlSpring = new ControlSpring();
    public static ControlAttract ctrlAttract = new ControlAttract();
    public static ControlRepel ctrlRepel = new ControlRepel();
    public static ControlSeeker ctrlSeeker = new ControlSeeker();
    public static ControlBarrier ctrlBarrier = new ControlBarrier();
    public static TutorialHints ctrlDoor = new TutorialHints();

    /**
     * position is the point interpolated on the current curve. stepTimer is the curve parameter in
     * 10-bit fixed point, where 0x400 is the end of a segment. tilt is added to stepTimer as tilt
     * >> 6 on every update, so it sets how fast the ride advances.
     */
    public Vec3 position = new Vec3();
    public int stepTimer;
    public int tilt;
    public Camera camera;
    /**
     * heading is kept in fixed-point degrees between 0 and 360 << Fixed.shift. update derives it
     * from velocity, headingDelta and turnSpeed.
     */
    public int heading;
    public int turnSpeed;
    public int pitch;
    public int headingDelta;
    public int turnAccel;
    public int steerInput;
    public boolean inertiaOn;
    public boolean checkpointsOn;
    /**
     * targetPos is the aim point from updateTarget. smoothPos is the offset from position to that
     * aim point. velocity is eased toward smoothPos, and its direction gives the heading.
     */
    public Vec3 targetPos = new Vec3();
    public Vec3 smoothPos = new Vec3();
    public Vec3 velocity = new Vec3();
    public Vector2 compass = new Vector2();
    /**
     * The z of position at the previous update. Its change from one update to the next drives
     * pitch.
     */
    public int lastZ;

    public boolean cameraActive;

    /**
     * fireTimer sums milliseconds in tick. Once it passes a delay derived from fireDelay and tilt,
     * bobPhase is rolled again, so the bobbing gets faster as tilt rises.
     */
    public int fireTimer;
    public short fireDelay;
    /**
     * bobRange is half of the background width beyond 176 pixels. bobOffset shifts the background
     * within that margin in proportion to turnSpeed.
     */
    public byte bobRange;
    public byte bobSpeed;
    public byte bobOffset;
    public byte bobPhase;
    /**
     * 96 when turnSpeed is zero, and smaller as the turn speed grows. Shifts the reticle and the
     * gun sideways in render.
     */
    public short wheelOffset;
    public byte gunRecoil;
    public boolean gunActive;
    public boolean reloading;
    public boolean fired;
    /**
     * Set to 6 by resetState when the gun starts active, and lowered by one for each shot. The gun
     * switches off at the end of a reload that leaves it at 0.
     */
    public byte ammo;
    public short flashTimer;

    public boolean paused;

    /**
     * 0, 1 or 2 for turning one way, going straight, or turning the other way, as set in
     * updateTarget. tick passes it to each object's collides test.
     */
    public byte zone;
    public boolean turningLeft;
    public boolean turningRight;
    public boolean autoHeading;

    public boolean controlsEnabled;
    /**
     * Shown through livesText. onBonus raises it by two.
     */
    public byte livesLeft;
    public StringBuffer livesText;

    /**
     * -1 means the level has no boss. While it is -1 the countdown runs. At 0 or more the boss bar
     * replaces the timer, and above 0 the boss parts are queued as visible objects.
     */
    public int enemyLockOn;
    public static boolean bossNotSpawned = true;

    /**
     * The countdown shown as timeText. millis borrows from seconds, and seconds borrows from
     * minutes.
     */
    public int minutes;
    public int seconds;
    public int millis;
    public StringBuffer timeText;

    public boolean gameOver;
    public short flashPhase;
    public short hitFlash;
    public short hitPhase;

    /**
     * savedSeconds and savedLives give resetState its timer and lives when the ride restarts from
     * a checkpoint other than 0.
     */
    public int messageTimer;
    public int savedSeconds;
    public byte savedLives;
    public boolean dead;
    /**
     * The node where resetState starts the ride. 0 means a fresh start with a two-minute timer.
     * tick sets it back to 0 when time runs out.
     */
    public static short checkpointIndex = 0;
    public boolean bonusShown;

    public SpriteButtons statusAnim;
    public SpriteButtons gunAnim;
    public SpriteButtons fireAnim;
    public SpriteButtons timerAnim;
    public SpriteButtons reloadAnim;
    public SpriteButtons pickupAnim;
    public SpriteButtons ammoAnim;

    public Image backgroundImage;
    public Image reticleImage;
    public Image gunImage;
    public Image ammoImage;
    public Image radarImage;
    public Image dimReticle;
    public SpriteButtons muzzleAnim;

    public SpriteSheet dropResources;
    public SpriteSheet chestResources;
    public SpriteSheet enemyResources;
    public SpriteSheet trapResources;
    public SpriteSheet textResources;

    /**
     * Seeded from the clock in the constructor. Used only for small random jitters in tick and
     * render.
     */
    public Random rng;
    private TextFont font;
    /**
     * currentAction is -1 when no status animation is shown. setAction sets it and gives
     * actionTimer 1200 ms. actionActive is set only for actions -2, 2 and 20.
     */
    private byte currentAction;
    private int actionTimer;
    private boolean actionActive;

    // Interpolation polynomial coefficients:
    private int posAx, posBx, posCx;
    private int posAy, posBy, posCy;
    private int posAz, posBz, posCz;

    /**
     * Synchronized so that two threads calling at the same time cannot both create an instance.
     */
    public static synchronized CaveGame getInstance()
    {
        if (instance == null) instance = new CaveGame();
        return instance;
    }

    /**
     * loadCheckpoints reads TileMap heights and tile data to place nodes and objects, so it runs
     * after the cave for this level is built. resetState runs last because it positions the ride
     * on the loaded checkpoints.
     */
    public final void loadLevel(LevelData levelData) throws Exception
    {
        this.levelData = levelData;

        buildCave(this.levelData.caveName);
        System.gc();

        loadCheckpoints(this.levelData.checkpointPath);
        resetState();
        System.gc();
    }

    /**
     * Reads record 1 of the "Game" store, the only record saveGameToRms writes. Any failure,
     * including the RuntimeException from loadFromBytes, is printed and swallowed. Whatever state
     * the partial load had set is left as it is.
     */
    public final void loadGameFromRms()
    {
        if (SaveData.exists("Game"))
        {
            try
            {
                RecordStore store = RecordStore.openRecordStore("Game", false);
                try
                {
                    this.loadFromBytes(store.getRecord(1));
                }
                finally
                {
                    store.closeRecordStore();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                System.out.println(":: Exception in loadLevelFromRMS()");
            }
        }
        else
            System.out.println(":: there is no saved game in RMS!");
    }

    /**
     * Opening with true creates the store when it is missing. In an empty store the first
     * addRecord gets ID 1, which is the ID that later saves overwrite and loads read. toByteArray
     * also marks collected diamonds and dead guards as removed.
     */
    public final void saveGameToRms()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("Game", true);
            try
            {
                byte[] data = this.toByteArray();
                if (store.getNumRecords() == 0)
                    store.addRecord(data, 0, data.length);
                else
                    store.setRecord(1, data, 0, data.length);
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            System.out.println(":: Exception in saveLevelToRMS()");
        }
    }

    /**
     * Expands the level's packed tables, loads the named cave into the shared tile set, then fills
     * and applies the ground and overlay layers.
     */
    private void buildCave(String caveName) throws Exception
    {
        System.out.println(":: creating Cave");
        int[] map = Tables.expand(levelData.layers, levelData.layerShift);
        int[] mapTileNo = Tables.expand(levelData.colorLayers, levelData.layerShift);
        int[] tileData = Tables.expand(levelData.tileLayers, levelData.tileShift);
        int[][] themeData =
        {
            { 0xff, 0xff, 0xff, 0x00 },
            levelData.layers[1],
            levelData.layers[2]
        };

        int[][] tileDataKeys =
        {
            { 0x00, 0x78, 0x00, 0x00 },
            { 0x00, 0x78, 0x00, 0x10 },
            { 0x00, 0xf0, 0x00, 0x20 },
        };

        Tables.expand(themeData, 32);
        Tables.expand(tileDataKeys, 32);

        // The tile set and layers are created once and reused for later caves
        if (tileSet == null)
        {
            tileSet = new TileMap("/cave/tiles.hei.set", 32);
            TileMap.groundLayer = new TileLayer();
            TileMap.overlayLayer = new TileLayer(new DataInputStream(getClass().getResourceAsStream("/cave/tory.eis")), 32);
        }

        // Runs for every cave, while the allocation above happens only once.
        tileSet.load(caveName);

        TileMap.groundLayer.fillRegion(2, 32, levelData.tileSetId, levelData.tileSetRows, tileData);
        TileMap.groundLayer.applyLayer(map, mapTileNo);
        TileMap.overlayLayer.applyLayer(map, mapTileNo);
        // Keeps the camera scale tied to the tile resolution. For example, with a TileMap.shift of
        // 4, camera coordinates are positions shifted left by 2.
        this.scaleShift = 6 - TileMap.shift;
    }

    /**
     * Reads the level's checkpoint file in this order: node count, then for each node x, y, two
     * links, a gear byte, a sensor count and the sensor indices, then the objects, then height
     * adjustments. Links and indices are unsigned bytes when there are fewer than 255 nodes,
     * otherwise shorts. Three passes then turn gear codes into triggers on the neighbouring nodes,
     * and a final pass moves the enemies to the front of each sensor list.
     */
    public final void loadCheckpoints(String checkpointPath)
    {
        System.out.println(":: loading Checkpoints");
        DataInputStream input;

        try
        {
            input = new DataInputStream(getClass().getResourceAsStream(checkpointPath));
            this.checkpointCount = input.readShort();   // No. of checkpoints
            boolean byteMode = (checkpointCount < 255); // small files store links and indices as bytes

            // The array and its Node objects are reused across levels when large enough, so every
            // field of every node is overwritten below.
            if ((checkpoints == null) || (checkpoints.length < this.checkpointCount))
            {
                checkpoints = new Node[this.checkpointCount];
                System.out.println(":: Reallocating checkpoints [####]");
            }

            int value = 0;
            for (int i = 0; i < checkpointCount; i++)
            {
                if (checkpoints[i] == null) checkpoints[i] = new Node();

                checkpoints[i].trigger = ctrlNormal;
                // x and y are stored as 10-bit fixed point. The height lookup shifts y back down
                // to the raw row value.
                checkpoints[i].data.x = (input.readShort() << 10);
                checkpoints[i].data.y = (input.readShort() << 10);
                // Because + binds tighter than <<, z is (50 + h*3/2 + 6) << 10. For example, a
                // height entry of -20 gives h = 20, 30 after scaling, and z = 86 << 10.
                value = (byte)Math.abs(TileMap.heights[checkpoints[i].data.y >> 10]);
                value = value * 3 / 2;
                checkpoints[i].data.z = (50 + value << 10) + (6 << 10);

                if (byteMode)
                {
                    checkpoints[i].speed = input.readByte();
                    checkpoints[i].angle = input.readByte();
                    // Byte reads are signed, so adding 256 maps them to 0..255. For example, the
                    // byte 0xFF reads -1 and becomes 255.
                    checkpoints[i].speed = checkpoints[i].speed < 0 ? (short)(checkpoints[i].speed + 256) : checkpoints[i].speed;
                    checkpoints[i].angle = checkpoints[i].angle < 0 ? (short)(checkpoints[i].angle + 256) : checkpoints[i].angle;
                }
                else
                {
                    checkpoints[i].speed = input.readShort();
                    checkpoints[i].angle = input.readShort();
                }

                // Link values in the file are stored as index plus one, so a stored 0 becomes -1,
                // meaning no link.
                checkpoints[i].speed--;
                checkpoints[i].angle--;

                checkpoints[i].gear = input.readByte();
                // value is reused as the sensor count. A count byte above 127 reads negative and
                // leaves sensors null.
                value = input.readByte();
                if (value > 0)
                {
                    checkpoints[i].sensors = new short[value];
                    for (int j = 0; j < value; j++)
                    {
                        // Sensor entries are unsigned object indices in the range 0..255.
                        checkpoints[i].sensors[j] = input.readByte();
                        if (checkpoints[i].sensors[j] < 0)
                            checkpoints[i].sensors[j] = (short)(checkpoints[i].sensors[j] + 256);
                    }
                }
                else
                    checkpoints[i].sensors = null;
            }

            // Second pass. Each special node marks the nodes that link to it. A gear 0 node with
            // two links turns its predecessors into slow triggers with gear 1. Gears 2 to 6 give
            // predecessors a spring, barrier or reverse trigger, with the gear negated so they are
            // not matched again. Gears 7, 8, 10 and 11 only set the node's own trigger. A later
            // node whose gear was rewritten here is no longer matched by its original case.
            for (int i = 0; i < checkpointCount; i++)
            {
                if (checkpoints[i].gear == 0)
                {
                    if ((checkpoints[i].speed != -1) && (checkpoints[i].angle != -1))
                    {
                        for (int j = 0; j < checkpointCount; j++)
                        {
                            if ((checkpoints[j].speed == i) || (checkpoints[j].angle == i))
                            {
                                checkpoints[j].trigger = ctrlSlow;
                                checkpoints[j].gear = 1;
                            }
                        }

                        checkpoints[i].gear = 1;
                    }
                }
                else if ((checkpoints[i].gear == 2) || (checkpoints[i].gear == 3))
                {
                    for (int j = 0; j < checkpointCount; j++)
                    {
                        if ((checkpoints[j].speed == i) || (checkpoints[j].angle == i))
                        {
                            checkpoints[j].trigger = ctrlSpring;
                            checkpoints[j].gear = (byte) -checkpoints[i].gear;
                        }
                    }
                }
                else if ((checkpoints[i].gear == 4) || (checkpoints[i].gear == 5))
                {
                    for (int j = 0; j < checkpointCount; j++)
                    {
                        if ((checkpoints[j].speed == i) || (checkpoints[j].angle == i))
                        {
                            checkpoints[j].trigger = ctrlBarrier;
                            checkpoints[j].gear = (byte) -checkpoints[i].gear;
                        }
                    }
                }
                else if (checkpoints[i].gear == 6)
                {
                    for (int j = 0; j < checkpointCount; j++)
                    {
                        if ((checkpoints[j].speed == i) || (checkpoints[j].angle == i))
                        {
                            checkpoints[j].trigger = ctrlReverse;
                            checkpoints[j].gear = (byte) -checkpoints[i].gear;
                        }
                    }
                }
                else if (checkpoints[i].gear == 7)
                    checkpoints[i].trigger = ctrlRepel;
                else if (checkpoints[i].gear == 8)
                    checkpoints[i].trigger = ctrlAttract;
                else if (checkpoints[i].gear == 10)
                    checkpoints[i].trigger = ctrlSeeker;
                else if (checkpoints[i].gear == 11)
                    checkpoints[i].trigger = ctrlDoor;
            }

            // Third pass, one step further back. Nodes that are still gear 0 and link to a node
            // marked in the second pass get the spin trigger. Their gear is replaced by a
            // parameter for it: -2 before slow, 20 or 2 before spring, 0 before barrier, and 4
            // before reverse.
            for (int i = 0; i < checkpointCount; i++)
            {
                value = -1;
                if (checkpoints[i].gear == 1) value = -2; //@slow
                else if (checkpoints[i].gear == -2) value = 20; //@spring
                else if (checkpoints[i].gear == -3) value = 2; //@spring
                else if ((checkpoints[i].gear == -4) || (checkpoints[i].gear == -5)) value = 0; //@barrier
                else if (checkpoints[i].gear == -6) value = 4; //@reverse

                if (value != -1)
                {
                    for (int j = 0; j < checkpointCount; j++)
                    {
                        if ((checkpoints[j].gear == 0) && ((checkpoints[j].speed == i) || (checkpoints[j].angle == i)))
                        {
                            checkpoints[j].trigger = ctrlSpin;
                            checkpoints[j].gear = (byte)value;
                        }
                    }
                }
            }

            // The object count is one unsigned byte, so at most 255 objects. The array grows only
            // when the current one is too short.
            objectCount = input.readByte();
            objectCount = objectCount < 0 ? (short)(objectCount + 256) : objectCount;
            int _objectCount = objectCount;
            if ((objects == null) || (objects.length < _objectCount))
                objects = new Actor[_objectCount];
            this.enemyLockOn = -1; // no boss in this level
            bossNotSpawned = true;

            System.out.println(":: game objects count " + _objectCount);
            // One array is reused as the resource argument for every mine, with its two slots
            // filled again for each mine.
            Object[] mineData = new Object[2];

            for (int i = 0; i < _objectCount; i++)
            {
                // Objects use 16 - TileMap.shift fractional bits, so x >> 16 and y >> 16 give the
                // tile column and row. The height adds the scaled row height to the tile kind's
                // height at the sub-cell, found by masking the finer position bits and stepping
                // rows by subSize.
                int x = (input.readShort() << 16 - TileMap.shift);
                int y = (input.readShort() << 16 - TileMap.shift);
                value = (byte)Math.abs(TileMap.heights[y >> 16 - TileMap.shift]);
                value = value * 3 / 2;
                value += TileMap.tileKinds[(x >> 16) + (y >> 16) * TileMap.width].heightOf(TileMap.tileData[TileMap.tileKinds[(x >> 16) + (y >> 16) * TileMap.width].index][((x >> 16 - TileMap.shift) & TileMap.mask) + ((y >> 16 - TileMap.shift) & TileMap.mask) * TileMap.subSize]);
                int z = value;
                // The group comes from the top three bits by a signed shift, so bytes with the top
                // bit set give groups -4 to -1. The type is the low four bits, and bit 4 is
                // ignored. For example, 0x47 gives group 2 and type 7.
                byte data = input.readByte(); // 'group' and 'type'
                byte group = (byte)(data >> 5);
                byte type = (byte)(data & 0x0F);
                String spriteID = spriteNames[type];

                // Slots below i already hold this level's objects, so the search for a reusable
                // object starts at i.
                int j = i;

                try
                {
                    // Reuse an object of the same kind if one exists, else create one
                    for (; j < objects.length; j++)
                    {
                        // A new object is made when the slot is empty, when the search reaches the
                        // last slot, or for the first boss of this load. Otherwise a leftover
                        // object of the same kind from an earlier level is swapped into slot i.
                        if ((objects[j] == null) || j == objects.length - 1 || (type == 10 && bossNotSpawned))
                        {
                            // Moves the current occupant of slot i to slot j before slot i gets a
                            // new object. When j equals i this is a no-op.
                            objects[j] = objects[i];
                            switch (type)
                            {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    objects[i] = new Mine();
                                    break;

                                case 4:
                                case 5:
                                    objects[i] = new Diamond();
                                    break;

                                case 6:
                                    objects[i] = new TimeBonus();
                                    break;

                                case 7:

                                    objects[i] = new AmmoSprite();
                                    break;

                                case 8:
                                case 9:
                                    objects[i] = new Guard();
                                    break;

                                case 10:
                                    // Marks the level as a boss level, which stops the countdown
                                    // and shows the boss bar. Every boss part is placed at the
                                    // boss's position and takes this object's index.
                                    this.enemyLockOn = 1;
                                    objects[i] = new Boss();
                                    for (int bossListCount = 0; bossListCount < Boss.parts.length; bossListCount++)
                                    {
                                        Actor part = Boss.parts[bossListCount];
                                        part.spawn(x, y, z, chestResources);
                                        part.removed = false;
                                        part.index = (short)i;
                                    }

                                    // Reset on each load, so every load of a boss level
                                    // creates its Boss here.
                                    bossNotSpawned = false;

                                    break;

                                case 12:
                                    objects[i] = new Barricade();
                                    break;

                                case 13:
                                    objects[i] = new Spider();
                                    break;

                                case 14:
                                    objects[i] = new Saver();
                                    break;

                                // Thrown for type numbers with no case here, such as 11 and 15.
                                // The catch below handles it for this object only, so loading goes
                                // on with the next one.
                                default:                        //unrecognized object ID Exception
                                    throw new Exception("No such object in the factory!");
                            }

                            // Recorded so that later levels can find and reuse this object by its
                            // kind.
                            objects[i].kind = type;
                            break;
                        }
                        else
                        if (objects[j].kind == type)
                        {
                            // A leftover of the same kind is swapped into slot i, and slot i's old
                            // occupant goes to j, so no object is lost.
                            Actor reused = objects[j];
                            objects[j] = objects[i];
                            objects[i] = reused;
                            break;
                        }
                    }

                    // Mines get a two-element array of the text sheet and their sprite name. The
                    // boss, the enemies of types 8 and 13, and type 9 get their sprite sheets.
                    // Every other type is looked up by name in the game resource pool.
                    Object resource;

                    //set spriteID/resource for the new object...
                    if (type <= 3)
                    {
                        mineData[0] = textResources;
                        mineData[1] = spriteID;
                        resource = mineData;
                    }
                    else if (type == 10)
                        resource = dropResources;
                    else if ((type == 8) || (type == 13))
                        resource = enemyResources;
                    else if (type == 9)
                        resource = trapResources;
                    else
                        resource = Resources.getInstance().get(spriteID, WagonsMIDlet.gameResourcesPoolID);

                    // The index lets toByteArray save visible objects as positions in objects[].
                    objects[i].index = (short)i; //index in objects[]
                    objects[i].group = group;

                    objects[i].spawn(x, y, z, resource);

                    objects[i].removed = false;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            // Basement checkpoints...
            if (byteMode)
            {
                // The count of height adjustments uses the same byte or short width as the links.
                // Each entry raises a node's z by the stored short minus 50. For example, 60 adds
                // 10 << 10.
                int x = input.readByte();
                _objectCount = x < 0 ? x + 256 : x;
            }
            else
                _objectCount = input.readShort();

            while (_objectCount-- > 0)
            {
                // This local shadows the static checkpointIndex, which this loop leaves unchanged.
                short checkpointIndex = 0;
                if (byteMode)
                    checkpointIndex = input.readByte();
                else
                    checkpointIndex = input.readShort();

                checkpointIndex = (short)(byteMode ? (checkpointIndex < 0 ? (checkpointIndex + 256) : checkpointIndex) : checkpointIndex);
                this.checkpoints[checkpointIndex].data.z += (input.readShort() - 50) << 10; //adjust checkpoint's Z/height
            }

            input.close();

            // Move enemy objects to the front of each checkpoint's sensor list
            int enemyCount = -1;

            // In-place partition. Each enemy (kinds 8, 9, 10 and 13) is swapped into the slot just
            // after the enemies already found. For example, [mine, guard, diamond, spider] becomes
            // [guard, mine, diamond, spider] and then [guard, spider, diamond, mine].
            // updateVisibleObjects stops at 14 objects, so enemies are queued before anything
            // else.
            short temp;
            for (int a = 0; a < checkpointCount; a++)
            {
                if ((checkpoints[a].sensors == null) || (checkpoints[a].sensors.length == 0))
                    continue;

                enemyCount = 0;

                for (int i = 0; i < checkpoints[a].sensors.length; i++)
                {
                    if ((objects[checkpoints[a].sensors[i]].kind == 8) ||
                        (objects[checkpoints[a].sensors[i]].kind == 9) ||
                        (objects[checkpoints[a].sensors[i]].kind == 10) ||
                        (objects[checkpoints[a].sensors[i]].kind == 13))
                    {
                        enemyCount++;

                        // When i equals enemyCount-1 the enemy is already in place.
                        if (i > enemyCount - 1)
                        {
                            temp = checkpoints[a].sensors[enemyCount - 1];
                            checkpoints[a].sensors[enemyCount - 1] = checkpoints[a].sensors[i];
                            checkpoints[a].sensors[i] = temp;
                        }
                    }
                }
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        System.gc();
    }

    /**
     * Places the camera at node 0 with the current heading and turn speed. x and y are scaled by
     * scaleShift, and z is converted from 10-bit fixed point to whole units.
     */
    public final void setCamera(Camera camera)
    {
        this.camera = camera;

        if (this.checkpoints != null)
            this.camera.setPose(this.checkpoints[0].data.x << scaleShift,
                                this.checkpoints[0].data.y << scaleShift,
                                this.checkpoints[0].data.z >> 10, this.heading >> Fixed.shift, 0, this.turnSpeed >> Fixed.shift);
    }

    /**
     * Puts the ride back at the node given by the static checkpointIndex. It refills the timer and
     * lives from scratch or from the saved values, reloads the gun and clears all HUD animations.
     */
    public final void resetState()
    {
        this.cameraActive = true;
        this.turningLeft = false;
        this.inertiaOn = true;
        this.controlsEnabled = true;
        this.autoHeading = false;
        this.turningRight = false;
        this.checkpointsOn = true;
        this.paused = false;
        this.gameOver = false;

        this.animTimer = 0;
        this.flashTimer = 0;
        this.headingDelta = 0;
        this.turnAccel = 0;

        // Starting velocity points from node 0 to node 1, so the first heading follows the track.
        if (this.checkpoints != null)
            if (this.checkpoints.length > 1)
                Vec3.subtract(this.checkpoints[1].data, this.checkpoints[0].data, this.velocity);

        this.pitch = 0;
        this.turnSpeed = 0;
        this.heading = 0;

        // Setup starting checkpoints:
        if (this.checkpoints.length != 0)
        {
            // All four nodes start on the same checkpoint. Because stepTimer is 0x800, the first
            // update call at once runs its segment-start branch. If the trigger is not active,
            // nextCp and lastCp then follow the links, the speed link if there is one and
            // otherwise the angle link.
            this.startCp = this.checkpoints[CaveGame.checkpointIndex];
            this.nextCp = this.startCp;
            this.lastCp = this.startCp;
            this.targetCp = this.startCp;
            this.lastZ = this.targetCp.data.z;
        }

        this.stepTimer = 0x800; // 2.0 in 10-bit fixed point
        // With this tilt, stepTimer advances by 0x06eb >> 6 = 27 per update, so about 38 updates
        // per segment.
        this.tilt = 0x06eb; // resting tilt
        this.visibleCount = 0;
        this.actionTimer = 0;
        this.currentAction = -1;

        // A fresh start gets two minutes. A restart from a checkpoint splits savedSeconds into
        // minutes and seconds; for example, 95 gives 1:35.
        if (CaveGame.checkpointIndex == 0)
        {
            this.minutes = 2;
            this.seconds = 0;
            this.millis = 999;
            this.livesLeft = 0;
        }
        else
        {
            this.minutes = this.savedSeconds / 60;
            this.seconds = this.savedSeconds % 60;
            this.millis = 999;
            this.livesLeft = savedLives;
        }

        this.fireTimer = 0;
        // For example, a background 240 pixels wide gives (240 - 176) >> 1 = 32. The - binds
        // before the >>.
        this.bobRange = (byte)(this.backgroundImage.getWidth() - 176 >> 1);
        this.bobSpeed = 3;
        this.wheelOffset = 96;
        this.fireDelay = 400;
        // The gun can start disabled only on a fresh start, and then it also has no ammo.
        this.gunActive = !(WagonsMIDlet.noGunAtBeginning && (CaveGame.checkpointIndex == 0));
        this.ammo = (byte)(this.gunActive ? 6 : 0);
        this.reloading = false;
        this.dead = false;
        this.flashPhase = 0;
        this.hitFlash = 0;
        this.bonusShown = false;

        this.currentAction = -1;
        this.actionTimer = 0;
        this.actionActive = false;
        this.updateLivesText();
        this.updateTimeText();
    }

    /**
     * Moves the ride along the current curve. When stepTimer passes 0x400 a segment starts again:
     * the target trigger is checked, the three nodes may move on, and the curve, the visible
     * objects and the aim are refreshed. Past 0x200 the target switches once to the middle node.
     * Position is then evaluated, and tilt, velocity, turn speed, heading and pitch are eased.
     */
    public final void update()
    {
        if (this.stepTimer > 0x0400) // [1:10]
        {
            // Update current (target) checkpoint trigger:
            this.targetCp.trigger.prepare(this, this.targetCp);
            // Any overshoot past 0x400 is dropped, and the new curve starts again at parameter 0.
            this.stepTimer = 0;

            // While the trigger stays active, the same three nodes are kept. Otherwise the window
            // moves on by two links: the old end node becomes the start, and the next two nodes
            // follow the speed link, or the angle link when there is no speed link.
            if (!this.targetCp.trigger.isActive())
            {
                // Advance to next set of checkpoints:
                this.startCp = lastCp;
                this.nextCp = checkpoints[(this.startCp.speed != -1) ? this.startCp.speed : this.startCp.angle];
                this.lastCp = checkpoints[(this.nextCp.speed != -1) ? this.nextCp.speed : this.nextCp.angle];

                this.frontCp = this.lastCp;
                this.lookCp = this.lastCp;
            }

            // During the first half of a segment the start node's trigger is the one in effect.
            this.targetCp = this.startCp;

            // Update interpolation polynomial coefficients:
            this.computeCurve();

            // Update any newly visible objects:
            this.updateVisibleObjects(this.targetCp.sensors);

            this.targetCp.trigger.apply(this, this.targetCp);

            // Update regardless of activation state:
            this.updateTarget();
            // Re-arms the half-way step for this segment.
            this.switching = false;
        }

        // Half-way step. The start node's trigger gets one more chance to reshape the curve, then
        // nextCp becomes the target, and its sensors and trigger are applied.
        if (!this.switching && (this.stepTimer > 0x0200))
        {
            // Update current (target) checkpoint trigger:
            this.targetCp.trigger.prepare(this, this.targetCp);

            if (this.targetCp.trigger.isActive())
            {
                // Update interpolation polynomial coefficients:
                this.computeCurve();
                // Update regardless of activation state:
                this.updateTarget();
            }

            this.targetCp = this.nextCp;

            // Update any newly visible objects:
            this.updateVisibleObjects(this.targetCp.sensors);
            this.targetCp.trigger.apply(this, this.targetCp);
            this.switching = true;
        }

        // Evaluates C + B*s + A*s*s with s = stepTimer in 10-bit fixed point. For example, s =
        // 0x200 (0.5) gives evalTime = 0x100 (0.25).
        int evalTime = (this.stepTimer * this.stepTimer) >> 10;
        // Interpolate between last position and next position:
        this.position.x = this.posCx + ((this.posBx * this.stepTimer) >> 10) + ((this.posAx * evalTime) >> 10);
        this.position.y = this.posCy + ((this.posBy * this.stepTimer) >> 10) + ((this.posAy * evalTime) >> 10);
        this.position.z = this.posCz + ((this.posBz * this.stepTimer) >> 10) + ((this.posAz * evalTime) >> 10);

        // tilt sets the speed along the curve. The clamps below keep the step between 0x0333 >> 6
        // = 12 and 0x0a3d >> 6 = 40 per update.
        this.stepTimer += (this.tilt >> 6);

        if (!this.autoHeading)
        {
            if (this.turningLeft)
            {
                // Each call moves tilt by 60 while a direction flag is held. With neither flag
                // set, tilt eases back by a sixteenth of its distance from 0x06eb.
                this.tilt -= 60;

                if (this.tilt < 0x0333) // Lower clamp
                    this.tilt = 0x0333;
            }
            else
            if (this.turningRight)
            {
                this.tilt += 60;

                if (this.tilt > 0x0a3d)
                    this.tilt = 0x0a3d;
            }
            else
                this.tilt -= (this.tilt - 0x06eb) >> 4; // Recovery ease
        }
        else
            this.tilt = (this.tilt * 60293) >> 16;

        Vec3.subtract(this.targetPos, this.position, this.smoothPos);

        // Update camera velocity with some drag:
        this.velocity.x -= (this.velocity.x - this.smoothPos.x) >> 4;
        // Each step moves velocity one sixteenth of the way toward smoothPos. For example, a
        // velocity of 0 and an offset of 160 give 10.
        this.velocity.y -= (this.velocity.y - this.smoothPos.y) >> 4;
        this.velocity.z -= (this.velocity.z - this.smoothPos.z) >> 4;

        // Perpendicular to velocity in the x-y plane, scaled to unit length.
        this.compass.x = this.velocity.y;
        this.compass.y = -this.velocity.x;
        this.compass.normalize();

        if (this.steerInput != 0)
        {
            this.turnSpeed += this.steerInput;

            // Enforce turn speed limits:
            if (this.turnSpeed > maxSpeed)
                this.turnSpeed = maxSpeed;
            else if (this.turnSpeed < -maxSpeed)
                this.turnSpeed = -maxSpeed;
        }

        // Bleed off speed:
        if (this.inertiaOn)
            this.turnSpeed = (this.turnSpeed * fastTurnLimit) >> Fixed.shift;

        // Heading follows the direction of travel plus a drifting offset, less three quarters of
        // turnSpeed. The wrap below corrects only one turn past either end per call.
        this.heading = (Trig.atan2(this.velocity.y, this.velocity.x) << Fixed.shift) + this.headingDelta;
        this.headingDelta += this.turnAccel;
        this.turnAccel = (this.turnAccel * turnRateMax) >> Fixed.shift;
        this.heading -= ((this.turnSpeed * 3) >> 2);

        if (this.heading > (360 << Fixed.shift))
            this.heading -= (360 << Fixed.shift);
        else if (this.heading < 0)
            this.heading += (360 << Fixed.shift);

        // Pitch eases toward minus eight times the height change per update. For example, a steady
        // rise of 100 settles pitch at -800, which the camera receives shifted right by 10.
        this.pitch -= (this.pitch + (((this.position.z - this.lastZ) << 3))) >> 3;
        this.lastZ = this.position.z;
    }

    /**
     * A shot needs an active gun and no reload in progress. Setting reloading blocks further shots
     * until tick finishes the reload animation.
     */
    private void fire()
    {
        if (this.gunActive)
            if (!this.reloading)
            {
                this.fired = true;
                this.reloading = true;
                this.reloadAnim.setFrame(1); // change to firing frame...
                this.reloadAnim.timer = 0;
                this.ammo--;

                if (WagonsMIDlet.soundEnabled)
                    SoundPlayer.play();
            }
    }

    /**
     * Same conversion as setCamera, with pitch also brought down from 10-bit fixed point.
     */
    public final void updateCamera()
    {
        if (this.cameraActive)
            this.camera.setPose(this.position.x << scaleShift, this.position.y << scaleShift,
                                this.position.z >> 10, this.heading >> Fixed.shift, this.pitch >> 10, this.turnSpeed >> Fixed.shift);
    }

    /**
     * Advances one frame by the given number of milliseconds. It updates and hit-tests the visible
     * objects, swaps the animated tile rows, runs the status, reload and flash animations, counts
     * the timer down and eases the bobbing and wheel offsets.
     */
    public final void tick(int t)
    {
        for (int i = 0; i < visibleCount; i++)
        {
            Actor obj = null;
            if ((obj = visibleObjects[i]) == null) continue;

            // A removed object's slot is cleared but not compacted. visibleCount stays as it is
            // until the next updateVisibleObjects.
            if (obj.removed)
            {
                visibleObjects[i] = null;
                continue;
            }

            obj.update(t, this);
            if (obj.collides(camera.x, camera.y, zone))
                obj.onHit(this);
        }

        this.animTimer += t;

        // Swapping each pair of rows and reversing the pair means every 200 ms the two rows trade
        // places, so they alternate.
        if (this.animTimer >= 200)
        {
            this.animTimer = 0;
            byte[] swappedRow = null;
            byte swappedIndex = 0;
            byte[][] map = TileMap.overlayLayer.tiles;

            // Swap the animated tile pairs
            for (int i = 0; i < this.tileSwaps.size(); i++)
            {
                byte[] swap = (byte[])this.tileSwaps.elementAt(i);
                swappedRow = map[swap[1]];
                map[swap[1]] = map[swap[0]];
                map[swap[0]] = swappedRow;
                swappedIndex = swap[1];
                swap[1] = swap[0];
                swap[0] = swappedIndex;
            }
        }

        if (this.currentAction != -1)
        {
            this.statusAnim.update(t);

            // Keeps the status animation looping on two frames. Action 20 loops frames 2 and 3.
            // Other actions loop from their own number to the next frame, with the wrap to frame 0
            // caught when the action is the second-last frame.
            if ((this.currentAction == 20) && (this.statusAnim.frame > 3))
                this.statusAnim.frame = 2;
            else if ((this.statusAnim.frame > currentAction + 1) || ((currentAction == statusAnim.frameCount - 2) && (statusAnim.frame == 0)))
                this.statusAnim.frame = currentAction;

            this.actionTimer -= t;

            if (this.actionTimer <= 0)
            {
                this.currentAction = -1;
                this.actionActive = false;
            }

            this.gunAnim.update(t);
        }

        // With inertia on, steering lasts one frame, so handleKeys must keep setting it while the
        // key is held.
        if (inertiaOn)
            this.steerInput = 0;

        // turningRight survives only while turningLeft is set, so a turningRight from handleKeys
        // lasts until this point.
        if (!turningLeft)
            this.turningRight = false;

        this.timerAnim.update(t);

        // The countdown stops during a boss fight and after death. For example, at 0:00 a negative
        // millis makes seconds -1, then minutes -1. That ends the ride: one life is spent, and the
        // next reset starts fresh from checkpoint 0.
        if ((this.enemyLockOn == -1) && (!this.dead))
        {
            this.millis -= t;

            if (this.millis < 0)
            {
                this.millis += 1000;
                this.seconds--;

                if (this.seconds < 0)
                {
                    this.seconds = 59;
                    this.minutes--;

                    if (this.minutes < 0)
                    {
                        this.minutes = 0;
                        this.seconds = 0;
                        this.millis = 1000;

                        WagonsMIDlet.lifeCount--;
                        this.dead = true;
                        this.gameOver = true;

                        CaveGame.checkpointIndex = 0;
                    }
                }

                this.updateTimeText();
            }
        }

        if (this.cameraActive)
        {
            // amt is turnSpeed as a fraction of maxSpeed. The fire delay shrinks linearly with
            // tilt and is zero at 2621, the same value as the upper tilt clamp 0x0a3d. nextInt can
            // be negative, so bobPhase ranges from -(bobSpeed - 1) to bobSpeed - 1.
            int amt = ((this.turnSpeed << Fixed.shift) / maxSpeed);
            this.bobOffset = (byte)((amt * this.bobRange) >> Fixed.shift);
            int delay = this.fireDelay - (((this.tilt << Fixed.shift) / 2621) * this.fireDelay >> Fixed.shift);
            this.fireTimer += t;

            if ((fireTimer > delay) && (this.tilt > 0))
            {
                this.fireTimer = 0;
                this.bobPhase = (byte)(this.rng.nextInt() % bobSpeed);
            }

            // At full turn speed, (amt >> 4) * 96 comes to about 6 units, so the offset stays
            // between roughly 90 and 96.
            this.wheelOffset = (short)(96 - Math.abs((amt >> 4) * 96 >> Fixed.shift));
        }

        if (this.flashTimer > 0)
            this.flashTimer -= t;

        if (this.reloading)
        {
            this.reloadAnim.timer += t;
            // Recoil follows half a sine wave over the reload duration: 0 at the start, 40 at the
            // middle and 0 at the end.
            this.gunRecoil = (byte)((Trig.sin((180 * this.reloadAnim.timer) / this.reloadAnim.duration) * 40) >> Fixed.shift);

            if (this.reloadAnim.timer > 400)
            {
                this.reloadAnim.setFrame(0); // change to still frame...

                if (this.reloadAnim.timer >= this.reloadAnim.duration)
                {
                    this.reloadAnim.timer = 0;
                    this.reloading = false;
                    this.gunRecoil = 0;

                    if (this.ammo == 0)
                        this.gunActive = false;
                }
            }
        }

        // fired is true only from a fire() call until the end of the next tick.
        this.fired = false;

        if (this.hitFlash > 0)
        {
            this.hitFlash -= t;
            // hitPhase cycles through 0..300 ms, and render shows the save-point text only below
            // 150, so the text blinks.
            this.hitPhase += t;

            if (this.hitPhase > 300)
                this.hitPhase = 0;
        }

        if (this.messageTimer > 0)
            this.messageTimer -= t;

        if (this.dead)
        {
            this.flashPhase += t;

            // flashPhase advances twice as fast after game over or once the bonus is shown.
            if (this.gameOver || this.bonusShown)
                this.flashPhase += t;
        }
    }

    /**
     * Shows pickupAnim over the gun for 400 ms, the time render checks flashTimer against.
     */
    public final void onBonus()
    {
        livesLeft += 2;
        this.updateLivesText();
        this.flashTimer = 400;
        this.pickupAnim.restart();
    }

    /**
     * Bit 4 steers negative and bit 0x20 positive, with bit 4 taking priority. Bits 0x40 and 2 set
     * the two tilt directions, and 0x100 fires. The aim is updated at once when steering. It uses
     * the current turnSpeed, because steerInput is added only in the next update.
     */
    public final void handleKeys(int keys)
    {
        // Cleared before the controls check, so the flag is true only when this call saw its key
        // held.
        this.turningLeft = false;
        if (!this.controlsEnabled) return;

        if ((keys & 4) != 0)
        {
            this.steerInput = -accelStep;
            this.updateTarget();
        }
        else
            if ((keys & 0x20) != 0)
            {
                this.steerInput = accelStep;
                this.updateTarget();
            }

        if ((keys & 0x40) != 0)
            this.turningLeft = true;
        else if ((keys & 2) != 0)
            turningRight = true;

        if ((keys & 0x100) != 0)
            fire();
    }

    /**
     * Draws the view for a 176 by 208 screen. The background, reticle, gun, status and action
     * animations go down first, then either the boss bar or the timer, lives and messages, then
     * the gauge needle and the ammo strip.
     */
    public final void render(Graphics g)
    {
        // The background's bottom edge is kept at 208 plus the bob phase. Its x shifts by the
        // margin and the turn-based offset.
        g.drawImage(this.backgroundImage, -this.bobRange - this.bobOffset,
                    208 + bobPhase - this.backgroundImage.getHeight(), Graphics.TOP | Graphics.LEFT);

        int spriteW = this.reticleImage.getWidth();
        int spriteH = this.reticleImage.getHeight();

        // The reticle's x mirrors the dim reticle's: one moves by 96 - wheelOffset and the other
        // by wheelOffset.
        g.drawRegion(this.reticleImage, 0, 0, spriteW, spriteH, 0, 26 + 96 - this.wheelOffset, 151 + (bobPhase >> 1), 0);

        if (!this.gunActive)
            g.drawRegion(this.dimReticle, 0, 0, spriteW, spriteH, 0, 26 + this.wheelOffset, 151 + (bobPhase >> 1), 0);
        else
        {
            this.reloadAnim.draw(g, 44 + this.wheelOffset + (this.gunRecoil >> 1) - 30, 66 + ((bobPhase >> 1) << 2) + this.gunRecoil);

            int gunX = (camera.viewWidth >> 1) + (176 - this.gunImage.getWidth() >> 1);
            int gunY = (bobPhase >> 1) + (208 - (this.gunImage.getHeight() << 1) >> 1) - 10;

            // The pickup animation is centred over the gun image.
            if (this.flashTimer > 0)
                this.pickupAnim.draw(g, gunX - (this.pickupAnim.width - this.gunImage.getWidth() >> 1),
                                     gunY - (this.pickupAnim.height - this.gunImage.getHeight() >> 1));

            g.drawImage(this.gunImage, gunX, gunY, 0);
        }

        if (this.currentAction >= 0)
        {
            if (this.currentAction == 20)
                this.statusAnim.draw(g, 176 - this.statusAnim.width >> 1, 2, this.statusAnim.frame + 4,
                                     Graphics.TRANS_NONE);
            else
                this.statusAnim.draw(g, 176 - this.statusAnim.width >> 1, 2);
        }

        if (this.actionActive)
            if (this.currentAction == -2)
            {
                // Action -2 draws both side animations, action 2 only the left one and action 20
                // only the right one. In the -2 case the right one shows the other of its first
                // two frames.
                this.muzzleAnim.draw(g, gunAnim.width >> 2,
                                     (gunAnim.height + 208 >> 1) + 0,
                                     gunAnim.frame, Graphics.TRANS_NONE);
                this.gunAnim.draw(g, 176 - (gunAnim.width >> 2) - gunAnim.width,
                                  (gunAnim.height + 208 >> 1) + 0, (gunAnim.frame + 1) % 2,
                                  Graphics.TRANS_NONE);
            }
            else
            if (this.currentAction == 2)
                this.muzzleAnim.draw(g, gunAnim.width >> 2,
                                     (gunAnim.height + 208 >> 1) + 0, gunAnim.frame, Graphics.TRANS_NONE);
            else
                this.gunAnim.draw(g, 176 - (gunAnim.width >> 2) - gunAnim.width,
                                  (gunAnim.height + 208 >> 1) + 0, gunAnim.frame, Graphics.TRANS_NONE);

        // Boss health bar
        if (this.enemyLockOn >= 0)
        {
            // The bar fill scales enemyLockOn against Boss.maxLockOn over the frame width minus 4.
            // For example, 5 of 10 with an 84-pixel frame gives (5 << 8) / 10 = 128, then 128 * 80
            // >> 8 = 40 pixels. Frame 0 is drawn under the fill and frame 1 over it.
            int hbW = 176 - this.ammoAnim.width >> 3;
            this.ammoAnim.draw(g, hbW, 5, 0);
            int hbVal = (enemyLockOn << 8) / Boss.maxLockOn * (this.ammoAnim.width - 4) >> 8;
            g.setColor(0xa00000);
            g.fillRect(hbW + 2, 7, hbVal + 1, this.ammoAnim.height - 6);
            this.ammoAnim.draw(g, hbW, 5, 1);
        }
        else
        {
            this.timerAnim.draw(g, 2, font.getHeight(0x01) + 4);
            this.font.drawText(g, this.timerAnim.width + 5, font.getHeight(0x01) + 3, this.livesText);

            if (this.gameOver)
            {
                TextFont.getInstance().setStyle("FONT_HIGHLIGHTED");
                int lastWidth = font.getWidth(9);
                int lastHeight = font.getHeight(0x01);
                // The time-out text sways up to 5 pixels to either side, with a quarter of
                // flashPhase as the cosine angle.
                int jitter = (Trig.cos(((this.flashPhase >> 2)) % 360) * 5) >> Fixed.shift;
                this.font.drawText(g,
                                   ((176 - lastWidth) >> 1) + jitter,
                                   (208 - lastHeight) >> 2,
                                   TextConstants.timeOutText);
                TextFont.getInstance().setStyle("FONT_SMALL");
            }

            if (this.hitFlash > 0)
            {
                TextFont.getInstance().setStyle("FONT_HIGHLIGHTED");
                int lastWidth = font.getWidth(10);
                int lastHeight = font.getHeight(0x01);

                if (hitPhase < 150)
                    this.font.drawText(g, (176 - lastWidth) >> 1,
                                       (208 - lastHeight) >> 2, TextConstants.savepointText);

                TextFont.getInstance().setStyle("FONT_SMALL");
            }

            // In the last minute the time blinks: it is hidden while millis is 500 or less, unless
            // the player is dead or a message is showing. A showing message makes it highlighted
            // in alternate 256 ms windows.
            if (this.dead || (minutes >= 1) || (millis > 500) || (this.messageTimer > 0))
                if ((this.messageTimer > 0) && (((this.messageTimer >> 0x08) & 0x01) == 0))
                {
                    TextFont.getInstance().setStyle("FONT_HIGHLIGHTED");
                    this.font.drawText(g, 1, 1, this.timeText);
                    TextFont.getInstance().setStyle("FONT_SMALL");
                }
                else
                    this.font.drawText(g, 1, 1, this.timeText);
        }

        // Speed gauge needle angle from the current tilt
        int base = 5;
        // Maps tilt from its 0x0333..0x0a3d range onto a 16.16 fraction, then adds 1/8. The
        // minimum tilt gives 90 * 0x2000 >> 16 = 11, so the angle is 84. The maximum tilt gives
        // 101, so the angle is -6, which the clamp below turns into 1..5.
        long temp = (((long)(this.tilt - 0x0333) << 0x10) / 0x070a /*tilt range*/) + 0x2000;

        if (temp < 0)
            temp = 0;
        else if (this.millis > 500)
            base += ((this.rng.nextInt() % 4) - 2);

        temp = ((90 * temp) >> 16);
        base += 90 - (int)temp;

        if (base < 5)
            base = 5 + (( this.rng.nextInt() % 3) - 2);

        // The needle is 35 pixels long from the top-right corner (176, 0). A smaller angle points
        // it further left.
        int x = (-Trig.cos(base) * 35) >> 8;
        int y = (Trig.sin(base) * 35) >> 8;
        x += 176;
        y += 0;

        g.drawImage(this.radarImage, 176, 0, Graphics.TOP | Graphics.RIGHT);

        // Four lines in three colours give the needle thickness and shading.
        g.setColor(0xff0000);
        g.drawLine(176, 0, x, y);
        g.drawLine(176, 1, x, y);

        g.setColor(0xaa6600);
        g.drawLine(175, 0, x, y);

        g.setColor(0x990000);
        g.drawLine(177, 1, x, y + 1);

        // Draws a strip 9 * ammo pixels tall from the top of the ammo image. It rises by a quarter
        // of the recoil.
        if (this.ammo > 0)
            g.drawRegion(ammoImage, 0, 0, ammoImage.getWidth(), 9 * this.ammo, 0, 1, 52 - (this.gunRecoil >> 2),
                         Graphics.TRANS_NONE);

        // For the first 200 ms of a reload, one 9-pixel slice is drawn below the strip and moves
        // down with the recoil.
        if (this.reloading)
            if (this.reloadAnim.timer < 200)
                g.drawRegion(ammoImage, 0, 0, ammoImage.getWidth(), 9, 0, 1, 52 + ((this.ammo + 1) * 5) + this.gunRecoil,
                             Graphics.TRANS_NONE);
    }

    /**
     * A repeated action keeps its animation frame and only gets its 1200 ms again. The animation
     * restarts only when a different action is set. Action 20 starts on frame 2 to match the loop
     * in tick.
     */
    public final void setAction(byte action)
    {
        this.actionTimer = 1200;

        if ((action != this.currentAction) || (this.actionTimer <= 0))
        {
            this.statusAnim.setFrame((action == 20) ? 2 : action);
            this.statusAnim.reset();
        }

        this.currentAction = action;

        if (action == -2 || action == 20 || action == 2)
        {
            this.actionActive = true;
            this.gunAnim.setFrame(0); // reset animation to frame 0
        }
    }

    /**
     * Two characters: the tens digit, or a space below 10, then the units digit. For example, 7
     * gives " 7" and 12 gives "12". The text is right for 0 to 99.
     */
    public final void updateLivesText()
    {
        this.livesText.setCharAt(0, (char)((this.livesLeft < 10) ? 32 : (48 + this.livesLeft / 10)));
        this.livesText.setCharAt(1, (char)(48 + this.livesLeft % 10));
    }

    /**
     * Writes "MM SS" into the five-character buffer. For example, 1:05 gives "01 05".
     */
    public final void updateTimeText()
    {
        this.timeText.setCharAt(0, (char)(48 + (this.minutes / 10)));
        this.timeText.setCharAt(1, (char)(48 + (this.minutes % 10)));
        this.timeText.setCharAt(2, ' ');
        this.timeText.setCharAt(3, (char)(48 + (this.seconds / 10)));
        this.timeText.setCharAt(4, (char)(48 + (this.seconds % 10)));
    }

    /**
     * Fits a quadratic through startCp at s = 0, nextCp at s = 0.5 and lastCp at s = 1. For
     * example, with start 0, next 10 and last 40: A = 2 * (40 - 20 + 0) = 40 and B = 40 - 0 - 40 =
     * 0, so s = 0.5 gives 40 * 0.25 = 10 and s = 1 gives 40.
     */
    private final void computeCurve()
    {
        // Quadratic curve through the start, next and last checkpoints:
        this.posAx = ((this.lastCp.data.x - (2 * this.nextCp.data.x) + this.startCp.data.x) << 1);
        this.posBx = ((this.lastCp.data.x - this.startCp.data.x) - this.posAx);
        this.posCx = this.startCp.data.x;

        this.posAy = ((this.lastCp.data.y - (2 * this.nextCp.data.y) + this.startCp.data.y) << 1);
        this.posBy = ((this.lastCp.data.y - this.startCp.data.y) - this.posAy);
        this.posCy = this.startCp.data.y;

        this.posAz = ((this.lastCp.data.z - (2 * this.nextCp.data.z) + this.startCp.data.z) << 1);
        this.posBz = ((this.lastCp.data.z - this.startCp.data.z) - this.posAz);
        this.posCz = this.startCp.data.z;
    }

    /**
     * Turning negative aims between lookCp and its speed link, or its angle link when there is
     * none. Otherwise it aims between frontCp and its angle link, or its speed link when there is
     * none. Only x and y are halved, so z keeps the sum of the two heights. The zone is 0 below
     * -steerThreshold, 2 above +steerThreshold, and 1 between.
     */
    private final void updateTarget()
    {
        if (!this.checkpointsOn) return;
        // Aim at the midpoint between a node and its link in the turning direction:
        Node node;
        Vec3 bias;
        bias = (this.turnSpeed < 0) ? (node = this.lookCp).speed == -1 ? checkpoints[node.angle].data : checkpoints[node.speed].data : (node = this.frontCp).angle != -1 ? checkpoints[node.angle].data : checkpoints[node.speed].data;
        Vec3.add(node.data, bias, this.targetPos);

        this.targetPos.x >>= 1;
        this.targetPos.y >>= 1;
        this.zone = this.turnSpeed < -steerThreshold ? 0 : this.turnSpeed > steerThreshold ? (byte)2 : 1;
    }

    private final void updateVisibleObjects(short[] sensors)
    {
        // An empty sensor list keeps the previous render queue and visible list as they are.
        if ((sensors == null) || (sensors.length == 0)) return;
        this.renderer.reset();
        this.renderer.addToQueue(this.tileSet);
        this.visibleCount = 0;

        // Boss parts go first while the boss is locked on. Sensor objects follow, with enemies
        // first as sorted by loadCheckpoints. Both stop at 14, the size of visibleObjects.
        for (int i = 0; i < Boss.partCount && this.enemyLockOn > 0; i++)
        {
            Bossling part = Boss.parts[i];

            this.renderer.addToQueue(part);
            this.visibleObjects[this.visibleCount] = part;
            this.visibleCount++;

            if (this.visibleCount == 14)
            {
                System.out.println(":: Maximum number of visible game objects reached!");
                break;
            }
        }

        for (int i = 0; i < sensors.length; i++)
        {
            Actor obj = null;
            // Missing and removed objects are skipped, so they take no visible slot.
            if ((obj = objects[sensors[i]]) == null || obj.removed) continue;

            this.renderer.addToQueue(obj);

            this.visibleObjects[this.visibleCount] = obj; // store it for tick() too
            this.visibleCount++;

            if (this.visibleCount == 14)
            {
                System.out.println(":: Maximum number of visible game objects reached!");
                break;
            }
        }
    }

    /**
     * Rebuilds the level by name through loadLevel, which also runs resetState with the current
     * checkpointIndex. It then overwrites the ride state in the same order toByteArray writes it.
     * Any failure becomes a RuntimeException.
     */
    private final void loadFromBytes(byte[] record)
    {
        // The level is loaded first so that the objects exist before their state is restored
        try
        {
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream input = new DataInputStream(stream);
            String name = input.readUTF(); // the name...
            levelData = new LevelData(name);
            this.loadLevel(this.levelData);
            // Each bit holds one boolean, in the same order as the flags in toByteArray.
            short data = input.readShort(); // all flags in one short
            cameraActive = ((data & 0x0001) != 0);
            turningLeft = ((data & 0x0002) != 0);
            inertiaOn = ((data & 0x0004) != 0);
            controlsEnabled = ((data & 0x0008) != 0);
            autoHeading = ((data & 0x0010) != 0);
            switching = ((data & 0x0020) != 0);
            turningRight = ((data & 0x0040) != 0);
            checkpointsOn = ((data & 0x0080) != 0);
            gunActive = ((data & 0x0100) != 0);
            reloading = ((data & 0x0200) != 0);
            paused = ((data & 0x0400) != 0);
            dead = ((data & 0x0800) != 0);

            this.heading = input.readInt();
            this.pitch = input.readInt();
            this.turnSpeed = input.readInt();
            this.lastZ = input.readInt(); // lastZ

            position.x = input.readInt();
            position.y = input.readInt();
            position.z = input.readInt();

            targetPos.x = input.readInt();
            targetPos.y = input.readInt();
            targetPos.z = input.readInt();

            smoothPos.x = input.readInt();
            smoothPos.y = input.readInt();
            smoothPos.z = input.readInt();

            velocity.x = input.readInt();
            velocity.y = input.readInt();
            velocity.z = input.readInt();

            zone = input.readByte();
            // Nodes are saved as indices into checkpoints, so the level must already be loaded
            // when they are read.
            startCp = checkpoints[input.readShort()];
            nextCp = checkpoints[input.readShort()];
            lastCp = checkpoints[input.readShort()];
            targetCp = checkpoints[input.readShort()];
            lookCp = checkpoints[input.readShort()];
            frontCp = checkpoints[input.readShort()];

            // Recalculate piecewise curve interpolation coefficients.
            this.computeCurve();

            this.stepTimer = input.readInt();
            this.tilt = input.readInt();

            this.minutes = input.readByte();
            this.seconds = input.readByte();
            this.millis = input.readShort();
            this.updateTimeText();

            this.savedSeconds = input.readInt();
            this.livesLeft = input.readByte();
            this.updateLivesText();
            this.savedLives = input.readByte();
            short recoveredInx;

            // Indices of removed objects, terminated by -1
            while ((recoveredInx = input.readShort()) != -1)
                objects[recoveredInx].removed = true;

            visibleCount = input.readByte();

            // A saved -1 or an empty object slot gives a null entry.
            for (int i = 0; i < visibleCount; i++)
                visibleObjects[i] = (( recoveredInx = input.readShort()) == -1) || (objects[recoveredInx] == null)
                                    ? null : (visibleObjects[i] = objects[recoveredInx]);

            this.ammo = input.readByte();
            // Read last, so the resetState inside loadLevel used the value from before this load.
            CaveGame.checkpointIndex = input.readShort();
            stream.close();
            input.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new RuntimeException("Record initialising failed");
        }

    }

    /**
     * Writes the level name, then the flags, ride vectors, node indices, timer, lives, removed
     * objects, visible objects, ammo and start checkpoint, in the order loadFromBytes reads them.
     */
    private final byte[] toByteArray()
    {
        System.out.println(":: Game toByteArray");
        try
        {
            // Write the state to a ByteArrayOutputStream and return a byte array
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            output.writeUTF(this.levelData.name); // save the level's name
            short flags = 0;
            flags |= (this.cameraActive ? 0x0001 : 0);
            flags |= (this.turningLeft ? 0x0002 : 0);
            flags |= (this.inertiaOn ? 0x0004 : 0);
            flags |= (this.controlsEnabled ? 0x0008 : 0);
            flags |= (this.autoHeading ? 0x0010 : 0);
            flags |= (this.switching ? 0x0020 : 0);
            flags |= (this.turningRight ? 0x0040 : 0);
            flags |= (this.checkpointsOn ? 0x0080 : 0);
            flags |= (this.gunActive ? 0x0100 : 0);
            flags |= (this.reloading ? 0x0200 : 0);
            flags |= (this.paused ? 0x0400 : 0);
            flags |= (this.dead ? 0x0800 : 0);
            output.writeShort(flags);

            output.writeInt(this.heading);
            output.writeInt(this.pitch);
            output.writeInt(this.turnSpeed);
            output.writeInt(this.lastZ); // lastZ
            output.writeInt(this.position.x);
            output.writeInt(this.position.y);
            output.writeInt(this.position.z);
            output.writeInt(this.targetPos.x);
            output.writeInt(this.targetPos.y);
            output.writeInt(this.targetPos.z);
            output.writeInt(this.smoothPos.x);
            output.writeInt(this.smoothPos.y);
            output.writeInt(this.smoothPos.z);
            output.writeInt(this.velocity.x);
            output.writeInt(this.velocity.y);
            output.writeInt(this.velocity.z);
            output.writeByte(this.zone);

            short startIndex = 0,
                  nextIndex = 0,
                  lastIndex = 0,
                  frontIndex = 0,
                  targetIndex = 0,
                  lookIndex = 0;

            // Turns node references into indices by identity. A reference with no match is written
            // as 0.
            for (short i = 0; i < checkpointCount; i++)
            {
                if (this.checkpoints[i] == this.targetCp)
                    targetIndex = i;
                if (this.checkpoints[i] == this.startCp)
                    startIndex = i;
                if (this.checkpoints[i] == this.nextCp)
                    nextIndex = i;
                if (this.checkpoints[i] == this.lastCp)
                    lastIndex = i;
                if (this.checkpoints[i] == this.lookCp)
                    lookIndex = i;
                if (this.checkpoints[i] == this.frontCp)
                    frontIndex = i;
            }

            output.writeShort(startIndex);
            output.writeShort(nextIndex);
            output.writeShort(lastIndex);
            output.writeShort(targetIndex);
            output.writeShort(lookIndex);
            output.writeShort(frontIndex);
            output.writeInt(this.stepTimer);
            output.writeInt(this.tilt);
            output.writeByte(this.minutes);
            output.writeByte(this.seconds);
            output.writeShort(this.millis);
            output.writeInt(this.savedSeconds);
            output.writeByte(this.livesLeft);
            output.writeByte(this.savedLives);

            boolean isRemoved = false;

            for (short i = 0; i < objectCount; i++)
            {
                // Only removed objects are listed; the rest are spawned again from the level data
                isRemoved = (this.objects[i] != null) && this.objects[i].removed;
                if (isRemoved)
                    output.writeShort(i);
                else
                    if ((this.objects[i] instanceof Diamond) ? ((Diamond)this.objects[i]).collected : (this.objects[i] instanceof Guard) && (((Guard)this.objects[i]).dead))
                    {
                        output.writeShort(i);
                        this.objects[i].removed = true;
                    }
            }

            output.writeShort(-1); // mark the end
            output.writeByte(visibleCount);
            for (int i = 0; i < visibleCount; i++)
                output.writeShort((visibleObjects[i] == null) || (objects[visibleObjects[i].index] == null) ? -1 : visibleObjects[i].index);

            output.writeByte(this.ammo);
            output.writeShort(CaveGame.checkpointIndex);
            byte[] data = buffer.toByteArray();

            buffer.close();
            output.close();
            return data;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new RuntimeException("Creating byte array from record failed");
        }
    }

    /**
     * Starting capacities are 14 visible objects, 300 checkpoints and 165 objects. loadCheckpoints
     * grows the last two when a level needs more. The text buffers are sized to the five and two
     * characters that updateTimeText and updateLivesText write. Three row pairs are registered for
     * the tile animation.
     */
    private CaveGame()
    {
        this.visibleObjects = new Actor[14];
        this.checkpoints = new Node[300];
        this.objects = new Actor[165];
        this.font = TextFont.getInstance();
        rng = new Random();
        rng.setSeed(System.currentTimeMillis());
        timeText = new StringBuffer("00 00");
        livesText = new StringBuffer(" 0");
        tileSwaps = new Vector();
        byte[] tileSwap = new byte[2];
        tileSwap[0] = 0x22;
        tileSwap[1] = 0x28;
        tileSwaps.addElement(tileSwap);
        tileSwap = new byte[2];
        tileSwap[0] = 0x23;
        tileSwap[1] = 0x29;
        tileSwaps.addElement(tileSwap);
        tileSwap = new byte[2];
        tileSwap[0] = 0x24;
        tileSwap[1] = 0x2a;
        tileSwaps.addElement(tileSwap);
    }
}
