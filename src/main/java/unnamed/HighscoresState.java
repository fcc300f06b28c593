package unnamed;

import application.WagonsMIDlet;
import application.records.RMSHighscores;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HighscoresState extends BaseState implements MenuListener {

  private MenuScreen menu;
  private ButtonSprite buttonSprites;
  private ButtonSprite diamondSprite;
  private Image menuBackground;
  private int scrollTimer;

  /**
   * On first run the store is created from the current in-memory tables. Afterwards the stored
   * tables replace them. Failures are only printed.
   */
  public HighscoresState(String resourceID, StateManager stateManager) {
    super(resourceID, stateManager);
    try {
      if (RecordStoreHelper.exists("Highscores") == false) {
        WagonsMIDlet.highscoresRecord = new RMSHighscores(WagonsMIDlet.
          highscoresNicknames, WagonsMIDlet.highscoresPoints);
        RecordStoreHelper.create("Highscores");
        RecordStoreHelper.save("Highscores", WagonsMIDlet.highscoresRecord);
      } else {
        Vector pool = RecordStoreHelper.load("Highscores",
          Class.forName("application.records.RMSHighscores"));
        WagonsMIDlet.highscoresRecord = (RMSHighscores) pool.elementAt(0);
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
    createMenu();
    menuBackground =
      (Image) ResourcePool.getInstance()
      .getResource("MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);
    buttonSprites =
      (ButtonSprite) ResourcePool.getInstance()
      .getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);
    diamondSprite = (ButtonSprite) ResourcePool.getInstance()
      .getResource("MENU_DIAMOND", WagonsMIDlet.menuResourcesPoolID);
    scrollTimer = 0;
    return true;
  }

  public final void exit() {
    buttonSprites = null;
    diamondSprite = null;
  }

  public final void paint(Graphics g) {
    if (menuBackground != null) {
      g.drawImage(menuBackground, 0, 0, 20);
    }

    if (buttonSprites != null) {
      buttonSprites.paintFrame(g, 176 - buttonSprites.width - 1,
        220 - 2 - buttonSprites.height, 4);
    }

    // diamondSprite has no null check, so paint relies on enter having set it.
    diamondSprite.paint(g, 0, 57);
    diamondSprite.paint(g, 176 - diamondSprite.width - 1, 57);
    menu.paint(g);

  }

  /**
   * Advances one frame per 100 accumulated time units and carries the remainder: 130 advances once
   * and keeps 30. Only one frame advances per call, however large the interval.
   */
  public final void update(int interval) {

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
			// Builds three newline-separated columns with one row per nickname. highscoresPoints
			// is read with the same index, so it must be at least as long as highscoresNicknames.
			for (int i = 0; i < WagonsMIDlet.highscoresNicknames.length; i++) {
				tmp = new StringBuffer();
                tmp.append("" + (i + 1) + "\n");
                numbers.append(tmp);

                tmp = new StringBuffer();
                tmp.append("" + (WagonsMIDlet.highscoresNicknames[i]) + "\n");
                names.append(tmp);

                tmp = new StringBuffer();
                tmp.append("" + (WagonsMIDlet.highscoresPoints[i]) + "\n");
                points.append(tmp);
			}

			int mbNumbers = menu.addTextBox(22, 220, -1,
                                2,
                                0, 9, 10, numbers, 0);

                        menu.setFonts(mbNumbers, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");

                        int mbNicknames = menu.addTextBox(176, 220, -1,
                                2,
                                2, 9, 9, names, 0);

                        menu.setFonts(mbNicknames, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");

			int mbPoints = menu.addTextBox(44, 220, -1,
                                2,
                                3, 10, 10, points, 0);

			menu.setFonts(mbPoints, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");

			int mbTitle = menu.addTextBox(176, 110, -1,
                                1,
                                0, 9, 10, TextStrings.highscoresTitle, 0);

			menu.setFonts(mbTitle, "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED");
		} catch (Exception e) {
                    throw new RuntimeException(e.getMessage());
		}
    }
}
