package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * MIDlet entry point; the constructor, not startApp, builds the canvas and starts its thread, so
 * the game runs once per instance even if startApp is called again after a pause.
 */
public class Pinball extends MIDlet implements CommandListener {

	public Display display;
	public Thread thread;
	public GameCanvas gameCanvas;
	public static Pinball instance;
	public Form form;
	public TextField xField;
	public TextField yField;
	public TextField idField;
	public Command okCommand;
	public Command quitCommand;

	public Pinball() {
		// Kept in a static field so other classes can reach the MIDlet.
		instance = this;
		display = Display.getDisplay(this);
		gameCanvas = new GameCanvas();
		thread = new Thread(gameCanvas);

		form = new Form("ENTER X & Y");

		xField = new TextField("ENTER X:", "0", 10, TextField.NUMERIC);
		yField = new TextField("ENTER Y:", "0", 10, TextField.NUMERIC);
		idField = new TextField("ENTER ID:", "0", 20, TextField.NUMERIC);

		okCommand = new Command("OK", Command.OK, 1);
		quitCommand = new Command("QUIT", Command.CANCEL, 2);

		form.append(xField);
		form.append(yField);
		form.append(idField);
		form.addCommand(okCommand);
		form.addCommand(quitCommand);
		form.setCommandListener(this);

		// The canvas is shown first; the form is built here but only becomes current if other code
		// switches to it.
		display.setCurrent(gameCanvas);

		// Set before start() so the run loop sees ready as true on its first check.
		gameCanvas.ready = true;

		thread.start();
	}

	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		if (gameCanvas != null) {

			// Clearing ready is the only stop signal the canvas thread gets; the thread is not
			// joined.
			gameCanvas.ready = false;

			if (gameCanvas.currentTrack != null) {

				gameCanvas.currentTrack.stop();
				gameCanvas.currentTrack.close();
			}
		}
		this.notifyDestroyed();
	}

	public void commandAction(Command c, Displayable d) {

		// Both commands return to the canvas and clear keyHeld; only OK applies the entered
		// coordinates.
		if (d == form) {
			if (c == okCommand) {
				display.setCurrent(gameCanvas);
				gameCanvas.setBallPosition(xField.getString(), yField.getString());

				gameCanvas.keyHeld = false;
				// Throws NumberFormatException on an empty or overlong ID field, after the canvas
				// has already been made current.
				Integer.parseInt(idField.getString());
			} else if (c == quitCommand) {
				display.setCurrent(gameCanvas);
				gameCanvas.keyHeld = false;
				Integer.parseInt(idField.getString());
			}
		}
	}
}
