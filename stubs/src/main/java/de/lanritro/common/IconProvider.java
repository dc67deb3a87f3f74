// Stand-in for the maker's common library (not available): something that has an icon.
package de.lanritro.common;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * Provides an icon. The image is shared; callers must not dispose it.
 */
public interface IconProvider {

	ImageDescriptor getImageDescriptor();

	Image getImage();
}
