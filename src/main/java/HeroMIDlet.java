import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet the phone starts: it shows the game's canvas. */
public class HeroMIDlet extends MIDlet {
	private FightingCanvas canvas = null;

	protected void startApp() {
		if (canvas == null) {
			canvas = new FightingCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/** Ends the MIDlet. */
	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
