/*
 * Asks whether to enable sound: it makes sure the menu resource pool is loaded, shows a prompt
 * with two button sprites, and turns sound on or off from the key pressed. Key -6 or -5 enables
 * sound and starts menu music, and -7 disables sound; both then change to the state named
 * "StateMainMenu". As the resource load listener, it parses CONST resources and records the menu
 * pool id once loading reports 100 percent.
 */
package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuState extends BaseScreen implements MenuListener, ResourceLoadListener {

  private MenuScreen panel;
  private Image menuBackground;
  private AnimatedSprite2 buttonSprites;

  public MainMenuState(String name, GameContext stateManager) {
    super(name, stateManager);
  }

  public final boolean enter(Object args) {
    // A pool id of -1 means the menu pool is not yet known; it is set only in
    // onResourcesLoadingProgress, and the lookups below depend on it.
    if (WagonsMIDlet.menuResourcesPoolID == -1) {
      ResourceManager.getInstance().loadPoolAndJoin(this, "/ResMenu.txt");
    }
    if (panel == null) { this.createMenu(); }
    menuBackground =
      (Image) ResourceManager.getInstance()
      .getResource("MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);
    buttonSprites =
      (AnimatedSprite2) ResourceManager.getInstance()
      .getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);
    return true;
  }

  public final void exit() {
    menuBackground = null;
    buttonSprites = null;
    // Unlike the other menu screens, exit clears the panel, so createMenu runs again on each
    // entry.
    panel = null;
  }

  public final void paint(Graphics g) {
    if (menuBackground != null) { g.drawImage(menuBackground, 0, 0, 20); }
    if (buttonSprites != null) {
      buttonSprites.drawFrameAt(g, 1, 220 - 2 - buttonSprites.frameHeight, 2);
      buttonSprites.drawFrameAt(g, 176 - buttonSprites.frameWidth - 1,
        220 - 2 - buttonSprites.frameHeight, 3);
    }
    panel.paint(g);
  }

  public final void handleKey(int key) {
    switch (key) {
      case -6: case -5:
        // The sound flag is set before the music call.
        WagonsMIDlet.soundEnabled = true;
        System.out.println(":: Loading sounds and music");
        WagonsMIDlet.playMenuMusic();
        stateManager.changeState("StateMainMenu");
        break;
      case -7:
        WagonsMIDlet.soundEnabled = false;
        stateManager.changeState("StateMainMenu");
        break;
    }
  }

    public final void onButtonPressed(int buttonID) {}

    private void createMenu() {
		try {
			panel = MenuScreen.create(1,
				new int[] {
					35, 40, 30
					}, new int[] { -1 }, 176, 220, (byte) 0, (byte) 0);
			panel.listener = this;
			panel.addText(132, 110, -1, 1,
                                                      0, 10, 10, Texts.enableSoundPrompt, 0);
		} catch (Exception e) {
                    throw new RuntimeException(e.getMessage());
		}
    }

    /**
     * Only the CONST type is handled, and its value is parsed from path, so that string
     * must be a decimal integer. Any other type throws.
     */
    public final Object loadUnknownResource(short resourcePoolID, String id, String type,
                                        String path, String params)
    {
	// Example: type CONST with path "12" yields Integer 12; a non-numeric path throws
	// NumberFormatException.
	if(type.compareTo("CONST")==0)
	    return Integer.valueOf(path);
	else
		throw new RuntimeException("This method is not implemented. ResourcesManager should know all " +
			"types of common resources we want to load in BreakQuestMIDlet.");
    }

    public final synchronized void onResourcesLoadingProgress(short resourcePoolID, short progressPercentage, String error)
    {
	// Any loading error is turned into a RuntimeException carrying the error text.
	if (error != null) {
            throw new RuntimeException("Error occurred while loading menus resources: "
				+ error);
        }
	// Only the first pool that completes while the id is still -1 is recorded; later completions
	// leave it unchanged.
	if(WagonsMIDlet.menuResourcesPoolID == -1 && progressPercentage == 100)
	    WagonsMIDlet.menuResourcesPoolID = resourcePoolID;
    }
}
