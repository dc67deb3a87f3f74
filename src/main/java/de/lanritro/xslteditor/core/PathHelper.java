/*
 * Converts between relative and absolute paths or URLs by plain string handling. Paths are split
 * on '/', and '..' segments are counted rather than resolved in place. In every method, relativeTo
 * names a file, and its last segment is dropped to get the base directory. Results that cannot be
 * parsed as URLs come back as null instead of raising an exception.
 */
package de.lanritro.xslteditor.core;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class PathHelper {

	public static String getAbsolutePath(String relativePath, String relativeTo) {
		String path = "";
		// Backslashes become slashes first, so Windows paths split the same way as URLs.
		relativePath = relativePath.replaceAll("\\\\", "/");
		relativeTo = relativeTo.replaceAll("\\\\", "/");
		if (relativePath.contains("../")) { //$NON-NLS-1$
			String[] relPathTokens = relativePath.split("/");
			String[] relToTokens = relativeTo.split("/");
			path = relToTokens[0] + "/";
			int size = 0;
			for (String element : relPathTokens) {
				if (element.equals(".."))
					size++;
			}
			// The +2 skips the first token, which is already added, and the file name. For
			// "../a/b.xsd" against "file:/p/q/doc.xslt", size is 1 and the loop adds only "p/",
			// giving "file:/p/a/b.xsd".
			for (int i = 0; i < (relToTokens.length - (size + 2)); i++)
				path = path + relToTokens[i + 1] + "/";
			path = path + relativePath.replace("../", "");

		} else {
			path = relativeTo.substring(0, relativeTo.lastIndexOf("/") + 1) + relativePath;
		}
		return path;
	}

	public static URL getAbsoluteURL(String relativePath, URL relativeTo) {
		String path = getAbsolutePath(relativePath, relativeTo.toExternalForm());
		URL url = null;
		try {
			url = new URL(path);
		} catch (MalformedURLException e) {

		}
		return url;
	}

	public static String getRelativePath(URL url, URL relativeTo) {
		String path = url.toExternalForm();
		String relativeToString = relativeTo.toExternalForm();
		String relativePath = "";
		String[] pathTokens = path.split("/");
		String[] relativeToTokens = relativeToString.split("/");

		// For "file:/p/a/b.xsd" against "file:/p/q/doc.xslt", the first mismatch is at index 2.
		// This adds one "../" and then "a/b.xsd/", and the trailing slash is cut off.
		for (int i = 0; i < relativeToTokens.length; i++) {
			if (!pathTokens[i].equals(relativeToTokens[i])) {
				for (int j = 1; j < (relativeToTokens.length - i) ; j++)
					relativePath = relativePath.concat("../"); //$NON-NLS-1$
				for (int j = 0; j < (pathTokens.length - i); j++)
					relativePath = relativePath.concat(pathTokens[i + j] + "/"); //$NON-NLS-1$
				return relativePath.substring(0, relativePath.length() - 1);
			}
		}

		// Reached only when every token of relativeTo matched, so the result is what follows
		// relativeTo's full string.
		if (relativePath.equals("")) //$NON-NLS-1$
			return path.substring(relativeToString.length(), path.length());

		return relativePath;
	}

	/**
	 * 
	 * @param path
	 *          the absolute path
	 * @return the URL object, null if the string representation of the URL cannot be parsed
	 */
	public static URL asURL(String path) {
		URL url = null;
		try {
			url = new File(path).toURI().toURL();
		} catch (MalformedURLException e) {
		}
		return url;
	}
}
