/*
 * Renders a sling-stone spell through its phases: a glow at the caster's hand while charging, a
 * flying stone in part 0, a one-time impact in parts 1 and 2, and a ring of stars over the target
 * in part 3. passes returns a mask of the render passes to run for the current frame, and draw
 * emits geometry only for those passes. frame runs the ArtsPhoton effects, each keyed by the
 * effect's id plus a name.
 */
package dev.arcana.magic.arts.client.quick;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Stone shot: {@code 0} flying stone (with trail), {@code 1}/{@code 2}
 *  impact (part {@code 2} also shakes the camera), {@code 3} daze
 *  (stars orbiting above the target's head). */
public final class SlingstoneLook implements ArtsLook {
    /**
     * Six-digit hex colors. Grit tints the charging glow, the stone shades alternate across
     * spindles, and the star colors serve the daze.
     */
    static final int GRIT = 0x8C8070;
    static final int STONE_DARK = 0xA39888;
    static final int STONE_LIGHT = 0xCFC4B4;
    static final int STAR = 0xFFF2B0;
    static final int STAR_CORE = 0xFFFFFF;

    @Override
    public int passes(ArtsFrame frame) {
        // While charging, pass 13 is all that is needed, because the hand glow is the only thing
        // draw emits then. Parts 1 and 2 return 0, so they draw no geometry and rely only on
        // effects.
        if (frame.charging()) return ArtsGeometry.mask(13);
        return switch (frame.part()) {
            case 0 -> ArtsGeometry.mask(11);
            // Pass 14 carries the star crosses and pass 13 their core glows.
            case 3 -> ArtsGeometry.mask(14, 13);
            default -> 0;
        };
    }

    @Override
    public void frame(ArtsFrame frame) {
        if (frame.charging()) return;
        UUID id = frame.e.id();
        switch (frame.part()) {
            case 0 -> {
                // The negated y of the first point is the drop per tick, and it is 0 when there
                // are no points. With a vector y of 0.5, a dropGrade of 0.05 and an age of 9, the
                // flow's y becomes 0.5 - 0.05*10 = 0.
                double dropGrade = frame.e.points().isEmpty() ? 0 : -frame.e.points().get(0).y;
                Vec3 flow = frame.e.vector().subtract(0, dropGrade * (frame.age + 1.0), 0);
                // Near the apex the flow can shrink to almost nothing, so the raw vector stands in
                // to give along() a usable direction.
                if (flow.lengthSqr() < 1.0e-6) flow = frame.e.vector();
                Vec3 head = frame.flight();
                Vec3 worldHead = frame.world(head);
                float size = frame.e.tier() >= 2 ? 1.0F : 0.55F;
                float emit = (float) QuickDraw.nearFade(head, 1.0, 2.0);
                ArtsPhoton.follow(id, "stone", "arcana:saint_stone_bullet", worldHead,
                        ArtsPhoton.along(flow), size, frame.presence * emit);
                // The trail is hidden from the owner in first person until the stone's local
                // position is more than 4 from the local origin.
                if (!QuickDraw.firstPerson(frame.owner) || head.length() > 4) {
                    ArtsPhoton.trail(id, "wake", "arcana:saint_stone_trail", worldHead,
                            ArtsPhoton.along(flow), size * 0.4F);
                }
            }
            case 1, 2 -> {
                // frame runs again on every tick of parts 1 and 2, so this check fires the impact
                // only once per id.
                if (ArtsPhoton.played(id, "impact")) return;
                Vec3 pos = frame.world(frame.origin);
                float radius = (float) frame.e.radius();
                ArtsPhoton.once(id, "impact", "arcana:saint_stone_impact", pos, null,
                        Math.clamp(radius / (frame.part() == 2 ? 2.0F : 1.0F), 0.55F, 1.6F));
                if (frame.part() == 2) ArtsShake.add(pos, 0.45F, radius * 4.0F, 8);
            }
            default -> {
            }
        }
    }

    @Override
    public void draw(int pass, VertexConsumer buffer, Matrix4f pose, ArtsFrame frame) {
        if (frame.charging()) {
            // The hand position needs the owner.
            if (frame.owner == null || pass != 13) return;
            Vec3 hand = QuickDraw.hand(frame, frame.owner);
            ArtsGeometry.glow(buffer, pose, frame.rotation, hand,
                    QuickDraw.firstPerson(frame.owner) ? 0.18 : 0.28, GRIT,
                    0.5 * frame.presence * ArtsGeometry.smooth(frame.age / 3.0 + 0.2));
            return;
        }
        // drawDaze filters passes itself, because it uses both 13 and 14.
        if (frame.part() == 3) drawDaze(pass, buffer, pose, frame);
        else if (frame.part() == 0 && pass == 11) drawStone(buffer, pose, frame);
    }

    /** A tumbling stone: three seeded spindles spinning around a seeded axis. */
    private void drawStone(VertexConsumer buffer, Matrix4f pose, ArtsFrame frame) {
        Vec3 head = frame.flight();
        double alpha = frame.presence * QuickDraw.nearFade(head, 1.2, 2.0);
        if (alpha <= 0.01) return;
        double size = frame.e.tier() >= 2 ? 0.62 : 0.32;
        // Each seed gets its own spin rate on top of the base 0.35.
        double spin = frame.age * (0.35 + 0.2 * ArtsGeometry.hash(frame.seed(), 1));
        Vec3 axis = new Vec3(
                ArtsGeometry.hash(frame.seed(), 2) - 0.5,
                ArtsGeometry.hash(frame.seed(), 3) - 0.5,
                ArtsGeometry.hash(frame.seed(), 4) - 0.5).normalize();
        for (int i = 0; i < 3; i++) {
            // Each spindle starts on its own unit axis (x, then y, then z) and gets seeded nudges.
            // Normalizing keeps the three crossing at differing angles.
            Vec3 dir = new Vec3(i == 0 ? 1 : 0, i == 1 ? 1 : 0, i == 2 ? 1 : 0)
                    .add(ArtsGeometry.hash(frame.seed(), 10 + i) * 0.4,
                            ArtsGeometry.hash(frame.seed(), 20 + i) * 0.4,
                            ArtsGeometry.hash(frame.seed(), 30 + i) * 0.4).normalize();
            dir = ArtsGeometry.rotate(dir, axis, spin);
            double len = size * (0.75 + 0.35 * ArtsGeometry.hash(frame.seed(), 40 + i));
            // Each spindle spans len on both sides of the head, and only the middle one uses the
            // light shade.
            ArtsGeometry.spindle(buffer, pose, head.subtract(dir.scale(len)), head.add(dir.scale(len)),
                    size * (0.85 + 0.2 * ArtsGeometry.hash(frame.seed(), 50 + i)), 0.5, 5, spin * 0.5 + i,
                    i == 1 ? STONE_LIGHT : STONE_DARK, alpha);
        }
    }

    /** Four stars orbiting above the target's head, fading out over the second
     *  half of the duration; hidden from the target's own view. */
    private void drawDaze(int pass, VertexConsumer buffer, Matrix4f pose, ArtsFrame frame) {
        if (frame.target == null) return;
        // Math.max keeps a zero duration from being used as the divisor.
        double progress = frame.age / Math.max(1, frame.e.duration());
        if (progress >= 1.0) return;
        double alpha = (1.0 - ArtsGeometry.smooth((progress - 0.5) / 0.5))
                * (frame.ownView() ? 0 : 1);
        if (alpha <= 0.01) return;
        // The ring sits 0.25 above the target's height and reaches 0.25 beyond half its width.
        Vec3 head = frame.body.add(0, frame.targetHeight + 0.25, 0);
        double ring = frame.targetWidth * 0.5 + 0.25;
        for (int i = 0; i < 4; i++) {
            // The stars start a quarter turn apart, each shifted by a seeded phase and orbiting at
            // a seeded speed.
            double angle = frame.age * (0.32 + 0.1 * ArtsGeometry.hash(frame.seed(), i))
                    + i * Math.PI / 2 + ArtsGeometry.hash(frame.seed(), 10 + i);
            Vec3 p = head.add(Math.cos(angle) * ring,
                    Math.sin(angle * 1.7 + i) * 0.08,
                    Math.sin(angle) * ring);
            double z = 0.07 + 0.03 * ArtsGeometry.hash(frame.seed(), 20 + i);
            // On pass 14 each star is two thin ribbons crossing at p: one horizontal, turning at
            // twice the orbit angle, and one vertical.
            if (pass == 14) {
                double tilt = angle * 2;
                Vec3 arm = new Vec3(Math.cos(tilt), 0, Math.sin(tilt)).scale(z);
                ArtsGeometry.ribbon(buffer, pose, List.of(p.subtract(arm), p.add(arm)),
                        t -> 0.02, t -> alpha, STAR, 0, 1);
                ArtsGeometry.ribbon(buffer, pose, List.of(p.subtract(0, z, 0), p.add(0, z, 0)),
                        t -> 0.02, t -> alpha, STAR, 0, 1);
            } else if (pass == 13) {
                ArtsGeometry.glow(buffer, pose, frame.rotation, p, 0.16, STAR_CORE, 0.7 * alpha);
            }
        }
    }
}
