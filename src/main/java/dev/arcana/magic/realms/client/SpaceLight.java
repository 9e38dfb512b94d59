package dev.arcana.magic.realms.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** The fixed sun direction used to light bodies in space. */
public final class SpaceLight {
    public static final Vec3 SUN = new Vec3(0.7, 0.5, -0.45).normalize();
    public static final Vector3f SUN_F = new Vector3f(
            (float) SUN.x,
            (float) SUN.y,
            (float) SUN.z);

    /** Floor for the faces turned fully away from the sun. */
    public static final double SHADOW = 0.2;
    /**
     * Half strength, for use in entity lighting.
     */
    public static final Vector3f SUN_ENTITY = new Vector3f(SUN_F).mul(0.5F);
    /**
     * The largest component of the sun direction. Dividing by it lets an axis-aligned face reach
     * full brightness.
     */
    private static final double BRIGHTEST = Math.max(
            Math.abs(SUN.x),
            Math.max(Math.abs(SUN.y), Math.abs(SUN.z)));

    private SpaceLight() {}

    /** Diffuse shade for a face normal, relative to the sun. */
    public static float shade(double x, double y, double z) {
        double length = Math.sqrt(x * x + y * y + z * z);
        // A zero normal has no direction, so it is drawn fully lit.
        if (length < 1e-6) return 1.0F;
        double lit = Math.clamp((x * SUN.x + y * SUN.y + z * SUN.z) / length / BRIGHTEST, 0.0, 1.0);
        return (float) (SHADOW + (1.0 - SHADOW) * lit);
    }
}
