/*
 * Level-end screen: shows level completion, episode or game completion, or game over, and saves
 * progress. enter turns the passed info into endType (1 level, 2 boss, 4 game over) and advances
 * and clamps the current level. It then builds the text menu, which also adds the level score to
 * the total and may insert a highscore. Finally it loads graphics, deletes the saved game, and
 * writes completed levels and lives and score to record stores. update opens two black bars from
 * the middle, paint draws graphics, the menu and the bars, and handleKey picks the next state from
 * endType, lastLevel and highscoreSlot.
 */
package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** The screen used to indicate beat level, boss or game. */
public final class LevelEndMenu extends BaseScreen implements MenuListener {

	private MenuScreen menu;
	private AnimatedSprite2 buttons;
	private Image background;
	private int titleTextId;
	private int buttonTextId;
	private int blackBarWidth;
	private int highscoreSlot;
	private boolean lastLevel;
	private byte endType;
	private GameLevel world;
	private StringBuffer titleText;
	private StringBuffer buttonText;
	private StringBuffer bodyText;
	private StringBuffer headingText;

	public LevelEndMenu(String anId, GameContext anContext) {

		super(anId, anContext);
	}

	public final boolean enter(Object anLevelInfo) {

		world = GameLevel.getInstance();
		
		if(anLevelInfo != null) {
			// The info's string form is compared with the literals "Boss", "Level" and "GameOver".
			// Null or unmatched info leaves endType as the previous enter set it.
			if(anLevelInfo.toString() == "Boss") {
				endType = 2;
				LevelSelectState.currentLevel++;
				// Beating a boss below level 12 grants an extra life; at 12 returnedFromGame is
				// cleared instead.
				if(LevelSelectState.currentLevel < 12) {
					WagonsMIDlet.lifeCount++;
					MainMenuState2.returnedFromGame = true;
				} else {
					MainMenuState2.returnedFromGame = false;
				}
			} else if(anLevelInfo.toString() == "Level") {
				endType = 1;
				LevelSelectState.currentLevel++;
				MainMenuState2.returnedFromGame = true;
			} else if(anLevelInfo.toString() == "GameOver") {
				endType = 4;
				MainMenuState2.returnedFromGame = false;
				MainMenuState2.canContinue = false;
				GameLevel.getInstance().victory = true;
			}
		}
		
		// lastLevel is true once currentLevel passes levelCount. For example, with levelCount 12 a
		// boss win moves currentLevel to 13, which sets lastLevel, and the clamp below puts
		// currentLevel back to 12.
		lastLevel = (LevelSelectState.currentLevel > WagonsMIDlet.levelCount ? true : false);
		
		if(LevelSelectState.currentLevel > WagonsMIDlet.levelCount)
			LevelSelectState.currentLevel = WagonsMIDlet.levelCount;
		
		// Reset before buildMenu, which sets highscoreSlot only when the total qualifies; -1 means
		// no new highscore.
		highscoreSlot = -1;
		buildMenu();
		// Each bar starts at 88, half of the 176 width, so the screen starts fully black.
		blackBarWidth = 88;
		buttons = (AnimatedSprite2)ResourceManager.getInstance().getResource(
			"SPRITE_BUTTONS",
			WagonsMIDlet.immediateResourcesPoolID);
		
		ResourceManager.getInstance().getResource(
			"MENU_DIAMOND", 
			WagonsMIDlet.menuResourcesPoolID);
			
		background = (Image)ResourceManager.getInstance().getResource(
			"MENU_BACKGROUND", 
			WagonsMIDlet.menuResourcesPoolID);
		
		WagonsMIDlet.playMenuMusic();
		
		// Finishing a level or ending the game discards the saved game.
		if(RecordStorage.exists("Game"))
			RecordStorage.delete("Game");
		
		// levelsComplete only ever rises. It is stored as one byte in record 1 of a store opened
		// without creation, so the store must already exist. If it is missing, openRecordStore
		// throws and the error is only printed.
		if(LevelSelectState.currentLevel > WagonsMIDlet.levelsComplete) {

			WagonsMIDlet.levelsComplete = (byte)LevelSelectState.currentLevel;
		
			try {
				RecordStore r = RecordStore.openRecordStore("LevelsCompleted", false);
				try {
					r.setRecord(1, new byte[]{WagonsMIDlet.levelsComplete}, 0, 1);
				} finally {
					// The store is closed in finally, even when setRecord throws.
					r.closeRecordStore();
				}
			} catch(Exception ex) {
				ex.printStackTrace();
				System.out.println(":: Exception when updating LevelsCompleted record store.");
			}
		}
		
		if(RecordStorage.exists("LifeAndScore")) {
			try {
				RecordStore r = RecordStore.openRecordStore("LifeAndScore", false);
				try {
					// Record 1 holds three bytes: lives, then the low and the next byte of
					// totalScore. For example, 1000 (0x3E8) is stored as 0xE8, 0x03, so only 16
					// bits of the score persist.
					r.setRecord(1, new byte[] { WagonsMIDlet.lifeCount, (byte)(WagonsMIDlet.totalScore & 0x000000ff), (byte)(WagonsMIDlet.totalScore >> 8) } , 0, 3);
				} finally {
					r.closeRecordStore();
				}
			} catch(Exception ex) {
				ex.printStackTrace();
				System.out.println(":: Exception when reading from LifeAndScore store!");
			}
		}
		
		return true;
	}

	public final void exit() {
		
		buttons = null;
		background = null;
	}

	public final void update(int anDeltaTime) {
		
		// Each bar narrows by deltaTime / 8 and is clamped at 0. With a delta of 40 that is 5
		// pixels, so 88 needs 18 updates.
		if(blackBarWidth > 0) {
			blackBarWidth = blackBarWidth - (anDeltaTime >> 3);
			if(blackBarWidth < 0)
				blackBarWidth = 0;
		}
	}

	public final void paint(Graphics g) {
	
		if(background != null)
			g.drawImage(background, 0, 0, 20);
		
		if(buttons != null) {

			// The right button (frame 0) appears only after a level or boss win that is not the
			// last level. The left button (frame 8) is always drawn.
			if(((endType & 1) != 0 || (endType & 2) != 0) && !lastLevel)
				buttons.drawFrameAt(
					g, 
					(176 - buttons.frameWidth) - 1, 
					(218 - buttons.frameHeight), 
					0);
			
			buttons.drawFrameAt(
				g, 
				1, 
				(218 - buttons.frameHeight), 
				8);
		}
		
		menu.paint(g);
		
		// The bars are drawn after the menu so they cover it: one from x 0, one ending at x 176.
		if(blackBarWidth != 0) {
			g.setColor(0);
			g.fillRect(0, 0, blackBarWidth, 220);
			g.fillRect(176 - blackBarWidth, 0, blackBarWidth, 220);
		}
	}

	public final void handleKey(int anKey) {

		// Keys -6 and -5 continue play unless the game is over or finished. Otherwise they go to
		// name entry when a highscore slot was found, or else to the highscore table.
		if(anKey == -6 || anKey == -5) {
			if(endType != 4 && !lastLevel) {
				// Levels where currentLevel % 4 == 1 go through the world map first. For example,
				// level 5 gives 5 % 4 = 1 and opens the map, while level 6 goes straight to
				// loading.
				if(LevelSelectState.currentLevel % 4 == 1)
					stateManager.changeState("StateWorldMap", String.valueOf(LevelSelectState.currentLevel));
				else
					stateManager.changeState("StateLoading", String.valueOf(LevelSelectState.currentLevel));
			} else if(highscoreSlot >= 0) {
				// Both end-of-game paths reset the score to 0 and the lives to 9 for the next
				// game.
				stateManager.changeState("StateEnterName", new Integer(highscoreSlot));
				WagonsMIDlet.totalScore = 0;
				WagonsMIDlet.lifeCount = 9;
			} else {
				stateManager.changeState("StateHighScores");
				WagonsMIDlet.totalScore = 0;
				WagonsMIDlet.lifeCount = 9;
			}
		} else if(anKey == -7) {
			// Key -7 returns to the main menu except after game over.
			if(endType != 4)
				stateManager.changeState("StateMainMenu");
		}
	}

	public final void keyReleased(int anKey) {}

	private void buildMenu() {

		try {

			// Level score is diamonds × 10 plus total seconds. For example, 12 diamonds in 1:05
			// gives 120 + 65 = 185.
			int vnLevelScore = world.scoreValue * 10 + world.seconds + world.minutes * 60;

			int vnRow0Height = 15;
			int vnRow1Height = 10;
			int vnEvenRowHeight = 10;
			int vnOddRowHeight = 10;
			int vnMenuWidth = 176;
			int vnMenuHeight = 220;
			int vnItemCapacity = 4;
			
			int[] vnRowHeights = new int[] {
				vnRow0Height, 
				vnRow1Height, 
				vnEvenRowHeight, 
				vnOddRowHeight, 
				vnEvenRowHeight, 
				vnOddRowHeight * 2, 
				vnEvenRowHeight, 
				vnOddRowHeight * 2
			};
			
			int[] vnColumnWidths = new int[] {-1};
			
			// The level score is added to the total on each buildMenu call, which happens once per
			// enter.
			WagonsMIDlet.totalScore += vnLevelScore;
			
			if(endType == 4 || lastLevel) {

				// find the highscore slot and shift the lower entries down
				int vnSlot;
				// The scan goes upward while entries are ≤ the total and stops at the lowest entry
				// that is still greater, or at -1. For example, with points {500, 300, 100} and a
				// total of 300 it stops at index 0, giving slot 1, so a tie ranks above the equal
				// score.
				for(vnSlot = WagonsMIDlet.highscoresPoints.length - 1; vnSlot >= 0 && WagonsMIDlet.highscoresPoints[vnSlot] <= WagonsMIDlet.totalScore; vnSlot--)
					;
				
				// If the scan stopped at the last index, no entry was ≤ the total and the table
				// stays unchanged.
				if(vnSlot < WagonsMIDlet.highscoresPoints.length - 1) {

					highscoreSlot = vnSlot + 1;
				
					// Entries from the slot downward shift one place and the last one drops off.
					// The nickname at the slot keeps its old value here.
					for(int vnIndex = WagonsMIDlet.highscoresPoints.length - 1; vnIndex > vnSlot + 1; vnIndex--) {
						WagonsMIDlet.highscoresPoints[vnIndex] = WagonsMIDlet.highscoresPoints[vnIndex - 1];
						WagonsMIDlet.highscoresNicknames[vnIndex] = WagonsMIDlet.highscoresNicknames[vnIndex - 1];
					}
				
					WagonsMIDlet.highscoresPoints[highscoreSlot] = WagonsMIDlet.totalScore;
				}
			}
			
			menu = MenuScreen.create(
				vnItemCapacity, 
				vnRowHeights, 
				vnColumnWidths, 
				vnMenuWidth, 
				vnMenuHeight, 
				(byte)0, 
				(byte)0);

			menu.listener = this;

			// Title, button, body and heading texts are chosen by endType; a boss win on the last
			// level uses the completion texts.
			if(endType == 4) {

				titleText = Texts.minesFailed;
				buttonText = Texts.blank;
				bodyText = new StringBuffer("\ntotal score " + WagonsMIDlet.totalScore);
				headingText = Texts.gameOver;	
			} else if(endType == 2) {

				titleText = (lastLevel ? Texts.lastLevelPassed : Texts.bossDefeated);
				buttonText = Texts.blank;
				bodyText = new StringBuffer("\ntotal score " + WagonsMIDlet.totalScore + "\n" + "this level" + " " + vnLevelScore);
				headingText = (lastLevel ? Texts.gameCompleted : Texts.episodeCompleted);
			} else if(endType == 1) {

				int vnTotalTime = world.minutes * 60 + world.seconds;
				titleText = new StringBuffer("time " + vnTotalTime + "\n" + "diamonds" + " " + world.scoreValue);
				bodyText = new StringBuffer("\ntotal score " + WagonsMIDlet.totalScore + "\n" + "this level" + " " + vnLevelScore);
				headingText = Texts.levelCompleted;
				buttonText = Texts.blank;
			} else {

				// Any other endType shows the single-space blank in every text slot.
				headingText = bodyText = buttonText = titleText = Texts.blank;
			}

			int vnTitleRow = 3;
			int vnTextPadX = 10;
			int vnTextPadY = 10;
		
			// Title goes in row 3, button text in row 4 and body in row 5, which is double height.
			// The heading goes in row 1 in the highlighted font.
			titleTextId = menu.addText(176, 220, -1, vnTitleRow, 0, vnTextPadX, vnTextPadY, titleText, 0);
			menu.setFonts(titleTextId, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");
			buttonTextId = menu.addText(176, 220, -1, 4, 0, vnTextPadX, vnTextPadY, buttonText, 0);
			menu.setFonts(buttonTextId, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");
			int vnBodyTextId = menu.addText(176, 220, -1, 5, 0, vnTextPadX, vnTextPadY, bodyText, 0);
			menu.setFonts(vnBodyTextId, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");
			int vnHeadingTextId = menu.addText(176, 110, -1, 1, 0, vnTextPadX, vnTextPadY, headingText, 0);
			menu.setFonts(vnHeadingTextId, "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED");
		} catch(Exception ex) {
			ex.printStackTrace();
			// Rethrowing makes enter fail instead of leaving menu null for paint.
			throw new RuntimeException(ex.getMessage());
		}
	}
}
