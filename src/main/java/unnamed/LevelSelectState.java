/*
 * Lets the player choose a level, cycling with keys -3 and -4 through levelCount levels. Each
 * level shows a thumbnail frame on a colour backdrop, plus a blocked overlay when the level is
 * above levelsComplete. The constructor restores the last level and the completed count from
 * record stores, creating "LevelsCompleted" with 1 when it is missing. enter resets lives and
 * score and writes them to "LifeAndScore", builds the menu, loads images, then deletes any saved
 * game. Confirming an unlocked level goes to the tutorial, the world map or loading, depending on
 * where the level falls in its group of four.
 */
package unnamed;

import application.WagonsMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class LevelSelectState extends BaseScreen implements MenuListener {

    /**
     * One-based level number; it is static, so other states can read it and it survives
     * re-creation of this screen.
     */
    public static int currentLevel;
    /**
     * Indexed by currentLevel - 1; levels past the twelfth entry get colour 0, which is black.
     */
    private static final int[] levelColors = {
        0x6D7378,
        0x7586A0,
        0x90A698,
        0xC07B61,
        0x29470E,
        0x6B680E,
        0x9E851F,
        0x8DC854,
        0x5F4536,
        0x876834,
        0xD1BF43,
        0xFFE645
    };
    private MenuScreen levelMenu;
    private int levelTitleId;
    private int levelTextId;
    private Image menuBackground;
    private Image scrollLeftImage;
    private Image blockedImage;
    private AnimatedSprite2 buttonSprites;
    private AnimatedSprite2 thumbnails;
    private int backgroundColor;

    public LevelSelectState(String name, GameContext stateManager) {
        super(name, stateManager);
        if(RecordStorage.exists("LastLevel")) {
            try {
                RecordStore lastLevel = RecordStore.openRecordStore("LastLevel", false);
                // The level is the first byte of record 1.
                LevelSelectState.currentLevel = lastLevel.getRecord(1)[0];
                lastLevel.closeRecordStore();
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else { LevelSelectState.currentLevel = 1; }
        // This default of 1 stays in effect if the store exists but cannot be read.
        WagonsMIDlet.levelsComplete = 1;
        if(RecordStorage.exists("LevelsCompleted")) {
            try {
                RecordStore levelsCompleted = RecordStore.
                        openRecordStore("LevelsCompleted", false);
                WagonsMIDlet.levelsComplete =
                        levelsCompleted.getRecord(1)[0];
                levelsCompleted.closeRecordStore();
            } catch(Exception e) {
                e.printStackTrace();
                System.out.println(":: Exception when reading from LevelsCompleted store!");
            }
        } else {
            // A missing store is created with one record holding 1; as the first record added, it
            // gets id 1, which the read above expects.
            try {
                RecordStore levelsCompleted = RecordStore.
                        openRecordStore("LevelsCompleted", true);
                byte[] levelCompleted = new byte[1];
                levelCompleted[0] = 1;
                levelsCompleted.addRecord(levelCompleted, 0,
                        levelCompleted.length);
                levelsCompleted.closeRecordStore();
            } catch(Exception e) {
                e.printStackTrace();
                System.out.println(":: Exception when making new LevelsCompleted store!");
            }
        }
    }

    public final boolean enter(Object args) {
        // Every entry to level select starts a fresh run with 10 lives and score 0, and persists
        // those values.
        WagonsMIDlet.lifeCount = 10;
        WagonsMIDlet.totalScore = 0;
        if(RecordStorage.exists("LifeAndScore")) {
            try {
                RecordStore lifeAndScore = RecordStore.openRecordStore("LifeAndScore", false);
                // Record layout: byte 0 holds the lives, byte 1 the low byte of the score, and
                // byte 2 the next byte. For example, a score of 300 would give 0x2C, 0x01, and
                // anything above 16 bits is lost.
                byte[] record = new byte[3];
                record[0] = WagonsMIDlet.lifeCount;
                record[1] = (byte) ((WagonsMIDlet.totalScore) & 0xFF);
                record[2] = (byte) ((WagonsMIDlet.totalScore) >> 8);
                // An existing store is overwritten in record 1; the branch below adds that first
                // record instead.
                lifeAndScore.setRecord(1, record, 0, record.length);
                lifeAndScore.closeRecordStore();
            } catch(Exception e) {
                e.printStackTrace();
                System.out.println(":: Exception when reading from LifeAndScore store!");
            }
        } else {
            try {
                RecordStore lifeAndScore = RecordStore.
                        openRecordStore("LifeAndScore", true);
                byte[] record = new byte[3];
                record[0] = WagonsMIDlet.lifeCount;
                record[1] = (byte) ((WagonsMIDlet.totalScore) & 0xFF);
                record[2] = (byte) ((WagonsMIDlet.totalScore) >> 8);
                lifeAndScore.addRecord(record, 0, record.length);
                lifeAndScore.closeRecordStore();
            } catch(Exception e) {
                e.printStackTrace();
                System.out.println(":: Exception when making new LifeAndScore store!");
            }
        }
        createMenu();
        menuBackground =
            (Image) ResourceManager.getInstance()
            .getResource("MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);
        buttonSprites =
            (AnimatedSprite2) ResourceManager.getInstance()
            .getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);
        scrollLeftImage =
            (Image) ResourceManager.getInstance()
            .getResource("SCROLL_LEFT", WagonsMIDlet.menuResourcesPoolID);
        blockedImage =
            (Image) ResourceManager.getInstance()
            .getResource("IMAGE_BLOCKED", WagonsMIDlet.menuResourcesPoolID);
        try { thumbnails = new AnimatedSprite2(Image.createImage("/thumbnails.png"), 6); } catch(IOException e) { e.printStackTrace(); }
        // This must follow the thumbnails assignment, because updateThumbnail calls setFrame on
        // it.
        updateThumbnail();
        // Entering level select gives up the game in progress: it removes any saved Game store, and
        // with it the continue offer, and the game is not saved again when the MIDlet ends.
        if(RecordStorage.exists("Game")) { RecordStorage.delete("Game"); MainMenuState2.canContinue = false; }
        MainMenuState2.returnedFromGame = false;
        return true;
    }

    /**
     * Dropping the images and requesting garbage collection frees memory before the next state
     * loads.
     */
    public final void exit() {
        menuBackground = null;
        buttonSprites = null;
        scrollLeftImage = null;
        thumbnails = null;
        blockedImage = null;
        System.gc();
    }

    public final void paint(Graphics g) {
        if(menuBackground != null) { g.drawImage(menuBackground, 0, 0, 20); }
        if(buttonSprites != null) {
            buttonSprites.drawFrameAt(g, 1, 220 - 2 - buttonSprites.frameHeight, 6);
            buttonSprites.drawFrameAt(g, 176 - buttonSprites.frameWidth - 1,
                    220 - 2 - buttonSprites.frameHeight, 4);
        }
        if(scrollLeftImage != null) {
            // The arrow's height is derived from thumbnails, so paint relies on thumbnails being
            // set whenever scrollLeftImage is. The right arrow is the same image drawn with
            // transform 2 (mirror), anchored top-right at x 174.
            g.drawImage(scrollLeftImage, 2, (220 - thumbnails.frameHeight >> 1) + scrollLeftImage.getHeight(), 20);
            g.drawRegion(scrollLeftImage, 0, 0, scrollLeftImage.getWidth(),
                    scrollLeftImage.getHeight(), 2, 176 - 2,
                    (220 - thumbnails.frameHeight >> 1) +
                    scrollLeftImage.getHeight(),
                    Graphics.TOP | Graphics.RIGHT);
        }
        if(thumbnails != null) {
            // Shift binds looser than minus, so this is (176 - width) / 2; a frame 100 wide starts
            // at x 38. Y is centred and then raised by one eighth of the height: 96 high gives 62
            // - 12 = 50.
            int thumbnailX = 176 - thumbnails.frameWidth >> 1;
            int thumbnailY = (220 - thumbnails.frameHeight >> 1) - (thumbnails.frameHeight >> 3);
            g.setColor(backgroundColor);
            // The level colour fills a rectangle inset 2 pixels on every side, and the thumbnail
            // is drawn over it.
            g.fillRect(thumbnailX + 2, thumbnailY + 2,
                    thumbnails.frameWidth - 4, thumbnails.frameHeight - 4);
            thumbnails.draw(g, thumbnailX, thumbnailY);
        }
        // The text item is set on every paint, before the menu draws it: the blocked label for
        // locked levels, null otherwise.
        if(blockedImage != null && currentLevel > WagonsMIDlet.levelsComplete) {
            g.drawImage(blockedImage, 176 - blockedImage.getWidth() >> 1,
                    (220 - blockedImage.getHeight() >> 1) - (blockedImage.getHeight() >> 3), 20);
            levelMenu.getItem(levelTextId).text = Texts.blockedLabel;
        } else { levelMenu.getItem(levelTextId).text = null; }
        levelMenu.paint(g);
    }

    public final void handleKey(int key) {
        switch (key) {
            case -6: case -5:
                // Confirm only acts on unlocked levels. Levels 1, 5, 9 and so on open the world
                // map, except level 1 on a first run, which plays the tutorial. Others load
                // directly; for example, level 6 gives 5 % 4 = 1 and loads "6".
                if(currentLevel <= WagonsMIDlet.levelsComplete) {
                    if(((currentLevel - 1) % 4) == 0) {
                        if(currentLevel == 1 &&
                                WagonsMIDlet.firstGameRun) { stateManager.changeState("StatePlayTutorial"); return; }
                        stateManager.changeState("StateWorldMap", String.valueOf(currentLevel));
                    } else { stateManager.changeState("StateLoading", String.valueOf(currentLevel)); }
                }
                break;
            case -7:
                stateManager.changeState("StateMainMenu", new Boolean(false));
                break;
            case -3:
                currentLevel--;
                // Moving down from level 1 wraps to the last level, and moving up past levelCount
                // wraps to 1 below.
                if(currentLevel <= 0) { currentLevel = WagonsMIDlet.levelCount; }
                // The title text is replaced so the menu shows the new number on the next paint.
                levelMenu.getItem(levelTitleId).text = new StringBuffer(" level " + String.valueOf(currentLevel));
                updateThumbnail();
                break;
            case -4:
                currentLevel++;
                if(currentLevel > WagonsMIDlet.levelCount) { currentLevel = 1; }
                levelMenu.getItem(levelTitleId).text = new StringBuffer(" level " + String.valueOf(currentLevel));
                updateThumbnail();
                break;
            default:
                levelMenu.handleKey(key);
        }
    }

    public final void onButtonPressed(int buttonID) {}

    /**
     * Levels that are not multiples of 4 use frames 0 to 2 by position, so level 7 gives 7 % 4 = 3
     * and frame 2. Every fourth level uses level / 4 + 2, so levels 4, 8 and 12 get frames 3, 4
     * and 5.
     */
    private void updateThumbnail() {
        int placeInEpisode = 0;
        if((placeInEpisode = currentLevel % 4) == 0) {
            thumbnails.setFrame(((currentLevel / 4) + 2));
        } else {
            thumbnails.setFrame((placeInEpisode - 1));
        }
        backgroundColor = currentLevel > levelColors.length ? 0 : levelColors[currentLevel - 1];
    }

    private void createMenu() {
        try {
            levelMenu = MenuScreen.create(2,
                new int[] {
                    20, 45, 35
                    }, new int[] { -1 }, 176, 220, (byte) 0, (byte) 0);
            levelMenu.listener = this;
            levelTitleId = levelMenu.addText(176, 110, -1, 1,
                                                      0, 10, 10, new StringBuffer(" level " + currentLevel), 0);
            // The text item starts with the blocked label, but paint overwrites it on every frame.
            levelTextId = levelMenu.addText(176, 110, -1, 2,
                                                0, 10, 10, Texts.blockedLabel, 0);
            levelMenu.setFonts(levelTitleId, "FONT_NORMAL", "FONT_NORMAL", "FONT_NORMAL");
            levelMenu.setFonts(levelTextId, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");
        } catch (Exception e) { throw new RuntimeException(e.getMessage()); }
    }
}
