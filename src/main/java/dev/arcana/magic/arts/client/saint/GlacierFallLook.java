/*
 * Animates a glacier over 44 age units: it forms at the origin for 32, then accelerates down for
 * 12 to sit above the strike point, turning to point along its dive. It also shows a forming
 * effect, a trail while falling and a growing shadow at the strike point. From age 44 the body
 * stops and the impact and shake play once. Only a lead instance, flagged by the second point,
 * drives the caster's hold and slam poses.
 */
package dev.arcana.magic.arts.client.saint;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsPoses;
import dev.arcana.magic.arts.client.ArtsShake;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Glacier Fall: a glacier forms overhead, drives down as one body, then lands. */
public final class GlacierFallLook implements ArtsLook {

    private static final int ICE = 0xBFE6FF;
    private static final int DARK = 0x0C1C2C;
    /**
     * Multiplier from the box radius (radius / 4.5) to the body's model scale.
     */
    private static final double BODY = 2.1;

    @Override
    public int passes(ArtsFrame frame) {
        return frame.charging() ? ArtsCharge.PASSES : 0;
    }

    @Override
    public void draw(int pass, VertexConsumer buffer, Matrix4f pose, ArtsFrame frame) {
        if (frame.charging()) ArtsCharge.draw(pass, buffer, pose, frame, ICE, DARK);
    }

    @Override
    public void frame(ArtsFrame frame) {
        // Only part 0 runs, and it needs two points: the strike position and a second point used
        // as a flag.
        if (frame.charging() || frame.part() != 0 || frame.e.points().size() < 2) return;
        UUID id = frame.e.id();
        Vec3 strike = frame.e.points().get(0);
        // The lead flag is the second point's x above 0.5, and it decides whether this instance
        // drives the owner's poses.
        boolean lead = frame.e.points().get(1).x > 0.5;
        double radius = frame.e.radius();
        double boxRadius = radius / 4.5;
        // For example, radius 9 gives a box radius of 2 and a scale of 4.2.
        double scale = boxRadius * BODY;
        double airTicks = 44.0;
        double now = Math.min(frame.age, airTicks);
        // At age 44 and after, each frame goes to crash, which stops the body and plays the impact
        // once.
        if (frame.age >= airTicks) {
            crash(frame, id, strike, radius);
            return;
        }
        // form runs 0 to 1 over age 0 to 32 and fall over 32 to 44. For example, age 38 gives fall
        // 0.5.
        double form = Math.clamp(now / 32.0, 0.0, 1.0);
        double fall = Math.clamp((now - 32.0) / 12.0, 0.0, 1.0);
        Vec3 originLocal = frame.e.origin();
        // The end is raised 1.35 times the scale above the strike point, so the body stops above
        // the ground instead of sinking into it.
        Vec3 endLocal = strike.add(0.0, scale * 1.35, 0.0);
        // Squaring fall makes the drop speed up. At fall 0.5 the body has covered only a quarter
        // of the path.
        Vec3 iceLocal = originLocal.add(endLocal.subtract(originLocal).scale(fall * fall));
        Vec3 diveDir = endLocal.subtract(originLocal);
        // The bobbing fades out as forming completes.
        double settle = 1.0 + 0.05 * Math.sin(now * 1.7) * (1.0 - form);
        // The base yaw is a per-seed angle, so each glacier faces its own way; the slow spin stops
        // as fall reaches 1.
        double yaw = ArtsGeometry.hash(frame.seed(), 1) * Math.PI * 2.0 + now * 0.025 * (1.0 - fall);
        // The body grows from 12% to full scale as it forms, and shrinks toward 70% with presence
        // while ending.
        double s = scale * (0.12 + 0.88 * ArtsGeometry.easeOut(form)) * settle;
        if (frame.ending) s *= 0.7 + 0.3 * frame.presence;
        Quaternionf mesh = new Quaternionf()
                .rotateY((float) yaw)
                .rotateX((float) (Math.sin(now * 0.11) * 0.07 * (1.0 - fall)))
                .rotateZ((float) (Math.cos(now * 0.09) * 0.05 * (1.0 - fall)));
        // While falling, turn the body to point along the dive.
        Quaternionf crash = ArtsPhoton.along(
                diveDir.scale(-1.0)).mul(new Quaternionf().rotateY((float) yaw));
        // The argument to smooth reaches 1 when fall is 0.625, about age 39.5, so the turn toward
        // the dive happens in the first part of the fall.
        mesh.slerp(crash, (float) ArtsGeometry.smooth(fall * 1.6));
        ArtsPhoton.follow(id, "body", "arcana:saint_glacier_body", iceLocal, mesh,
                (float) s, frame.presence);
        // Before the fall the forming effect follows the body; once falling starts, a trail
        // replaces it.
        if (fall <= 0.0) {
            ArtsPhoton.follow(id, "forming", "arcana:saint_glacier_forming", iceLocal, null,
                    (float) scale, frame.presence);
        } else {
            ArtsPhoton.trail(id, "trail", "arcana:saint_glacier_trail", iceLocal, null, (float) scale);
        }
        // The shadow widens from 0.35 to the full radius as the glacier forms, plus up to 12% more
        // during the fall, and it darkens with form too.
        double shadow = radius * (0.35 + 0.65 * ArtsGeometry.smooth(form)) * (1.0 + 0.12 * fall);
        ArtsPhoton.follow(id, "shadow", "arcana:saint_glacier_shadow", strike, null,
                (float) shadow, frame.presence * (float) (0.45 + 0.55 * form));
        // Poses run only for the lead instance with an owner: hold while forming, a single slam
        // when the fall begins, release while ending.
        if (lead && frame.owner != null) {
            if (frame.ending) {
                ArtsPoses.release(id);
            } else if (fall <= 0.0) {
                ArtsPoses.hold(frame.owner, id, "arcana:glacier_hold");
            } else if (!ArtsPhoton.played(id, "slam")) {
                ArtsPhoton.mark(id, "slam");
                ArtsPoses.release(id);
                ArtsPoses.once(frame.owner, "arcana:glacier_slam");
            }
        }
    }

    /**
     * The body is stopped and the pose released on every call, but the played check lets the
     * impact photon and shake play only once.
     */
    private static void crash(ArtsFrame frame, UUID id, Vec3 strike, double radius) {
        ArtsPhoton.stop(id, "body");
        ArtsPoses.release(id);
        if (ArtsPhoton.played(id, "impact")) return;
        ArtsPhoton.once(id, "impact", "arcana:saint_glacier_impact", strike, null, (float) (radius / 4.5));
        ArtsShake.add(strike, (float) (1.3 + radius * 0.3), radius * 8.0, 26);
    }

    @Override
    public int fade() {
        return 14;
    }
}
