package de.lanritro.xslteditor.core;

import de.lanritro.common.CommonActivator;
import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xslt.Doc;
import de.lanritro.xslteditor.core.model.xslt.EvaluableElement;
import de.lanritro.xslteditor.core.model.xslt.Template;
import de.lanritro.xslteditor.core.model.xslt.Variable;
import de.lanritro.xslteditor.core.ui.lineviewer.XPathContentProvider;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * helper class for placing or removing problem markers for XPath expressions of the XSLT elements.
 */
public class XPathMarker {

	/**
	 * Markers are matched by location (the XPath) and severity; a match only gets its message
	 * updated, so repeated checks never add duplicates. A null resource is ignored.
	 */
	public static void create(IResource resource, String xpath, String message, int severity) {
		if (resource == null)
			return;
		IMarker marker = find(resource, xpath, severity);
		if (marker == null)
			try {
				marker = resource.createMarker(IMarker.PROBLEM);
				marker.setAttribute(IMarker.SEVERITY, severity);
				marker.setAttribute(IMarker.MESSAGE, message);
				marker.setAttribute(IMarker.LOCATION, xpath);
			} catch (CoreException e) {
				CommonActivator.logException(e);
			}
		else {
			// change message of the marker if necessary
			try {
				marker.setAttribute(IMarker.MESSAGE, message);
			} catch (CoreException e) {
				CommonActivator.logException(e);
			}
		}
	}

	/**
	 * 
	 * find the first marker with given attribute location and severity
	 * 
	 * @param resource
	 * @param location
	 * @param severity
	 * @return the marker or null if none was found
	 */
	private static IMarker find(IResource resource, String location, int severity) {
		try {
			// SEVERITY is stored as an Integer, so equals() compares against the autoboxed
			// severity.
			for (IMarker marker : findAll(resource))
				if (marker.getAttribute(IMarker.LOCATION) != null && marker.getAttribute(IMarker.LOCATION).equals(location))
					if (marker.getAttribute(IMarker.SEVERITY) != null && marker.getAttribute(IMarker.SEVERITY).equals(severity))
						return marker;
		} catch (CoreException e) {
			CommonActivator.logException(e);
		}
		return null;
	}

	/**
	 * 
	 * @param resource
	 *          the resource to get the markers for
	 * @return an array with all problem markers for the resource
	 * @throws CoreException
	 */
	public static IMarker[] findAll(IResource resource) throws CoreException {
		// DEPTH_INFINITE includes markers on member resources; a null resource yields an empty
		// array instead of an exception.
		return resource != null ? resource.findMarkers(IMarker.PROBLEM, false, IResource.DEPTH_INFINITE) : new IMarker[] {};
	}

	/**
	 * 
	 * Delete a marker with a given location and problemSeverity
	 * 
	 * @param resource
	 * @param location
	 * @param problemSeverity
	 */
	public static void delete(IResource resource, String location, int problemSeverity) {
		try {
			// Unlike find(), this deletes every matching marker, not just the first.
			for (IMarker marker : findAll(resource))
				if (marker.getAttribute(IMarker.LOCATION) != null && marker.getAttribute(IMarker.LOCATION).equals(location))
					if (marker.getAttribute(IMarker.SEVERITY) != null && marker.getAttribute(IMarker.SEVERITY).equals(problemSeverity))
						marker.delete();
		} catch (CoreException e) {
			CommonActivator.logException(e);
		}
	}

	public static void deleteAll(IResource resource, int severity) {
		try {
			IMarker[] markers = findAll(resource);
			if (markers == null || markers.length == 0)
				return;
			for (IMarker marker : markers) {
				Object sev = (marker.getAttribute(IMarker.SEVERITY));
				if (sev != null && sev.equals(severity))
					marker.delete();
			}
		} catch (CoreException e) {
			CommonActivator.logException(e);
		}
	}

	public static void createAllErrorMarkers(IResource resource, Doc xsltDoc) {
		// Clearing all error markers first drops those whose XPath is now valid; create() by
		// itself only adds or updates.
		deleteAll(resource, IMarker.SEVERITY_ERROR);
		for (Template template : XPathContentProvider.getTemplates(xsltDoc)) {
			createAllErrorMarkers(resource, template);
		}

	}

	public static void createAllWarningMarkers(IResource resource, Doc xsltDoc) {
		// Clearing first removes warnings that no longer apply; create() never deletes.
		deleteAll(resource, IMarker.SEVERITY_WARNING);
		for (Template template : XPathContentProvider.getTemplates(xsltDoc)) {
			createAllWarningMarkers(resource, template);
		}

	}

	/**
	 * An element with children is checked here and again as root of the recursive call; create()
	 * updates the existing marker, so it still gets only one.
	 */
	private static void createAllWarningMarkers(IResource resource, EvaluableElement template) {
		checkAndCreate(resource, template);
		for (EvaluableElement eval : XPathContentProvider.getChildren(template)) {
			checkAndCreate(resource, eval);
			if (XPathContentProvider.hasChildren(eval))
				createAllWarningMarkers(resource, eval);
		}
	}

	public static void checkAndCreate(IResource resource, EvaluableElement element) {
		if (element.getWarningMessage() != null) {
			create(resource, ViewAs.absoluteXPath(element), element.getWarningMessage(), IMarker.SEVERITY_WARNING);
		}
	}

	private static void createAllErrorMarkers(IResource resource, EvaluableElement parent) {
		/*
		 * special case for <xsl:template>: an error marker is only created if a match attribute is given but
		 * its XPath is not valid
		 */

		if (parent instanceof Template && parent.getXPath() == null && ((Template) parent).getMatch() != null) {
			// if match specified and not valid create an error marker
			create(resource, ViewAs.absoluteXPath(parent), parent.getErrorMessage(), IMarker.SEVERITY_ERROR);
		} else if (!(parent instanceof Template) && !(parent instanceof Variable) && parent.getXPath() == null) {
			// we have no xpath attribute within e.g. /xsl:element
			create(resource, ViewAs.absoluteXPath(parent), parent.getErrorMessage(), IMarker.SEVERITY_ERROR);
		}
		// Each child's own error message becomes a marker; the null-XPath rule above is applied to
		// a child only when it has children and becomes the parent of a recursive call.
		for (EvaluableElement eval : XPathContentProvider.getChildren(parent)) {
			if (eval.getErrorMessage() != null) {
				create(resource, ViewAs.absoluteXPath(eval), eval.getErrorMessage(), IMarker.SEVERITY_ERROR);
			}
			if (XPathContentProvider.hasChildren(eval))
				createAllErrorMarkers(resource, eval);
		}
	}
}
