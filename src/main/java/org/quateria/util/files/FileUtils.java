package org.quateria.util.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * File helpers of the history.
 */
public class FileUtils {

	/**
	 * A file visitor that collects the files whose absolute path matches a regular expression.
	 */
	public static class Finder extends SimpleFileVisitor<Path> {

		private final Pattern pattern;
		private final List<Path> found = new ArrayList<>();

		public Finder(String regex) {
			pattern = Pattern.compile(regex);
		}

		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
			if (pattern.matcher(file.toAbsolutePath().toString()).matches()) {
				found.add(file);
			}
			return FileVisitResult.CONTINUE;
		}

		public List<Path> get() {
			return found;
		}
	}

	/** The last line of the file, or null when it has none. */
	public static String readLastLine(File file) throws IOException {
		List<String> lines = Files.readAllLines(file.toPath());
		return lines.isEmpty() ? null : lines.get(lines.size() - 1);
	}

	/** The last n lines of the file, the last one first; none when the file can't be read. */
	public static ArrayList<String> readLastLines(File file, int n) {
		ArrayList<String> lastLines = new ArrayList<>();
		try {
			List<String> lines = Files.readAllLines(file.toPath());
			for (int i = lines.size() - 1; i >= 0 && lastLines.size() < n; i--) {
				lastLines.add(lines.get(i));
			}
		} catch (IOException e) {
			System.err.println("readLastLines " + file + " ex : " + e.getLocalizedMessage());
		}
		return lastLines;
	}
}
