package dev.arcana.magic.arts.client;

import dev.arcana.magic.arts.ArtsVisuals;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * One frame of one effect: the tick state resolved to camera-relative render positions, everything
 * a look needs to draw it.
 */
public final class ArtsFrame {

    /** The effect being drawn. During an outro this is the art's own effect, not the dismissal. */
    public ArtsVisuals.Effect e;
    /** The effect in place when the art began ending, or null. */
    public ArtsVisuals.Effect source;

    /** Ticks since the art was cast, with the frame partial folded in. */
    public double age;
    /** Presence multiplier. 0..1 from a gentle ease-in after the effect arrives, times the end fade once it is over. */
    public float presence;
    /**
     * True during the outro; flight then stays at the origin and endProgress is meaningful.
     */
    public boolean ending;
    /** 0..1 through the outro, 1 once it is complete. */
    public double endProgress;
    /** Ticks since the outro began. */
    public double endAge;

    /** Camera-relative origin of the effect. */
    public Vec3 origin;
    /** Camera-relative position of the target, or the origin when there is none. */
    public Vec3 body;
    /** Camera-relative position of the caster, or the origin when it is not found. */
    public Vec3 caster;
    /**
     * Camera position in world space, used to turn relative points back into absolute ones.
     */
    public Vec3 camera;
    /** Live target entity, or null. */
    public Entity target;
    /**
     * Live caster entity, or null when it is not resolved.
     */
    public Entity owner;
    /**
     * Defaults match a player's box and are used when there is no target.
     */
    public double targetHeight = 1.8;
    public double targetWidth = 0.6;

    /** Distance from the camera. Arts are drawn far to near within a pass. */
    public double distance;
    /** The camera rotation for this frame. */
    public Quaternionf rotation;
    /** The frame's partial tick. */
    public float partial;
    /** Time including the frame partial, so every motion within one frame agrees. */
    public double now;

    /**
     * These delegate to e, so during an outro they report the art's own effect rather than the
     * dismissal.
     */
    public int seed() { return e.seed(); }
    public int style() { return e.style(); }
    public int part() { return e.part(); }
    public int phase() { return e.phase(); }
    public boolean charging() { return e.phase() == 0; }

    /** Where a launched effect is now, gravity resolved to this frame's time. */
    public Vec3 flight() {
        if (ending) return origin; // an ending effect stays at its origin
        double t = age;
        // Gravity is read from the negated y of the first point; with no points the path is a
        // straight line.
        double g = e.points().isEmpty() ? 0 : -e.points().get(0).y;
        // Uses t times t plus 1, so the drop reads as per-tick steps. Example: with g 0.08 at t 3,
        // the drop is 0.5 times 0.08 times 12, which is 0.48.
        return origin.add(e.vector().scale(t)).add(0, -0.5 * g * t * (t + 1), 0);
    }

    /** Absolute position of a camera-relative point. */
    public Vec3 world(Vec3 relative) {
        return relative.add(camera);
    }

    /** Whether this is the target looking at their own effect in first person. */
    public boolean ownView() {
        Minecraft mc = Minecraft.getInstance();
        // Reference comparison: true only when the target entity is itself the camera, in first
        // person.
        return target != null && target == mc.getCameraEntity()
                && mc.options.getCameraType().isFirstPerson();
    }
}
