/*
 * A reusable information alert that shows a message for up to ten seconds and, when its OK command
 * is chosen, switches the display to a screen remembered at the time the alert was shown.
 */
package com.quameren;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class LPAlert extends Alert implements CommandListener {

	private MIDlet midlet;
	/**
	 * Set by each infoAlert call before the alert is shown; commandAction switches back to it.
	 */
	private Displayable previousScreen;

	public LPAlert(String title) {
		super(title);

		setTimeout(10000);
		setCommandListener(this);
		addCommand(new Command("OK", Command.OK, 0));
	}

	private void showAlert() {
		Display.getDisplay(midlet).setCurrent(this);
	}

	public final Displayable infoAlert(MIDlet midlet, String message, boolean exit) {
		setType(AlertType.INFO);
		setTitle("INFO");
		setString(message);

		this.midlet = midlet;
		// The screen visible now is the one OK returns to.
		this.previousScreen = Display.getDisplay(this.midlet).getCurrent();
		
		showAlert();
		return this;
	}
	
	public final Displayable infoAlert(MIDlet midlet, String message, Displayable returnScreen, boolean exit) {
		setType(AlertType.INFO);
		setTitle("INFO");
		setString(message);

		this.midlet = midlet;
		this.previousScreen = returnScreen;
		
		showAlert();
		return this;
	}

	/**
	 * Matches by command type, so Alert.DISMISS_COMMAND, which MIDP delivers to this listener when
	 * the timeout expires and which also has type OK, returns to the same screen.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		switch (command.getCommandType()) {
			case Command.OK:
				Display.getDisplay(midlet).setCurrent(previousScreen);
				break;
		}
	}
}
