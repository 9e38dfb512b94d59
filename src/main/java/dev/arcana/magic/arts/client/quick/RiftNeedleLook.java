package dev.arcana.magic.arts.client.quick;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The rift-needle look, covering four visual parts:
 * <ul>
 *   <li>PROJECTILE (part 0) — a void needle with a wobbling trail, a lilac core, a blinking
 *       glow with trailing ghost glows, and a spinning spindle at the head.</li>
 *   <li>SLIT (part 1) — a vertical, camera-facing slit that opens and closes again over the
 *       part's duration, with a burst of reverse-portal particles when it appears.</li>
 *   <li>STITCHES (part 2) — short slanted stitches ringing the target's feet.</li>
 *   <li>RIFT (part 3) — a dark disc with swirling arcs and a lilac rim around the target, a
 *       one-time screen shake once it starts closing, and a fading flare after it has shut.</li>
 * </ul>
 * While charging, a violet glow sits at the caster's hand. Everything is built from the
 * shared {@code ArtsGeometry} primitives.
 */
public final class RiftNeedleLook implements ArtsLook {

    /**
     * Colours are 0xRRGGBB values passed to the geometry helpers. Alpha is always supplied
     * separately.
     */
    static final int VOID = 0x9B6BFF, DEEP = 0x1E0B38, LILAC = 0xF0E6FF;
    static final int SEAM = 0x2A1048;

    /**
     * The pass ids in each mask must match the pass cases handled in draw. A pass left out of the
     * mask is never drawn, even if a case exists for it.
     */
    @Override
    public int passes(ArtsFrame f) {
        if (f.charging()) return ArtsGeometry.mask(13); // the glow at the hand
        return switch (f.part()) {
            case 0 -> ArtsGeometry.mask(2, 20, 14, 13);
            case 1 -> ArtsGeometry.mask(2, 14, 13);
            case 2 -> ArtsGeometry.mask(14, 13);
            case 3 -> ArtsGeometry.mask(0, 2, 14, 13);
            default -> 0;
        };
    }

    /**
     * The shake is keyed on the effect id, so it fires only once per effect, however many frames
     * pass the age test.
     */
    @Override
    public void frame(ArtsFrame f) {
        // THE SNAP: one shake when the rift starts closing, fired only once per effect.
        if (!f.charging() && f.part() == 3 && f.age >= RIFT_LIFE
                && !ArtsPhoton.played(f.e.id(), "snap")) {
            // The mark is set before the shake, so the played check stops any later frame from
            // adding it again.
            ArtsPhoton.mark(f.e.id(), "snap");
            ArtsShake.add(f.world(f.origin), 0.25f, 10.0, 6);
        }
    }

    @Override
    public void tick(ArtsFrame f) {
        // There is no level outside a world, so the burst is skipped then.
        ClientLevel world = Minecraft.getInstance().level;
        // a short burst of reverse-portal particles as the slit appears
        if (world == null || f.charging() || f.part() != 1 || f.age > 1.5) return;
        Vec3 c = f.world(f.origin);
        RandomSource r = world.random;
        for (int i = 0; i < 6; i++) {
            world.addParticle(ParticleTypes.REVERSE_PORTAL, c.x, c.y, c.z,
                    r.nextGaussian() * 0.08, r.nextGaussian() * 0.08, r.nextGaussian() * 0.08);
        }
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.charging()) {
            drawCharge(pass, v, m, f);
            return;
        }
        switch (f.part()) {
            case 0 -> drawNeedle(pass, v, m, f);
            case 1 -> drawSlit(pass, v, m, f);
            case 2 -> drawStitches(pass, v, m, f);
            case 3 -> drawRift(pass, v, m, f);
            default -> {
            }
        }
    }

    // ------------------------------------------------------------------ charge

    /**
     * A violet glow at the caster's hand, smaller in first person.
     */
    private void drawCharge(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (pass != 13 || f.owner == null) return;
        Vec3 hand = QuickDraw.hand(f, f.owner);
        boolean eye = QuickDraw.firstPerson(f.owner);
        ArtsGeometry.glow(v, m, f.rotation, hand, eye ? 0.16 : 0.26, VOID, 0.5 * f.presence);
    }

    // ------------------------------------------------------------ PROJECTILE

    private void drawNeedle(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // The head direction comes from the velocity. A near-zero speed has no direction, and
        // dividing by it would blow up the vector.
        Vec3 vel = f.e.vector();
        double speed = vel.length();
        if (speed < 1e-4) return;
        Vec3 dir = vel.scale(1.0 / speed);
        Vec3 head = f.flight();
        double a = f.presence * QuickDraw.nearFade(head, 1.5, 2.0);
        if (a <= 0.01) return;

        // brightness sawtooth: brightest at the start of each unit of age, fading towards its end
        double tw = f.age - Math.floor(f.age);
        double beat = 0.55 + 0.45 * (1.0 - tw);

        switch (pass) {
            case 2 -> { // dark seam trail behind the needle
                // The trail never exceeds the distance flown so far, capped at 24. For example,
                // speed 2 at age 3 gives 8.
                double length = Math.min(speed * (f.age + 1.0), 24.0);
                if (length < 0.5) return;
                Vec3 side = ArtsGeometry.perpendicular(dir);
                // the trail follows the straight flight path back from the head, with a slight wobble
                ArrayList<Vec3> knit = new ArrayList<>();
                int n = 12;
                for (int i = 0; i <= n; i++) {
                    double t = i / (double) n; // 0 at the head, 1 at the trail's end
                    // The hash key changes only every 2 units of now, so the wobble holds still
                    // and then jumps. The sin factor is zero at both ends, so the head and the
                    // tail end stay on the flight line.
                    double wob = (ArtsGeometry.hash(f.seed() + (int) Math.floor(f.now / 2.0), i) - 0.5)
                            * 0.12 * Math.sin(t * Math.PI);
                    knit.add(head.subtract(dir.scale(0.7 + length * t)).add(side.scale(wob)));
                }
                ArtsGeometry.ribbon(v, m, knit, t -> 0.12 * (1 - t), t -> 0.6 * a * (1 - t), SEAM, 0, 1);
            }
            case 14 -> { // violet haze around the trail and the lilac core
                // This repeats pass 2's length and wobble exactly. A change to one should be made
                // in both.
                double length = Math.min(speed * (f.age + 1.0), 24.0);
                if (length < 0.5) return;
                Vec3 side = ArtsGeometry.perpendicular(dir);
                ArrayList<Vec3> core = new ArrayList<>();
                int n = 12;
                for (int i = 0; i <= n; i++) {
                    double t = i / (double) n;
                    double wob = (ArtsGeometry.hash(f.seed() + (int) Math.floor(f.now / 2.0), i) - 0.5)
                            * 0.12 * Math.sin(t * Math.PI);
                    core.add(head.subtract(dir.scale(0.7 + length * t)).add(side.scale(wob)));
                }
                // The squared falloff makes the haze fade faster than the core. The negative
                // offset scrolls it along the trail.
                ArtsGeometry.ribbon(v, m, core, t -> 0.26 * (1 - t), t -> 0.55 * a * (1 - t) * (1 - t), VOID,
                        -f.now * 0.5, 2.0);
                ArtsGeometry.ribbon(v, m, core, t -> 0.05 * (1 - t), t -> 0.9 * a * (1 - t), LILAC, 0, 1);
            }
            case 13 -> { // the void body glow
                ArtsGeometry.glow(v, m, f.rotation, head, 0.9, VOID, 0.8 * a * beat);
                // a faint trailing glow so a fast shot doesn't read as a point teleporting
                for (int i = 1; i <= 3; i++) {
                    // The ghosts sit 8, 16 and 24 behind the head, each dimmer by 1/i.
                    Vec3 tail = head.subtract(dir.scale(8.0 * i));
                    double tailLen = 8.0 * i;
                    // Stop at the first ghost that would lie beyond the distance flown, so no glow
                    // appears behind the launch point.
                    if (tailLen > speed * (f.age + 1.0)) break;
                    ArtsGeometry.glow(v, m, f.rotation, tail, 0.55, LILAC, 0.45 * a / i);
                }
            }
            case 20 -> { // the needle itself
                ArtsGeometry.spindle(v, m, head.subtract(dir.scale(1.0)), head.add(dir.scale(0.3)),
                        0.09, 0.35, 5, f.now * 0.4, LILAC, 0.95 * a * beat);
            }
            default -> {
            }
        }
    }

    // ------------------------------------------------------------------ SLIT

    /**
     * The vertical void slit: opens and closes again over the part's duration. Its frame is
     * camera-facing, built from the origin-to-eye direction.
     */
    private void drawSlit(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Taking the max with 1 avoids division by zero for a zero duration. Once k reaches 1 the
        // part draws nothing.
        double k = f.age / Math.max(1, f.e.duration());
        if (k >= 1) return;
        // For example, k 0.25 gives open about 0.71, and k 0.5 gives open 1.
        double open = Math.sin(Math.clamp(k, 0, 1) * Math.PI); // 0→1→0
        Vec3 at = f.origin;
        // For example, tier 2 gives a height of 1.5.
        double len = 0.9 + 0.3 * f.e.tier(); // a higher tier opens a taller slit
        double half = 0.22 * open;
        // The origin is used as a direction relative to the view. At the view point itself it has
        // no direction, so a fixed axis is used.
        Vec3 toCam = at.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : at.normalize();
        Vec3 right = new Vec3(0, 1, 0).cross(toCam);
        // The cross product with straight up is zero when toCam is vertical, so the x axis is used
        // in that case.
        right = right.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : right.normalize();
        // the slit's two lips
        ArrayList<Vec3> upper = new ArrayList<>(), lower = new ArrayList<>();
        int n = 10;
        for (int i = 0; i <= n; i++) {
            double t = i / (double) n;
            double y = (t - 0.5) * len;
            // The lips meet at both ends of the slit and are widest at its middle.
            double lip = Math.sin(t * Math.PI) * half;
            upper.add(at.add(0, y, 0).add(right.scale(-lip)));
            lower.add(at.add(0, y, 0).add(right.scale(lip)));
        }
        if (pass == 2) {
            // the dark core, filling the gap between the lips along the midline
            ArrayList<Vec3> midline = new ArrayList<>();
            for (int i = 0; i <= n; i++) midline.add(ArtsGeometry.lerp(upper.get(i), lower.get(i), 0.5));
            // The width stays just inside the lip gap, so the dark core doesn't cover the
            // lip-lines.
            ArtsGeometry.ribbon(v, m, midline, t -> Math.sin(t * Math.PI) * half * 0.9, t -> 0.8 * open, DEEP, 0, 1);
        } else if (pass == 14) {
            // the lilac lip-lines
            ArtsGeometry.ribbon(v, m, upper, t -> 0.03, t -> 0.9 * open, LILAC, 0, 1);
            ArtsGeometry.ribbon(v, m, lower, t -> 0.03, t -> 0.9 * open, LILAC, 0, 1);
        } else if (pass == 13) {
            ArtsGeometry.glow(v, m, f.rotation, at, 0.9 * open + 0.2, VOID, 0.6 * open);
        }
    }

    // --------------------------------------------------------------- STITCHES

    /**
     * Eight short slanted stitches slowly turning in a ring around the target's feet, plus a
     * faint glow beneath them. Dimmed in the target's own view.
     */
    private void drawStitches(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.target == null) return;
        double k = f.age / Math.max(1, f.e.duration());
        if (k >= 1) return;
        // fades in over the first ticks and out over the last quarter of the duration
        double alpha = ArtsGeometry.smooth(f.age / 4.0) * (1.0 - ArtsGeometry.smooth((k - 0.75) / 0.25))
                * (f.ownView() ? 0.4 : 1.0);
        if (alpha <= 0.01) return;
        double slow = f.age * 0.02; // the ring turns slowly

        Vec3 ankles = f.body.add(0, 0.08, 0);
        double span = f.targetWidth * 0.5 + 0.35;
        int n = 8; // stitches in the ring
        if (pass == 14) {
            for (int i = 0; i < n; i++) {
                // i * PI / (n / 2) spaces the stitches 360/n degrees apart, which is 45 degrees
                // for 8. The hash adds up to 0.3 rad of jitter.
                double ang = slow + i * Math.PI / (n / 2.0) + ArtsGeometry.hash(f.seed(), i) * 0.3;
                // lift lies within plus or minus 0.4 rad. It tilts each stitch from the tangent
                // towards the outward direction.
                double lift = (ArtsGeometry.hash(f.seed(), 10 + i) - 0.5) * 0.8;
                Vec3 a = ankles.add(Math.cos(ang) * span, 0, Math.sin(ang) * span);
                Vec3 tangent = new Vec3(-Math.sin(ang), 0, Math.cos(ang));
                Vec3 outward = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                // Each stitch has half-length 0.16, so it spans 0.32 centred on the ring point.
                Vec3 thread = tangent.scale(Math.cos(lift)).add(outward.scale(Math.sin(lift))).scale(0.16);
                // one stitch: a tiny ribbon slanted between the tangent and the outward direction
                ArtsGeometry.ribbon(v, m, List.of(a.subtract(thread), a.add(thread)),
                        t -> 0.02, t -> alpha, VOID, 0, 1);
            }
            // Pass 14 draws only stitches, so it ends here.
            return;
        }
        if (pass == 13) {
            ArtsGeometry.glow(v, m, f.rotation, ankles, span * 1.6, VOID, 0.18 * alpha);
        }
    }

    // ------------------------------------------------------------------- RIFT

    /** Age at which the rift starts closing. */
    private static final double RIFT_LIFE = 20.0;

    /**
     * The rift around the target (or the origin without one): a dark disc, swirling arcs
     * drawn in from the effect radius, and a breathing lilac rim. After it has closed, a lilac
     * flare fades out.
     */
    private void drawRift(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double life = RIFT_LIFE;
        double k = f.age / Math.max(1, f.e.duration());
        if (k >= 1) return;
        // opens over the first ticks, closes after RIFT_LIFE
        double open = f.age < life ? ArtsGeometry.smooth(f.age / 4.0) : 1.0 - ArtsGeometry.smooth((f.age - life) / 5.0);
        // Once closed, only the flare is drawn. Its alpha reaches 0 at age RIFT_LIFE + 11, which
        // is 31.
        if (open <= 0.01 && f.age >= life) {
            // the fading flare once the rift has shut
            if (pass == 13) {
                ArtsGeometry.glow(v, m, f.rotation, f.target != null ? f.body.add(0, f.targetHeight * 0.5, 0) : f.origin, 1.4, LILAC,
                        0.8 * Math.max(0, 1.0 - (f.age - life - 5) / 6.0));
            }
            return;
        }
        // This must pick the same centre as the flare above, so the flare sits where the rift was.
        Vec3 center = f.target != null ? f.body.add(0, f.targetHeight * 0.5, 0) : f.origin;

        double reach = 0.55 * open;
        switch (pass) {
            case 2, 14 -> {
                // arcs spiralling in from the effect radius to the rim
                for (int i = 0; i < 5; i++) {
                    int seed = f.seed() + 19 * i;
                    double base = ArtsGeometry.hash(seed, 1) * Math.PI * 2 + f.now * (0.15 + 0.08 * ArtsGeometry.hash(seed, 2));
                    // Each arc starts between 60% and 100% of the effect radius.
                    double farReach = f.e.radius() * (0.6 + 0.4 * ArtsGeometry.hash(seed, 3));
                    ArrayList<Vec3> arc = new ArrayList<>();
                    int steps = 9;
                    for (int s = 0; s <= steps; s++) {
                        double p = s / (double) steps;
                        // At p 0 the arc point is at farReach, and at p 1 it is on the rim at
                        // reach. The alpha rises with t, so the arcs brighten towards the rim.
                        double rr = reach + (farReach - reach) * (1 - p); // ends at the rim
                        double a = base + p * 2.4;
                        // The vertical scatter shrinks to zero at the rim, so the arcs land flat
                        // on the ring.
                        arc.add(center.add(Math.cos(a) * rr, (ArtsGeometry.hash(seed, 4) - 0.5) * (1 - p) * 1.2, Math.sin(a) * rr));
                    }
                    if (pass == 2) {
                        ArtsGeometry.ribbon(v, m, arc, t -> 0.04, t -> 0.4 * open * t, SEAM, 0, 1);
                    } else {
                        ArtsGeometry.ribbon(v, m, arc, t -> 0.03, t -> 0.8 * open * t, VOID, f.now * 0.3, 1);
                    }
                }
                if (pass == 14) { // the rim, breathing
                    ArrayList<Vec3> ring = new ArrayList<>();
                    for (int s = 0; s <= 24; s++) {
                        double a = Math.PI * 2 * s / 24 + f.now * 0.25;
                        ring.add(center.add(Math.cos(a) * reach, Math.sin(a * 2 + f.now * 0.1) * 0.05, Math.sin(a) * reach));
                    }
                    ArtsGeometry.ribbon(v, m, ring, t -> 0.05, t -> 0.9 * open, LILAC, 0, 1);
                }
            }
            case 13 -> ArtsGeometry.glow(v, m, f.rotation, center, reach * 3, VOID, 0.4 * open);
            // The disc normal points from the centre back toward the view origin, so the disc
            // faces the camera.
            case 0 -> ArtsGeometry.disc(v, m, center, center.normalize().scale(-1), reach, f.now * 0.2, DEEP, 0.85 * open);
            default -> {
            }
        }
    }

}
