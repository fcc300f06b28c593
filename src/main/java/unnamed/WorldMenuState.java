package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WorldMenuState extends BaseState
    implements MenuListener
{
    private MenuScreen menuUi;
    private Image background;
    private ButtonSprite buttonSprites;
    private int backButtonId;

    public WorldMenuState(String id, StateManager stateManager)
    {
        super(id, stateManager);
    }

    public final boolean enter(Object data)
    {
        // The menu is built once and kept; images are fetched on each enter and dropped in exit.
        if (menuUi == null)
        {
            createMenu();
        }
        background = (Image) ResourcePool.getInstance().get("MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);

        buttonSprites = (ButtonSprite) ResourcePool.getInstance().get("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);

        return true;
    }

    public final void exit()
    {
        background = null;

        buttonSprites = null;
    }

    public final void render(Graphics g)
    {
        if (background != null)
        {
            // 0x14 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(background, 0, 0, 0x14);
        }

        if (buttonSprites != null)
        {
            buttonSprites.draw(g, 1, 220 - 0x02 - buttonSprites.height, 2);
            buttonSprites.draw(g, 176 - buttonSprites.width - 1, 220 - 0x02 - buttonSprites.height, 3);
        }

        menuUi.draw(g);
    }

    public final void keyPressed(int key)
    {
        switch (key)
        {
        // -6 and -5 both start loading with "0", while -7 goes back to the world map with "1".
        case -6:
        case -5:
            stateManager.changeState("StateLoading", String.valueOf(0));
            return;
        case -7:
            stateManager.changeState("StateWorldMap", String.valueOf(1));
            return;
        }
    }

    public final void keyReleased(int key)
    {
    }

    private void createMenu()
    {
        try
        {
            menuUi = MenuScreen.create(1, new int[]{17, 40, 43}, new int[]{-1}, 176, 220, (byte) 0, (byte) 0);
            menuUi.listener = this;


            backButtonId = menuUi.addButton(150, 165, -1, 1, 0, 10, 10, TextStrings.BACK_TEXT, 0);
            menuUi.setButtonFonts(backButtonId, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");
        }
        catch (Exception e)
        {
            // Only the cause's message is carried over.
            throw new RuntimeException(e.getMessage());
        }
    }

}
