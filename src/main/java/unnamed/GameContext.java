package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game's only canvas. A loop thread runs the current screen frame by frame. Screen switches are
 * queued and carried out at the start of the next frame, so screens may spin on key states in
 * enter and exit, and callers may change shared state after requesting a switch.
 */
public final class GameContext extends GameCanvas implements Runnable {

    /** About 30 frames per second. */
    private static final int FRAME_TIME = 33;

    private final Hashtable screens = new Hashtable();
    /** Frames, key events and switch requests run under this lock. */
    private final Object lock = new Object();
    private final Graphics graphics;
    BaseScreen current;
    private String nextState;
    private Object nextParam;
    private Thread loop;
    private boolean destroyed;
    private long lastFrame;

    public GameContext() {
        super(false);
        // Every screen draws its own soft-key icons.
        setFullScreenMode(true);
        graphics = getGraphics();
        lastFrame = System.currentTimeMillis();
    }

    /** Registers the screen under its own name. */
    public void addScreen(BaseScreen screen) {
        screens.put(screen.name, screen);
    }

    public void changeState(String name) {
        changeState(name, null);
    }

    /** Queues a switch; when a frame has several requests, the last one wins. */
    public void changeState(String name, Object param) {
        synchronized (lock) {
            nextState = name;
            nextParam = param;
        }
    }

    /** Starts the loop; startApp runs again after pauseApp, so a second call does nothing. */
    public void start() {
        synchronized (lock) {
            if (loop == null) {
                loop = new Thread(this);
                loop.start();
            }
        }
    }

    /**
     * Stops the loop and lets the current screen save its data. The loop thread is not joined,
     * because destroyApp may be reached from a key handled on that very thread.
     */
    public void destroy() {
        synchronized (lock) {
            destroyed = true;
            if (current != null) {
                BaseScreen screen = current;
                current = null;
                screen.exit();
            }
        }
    }

    public void run() {
        while (!destroyed) {
            long start = System.currentTimeMillis();
            frame();
            long rest = FRAME_TIME - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One frame: the pending switch, then pollKeys, update and paint of the current screen. The
     * off-screen buffer is never cleared, so a screen may draw once and leave its picture. After
     * destroy nothing runs, not even the flush, which would wait for a display that is gone.
     */
    void frame() {
        synchronized (lock) {
            if (destroyed) {
                return;
            }
            try {
                if (nextState != null) {
                    switchState();
                }
                long now = System.currentTimeMillis();
                int elapsed = (int) (now - lastFrame);
                lastFrame = now;
                if (current != null) {
                    current.pollKeys();
                }
                if (current != null) {
                    current.update(elapsed);
                }
                if (current != null) {
                    current.paint(graphics);
                }
            } catch (Throwable e) {
                fail(e);
            }
        }
        flushGraphics();
    }

    /** exit of the old screen, then enter of the new one; only an accepted enter makes it current. */
    private void switchState() {
        String name = nextState;
        Object param = nextParam;
        nextState = null;
        nextParam = null;
        BaseScreen next = (BaseScreen) screens.get(name);
        if (next == null) {
            throw new RuntimeException("Unknown state: " + name);
        }
        if (current != null) {
            BaseScreen screen = current;
            current = null;
            screen.exit();
        }
        if (next.enter(param)) {
            current = next;
        }
    }

    private void fail(Throwable e) {
        e.printStackTrace();
        changeState("ErrorAppState", e.toString());
    }

    /** Raw key codes go to the screen unchanged. */
    protected void keyPressed(int keyCode) {
        dispatch(0, keyCode);
    }

    protected void keyReleased(int keyCode) {
        dispatch(1, keyCode);
    }

    protected void hideNotify() {
        dispatch(2, 0);
    }

    /** Runs under the frame lock, so no event reaches a screen while it is being switched. */
    private void dispatch(int event, int keyCode) {
        synchronized (lock) {
            try {
                if (current == null) {
                    return;
                } else if (event == 0) {
                    current.handleKey(keyCode);
                } else if (event == 1) {
                    current.keyReleased(keyCode);
                } else {
                    current.setPaused(true);
                }
            } catch (Throwable e) {
                fail(e);
            }
        }
    }
}
