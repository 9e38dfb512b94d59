/*
 * Geometry of the shield: where its centre sits relative to the caster's eyes, and a point test of
 * a movement segment against a padded disc of given radius and normal.
 */
package dev.arcana.magic.butterfly;

import net.minecraft.world.phys.Vec3;

public final class ButterflyShape {
    public static final String SPELL = "arcana:butterfly_aegis";
    public static final double RADIUS = 1.1;
    public static final double OFFSET = 1.9;
    /**
     * Eyes at (0, 65, 0) looking along (0, 0, 1) give a centre of (0, 64.8, 1.9).
     */
    public static Vec3 center(Vec3 eyes, Vec3 aim) {
        return eyes.add(0, -0.2, 0).add(aim.scale(OFFSET));
    }
    public static Vec3 right(Vec3 aim) {
        Vec3 v = aim.cross(new Vec3(0, 1, 0));
        // Looking straight up or down makes the cross product vanish, so (1, 0, 0) is used
        // instead.
        return v.lengthSqr() < 0.001 ? new Vec3(1, 0, 0) : v.normalize();
    }
    /** Point where the segment from→to first meets the padded disc wall, or null if it misses. */
    public static Vec3 contact(Vec3 from, Vec3 to, Vec3 center, Vec3 normal, double radius, double padding) {
        // a and b are the signed distances of the endpoints from the disc's plane.
        double a = from.subtract(center).dot(normal);
        double b = to.subtract(center).dot(normal);
        double thickness = 0.045 + padding;
        if ((a > thickness && b > thickness) || (a < -thickness && b < -thickness)) return null;
        // A start already inside the slab hits at f = 0. Otherwise f is where the segment reaches
        // the slab face on the start's side: a = 1, b = -1, thickness 0.1 gives f = 0.45.
        double f = Math.abs(a) <= thickness ? 0.0
                : (a - Math.copySign(thickness, a)) / (a - b);
        if (!Double.isFinite(f) || f < 0 || f > 1) return null;
        Vec3 at = from.lerp(to, f);
        Vec3 offset = at.subtract(center);
        Vec3 radial = offset.subtract(normal.scale(offset.dot(normal)));
        return radial.lengthSqr() <= (radius + padding) * (radius + padding) ? at : null;
    }
    private ButterflyShape() {}
}
