/*
 * Base MIDlet that builds one GameContext at construction, registers an error screen before the
 * subclass's screens, makes the context the current display, and hands lifecycle calls to it. The
 * static midlet field holds the most recently constructed instance, which vibrate and openUrl go
 * through.
 */
package framework;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ErrorState;
import unnamed.GameContext;

public abstract class MIDletTemplate extends MIDlet {

    public static MIDletTemplate midlet;
    public GameContext stateManager;
    public Display display;

    public MIDletTemplate() {
        midlet = this;
        display = Display.getDisplay(this);

        // Creating global game context
        stateManager = new GameContext();
        // The error state is added before initScreens, so it is registered before any screen the
        // subclass adds.
        createErrorState();
        initScreens();
        display.setCurrent(stateManager);
        stateManager.repaint();
    }
    
    private void createErrorState() {
        stateManager.addScreen(new ErrorState("ErrorAppState", stateManager));
    }

    public abstract void initScreens();

    public void startApp() {
        stateManager.start();
    }

    public void pauseApp() {
    }

    public void onCleanup() {
        // @override this method
    }

    /**
     * The order is fixed: the context is torn down first, then the subclass hook runs, then the
     * platform is told the MIDlet is finished.
     */
    public final void destroyApp(boolean flag) {
        stateManager.destroy();
        onCleanup();
        notifyDestroyed();
    }

    public void openUrl(String url) {
        try {
            // A failing platform request is printed and swallowed, so callers never see an
            // exception.
            midlet.platformRequest(url);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("Blad w open url " + url);
        }
    }

    public static final void vibrate(int duration) {
        midlet.display.vibrate(duration);
    }
}
