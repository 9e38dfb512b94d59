package dev.arcana.magic.ancient.client;

import dev.arcana.magic.ancient.EchoMoth;
import dev.arcana.magic.ancient.SculkRevenant;

import net.minecraft.world.entity.Entity;

/** Per-kind render and animation settings: the model id, scale, shadow, the death clip and fade
    lengths in ticks, and the movement speeds the walk and run clips are tuned to. */
record AncientKind(String id, float scale, float shadow, int deathClip, int fade,
                   double walkPace, double runPace) {
	static final AncientKind REVENANT = new AncientKind("sculk_revenant", 1.0f, 0.5f, SculkRevenant.DEATH_CLIP,
		SculkRevenant.FADE, 0.0675, 0.145);
	static final AncientKind MOTH = new AncientKind("echo_moth", 0.6f, 0.12f, 20, 10,
		1.0, 1.0);

	static AncientKind of(final Entity entity) {
		// Anything that is not a moth is treated as a revenant.
		return entity instanceof EchoMoth ? MOTH : REVENANT;
	}
}
