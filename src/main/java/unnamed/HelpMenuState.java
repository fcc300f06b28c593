/*
 * Shows a help menu with three buttons (tutorial, story, controls) over the menu background, with
 * two button sprites in the bottom corners and the selected item swaying sideways. enter builds
 * the menu once and fetches images each visit, and update moves the selected item by a sine of a
 * growing angle. handleKey either returns to the main menu or clears the sway and passes the key
 * to the menu, which reports presses back through onButtonPressed. onButtonPressed maps the stored
 * button ids to state changes.
 */
package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelpMenuState extends BaseScreen implements MenuListener {

	private MenuScreen menu;
	/**
	 * Ids returned by addButton in createMenu and matched in onButtonPressed.
	 */
	private int tutorialButtonId;
	private int storyButtonId;
	private int controlsButtonId;

	private Image menuBackground;
	private AnimatedSprite2 buttonSprites;
	/**
	 * Sway phase in degrees, kept in 0..359 by update and reset to 0 on each enter.
	 */
	private int angle;

	public HelpMenuState(String name, GameContext stateManager) {
		super(name, stateManager);
	}

	public final boolean enter(Object args) {
		stateManager.getKeyStates();
		// The menu survives exit, so it is built only on the first entry and keeps its selection
		// afterwards.
		if (menu == null) {
			this.createMenu();
		}
		menuBackground =
		(Image) ResourceManager.getInstance()
		.getResource("MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);
		buttonSprites =
                    (AnimatedSprite2) ResourceManager.getInstance()
                    .getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);
		angle = 0;
		return true;
	}

	/**
	 * Only the images are released; paint checks both for null, but the menu is kept.
	 */
	public final void exit() {
		menuBackground = null;
		buttonSprites = null;
	}

	public final void paint(Graphics g) {
		if (menuBackground != null) {
			g.drawImage(menuBackground, 0, 0, 20);
		}
		if (buttonSprites != null) {
                    buttonSprites.drawFrameAt(g, 1, 220
                            - 2 - buttonSprites.frameHeight, 6);
                    buttonSprites.drawFrameAt(g, 176
                            - buttonSprites.frameWidth - 1, 220
                            - 2 - buttonSprites.frameHeight, 4);
		}
		menu.paint(g);
	}

	public final void update(int interval) {
		// Intervals of 0 or 1 leave the angle and sway untouched.
		if (interval <= 1) {
			return;
		}

		// Example: interval 30 adds 10 degrees, so 355 becomes 365 and wraps to 5.
		angle += interval / 3;
                angle %= 360;

				// sways the selected box sideways with a sine of the angle
				menu.getItem(menu.selectedItem).layout(3 * TrigTable.sin(angle) >> Constants.FIXED_SHIFT,
                0, TextRenderer.getInstance());
	}

	public final void handleKey(int key) {

		if (key == -7) {
			stateManager.changeState("StateMainMenu");
		} else {
                    // Key -6 is rewritten to -5 so the menu handles both keys the same way.
                    if (key == -6) {
                            key = -5;
                    }
                    // The current item's sway offset is cleared before the menu may move the
                    // selection, otherwise the old item would stay shifted.
                    menu.getItem(menu.selectedItem).layout(0, 0, TextRenderer.getInstance());
                    menu.handleKey(key);
                }

	}

	public final void onButtonPressed(int buttonID) {
		if (buttonID == tutorialButtonId) {
                    // With a finished or resumable game and no replay running, the tutorial goes
                    // through StateRestart; otherwise it is loaded directly as level "0".
                    if ((MainMenuState2.returnedFromGame
                            || MainMenuState2.canContinue)
                            && (GameplayState.replayActive == false)) {
                            stateManager.changeState("StateRestart", "Tutorial");
                    } else {
                            stateManager.changeState("StateLoading", String.valueOf(0));
                    }
		} else {
                    if (buttonID == storyButtonId) {
                            stateManager.changeState("StateHelpStory");
                    } else {
                        if (buttonID == controlsButtonId) {
                                stateManager.changeState("StateHelpControls");
                        }
                    }
		}
	}

	private void createMenu() {
		try {
			// Any failure while building is rethrown as a RuntimeException that carries only the
			// message.
			menu = MenuScreen.create(3,
                                new int[] {
                                    13, 15, 10, 10, 10, 10, 10, 10, 10
                                }, new int[] {
					-1
                                }, 176, 220, (byte) 0, (byte) 0);
                        // Registering this state as listener routes button presses to
                        // onButtonPressed.
                        menu.listener = this;
                        tutorialButtonId = menu.addButton(4, 0, 2, 0, null, Texts.tutorialLabel);
                        storyButtonId = menu.addButton(4, 1, 3, 0, null, Texts.storyLabel);
                        controlsButtonId = menu.addButton(4, 2, 4, 0, null, Texts.controlsLabel);
		} catch (Exception e) {
                    throw new RuntimeException(e.getMessage());
		}

	}
}
