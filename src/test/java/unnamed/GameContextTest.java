/*
 * Tests GameContext on its own, using Probe screens that log each callback into one shared
 * StringBuffer and then comparing the log text. Each test begins with a fresh MIDlet, Probe A
 * current and an empty log. The tests cover switching between screens, key presses, hideNotify,
 * the loop thread run by start and stopped by destroy, and the ErrorState screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

/** Screen switching, key dispatch, pausing, the loop and the error screen. */
public class GameContextTest {

    /**
     * Static so every Probe writes to it; entries appear in call order.
     */
    static StringBuffer log = new StringBuffer();

    /**
     * Registers itself on construction, so creating a Probe is enough to make its name switchable;
     * accept is what enter returns.
     */
    static class Probe extends BaseScreen {
        boolean accept = true;

        Probe(String name) {
            super(name, Emulator.context);
            Emulator.context.addScreen(this);
        }

        public boolean enter(Object param) {
            log.append(name).append(".enter(").append(param).append(") ");
            return accept;
        }

        public void exit() {
            log.append(name).append(".exit ");
        }

        public void update(int ms) {
            log.append(name).append(".update ");
        }

        public void paint(Graphics g) {
            log.append(name).append(".paint ");
        }

        public void handleKey(int key) {
            log.append(name).append(".key(").append(key).append(") ");
        }

        public void keyReleased(int key) {
            log.append(name).append(".released(").append(key).append(") ");
        }

        public void setPaused(boolean paused) {
            log.append(name).append(".paused(").append(paused).append(") ");
        }
    }

    Probe a;

    @Before
    public void startOnA() throws Exception {
        Emulator.start();
        a = new Probe("A");
        Emulator.show("A", null);
        // Cleared so that A's own enter and first frame do not appear in any test's log.
        log.setLength(0);
    }

    @Test
    public void aSwitchRunsAtTheNextFrameAndTheLastRequestWins() {
        new Probe("B");
        new Probe("C");
        Emulator.context.changeState("B", "b");
        Emulator.context.changeState("C", "c");
        assertEquals("", log.toString());
        Emulator.frames(2);
        // B is never entered, A exits before C enters, and each frame runs update before paint.
        assertEquals("A.exit C.enter(c) C.update C.paint C.update C.paint ", log.toString());
    }

    @Test
    public void aRefusedEnterLeavesNoScreenCurrent() {
        new Probe("B").accept = false;
        Emulator.show("B", null);
        Emulator.press(-5);
        // A has already exited when B refuses, so no screen is current and the -5 press reaches
        // nobody.
        assertEquals("A.exit B.enter(null) ", log.toString());
        assertNull(Emulator.screen());
    }

    @Test
    public void rawKeysAndHidingReachTheCurrentScreen() {
        Emulator.hold(-6);
        Emulator.release(-6);
        Emulator.context.hideNotify();
        // Raw key codes reach the screen unchanged, and hideNotify becomes setPaused(true).
        assertEquals("A.key(-6) A.released(-6) A.paused(true) ", log.toString());
    }

    @Test
    public void theLoopRunsFramesUntilDestroyExitsTheScreen() throws Exception {
        Emulator.context.start();
        Emulator.context.start();
        Thread.sleep(300);
        assertTrue(log.toString().startsWith("A.update A.paint A.update"));
        Emulator.context.destroy();
        // 100 ms lets the loop finish; the following 200 ms must log nothing.
        Thread.sleep(100);
        log.setLength(0);
        Thread.sleep(200);
        assertEquals("", log.toString());
        assertNull(Emulator.screen());
    }

    @Test
    public void anUnknownStateShowsTheErrorScreen() throws Exception {
        Emulator.show("NoSuchState", null);
        Emulator.frames(1);
        assertEquals("ErrorAppState", Emulator.screen());
        // The message must contain the state name, and not at its start (index above 0).
        assertTrue(message().indexOf("Unknown state: NoSuchState") > 0);
        assertEquals(0xFFFFFF, Emulator.pixel(2, 2));
    }

    @Test
    public void aThrowingScreenShowsTheErrorScreen() throws Exception {
        Emulator.context.addScreen(new BaseScreen("Broken", Emulator.context) {
            public void update(int ms) {
                throw new IllegalStateException("broken screen");
            }
        });
        Emulator.show("Broken", null);
        Emulator.frames(1);
        assertEquals("ErrorAppState", Emulator.screen());
        // The message is the exception's toString followed by a newline.
        assertEquals("java.lang.IllegalStateException: broken screen\n", message());
    }

    /**
     * Reads ErrorState's private message from the current screen, so it fails unless an ErrorState
     * is current.
     */
    private static String message() throws Exception {
        Field field = ErrorState.class.getDeclaredField("message");
        field.setAccessible(true);
        return (String) field.get(Emulator.context.current);
    }
}
