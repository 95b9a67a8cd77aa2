package com.lanvovel.nf2sl.service.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.apache.commons.logging.Log;

public final class PathUtils {

	private PathUtils() {
	}

	/**
	 * Leaves the file readable and writable by its owner only. Where the file system can't do
	 * that, a warning goes to the given log and nothing is thrown.
	 */
	public static void setOwnerRW(Path path, Log log) {
		try {
			Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"));
		}
		catch (UnsupportedOperationException | IOException e) {
			log.warn("Unable to restrict permissions of " + path + " to its owner: " + e);
		}
	}
}
