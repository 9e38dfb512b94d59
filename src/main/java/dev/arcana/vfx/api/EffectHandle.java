package dev.arcana.vfx.api;

import java.util.UUID;

/** Identifies one effect instance together with the id of the effect it plays. */
public record EffectHandle(UUID instanceId, String effectId) {}
