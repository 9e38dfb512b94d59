/*
 * Renders sin effects for entities that the arts renderer passes in. frame spawns one followed
 * particle effect per call, and draw adds two glowing shells, but only for pride and sloth. Both
 * use a per-effect Anchor cache that only frame writes; draw just reads it, so draw shows nothing
 * for an id that has no anchor stored. The cache eases power toward the first point's x value,
 * keeps the last position and yaw while an effect ends or has no target, and empties when the
 * dimension changes.
 */
package dev.arcana.magic.sins.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.sins.Sin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Sin presentation: a followed particle effect per sin plus a glowing shell for pride and sloth. */
public final class SinLook implements ArtsLook {
    private record Anchor(Vec3 body, double power, double yaw, double seen) {}
    /**
     * Keyed by effect id; each anchor call drops entries not seen for more than 100 units of
     * f.now.
     */
    private final Map<UUID, Anchor> anchors = new HashMap<>();
    private ResourceLocation dimension;

    private Anchor anchor(ArtsFrame f) {
        // Stored positions mean nothing in another dimension, so a change clears every anchor.
        if (!f.e.dimension().equals(dimension)) { dimension = f.e.dimension(); anchors.clear(); }
        anchors.entrySet().removeIf(e -> f.now - e.getValue().seen > 100);
        Anchor old = anchors.get(f.e.id());
        // The target power keeps the old value while ending, is 0.5 when there are no points, and
        // otherwise is the first point's x.
        double wanted = f.ending && old != null ? old.power : f.e.points().isEmpty() ? 0.5 : f.e.points().getFirst().x;
        // Eases fully over 8 units of f.now: after 4 units, going from 0.2 toward 1.0 gives 0.6.
        double power = old == null ? wanted : old.power + (wanted - old.power) * Math.clamp((f.now - old.seen) / 8.0, 0, 1);
        // Stored in world space by adding the camera; draw subtracts the camera again for the
        // current frame.
        Vec3 body = f.body.add(f.camera);
        double yaw = f.target instanceof LivingEntity living ? Math.toRadians(-Mth.rotLerp(f.partial, living.yBodyRotO, living.yBodyRot)) : 0;
        // Freezes position and yaw while ending or without a target, so the effect stays where it
        // was.
        if (old != null && (f.ending || f.target == null)) { body = old.body; yaw = old.yaw; }
        Anchor next = new Anchor(body, power, yaw, f.now);
        anchors.put(f.e.id(), next);
        return next;
    }

    /**
     * Parts 0 to 6 index Sin directly, and parts 7 and up count as GREED, although frame gives
     * parts 7 and 8 their own effect names.
     */
    private static Sin sin(ArtsFrame f) { return f.part() < 7 ? Sin.values()[f.part()] : Sin.GREED; }

    /** Multiplier driven by the exit progress. */
    private static double exit(ArtsFrame f) { return f.ending ? 1 - ArtsGeometry.smooth(f.endProgress) : 1; }

    /** Offsets in body-local space, rotated by the yaw and added to the body position. */
    private static Vec3 local(Vec3 body, double yaw, double x, double y, double z) {
        return body.add(x * Math.cos(yaw) + z * Math.sin(yaw), y, z * Math.cos(yaw) - x * Math.sin(yaw));
    }

    @Override public int fade() { return 28; }
    @Override public int passes(ArtsFrame f) {
        // Shell passes are requested only for pride and sloth, matching the only sins that draw
        // handles.
        return f.part() < 7 && (sin(f) == Sin.PRIDE || sin(f) == Sin.SLOTH) ? ArtsGeometry.mask(22) : 0;
    }

    @Override public void frame(ArtsFrame f) {
        Anchor a = anchor(f);
        double end = exit(f);
        // The viewer's own effect is dimmed to a tenth.
        double first = f.ownView() ? .1 : 1;
        String fx = f.part() == 7 ? "sin_midas" : f.part() == 8 ? "sin_devour" : "sin_" + sin(f).name().toLowerCase(Locale.ROOT);
        // Extra parts, lust and greed run at full strength; the other sins scale from 0.2 to 1
        // with power.
        double strength = f.part() >= 7 ? 1.0 : sin(f) == Sin.LUST || sin(f) == Sin.GREED ? 1 : .2 + a.power * .8;
        // Extra parts fade out over 24 units of age, as a one-off burst.
        double pulse = f.part() >= 7 ? 1 - ArtsGeometry.smooth(f.age / 24.0) : 1;
        ArtsPhoton.followSeeded(f.e.id(), "sin", "arcana:" + fx, a.body, new Quaternionf().rotationY((float) a.yaw),
                (float) ((.7 + a.power * .4) * (.35 + .65 * end)), (float) (f.presence * first * strength * pulse), f.seed());
    }

    @Override public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.part() >= 7) return;
        Anchor a = anchors.get(f.e.id());
        if (a == null) return;
        double end = exit(f), alpha = f.presence * (f.ownView() ? .05 : 1) * (.3 + a.power * .7);
        if (alpha < .002 || end < .002) return;
        Sin sin = sin(f);
        if (sin != Sin.PRIDE && sin != Sin.SLOTH) return;
        Vec3 body = a.body.subtract(f.camera);
        // Pride's core sits higher and behind the body, and sloth's sits lower and in front, both
        // rotated by the stored yaw.
        Vec3 core = sin == Sin.PRIDE ? local(body, a.yaw, 0, 1.55, -.38) : local(body, a.yaw, 0, 1.02, .55);
        double radius = (sin == Sin.PRIDE ? .12 + a.power * .19 : .025 + a.power * .13) * end;
        int color = sin == Sin.PRIDE ? 0xffe5a3 : 0xd9beec;
        double drift = f.now * .004 + f.seed() * .01;
        // The inner shell ripples with the drift; the outer shell is 1.25 times larger, fainter,
        // and drifts the opposite way at 0.7 speed.
        ArtsGeometry.shell(v, m, core, radius, 9, 13, color, alpha * .12, drift, 1, 0, 1, 0, Math.PI,
                (u, t) -> .6 + .4 * Math.sin(u * 8 + t * 4 + drift));
        ArtsGeometry.shell(v, m, core, radius * 1.25, 9, 13, color, alpha * .045, -drift * .7, 1, 0, 1, 0, Math.PI, null);
    }
}
