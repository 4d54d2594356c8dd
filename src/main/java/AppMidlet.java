/*
 * Runs the MIDlet lifecycle: it shows a new WarCanvas on first start, records the current screen
 * when paused, and restores that screen on resume, exposing itself through the static instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class AppMidlet extends MIDlet {
		
	public static AppMidlet instance;
	// Screen shown when the app was paused, restored on resume
	Displayable pausedScreen = null;
	
	public static void doNothing (){
		
	}
	
	public AppMidlet() {
		instance = this;
	}

	public void startApp() {
		
		// A non-null pausedScreen means this is a resume, so no second canvas is built.
		if (pausedScreen != null) {
			Display.getDisplay(this).setCurrent(pausedScreen);
			return;
		}

		instance = this;
		WarCanvas canvas = new WarCanvas();
		Display.getDisplay(this).setCurrent(canvas);
	}

	
	public void pauseApp() {
		pausedScreen = Display.getDisplay(this).getCurrent();
	}

	public void destroyApp(boolean unconditional) {
		instance.notifyDestroyed();
		instance = null;
	}
}
