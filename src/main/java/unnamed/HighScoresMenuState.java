/*
 * Shows the clear-scores prompt over the menu background and acts on the two soft keys. enter
 * builds the MenuScreen only on first use, but fetches the background and button sprite on every
 * entry. exit drops those references, so paint skips them until the next enter. The -6 key
 * restores the stored high scores to their defaults and saves them, -7 returns to the options
 * state, and any other key goes to the menu screen.
 */
package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HighScoresMenuState extends BaseScreen implements MenuListener {
	
	private MenuScreen screen;
	
	private Image background;
	private AnimatedSprite2 buttons;
	
	public HighScoresMenuState(String pName, GameContext pContext) {
		super(pName, pContext);
	}
	
	public boolean enter(Object pContextData) {
		if (screen == null) {
			buildScreen();
		}
		background = (Image)ResourceManager.getInstance().getResource("MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);
		buttons = (AnimatedSprite2)ResourceManager.getInstance().getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);
		
		return true;
	}
	
	public void exit() {
		background = null;
		buttons = null;
	}
	
	public void paint(Graphics g) {
		if (background != null)
			g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
			
		if (buttons != null) {
			// The soft-key frames sit one pixel in from the left and right edges of the
			// 176-pixel-wide screen, with their bottoms at y 206.
			buttons.drawFrameAt(g, 1 , 206-buttons.frameHeight, 2);
			buttons.drawFrameAt(g , 176-buttons.frameWidth-1, 206-buttons.frameHeight, 3);
		}
		
		screen.paint(g);
	}
	
	public void handleKey(int keyData) {
		if (keyData == -6)
		{
			// Reset the highscores to their defaults
			stateManager.changeState("StateHighScores");
			// Default points fall by 200 per slot: slot 0 gets 1000, slot 1 gets 800 and slot 4
			// gets 200.
			for (int i = 0; i < WagonsMIDlet.highscoresNicknames.length; i++) {
				WagonsMIDlet.highscoresRecord.nicknames[i] = "player";
				WagonsMIDlet.highscoresRecord.points[i] = 1000-(i*200);
			}
			RecordStorage.save("Highscores", WagonsMIDlet.highscoresRecord);
		}
		else
		if (keyData == -7)
		{
			stateManager.changeState("StateOptions");
		}
		else
			screen.handleKey(keyData);
	}
	
	public void onButtonPressed(int buttonId) {
	}
	
	private void buildScreen() {
		try {
			int[] rows = new int[] { 30, 40, 30 };
			int cols[] = new int[] { -1 };
			
			screen = MenuScreen.create(1, rows, cols, 176, 208, (byte)0, (byte)0);
			screen.listener = this;
			
			screen.addText(158, 208, -1, 1, 0, 10, 10, Texts.clearScoresPrompt, 0);
		} catch (Exception e) {
			// Any failure while building the menu is rethrown unchecked, carrying only its
			// message.
			throw new RuntimeException(e.getMessage());
		}
	}
	
}
