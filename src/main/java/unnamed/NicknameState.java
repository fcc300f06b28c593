/*
 * Lets the player spell a nickname one character at a time for a given high score slot, then
 * writes it into the high score table and saves it. The constructor loads the last used name from
 * the PlayerName record store and exit writes it back, so the name carries over between visits.
 * update drives cursor blinking and key-repeat timing. pollKeys turns held up/down keys into
 * letter changes and copies the buffer into the menu's text layer, and handleKey moves the cursor
 * or finishes. While editing, '-' marks unfilled characters; it becomes a space when the name is
 * stored.
 */
package unnamed;

import application.WagonsMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class NicknameState extends BaseScreen implements MenuListener{
	
	private MenuScreen menu;  
	
	/**
	 * Item index of the editable text line; pollKeys rewrites that item's buffer on every poll.
	 */
	private int textLayerIndex;
	
	/**
	 * Index in language letters table of currently selected letter
	 */
	private int letterIndex;
	/**
	 * Only setCharAt touches this buffer, so its length never changes after construction and
	 * matches the text layer copy made in buildScreen.
	 */
	private StringBuffer nickname;
	private int cursorPosition;
	
	/**
	 * Time since the cursor was last shown or hidden [ms]
	 */
	private short cursorBlinkTimer;
	
	/**
	 * Index of the highscore entry whose nickname is edited
	 */
	private int highscorePosition = 0;

	/**
	 * If cursor is displayed (true) or hidden (false)
	 */
	private boolean cursorVisible;

	private Image background;
	private AnimatedSprite2 buttons;

	/**
	 * Delay between moving letter on current cursor's position [ms]
	 */
	private short keyRepeatDelay;
	
	/**
	 * Time left to next letter change [ms]
	 */
	private short keyCooldown;

	public NicknameState(String name, GameContext pContext) {
		super(name, pContext);
		if (RecordStorage.exists("PlayerName")) {
			// Load nickname from record store
			try {
				RecordStore rs = RecordStore.openRecordStore("PlayerName", false);
				try {
					// Record 1 is the only record exit adds to a freshly created store.
					byte[] data = rs.getRecord(1);

					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					DataInputStream dis = new DataInputStream(bais);
					nickname = new StringBuffer(dis.readUTF());
					bais.close();
					dis.close();
				} finally {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(":: Exception when reading from PlayerName store!");
				nickname = new StringBuffer("------");
			}
		} else {
			// Default nickname
			nickname = new StringBuffer("------");
		}
	}

	public boolean enter(Object pContextData) {
		// A null context keeps the slot from the previous entry.
		if (pContextData != null) highscorePosition = ((Integer)pContextData).intValue();

		if (menu == null) {
			buildScreen();
		}

		background = (Image)ResourceManager.getInstance().getResource("MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);
		buttons = (AnimatedSprite2)ResourceManager.getInstance().getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);

		for (int i = 0; i < nickname.length(); i++)
			if (nickname.charAt(i) == ' ')
				nickname.setCharAt(i, '-');

		// Holds the first character's code until the loop below finds it in the language table and
		// replaces it with that table index.
		letterIndex = nickname.charAt(0);
		for (int i = 0; i < WagonsMIDlet.languageCharacters.length; i++) {
			if (WagonsMIDlet.languageCharacters[i] == ((char)letterIndex)) {
				letterIndex = i;
				break;
			}
		}

		cursorPosition = 0;

		cursorVisible = false;

		keyRepeatDelay = 300;
		keyCooldown = 0;
		
		return true;
	}

	public void exit() {
		background = null;
		buttons = null;
		
		// Save nickname to record store
		try {
			// Deleting the store first leaves the new record as its only one, with ID 1, which the
			// constructor reads back.
			if (RecordStorage.exists("PlayerName"))
				RecordStore.deleteRecordStore("PlayerName");
			RecordStore rs = RecordStore.openRecordStore("PlayerName", true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Whatever the buffer holds at exit is stored, spaces or '-' alike; enter turns spaces
			// back into '-' on the next visit.
			dos.writeUTF(nickname.toString());

			byte[] data = baos.toByteArray();
			rs.addRecord(data, 0, data.length);

			baos.close();
			dos.close();

			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(":: Exception occured when writing PlayerName store "+e.toString());
		}
	}

	public void update(int timeDelta) {
		this.cursorBlinkTimer += timeDelta;
		if (this.cursorBlinkTimer > 300) {
			this.cursorBlinkTimer = 0;
			this.cursorVisible = !this.cursorVisible;
		}
		
		// Count down the letter change cooldown
		this.keyCooldown -= timeDelta;
		if (this.keyCooldown < 0)
			this.keyCooldown = 0;
		
		// Restore the repeat delay by a quarter of the elapsed time. 300ms is the max.
		this.keyRepeatDelay += (timeDelta >> 2);
		if (this.keyRepeatDelay > 300)
			this.keyRepeatDelay = 300;
	}

	public void paint(Graphics g) {
		if (background != null) {
			g.drawImage(background,  0,  0,  Graphics.TOP | Graphics.LEFT);
		}
		
		if (buttons != null) {
			buttons.drawFrameAt(g,  176-buttons.frameWidth-1, 206-buttons.frameHeight, 7);
		}
		
		menu.paint(g);
	}

	public void pollKeys() {
		int keyStates = stateManager.getKeyStates();

		if (keyCooldown <= 0) {
			if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
				moveLetter((short)-1);
			} else {
				if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
					moveLetter((short)1);
				}
			}
		}

		// The display copy is rebuilt on every poll, and the cursor slot is blanked while
		// cursorVisible is set, which makes the cursor blink.
		for (int i = 0; i < nickname.length(); i++)
			menu.getItem(textLayerIndex).text.setCharAt(i, nickname.charAt(i));
		if (this.cursorVisible)
			menu.getItem(textLayerIndex).text.setCharAt(cursorPosition, ' ');
	}

	private void moveLetter(short step) {
		// The reachable cycle is table indices 11 to 36 plus 41. Going up, 36 moves to 41 and 41
		// wraps to 11. Going down, 41 gives 36 and 11 gives 41.
		if (step > 0)
		{
			letterIndex++;
			if (letterIndex == 42)
				letterIndex = 11;
			else
			if (letterIndex > 36)
				letterIndex = 41;
		} else {
			letterIndex--;
			if (letterIndex == 40)
				letterIndex = 36;
			else
			if (letterIndex < 11)
				letterIndex = 41;
		}

		nickname.setCharAt(cursorPosition, WagonsMIDlet.languageCharacters[letterIndex]);

		// Hiding the cursor and restarting its timer keeps the new letter visible right after a
		// change.
		cursorBlinkTimer = 0;
		cursorVisible = false;

		// The next change must wait the current delay, and each change halves the delay down to a
		// floor of 75 ms.
		keyCooldown = keyRepeatDelay;
		keyRepeatDelay >>= 1;
		if (keyRepeatDelay < 75) keyRepeatDelay = 75;
	}

	public void handleKey(int pKey) {
		if (pKey == -3) {
			cursorPosition--;
			// Decrementing from 0 gives -1, which is clamped back to 0.
			if (cursorPosition <= 0) 
				cursorPosition = 0;
			
			// Moving the cursor overwrites the character at the new position with entry 41 and
			// restarts repeat timing, so the next up or down press changes it at once.
			letterIndex = 41;
			cursorBlinkTimer = 0;
			cursorVisible = true;
			keyRepeatDelay = 300;
			keyCooldown = 0;
			
			nickname.setCharAt(cursorPosition, WagonsMIDlet.languageCharacters[letterIndex]);
		}
		else
		if (pKey == -4 || pKey == -5) {
			cursorPosition++;
			// The cursor stops on the last character, so the name can never grow.
			if (cursorPosition >= nickname.length())
				cursorPosition = nickname.length()-1;
			
			letterIndex = 41;
			cursorBlinkTimer = 0;
			cursorVisible = true;
			keyRepeatDelay = 300;
			keyCooldown = 0;
			
			nickname.setCharAt(cursorPosition, WagonsMIDlet.languageCharacters[letterIndex]);
		}
		else
		if (pKey == -7)
		{
			// Time to say that we are done.
			for (int i = 0; i < nickname.length(); i++)
				if (nickname.charAt(i) == '-')
					nickname.setCharAt(i, ' ');
			// Only the chosen slot's nickname is replaced; its points are left as they are.
			WagonsMIDlet.highscoresNicknames[highscorePosition] = nickname.toString();
			
			// The record is pointed at the live arrays rather than copied element by element
			// before saving.
			WagonsMIDlet.highscoresRecord.nicknames = WagonsMIDlet.highscoresNicknames;
			WagonsMIDlet.highscoresRecord.points = WagonsMIDlet.highscoresPoints;
			RecordStorage.save("Highscores", WagonsMIDlet.highscoresRecord);
			
			stateManager.changeState("StateHighScores");
			return;
		}
		
		menu.handleKey(pKey);
	}

	public void onButtonPressed(int buttonId) {
	}

	
	private void buildScreen() {
		try {
			int[] rows = new int[] { 20, 10, 15, 25, 25 };

			int cols[] = new int[] { -1 };
			menu = MenuScreen.create(3, rows, cols, 176, 208, (byte)0, (byte)0);
			menu.listener = this;
			
			int titleID  = menu.addText(132, 208, -1, 1, 0, 18, 18, TextConstants.ENTER_NAME, 0);
			menu.setFonts(titleID,  "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");

			// The layer gets its own copy of the name, which pollKeys keeps in step with the
			// nickname.
			textLayerIndex = menu.addText(132, 104, -1, 2, 0, 18, 18, new StringBuffer(nickname.toString()), 0);

			int descriptionID  = menu.addText(132, 208, -1, 3, 0, 10, 10, TextConstants.CHANGE_LETTERS_HINT, 0);
			menu.setFonts(descriptionID,  "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	
}
