/*
 * Shows a menu holding the tutorial offer text over a background image, with two soft-key button
 * frames. enter builds the MenuScreen once and fetches the background and button sprites from
 * resource pools each time, and exit drops those two references again. Keys -6 and -5 move to
 * "StateLoading" with "0", and -7 moves to "StateWorldMap" with "1".
 */
package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WorldMenuState extends BaseScreen
    implements MenuListener
{
    private MenuScreen menuUi;
    private Image background;
    private AnimatedSprite2 buttonSprites;
    private int offerTextId;

    public WorldMenuState(String id, GameContext stateManager)
    {
        super(id, stateManager);
    }

    public final boolean enter(Object data)
    {
        // The menu is created on the first entry only and kept across later entries.
        if (menuUi == null)
        {
            createMenu();
        }
        background = (Image) ResourceManager.getInstance().getResource("MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);

        buttonSprites = (AnimatedSprite2) ResourceManager.getInstance().getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);

        return true;
    }

    public final void exit()
    {
        background = null;

        buttonSprites = null;
    }

    public final void paint(Graphics g)
    {
        if (background != null)
        {
            // 0x14 is Graphics.TOP | Graphics.LEFT, so the image is anchored at its top-left
            // corner.
            g.drawImage(background, 0, 0, 0x14);
        }

        // Checked because exit sets the sprites to null.
        if (buttonSprites != null)
        {
            buttonSprites.drawFrameAt(g, 1, 220 - 0x02 - buttonSprites.frameHeight, 2);
            buttonSprites.drawFrameAt(g, 176 - buttonSprites.frameWidth - 1, 220 - 0x02 - buttonSprites.frameHeight, 3);
        }

        menuUi.paint(g);
    }

    public final void handleKey(int key)
    {
        switch (key)
        {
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


            offerTextId = menuUi.addText(150, 165, -1, 1, 0, 10, 10, Texts.tutorialOffer, 0);
            menuUi.setFonts(offerTextId, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");
        }
        catch (Exception e)
        {
            // Rethrows with only the message, so a failed build makes enter throw.
            throw new RuntimeException(e.getMessage());
        }
    }

}
