package unnamed;

import application.WagonsMIDlet;
import application.records.RMSHighscores;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The screen where the highscores are presented. */
public final class HighscoresMenu extends BaseScreen implements MenuListener {

	private MenuScreen menu;
	private AnimatedSprite2 buttons;
	private AnimatedSprite2 diamond;
	private Image background;
	private int timer;

	/**
	 * On first run the current in-memory scores are saved as a new record. Otherwise the static
	 * name and point arrays are replaced by the stored record's fields. Errors are only printed,
	 * which leaves the in-memory defaults in use.
	 */
	public HighscoresMenu(String anId, GameContext anContext) {
		
		super(anId, anContext);
		
		try {

			Vector vector;
			if(!RecordStorage.exists("Highscores")) {
				WagonsMIDlet.highscoresRecord = new RMSHighscores(WagonsMIDlet.highscoresNicknames, WagonsMIDlet.highscoresPoints);
				RecordStorage.create("Highscores");
				RecordStorage.save("Highscores", WagonsMIDlet.highscoresRecord);
			} else {
				// Only the first loaded element is used.
				WagonsMIDlet.highscoresRecord =  (RMSHighscores) (vector = RecordStorage.load("Highscores", Class.forName("application.records.RMSHighscores"))).elementAt(0);
				WagonsMIDlet.highscoresNicknames = WagonsMIDlet.highscoresRecord.nicknames;
				WagonsMIDlet.highscoresPoints = WagonsMIDlet.highscoresRecord.points;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Resources are fetched again on every entry, and the animation timer restarts.
	 */
	public final boolean enter(Object object) {
		
		buildMenu();
		background = (Image)ResourceManager.getInstance().getResource("MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);
		buttons = (AnimatedSprite2)ResourceManager.getInstance().getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);
		diamond = (AnimatedSprite2)ResourceManager.getInstance().getResource("MENU_DIAMOND", WagonsMIDlet.menuResourcesPoolID);
		timer = 0;
		return true;
	}

	/**
	 * The background is kept after exit. Buttons and the diamond are dropped, so paint must not
	 * run until the next enter.
	 */
	public final void exit() {
		
		buttons = null;
		diamond = null;
	}

	public final void paint(Graphics g) {

		// Anchor 20 is Graphics.TOP | LEFT. The layout assumes a 240x300 screen.
		if(background != null)
			g.drawImage(background, 0, 0, 20);
		
		if(buttons != null)
			buttons.drawFrameAt(g, (240 - buttons.frameWidth) - 1, (298 - buttons.frameHeight), 4);
		
		diamond.draw(g, 0, 77);
		// Mirrors the left diamond against the right edge, one pixel in.
		diamond.draw(g, (240 - diamond.frameWidth) - 1, 77);
		
		menu.paint(g);
	}

	public final void update(int anDeltaTime) {
			
		timer += anDeltaTime;
		// The remainder is carried over, for example timer 130 becomes 30. At most one frame
		// advances per call.
		if(timer > 100) {
			timer -= 100;
			diamond.nextFrame();
		}
	}

	/**
	 * Key 22 leaves for the main menu, and every other key goes to the menu.
	 */
	public final void handleKey(int anKey) {
		
		if(anKey == 22) {
			stateManager.changeState("StateMainMenu");
			return;
		}
		menu.handleKey(anKey);
	}

	public final void keyReleased(int anKey) {}

	/**
	 * Builds three aligned text columns (rank, name, points), one line per entry in table order.
	 * The points array must be at least as long as the nicknames array.
	 */
	private void buildMenu() {
		
		try {

			int vnArrowWidth = 25;
			int vnArrowHeight = 10;
			int vnXPadding = 50;
			int vnYPadding = 15;
			int vnViewportX = 240;
			int vnViewportY = 300;
			int vnColCount = 4;
			int[] vnColPaddings = new int[] {
				vnArrowWidth, 
				10, 
				vnXPadding, 
				vnYPadding
			};
			int[] vnRowPaddings = new int[] {
				vnArrowHeight, 
				10, 
				45, 
				30
			};
			
			menu = MenuScreen.create(
				vnColCount, 
				vnColPaddings, 
				vnRowPaddings, 
				vnViewportX, 
				vnViewportY, 
				(byte)0,
				(byte)0);

			menu.listener = this;

			int vnTextWidth2 = 240;
			int vnTextHeight = 300;
			int vnRow0 = 2;
			int vnAlign1 = 2;
			int vnAlign2 = 3;
			int vnAlign3 = 0;
			int vnTextPadX = 9;
			int vnTextPadY = 10;
			int vnXIndex = 0;

			StringBuffer vrBuffer0 = new StringBuffer();
			StringBuffer vrBuffer1 = new StringBuffer();
			StringBuffer vrBuffer2 = new StringBuffer();

			for(int vnIndex = 0; vnIndex < WagonsMIDlet.highscoresNicknames.length; vnIndex++) {
				// Ranks are 1-based.
				vrBuffer0.append("" + (vnIndex + 1) + "\n");
				vrBuffer1.append(WagonsMIDlet.highscoresNicknames[vnIndex] + "\n");
				vrBuffer2.append("" + WagonsMIDlet.highscoresPoints[vnIndex] + "\n");
			}
			
			int vnTextWidth0 = 30;
			int vnTextId0 = menu.addText(vnTextWidth0, vnTextHeight, -1, vnRow0, vnAlign3, vnTextPadX, vnTextPadY, vrBuffer0, vnXIndex);

			menu.setFonts(vnTextId0, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");
			
			int vnTextId1 = menu.addText(vnTextWidth2, vnTextHeight, -1, vnRow0, vnAlign1, 9, 9, vrBuffer1, vnXIndex);
			
			menu.setFonts(vnTextId1, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");
			int vnTextWidth1 = 60;
		
			int vnTextId2 = menu.addText(vnTextWidth1, vnTextHeight, -1, vnRow0, vnAlign2, vnTextPadX + 1, vnTextPadY, vrBuffer2, vnXIndex);
			
			menu.setFonts(vnTextId2, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");
			int vnTitleHeight = 150;

			// The title sits in row 1, above the table in row 2.
			int vnTextId3 = menu.addText(vnTextWidth2, vnTitleHeight, -1, 1, vnAlign3, vnTextPadX, vnTextPadY, Texts.highscoresLabel, vnXIndex);

			menu.setFonts(vnTextId3, "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED");
		} catch(Exception ex) {
			// The cause is reduced to its message.
			throw new RuntimeException(ex.getMessage());
		}
	}
}
