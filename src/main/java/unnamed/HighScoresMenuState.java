package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows a prompt that asks whether to reset the highscores.
 */
public final class HighScoresMenuState extends Screen implements Listener {
	
	private Menu screen;
	
	private Image background;
	private SpriteButtons buttons;
	
	public HighScoresMenuState(String pName, Context pContext) {
		super(pName, pContext);
	}
	
	public boolean enter(Object pContextData) {
		// The menu is built once and kept across exits. Only the images are released.
		if (screen == null) {
			buildScreen();
		}
		background = (Image)Resources.getInstance().get("MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);
		buttons = (SpriteButtons)Resources.getInstance().get("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);
		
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
			buttons.drawFrame(g, 1 , 206-buttons.frameHeight, 2);
			buttons.drawFrame(g , 176-buttons.frameWidth-1, 206-buttons.frameHeight, 3);
		}
		
		screen.paint(g);
	}
	
	public void keyPressed(int keyData) {
		if (keyData == -6)
		{
			// Reset the highscores to their defaults
			context.changeState("StateHighScores");
			// The defaults give every entry "player" with points 1000 - 200*i, e.g. 1000, 800,
			// 600, 400, 200 for five entries. The loop length comes from highscoresNicknames but
			// it writes into highscoresRecord's arrays.
			for (int i = 0; i < WagonsMIDlet.highscoresNicknames.length; i++) {
				WagonsMIDlet.highscoresRecord.nicknames[i] = "player";
				WagonsMIDlet.highscoresRecord.points[i] = 1000-(i*200);
			}
			UtilRMS.overwrite("Highscores", WagonsMIDlet.highscoresRecord);
		}
		else
		if (keyData == -7)
		{
			// -7 returns to the options screen, not the main menu.
			context.changeState("StateOptions");
		}
		else
			screen.keyPressed(keyData);
	}
	
	public void selectButton(int buttonId) {
	}
	
	private void buildScreen() {
		try {
			int[] rows = new int[] { 30, 40, 30 };
			int cols[] = new int[] { -1 };
			
			screen = Menu.create(1, rows, cols, 176, 208, (byte)0, (byte)0);
			screen.listener = this;
			
			screen.addLabel(158, 208, -1, 1, 0, 10, 10, TextConstants.resetHighscoresQuestion, 0);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
}
