/*
 * Entry point of the MIDlet: the constructor records the static instance and creates the GameCore
 * canvas. startApp shows the canvas only when nothing is displayed yet, and pauseApp pauses it
 * only while it is the current screen. exitApp does nothing unless exitRequested is set; it then
 * clears GameCore.instance, requests garbage collection and calls notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class gameMIDlet extends MIDlet {
	public String centerUrl = "http://game.example/gj/portal/center1.jsp";
	public static gameMIDlet instance;
	public static GameCore gameCanvas;
	public static boolean exitRequested;
	public static Display display;
	/**
	 * Holds up to 100 characters and can't be edited.
	 */
	public static TextBox inputBox = new TextBox("wap", "", 100, TextField.UNEDITABLE);

	public gameMIDlet() {
		instance = this;
		exitRequested = false;
		gameCanvas = new GameCore();
	}

	public void destroyApp(boolean arg0) {
		GameCore.instance = null;
	}

	public void pauseApp() {
		display = Display.getDisplay(this);
		if (display.getCurrent() == gameCanvas)
			gameCanvas.pause();
	}

	public void startApp() {
		display = Display.getDisplay(this);
		if (display.getCurrent() == null) {
			display.setCurrent(gameCanvas);
		}
	}

	public static void exitApp() {
		if (exitRequested) {
			GameCore.instance = null;
			System.gc();
			instance.notifyDestroyed();
		}
	}
}
