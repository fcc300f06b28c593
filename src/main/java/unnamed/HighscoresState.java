/*
 * Keeps the highscore table persistent and displays it as three text columns (rank, nickname,
 * points) under a title, flanked by two animated diamonds. The constructor syncs the static arrays
 * in WagonsMIDlet with the "Highscores" record, creating the record from the current arrays on
 * first run. enter rebuilds the menu from those arrays on every visit, so newly added scores
 * appear. update steps the diamond animation from accumulated time, and key -7 returns to the main
 * menu.
 */
package unnamed;

import application.WagonsMIDlet;
import application.records.RMSHighscores;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HighscoresState extends BaseScreen implements MenuListener {

  private MenuScreen menu;
  private AnimatedSprite2 buttonSprites;
  private AnimatedSprite2 diamondSprite;
  private Image menuBackground;
  private int scrollTimer;

  public HighscoresState(String name, GameContext stateManager) {
    super(name, stateManager);
    try {
      // On first run the record is built from the current static arrays and saved; otherwise
      // element 0 of the loaded list replaces both arrays. If an exception occurs it is printed,
      // and the arrays keep whatever they held before.
      if (RecordStorage.exists("Highscores") == false) {
        WagonsMIDlet.highscoresRecord = new RMSHighscores(WagonsMIDlet.
          highscoresNicknames, WagonsMIDlet.highscoresPoints);
        RecordStorage.create("Highscores");
        RecordStorage.save("Highscores", WagonsMIDlet.highscoresRecord);
      } else {
        WagonsMIDlet.highscoresRecord = (RMSHighscores) RecordStorage.load("Highscores",
          Class.forName("application.records.RMSHighscores")).elementAt(0);
        WagonsMIDlet.highscoresNicknames
          = WagonsMIDlet.highscoresRecord.nicknames;
        WagonsMIDlet.highscoresPoints =
          WagonsMIDlet.highscoresRecord.points;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final boolean enter(Object args) {
    // The menu is rebuilt on every entry so its text matches the current arrays.
    createMenu();
    menuBackground =
      (Image) ResourceManager.getInstance()
      .getResource("MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);
    buttonSprites =
      (AnimatedSprite2) ResourceManager.getInstance()
      .getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);
    diamondSprite = (AnimatedSprite2) ResourceManager.getInstance()
      .getResource("MENU_DIAMOND", WagonsMIDlet.menuResourcesPoolID);
    scrollTimer = 0;
    return true;
  }

  /**
   * The background is kept, but diamondSprite is cleared, and paint uses it without a null check,
   * so paint must only run between enter and exit.
   */
  public final void exit() {
    buttonSprites = null;
    diamondSprite = null;
  }

  public final void paint(Graphics g) {
    if (menuBackground != null) {
      g.drawImage(menuBackground, 0, 0, 20);
    }

    if (buttonSprites != null) {
      buttonSprites.drawFrameAt(g, 176 - buttonSprites.frameWidth - 1,
        220 - 2 - buttonSprites.frameHeight, 4);
    }

    diamondSprite.draw(g, 0, 57);
    diamondSprite.draw(g, 176 - diamondSprite.frameWidth - 1, 57);
    menu.paint(g);

  }

  public final void update(int interval) {

	// The leftover time carries over: with intervals of 40 the total goes 40, 80, 120, then
	// advances one frame and keeps 20. At most one frame advances per call.
	scrollTimer += interval;
    if(scrollTimer > 100) {
		scrollTimer -= 100;
		diamondSprite.nextFrame();
	}

  }

  public final void handleKey(int key) {
    if (key == -7) {
      stateManager.changeState("StateMainMenu");
    } else {
      menu.handleKey(key);
    }
  }

    /**
     * The screen has no buttons, so there is nothing to react to.
     */
    public final void onButtonPressed(int buttonID) {}

    private void createMenu() {
		try {
			menu = MenuScreen.create(4,
				new int[] {
					25, 10, 50, 15
					}, new int[] {
					10, 10, 40, 35
					}, 176, 220, (byte) 0, (byte) 0);
			menu.listener = this;
			StringBuffer numbers = new StringBuffer();
			StringBuffer names = new StringBuffer();
			StringBuffer points = new StringBuffer();

			StringBuffer tmp;
			// The loop runs over the nicknames, so the points array must be at least as long.
			for (int i = 0; i < WagonsMIDlet.highscoresNicknames.length; i++) {
				tmp = new StringBuffer();
                // Each entry ends in a newline, so row i lines up across the three columns; two
                // players give "1\n2\n" here.
                tmp.append("" + (i + 1) + "\n");
                numbers.append(tmp);

                tmp = new StringBuffer();
                tmp.append("" + (WagonsMIDlet.highscoresNicknames[i]) + "\n");
                names.append(tmp);

                tmp = new StringBuffer();
                tmp.append("" + (WagonsMIDlet.highscoresPoints[i]) + "\n");
                points.append(tmp);
			}

			int mbNumbers = menu.addText(22, 220, -1,
                                2,
                                0, 9, 10, numbers, 0);

                        menu.setFonts(mbNumbers, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");

                        int mbNicknames = menu.addText(176, 220, -1,
                                2,
                                2, 9, 9, names, 0);

                        menu.setFonts(mbNicknames, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");

			int mbPoints = menu.addText(44, 220, -1,
                                2,
                                3, 10, 10, points, 0);

			menu.setFonts(mbPoints, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");

			// The title is added after the columns and given the highlighted font below.
			int mbTitle = menu.addText(176, 110, -1,
                                1,
                                0, 9, 10, Texts.highscoresLabel, 0);

			menu.setFonts(mbTitle, "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED");
		} catch (Exception e) {
                    // Build failures surface as a RuntimeException with only the message.
                    throw new RuntimeException(e.getMessage());
		}
    }
}
