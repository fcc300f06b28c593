package unnamed;

import application.WagonsMIDlet;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.GameCanvasKeyAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test harness: MicroEmulator's default device (176x220) without a window, record stores in memory,
 * and the real WagonsMIDlet, whose GameContext frames the test drives on its own thread through
 * the same frame() the loop thread runs.
 */
public final class Emulator {

    public static WagonsMIDlet midlet;
    public static GameContext context;
    private static Common common;
    private static final DisplayComponent display = new NoUiDisplayComponent();

    /** Empty record stores and a new MIDlet: initScreens has run, the first switch is queued. */
    public static WagonsMIDlet start() throws Exception {
        device();
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        return restart();
    }

    /** A new MIDlet over the same record stores, as after quitting and starting the game again. */
    public static WagonsMIDlet restart() throws Exception {
        device();
        MusicPlayer.closeAll();
        clear(ResourceManager.class, "instance");
        clear(TextRenderer.class, "instance");
        WagonsMIDlet.immediateResourcesPoolID = -1;
        WagonsMIDlet.menuResourcesPoolID = -1;
        WagonsMIDlet.gameResourcesPoolID = -1;
        WagonsMIDlet.objectsResourcesPoolID = -1;
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        midlet = new WagonsMIDlet();
        MIDletBridge.setThreadMIDletContext(null);
        MIDletBridge.setCurrentMIDlet(midlet);
        context = midlet.stateManager;
        return midlet;
    }

    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            context.frame();
        }
    }

    /** Switches to the state as a screen would, and runs the frame that carries it out. */
    public static void show(String state, Object param) {
        context.changeState(state, param);
        context.frame();
    }

    /** A short press of a raw key code, then one frame. */
    public static void press(int keyCode) {
        hold(keyCode);
        release(keyCode);
        context.frame();
    }

    /** Key down as the device reports it: the game-action bit for getKeyStates, then keyPressed. */
    public static void hold(int keyCode) {
        GameCanvasKeyAccess access = MIDletBridge.getGameCanvasKeyAccess(context);
        int action = context.getGameAction(keyCode);
        if (action != 0) {
            access.recordKeyPressed(context, action);
        }
        context.keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        GameCanvasKeyAccess access = MIDletBridge.getGameCanvasKeyAccess(context);
        int action = context.getGameAction(keyCode);
        if (action != 0) {
            access.recordKeyReleased(context, action);
        }
        context.keyReleased(keyCode);
    }

    /** The current screen's state name, or null while none is current. */
    public static String screen() {
        return context.current == null ? null : context.current.name;
    }

    /** 0xRRGGBB of the device screen after the last frame. */
    public static int pixel(int x, int y) {
        J2SEMutableImage image = (J2SEMutableImage) display.getDisplayImage();
        return ((BufferedImage) image.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    private static void clear(Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private static void device() {
        if (common != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        common = new Common(new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return Emulator.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        });
        ArrayList params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
    }
}
