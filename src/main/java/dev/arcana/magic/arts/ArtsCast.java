package dev.arcana.magic.arts;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * One in-flight use of one Art.
 */
public final class ArtsCast {

    public final UUID id = UUID.randomUUID();
    public final String spell;
    public final Art art;
    public final int mastery;
    public final int tier;

    /** What it cost to cast. */
    public final double paid;
    public final long started;

    /** The aimed entity's id, if any. */
    @Nullable
    public UUID target;

    /** Resolved ground for {@link Art.Target#POINT}. */
    @Nullable
    public Vec3 point;

    /** Per-cast scratch space, for the stateful routines. */
    public final Map<String, Object> data = new HashMap<>();

    ArtsCast(ServerPlayer caster, Art art, int mastery, int tier, double paid) {
        this.spell = art.id();
        this.art = art;
        this.mastery = mastery;
        this.tier = tier;
        this.paid = paid;
        // The start is stamped in game time from the caster's level when the cast is built.
        this.started = caster.level().getGameTime();
    }

    /** The aimed entity, if it still exists and is alive. */
    @Nullable
    public LivingEntity target(ServerPlayer caster) {
        // An id that can no longer be resolved, or a dead entity, both read as no target.
        return target == null ? null : caster.serverLevel().getEntity(target) instanceof LivingEntity l && l.isAlive() ? l : null;
    }

    /** Multiplier for practised Arts: 1 + mastery × per level. */
    public double practice(double perLevel) {
        // Mastery is not clamped here, unlike scale(); for example mastery 4 with 0.05 per level
        // gives 1.2.
        return 1.0 + mastery * perLevel;
    }

    /** Interpolates a figure from {@code base} to {@code full} by mastery, reaching {@code full} at mastery 10. */
    public double scale(double base, double full) {
        // Mastery is clamped to 0–10. For example base 2, full 6, mastery 5 gives 4.
        return base + (full - base) * Math.clamp(mastery, 0, 10) / 10.0;
    }

    /** A stable per-cast seed for fields and chains that must repeat across their ticks. */
    public int seed() {
        // The UUID is random per cast, so the seed is stable within a cast but differs between
        // casts.
        return id.hashCode();
    }
}
