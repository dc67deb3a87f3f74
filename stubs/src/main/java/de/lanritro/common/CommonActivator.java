// Stand-in for the maker's common library (not available): static helpers for logging, dialogs and
// the workbench.
package de.lanritro.common;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

/**
 * Not a plug-in of its own: the class is compiled into the editor plug-in, so all its members are
 * static and work without an instance.
 */
public final class CommonActivator {

	/**
	 * Help system of the workbench. It is null when the class is loaded without a running workbench
	 * (PlatformUI is not touched without a running platform, as in plain unit tests).
	 */
	public static IWorkbenchHelpSystem helpSystem = Platform.isRunning()
			&& PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getHelpSystem() : null;

	/**
	 * Logs the exception as an error to the platform log. Without a running platform the stack
	 * trace is printed instead.
	 */
	public static void logException(Throwable e) {
		if (Platform.isRunning()) {
			Platform.getLog(CommonActivator.class).log(
					new Status(IStatus.ERROR, CommonActivator.class, e.getMessage(), e));
		} else {
			e.printStackTrace();
		}
	}

	public static void openError(Shell shell, String title, String message) {
		MessageDialog.openError(shell, title, message);
	}

	public static Shell getActiveWorkbenchShell() {
		return getActiveWorkbenchWindow().getShell();
	}

	public static IWorkbenchWindow getActiveWorkbenchWindow() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	}

	public static IWorkspace getPluginWorkspace() {
		return ResourcesPlugin.getWorkspace();
	}
}
