package com.quameren;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.ui.CommandUI;

/**
 * Starts LPMidlet in MicroEmulator's Headless inside the test JVM, with its HTTP proxy at a local
 * port, and drives it as a user does: through the current screen's fields and commands.
 */
final class Phone {
    private static final String REQUEST = "MIDlet requests that the device handle the following URL: ";

    /** The URLs the MIDlet handed to the phone's browser. */
    static final Vector browserRequests = new Vector();

    static {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                if (text.startsWith(REQUEST)) {
                    browserRequests.addElement(text.substring(REQUEST.length()));
                }
            }
        });
    }

    final LPMidlet midlet;

    Phone(int proxyPort) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(proxyPort));
        Headless.main(new String[] { "--appclassloader", "system", "com.quameren.LPMidlet" });
        midlet = (LPMidlet) MIDletBridge.getCurrentMIDlet();
    }

    MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    boolean destroyed() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** The current screen as a user reads it: an alert's title and text, a form's title or first line, else its class. */
    String screen() {
        Displayable d = current();
        if (d == null) {
            return null;
        } else if (d instanceof Alert) {
            return d.getTitle() + ": " + ((Alert) d).getString();
        } else if (d instanceof Form && d.getTitle() == null) {
            return ((StringItem) ((Form) d).get(0)).getText();
        }
        return d.getTitle() != null ? d.getTitle() : d.getClass().getName();
    }

    /** Waits up to ten seconds for a screen that starts so. */
    void waitFor(String screen) throws InterruptedException {
        for (int i = 0; i < 200 && !String.valueOf(screen()).startsWith(screen); i++) {
            Thread.sleep(50);
        }
        if (!String.valueOf(screen()).startsWith(screen)) {
            throw new AssertionError("expected " + screen + ", found " + screen());
        }
    }

    /** Presses the command with this label on the current screen. */
    void press(String label) {
        DisplayAccess display = access().getDisplayAccess();
        Vector commands = display.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getLabel().equals(label)) {
                display.commandAction(command, display.getCurrent());
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + display.getCurrent());
    }

    /** The item of the current form with this label, or this text for a string item. */
    Item item(String labelOrText) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (labelOrText.equals(item.getLabel()) || item instanceof StringItem && labelOrText.equals(((StringItem) item).getText())) {
                return item;
            }
        }
        throw new AssertionError("no item " + labelOrText + " on " + screen());
    }

    /** The item that follows the one with this label, such as the choice under a heading. */
    Item itemAfter(String label) {
        Form form = (Form) current();
        for (int i = 0; i < form.size() - 1; i++) {
            if (label.equals(form.get(i).getLabel())) {
                return form.get(i + 1);
            }
        }
        throw new AssertionError("no item after " + label + " on " + screen());
    }

    /** Selects an item of the current form, as the fire key does: its default command goes to its listener. */
    void select(Item item) {
        ((ItemCommandListener) midlet).commandAction(new Command("Select", Command.ITEM, 0), item);
    }

    void type(String label, String text) {
        ((TextField) item(label)).setString(text);
    }

    /** The entries of the choice list that fills the current form. */
    String choices() {
        Choice choice = (Choice) ((Form) current()).get(0);
        StringBuffer entries = new StringBuffer();
        for (int i = 0; i < choice.size(); i++) {
            entries.append(i == 0 ? "" : ", ").append(choice.getString(i));
        }
        return entries.toString();
    }

    /** Marks the entry with this text in the choice list of the current form. */
    void choose(String text) {
        Choice choice = (Choice) ((Form) current()).get(0);
        for (int i = 0; i < choice.size(); i++) {
            if (choice.getString(i).equals(text)) {
                choice.setSelectedIndex(i, true);
                return;
            }
        }
        throw new AssertionError("no choice " + text + " in " + choices());
    }
}
