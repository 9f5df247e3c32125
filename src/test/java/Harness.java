import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the game in-process on MicroEmulator without a window. Tests call boot(), then drive it
 * as a player: press/hold/release keys (Input numbers 0..6) and step frames; there is no frame
 * thread, so only the test's own frames() run the game.
 */
public class Harness {
	public static gameMIDlet midlet;
	/** Set when the MIDlet has asked to be destroyed. */
	public static boolean destroyed;
	private static Common common;

	private static void init() throws Exception {
		// Runs once per VM; later boots reuse the same emulator.
		if (common != null) {
			return;
		}
		// Cleared before any MIDlet exists, so no frame thread starts and only frames() steps the
		// game.
		GameCore.autoRun = false;
		EmulatorContext ctx = new EmulatorContext() {
			private DisplayComponent display = new NoUiDisplayComponent();
			private InputMethod input = new J2SEInputMethod();
			private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return Harness.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
			}

			// Tests never leave the game for a URL.
			public boolean platformRequest(String url) {
				return false;
			}
		};
		// A MIDlet that quits must not end the test VM.
		common = new Common(ctx) {
			public void notifyDestroyed(MIDletContext context) {
				destroyed = true;
			}
		};
		DeviceImpl device = DeviceImpl.create(ctx, Harness.class.getClassLoader(), DeviceImpl.RESIZABLE_LOCATION,
				J2SEDevice.class);
		DeviceFactory.setDevice(device);
		common.setDevice(device);
		// The phone screen is 240 x 320 in full-screen mode.
		J2SEDeviceDisplay dd = (J2SEDeviceDisplay) device.getDeviceDisplay();
		dd.setDisplayRectangle(new Rectangle(0, 0, 240, 320));
		dd.setDisplayPaintable(new Rectangle(0, 0, 240, 320));
		// Record stores live in memory, so no save reaches the disk; resetStore swaps in an empty
		// one.
		common.setRecordStoreManager(new MemoryRecordStoreManager());
		MIDletBridge.setMicroEmulator(common);
	}

	/** Empties every RecordStore (saves and the shop record). */
	public static void resetStore() throws Exception {
		init();
		common.setRecordStoreManager(new MemoryRecordStoreManager());
	}

	/** Starts a fresh game and steps frames until the title's sound prompt waits for a key. */
	public static void boot() throws Exception {
		init();
		MIDletContext context = new MIDletContext();
		// The context is registered before the MIDlet is created and started.
		MIDletBridge.setThreadMIDletContext(context);
		MIDletBridge.registerMIDletContext(context);
		destroyed = false;
		midlet = new gameMIDlet();
		MIDletBridge.setCurrentMIDlet(midlet);
		midlet.startApp();
		// The emulator shows the canvas on its own event thread.
		for (int i = 0; i < 200 && Display.getDisplay(midlet).getCurrent() != canvas(); i++) {
			Thread.sleep(10);
		}
		// At most 200 frames to reach the title (state 2).
		for (int i = 0; i < 200 && Game.state != 2; i++) {
			frames(1);
		}
		// The intro widens, heightens and brightens its bar in about a dozen frames.
		frames(20);
	}

	public static GameCore canvas() {
		return gameMIDlet.gameCanvas;
	}

	/** Steps n frames through the core's own frame method. */
	public static void frames(int n) {
		for (int i = 0; i < n; i++) {
			canvas().frame();
		}
	}

	private static int keyCode(int key) {
		switch (key) {
		case 0:
			// -6 and -7 are the usual MIDP codes for the left and right soft keys, which Canvas
			// has no constants for.
			return -6;
		case 1:
			return -7;
		case 2:
			return canvas().getKeyCode(Canvas.FIRE);
		case 3:
			return canvas().getKeyCode(Canvas.UP);
		case 4:
			return canvas().getKeyCode(Canvas.DOWN);
		case 5:
			return canvas().getKeyCode(Canvas.LEFT);
		default:
			return canvas().getKeyCode(Canvas.RIGHT);
		}
	}

	/** A key press and release as a player makes it, then one frame. */
	public static void press(int key) {
		// Both events come before the frame, so one press costs exactly one frame.
		canvas().keyPressed(keyCode(key));
		canvas().keyReleased(keyCode(key));
		frames(1);
	}

	/** Key down only (the next frame sees it pressed); for walking. */
	public static void hold(int key) {
		canvas().keyPressed(keyCode(key));
	}

	/** Key up (the next frame sees it released). */
	public static void release(int key) {
		canvas().keyReleased(keyCode(key));
	}
}
