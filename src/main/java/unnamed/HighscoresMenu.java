/*
 * Highscore table screen. The constructor loads the stored "Highscores" record into the shared
 * nickname and points arrays, or creates the record from the current arrays if none exists. enter
 * rebuilds the table from those arrays and fetches the background, button and diamond graphics.
 * update advances the diamond animation, and paint draws the graphics and then the menu. Key 22
 * returns to the main menu, and every other key goes to the menu.
 */
package unnamed;

import application.WagonsMIDlet;
import application.records.RMSHighscores;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The screen where the highscores are presented. */
public final class HighscoresMenu extends BaseScreen implements MenuListener {

	private MenuScreen menu;
	private AnimatedSprite2 buttons;
	private AnimatedSprite2 diamond;
	private Image background;
	private int timer;

	public HighscoresMenu(String anId, GameContext anContext) {
		
		super(anId, anContext);
		
		try {

			// On the first run the store is created and saved from the in-memory defaults. On
			// later runs the loaded record replaces the shared arrays, so buildMenu shows the
			// persisted scores.
			if(!RecordStorage.exists("Highscores")) {
				WagonsMIDlet.highscoresRecord = new RMSHighscores(WagonsMIDlet.highscoresNicknames, WagonsMIDlet.highscoresPoints);
				RecordStorage.create("Highscores");
				RecordStorage.save("Highscores", WagonsMIDlet.highscoresRecord);
			} else {
				// The first element of the loaded collection is taken as the record.
				WagonsMIDlet.highscoresRecord =  (RMSHighscores) RecordStorage.load("Highscores", Class.forName("application.records.RMSHighscores")).elementAt(0);
				WagonsMIDlet.highscoresNicknames = WagonsMIDlet.highscoresRecord.nicknames;
				WagonsMIDlet.highscoresPoints = WagonsMIDlet.highscoresRecord.points;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public final boolean enter(Object object) {
		
		buildMenu();
		background = (Image)ResourceManager.getInstance().getResource("MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);
		buttons = (AnimatedSprite2)ResourceManager.getInstance().getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);
		diamond = (AnimatedSprite2)ResourceManager.getInstance().getResource("MENU_DIAMOND", WagonsMIDlet.menuResourcesPoolID);
		timer = 0;
		return true;
	}

	/**
	 * Background and menu are kept, but paint uses diamond without a null check, so paint depends
	 * on enter having run since the last exit.
	 */
	public final void exit() {
		
		buttons = null;
		diamond = null;
	}

	public final void paint(Graphics g) {

		if(background != null)
			g.drawImage(background, 0, 0, 20);
		
		// Anchor 20 is Graphics.TOP | LEFT (16 + 4). The button sits at the right edge: x = 240 -
		// frameWidth - 1, so a 40-pixel frame lands at 199.
		if(buttons != null)
			buttons.drawFrameAt(g, (240 - buttons.frameWidth) - 1, (298 - buttons.frameHeight), 4);
		
		// The same diamond is drawn at the left edge and again against the right edge, both at y
		// 77.
		diamond.draw(g, 0, 77);
		diamond.draw(g, (240 - diamond.frameWidth) - 1, 77);
		
		menu.paint(g);
	}

	public final void update(int anDeltaTime) {
			
		timer += anDeltaTime;
		// Subtracting 100 instead of resetting to zero keeps the remainder. For example, timer 90
		// plus delta 30 gives 120, one nextFrame, then 20. A large delta still advances only one
		// frame per update.
		if(timer > 100) {
			timer -= 100;
			diamond.nextFrame();
		}
	}

	public final void handleKey(int anKey) {
		
		// Key 22 is taken before the menu, so the menu never receives it.
		if(anKey == 22) {
			stateManager.changeState("StateMainMenu");
			return;
		}
		menu.handleKey(anKey);
	}

	public final void keyReleased(int anKey) {}

	private void buildMenu() {
		
		try {

			int vnTopRowHeight = 25;
			int vnRankColumnWidth = 10;
			int vnTableRowHeight = 50;
			int vnBottomRowHeight = 15;
			int vnMenuWidth = 240;
			int vnMenuHeight = 300;
			int vnItemCapacity = 4;
			// Four rows and four columns; the score table uses row 2 and the title uses row 1.
			int[] vnRowHeights = new int[] {
				vnTopRowHeight, 
				10, 
				vnTableRowHeight, 
				vnBottomRowHeight
			};
			int[] vnColumnWidths = new int[] {
				vnRankColumnWidth, 
				10, 
				45, 
				30
			};
			
			menu = MenuScreen.create(
				vnItemCapacity, 
				vnRowHeights, 
				vnColumnWidths, 
				vnMenuWidth, 
				vnMenuHeight, 
				(byte)0,
				(byte)0);

			menu.listener = this;

			int vnFullWidth = 240;
			int vnTextHeight = 300;
			int vnTableRow = 2;
			int vnNameColumn = 2;
			int vnPointsColumn = 3;
			int vnLeftColumn = 0;
			int vnTextPadX = 9;
			int vnTextPadY = 10;
			int vnFlags = 0;

			StringBuffer vrRanks = new StringBuffer();
			StringBuffer vrNames = new StringBuffer();
			StringBuffer vrPoints = new StringBuffer();

			// Each column is one newline-separated string, so ranks, names and points line up line
			// by line. With 3 entries the ranks text is "1\n2\n3\n". The points array is indexed
			// by the nickname count.
			for(int vnIndex = 0; vnIndex < WagonsMIDlet.highscoresNicknames.length; vnIndex++) {
				vrRanks.append("" + (vnIndex + 1) + "\n");
				vrNames.append(WagonsMIDlet.highscoresNicknames[vnIndex] + "\n");
				vrPoints.append("" + WagonsMIDlet.highscoresPoints[vnIndex] + "\n");
			}
			
			int vnRankWidth = 30;
			// Ranks go in column 0, names in column 2 and points in column 3, all in row 2.
			int vnRankTextId = menu.addText(vnRankWidth, vnTextHeight, -1, vnTableRow, vnLeftColumn, vnTextPadX, vnTextPadY, vrRanks, vnFlags);

			menu.setFonts(vnRankTextId, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");
			
			int vnNameTextId = menu.addText(vnFullWidth, vnTextHeight, -1, vnTableRow, vnNameColumn, 9, 9, vrNames, vnFlags);
			
			menu.setFonts(vnNameTextId, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");
			int vnPointsWidth = 60;
		
			// Points use one pixel more horizontal padding than ranks.
			int vnPointsTextId = menu.addText(vnPointsWidth, vnTextHeight, -1, vnTableRow, vnPointsColumn, vnTextPadX + 1, vnTextPadY, vrPoints, vnFlags);
			
			menu.setFonts(vnPointsTextId, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");
			int vnTitleHeight = 150;

			int vnTitleTextId = menu.addText(vnFullWidth, vnTitleHeight, -1, 1, vnLeftColumn, vnTextPadX, vnTextPadY, Texts.highscoresLabel, vnFlags);

			menu.setFonts(vnTitleTextId, "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED");
		} catch(Exception ex) {
			// Any failure is rethrown unchecked with only its message, so enter fails instead of
			// showing a half-built menu.
			throw new RuntimeException(ex.getMessage());
		}
	}
}
