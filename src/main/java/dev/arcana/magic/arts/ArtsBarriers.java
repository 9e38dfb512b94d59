package dev.arcana.magic.arts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Barriers conjured in the air — flat screens and spherical domes — and the
 * geometry to find where a shot meets one.
 *
 * <p>A wall is an oriented rectangle: a centre, a facing, and a size. A dome is
 * a sphere. Both are kept in one list, and a collision is a segment test
 * against that list.
 *
 * <p>This does not move entities or place blocks; it answers one question —
 * "does this segment hit?" — and every consequence is the caller's, through
 * the callback.
 */
@EventBusSubscriber(modid = "arcana")
public final class ArtsBarriers {

    /** Whatever happens when something hits the wall. */
    public interface Struck {
        void struck(Wall wall, float threat, Vec3 direction, Vec3 at);
    }

    /** An oriented rectangular screen. */
    public static class Wall {
        /**
         * A fresh random id per screen; walls are matched by this, not by position.
         */
        public final UUID id = UUID.randomUUID();
        public final UUID owner;
        public final ServerLevel level;
        public final String spell;
        /** Centre. */
        public Vec3 center;
        /** Unit normal: the faces that block come from positive dot products. */
        public Vec3 normal;
        /** Unit right axis, horizontal and perpendicular to the normal. */
        public Vec3 right;
        /** Unit up axis, world up. */
        public Vec3 up;
        public double halfWidth;
        public double halfHeight;
        public double health;
        public boolean broken;
        public final Map<String, Object> data = new HashMap<>();
        Struck struck;

        /**
         * Width and height arrive as half-extents and are stored as given; place() then derives
         * the axes.
         */
        Wall(ServerPlayer owner, String spell, Vec3 center, Vec3 normal, double w, double h, double health, Struck struck) {
            this.owner = owner.getUUID();
            this.level = owner.serverLevel();
            this.spell = spell;
            this.halfWidth = w;
            this.halfHeight = h;
            this.health = health;
            this.struck = struck;
            place(center, normal);
        }

        /** Moves the screen and re-orients it to an outward facing. */
        public void place(Vec3 center, Vec3 outward) {
            this.center = center;
            Vec3 flat = new Vec3(outward.x, 0, outward.z);
            // The facing is flattened to the horizontal plane, so screens never tilt. A
            // near-vertical or zero facing falls back to +Z, because normalising a near-zero
            // vector would give NaN axes.
            this.normal = flat.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : flat.normalize();
            this.up = new Vec3(0, 1, 0);
            // right = up × normal keeps the rectangle standing upright whatever
            // the pitch of the facing.
            this.right = up.cross(normal).normalize();
        }

        /** Where {@code from→to} crosses the screen, inside its rectangle, or null. */
        @Nullable
        public Vec3 cross(Vec3 from, Vec3 to) {
            // Signed distances of both ends from the plane, positive on the blocking side.
            double fd = from.subtract(center).dot(normal);
            double td = to.subtract(center).dot(normal);
            // Only a segment that starts strictly in front and ends on or behind the plane is
            // caught, so shots from behind pass through.
            if (fd <= 0.0 || td > 0.0) return null; // not heading in, or not reaching the plane
            // Fraction along the segment where it meets the plane. For example fd = 3 and td = -1
            // give t = 0.75. fd > 0 >= td keeps the divisor positive.
            double t = fd / (fd - td);
            Vec3 at = from.add(to.subtract(from).scale(t));
            Vec3 local = at.subtract(center);
            // The crossing is dropped if it lies outside the rectangle along either in-plane axis.
            if (Math.abs(local.dot(right)) > halfWidth) return null;
            if (Math.abs(local.dot(up)) > halfHeight) return null;
            return at;
        }

        public void struck(float threat, Vec3 direction, Vec3 at) {
            if (struck != null) struck.struck(this, threat, direction, at);
        }
    }

    /** A spherical barrier. */
    public static final class Dome extends Wall {
        public double radius;

        Dome(ServerPlayer owner, String spell, Vec3 center, double radius, Struck struck) {
            // The facing and the half-sizes only fill in the Wall fields; cross() is overridden
            // and uses radius alone. Health is MAX_VALUE, so it never runs out on its own.
            super(owner, spell, center, new Vec3(0, 0, 1), radius, radius, Double.MAX_VALUE, struck);
            this.radius = radius;
        }

        @Override
        @Nullable
        public Vec3 cross(Vec3 from, Vec3 to) {
            // Sphere segment test, entering from outside.
            Vec3 d = to.subtract(from);
            Vec3 f = from.subtract(center);
            double a = d.lengthSqr();
            double b = 2 * f.dot(d);
            double c = f.lengthSqr() - radius * radius;
            // If the start point is on or inside the sphere, the shot is not stopped, so casts
            // from within a dome go out freely.
            if (c <= 0.0) return null; // already inside — nothing to cross
            // A zero-length segment has no direction to test, and the check avoids dividing by
            // zero below.
            if (a < 1.0E-12) return null;
            double disc = b * b - 4 * a * c;
            if (disc < 0) return null;
            // The smaller root is the entry point. Outside the [0,1] range, the sphere lies before
            // the start or beyond the end of the segment.
            double t = (-b - Math.sqrt(disc)) / (2 * a);
            if (t < 0.0 || t > 1.0) return null;
            return from.add(d.scale(t));
        }
    }

    /** A crossing found on the segment. */
    public record Hit(Wall wall, Vec3 at) {
        public void struck(float threat, Vec3 direction) { wall.struck(threat, direction, at); }
    }

    /**
     * A shared list, cleared when the server stops. It holds no lock, so callers are expected on
     * the server thread.
     */
    private static final List<Wall> WALLS = new ArrayList<>();

    private ArtsBarriers() {
    }

    // ---- making them -----------------------------------------------------------

    public static Dome raiseDome(ServerPlayer owner, String spell, Vec3 center, double radius, Struck struck) {
        Dome dome = new Dome(owner, spell, center, radius, struck);
        WALLS.add(dome);
        return dome;
    }

    public static Wall raise(ServerPlayer owner, String spell, Vec3 center, Vec3 outward, double w, double h,
                             double health, Struck struck) {
        Wall wall = new Wall(owner, spell, center, outward, w, h, health, struck);
        WALLS.add(wall);
        return wall;
    }

    public static void lower(Wall wall) {
        // Lowering removes the wall by identity. A wall that was never raised is ignored.
        WALLS.remove(wall);
    }

    /** Every screen the owner still has standing under one spell. */
    public static List<Wall> of(UUID owner, String spell) {
        ArrayList<Wall> out = new ArrayList<>();
        // A linear scan; returns an empty list when nothing matches.
        for (Wall w : WALLS) if (w.owner.equals(owner) && w.spell.equals(spell)) out.add(w);
        return out;
    }

    // ---- the question ------------------------------------------------------------

    /**
     * Where the segment first meets a screen, or null if nothing stands in the
     * way. Only screens in this level, only unbroken ones, only the nearest
     * count.
     *
     * @param attacker the shot's owner (or the mob); screens friendly to it are
     *                 skipped.
     */
    @Nullable
    public static Hit clip(ServerLevel level, @Nullable Entity attacker, Vec3 from, Vec3 to) {
        // Quick exit for the common case where no barriers stand.
        if (WALLS.isEmpty()) return null;
        Hit best = null;
        double bd = Double.MAX_VALUE;
        for (Wall w : WALLS) {
            // Identity comparison of levels: a barrier only affects its own dimension.
            if (w.broken || w.level != level) continue;
            if (attacker != null && friendly(w, attacker)) continue;
            Vec3 at = w.cross(from, to);
            if (at == null) continue;
            // Squared distance is enough to find the nearest crossing, so no square root is taken.
            double d = from.distanceToSqr(at);
            if (d < bd) { bd = d; best = new Hit(w, at); }
        }
        return best;
    }

    // ---- the collision hook --------------------------------------------------------

    private static final ThreadLocal<Float> THREAT = ThreadLocal.withInitial(() -> 6f);

    /**
     * Sets what this thread's next {@link #blocks} call reports to the wall;
     * it falls back to the default after that call.
     */
    public static void threat(float damage) {
        // This is a one-shot value: blocks() resets it to 6 after reading it.
        THREAT.set(damage);
    }

    /**
     * The point where this segment meets a standing barrier, or null when
     * nothing stands in the way — the barrier is struck on the way.
     */
    @Nullable
    public static Vec3 blocks(ServerLevel level, @Nullable Entity attacker, Vec3 from, Vec3 to) {
        float threat = THREAT.get();
        // The threat is reset before clipping, so a stale value cannot leak into the next call
        // even when nothing is hit.
        THREAT.set(6f);
        Hit hit = clip(level, attacker, from, to);
        if (hit == null) return null;
        // The direction is normalised from the full segment. A zero-length segment yields no hit
        // from a Dome, so it does not reach this line.
        hit.struck(threat, to.subtract(from).normalize());
        return hit.at();
    }

    /** Whether a thing is the owner, or an ally of the owner (a projectile counts as its shooter). */
    public static boolean friendly(Wall w, Entity e) {
        // Direct ownership is checked first, which avoids looking up the owner.
        if (e.getUUID().equals(w.owner)) return true;
        ServerPlayer owner = ArtsProxies.player(w.level.getServer(), w.owner);
        // An owner who is offline (null from the lookup) makes nothing friendly except themselves.
        // A projectile is judged by its shooter.
        return owner != null && ArtsTargets.ally(owner, e instanceof Projectile p && p.getOwner() != null
                ? p.getOwner() : e);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Walls hold ServerLevel references, so they must not outlive the server.
        WALLS.clear();
    }

    /** How many are standing. */
    public static int count() {
        return WALLS.size();
    }
}
