package dev.arcana.magic.mobspells;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Release points for mob magic that delegate to {@code IllagerMagic}.
 */
public final class MobSpellReleases {
    private MobSpellReleases() {}

    /** Releases air slashes at the target. */
    public static void airSlashes(Mob mob, LivingEntity target) {
        // Each release gets its own id, unrelated to any charge id.
        IllagerMagic.airSlashes(mob, target, UUID.randomUUID());
    }

    /** Releases black lightning at the given point. */
    public static void blackLightning(Mob mob, Vec3 at) {
        IllagerMagic.blackLightning(mob, at);
    }
}
