package de.lanritro.xslteditor.core;

import de.lanritro.common.CommonActivator;

import java.io.IOException;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * helper class for easy writing to a console
 */
public class Console {
	/**
	 * Message kinds for write(); any other value, or no kind at all, leaves the text black.
	 */
	public static final int MSG_INFORMATION = 1;
	public static final int MSG_ERROR = 2;
	public static final int MSG_WARNING = 3;

	/**
	 * replaces all existing consoles by a new one with the given name and writes the message to it, colored
	 * by the optional message kind
	 * 
	 * @param consoleName
	 * @param message
	 * @param msgKind
	 */
	public static void write(String consoleName, String message, int... msgKind) {

		// Every console registered with the manager is removed, not only those created here, so
		// just this new one remains.
		IConsoleManager consoleManager = ConsolePlugin.getDefault().getConsoleManager();
		// remove old console
		consoleManager.removeConsoles(consoleManager.getConsoles());

		// create a new one
		MessageConsole myConsole = new MessageConsole(consoleName, null);
		consoleManager.addConsoles(new IConsole[] { myConsole });

		// set color by kind
		Color color = ColorConstants.black;
		// Only the first kind is read; any further values are ignored.
		if (msgKind.length > 0)
			switch (msgKind[0]) {
			case MSG_INFORMATION:
				color = ColorConstants.green;
				break;
			case MSG_ERROR:
				color = ColorConstants.red;
				break;
			case MSG_WARNING:
				color = ColorConstants.blue;
				break;
			default:
				break;
			}
		consoleManager.showConsoleView(myConsole);
		// write message
		MessageConsoleStream out = myConsole.newMessageStream();
		out.setColor(color);
		out.println(message);
		try {
			// One message per stream; a failure on close is logged instead of thrown.
			out.close();
		} catch (IOException e) {
			CommonActivator.logException(e);
		}

	}

}
