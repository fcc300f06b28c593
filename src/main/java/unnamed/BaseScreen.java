package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game. GameContext drives the hooks on its loop thread; every hook has an empty
 * default, so a screen overrides only what it uses.
 */
public abstract class BaseScreen {

    /** The state name GameContext registers the screen under. */
    public final String name;
    protected final GameContext stateManager;

    public BaseScreen(String name, GameContext stateManager) {
        this.name = name;
        this.stateManager = stateManager;
    }

    /** Returns false when the switch must not make this screen current. */
    public boolean enter(Object param) {
        return true;
    }

    public void exit() {
    }

    public void update(int elapsedMs) {
    }

    /** Per-frame polling of getKeyStates(), before update. */
    public void pollKeys() {
    }

    public void paint(Graphics g) {
    }

    public void handleKey(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }

    public void setPaused(boolean paused) {
    }

    /** The MenuListener callback, empty for screens whose menu has no buttons. */
    public void onButtonPressed(int id) {
    }
}
