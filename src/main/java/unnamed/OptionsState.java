/*
 * Runs the options screen: a menu of four buttons for sound, volume, vibra and clearing the
 * scores. Each button label is a StringBuffer that is rewritten after every press. enter builds
 * the menu only once, then fetches the background and button sprites from the resource pools; exit
 * drops those two references, and the next enter fetches them again. Keys go to the MenuScreen,
 * which calls back onButtonPressed, while update sways the focused button.
 */
package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sound, volume, vibra and clear scores. Each switch shows its value after its label, O for on
 * and X for off; the volume cycles 0..5.
 */
public final class OptionsState extends BaseScreen implements MenuListener {

	private MenuScreen menu;
	private int soundButtonId;
	private int volumeButtonId;
	private int vibraButtonId;
	private int clearScoresButtonId;
	private final StringBuffer soundText = new StringBuffer();
	private final StringBuffer volumeText = new StringBuffer();
	private final StringBuffer vibraText = new StringBuffer();

	private Image menuBackground;
	private AnimatedSprite2 buttonSprites;
	private int angle;

	public OptionsState(String name, GameContext stateManager) {
		super(name, stateManager);
	}

	public final boolean enter(Object args) {
		stateManager.getKeyStates();
		// Texts are filled before createMenu because addButton lays each button out with the text
		// it holds at that moment.
		updateTexts();
		if (menu == null) {
			this.createMenu();
		}
		menuBackground = (Image) ResourceManager.getInstance()
			.getResource("MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);
		buttonSprites = (AnimatedSprite2) ResourceManager.getInstance()
			.getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);
		angle = 0;
		return true;
	}

	public final void exit() {
		menuBackground = null;
		buttonSprites = null;
	}

	public final void paint(Graphics g) {
		if (menuBackground != null) {
			g.drawImage(menuBackground, 0, 0, 20);
		}
		if (buttonSprites != null) {
			// Frame 6 is drawn in the bottom-left corner and frame 4 in the bottom-right, each 2
			// pixels above the bottom of the 176x220 screen.
			buttonSprites.drawFrameAt(g, 1, 220 - 2 - buttonSprites.frameHeight, 6);
			buttonSprites.drawFrameAt(g, 176 - buttonSprites.frameWidth - 1, 220 - 2 - buttonSprites.frameHeight, 4);
		}
		menu.paint(g);
	}

	/** Sways the selected button as the help menu does. */
	public final void update(int interval) {
		if (interval <= 1) {
			return;
		}
		// The angle advances a third of a degree per unit of interval, so 30 adds 10; the button's
		// x offset is three times the sine, shifted out of fixed point.
		angle += interval / 3;
		angle %= 360;
		menu.getItem(menu.selectedItem).layout(3 * TrigTable.sin(angle) >> Constants.FIXED_SHIFT, 0, TextRenderer.getInstance());
	}

	public final void handleKey(int key) {
		if (key == -7) {
			stateManager.changeState("StateMainMenu");
		} else {
			// -6 is mapped to -5 so both keys activate the selected button.
			if (key == -6) {
				key = -5;
			}
			// Unsways the current button first, so it is not left offset if the key moves the
			// focus away.
			menu.getItem(menu.selectedItem).layout(0, 0, TextRenderer.getInstance());
			menu.handleKey(key);
		}
	}

	public final void onButtonPressed(int buttonID) {
		if (buttonID == soundButtonId) {
			WagonsMIDlet.soundEnabled = !WagonsMIDlet.soundEnabled;
			if (WagonsMIDlet.soundEnabled) {
				WagonsMIDlet.playMenuMusic();
			} else {
				MusicPlayer.closeAll();
			}
		} else if (buttonID == volumeButtonId) {
			// Volume cycles 0..5 and reaches MusicPlayer as 0..100 in steps of 20; 5 plus 1 wraps
			// to 0.
			WagonsMIDlet.soundVolume = (WagonsMIDlet.soundVolume + 1) % 6;
			MusicPlayer.setVolume(WagonsMIDlet.soundVolume * 20);
		} else if (buttonID == vibraButtonId) {
			WagonsMIDlet.vibraEnabled = !WagonsMIDlet.vibraEnabled;
		} else if (buttonID == clearScoresButtonId) {
			stateManager.changeState("StateResetHighScores");
		}
		updateTexts();
	}

	/** The buttons keep these buffers, so rewriting them changes what the menu shows. */
	private void updateTexts() {
		soundText.setLength(0);
		soundText.append(Texts.soundLabel).append(' ').append(WagonsMIDlet.soundEnabled ? Texts.oLabel : Texts.xLabel);
		volumeText.setLength(0);
		volumeText.append(Texts.volumeLabel).append(' ').append(WagonsMIDlet.soundVolume);
		vibraText.setLength(0);
		vibraText.append(Texts.vibraLabel).append(' ').append(WagonsMIDlet.vibraEnabled ? Texts.oLabel : Texts.xLabel);
	}

	private void createMenu() {
		try {
			// Rows are percents of 220 pixels: the first two take 28 and 33, so button row 2
			// starts at 61, is 22 high, and its button is centred at y 72, x 88.
			menu = MenuScreen.create(4, new int[] {
					13, 15, 10, 10, 10, 10, 10, 10, 10
				}, new int[] {
					-1
				}, 176, 220, (byte) 0, (byte) 0);
			menu.listener = this;
			soundButtonId = menu.addButton(4, 0, 2, 0, null, soundText);
			volumeButtonId = menu.addButton(4, 1, 3, 0, null, volumeText);
			vibraButtonId = menu.addButton(4, 2, 4, 0, null, vibraText);
			clearScoresButtonId = menu.addButton(4, 3, 5, 0, null, Texts.clearScoresLabel);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}
}
