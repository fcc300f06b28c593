/*
 * Start-up screen that asks whether to enable sound. enter loads the menu resource pool if it is
 * not yet known, builds the prompt menu, and fetches the background and button sprites. paint
 * draws these under the menu. handleKey sets soundEnabled from the key pressed and moves to
 * "StateMainMenu". The screen itself is the pool's load listener, and its progress callback
 * records the pool ID that enter then reads.
 */
package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoundPromptState extends BaseScreen implements MenuListener, ResourceLoadListener {

    private Image backgroundImage;
    private MenuScreen menu;
    private AnimatedSprite2 buttonSprites;

    public SoundPromptState(String name, GameContext manager) {
        super(name, manager);
    }

    public final boolean enter(Object obj) {
        ResourceManager resman = ResourceManager.getInstance();

        if (WagonsMIDlet.menuResourcesPoolID == -1) {
            // Passing this as the listener lets onResourcesLoadingProgress store
            // menuResourcesPoolID, which the getResource call below uses.
            resman.loadPoolAndJoin(this, "/ResMenu.txt");
        }


        if (menu == null) {
            createMenu();
        }

        // Getting menu background
        backgroundImage = (Image) resman.getResource(
                "MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);

        buttonSprites = (AnimatedSprite2) resman.getResource(
                "SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);

        return true;
    }

    public final void exit() {
        backgroundImage = null;
        buttonSprites = null;
        // menu is dropped too, so the next enter rebuilds it.
        menu = null;
    }

    public final void paint(Graphics g) {
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }

        if (buttonSprites != null) {
            // Frame 2 sits one pixel from the left edge. Frame 3 sits one pixel from the right
            // edge of the 240-wide layout. Both are bottom-aligned at y 298.
            buttonSprites.drawFrameAt(g, 1, 298 - buttonSprites.frameHeight,
                    2);
            buttonSprites.drawFrameAt(g,
                    240 - buttonSprites.frameWidth - 1,
                    298 - buttonSprites.frameHeight,
                    3);
        }

        menu.paint(g);
    }

    public final void handleKey(int keyCode) {
        switch (keyCode) {
            // Keys 20 and 21 turn sound on and start menu music, and key 22 turns it off. Any
            // other key returns early without leaving the screen.
            case 20:
            case 21: {
                WagonsMIDlet.soundEnabled = true;
                // Create and play menu music
                System.out.println(":: Loading sounds and music");
                WagonsMIDlet.playMenuMusic();
            }
            break;
            case 22: {
                WagonsMIDlet.soundEnabled = false;
            }
            break;
            default:
                return;
        }
        stateManager.changeState("StateMainMenu");
    }

    public final void keyReleased(int keyCode) {
    }

    private void createMenu() {
        try {
            menu = MenuScreen.create(
                    1,
                    new int[]{35, 40, 25},
                    new int[]{-1},
                    240, 300,
                    (byte) 0, (byte) 0);
            menu.listener = this;

            menu.addText(180, 150, -1, 1, 0,
                    10, 10, Texts.enableSoundPrompt, 0);
        } catch (Exception e) {
            // Only the message survives, so the original cause and stack are lost to the caller.
            throw new RuntimeException(e.getMessage());
        }
    }

    public final Object loadUnknownResource(short poolId, String name, String type, String path, String params) {
        Object resObj = null;
        // Only CONST entries are handled, parsed from the path text as an Integer; any other
        // unknown type throws.
        if (type.compareTo("CONST") == 0) {
            resObj = Integer.valueOf(path);
        } else {
            throw new RuntimeException("This method is not implemented. "
                    + "ResourcesManager should know all types of common resources we want to load in BreakQuestMIDlet.");
        }
        return resObj;
    }

    /**
     * A non-null message signals a load error. The pool ID is recorded only once, when progress
     * reaches 100 and no ID is yet set.
     */
    public final synchronized void onResourcesLoadingProgress(short poolID, short progress, String msg) {
        if (msg != null) {
            throw new RuntimeException("Error occurred while loading menus resources: " + msg);
        }

        if (WagonsMIDlet.menuResourcesPoolID == -1 && progress == 100) {
            WagonsMIDlet.menuResourcesPoolID = poolID;
        }
    }
}
