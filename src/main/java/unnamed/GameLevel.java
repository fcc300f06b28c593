/*
 * Runs one cave level: it loads the terrain and a graph of checkpoints from resources, moves the
 * player along a quadratic curve through a sliding window of three checkpoints, and draws the sky,
 * cockpit and HUD. One shared instance holds all the state. The caller loads a level, attaches a
 * camera, and then each frame passes the keys to handleInput and calls stepPhysics, updateCamera,
 * tick and render. Each checkpoint carries a behaviour object whose release and apply run as the
 * player leaves and reaches it. Progress is written to a record store as a single record, and
 * serializeState and deserializeState must agree on its byte layout.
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
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Most fields are public. This instance is handed to every checkpoint behaviour and game object
 * through apply, release, onEvent and tick.
 */
public final class GameLevel {
    /**
     * Indexed by the low four bits of each object's flag byte in the checkpoints file. For types 0
     * to 3 the name goes with signAnimations, not with a pooled resource.
     */
    public static final String[] spriteNames = {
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
        "ANIMSPRITE_SAVER"
    };
    /**
     * Both damping factors are fractions of Constants.UNIT and are applied as value * factor >>
     * FIXED_SHIFT. spinDamping keeps 94 of every 100 parts of headingVelocity each step.
     */
    public static final int spinDamping = 94 * Constants.UNIT / 100;
    public static final int turnDamping = 90 * Constants.UNIT / 100;
    /**
     * turnStep is what handleInput puts in turnInput, and stepPhysics adds it to turnSpeed each
     * step, clamped to plus or minus maxTurnSpeed. Inside plus or minus turnDeadZone, trackSide
     * stays at 1.
     */
    public static final int turnStep = 4 * Constants.UNIT;
    public static final int maxTurnSpeed = 20 * Constants.UNIT;
    public static final int turnDeadZone = 10 * Constants.UNIT;
    public static final int[] scaleSteps = {512, 848, 1536};
    public ScanlineRenderer renderer;
    public LevelData levelData;
    public Terrain tileMap;
    /**
     * Filled by the constructor with three pairs of wall texture tile indices, which tick swaps
     * every 200 ms.
     */
    public Vector swapPairs = new Vector();
    public short swapTimer;
    /**
     * Pooled across levels: the array only grows, and gameObjectCount tells how many leading slots
     * the current level uses. visibleObjects holds at most 14 entries, the cap enforced by
     * collectVisible.
     */
    public GameEntity[] gameObjects;
    public short gameObjectCount;
    public GameEntity[] visibleObjects;
    public short visibleCount;
    /**
     * Grown only when a level has more checkpoints than the array holds. checkpointCount is the
     * number used by the current level.
     */
    public Link[] checkpoints;
    public short checkpointCount;
    /**
     * The curve passes nearCheckpoint at trackPosition 0, midCheckpoint at 512 and farCheckpoint
     * at 1024. currentCheckpoint is whichever of near or mid was reached last. reverse and forward
     * are set to far on each advance, and updateTrackSide reads them.
     */
    public Link nearCheckpoint;
    public Link midCheckpoint;
    public Link farCheckpoint;
    public Link currentCheckpoint;
    public Link reverseCheckpoint;
    public Link forwardCheckpoint;
    public boolean passedMid;
    /**
     * Set by buildCave to 6 - Terrain.scaleShift. Player and checkpoint x and y are shifted left
     * by it when handed to the camera.
     */
    public int renderShift;
    /**
     * Behaviour singletons shared by every checkpoint and level. loadCheckpoints picks one per
     * checkpoint from its kind.
     */
    public static PlainTrack plainTrack = new PlainTrack();
    public static LinkResolver abyssTrack = new LinkResolver();
    public static SetPositionAction signTrack = new SetPositionAction();
    public static BarrierTrack barrierTrack = new BarrierTrack();
    public static BounceTrack bounceTrack = new BounceTrack();
    public static SelectWagonAction finishTrack = new SelectWagonAction();
    public static RampTrack rampTrack = new RampTrack();
    public static SelectTargetHandler spawnTrack = new SelectTargetHandler();
    public static PathStepHandler sharpBendTrack = new PathStepHandler();
    public static TutorialHints hintTrack = new TutorialHints();
    /**
     * Progress along the current segment, from 0 to 1024. Crossing 512 hands over to mid, and
     * going past 1024 starts the next segment. reset sets it to 2048, so the first stepPhysics
     * sets up a segment at once.
     */
    public int trackPosition;
    /**
     * Held between 819 and 2621 while braking or accelerating, and eased back to 1771 when idle.
     * Each step adds speed >> 6 to trackPosition: at 1771 that is 27, so a segment takes 38 steps.
     */
    public int speed;
    public Camera camera;
    public int heading;
    public int turnSpeed;
    public int tilt;
    public int headingDrift;
    public int headingVelocity;
    public int turnInput;
    public boolean autoCenter;
    public boolean steeringEnabled;
    /**
     * cameraCurrent eases toward cameraGoal, which is cameraAnchor minus playerPos. The heading
     * comes from its angle, and sideVector is its normalized perpendicular.
     */
    public Vector3 playerPos = new Vector3();
    public Vector3 cameraAnchor = new Vector3();
    public Vector3 cameraGoal = new Vector3();
    public Vector3 cameraCurrent = new Vector3();
    public Vector2 sideVector = new Vector2();
    public int lastHeight;
    public boolean renderEnabled;
    public int shakeTimer;
    public short shakeInterval;
    public byte scrollOffset;
    public byte shakeLimit;
    public byte parallaxX;
    public byte shakeY;
    public short wheelOffset;
    public byte bobOffset;
    public boolean gunEnabled;
    public boolean firing;
    public boolean fireJustPressed;
    public byte ammo;
    public short flashTimer;
    public boolean frozen;
    public byte trackSide;
    public boolean brakeInput;
    public boolean accelInput;
    public boolean straightenMode;
    public boolean controlsEnabled;
    public byte scoreValue;
    public StringBuffer scoreText;
    /**
     * -1 when the level has no type 10 object. In that case the countdown runs and the HUD shows
     * the score and timer. Loading a type 10 object sets it to 1, and the charge bar is drawn in
     * their place.
     */
    public int chargeLevel;
    /**
     * Static, so it stays false after the first type 10 object has been built, for as long as the
     * class is loaded.
     */
    public static boolean firstFireball = true;
    /**
     * The countdown. millisLeft borrows into seconds, and seconds into minutes. A fresh start is
     * 2:00.
     */
    public int minutes;
    public int seconds;
    public int millisLeft;
    public StringBuffer timerText;
    public boolean gameOver;
    public short gameOverTimer;
    public short savepointFlashTimer;
    public short savepointFlashPhase;
    public int notifyTimer;
    /**
     * Seconds and score that reset restores when startCheckpoint is not 0. For example, savedTicks
     * 95 gives 1 minute 35 seconds.
     */
    public int savedTicks;
    public byte savedScore;
    public boolean dead;
    /**
     * Static, so it survives reset and reloads. deserializeState reads it back, and a timeout in
     * tick sets it to 0.
     */
    public static short startCheckpoint = 0;
    public boolean victory;
    public AnimatedSprite2 alertBanner;
    public AnimatedSprite2 dialogBanner;
    public AnimatedSprite2 overlayBanner;
    public AnimatedSprite2 hudBar;
    public AnimatedSprite2 gunAnimation;
    public AnimatedSprite2 explosionAnim;
    public AnimatedSprite2 chargeBar;
    public Image skyImage;
    public Image wheelImage;
    public Image carImage;
    public Image ammoImage;
    public Image aimImage;
    public AnimationSet signAnimations;
    private static GameLevel instance;
    public Random random = new Random();
    private TextRenderer fontManager;
    /**
     * -1 means no alert is showing. alertTimer counts down from 1200 ms. alertVisible turns on the
     * dialog banner for types -2, 2 and 20.
     */
    private byte alertType;
    private int alertTimer;
    private boolean alertVisible;
    /**
     * Coefficients of the quadratic set by computeCurve for each axis: position = quad *
     * t*t/1024/1024 + linear * t/1024 + base, with t being trackPosition.
     */
    private int xQuad;
    private int xLinear;
    private int xBase;
    private int yQuad;
    private int yLinear;
    private int yBase;
    private int zQuad;
    private int zLinear;
    private int zBase;

    /**
     * Creates the instance lazily on first call. It is synchronized, so concurrent first calls get
     * a single instance.
     */
    public static synchronized GameLevel getInstance() {
        if (instance == null) {
            instance = new GameLevel();
        }
        return instance;
    }

    /**
     * loadCheckpoints reads Terrain.heights, cells and tile data, so buildCave runs first. reset
     * reads the checkpoints, so it runs last. Failures in buildCave pass to the caller.
     */
    public final void loadLevel(LevelData level) throws Exception {
        levelData = level;
        buildCave(level.caveName);
        System.gc();
        loadCheckpoints(level.checkpointsPath);
        reset();
        System.gc();
    }

    /**
     * Reads record 1 of the "Game" store and rebuilds the whole level from it. If the store is
     * missing or any step throws, it prints a message, and the current state may be left half
     * restored.
     */
    public final void loadSavedGame() {
        if (RecordStorage.exists("Game")) {
            try {
                RecordStore store = RecordStore.openRecordStore("Game", false);
                try {
                    deserializeState(store.getRecord(1));
                } finally {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println(":: Exception in loadLevelFromRMS()");
            }
        } else {
            System.out.println(":: there is no saved game in RMS!");
        }
    }

    /**
     * The store keeps one record: the first save adds it, and later saves overwrite record 1. The
     * store is closed even when serializing throws, and the exception is then printed, not passed
     * on.
     */
    public final void saveGameToRms() {
        try {
            RecordStore store = RecordStore.openRecordStore("Game", true);
            try {
                byte[] data = serializeState();
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(":: Exception in saveLevelToRMS()");
        }
    }

    /**
     * Builds the fog and ground palettes from levelData, then loads the cave tiles. The terrain
     * and both static textures are created only on the first call, and later levels reload into
     * them. The palettes of both textures are recomputed on every level.
     */
    private void buildCave(String caveName) throws Exception {
        System.out.println(":: creating Cave");
        int[] fogColours = ImageUtil.buildPalette(levelData.palettes, levelData.paletteSize);
        int[] fogFactors = ImageUtil.buildPalette(levelData.fogWeights, levelData.paletteSize);
        int[] groundColours = ImageUtil.buildPalette(levelData.groundRows, levelData.groundSize);
        int[][] cr = {{255, 255, 255, 0}, levelData.palettes[1], levelData.palettes[2]};
        int[][] cr1 = {{0, 120, 0, 0}, {0, 120, 0, 16}, {0, 240, 0, 32}};
        ImageUtil.buildPalette(cr, 32);
        ImageUtil.buildPalette(cr1, 32);
        if (tileMap == null) {
            tileMap = new Terrain("/cave/tiles.hei.set", 16);
            Terrain.tileTexture = new Texture();
            Terrain.wallTexture = new Texture(new DataInputStream(this.getClass().getResourceAsStream("/cave/tory.eis")), 16);
        }
        tileMap.load(caveName);
        Terrain.tileTexture.generate(1, 16, levelData.noiseAmplitude, levelData.noiseFactor, groundColours);
        Terrain.tileTexture.computePalettes(fogColours, fogFactors);
        Terrain.wallTexture.computePalettes(fogColours, fogFactors);
        renderShift = 6 - Terrain.scaleShift;
    }

    /**
     * Reads, in this order: the checkpoint count, then per checkpoint its position, links, kind
     * and skipped extra bytes; then the object count and the objects; then height corrections. On
     * IOException it prints the trace and keeps whatever was read so far.
     */
    public final void loadCheckpoints(String path) {
        System.out.println(":: loading Checkpoints");
        try {
            int i;
            byte height;
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
            short count = in.readShort();
            checkpointCount = count;
            // small levels store links and indices as unsigned bytes
            boolean smallFormat = count < 255;
            // The array only grows. A level with fewer checkpoints reuses the existing Link
            // objects, and each of their fields is overwritten below.
            if (checkpoints == null || checkpoints.length < count) {
                checkpoints = new Link[count];
                System.out.println(":: Reallocating checkpoints [####]");
            }
            for (i = 0; i < count; i++) {
                if (checkpoints[i] == null) {
                    checkpoints[i] = new Link();
                }
                checkpoints[i].behaviour = plainTrack;
                // x and y are stored in units of 1 << 10. z is built from the terrain height at
                // the row y >> 11. For example, height 20 gives zpos 50 + 30 = 80, and z = (80 <<
                // 10) - 3072 = 78848.
                checkpoints[i].position.x = in.readShort() << 10;
                checkpoints[i].position.y = in.readShort() << 10;
                height = (byte) Math.abs(Terrain.heights[checkpoints[i].position.y >> 11]);
                int zpos = 50 + height * 3 / 2;
                checkpoints[i].position.z = (zpos << 10) - 3072;
                // After decoding, a link of -1 means none: a stored 0 becomes -1. In the byte
                // format, stored 200 is read as -56, lifted to 200, and becomes index 199.
                if (!smallFormat) {
                    checkpoints[i].linkA = (short) (in.readShort() - 1);
                    checkpoints[i].linkB = (short) (in.readShort() - 1);
                } else {
                    checkpoints[i].linkA = in.readByte();
                    checkpoints[i].linkB = in.readByte();
                    if (checkpoints[i].linkA < 0) {
                        checkpoints[i].linkA = (short) (checkpoints[i].linkA + 256);
                    }
                    if (checkpoints[i].linkB < 0) {
                        checkpoints[i].linkB = (short) (checkpoints[i].linkB + 256);
                    }
                    checkpoints[i].linkA = (short) (checkpoints[i].linkA - 1);
                    checkpoints[i].linkB = (short) (checkpoints[i].linkB - 1);
                }

                checkpoints[i].kind = in.readByte();

                // skip the unused extra bytes of the checkpoint
                byte numLen = in.readByte();
                if (numLen > 0) {
                    for (int xh = 0; xh < numLen; xh++) {
                        in.readByte();
                    }
                }
            }

            // Marks are put on the checkpoints that link to a special one. A kind 0 checkpoint
            // with both links set becomes kind 1, and its predecessors get barrierTrack and kind
            // 1. For kinds 2 and 3 the predecessors get bounceTrack, for 4 and 5 sharpBendTrack,
            // and for 6 abyssTrack, with the negated kind. Kinds 7, 8, 10 and 11 set the behaviour
            // of the checkpoint itself.
            for (i = 0; i < count; i++) {
                if (checkpoints[i].kind == 0) {
                    if (checkpoints[i].linkA != -1 && checkpoints[i].linkB != -1) {
                        for (int j = 0; j < count; j++) {
                            if (checkpoints[j].linkA == i || checkpoints[j].linkB == i) {
                                checkpoints[j].behaviour = barrierTrack;
                                checkpoints[j].kind = 1;
                            }
                        }

                        checkpoints[i].kind = 1;
                    }
                } else if (checkpoints[i].kind != 2 && checkpoints[i].kind != 3) {
                    if (checkpoints[i].kind == 4 || checkpoints[i].kind == 5) {
                        for (int j = 0; j < count; j++) {
                            if (checkpoints[j].linkA == i || checkpoints[j].linkB == i) {
                                checkpoints[j].behaviour = sharpBendTrack;
                                checkpoints[j].kind = (byte) (-checkpoints[i].kind);
                            }
                        }
                    } else if (checkpoints[i].kind == 6) {
                        for (int j = 0; j < count; j++) {
                            if (checkpoints[j].linkA == i || checkpoints[j].linkB == i) {
                                checkpoints[j].behaviour = abyssTrack;
                                checkpoints[j].kind = (byte) (-checkpoints[i].kind);
                            }
                        }
                    } else if (checkpoints[i].kind == 7) {
                        checkpoints[i].behaviour = rampTrack;
                    } else if (checkpoints[i].kind == 8) {
                        checkpoints[i].behaviour = finishTrack;
                    } else if (checkpoints[i].kind == 10) {
                        checkpoints[i].behaviour = spawnTrack;
                    } else if (checkpoints[i].kind == 11) {
                        checkpoints[i].behaviour = hintTrack;
                    }
                } else {
                    for (int j = 0; j < count; j++) {
                        if (checkpoints[j].linkA == i || checkpoints[j].linkB == i) {
                            checkpoints[j].behaviour = bounceTrack;
                            checkpoints[j].kind = (byte) (-checkpoints[i].kind);
                        }
                    }
                }
            }

            // Only checkpoints still of kind 0 that link to a marked checkpoint change here. They
            // get signTrack and a code: 1 → -2, -2 → 20, -3 → 2, -4 or -5 → 0, -6 → 4. Any other
            // kind leaves code -1 and changes nothing. The codes -2, 2 and 20 are also the alert
            // types for which showAlert turns on the dialog banner.
            for (i = 0; i < count; i++) {
                byte code = -1;
                if (checkpoints[i].kind == 1) {
                    code = -2;
                } else if (checkpoints[i].kind == -2) {
                    code = 20;
                } else if (checkpoints[i].kind == -3) {
                    code = 2;
                } else if (checkpoints[i].kind != -4 && checkpoints[i].kind != -5) {
                    if (checkpoints[i].kind == -6) {
                        code = 4;
                    }
                } else {
                    code = 0;
                }

                if (code != -1) {
                    for (int j = 0; j < count; j++) {
                        if (checkpoints[j].kind == 0 && (checkpoints[j].linkA == i || checkpoints[j].linkB == i)) {
                            checkpoints[j].behaviour = signTrack;
                            checkpoints[j].kind = code;
                        }
                    }
                }
            }

            // The count is an unsigned byte, so 0 to 255 objects.
            int objectCount = in.readByte();
            if (objectCount < 0) {
                objectCount += 256;
            }

            gameObjectCount = (short) objectCount;
            if (gameObjects == null || gameObjects.length < objectCount) {
                gameObjects = new GameEntity[objectCount];
            }

            // Reset before the objects are read, so only a level that contains a type 10 object
            // ends with a charge bar.
            chargeLevel = -1;
            System.out.println(":: game objects count " + objectCount);
            Object[] spriteArgs = new Object[2];

            for (i = 0; i < objectCount; i++) {
                // Object coordinates are shifted left by 15 - scaleShift, so >> 16 gives the
                // terrain cell and the masked lower bits give the offset inside the cell's tile.
                int x = in.readShort() << 15 - Terrain.scaleShift;
                int y = in.readShort() << 15 - Terrain.scaleShift;
                byte baseHeight = (byte) Math.abs(Terrain.heights[y >> 16 - Terrain.scaleShift]);
                int zpos = baseHeight * 3 / 2;
                int tile = (x >> 16) + (y >> 16) * Terrain.cellsPerRow;
                int tileOffs = (x >> 16 - Terrain.scaleShift & Terrain.cellMask) + (y >> 16 - Terrain.scaleShift & Terrain.cellMask) * Terrain.tileSize;
                int z = zpos + Terrain.cells[tile].pixelAt(Terrain.tileData[Terrain.cells[tile].bankIndex][tileOffs]);
                // The object sits on the cell pixel height above the base height. A pixel more
                // than 40 above the base is dropped, and the base is used instead.
                if (z - zpos > 40) {
                    z = zpos;
                }

                // high bits hold the layer, the low four bits the object type
                byte flags = in.readByte();
                // An arithmetic shift of a signed byte, so flags with the top bit set give a
                // negative layer.
                byte lay = (byte) (flags >> 5);
                byte type = (byte) (flags & 15);
                String spriteName = spriteNames[type];

                try {
                    // Looks forward from i for an earlier-built object of the same type, and swaps
                    // it into slot i to reuse it. The first empty slot or the last slot instead
                    // gets the current occupant of i moved into it, and a new object is built at
                    // i. On the first type 10 object this already holds at j == i, so a new
                    // FireballGroup is always built.
                    for (int j = i; j < gameObjects.length; j++) {
                        if (gameObjects[j] == null || j == gameObjects.length - 1 || type == 10 && firstFireball) {
                            gameObjects[j] = gameObjects[i];
                            switch (type) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    gameObjects[i] = new TargetTracker();
                                    break;

                                case 4:
                                case 5:
                                    gameObjects[i] = new DiamondPickup();
                                    break;

                                case 6:
                                    gameObjects[i] = new SkullObject();
                                    break;

                                case 7:
                                    gameObjects[i] = new AmmoWeapon();
                                    break;

                                case 8:
                                case 9:
                                    gameObjects[i] = new Guard();
                                    break;

                                case 10:
                                    chargeLevel = 1;
                                    gameObjects[i] = new FireballGroup();

                                    // Each fireball of the group starts at the group's position
                                    // with the fireball sprite, back in play, and carries the
                                    // group's slot index as its id.
                                    for (int j2 = 0; j2 < FireballGroup.fireballs.length; j2++) {
                                        Fireball fb = FireballGroup.fireballs[j2];
                                        fb.update(x, y, z, ResourceManager.getInstance().getResource("ANIMSPRITE_FIREBALL", WagonsMIDlet.objectsResourcesPoolID));
                                        fb.removed = false;
                                        fb.id = (short) i;
                                    }

                                    firstFireball = false;
                                    break;

                                case 12:
                                    gameObjects[i] = new BarricadeObject();
                                    break;

                                case 13:
                                    gameObjects[i] = new SpiderObject();
                                    break;

                                case 14:
                                    gameObjects[i] = new SavepointObject();
                                    break;

                                // A type with no case throws here. The catch below prints the
                                // trace, and the loop goes on with the next object while slot i
                                // keeps whatever it held.
                                default:
                                    throw new Exception("No such object in the factory!");
                            }

                            gameObjects[i].type = type;
                            break;
                        }

                        // reuse an existing object of the same type
                        if (gameObjects[j].type == type) {
                            GameEntity temp = gameObjects[j];
                            gameObjects[j] = gameObjects[i];
                            gameObjects[i] = temp;
                            break;
                        }
                    }

                    Object resource;
                    // Types 0 to 3 receive a two-element array of the sign animations and the
                    // sprite name. Types 8, 9, 10 and 13 come from the objects resource pool, and
                    // the rest from the game resource pool.
                    if (type <= 3) {
                        spriteArgs[0] = signAnimations;
                        spriteArgs[1] = spriteName;
                        resource = spriteArgs;
                    } else if (type == 8 || type == 9 || type == 10 || type == 13) {
                        resource = ResourceManager.getInstance().getResource(spriteName, WagonsMIDlet.objectsResourcesPoolID);
                    } else {
                        resource = ResourceManager.getInstance().getResource(spriteName, WagonsMIDlet.gameResourcesPoolID);
                    }

                    // id equals the object's slot index. serializeState and deserializeState
                    // depend on this when they write and look up removed and visible objects.
                    gameObjects[i].id = (short) i;
                    gameObjects[i].layer = lay;
                    gameObjects[i].update(x, y, z, resource);
                    // removed false means the object is still in play. Once removed, collectVisible
                    // and tick skip it.
                    gameObjects[i].removed = false;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            int adjustCount;
            // The correction count uses the same width as the links: an unsigned byte in the small
            // format, a short otherwise.
            if (smallFormat) {
                adjustCount = in.readByte();
                if (adjustCount < 0) {
                    adjustCount += 256;
                }
            } else {
                adjustCount = in.readShort();
            }

            // per-checkpoint height corrections
            while (adjustCount-- > 0) {
                if (smallFormat) {
                    short index = in.readByte();
                    if (index < 0) {
                        index = (short) (index + 256);
                    }

                    i = index;
                    // The stored value is centred on 50 and scaled by 1 << 10. For example, 53
                    // raises z by 3 << 10 = 3072, and 50 leaves it unchanged.
                    checkpoints[i].position.z += in.readShort() - 50 << 10;
                } else {
                    i = in.readShort();
                    checkpoints[i].position.z += in.readShort() - 50 << 10;
                }
            }

            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        System.gc();
    }

    /**
     * Keeps the camera and places it at checkpoint 0 with the current heading and turn speed. z is
     * shifted right by 10 to undo the checkpoint scale.
     */
    public final void attachCamera(Camera camera) {
        this.camera = camera;
        if (checkpoints != null) {
            camera.setView(checkpoints[0].position.x << renderShift, checkpoints[0].position.y << renderShift,
                    checkpoints[0].position.z >> 10, heading >> Constants.FIXED_SHIFT, 0, turnSpeed >> Constants.FIXED_SHIFT);
        }
    }

    /**
     * Returns to the start of a run at startCheckpoint. It needs checkpoints, skyImage, the
     * banners and the text buffers to be set, and it reads savedTicks and savedScore when
     * restarting from a save point.
     */
    public final void reset() {
        renderEnabled = true;
        brakeInput = false;
        autoCenter = true;
        controlsEnabled = true;
        straightenMode = false;
        accelInput = false;
        steeringEnabled = true;
        frozen = false;
        gameOver = false;
        swapTimer = 0;
        flashTimer = 0;
        headingDrift = 0;
        headingVelocity = 0;
        if (checkpoints != null && checkpoints.length > 1) {
            // cameraCurrent starts as the direction from checkpoint 0 to checkpoint 1, so the
            // first heading faces along the track.
            Vector3.subtract(checkpoints[1].position, checkpoints[0].position, cameraCurrent);
        }

        tilt = 0;
        turnSpeed = 0;
        heading = 0;
        if (checkpoints.length != 0) {
            farCheckpoint = checkpoints[startCheckpoint];
            midCheckpoint = checkpoints[startCheckpoint];
            nearCheckpoint = checkpoints[startCheckpoint];
            currentCheckpoint = checkpoints[startCheckpoint];
            lastHeight = currentCheckpoint.position.z;
        }

        trackPosition = 2048;
        speed = 1771;
        visibleCount = 0;
        alertTimer = 0;
        alertType = -1;
        // A start from checkpoint 0 is a fresh run with 2:00 and score 0. Any other start restores
        // the time and score saved with the save point.
        if (startCheckpoint == 0) {
            minutes = 2;
            seconds = 0;
            millisLeft = 999;
            scoreValue = 0;
        } else {
            minutes = savedTicks / 60;
            seconds = savedTicks % 60;
            millisLeft = 999;
            scoreValue = savedScore;
        }

        shakeTimer = 0;
        // The sky is drawn twice side by side, the second copy mirrored. This offset centres the
        // double-width strip on the 176-pixel screen: width 100 gives 12.
        scrollOffset = (byte) ((skyImage.getWidth() * 2 - 176) / 2);
        shakeLimit = 4;
        wheelOffset = 108;
        shakeInterval = 400;
        // Only a fresh start can begin without the gun. A restart from a save point always gets
        // the gun and 6 rounds.
        if (WagonsMIDlet.noGunAtBeginning && startCheckpoint == 0) {
            gunEnabled = false;
            ammo = 0;
        } else {
            gunEnabled = true;
            ammo = 6;
        }

        firing = false;
        dead = false;
        gameOverTimer = 0;
        savepointFlashTimer = 0;
        victory = false;
        alertType = -1;
        alertTimer = 0;
        alertVisible = false;
        updateScoreText();
        updateTimerText();
    }

    /**
     * Advances the player one step. It moves the checkpoint window when a segment ends, switches
     * the active behaviour at the midpoint, evaluates the curve, updates the speed, eases the
     * camera direction, and derives the heading and tilt from them.
     */
    public final void stepPhysics() {
        if (trackPosition > 1024) {
            // release on the old checkpoint must run before currentCheckpoint changes, and apply on
            // the new one runs after collectVisible.
            currentCheckpoint.behaviour.release(this, currentCheckpoint);
            trackPosition = 0;
            // A normal advance slides the window forward two checkpoints: near takes the old far,
            // mid is far's next, and far is mid's next. linkA is preferred over linkB. When the
            // behaviour is persistent, the window stays as release left it.
            if (!currentCheckpoint.behaviour.isPersistent()) {
                nearCheckpoint = farCheckpoint;
                midCheckpoint = checkpoints[nearCheckpoint.linkA != -1 ? nearCheckpoint.linkA : nearCheckpoint.linkB];
                farCheckpoint = forwardCheckpoint = reverseCheckpoint = checkpoints[midCheckpoint.linkA != -1 ? midCheckpoint.linkA : midCheckpoint.linkB];
            }

            currentCheckpoint = nearCheckpoint;
            computeCurve();
            collectVisible();
            currentCheckpoint.behaviour.apply(this, currentCheckpoint);
            updateTrackSide();
            passedMid = false;
        }

        // Halfway along the curve the player passes mid, so the active behaviour moves from near
        // to mid. passedMid limits this to once per segment.
        if (!passedMid && trackPosition > 512) {
            currentCheckpoint.behaviour.release(this, currentCheckpoint);
            // The window was not advanced for a persistent behaviour, so curve and side are
            // recomputed from whatever near, mid and far hold after release.
            if (currentCheckpoint.behaviour.isPersistent()) {
                computeCurve();
                updateTrackSide();
            }

            currentCheckpoint = midCheckpoint;
            collectVisible();
            currentCheckpoint.behaviour.apply(this, currentCheckpoint);
            passedMid = true;
        }

        // For example, with near 0, mid 10 and far 40 on x: xQuad 40, xLinear 0 and xBase 0. At
        // trackPosition 512, tp2 is 256, and x = 40 * 256 >> 10 = 10, the mid value.
        int tp2 = trackPosition * trackPosition >> 10;
        playerPos.x = (xQuad * tp2 >> 10) + (xLinear * trackPosition >> 10) + xBase;
        playerPos.y = (yQuad * tp2 >> 10) + (yLinear * trackPosition >> 10) + yBase;
        playerPos.z = (zQuad * tp2 >> 10) + (zLinear * trackPosition >> 10) + zBase;
        trackPosition += speed >> 6;
        // Braking and accelerating move speed by 60 per step within 819 to 2621. Otherwise it
        // closes 1/16 of the gap to 1771: from 2621 the first idle step removes 53.
        if (!straightenMode) {
            if (brakeInput) {
                speed -= 60;
                if (speed < 819) {
                    speed = 819;
                }
            } else if (accelInput) {
                speed += 60;
                if (speed > 2621) {
                    speed = 2621;
                }
            } else {
                speed -= speed - 1771 >> 4;
            }
        } else {
            // In straighten mode speed is multiplied by 60293/65536, about 0.92 each step,
            // whatever the input.
            speed = speed * 60293 >> 16;
        }

        // Each axis of cameraCurrent moves 1/16 of the way toward cameraGoal, so the view
        // direction turns smoothly when cameraAnchor jumps.
        Vector3.subtract(cameraAnchor, playerPos, cameraGoal);
        cameraCurrent.x -= cameraCurrent.x - cameraGoal.x >> 4;
        cameraCurrent.y -= cameraCurrent.y - cameraGoal.y >> 4;
        cameraCurrent.z -= cameraCurrent.z - cameraGoal.z >> 4;
        // sideVector is cameraCurrent turned by 90 degrees, then normalized.
        sideVector.x = cameraCurrent.y;
        sideVector.y = -cameraCurrent.x;
        sideVector.normalize();
        // turnInput is added only while a turn key is held. autoCenter then decays turnSpeed each
        // step, and tick clears turnInput.
        if (turnInput != 0) {
            turnSpeed += turnInput;
            if (turnSpeed > maxTurnSpeed) {
                turnSpeed = maxTurnSpeed;
            } else if (turnSpeed < -maxTurnSpeed) {
                turnSpeed = -maxTurnSpeed;
            }
        }

        if (autoCenter) {
            // turnDamping scales turnSpeed by 0.90 each step while autoCenter is on, so steering
            // fades back to straight.
            turnSpeed = turnSpeed * turnDamping >> Constants.FIXED_SHIFT;
        }

        // The heading is the angle of cameraCurrent plus a drift. The drift grows by
        // headingVelocity, which spinDamping decays each step. Three quarters of turnSpeed are
        // subtracted, and the result is wrapped once into 0 to 360 in fixed point.
        heading = (TrigTable.atan2(cameraCurrent.y, cameraCurrent.x) << Constants.FIXED_SHIFT) + headingDrift;
        headingDrift += headingVelocity;
        headingVelocity = headingVelocity * spinDamping >> Constants.FIXED_SHIFT;
        heading -= turnSpeed * 3 >> 2;
        if (heading > 360 << Constants.FIXED_SHIFT) {
            heading -= 360 << Constants.FIXED_SHIFT;
        } else if (heading < 0) {
            heading += 360 << Constants.FIXED_SHIFT;
        }

        // tilt moves 1/8 of the way toward minus eight times the height change of this step, so
        // climbing tilts negative.
        tilt = tilt - (tilt + (playerPos.z - lastHeight << 3) >> 3);
        lastHeight = playerPos.z;
    }

    /**
     * Hands the camera the player position with renderShift lowered by one for this call, then
     * restores renderShift. The camera's tilt gets 10 added.
     */
    public final void updateCamera() {
        if (renderEnabled) {
            --renderShift;
            camera.setView(playerPos.x << renderShift, playerPos.y << renderShift, playerPos.z >> 10,
                    heading >> Constants.FIXED_SHIFT, (tilt >> 10) + 10, turnSpeed >> Constants.FIXED_SHIFT);
            ++renderShift;
        }
    }

    /**
     * Advances timed state by dt ms. Visible objects get events and collision ticks, the wall
     * tiles animate, and the alert, HUD, countdown, shake, gun and flash timers update. It also
     * clears the per-frame inputs that handleInput sets.
     */
    public final void tick(int dt) {
        for (int i = 0; i < visibleCount; i++) {
            GameEntity o;
            if ((o = visibleObjects[i]) != null) {
                if (o.removed) {
                    // A removed object is dropped from the visible list here. visibleCount does
                    // not shrink, so later slots stay at their places.
                    visibleObjects[i] = null;
                } else {
                    o.onEvent(dt, this);
                    // trackSide, 0 to 2, tells the object which side of the track the player is
                    // steering toward.
                    if (o.collides(camera.x, camera.y, trackSide)) {
                        o.tick(this);
                    }
                }
            }
        }

        swapTimer += dt;
        // Every 200 ms the two tiles of each pair trade places in the wall texture, so each pair
        // alternates between two looks.
        if (swapTimer >= 200) {
            // animate the wall texture by swapping tile pairs
            swapTimer = 0;
            int i = 0;
            byte[] pair = null;
            byte[][] tiles = Terrain.wallTexture.tiles;
            for (i = 0; i < swapPairs.size(); i++) {
                pair = (byte[]) swapPairs.elementAt(i);
                byte[] t = tiles[pair[1]];
                tiles[pair[1]] = tiles[pair[0]];
                tiles[pair[0]] = t;
                byte b = pair[1];
                pair[1] = pair[0];
                pair[0] = b;
            }
        }

        if (alertType != -1) {
            // Type 20 loops between frames 2 and 3. Other types loop between frame alertType and
            // alertType + 1, and restart at alertType when the animation wraps to 0 on the
            // second-last frame.
            alertBanner.advance(dt);
            if (alertType == 20 && alertBanner.frame > 3) {
                alertBanner.frame = 2;
            } else if (alertBanner.frame > alertType + 1 || alertType == alertBanner.frameCount - 2 && alertBanner.frame == 0) {
                alertBanner.frame = alertType;
            }

            alertTimer -= dt;
            if (alertTimer <= 0) {
                alertType = -1;
                alertVisible = false;
            }

            dialogBanner.advance(dt);
        }

        // With autoCenter on, steering lasts only until the next tick. Acceleration is cleared
        // unless brake is held.
        if (autoCenter) {
            turnInput = 0;
        }

        if (!brakeInput) {
            accelInput = false;
        }

        hudBar.advance(dt);
        // The countdown runs only on levels without a charge bar and while the player is alive.
        // millisLeft borrows 1000 from seconds and seconds borrow 60 from minutes. The text is
        // rebuilt once per second.
        if (chargeLevel == -1 && !dead) {
            millisLeft -= dt;
            if (millisLeft < 0) {
                millisLeft += 1000;
                --seconds;
                if (seconds < 0) {
                    seconds = 59;
                    --minutes;
                    // Time out: the clock is held at zero, a life is taken, the run ends, and the
                    // next start is from checkpoint 0.
                    if (minutes < 0) {
                        minutes = 0;
                        seconds = 0;
                        millisLeft = 1000;
                        --WagonsMIDlet.lifeCount;
                        dead = gameOver = true;
                        startCheckpoint = 0;
                    }
                }

                updateTimerText();
            }
        }

        if (renderEnabled) {
            // turnPct is turnSpeed as a fixed-point fraction of maxTurnSpeed. The sky is shifted
            // by that fraction of scrollOffset in the turn's direction.
            int turnPct = (turnSpeed << Constants.FIXED_SHIFT) / maxTurnSpeed;
            parallaxX = (byte) (turnPct * scrollOffset >> Constants.FIXED_SHIFT);
            // The shake delay shrinks from shakeInterval at speed 0 toward 0 at speed 2621. Each
            // shake picks shakeY from -1 to shakeLimit - 2, which is -1 to 2 with shakeLimit 4.
            int shakeDelay = shakeInterval - ((speed << Constants.FIXED_SHIFT) / 2621 * shakeInterval >> Constants.FIXED_SHIFT);
            shakeTimer += dt;
            if (shakeTimer > shakeDelay && speed > 0) {
                shakeTimer = 0;
                shakeY = (byte) random.nextInt(shakeLimit);
                shakeY--;
            }

            // The wheel images slide inward as the turn grows: from 108 at straight to about 102
            // at full turn, with the turn fraction divided by 16.
            wheelOffset = (short) (108 - Math.abs((turnPct >> 4) * 108 >> Constants.FIXED_SHIFT));
        }

        if (flashTimer > 0) {
            flashTimer -= dt;
        }

        if (firing) {
            gunAnimation.elapsed += dt;
            // The gun bobs on a half sine over frameDuration ms. The shot frame shows for the
            // first 400 ms.
            bobOffset = (byte) (40 * TrigTable.sin(180 * gunAnimation.elapsed / gunAnimation.frameDuration) >> Constants.FIXED_SHIFT);
            if (gunAnimation.elapsed > 400) {
                gunAnimation.setFrame(0);
                if (gunAnimation.elapsed >= gunAnimation.frameDuration) {
                    gunAnimation.elapsed = 0;
                    firing = false;
                    bobOffset = 0;
                    if (ammo == 0) {
                        gunEnabled = false;
                    }
                }
            }
        }

        fireJustPressed = false;
        if (savepointFlashTimer > 0) {
            savepointFlashTimer -= dt;
            savepointFlashPhase += dt;
            if (savepointFlashPhase > 300) {
                savepointFlashPhase = 0;
            }
        }

        if (notifyTimer > 0) {
            notifyTimer -= dt;
        }

        // gameOverTimer drives the game-over text wobble. It advances by 2 * dt when the run ended
        // by timeout or victory.
        if (dead) {
            gameOverTimer += dt;
            if (gameOver || victory) {
                gameOverTimer += dt;
            }
        }
    }

    /**
     * Starts a shot only when the gun is enabled and idle. tick ends the shot after frameDuration
     * ms, and disables the gun there if ammo reached 0.
     */
    private void fireGun() {
        if (gunEnabled && !firing) {
            fireJustPressed = true;
            firing = true;
            gunAnimation.setFrame(1);
            gunAnimation.elapsed = 0;
            --ammo;
            if (WagonsMIDlet.soundEnabled) {
                SoundPlayer.play();
            }
        }
    }

    /**
     * Adds 2 to the score and starts a 400 ms flash, during which render plays the explosion
     * centred on the car.
     */
    public final void awardBonus() {
        scoreValue += 2;
        updateScoreText();
        flashTimer = 400;
        explosionAnim.reset();
    }

    /**
     * brakeInput holds only while down is held, because it is cleared on every call. Up sets
     * accelInput until the next tick. Left and right refresh trackSide using turnSpeed before this
     * input is applied.
     */
    public final void handleInput(int keys) {
        brakeInput = false;
        if (controlsEnabled) {
            if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
                turnInput = -turnStep;
                updateTrackSide();
            } else if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {
                turnInput = turnStep;
                updateTrackSide();
            }

            if ((keys & GameCanvas.DOWN_PRESSED) != 0) {
                brakeInput = true;
            } else if ((keys & GameCanvas.UP_PRESSED) != 0) {
                accelInput = true;
            }

            if ((keys & GameCanvas.FIRE_PRESSED) != 0) {
                fireGun();
            }
        }
    }

    /**
     * Draws in layers: sky, wheels or gun and car, alert and dialog banners, then either the
     * charge bar or the score, time-out, save point and timer text, and last the speedometer and
     * ammo. The 176 width and 220 bottom are the drawing extents used throughout.
     */
    public final void render(Graphics graphics) {
        // The sky is drawn once plainly and once mirrored to its right. Both copies move with the
        // parallax and the vertical shake.
        graphics.drawImage(skyImage, -scrollOffset - parallaxX, 220 + shakeY,
                Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawRegion(skyImage, 0, 0, skyImage.getWidth(), skyImage.getHeight(), Sprite.TRANS_MIRROR,
                skyImage.getWidth() - scrollOffset - parallaxX, 220 + shakeY, Graphics.LEFT | Graphics.BOTTOM);

        int pw = wheelImage.getWidth();
        int ph = wheelImage.getHeight();
        int shy = shakeY >> 1;
        // The left wheel moves right as wheelOffset drops. The mirrored right wheel is drawn only
        // without the gun, and the gun animation takes its place otherwise.
        graphics.drawRegion(wheelImage, 0, 0, pw, ph, Sprite.TRANS_NONE,
                4 + (108 - wheelOffset), 145 + shy, 0);
        if (!gunEnabled) {
            graphics.drawRegion(wheelImage, 0, 0, pw, ph, Sprite.TRANS_MIRROR,
                    4 + wheelOffset, 145 + shy, 0);
        } else {
            gunAnimation.draw(graphics, 28 + wheelOffset + (bobOffset >> 1) - 30, 77 + (shy << 2) + bobOffset);

            // The car is centred horizontally and shifted by half the camera roll. Vertically it
            // is centred as if twice its height.
            int carX = camera.roll >> 1;
            carX = carX + (176 - carImage.getWidth() >> 1);
            int carY = shy + (220 - (carImage.getHeight() << 1) >> 1);

            if (flashTimer > 0) {
                // The explosion frame is centred on the car by subtracting half the size
                // difference.
                explosionAnim.draw(graphics, carX - (explosionAnim.frameWidth - carImage.getWidth() >> 1),
                        carY - (explosionAnim.frameHeight - carImage.getHeight() >> 1));
            }

            graphics.drawImage(carImage, carX, carY, 0);
        }

        if (alertType >= 0) {
            if (alertType == 20) {
                // Type 20 uses the mirrored banner frame, and every other type draws the current
                // frame, both centred near the top.
                alertBanner.drawFrameTransformed(graphics, 176 - alertBanner.frameWidth >> 1, 2, alertBanner.frame, Sprite.TRANS_MIRROR);
            } else {
                alertBanner.draw(graphics, 176 - alertBanner.frameWidth >> 1, 2);
            }
        }

        if (alertVisible) {
            // Type -2 draws the dialog on both sides, with the right side one frame ahead modulo
            // 2. Type 2 draws only the mirrored left one. Any other visible type, which is 20,
            // draws only the right one.
            if (alertType == -2) {
                dialogBanner.drawFrameTransformed(graphics, dialogBanner.frameWidth >> 2,
                        dialogBanner.frameHeight + 220 >> 1, dialogBanner.frame, Sprite.TRANS_MIRROR);
                dialogBanner.drawFrameTransformed(graphics, 176 - (dialogBanner.frameWidth >> 2) - dialogBanner.frameWidth,
                        dialogBanner.frameHeight + 220 >> 1, (dialogBanner.frame + 1) % 2, Sprite.TRANS_NONE);
            } else if (alertType == 2) {
                dialogBanner.drawFrameTransformed(graphics, dialogBanner.frameWidth >> 2,
                        dialogBanner.frameHeight + 220 >> 1, dialogBanner.frame, Sprite.TRANS_MIRROR);
            } else {
                dialogBanner.drawFrameTransformed(graphics, 176 - (dialogBanner.frameWidth >> 2) - dialogBanner.frameWidth,
                        dialogBanner.frameHeight + 220 >> 1, dialogBanner.frame, Sprite.TRANS_NONE);
            }
        }

        if (chargeLevel >= 0) {
            // The fill width is the fraction chargeLevel / maxFireballs of the bar's inner width,
            // frameWidth - 4. It is drawn between frame 0 and frame 1 of the bar.
            int barX = 176 - chargeBar.frameWidth >> 3;
            barX += 20;
            chargeBar.drawFrameAt(graphics, barX, 5, 0);
            int fill = (chargeLevel << Constants.FIXED_SHIFT) / FireballGroup.maxFireballs * (chargeBar.frameWidth - 4) >> Constants.FIXED_SHIFT;
            graphics.setColor(10485760);
            graphics.fillRect(barX + 2, 7, fill + 1, chargeBar.frameHeight - 6);
            chargeBar.drawFrameAt(graphics, barX, 5, 1);
        } else {
            hudBar.draw(graphics, 2, fontManager.textHeight(1) + 4);
            fontManager.drawText(graphics, hudBar.frameWidth + 5, fontManager.textHeight(1) + 3, scoreText);
            if (gameOver) {
                TextRenderer.getInstance().setFontByName("FONT_HIGHLIGHTED");
                int textW = fontManager.textWidth(9);
                int textH = fontManager.textHeight(1);
                // The label sways by up to 5 pixels along a cosine whose angle is a quarter of
                // gameOverTimer.
                int wobble = TrigTable.cos((gameOverTimer >> 2) % 360) * 5 >> Constants.FIXED_SHIFT;
                fontManager.drawText(graphics, (176 - textW >> 1) + wobble, 220 - textH >> 2, Texts.timeOutLabel);
                TextRenderer.getInstance().setFontByName("FONT_SMALL");
            }

            if (savepointFlashTimer > 0) {
                TextRenderer.getInstance().setFontByName("FONT_HIGHLIGHTED");
                int textW = fontManager.textWidth(10);
                int textH = fontManager.textHeight(1);
                // savepointFlashPhase cycles from 0 to 300 ms, and the label shows for the first
                // 150, so it blinks.
                if (savepointFlashPhase < 150) {
                    fontManager.drawText(graphics, 176 - textW >> 1, 220 - textH >> 2, Texts.savepointLabel);
                }

                TextRenderer.getInstance().setFontByName("FONT_SMALL");
            }

            // In the last minute the timer is hidden whenever millisLeft is 500 or less, so it
            // blinks every half second. A notification forces it on and switches to the
            // highlighted font every other 256 ms.
            if (dead || minutes >= 1 || millisLeft > 500 || notifyTimer > 0) {
                if (notifyTimer > 0 && (notifyTimer >> 8 & 1) == 0) {
                    TextRenderer.getInstance().setFontByName("FONT_HIGHLIGHTED");
                    fontManager.drawText(graphics, 1, 1, timerText);
                    TextRenderer.getInstance().setFontByName("FONT_SMALL");
                } else {
                    fontManager.drawText(graphics, 1, 1, timerText);
                }
            }
        }

        // speedometer needle
        int offset = 5;
        long speedFrac;
        // speedFrac maps 819 to 2621 onto 8192 to 73728 in 1/65536 units. Speed 819 gives angle 5
        // + 90 - 11 = 84. Speed 2621 gives 5 + 90 - 101 = -6, which is below 5 and becomes 3 to 5.
        // The needle jitters by -2 to 1 degrees when millisLeft is over 500.
        if ((speedFrac = ((long) (speed - 819) << 16) / 1802L + 8192L) < 0L) {
            speedFrac = 0L;
        } else if (millisLeft > 500) {
            offset += random.nextInt(4) - 2;
        }

        int angle = offset + (90 - (int) (90L * speedFrac >> 16));
        if (angle < 5) {
            angle = 5 + (random.nextInt(3) - 2);
        }

        // The needle pivots at the top-right corner (176, 0) and is 45 long.
        int needleX = -TrigTable.cos(angle) * 45 >> Constants.FIXED_SHIFT;
        int needleY = TrigTable.sin(angle) * 45 >> Constants.FIXED_SHIFT;
        needleX += 176;
        graphics.drawImage(aimImage, 176, 0, Graphics.TOP | Graphics.RIGHT);
        graphics.setColor(16711680);
        graphics.drawLine(176, 0, needleX, needleY);
        graphics.drawLine(176, 1, needleX, needleY);
        graphics.setColor(11167232);
        graphics.drawLine(175, 0, needleX, needleY);
        graphics.setColor(10027008);
        graphics.drawLine(177, 1, needleX, needleY + 1);
        // Each round is an 11-pixel strip of the ammo image, so only the top 11 * ammo rows are
        // drawn. The strip moves with a quarter of the gun bob.
        if (ammo > 0) {
            graphics.drawRegion(ammoImage, 0, 0, ammoImage.getWidth(), 11 * ammo, Sprite.TRANS_NONE,
                    1, 75 - (bobOffset >> 2), 0);
        }

        if (firing && gunAnimation.elapsed < 200) {
            // For the first 200 ms of a shot, one more strip is drawn below the others, moving
            // with the full bob.
            graphics.drawRegion(ammoImage, 0, 0, ammoImage.getWidth(), 11,
                    Sprite.TRANS_NONE, 1, 75 + (ammo + 1) * 5 + bobOffset, 0);
        }
    }

    /**
     * alertTimer is set to 1200 before the check, so the banner frame is reset only when the type
     * differs from the showing one. A repeat of the same type only extends the display.
     */
    public final void showAlert(byte type) {
        alertTimer = 1200;
        if (type != alertType || alertTimer <= 0) {
            if (type == 20) {
                alertBanner.setFrame(2);
            } else {
                alertBanner.setFrame(type);
            }

            alertBanner.reset();
        }

        alertType = type;
        if (alertType == -2 || alertType == 20 || alertType == 2) {
            alertVisible = true;
            dialogBanner.setFrame(0);
        }
    }

    /**
     * Writes the score as two characters, with a blank tens place below 10: 7 gives " 7" and 12
     * gives "12". scoreText must keep its initial length of 2.
     */
    public final void updateScoreText() {
        StringBuffer stringBuffer;
        int tensIndex;
        char tensChar;
        if (scoreValue < 10) {
            stringBuffer = scoreText;
            tensIndex = 0;
            tensChar = ' ';
        } else {
            stringBuffer = scoreText;
            tensIndex = 0;
            tensChar = (char) (scoreValue / 10 + 48);
        }

        stringBuffer.setCharAt(tensIndex, tensChar);
        scoreText.setCharAt(1, (char) (scoreValue % 10 + 48));
    }

    /**
     * Writes "MM SS" into the 5-character buffer: 2 minutes 5 seconds gives "02 05".
     */
    public final void updateTimerText() {
        timerText.setCharAt(0, (char) (minutes / 10 + 48));
        timerText.setCharAt(1, (char) (minutes % 10 + 48));
        timerText.setCharAt(2, ' ');
        timerText.setCharAt(3, (char) (seconds / 10 + 48));
        timerText.setCharAt(4, (char) (seconds % 10 + 48));
    }

    /**
     * Fits, per axis, the quadratic that equals near at t 0, mid at t 512 and far at t 1024, where
     * t is trackPosition. quad is 2 * (far - 2 * mid + near), and linear is far - near - quad, so
     * the two terms sum to far - near at t 1024.
     */
    private final void computeCurve() {
        xQuad = farCheckpoint.position.x - 2 * midCheckpoint.position.x + nearCheckpoint.position.x << 1;
        xLinear = farCheckpoint.position.x - nearCheckpoint.position.x - xQuad;
        xBase = nearCheckpoint.position.x;
        yQuad = farCheckpoint.position.y - 2 * midCheckpoint.position.y + nearCheckpoint.position.y << 1;
        yLinear = farCheckpoint.position.y - nearCheckpoint.position.y - yQuad;
        yBase = nearCheckpoint.position.y;
        zQuad = farCheckpoint.position.z - 2 * midCheckpoint.position.z + nearCheckpoint.position.z << 1;
        zLinear = farCheckpoint.position.z - nearCheckpoint.position.z - zQuad;
        zBase = nearCheckpoint.position.z;
    }

    /**
     * Turning one way aims the camera at the midpoint of reverseCheckpoint and its linkA
     * neighbour. Turning the other way, or not turning, uses forwardCheckpoint and its linkB
     * neighbour. Only x and y are halved, so z holds the sum of the two heights.
     */
    private final void updateTrackSide() {
        if (steeringEnabled) {
            Link nc;
            Vector3 turnPos;
            if (turnSpeed < 0) {
                nc = reverseCheckpoint;
                turnPos = nc.linkA == -1 ? checkpoints[nc.linkB].position : checkpoints[nc.linkA].position;
            } else {
                nc = forwardCheckpoint;
                turnPos = nc.linkB != -1 ? checkpoints[nc.linkB].position : checkpoints[nc.linkA].position;
            }
            Vector3.add(nc.position, turnPos, cameraAnchor);
            cameraAnchor.x >>= 1;
            cameraAnchor.y >>= 1;
            // For example, with turnDeadZone 10 units, turnSpeed -12 units gives side 0, 5 gives
            // side 1, and 15 gives side 2.
            trackSide = turnSpeed < -turnDeadZone ? (byte) 0 : (turnSpeed > turnDeadZone ? (byte) 2 : (byte) 1);
        }
    }

    /**
     * Rebuilds the render queue, terrain first. Active fireballs are added while a charge bar is
     * in use, then every object in play within a Manhattan distance of 524288 of the camera. It
     * stops at 14 entries, the size of visibleObjects.
     */
    private final void collectVisible() {
        renderer.reset();
        renderer.addToQueue(tileMap);
        GameEntity o = null;
        visibleCount = 0;
        for (int i = 0; i < FireballGroup.activeCount && chargeLevel > 0; i++) {
            o = FireballGroup.fireballs[i];
            renderer.addToQueue(o);
            visibleObjects[visibleCount] = o;
            if (++visibleCount == 14) {
                System.out.println(":: Maximum number of visible game objects reached!");
                break;
            }
        }

        int threshold = 524288;
        for (int i = 0; i < gameObjectCount; i++) {
            if ((o = gameObjects[i]) != null && !o.removed &&
                    Math.abs(camera.x - o.animator.posX) + Math.abs(camera.y - o.animator.posY) < threshold) {
                renderer.addToQueue(o);
                visibleObjects[visibleCount] = o;
                if (++visibleCount == 14) {
                    System.out.println(":: Maximum number of visible game objects reached!");
                    break;
                }
            }

        }
    }

    /**
     * Reads fields in exactly the order serializeState writes them. The level is reloaded first,
     * so it starts from a full reset before the saved values overwrite it. Any failure is rethrown
     * as a RuntimeException.
     */
    private final void deserializeState(byte[] data) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            levelData = new LevelData(dis.readUTF());
            loadLevel(levelData);
            short flags = dis.readShort();
            renderEnabled = (flags & 1) != 0;
            brakeInput = (flags & 2) != 0;
            autoCenter = (flags & 4) != 0;
            controlsEnabled = (flags & 8) != 0;
            straightenMode = (flags & 16) != 0;
            passedMid = (flags & 32) != 0;
            accelInput = (flags & 64) != 0;
            steeringEnabled = (flags & 128) != 0;
            gunEnabled = (flags & 256) != 0;
            firing = (flags & 512) != 0;
            frozen = (flags & 1024) != 0;
            dead = (flags & 2048) != 0;
            heading = dis.readInt();
            tilt = dis.readInt();
            turnSpeed = dis.readInt();
            lastHeight = dis.readInt();
            playerPos.x = dis.readInt();
            playerPos.y = dis.readInt();
            playerPos.z = dis.readInt();
            cameraAnchor.x = dis.readInt();
            cameraAnchor.y = dis.readInt();
            cameraAnchor.z = dis.readInt();
            cameraGoal.x = dis.readInt();
            cameraGoal.y = dis.readInt();
            cameraGoal.z = dis.readInt();
            cameraCurrent.x = dis.readInt();
            cameraCurrent.y = dis.readInt();
            cameraCurrent.z = dis.readInt();
            trackSide = dis.readByte();
            // Checkpoints are stored as indices into the array just reloaded. computeCurve
            // follows, so the curve matches the restored window.
            nearCheckpoint = checkpoints[dis.readShort()];
            midCheckpoint = checkpoints[dis.readShort()];
            farCheckpoint = checkpoints[dis.readShort()];
            currentCheckpoint = checkpoints[dis.readShort()];
            reverseCheckpoint = checkpoints[dis.readShort()];
            forwardCheckpoint = checkpoints[dis.readShort()];
            computeCurve();
            trackPosition = dis.readInt();
            speed = dis.readInt();
            minutes = dis.readByte();
            seconds = dis.readByte();
            millisLeft = dis.readShort();
            updateTimerText();
            savedTicks = dis.readInt();
            scoreValue = dis.readByte();
            updateScoreText();
            savedScore = dis.readByte();

            // ids of removed objects, terminated by -1
            short oid = 0;
            // Marks each listed object removed, until the -1 terminator.
            while ((oid = dis.readShort()) != -1) {
                gameObjects[oid].removed = true;
            }

            visibleCount = dis.readByte();
            for (int i = 0; i < visibleCount; i++) {
                // A -1 entry, or an id whose slot is empty, restores as a null visible slot, which
                // tick skips.
                visibleObjects[i] = (oid = dis.readShort()) != -1 && gameObjects[oid] != null ? gameObjects[oid] : null;
            }

            ammo = dis.readByte();
            startCheckpoint = dis.readShort();
            bais.close();
            dis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException("Record initialising failed");
        }
    }

    /**
     * Writes the level name, a 12-bit flag word, the motion and camera vectors, the window as
     * checkpoint indices, the timers and score, the removed object ids ended by -1, the visible
     * ids, the ammo and the start checkpoint. Failures are rethrown as a RuntimeException.
     */
    private final byte[] serializeState() {
        System.out.println(":: Game toByteArray");
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(levelData.levelName);
            short flags = 0;
            flags = (short) (flags | (renderEnabled ? 1 : 0));
            flags = (short) (flags | (brakeInput ? 2 : 0));
            flags = (short) (flags | (autoCenter ? 4 : 0));
            flags = (short) (flags | (controlsEnabled ? 8 : 0));
            flags = (short) (flags | (straightenMode ? 16 : 0));
            flags = (short) (flags | (passedMid ? 32 : 0));
            flags = (short) (flags | (accelInput ? 64 : 0));
            flags = (short) (flags | (steeringEnabled ? 128 : 0));
            flags = (short) (flags | (gunEnabled ? 256 : 0));
            flags = (short) (flags | (firing ? 512 : 0));
            flags = (short) (flags | (frozen ? 1024 : 0));
            flags = (short) (flags | (dead ? 2048 : 0));
            dos.writeShort(flags);
            dos.writeInt(heading);
            dos.writeInt(tilt);
            dos.writeInt(turnSpeed);
            dos.writeInt(lastHeight);
            dos.writeInt(playerPos.x);
            dos.writeInt(playerPos.y);
            dos.writeInt(playerPos.z);
            dos.writeInt(cameraAnchor.x);
            dos.writeInt(cameraAnchor.y);
            dos.writeInt(cameraAnchor.z);
            dos.writeInt(cameraGoal.x);
            dos.writeInt(cameraGoal.y);
            dos.writeInt(cameraGoal.z);
            dos.writeInt(cameraCurrent.x);
            dos.writeInt(cameraCurrent.y);
            dos.writeInt(cameraCurrent.z);
            dos.writeByte(trackSide);
            short idNear = 0;
            short idMid = 0;
            short idCurrent = 0;
            short idFar = 0;
            short idReverse = 0;
            short idForward = 0;
            short index = 0;
            // Finds each window checkpoint's index by identity. A checkpoint not in the array is
            // written as index 0.
            for (index = 0; index < checkpointCount; index++) {
                if (checkpoints[index] == currentCheckpoint) {
                    idCurrent = index;
                }

                if (checkpoints[index] == nearCheckpoint) {
                    idNear = index;
                }

                if (checkpoints[index] == midCheckpoint) {
                    idMid = index;
                }

                if (checkpoints[index] == farCheckpoint) {
                    idFar = index;
                }

                if (checkpoints[index] == reverseCheckpoint) {
                    idReverse = index;
                }

                if (checkpoints[index] == forwardCheckpoint) {
                    idForward = index;
                }
            }

            dos.writeShort(idNear);
            dos.writeShort(idMid);
            dos.writeShort(idFar);
            dos.writeShort(idCurrent);
            dos.writeShort(idReverse);
            dos.writeShort(idForward);
            dos.writeInt(trackPosition);
            dos.writeInt(speed);
            dos.writeByte(minutes);
            dos.writeByte(seconds);
            dos.writeShort(millisLeft);
            dos.writeInt(savedTicks);
            dos.writeByte(scoreValue);
            dos.writeByte(savedScore);

            // removed objects, plus collected diamonds and killed enemies, which are marked removed
            short id = 0;
            // Objects already removed are listed. So are launched diamonds and dead guards, which
            // are also marked removed at this moment, so they are gone from play after the save.
            for (id = 0; id < gameObjectCount; id++) {
                if (gameObjects[id] != null && !gameObjects[id].removed) {
                    if (gameObjects[id] instanceof DiamondPickup) {
                        if (((DiamondPickup) gameObjects[id]).launched) {
                            dos.writeShort(id);
                            // Marking the object removed here takes it out of play at once, and
                            // later saves list it as removed too.
                            gameObjects[id].removed = true;
                        }
                    } else if (gameObjects[id] instanceof Guard && ((Guard) gameObjects[id]).dead) {
                        dos.writeShort(id);
                        gameObjects[id].removed = true;
                    }
                } else if (gameObjects[id] != null) {
                    dos.writeShort(id);
                }
            }

            dos.writeShort(-1);

            dos.writeByte(visibleCount);
            for (short n = 0; n < visibleCount; n++) {
                // Writes each visible object's id, or -1 for an empty slot or an id whose pool
                // slot is empty.
                dos.writeShort(visibleObjects[n] != null && gameObjects[visibleObjects[n].id] != null ? visibleObjects[n].id : -1);
            }

            dos.writeByte(ammo);
            dos.writeShort(startCheckpoint);
            byte[] data = baos.toByteArray();
            baos.close();
            dos.close();
            return data;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException("Creating byte array from record failed");
        }
    }

    /**
     * Sizes the pools for up to 14 visible objects, 256 checkpoints and 165 game objects before
     * any level is loaded. The checkpoint and object arrays grow later if a level needs more. It
     * seeds the random source from the clock and sets the initial buffers for time and score.
     */
    private GameLevel() {
        visibleObjects = new GameEntity[14];
        checkpoints = new Link[256];
        gameObjects = new GameEntity[165];
        fontManager = TextRenderer.getInstance();
        random.setSeed(System.currentTimeMillis());
        timerText = new StringBuffer("00 00");
        scoreText = new StringBuffer(" 0");
        byte[] pair = new byte[]{34, 40};
        swapPairs.addElement(pair);
        pair = new byte[]{35, 41};
        swapPairs.addElement(pair);
        pair = new byte[]{36, 42};
        swapPairs.addElement(pair);
    }

}
