package knC4OhVWH;

import java.io.File;

/**
 * File facts for the offline cache: the loader counts a file under 10 bytes as not cached.
 */
public final class pq5RAZ3uke {

	private pq5RAZ3uke() {
	}

	/** The file's size in bytes, 0 when it does not exist. */
	public static long ziuoWmwtw(final File file) {
		return file.length();
	}
}
