package de.lanritro.xslteditor.core;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle and loads its images.
 */
public class CoreActivator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "de.lanritro.xslteditor.core";

	private static CoreActivator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * @param path the bundle-relative path, e.g. "/icons/Text.png"
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/**
	 * The image is created once and kept in the image registry, which disposes it; callers must
	 * not dispose it.
	 */
	public static Image getImage(String path) {
		ImageRegistry registry = plugin.getImageRegistry();
		Image image = registry.get(path);
		if (image == null) {
			registry.put(path, getImageDescriptor(path));
			image = registry.get(path);
		}
		return image;
	}
}
