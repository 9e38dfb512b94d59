package dev.arcana.mcp;

import java.util.Map;

/** A refused development tool call: a stable error type for the caller, a message and details. */
public final class ToolFailure extends RuntimeException {
	/**
	 * The stable error code the caller matches on, such as "INVALID_PATH" or "EDIT_CONFLICT".
	 */
	private final String type;
	private final Map<String, Object> details;

	public ToolFailure(String type, String message) {
		super(message);
		this.type = type;
		// This constructor always leaves the details empty and immutable.
		this.details = Map.of();
	}

	public String type() {
		return type;
	}

	public Map<String, Object> details() {
		return details;
	}
}
