package dev.arcana.magic.shield;

import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.prison.PrisonWard;
import dev.arcana.magic.wizard.WizardArmor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side barrier targeting: which hostile barrier a caster faces, aims at or stands near, where a
 * struck barrier's surface is now, whether it still stands, and what a strike does on landing. Stateless;
 * every lookup gives the empty answer outside a warded prison.
 *
 * <p>A target is a barrier's {@linkplain ShieldIndex.Barrier value} plus the point struck; the current
 * surface and whether the barrier still stands are looked up again by core.</p>
 */
public final class ShieldTargets {
    private ShieldTargets() {
    }

    /**
     * One struck barrier: the barrier as it was indexed and the point it was struck at.
     *
     * @param barrier the barrier as indexed
     * @param point the point struck
     */
    public record Target(ShieldIndex.Barrier barrier, Vec3 point) {
        /**
         * The struck point's direction from the barrier centre, or straight up when the point sits on the
         * centre.
         */
        Vec3 bearing() {
            // A struck point within 1e-5 blocks of the centre has no usable direction, so straight
            // up stands in rather than normalizing a near-zero vector.
            Vec3 out = this.point.subtract(this.barrier.x(), this.barrier.y(), this.barrier.z());
            return out.lengthSqr() < 1.0E-10 ? new Vec3(0, 1, 0) : out.normalize();
        }
    }

    /**
     * The nearest hostile barrier surface within {@code range} of {@code from} with no blocks in the way.
     * Null outside a warded prison or when none qualifies.
     *
     * @param caster whose hostility decides
     * @param from the point to measure from
     * @param range the search range in blocks
     */
    @Nullable
    public static Target nearest(ServerPlayer caster, Vec3 from, double range) {
        return nearest(caster, from, range, null, 180);
    }

    /**
     * {@link #nearest(ServerPlayer, Vec3, double)} constrained to a cone around {@code look}. Surface
     * points almost on top of {@code from} always pass the cone.
     *
     * @param look the look direction, or null to disable the cone
     * @param halfAngle the cone half-angle in degrees (180 = no cone)
     */
    @Nullable
    public static Target nearest(ServerPlayer caster, Vec3 from, double range, @Nullable Vec3 look,
            double halfAngle) {
        ServerLevel level = caster.serverLevel();
        if (!wards(level)) {
            return null;
        }
        // -2 is below any cosine, so it marks "no cone" and lets every direction pass; a
        // half-angle of 90 gives cos 0, a hemisphere in front of look.
        double cos = look == null || halfAngle >= 180 ? -2 : Math.cos(Math.toRadians(Math.max(0, halfAngle)));
        Target best = null;
        // Starting at range squared means only points strictly closer than range qualify, and each
        // accepted hit shrinks the bound so later barriers must beat it.
        double bestSq = range * range;
        for (ShieldIndex.Barrier b : ShieldIndex.of(level).all()) {
            Vec3 point = facing(b, from);
            if (point == null) {
                continue;
            }
            // Distance and hostility are checked before the cone and the block ray so the costly
            // clip only runs for candidates that could still win.
            double sq = point.distanceToSqr(from);
            if (sq >= bestSq || !hostile(caster, b, from)) {
                continue;
            }
            if (cos > -2) {
                Vec3 to = point.subtract(from);
                double toLength = to.length();
                // Points within 1e-3 blocks of from skip the cone test because their direction is
                // meaningless; look is assumed to be unit length for the dot product to be a
                // cosine.
                if (toLength > 1.0E-3 && to.scale(1.0 / toLength).dot(look) < cos) {
                    continue;
                }
            }
            // Only a barrier with no block in the way can become best; a nearer blocked one does
            // not lower bestSq.
            if (clear(level, from, point, caster)) {
                best = new Target(b, point);
                bestSq = sq;
            }
        }
        return best;
    }

    /**
     * Every hostile barrier whose surface lies within {@code range}, nearest first.
     */
    public static List<Target> within(ServerPlayer caster, Vec3 from, double range) {
        List<Target> out = new ArrayList<>();
        if (!wards(caster.serverLevel())) {
            return out;
        }
        for (ShieldIndex.Barrier b : ShieldIndex.of(caster.serverLevel()).all()) {
            Vec3 point = facing(b, from);
            // Uses <= here, unlike nearest, so a surface exactly at range is included.
            if (point != null && point.distanceToSqr(from) <= range * range && hostile(caster, b, from)) {
                out.add(new Target(b, point));
            }
        }
        out.sort(Comparator.comparingDouble(t -> t.point().distanceToSqr(from)));
        return out;
    }

    /**
     * The hostile barrier the caster is looking at: the look ray is cut at the first block, then checked
     * for a {@linkplain ProtectionShields#clip barrier contact}. Null outside a warded prison.
     *
     * @param reach the ray length in blocks
     */
    @Nullable
    public static Target aimed(ServerPlayer caster, double reach) {
        if (!wards(caster.serverLevel())) {
            return null;
        }
        Vec3 eye = caster.getEyePosition();
        // The look ray is cut at the first block collider so a barrier behind a wall cannot be
        // aimed at.
        Vec3 end = caster.level().clip(new ClipContext(eye, eye.add(caster.getLookAngle().scale(reach)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).getLocation();
        return between(caster, eye, end);
    }

    /**
     * The hostile barrier first hit on the segment {@code from→to}, or null when the segment meets none.
     */
    @Nullable
    public static Target between(ServerPlayer caster, Vec3 from, Vec3 to) {
        if (!wards(caster.serverLevel())) {
            return null;
        }
        ProtectionShields.Contact contact = ProtectionShields.clip(caster.serverLevel(), from, to, caster);
        // Hostility is judged from the segment start, so which side of the barrier the caster
        // stands on can change the answer.
        return contact != null && hostile(caster, contact.barrier(), from)
                ? new Target(contact.barrier(), contact.at()) : null;
    }

    /**
     * Whether this barrier is hostile to {@code caster} seen from {@code from}: it must be a prison barrier,
     * the caster must be neither its owner nor allied with the owner, and the barrier must not let the
     * caster through.
     */
    public static boolean hostile(ServerPlayer caster, ShieldIndex.Barrier b, Vec3 from) {
        if (!PrisonWard.isBarrier(b)) {
            return false;
        }
        MinecraftServer server = caster.serverLevel().getServer();
        return !caster.getUUID().equals(b.owner())
                && !ProtectionShields.allied(server, b.owner(), caster.getUUID())
                && !ShieldBarrier.allowed(b, caster,
                        server, b.inside(from.x, from.y, from.z));
    }

    /** Whether the level is a prison holding any barrier. */
    public static boolean wards(Level level) {
        return PrisonRealms.isPrison(level) && !ShieldIndex.of(level).isEmpty();
    }

    /**
     * Where a struck barrier's surface is now, along the struck bearing, looked up by core. Null when the
     * barrier no longer exists.
     */
    @Nullable
    public static Vec3 point(ServerLevel level, Target target) {
        return point(level, target, 0);
    }

    /**
     * {@link #point(ServerLevel, Target)} moved {@code inset} blocks from the surface toward the centre,
     * never past the centre.
     */
    @Nullable
    public static Vec3 point(ServerLevel level, Target target, double inset) {
        // Looked up again by core because the barrier may have moved, resized or gone since it was
        // struck; the old radius in the target is not used.
        ShieldIndex.Barrier now = ShieldIndex.of(level).find(target.barrier().core());
        return now == null ? null
                : new Vec3(now.x(), now.y(), now.z())
                        .add(target.bearing().scale(Math.max(0, now.radius() - inset)));
    }

    /** Whether a struck barrier still stands, looked up by core. */
    public static boolean standing(ServerLevel level, Target target) {
        return ShieldIndex.of(level).find(target.barrier().core()) != null;
    }

    /**
     * Lands a strike on a barrier. Returns false when {@code wall} is not a prison barrier; otherwise any
     * positive amount is absorbed by the barrier and true is returned.
     */
    public static boolean strike(ServerLevel level, ShieldIndex.Barrier wall, double amount, Vec3 toward,
            ServerPlayer attacker, @Nullable String spell) {
        if (!PrisonWard.isBarrier(wall)) {
            return false;
        }
        // Spell strikes are scaled by the attacker's arcane damage multiplier.
        if (spell != null) {
            // The multiplier is applied before the positive check, so a multiplier of zero or
            // below turns the strike into a no-op that still returns true.
            amount *= WizardArmor.arcaneDamage(attacker, spell);
        }
        if (amount > 0) {
            ProtectionShields.absorb(level, wall, amount, toward, null,
                    spell, attacker);
        }
        return true;
    }

    // ---------------- geometry ----------------

    /**
     * The point on the barrier's surface in the direction of {@code from}, or null when {@code from} sits
     * on the centre.
     */
    @Nullable
    static Vec3 facing(ShieldIndex.Barrier b, Vec3 from) {
        Vec3 out = from.subtract(b.x(), b.y(), b.z());
        double d = out.length();
        // A point within 1e-3 of the centre has no direction to project along, so no surface point
        // is returned.
        if (d < 1.0E-3) {
            return null;
        }
        // Already on the surface (within tolerance): keep the point as given.
        if (Math.abs(d - b.radius()) < 0.05) {
            // Within 0.05 of the radius the given point is kept as is, so a contact point from a
            // clip is not nudged.
            return from;
        }
        // Scales the offset onto the sphere: radius 5 and from 10 blocks out moves the point to
        // half the offset.
        return new Vec3(b.x(), b.y(), b.z()).add(out.scale(b.radius() / d));
    }

    /** Whether no block collider lies between {@code from} and just short of {@code to}. */
    private static boolean clear(ServerLevel level, Vec3 from, Vec3 to, ServerPlayer caster) {
        // Stopping at 97% of the way keeps the barrier's own surface block, if any, from counting
        // as an obstruction.
        Vec3 shortEnd = from.add(to.subtract(from).scale(0.97));
        return level.clip(new ClipContext(from, shortEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                caster)).getType() == HitResult.Type.MISS;
    }
}
