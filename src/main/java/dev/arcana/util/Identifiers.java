package dev.arcana.util;

import java.util.regex.Pattern;

/** Checks resource identifiers ("namespace:path", or a bare path) before they reach a registry or a file. */
public final class Identifiers {
	/**
	 * The characters a resource location allows; the namespace part is optional, as in
	 * ResourceLocation.parse.
	 */
	private static final Pattern ID = Pattern.compile("(?:[a-z0-9_.-]+:)?[a-z0-9_./-]+");

	private Identifiers() {
	}

	/** Returns the id unchanged, or throws when it is null, longer than 256 characters or malformed. */
	public static String requireId(String id) {
		// Upper case, spaces or a "/" in the namespace fail: "arcana:a/b" and "a/b" pass,
		// "Arcana:x" and "a/b:c" do not.
		if (id == null || id.length() > 256 || !ID.matcher(id).matches())
			throw new IllegalArgumentException("Invalid resource id: " + id);
		return id;
	}
}
