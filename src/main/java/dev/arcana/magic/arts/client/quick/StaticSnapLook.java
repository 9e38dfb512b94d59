/*
 * Draws a multi-part lightning spell effect and its charging state, with the part chosen by
 * f.part(). passes reports which numbered render passes a frame needs, and draw is then called
 * once per pass and routed to one helper per part; each helper emits geometry only for the pass
 * numbers it checks, which match the numbers given to mask. tick adds vanilla electric-spark
 * particles early in parts 0, 1, 3 and 5, and frame queues a camera shake for part 5. Shapes come
 * from ArtsGeometry.hash keyed on f.seed() and a time bucket such as floor(now / 2), so the jitter
 * changes only when that bucket changes. Vectors named origin, body and camera-subtracted points
 * are in camera-relative draw space, and f.world converts back to world space for ground probes,
 * particles and the shake.
 */
package dev.arcana.magic.arts.client.quick;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Lightning visuals. Part 0/1: a bolt toward the first point (part 0 from the
 * caster's hand). Part 2: small arcs crawling over the target. Part 3: a
 * spark burst with a scorch mark. Part 4: arcs circling the target. Part 5:
 * a thunder clap, a column bolt plus a ring of ground arcs and a camera shake.
 * While charging, small sparks flicker at the caster's hand.
 */
public final class StaticSnapLook implements ArtsLook {

    /**
     * Packed 24-bit RGB colours; opacity is passed separately to each ribbon and glow call.
     */
    static final int CORE = 0xF4FDFF;
    static final int CYAN = 0x8FE8FF;
    static final int VIOLET = 0xA48CFF;
    static final int DUSK = 0x1C2140;
    static final int SCORCH = 0x16120E;

    @Override
    public int passes(ArtsFrame f) {
        // While charging, only passes 14 and 13 are requested, the two that drawCharge handles,
        // whatever the part.
        if (f.charging()) return ArtsGeometry.mask(14, 13);
        return switch (f.part()) {
            case 0, 1 -> ArtsGeometry.mask(2, 14, 13);
            case 2, 4 -> ArtsGeometry.mask(14, 13);
            case 3 -> ArtsGeometry.mask(0, 14, 13);
            // Part 5 also asks for pass 0 (scorch disc) and pass 2 (dark column outline).
            case 5 -> ArtsGeometry.mask(0, 2, 14, 13);
            // Unknown parts request no passes, so draw is never routed for them.
            default -> 0;
        };
    }

    @Override
    public void frame(ArtsFrame f) {
        // The played check comes before mark, so the shake is added once per effect id; later
        // frames of part 5 return here.
        if (f.charging() || f.part() != 5 || ArtsPhoton.played(f.e.id(), "shake")) return;
        ArtsPhoton.mark(f.e.id(), "shake");
        ArtsShake.add(f.world(f.origin), 0.3f, 14.0, 8);
    }

    @Override
    public void tick(ArtsFrame f) {
        ClientLevel world = Minecraft.getInstance().level;
        // Sparks spawn only during the first 1.5 age units and not while ending; the level is null
        // when no world is loaded.
        if (world == null || f.charging() || f.ending || f.age > 1.5) return;
        Vec3 at = switch (f.part()) {
            // The first point is already in world coordinates, so it is used as is; an empty list
            // yields null and the method returns below.
            case 0, 1 -> f.e.points().isEmpty() ? null : f.e.points().get(0);
            case 5 -> f.world(f.origin).add(0, 0.4, 0);
            case 3 -> f.world(f.origin);
            default -> null;
        };
        if (at == null) return;
        RandomSource rng = world.random;
        // Each qualifying tick adds 14 sparks for the clap and 5 otherwise; horizontal velocity is
        // Gaussian, vertical comes from nextDouble, so it is never negative.
        int n = f.part() == 5 ? 14 : 5;
        for (int i = 0; i < n; i++) {
            world.addParticle(ParticleTypes.ELECTRIC_SPARK,
                    at.x, at.y, at.z,
                    rng.nextGaussian() * 0.25, rng.nextDouble() * 0.25, rng.nextGaussian() * 0.25);
        }
    }

    @Override
    public void draw(int pass, VertexConsumer out, Matrix4f pose, ArtsFrame f) {
        // Charging takes priority over the part number.
        if (f.charging()) { drawCharge(pass, out, pose, f); return; }
        switch (f.part()) {
            case 0, 1 -> drawBolt(pass, out, pose, f);
            case 2 -> drawJolt(pass, out, pose, f);
            case 3 -> drawStrike(pass, out, pose, f);
            case 4 -> drawCharged(pass, out, pose, f);
            case 5 -> drawClap(pass, out, pose, f);
            default -> {}
        }
    }

    private void drawCharge(int pass, VertexConsumer out, Matrix4f pose, ArtsFrame f) {
        if (f.owner == null) return;
        Vec3 hand = QuickDraw.hand(f, f.owner);
        // Presence scaled by smooth(age / 2 + 0.3), so the input already starts at 0.3 when age is
        // 0; nearly invisible frames are skipped.
        double warm = f.presence * ArtsGeometry.smooth(f.age / 2.0 + 0.3);
        if (warm <= 0.01) return;
        if (pass == 14) {
            // strike is floor(now), so the three flicker bolts get new tips once per whole time
            // unit; adding k keeps the three seeds distinct.
            int strike = (int) Math.floor(f.now);
            for (int k = 0; k < 3; k++) {
                int s = f.seed() * 13 + strike * 3 + k;
                Vec3 tip = hand.add((ArtsGeometry.hash(s, 1) - 0.5) * 0.5,
                        (ArtsGeometry.hash(s, 2) - 0.5) * 0.4,
                        (ArtsGeometry.hash(s, 3) - 0.5) * 0.5);
                // Constant width 0.016; opacity falls along the bolt to half at the tip, e.g. warm
                // 1 gives 0.9 at the hand and 0.45 at t = 1.
                ArtsGeometry.ribbon(out, pose, ArtsGeometry.bolt(hand, tip, s, 4, 0.06),
                        t -> 0.016, t -> 0.9 * warm * (1.0 - 0.5 * t), CORE, 0.0, 1.0);
            }
        } else if (pass == 13) {
            ArtsGeometry.glow(out, pose, f.rotation, hand, 0.3, CYAN, 0.7 * warm);
        }
    }

    private void drawBolt(int pass, VertexConsumer out, Matrix4f pose, ArtsFrame f) {
        ArtsVisuals.Effect e = f.e;
        if (e.points().isEmpty()) return;
        // k is the fraction of the effect's duration used; clamping duration to at least 1 keeps
        // the division finite when it is zero.
        double k = f.age / Math.max(1, e.duration());
        if (k >= 1.0) return;
        // Part 0 starts at the caster's hand; part 1 starts at the origin.
        boolean grounded = f.part() == 0 && f.owner != null;
        Vec3 a = grounded ? QuickDraw.hand(f, f.owner) : f.origin;
        Vec3 b = e.points().get(0).subtract(f.camera);
        // When the target is farther than 1.2, the start moves 0.35 toward it, so the bolt begins
        // just ahead of the hand.
        if (grounded && b.subtract(a).length() > 1.2) a = a.add(b.subtract(a).normalize().scale(0.35));
        Vec3 end = b.subtract(a);
        double len = end.length();
        if (len < 0.05) return;
        // Fraction of the path over which the bolt widens from the hand, e.g. len 10 gives
        // min(0.6, 0.25) = 0.25 and len 3 hits the 0.6 cap; part 1 uses 0, so flare stays 1.
        double tTrunk = grounded ? Math.min(0.6, 2.5 / len) : 0.0;
        // Three restrikes, each dimmer than the last.
        int cast = f.age < 3.0 ? 0 : f.age < 5.0 ? 1 : 2;
        double brightness = cast == 0 ? 1.0 : cast == 1 ? 0.78 : 0.55;
        // The hash key uses floor(now * 2), so the flicker factor changes every half time unit.
        double fling = 0.7 + 0.3 * ArtsGeometry.hash(f.seed(), 50 + (int) Math.floor(f.now * 2));
        double flash = brightness * fling * (1.0 - ArtsGeometry.smooth((k - 0.3) / 0.7));
        if (flash <= 0.01) return;
        // Width multiplier, e.g. part 0 at tier 2 gives 1.0 * 1.4 = 1.4, part 1 at tier 0 gives
        // 0.75.
        double weight = (f.part() == 1 ? 0.75 : 1.0) * (1.0 + 0.2 * e.tier());
        // Adding cast changes the seed, so each restrike takes a new path.
        int seed = f.seed() * 31 + cast;
        // Segment count is len * 1.4 clamped to 5..36 and jitter is len * 0.04 clamped to
        // 0.1..0.75; len 10 gives 14 segments and 0.4 jitter.
        int segs = (int) Math.clamp(len * 1.4, 5, 36);
        List<Vec3> main = ArtsGeometry.bolt(a, b, seed, segs, Math.clamp(len * 0.04, 0.1, 0.75));
        DoubleUnaryOperator flare = t -> tTrunk <= 0 ? 1.0 : 0.15 + 0.85 * ArtsGeometry.smooth(t / tTrunk);

        switch (pass) {
            // Pass 2 lays a dark outline behind the bright layers.
            case 2 -> ArtsGeometry.ribbon(out, pose, main,
                    t -> 0.085 * weight * flare.applyAsDouble(t), t -> 0.40 * flash, DUSK, 0.0, 1.0);
            case 14 -> {
                // A wide violet layer and a thin core layer, with scroll offsets moving in
                // opposite directions as now grows.
                ArtsGeometry.ribbon(out, pose, main,
                        t -> 0.16 * weight * flare.applyAsDouble(t), t -> 0.42 * flash * flare.applyAsDouble(t), VIOLET, -f.now * 0.3, 1.0);
                ArtsGeometry.ribbon(out, pose, main,
                        t -> 0.05 * weight * flare.applyAsDouble(t), t -> flash, CORE, f.now * 0.4, 2.0);
                // Side branches, reseeded with each restrike.
                Vec3 dir = end.scale(1.0 / len);
                // Branch count comes from the restrike seed, so branches change with each
                // restrike.
                int sparks = 2 + (int) (ArtsGeometry.hash(seed, 99) * 3);
                for (int i = 0; i < sparks; i++) {
                    // Index starts at 1 and is capped at the last point, so no branch roots at the
                    // bolt's first point; with 14 segments it is 1 + floor(hash * 12).
                    Vec3 root = main.get(Math.min(main.size() - 1, 1 + (int) (ArtsGeometry.hash(seed, 100 + i) * (segs - 2))));
                    double ang = ArtsGeometry.hash(seed, 140 + i) * Math.PI * 2.0;
                    Vec3 side = ArtsGeometry.rotate(ArtsGeometry.perpendicular(dir), dir, ang);
                    // Reach grows with bolt length but never exceeds 1.6.
                    double reach = Math.min(1.6, 0.35 + ArtsGeometry.hash(seed, 160 + i) * len * 0.12);
                    // The tip goes sideways by reach and forward along the bolt by a hashed share
                    // of reach.
                    Vec3 snag = root.add(side.scale(reach)).add(dir.scale(reach * (0.4 + ArtsGeometry.hash(seed, 180 + i) * 0.5)));
                    ArtsGeometry.ribbon(out, pose, ArtsGeometry.bolt(root, snag, seed + 7 * i + 1, 4, reach * 0.18),
                            t -> 0.03 * weight * (1.0 - 0.7 * t), t -> 0.8 * flash * (1.0 - 0.8 * t), CORE, 0.0, 1.0);
                }
            }
            case 13 -> {
                // Impact glow at the target grows with tier and shrinks with later restrikes; a
                // smaller core glow marks the start.
                ArtsGeometry.glow(out, pose, f.rotation, b, (0.7 + 0.3 * e.tier()) * (0.6 + 0.4 * brightness), CYAN, 0.75 * flash);
                ArtsGeometry.glow(out, pose, f.rotation, a, 0.3, CORE, 0.55 * flash);
            }
            default -> {}
        }
    }

    // Short arcs jumping between random points around the target's body,
    // reshuffled every 1.5 time units.
    private void drawJolt(int pass, VertexConsumer out, Matrix4f pose, ArtsFrame f) {
        if (f.target == null) return;
        double k = f.age / Math.max(1, f.e.duration());
        if (k >= 1.0) return;
        // Opacity starts fading once the input (k - 0.25) / 0.75 rises.
        double life = 1.0 - ArtsGeometry.smooth((k - 0.25) / 0.75);
        // ownView() cuts intensity to a quarter.
        double view = f.ownView() ? 0.25 : 1.0;
        // Radius counts only up to 1, e.g. radius 0.5 gives 0.45 + 0.275 = 0.725.
        double weight = 0.45 + 0.55 * Math.min(1.0, f.e.radius());
        double i = life * view * weight;
        if (i <= 0.01) return;
        // Arc ring radius from the target's width, e.g. width 0.6 gives 0.33 + 0.12 = 0.45.
        double h = f.targetHeight, r = f.targetWidth * 0.55 + 0.12;
        Vec3 feet = f.body;
        if (pass == 14) {
            // Arcs take new endpoints when floor(now / 1.5) changes.
            int strike = (int) Math.floor(f.now / 1.5);
            for (int n = 0; n < 4; n++) {
                int s = f.seed() * 17 + strike * 5 + n;
                double a1 = ArtsGeometry.hash(s, 1) * Math.PI * 2.0;
                // The second end's angle and height are offsets from the first; y2 is clamped to
                // 0..h so it stays on the body.
                double a2 = a1 + (ArtsGeometry.hash(s, 2) - 0.5) * 2.4;
                double y1 = ArtsGeometry.hash(s, 3) * h;
                double y2 = Math.clamp(y1 + (ArtsGeometry.hash(s, 4) - 0.5) * h * 0.7, 0.0, h);
                Vec3 p1 = feet.add(Math.cos(a1) * r, y1, Math.sin(a1) * r);
                Vec3 p2 = feet.add(Math.cos(a2) * r, y2, Math.sin(a2) * r);
                ArtsGeometry.ribbon(out, pose, ArtsGeometry.bolt(p1, p2, s, 5, 0.1),
                        t -> 0.024, t -> 0.9 * i, CORE, 0.0, 1.0);
            }
        } else if (pass == 13) {
            // Glow centred at 0.55 of the height with that same radius.
            ArtsGeometry.glow(out, pose, f.rotation, feet.add(0, h * 0.55, 0), h * 0.55, CYAN, 0.3 * i);
        }
    }

    // A burst of short sparks spreading out from the origin, with a scorch
    // mark on the ground below when the ground is close.
    private void drawStrike(int pass, VertexConsumer out, Matrix4f pose, ArtsFrame f) {
        double k = f.age / Math.max(1, f.e.duration());
        if (k >= 1.0) return;
        Vec3 anchor = f.origin;
        if (pass == 0) {
            Vec3 below = f.world(anchor);
            // Ground is probed from 0.2 above the anchor; the disc is drawn only when ground lies
            // within 0.7 of it.
            double y = ArtsGeometry.ground(below.x, below.y + 0.2, below.z);
            if (Math.abs(y - below.y) < 0.7) {
                // Disc radius 0.45 + 0.1 per tier, a hashed rotation, and opacity 0.5 * (1 -
                // smooth(k)).
                ArtsGeometry.groundDisc(out, pose, f.camera,
                        new Vec3(below.x, y + 0.02, below.z),
                        0.45 + 0.1 * f.e.tier(),
                        ArtsGeometry.hash(f.seed(), 5) * Math.PI * 2.0,
                        SCORCH, 0.5 * (1.0 - ArtsGeometry.smooth(k)));
            }
        } else if (pass == 13) {
            // Opacity 0.9 * (1 - age/5)², e.g. age 2.5 gives 0.225, and zero from age 5.
            ArtsGeometry.glow(out, pose, f.rotation, anchor, 0.9, CYAN,
                    0.9 * Math.pow(1.0 - Math.clamp(f.age / 5.0, 0.0, 1.0), 2.0));
        } else if (pass == 14) {
            double fade = 1.0 - ArtsGeometry.smooth(f.age / 8.0);
            if (fade <= 0.01) return;
            // spread rises by easeOut and holds from age 6; each spark runs from 40% to 100% of
            // len * spread along its direction.
            double spread = ArtsGeometry.easeOut(Math.clamp(f.age / 6.0, 0.0, 1.0));
            for (int n = 0; n < 7; n++) {
                int s = f.seed() + n * 11;
                // x and z are centred by subtracting 0.5, but y is not.
                Vec3 dir = new Vec3(ArtsGeometry.hash(s, 1) - 0.5, ArtsGeometry.hash(s, 2) * 0.8,
                        ArtsGeometry.hash(s, 3) - 0.5).normalize();
                double len = 0.5 + ArtsGeometry.hash(s, 4) * 0.7;
                ArtsGeometry.ribbon(out, pose,
                        ArtsGeometry.bolt(anchor.add(dir.scale(len * spread * 0.4)),
                                anchor.add(dir.scale(len * spread)), s, 3, 0.05),
                        t -> 0.02 * (1.0 - t), t -> 0.9 * fade, CORE, 0.0, 1.0);
            }
        }
    }

    // Three arcs circling the target's middle, the middle one turning the
    // other way, their jitter reshuffled every 2 time units.
    private void drawCharged(int pass, VertexConsumer out, Matrix4f pose, ArtsFrame f) {
        if (f.target == null) return;
        // ownView() cuts intensity to a fifth.
        double i = f.presence * (f.ownView() ? 0.2 : 1.0);
        if (i <= 0.01) return;
        Vec3 mid = f.body.add(0, f.targetHeight * 0.6, 0);
        double r = f.targetWidth * 0.7 + 0.3;
        if (pass == 14) {
            int strike = (int) Math.floor(f.now / 2.0);
            int arcs = 3;
            for (int n = 0; n < arcs; n++) {
                // Arc 1 turns the opposite way; lash is its angular speed, multiplied by age
                // below.
                double dir = n == 1 ? -1 : 1;
                double lash = dir * (0.08 + 0.05 * ArtsGeometry.hash(f.seed(), n));
                double a0 = f.age * lash + ArtsGeometry.hash(f.seed(), n + 9) * Math.PI * 2.0;
                // Only the span and wobble use the strike bucket; start angle and tilt stay fixed
                // per arc.
                double span = 0.8 + ArtsGeometry.hash(f.seed() + strike, n) * 0.7;
                double vert = (ArtsGeometry.hash(f.seed(), n + 20) - 0.5) * 0.5;
                int segs = 8;
                ArrayList<Vec3> pts = new ArrayList<>(segs + 1);
                for (int s = 0; s <= segs; s++) {
                    double a = a0 + span * s / segs;
                    double wobble = (ArtsGeometry.hash(f.seed() + strike * 13 + n, s) - 0.5) * 0.1;
                    // (n - 1) * 0.18 * height stacks the arcs: arc 0 below mid, arc 1 at it, arc 2
                    // above; height 1.8 gives ±0.324.
                    pts.add(mid.add(Math.cos(a) * (r + wobble),
                            Math.sin(a) * vert * r + wobble + (n - 1) * 0.18 * f.targetHeight,
                            Math.sin(a) * (r + wobble)));
                }
                // Width is 0.006 at both ends and peaks at 0.026 at the middle.
                ArtsGeometry.ribbon(out, pose, pts,
                        t -> 0.006 + 0.02 * Math.sin(t * Math.PI), t -> 0.85 * i, CORE, 0.0, 1.0);
            }
        } else if (pass == 13) {
            ArtsGeometry.glow(out, pose, f.rotation, mid, r * 1.5, VIOLET, 0.2 * i);
        }
    }

    // Thunder clap at the target (or the origin without one).
    //   pass  0 - scorch disc on the ground.
    //   pass  2 - dark outline of the column bolt.
    //   pass 14 - the column bolt from above, plus a ring of arcs along the ground.
    //   pass 13 - flash glow at the body and a wider glow over the area.
    private void drawClap(int pass, VertexConsumer out, Matrix4f pose, ArtsFrame f) {
        double k = f.age / Math.max(1, f.e.duration());
        if (k >= 1.0) return;
        // Without a target the clap centres on the origin, with a default height of 1.6.
        Vec3 site = f.target != null ? f.body : f.origin;
        double h = f.target != null ? f.targetHeight : 1.6;
        double fade = 1.0 - ArtsGeometry.smooth((k - 0.2) / 0.8);
        // Opacity (1 - age/6)², e.g. age 3 gives 0.25.
        double flash = Math.pow(1.0 - Math.clamp(f.age / 6.0, 0.0, 1.0), 2.0);
        // Ring radius eases out to the full effect radius by age 7.
        double radius = f.e.radius() * ArtsGeometry.easeOut(Math.clamp(f.age / 7.0, 0.0, 1.0));

        Vec3 floor = f.world(site);
        if (pass == 0) {
            double y = ArtsGeometry.ground(floor.x, floor.y + 0.2, floor.z);
            ArtsGeometry.groundDisc(out, pose, f.camera,
                    new Vec3(floor.x, y + 0.02, floor.z),
                    Math.max(0.5, radius * 0.85),
                    ArtsGeometry.hash(f.seed(), 3) * Math.PI * 2.0,
                    SCORCH, 0.38 * fade);
            // Pass 0 draws only the scorch disc.
            return;
        }

        // The column appears only for the first 6 age units and only on passes 2 and 14.
        if (f.age < 6 && (pass == 2 || pass == 14)) {
            double life = 1.0 - ArtsGeometry.smooth(f.age / 6.0);
            // The column's top is offset at random; its lower end sits at the body's middle.
            Vec3 top = site.add((ArtsGeometry.hash(f.seed(), 1) - 0.5) * 1.6,
                    7.0 + ArtsGeometry.hash(f.seed(), 2) * 2.0,
                    (ArtsGeometry.hash(f.seed(), 3) - 0.5) * 1.6);
            // Its path is reseeded when floor(now / 2) changes, with 14 segments.
            List<Vec3> trunk = ArtsGeometry.bolt(top, site.add(0, h * 0.5, 0),
                    f.seed() + (int) Math.floor(f.now / 2.0), 14, 0.45);
            if (pass == 2) {
                ArtsGeometry.ribbon(out, pose, trunk,
                        t -> 0.13, t -> 0.35 * life, DUSK, 0.0, 1.0);
            } else {
                ArtsGeometry.ribbon(out, pose, trunk,
                        t -> 0.24, t -> 0.5 * life, VIOLET, 0.0, 1.0);
                ArtsGeometry.ribbon(out, pose, trunk,
                        t -> 0.075, t -> 1.0 * life, CORE, 0.0, 1.0);
            }
        }

        if (pass == 14 && fade > 0.01) {
            // Seven arcs spaced around the ring, each following the ground.
            int hubs = 7;
            int strike = (int) Math.floor(f.now / 2.0);
            for (int n = 0; n < hubs; n++) {
                // Each arc starts in its own seventh of the circle, shifted by up to half a slot,
                // and spans 0.55 to 1.0 slot; one slot is about 0.898 radians.
                double a0 = (n + ArtsGeometry.hash(f.seed(), 20 + n) * 0.5) * Math.PI * 2.0 / hubs;
                double a1 = a0 + (0.55 + ArtsGeometry.hash(f.seed(), 40 + n) * 0.45) * Math.PI * 2.0 / hubs;
                // Each arc's radius is a hashed 0.85 to 1.15 times the current ring radius.
                double ri = radius * (0.85 + ArtsGeometry.hash(f.seed(), 60 + n) * 0.3);
                ArrayList<Vec3> arc = new ArrayList<>(9);
                for (int s = 0; s <= 8; s++) {
                    double a = a0 + (a1 - a0) * s / 8.0;
                    double x = floor.x + Math.cos(a) * ri, z = floor.z + Math.sin(a) * ri;
                    // Ground is probed from 0.5 above the floor at each arc point, then lifted
                    // 0.12 plus jitter, e.g. a hash of 0.75 adds 0.045.
                    double y = ArtsGeometry.ground(x, floor.y + 0.5, z) + 0.12
                            + (ArtsGeometry.hash(f.seed() + strike * 7 + n, s) - 0.5) * 0.18;
                    // Ground probes used world coordinates; subtracting the camera moves the
                    // points into draw space.
                    arc.add(new Vec3(x - f.camera.x, y - f.camera.y, z - f.camera.z));
                }
                ArtsGeometry.ribbon(out, pose, arc,
                        t -> 0.01 + 0.035 * Math.sin(t * Math.PI),
                        t -> 0.9 * fade, CORE, f.now * 0.3, 1.0);
            }
        }

        if (pass == 13) {
            // Flash glow radius 1.6 + 1.2 * flash, so 2.8 at age 0 and 1.6 once the flash is gone.
            ArtsGeometry.glow(out, pose, f.rotation, site.add(0, h * 0.5, 0),
                    (1.6 + 1.2 * flash), CORE, 0.9 * flash);
            // The wide area glow follows the growing ring, radius * 1.2 + 0.5.
            ArtsGeometry.glow(out, pose, f.rotation, site.add(0, 0.3, 0),
                    radius * 1.2 + 0.5, VIOLET, 0.25 * fade);
        }
    }
}
