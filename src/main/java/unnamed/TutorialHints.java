/*
 * A Behaviour that moves a shared static cursor through 32 tutorial hint slots, one slot per
 * apply, wrapping back to 0 after the last. Each step copies the slot's distance into
 * currentDistance. If the slot has text, it also moves hintY to 226. All state is static, so every
 * instance shares the cursor. release does nothing, and hintY is never set back to 176 within this
 * class.
 */
package unnamed;

public final class TutorialHints implements Behaviour {
  /**
   * The hints, hintDistances and hintFlags arrays are indexed alike; a null hint is a slot with a
   * distance but no text.
   */
  public static final StringBuffer[] hints = new StringBuffer[32];
  public static final short[] hintDistances = {10000, 10000, 3000, 10000, 3000, 10000, 10000, 2000, 2000, 10000, 10000, 10000, 10000, 10000, 4000, 3000, 3500, 10000, 4000, 4000, 10000, 1000, 1000, 4000, 1000, 1000, 10000, 3000, 2000, 10000, 500, 1000
      };
  public static final int[] hintFlags = {0, 0, 32, 0, 4, 2, 64, 32, 4, 0, 0, 0, 64, 64, 4, 32, 2, 0, 64, 64, 0, 4, 4, 0, 4, 32, 0, 2, 32, 64, 320, 0
      };
  public static short currentDistance = 0;
  /**
   * Starts at -1 so the first apply selects index 0.
   */
  public static short hintIndex = -1;
  public static short hintY = 176;

  public void apply(GameLevel level, Link link) {
    hintIndex++;
    // With 32 slots, the apply after index 31 returns to 0 and starts the sequence again.
    if (hintIndex >= hints.length) {
      hintIndex = 0;
    }

    // For example, the third apply selects index 2, which loads 3000 and leaves hintY unchanged
    // because that hint is null.
    currentDistance = hintDistances[hintIndex];
    if (hints[hintIndex] != null) {
      hintY = 226;
    }

  }

  public void release(GameLevel level, Link link) {
  }

  public boolean isPersistent() {
    // Returns false for every instance.
    return false;
  }

  static {
    hints[0] = new StringBuffer("welcome to the 3d diamond fever training tutorial");
    hints[1] = new StringBuffer("first steering. right or 6 rolls your wagon to the right");
    hints[2] = null;
    hints[3] = new StringBuffer("left or 4 rolls to the left");
    hints[4] = null;
    hints[5] = new StringBuffer("up or 2 accelerates");
    hints[6] = new StringBuffer("down or 8 slows down");
    hints[7] = new StringBuffer("blue diamond gives you one point");
    hints[8] = new StringBuffer("red one gives you three points");
    hints[9] = new StringBuffer("hour glass gives you time bonus");
    hints[10] = new StringBuffer("ammo box supplies you with ammo");
    hints[11] = new StringBuffer("savepoint remembers your position, if you die, you will start again from there");
    hints[12] = null;
    hints[13] = new StringBuffer("look at signs, they warn you about traps on the track");
    hints[14] = new StringBuffer("roll left or right to run through broken rails");
    hints[15] = null;
    hints[16] = null;
    hints[17] = new StringBuffer("slow down to avoid running out from the track on double sharps");
    hints[18] = null;
    hints[19] = null;
    hints[20] = new StringBuffer("turn left or right to lead your wagon on crossroads");
    hints[21] = null;
    hints[22] = null;
    hints[23] = new StringBuffer("remember, some of ways can be dead ends, generally, avoid them");
    hints[24] = null;
    hints[25] = null;
    hints[26] = new StringBuffer("accelerate to run through the abyss");
    hints[27] = null;
    hints[28] = new StringBuffer("except traps on the track, you will encounter some enemies. press fire or 5 to use your gun and clean path from skeletons, ghosts, spiders and devils");
    hints[29] = null;
    hints[30] = null;
    hints[31] = new StringBuffer("good luck!");
  }
}
