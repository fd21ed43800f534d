package ee.ut.cs.rum.mobuconltl.plugin.v2.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * File helpers for the worker.
 */
public class Util {

	/**
	 * Returns the text of the file at path, read as UTF-8.
	 */
	public static String readFile(String path) throws IOException {
		// Files.readString throws MalformedInputException if the file is not valid UTF-8.
		return Files.readString(Path.of(path));
	}

}
