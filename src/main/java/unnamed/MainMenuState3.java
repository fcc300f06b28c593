package unnamed;

import application.WagonsMIDlet;

import framework.MIDletTemplate;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu screen holding one scrolling menu item; it registers itself as the menu's listener.
 */
public class MainMenuState3 extends Screen implements Listener {


    private Menu menu;
    private int menuId;
    private Image logo;
    private Image background;
    private SpriteButtons buttons;
    private SpriteButtons scrollUpButton;
    private byte upArrowFrame;
    private byte downArrowFrame;

    public MainMenuState3(String stateName, Context owner) {
        super(stateName, owner);
    }

    public final boolean onEnter(Object parameter) {
        // The menu is built once and kept across exits; only the images and sprites are released
        // in onExit.
        if (this.menu == null) {
            this.initMenu();
        }

        // Each entry scrolls back to the top, matching the arrow frames set below.
        this.menu.getItem(this.menuId).value = 0;
        this.logo = (Image)Resources.getInstance().get("MENU_LOGO", WagonsMIDlet.menuResourcesPoolID);
        this.background = (Image)Resources.getInstance().get("MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);
        this.buttons = (SpriteButtons)Resources.getInstance().get("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);
        this.scrollUpButton = (SpriteButtons)Resources.getInstance().get("SCROLL_UP", WagonsMIDlet.menuResourcesPoolID);
        this.upArrowFrame = 0;
        this.downArrowFrame = 1;
        return true;
    }

    public final void onExit() {
        this.background = null;
        this.buttons = null;
        this.logo = null;
        this.scrollUpButton = null;
    }

    public final void paint(Graphics g) {
        if (this.background != null) {
            g.drawImage(this.background, 0, 0, 20);
        }

        if (this.logo != null) {
            g.drawImage(this.logo, 0, 0, 20);
        }

        if (this.buttons != null) {
            // Button sprite sits in the bottom-right corner, one pixel in from the right edge,
            // with its bottom at y 206.
            this.buttons.draw(g, 176 - this.buttons.width - 1, 206 - this.buttons.height, 4);
        }

        this.menu.paint(g);
        // Arrows are centred on x 88 (half of 176); a 20-wide sprite starts at x 78.
        this.scrollUpButton.draw(g, 88 - (this.scrollUpButton.width >> 1), 20, this.upArrowFrame);
        this.scrollUpButton.draw(g, 88 - (this.scrollUpButton.width >> 1), 176, this.downArrowFrame, 1);
    }

    public final void onKeyReleased(int key) {
    }

    public final void handleKey(int key) {
        if (key == -7) {
            stateManager.changeState(this.getStateName());
        } else if (key == -7) {
            MIDletTemplate.midlet.destroyApp(true);
        } else if (key == -1) {
            this.menu.getItem(this.menuId).value-=1;
            // The up arrow uses frame 1 while content remains above and frame 0 at the top.
            this.upArrowFrame = (byte)(this.menu.getItem(this.menuId).value > 0 ? 1 : 0);
            this.downArrowFrame = 1;
        } else if (key == -2) {
            this.menu.getItem(this.menuId).value+=1;
            // The down arrow uses frame 0 once the offset reaches itemCount - pageSize, e.g. 12
            // items with a page of 10 stop at offset 2.
            this.downArrowFrame = (byte)(this.menu.getItem(this.menuId).value >= this.menu.getItem(this.menuId).itemCount - this.menu.getItem(this.menuId).pageSize ? 0 : 1);
            this.upArrowFrame = 1;
        } else {
            // Any other key goes to the menu.
            this.menu.handleKey(key);
        }

    }

    public StringBuffer getHelpText() {
        return null;
    }

    private void initMenu() {
        try {
            this.menu = Menu.create(1, new int[]{18, 50, 20}, new int[]{-1}, 176, 208, (byte)0, (byte)0);
            this.menu.listener = this;
            this.menuId = this.menu.addItem(167, 124, -1, 1, 0, 10, 10, this.getHelpText(), 0);
            this.menu.setFonts(this.menuId, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");
            this.menu.focusItem(this.menuId);
        } catch (Exception e) {
            // Only the message of any failure during setup is kept.
            throw new RuntimeException(e.getMessage());
        }
    }

    public String getStateName() {
        return "StateMainMenu";
    }
}
