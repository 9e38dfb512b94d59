package dev.arcana.mcp;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

/**
 * Files of the development workspace: paths stay inside the root, writes can be checked against
 * the hash the caller last saw, and files are backed up before they change.
 */
public final class WorkspaceFiles {
	private static final String BACKUPS = ".arcana-backups";
	private final Path root;

	public WorkspaceFiles(Path root) throws IOException {
		Files.createDirectories(root);
		// The real path resolves links in the root itself, so path() compares against the same
		// form.
		this.root = root.toRealPath();
	}

	/** The workspace path for a root-relative path; anything that leads outside the root is refused. */
	public Path path(String relative) {
		// normalize() folds ".." first, so "../x" resolves above the root and is refused.
		Path resolved = root.resolve(relative).normalize();
		// Path.startsWith compares whole name elements, so a sibling such as "root2" does not pass
		// for "root".
		if (!resolved.startsWith(root)) throw new ToolFailure("INVALID_PATH", "Path leaves the workspace: " + relative);
		return resolved;
	}

	/** The root-relative path with forward slashes. */
	public String relative(Path file) {
		// Backslashes become forward slashes, so Windows paths read the same as others.
		return root.relativize(file.toAbsolutePath().normalize()).toString().replace('\\', '/');
	}

	/** SHA-256 of the file's bytes, in lower-case hex. */
	public String hash(Path file) throws IOException {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
		} catch (NoSuchAlgorithmException missing) {
			throw new IllegalStateException(missing);
		}
	}

	/** Refuses when the file's hash is not the one the caller expects. */
	public void expect(Path file, String expectedSha256) throws IOException {
		// A null hash, a missing or non-regular file, or a mismatch are all conflicts; case is
		// ignored.
		if (expectedSha256 == null || !Files.isRegularFile(file) || !hash(file).equalsIgnoreCase(expectedSha256))
			throw new ToolFailure("EDIT_CONFLICT", "File does not match the expected SHA-256: " + relative(file));
	}

	/**
	 * Writes the bytes in place of the file (through a temporary file), after checking the expected
	 * hash when one is given and backing up the old file. Returns the backup id, empty when no
	 * file was there or nothing was written.
	 */
	public String write(String relative, byte[] bytes, String expectedSha256, boolean dryRun) throws IOException {
		Path target = path(relative);
		if (expectedSha256 != null) expect(target, expectedSha256);
		// A dry run still checks the path and hash, but backs nothing up and writes nothing.
		if (dryRun) return "";
		// The backup is taken before anything is written; no old file means no backup id.
		String backup = Files.exists(target) ? backup(List.of(target)) : "";
		Files.createDirectories(target.getParent());
		// The temporary file sits in the target's own directory, so the atomic move stays on one
		// file system.
		Path temporary = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".tmp");
		try {
			Files.write(temporary, bytes);
			Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} finally {
			// After a successful move nothing is left here; after a failure this removes the
			// leftover.
			Files.deleteIfExists(temporary);
		}
		return backup;
	}

	/** Copies every existing file of the list under one new backup id and returns that id. */
	public String backup(List<Path> files) throws IOException {
		// Timestamp to the second plus eight characters of a random UUID, so two backups in one
		// second still get different ids.
		String id = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
				+ "-" + UUID.randomUUID().toString().substring(0, 8);
		// Backups live inside the workspace, under .arcana-backups.
		Path folder = path(BACKUPS + "/" + id);
		Files.createDirectories(folder);
		for (Path file : files) {
			// Missing or non-regular files are skipped; the id is returned even if nothing was
			// copied.
			if (!Files.isRegularFile(file)) continue;
			// The copy keeps the file's root-relative layout under the backup folder.
			Path copy = folder.resolve(relative(file));
			Files.createDirectories(copy.getParent());
			Files.copy(file, copy);
		}
		return id;
	}
}
