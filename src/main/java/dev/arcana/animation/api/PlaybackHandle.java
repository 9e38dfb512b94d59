package dev.arcana.animation.api;

import java.util.UUID;

/** Identifies one playback: its own instance id, the entity it plays on and the layer slot it holds. */
public record PlaybackHandle(UUID instanceId, UUID entityId, String layer) {}
