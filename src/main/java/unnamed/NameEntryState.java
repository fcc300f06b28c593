/*
 * Lets the player edit a fixed-length nickname one character at a time after a new highscore, then
 * stores it in the highscore table. The constructor loads the last used name from the "PlayerName"
 * record store, and exit() writes it back. Each time the state is entered, enter() receives the
 * table slot, converts blanks to dashes and resets the cursor. Key presses move the cursor or
 * confirm, while held up/down keys in pollKeys() step through characters, paced by timers that
 * update() advances. pollKeys() also copies the name into the menu's text item every poll,
 * blanking the cursor cell while it blinks.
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

/// <summary>
/// State used to edit the player's nickname after a highscore has been achieved.
/// </summary>
public final class NameEntryState extends BaseScreen implements MenuListener {
  // Menu holding the name entry UI
  private MenuScreen menu;
  /**
   * Id of the menu item whose text buffer mirrors nickname; pollKeys() rewrites that buffer on
   * every poll.
   */
  private int textFieldId;

  /**
   * Index into WagonsMIDlet.languageCharacters for the character under the cursor; moveCharacter()
   * keeps it in 11..36 or at 41.
   */
  private int charIndex;
  private StringBuffer nickname;
  /**
   * Kept within 0..nickname.length()-1 by handleKey().
   */
  private int cursorPos;
  private short blinkTimer;
  private boolean cursorVisible;
  private int highscoreSlot = 0;
  /**
   * State's background image
   */
  private Image background;
  private AnimatedSprite2 buttons;

  /**
   * Cooldown to apply after the next character step; moveCharacter() halves it down to 75, and
   * update() refills it up to 300.
   */
  private short repeatDelay;
  private short inputCooldown;

  public NameEntryState(String name, GameContext context) {
    super(name, context);

    // A missing or unreadable store falls back to six dashes, since dashes mark blank cells while
    // editing.
    if (RecordStorage.exists("PlayerName")) {
      try {
        RecordStore recordStore = RecordStore.openRecordStore("PlayerName", false);
        try {
          byte[] data = recordStore.getRecord(1);
          ByteArrayInputStream byteInputStream = new ByteArrayInputStream(data);
          DataInputStream dataInputStream = new DataInputStream(byteInputStream);
          // Record ID 1 is the first record added to a freshly created store, which is how
          // exit() rewrites it.
          nickname = new StringBuffer(dataInputStream.readUTF());
          byteInputStream.close();
          dataInputStream.close();
        } finally {
          recordStore.closeRecordStore();
        }
      } catch (Exception exc) {
        exc.printStackTrace();
        System.out.println(":: Exception when reading from PlayerName store!");
        nickname = new StringBuffer("------");
      }
    } else {
      nickname = new StringBuffer("------");
    }
  }

  public final boolean enter(Object data) {
    // We need to store the position where the new highscore was inserted.
    if (data != null) {
      // If data is null, the previous slot is kept, which starts at 0; any non-null value must be
      // an Integer or the cast throws.
      highscoreSlot = (Integer) data;
    }

    // The menu is built once and kept across exits, so its text buffer keeps the length of the
    // nickname at first entry.
    if (menu == null) {
      createUi();
    }

    // Variables initialization
    background = (Image) ResourceManager.getInstance().getResource("MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);
    buttons = (AnimatedSprite2) ResourceManager.getInstance().getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);

    // Confirmation stores blanks as spaces, so they are turned back into visible dashes for
    // editing.
    for (int i = 0; i < nickname.length(); i++) {
      if (nickname.charAt(i) == ' ') {
        nickname.setCharAt(i, '-');
      }
    }

    // If the first character is not found in languageCharacters, charIndex keeps the raw character
    // code.
    charIndex = nickname.charAt(0);
    for (int i = 0; i < WagonsMIDlet.languageCharacters.length; i++) {
      if (WagonsMIDlet.languageCharacters[i] == charIndex) {
        charIndex = i;
        break;
      }
    }
    cursorPos = 0;
    cursorVisible = false;
    repeatDelay = 300;
    inputCooldown = 0;

    return true;
  }

  public final void exit() {
    background = null;
    buttons = null;

    try {
      if (RecordStorage.exists("PlayerName")) {
        RecordStore.deleteRecordStore("PlayerName");
      }
      RecordStore recordStore = RecordStore.openRecordStore("PlayerName", true);

      ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
      DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
      // write data
      dataOutputStream.writeUTF(nickname.toString());

      // add data to store
      byte[] data = byteOutputStream.toByteArray();
      // After a confirm this writes the name with spaces, because handleKey() already converted
      // the dashes in place.
      recordStore.addRecord(data, 0, data.length);

      byteOutputStream.close();
      dataOutputStream.close();
      recordStore.closeRecordStore();
    } catch (Exception exc) {
      exc.printStackTrace();
      System.out.println(":: Exception occured when writing PlayerName store " + exc.toString());
    }
  }

  public final void update(int delta) {
    // The blink state flips once the timer passes 300; with delta 50 that happens on the seventh
    // update, at 350.
    blinkTimer += delta;
    if (blinkTimer > 300) {
      blinkTimer = 0;
      cursorVisible = !cursorVisible;
    }
    inputCooldown -= delta;
    if (inputCooldown < 0) {
      inputCooldown = 0;
    }
    // The delay recovers at a quarter of elapsed time: delta 40 adds 10, so climbing from 75 back
    // to 300 takes about 900.
    repeatDelay += delta >> 2;
    if (repeatDelay > 300) {
      repeatDelay = 300;
    }
  }

  public final void paint(Graphics g) {
    if (background != null) {
      g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
    }
    if (buttons != null) {
      // Frame 7 is right-aligned with a 1 pixel margin, and its bottom edge sits at 298.
      buttons.drawFrameAt(g, 240 - buttons.frameWidth - 1, 298 - buttons.frameHeight, 7);
    }
    menu.paint(g);
  }

  public final void handleKey(int keyCode) {
    // Left/right keys move the cursor.
    if (keyCode == 2 || keyCode == 5 || keyCode == 20) {
      if (keyCode == 2) {
        cursorPos--;
        if (cursorPos <= 0) {
          cursorPos = 0;
        }
      } else if (keyCode == 5 || keyCode == 20) {
        cursorPos++;
        if (cursorPos >= nickname.length()) {
          cursorPos = nickname.length() - 1;
        }
      }
      // Moving the cursor overwrites the new cell with languageCharacters[41], even when the move
      // was clamped. It also resets the blink and repeat timing so the cursor shows at once and
      // the next step starts slowly.
      charIndex = 41;
      blinkTimer = 0;
      cursorVisible = true;
      repeatDelay = 300;
      inputCooldown = 0;

      nickname.setCharAt(cursorPos, WagonsMIDlet.languageCharacters[charIndex]);
    }

    // Confirm the nickname
    if (keyCode == 22) {
      // Dashes become spaces before the name goes into the highscore table.
      for (int i = 0; i < nickname.length(); i++) {
        if (nickname.charAt(i) == '-') {
          nickname.setCharAt(i, ' ');
        }
      }

      WagonsMIDlet.highscoresNicknames[highscoreSlot] = nickname.toString();
      // Write highscores to persistent memory
      WagonsMIDlet.highscoresRecord.nicknames = WagonsMIDlet.highscoresNicknames;
      WagonsMIDlet.highscoresRecord.points = WagonsMIDlet.highscoresPoints;
      // This persists only the highscore table. The nickname itself is written to "PlayerName" in
      // exit(), when the state is left.
      RecordStorage.save("Highscores", WagonsMIDlet.highscoresRecord);

      // Return to the highscores table
      stateManager.changeState("StateHighScores");
      // Returning here keeps the confirm key from reaching the menu after the state change.
      return;
    }

    menu.handleKey(keyCode);
  }

  public final void pollKeys() {
    int keyStates = stateManager.getKeyStates();
    // Moving through available characters
    if (inputCooldown <= 0) {
      if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
        moveCharacter((short) (-1));
      } else if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
        moveCharacter((short) (1));
      }
    }

    // Copy the nickname into the text field
    for (int i = 0; i < nickname.length(); i++) {
      menu.getItem(textFieldId).text.setCharAt(i, nickname.charAt(i));
    }

    if (cursorVisible) {
      // Only the displayed copy is blanked, so the blink never alters nickname.
      menu.getItem(textFieldId).text.setCharAt(cursorPos, ' ');
    }
  }

  private void moveCharacter(short step) {
    // Stepping up runs 11..36, then 41, then back to 11. Stepping down runs 36..11, then 41, then
    // back to 36.
    if (step > 0) {
      charIndex++;
      if (charIndex == 42) {
        charIndex = 11;
      } else if (charIndex > 36) {
        charIndex = 41;
      }
    } else {
      charIndex--;
      if (charIndex == 40) {
        charIndex = 36;
      } else if (charIndex < 11) {
        charIndex = 41;
      }
    }
    nickname.setCharAt(cursorPos, WagonsMIDlet.languageCharacters[charIndex]);
    blinkTimer = 0;
    cursorVisible = false;

    // While a key is held, cooldowns go 300, 150, 75, 75…, less whatever update() has restored in
    // between.
    inputCooldown = repeatDelay;
    repeatDelay = (short) (repeatDelay >> 1);
    if (repeatDelay < 75) {
      repeatDelay = 75;
    }
  }

  public final void onButtonPressed(int actionID) {
  }

  private void createUi() {
    try {
      // Create empty menu
      menu = MenuScreen.create(3, new int[]{20, 10, 15, 25, 25}, new int[]{-1},
          240,
          300,
          (byte) 0x0,
          (byte) 0x0
          );
      // Handle menu event in this state.
      menu.listener = this;

      //
      // Create menu contents.
      //
      // Prompt label.
      int labelID = menu.addText(180, 300, -1, 1, 0, 18, 18, Texts.enterNamePrompt, 0);
      menu.setFonts(labelID, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");
      // Highscore player nickname.
      textFieldId = menu.addText(180, 150, -1, 2, 0, 18, 18, new StringBuffer(nickname.toString()), 0);

      // Hint label.
      labelID = menu.addText(180, 300, -1, 3, 0, 10, 10, Texts.arrowsHint, 0);
      menu.setFonts(labelID, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");
    } catch (Exception e) {
      // Only the message survives; the original exception's type and stack are dropped.
      throw new RuntimeException(e.getMessage());
    }
  }
}
