/*
 * Shows the pause screen: a dark red beam with a paused label that sways sideways, and two button
 * icons at the bottom. enter resets the sway phase and fetches the button sprite. update advances
 * the phase with elapsed time, and paint turns it into a sideways shift through the sine table.
 * exit drops the sprite, so paint skips the buttons until the next enter.
 */
package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;

public final class PauseState extends BaseScreen
{
    private int offset;
    private AnimatedSprite2 buttonSprite;
    
    public PauseState(String stateName, GameContext context)
    {
        super(stateName, context);
    } 

    public final boolean enter(Object param)
    {
        offset = 0;

        buttonSprite =
            (AnimatedSprite2)
            ResourceManager.getInstance().getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);

        return true;
    }

    public final void update(int elapsed)
    {
        // 240*384 is 92160, and 92160 >> 8 is 360, so wrapping here keeps the angle passed to sin
        // in paint between 0 and 359.
        offset += elapsed << 6;
        
        if (offset >= 240*384)
        {
            offset -= 240*384;
        }
    }

    public final void exit()
    {
        buttonSprite = null;
    }

    public final void paint(Graphics g)
    {
        TextRenderer.getInstance().setFontByName("FONT_SMALL");
        // The label is centred as if it were six characters wide, and the beam is two text lines
        // tall.
        int labelWidth = TextRenderer.getInstance().textWidth(6);
        int height = TextRenderer.getInstance().textHeight(1) << 1;
        
        // -- horizontal wobble of the label
        int wobble = (7*TrigTable.sin(offset>>Constants.FIXED_SHIFT))>>Constants.FIXED_SHIFT;

        // -- draw beam
        g.setColor(0xa00000);
        // The beam's bottom edge stays at y 150 whatever the font height.
        g.fillRect(0, 150 - height, 240, height);
        
        // -- paste text on beam
        TextRenderer.getInstance().drawText(g, (240 - labelWidth >> 1) + wobble, 150 - height + (height >> 2), Texts.pausedLabel);
        
        if (buttonSprite != null)
        {
            // Frame 8 goes at the left corner and frame 0 at the right, both resting on y 298.
            buttonSprite.drawFrameAt(g, 1, 298 - buttonSprite.frameHeight, 8);
            buttonSprite.drawFrameAt(g, 240 - buttonSprite.frameWidth - 1, 298 - buttonSprite.frameHeight, 0);
        }
    }
    
    public final void handleKey(int keyCode)
    {
        if (keyCode == 22)
        {
            stateManager.changeState("StateMainMenu", new Boolean(true));
        }
        else if (keyCode == 21 || keyCode == 35)
        {
            // The paused flag is cleared only on this path; leaving to the menu with key 22 does
            // not change it.
            WagonsMIDlet.gamePaused = false;
            stateManager.changeState("StateGame");
        }
    }
}
