// Stand-in for the maker's common library (not available): stream helpers.
package de.lanritro.common;

import java.io.IOException;
import java.io.InputStream;

public final class Toolbox {

	/**
	 * Reads the stream to its end. The stream is not closed.
	 */
	public static byte[] streamToArray(InputStream in) throws IOException {
		return in.readAllBytes();
	}
}
