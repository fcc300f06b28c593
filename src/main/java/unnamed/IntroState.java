/*
 * Pause screen that draws a red bar with the paused label swaying sideways, plus two soft-key
 * icons. A soft key either resumes the game or leaves for the main menu. update advances the sway
 * phase and paint reads it. enter resets the phase and fetches the button sprite, and exit drops
 * the sprite.
 */
package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;

public final class IntroState extends BaseScreen {
	
	private int waveOffset;
	private AnimatedSprite2 buttons;
	
	public IntroState(final String pName, final GameContext pContext) {
		super(pName, pContext);
	}
	
	public boolean enter(final Object pContextData) {
		waveOffset = 0;
		buttons = (AnimatedSprite2)ResourceManager.getInstance().getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);
		
		return true;
	}
	
	public void update(final int timeDelta) {
		// Each millisecond adds 64, a quarter degree in 8.8. So 20 ms adds 1280, which is 5
		// degrees, and a full sway takes 1440 ms.
		waveOffset += timeDelta<<6;
		// Wrap at 360 degrees in 8.8 fixed point
		if (waveOffset >= 92160)
			waveOffset -= 92160;
	}
	
	public void exit() {
		buttons = null;
	}
	
	public void paint(final Graphics g) {
		// Draw the waving text bar.
		final TextRenderer renderer = TextRenderer.getInstance();
		renderer.setFontByName("FONT_SMALL");
		final int textWidth = renderer.textWidth(6);
		// The bar is twice the font's line height and ends at y 104, half the 208-pixel screen
		// height.
		final int textHeight = (renderer.textHeight(1)<<1);
		g.setColor(0xA00000);
		g.fillRect(0, 104-textHeight, 176, textHeight);
		// Shift binds looser than minus and times. So x is (176 - textWidth) / 2 plus (7 * sine)
		// shifted down by FIXED_SHIFT. y puts the text a quarter bar height below the bar top.
		renderer.drawText(g, (176-textWidth>>1)+(7*TrigTable.sin(waveOffset>>Constants.FIXED_SHIFT)>>Constants.FIXED_SHIFT), 
				104-textHeight+(textHeight>>2), Texts.pausedLabel);
		
		if (buttons != null) {
			buttons.drawFrameAt(g, 1 , 206-buttons.frameHeight, 8);
			buttons.drawFrameAt(g, 176-buttons.frameWidth-1, 206-buttons.frameHeight, 0);
		}
	}
	
	public void handleKey(int pKey) {
		if (pKey == -7) {
			// Passing true sets MainMenuState2.returnedFromGame, so the main menu offers Continue.
			stateManager.changeState("StateMainMenu", new Boolean(true));
		}
		else
			// -6 or '#' resumes the game
			if (pKey == -6 || pKey == 35) {
				WagonsMIDlet.gamePaused = false;
				stateManager.changeState("StateGame");
			}
	}

	
}
