/*
 * Screen that shows the menu background, two button frames and a MenuScreen holding
 * Texts.continueWarning, and turns keys into state changes. enter builds the scene once, notes
 * whether it got an argument and fetches the images from the resource pools; exit drops them. Keys
 * 20 and 21 lead to loading with "0" when an argument was given, and to StateSelectLevel
 * otherwise. Key 22 goes to StateMainMenu, and every other key goes to the scene.
 */
package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelSelectScreen extends BaseScreen
    implements MenuListener
{
    public LevelSelectScreen(String name, GameContext ctx)
    {
        super(name, ctx);
    }

    public final boolean enter(Object arg)
    {
        // Only the presence of arg is kept, not its value.
        hasArgument = arg != null;
        if(scene == null)
            createScene();
        background = (Image)ResourceManager.getInstance().getResource("MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);
        buttons = (AnimatedSprite2)ResourceManager.getInstance().getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);
        return true;
    }

    public final void exit()
    {
        background = null;
        buttons = null;
    }

    public final void paint(Graphics g)
    {
        if(background != null)
            g.drawImage(background, 0, 0, 20);
        if(buttons != null)
        {
            // The frame bottoms sit at y 298, 1 pixel in from each side of a 240-wide area. For
            // example, a 40-wide frame puts the right one at x 199.
            buttons.drawFrameAt(g, 1, 298 - buttons.frameHeight, 2);
            buttons.drawFrameAt(g, 240 - buttons.frameWidth - 1, 298 - buttons.frameHeight, 3);
        }
        // scene is created in enter, so paint relies on enter having run first.
        scene.paint(g);
    }

    public final void handleKey(int key)
    {
        if(key == 21 || key == 20)
        {
            if(hasArgument)
                stateManager.changeState("StateLoading", String.valueOf(0));
            else
                stateManager.changeState("StateSelectLevel");
        } else
        if(key == 22)
            stateManager.changeState("StateMainMenu");
        else
            scene.handleKey(key);
    }

    public final void keyReleased(int i)
    {
    }

    private void createScene()
    {
        try
        {
            scene = MenuScreen.create(1, new int[] {
                37, 40, 23
            }, new int[] {
                -1
            }, 240, 300, (byte)0, (byte)0);
            scene.listener = this;
            int warningTextId = scene.addText(240, 300, -1, 1, 0, 10, 10, Texts.continueWarning, 0);
            scene.setFonts(warningTextId, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");
        }
        catch(Exception ex)
        {
            // Any failure becomes a RuntimeException that carries only the message.
            throw new RuntimeException(ex.getMessage());
        }
    }

    private MenuScreen scene;
    private Image background;
    private AnimatedSprite2 buttons;
    private boolean hasArgument;
}
