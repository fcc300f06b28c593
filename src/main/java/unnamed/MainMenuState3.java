/*
 * A main-menu screen state that shows one scrollable text item over background and logo images,
 * with up and down arrow sprites that track the scroll offset. enter builds the menu once, resets
 * the scroll, and fetches the images and sprites from the resource pools. exit drops only those
 * references. paint needs enter to have run first, because it draws the menu and the arrow sprite
 * without checking for null. handleKey scrolls the item itself and forwards any key it does not
 * handle to the menu.
 */
package unnamed;

import application.WagonsMIDlet;

import framework.MIDletTemplate;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenuState3 extends BaseScreen implements MenuListener {


    private MenuScreen menu;
    private int menuId;
    private Image logo;
    private Image background;
    private AnimatedSprite2 buttons;
    private AnimatedSprite2 scrollUpButton;
    private byte upArrowFrame;
    private byte downArrowFrame;

    public MainMenuState3(String stateName, GameContext owner) {
        super(stateName, owner);
    }

    public final boolean enter(Object parameter) {
        // The menu is built once and kept across exits; only the images and sprites are released
        // in exit.
        if (this.menu == null) {
            this.initMenu();
        }

        // Scrolling restarts at the top on every entry, which matches the arrow frames set just
        // below: the up arrow shows frame 0 and the down arrow frame 1.
        this.menu.getItem(this.menuId).scrollPosition = 0;
        this.logo = (Image)ResourceManager.getInstance().getResource("MENU_LOGO", WagonsMIDlet.menuResourcesPoolID);
        this.background = (Image)ResourceManager.getInstance().getResource("MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);
        this.buttons = (AnimatedSprite2)ResourceManager.getInstance().getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);
        this.scrollUpButton = (AnimatedSprite2)ResourceManager.getInstance().getResource("SCROLL_UP", WagonsMIDlet.menuResourcesPoolID);
        this.upArrowFrame = 0;
        this.downArrowFrame = 1;
        return true;
    }

    public final void exit() {
        this.background = null;
        this.buttons = null;
        this.logo = null;
        this.scrollUpButton = null;
    }

    public final void paint(Graphics g) {
        if (this.background != null) {
            // Anchor 20 is Graphics.TOP | LEFT, so both images are placed by their top-left corner
            // at the origin.
            g.drawImage(this.background, 0, 0, 20);
        }

        if (this.logo != null) {
            g.drawImage(this.logo, 0, 0, 20);
        }

        if (this.buttons != null) {
            // Frame 4 is right-aligned with a 1-pixel margin and sits 2 pixels above the bottom of
            // the 176x208 area.
            this.buttons.drawFrameAt(g, 176 - this.buttons.frameWidth - 1, 206 - this.buttons.frameHeight, 4);
        }

        this.menu.paint(g);
        // x = 88 minus half the frame width centres the sprite on the 176-pixel width.
        this.scrollUpButton.drawFrameAt(g, 88 - (this.scrollUpButton.frameWidth >> 1), 20, this.upArrowFrame);
        // The same sprite serves as the down arrow, drawn with transform 1 near the bottom of the
        // screen.
        this.scrollUpButton.drawFrameTransformed(g, 88 - (this.scrollUpButton.frameWidth >> 1), 176, this.downArrowFrame, 1);
    }

    public final void keyReleased(int key) {
    }

    public final void handleKey(int key) {
        if (key == -7) {
            // Changes to this state's own name, "StateMainMenu", so the screen is entered again.
            stateManager.changeState(this.getStateName());
        } else if (key == -6) {
            MIDletTemplate.midlet.destroyApp(true);
        } else if (key == -1) {
            // The offset is not bounded below here; the up arrow falls to frame 0 once the offset
            // is 0 or less.
            this.menu.getItem(this.menuId).scrollPosition-=1;
            this.upArrowFrame = (byte)(this.menu.getItem(this.menuId).scrollPosition > 0 ? 1 : 0);
            // Any upward step puts the down arrow back on frame 1.
            this.downArrowFrame = 1;
        } else if (key == -2) {
            this.menu.getItem(this.menuId).scrollPosition+=1;
            // The down arrow uses frame 0 once the offset reaches lineCount - scrollWindow, e.g. 12
            // lines with a window of 10 stop at offset 2.
            this.downArrowFrame = (byte)(this.menu.getItem(this.menuId).scrollPosition >= this.menu.getItem(this.menuId).lineCount - this.menu.getItem(this.menuId).scrollWindow ? 0 : 1);
            // Any downward step puts the up arrow on frame 1.
            this.upArrowFrame = 1;
        } else {
            this.menu.handleKey(key);
        }

    }

    public StringBuffer getText() {
        // Used as the text passed to addText in initMenu.
        return null;
    }

    private void initMenu() {
        try {
            this.menu = MenuScreen.create(1, new int[]{18, 50, 20}, new int[]{-1}, 176, 208, (byte)0, (byte)0);
            // Registers this state as the menu's MenuListener.
            this.menu.listener = this;
            // The id returned by addText is kept so that enter and handleKey can reach the item's
            // scroll fields.
            this.menuId = this.menu.addText(167, 124, -1, 1, 0, 10, 10, this.getText(), 0);
            this.menu.setFonts(this.menuId, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");
            this.menu.focusItem(this.menuId);
        } catch (Exception e) {
            // Any setup failure is rethrown with only its message, so enter fails instead of
            // running with a half-built menu.
            throw new RuntimeException(e.getMessage());
        }
    }

    public String getStateName() {
        return "StateMainMenu";
    }
}
