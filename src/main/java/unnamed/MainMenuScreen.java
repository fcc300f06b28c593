/*
 * Screen that draws the menu background, two button frames and a MenuScreen holding
 * Texts.quitPrompt. Key 21 destroys the MIDlet, key 22 changes to StateMainMenu, and every other
 * key is passed to the scene. Both button frames sit at the bottom corners of a 240-wide area, 1
 * pixel from the sides, with their bottoms at y 298.
 */
package unnamed;

import application.WagonsMIDlet;

import framework.MIDletTemplate;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen extends BaseScreen
    implements MenuListener
{
    public MainMenuScreen(String name, GameContext context)
    {
        super(name, context);
    }

    /**
     * The scene is built once and kept across visits. The images are fetched again on every entry
     * and dropped in exit.
     */
    public final boolean enter(Object arg)
    {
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
            buttons.drawFrameAt(g, 1, 298 - buttons.frameHeight, 2);
            buttons.drawFrameAt(g, 240 - buttons.frameWidth - 1, 298 - buttons.frameHeight, 3);
        }
        // scene exists only after enter has built it.
        scene.paint(g);
    }

    public final void handleKey(int key)
    {
        if(key == 22)
        {
            stateManager.changeState("StateMainMenu");
            return;
        }
        if(key == 21)
        {
            // destroyApp(true) ends the application without asking the scene.
            MIDletTemplate.midlet.destroyApp(true);
            return;
        } else
        {
            scene.handleKey(key);
            return;
        }
    }

    public final void keyReleased(int key)
    {
    }

    private void createScene()
    {
        try
        {
            scene = MenuScreen.create(1, new int[] {
                30, 40, 30
            }, new int[] {
                -1
            }, 240, 300, (byte)0, (byte)0);
            scene.listener = this;
            // The returned element id is not kept, so no fonts are set for this text.
            scene.addText(180, 150, -1, 1, 0, 10, 10, Texts.quitPrompt, 0);
            return;
        }
        catch(Exception e)
        {
            // Creation errors surface as a RuntimeException that carries only the message.
            throw new RuntimeException(e.getMessage());
        }
    }

    private MenuScreen scene;
    private Image background;
    private AnimatedSprite2 buttons;
}
