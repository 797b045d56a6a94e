/*
 * Static helpers for the config-directory lookup, recursive file search, recursive delete and
 * copy, and numeric chmod. The recursive walkers test directories with NOFOLLOW_LINKS, so a
 * symbolic link to a directory counts as a plain entry. findFiles may return such a link, delete
 * removes only the link, and copyDir copies the link itself.
 */
package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * File and directory helpers.
 */
public class FileUtil {

	// the file in the config dir when there is one, else the class resource, else null
	public static InputStream getFileResourceAsStream(Class<?> c, String name) {
		// A file of the same name in the config directory overrides the class resource.
		File file = new File(PathFinder.getConfigDir(), name);
		if (file.isFile()) {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				// fall back to the resource
			}
		}
		// A name without a leading slash is resolved relative to the class's package, and null is
		// returned when there is no such resource.
		return c.getResourceAsStream(name);
	}

	// files under dir accepted by the filter; symbolic links are not followed
	public static List<File> findFiles(File dir, FileFilter filter) {
		List<File> result = new ArrayList<File>();
		// A missing path or a plain file gives an empty list, because listFiles returns null for
		// it.
		collect(dir, filter, result);
		return result;
	}

	// files under dir whose name matches the pattern (* and ? wildcards)
	public static List<File> findFiles(File dir, String pattern) {
		final Pattern regex = wildcardToRegex(pattern);
		return findFiles(dir, new FileFilter() {
			@Override
			public boolean accept(File f) {
				// Only the bare file name is matched, never the path.
				return regex.matcher(f.getName()).matches();
			}
		});
	}

	private static void collect(File dir, FileFilter filter, List<File> result) {
		File[] children = dir.listFiles();
		// listFiles also returns null on an I/O error, and that subtree is then skipped without
		// notice.
		if (children == null) {
			return;
		}
		for (File child : children) {
			Path p = child.toPath();
			// Directories are only descended into, never added to the result.
			if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
				collect(child, filter, result);
			} else if (filter == null || filter.accept(child)) {
				result.add(child);
			}
		}
	}

	private static Pattern wildcardToRegex(String pattern) {
		StringBuilder sb = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (char ch : pattern.toCharArray()) {
			// For example, "*.log" becomes .* followed by the quoted text ".log", so the dot is
			// literal: app.log matches and applog does not.
			if (ch == '*' || ch == '?') {
				if (literal.length() > 0) {
					sb.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				sb.append(ch == '*' ? ".*" : ".");
			} else {
				literal.append(ch);
			}
		}
		if (literal.length() > 0) {
			sb.append(Pattern.quote(literal.toString()));
		}
		// DOTALL lets * and ? also match line breaks in a name.
		return Pattern.compile(sb.toString(), Pattern.DOTALL);
	}

	// deletes the directory and its content (a symlink is removed, not followed); true when it is gone
	public static boolean deleteDir(String path) {
		// Failures inside are swallowed, so the existence check below is the only report, and a
		// partly deleted tree gives false.
		delete(new File(path).toPath());
		// The path itself is checked, so a link that could not be removed counts as present even
		// when its target is gone.
		return !Files.exists(new File(path).toPath(), LinkOption.NOFOLLOW_LINKS);
	}

	private static void delete(Path p) {
		// Children go first because a directory must be empty before deleteIfExists can remove it.
		if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
			File[] children = p.toFile().listFiles();
			if (children != null) {
				for (File child : children) {
					delete(child.toPath());
				}
			}
		}
		try {
			Files.deleteIfExists(p);
		} catch (IOException e) {
			// reported by the caller's check
		}
	}

	public static boolean canWrite(String path) {
		// Files.isWritable also gives false when the path does not exist.
		return Files.isWritable(new File(path).toPath());
	}

	// copies the content of from into to, making to when needed
	public static void copyDir(String from, String to, boolean overwrite) throws IOException {
		File src = new File(from);
		if (!src.isDirectory()) {
			throw new FileNotFoundException(from);
		}
		File dest = new File(to);
		// An existing destination directory is reused, so the source is merged into it.
		if (!dest.isDirectory() && !dest.mkdirs()) {
			throw new IOException("cannot create " + to);
		}
		File[] children = src.listFiles();
		// listFiles can still return null on an I/O error despite the isDirectory check above.
		if (children == null) {
			throw new IOException("cannot list " + from);
		}
		for (File child : children) {
			File target = new File(dest, child.getName());
			if (Files.isDirectory(child.toPath(), LinkOption.NOFOLLOW_LINKS)) {
				// overwrite is passed down, so the rule applies to every file in the tree.
				copyDir(child.getPath(), target.getPath(), overwrite);
			} else {
				copyFile(child.getPath(), target.getPath(), overwrite);
			}
		}
	}

	// copies a file, making the parent dirs; an existing target is kept unless overwrite
	public static void copyFile(String from, String to, boolean overwrite) throws IOException {
		Path target = new File(to).toPath();
		// With overwrite false, an existing target, even a link, is left as it is, so running the
		// copy again keeps earlier copies or edits.
		if (Files.exists(target, LinkOption.NOFOLLOW_LINKS) && !overwrite) {
			return;
		}
		Path parent = target.toAbsolutePath().getParent();
		if (parent != null) {
			Files.createDirectories(parent);
		}
		// REPLACE_EXISTING serves the overwrite case, COPY_ATTRIBUTES keeps times and the
		// attributes the platform supports, and NOFOLLOW_LINKS copies a link as a link.
		Files.copy(new File(from).toPath(), target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES,
				LinkOption.NOFOLLOW_LINKS);
	}

	// mode as written in octal digits, e.g. 700 = owner rwx
	public static void chmod(String path, int mode) throws IOException {
		// The decimal digits of mode are read as octal digits: 750 gives 7, 5 and 0, which is
		// rwxr-x---. A small mode is zero-padded, so 5 becomes 005.
		String digits = String.format("%03d", mode);
		// More than three digits, such as 1755, is refused. A negative mode such as -70 formats as
		// -70 and fails the digit check below.
		if (digits.length() != 3) {
			throw new IllegalArgumentException("bad mode " + mode);
		}
		StringBuilder perms = new StringBuilder();
		for (char d : digits.toCharArray()) {
			int bits = d - '0';
			// The digits 8 and 9 are refused here, for example in mode 780.
			if (bits < 0 || bits > 7) {
				throw new IllegalArgumentException("bad mode " + mode);
			}
			perms.append((bits & 4) != 0 ? 'r' : '-');
			perms.append((bits & 2) != 0 ? 'w' : '-');
			perms.append((bits & 1) != 0 ? 'x' : '-');
		}
		Set<PosixFilePermission> set = PosixFilePermissions.fromString(perms.toString());
		// On a file system without POSIX attributes, such as on Windows, this throws
		// UnsupportedOperationException.
		Files.setPosixFilePermissions(new File(path).toPath(), set);
	}
}
