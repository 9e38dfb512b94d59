/*
 * Renders a thunder effect in four parts chosen by f.part(): a field of rising spires under clouds
 * (0), a single bolt (1), a chain of bolts along a path (2), and a storm layer (3). While the
 * effect is charging, both the pass set and the drawing go to ArtsCharge instead. The renderer
 * asks passes() for a bitmask of pass ids and then calls draw() once per pass, and each part draws
 * one layer per pass: clouds, ground discs, spire bodies, glows or bolts. frame() and tick() add
 * the one-time camera shake, sky flashes and sparks, each guarded by an ArtsPhoton key per effect
 * id. Geometry is built camera-relative by subtracting f.camera.
 */
package dev.arcana.magic.arts.client.emperor;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;
import dev.arcana.magic.arts.emperor.ThunderCathedral;
import dev.arcana.magic.fire.client.FireGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

// Thunder Cathedral: rolling storm clouds above, steel spires rising from the ground,
// lightning bolts racing between them and striking up into the clouds.
public final class ThunderCathedralLook implements ArtsLook {
    /**
     * Packed 0xRRGGBB colours; ARC and CORE are paired as the outer and inner colours of every
     * bolt and glow drawn here.
     */
    private static final int STEEL = 0x55607C;
    private static final int COPPER = 0xC27A45;
    private static final int ARC = 0x5AB0FF;
    private static final int CORE = 0xF2FBFF;
    private static final int CLOUD = 0x2C3148;
    private static final int STORM_CLOUD = 0x1A1D2C;
    private static final int CLOUD_LIT = 0x7FB4FF;
    private static final int SIGIL_DARK = 0x07101F;

    /**
     * The returned mask lists every pass this look draws in; draw() must have a branch for each
     * pass id listed, or that pass renders nothing.
     */
    @Override
    public int passes(ArtsFrame f) {
        if (f.charging()) return ArtsCharge.PASSES;
        return switch (f.part()) {
            // Pass 0 and pass 22 draw the cloud bodies and the cloud flashes. Pass 4 draws the
            // spire bodies, passes 9 and 15 draw the dark and arc-coloured ground discs, pass 13
            // draws the glows and pass 14 draws the bolts.
            case 0 -> ArtsGeometry.mask(0, 4, 9, 13, 14, 15, 22);
            case 3 -> ArtsGeometry.mask(0, 14, 22); // storm clouds, strikes, flashes
            // Parts 1 and 2 only branch on passes 14 (bolts) and 13 (glows).
            default -> ArtsGeometry.mask(14, 13);
        };
    }

    /**
     * The charging check must come before the part switch so the charge-up never reaches the part
     * renderers; unknown parts draw nothing.
     */
    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.charging()) {
            ArtsCharge.draw(pass, v, m, f, ARC, SIGIL_DARK);
            return;
        }
        switch (f.part()) {
            case 0 -> field(pass, v, m, f);
            case 1 -> bolt(pass, v, m, f);
            case 2 -> travel(pass, v, m, f);
            case 3 -> storm(pass, v, m, f);
            default -> {
            }
        }
    }

    // Per-spire rise progress with a little back-out overshoot.
    private static double rise(ArtsFrame f, int i) {
        // Ticks since this spire's staggered delay, spread over 14 ticks. For example, age 20 with
        // delay 6 gives t = 1, and backOut can exceed 1, so the overshoot is capped at 1.08;
        // before the delay the result is 0 and field() skips the spire.
        double t = (f.age - ThunderCathedral.riseDelay(f.seed(), i)) / 14.0;
        return t <= 0 ? 0 : Math.min(1.08, ArtsGeometry.backOut(t));
    }

    private void field(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        List<Vec3> bases = f.e.points();
        int n = bases.size();
        int tier = f.e.tier();
        double alpha = f.presence;
        // Eased from 0 to 1 while ending; at sink = 1, spires drop to 40% height and clouds to 40%
        // alpha.
        double sink = f.ending ? ArtsGeometry.easeIn(f.endProgress) : 0;
        // Full spire height. Clouds sit 38 above ground, so the sky strikes below aim 38 - H + 2
        // above the crown to land inside the cloud layer.
        double H = 26;
        double radius = f.e.radius();
        Vec3 world = f.world(f.origin);
        Vec3 up = new Vec3(0, 1, 0);

        switch (pass) {
            case 0, 22 -> {
                // Storm clouds over the field.
                clouds(pass, v, m, f, world, radius, n, alpha * (1 - 0.6 * sink), CLOUD, 0.0,
                        0.12 + 0.04 * tier);
            }
            case 9 -> {
                // Grows the disc from nothing to 1.08 times the effect radius over 30 ticks. Pass
                // 15 repeats this with the same centre and spin in ARC, so the pulsing arc disc
                // overlays this dark one.
                double in = ArtsGeometry.smooth(f.age / 30.0);
                Vec3 center = new Vec3(world.x, ArtsGeometry.ground(world.x, world.y + 1, world.z), world.z);
                ArtsGeometry.groundDisc(v, m, f.camera, center, radius * 1.08 * in, f.now * 0.003,
                        SIGIL_DARK, 0.38 * alpha);
            }
            case 15 -> {
                double in = ArtsGeometry.smooth(f.age / 30.0);
                Vec3 center = new Vec3(world.x, ArtsGeometry.ground(world.x, world.y + 1, world.z), world.z);
                ArtsGeometry.groundDisc(v, m, f.camera, center, radius * 1.08 * in, f.now * 0.003, ARC,
                        (0.35 + 0.1 * Math.sin(f.now * 0.15)) * alpha);
            }
            default -> {
                // Reached by passes 4, 13 and 14; the inner switch ignores any other pass, though
                // spire positions are still computed.
                for (int i = 0; i < n; i++) {
                    double r = rise(f, i);
                    if (r <= 0.01) continue;
                    Vec3 w = bases.get(i);
                    double h = H * r * (1 - 0.6 * sink);
                    // Each foot is snapped to the ground and sunk 0.3 so the spire looks planted,
                    // then made camera-relative.
                    Vec3 base = new Vec3(w.x, ArtsGeometry.ground(w.x, w.y + 1.5, w.z) - 0.3, w.z).subtract(f.camera);
                    Vec3 crown = base.add(0, h, 0);
                    // base is camera-relative, so its length is the camera distance. This drives
                    // the level of detail: crown glows grow 1.4× beyond 60, and the foot ribs are
                    // dropped at 110 or more.
                    double far = base.length();
                    switch (pass) {
                        case 4 -> spire(v, m, f, i, base, h, far, alpha);
                        case 13 -> {
                            Quaternionf cam = ArtsGeometry.camera();
                            double pulse = 0.8 + 0.2 * Math.sin(f.now * 0.31 + i * 1.7);
                            ArtsGeometry.glow(v, m, cam, crown.add(0, 2.5, 0), 4.2 * pulse * (far > 60 ? 1.4 : 1),
                                    ARC, 0.5 * alpha);
                            ArtsGeometry.glow(v, m, cam, crown.add(0, 2.5, 0), 1.4 * pulse, CORE, 0.85 * alpha);
                            // Ground corona: a bright pool where the spire meets the earth.
                            ArtsGeometry.glow(v, m, cam, base.add(0, 0.6, 0), 3.2, ARC, 0.3 * alpha * (1 - sink));
                        }
                        case 14 -> {
                            // Changes every 2 units of f.now, reseeding the crackle so its shape
                            // jumps rather than drifting.
                            int roll = (int) (f.now / 2);
                            // Tight per-spire crackle with fast on/off pulses.
                            for (int k = 0; k < 2; k++) {
                                int s = f.seed() * 31 + i * 97 + k * 13 + roll * 151;
                                // Each strand is either fully on or dimmed to 25%, giving the
                                // on/off flicker.
                                double on = ArtsGeometry.hash(s, 9) > 0.35 ? 1.0 : 0.25;
                                EmperorBolts.draw(v, m, EmperorBolts.bolt(base.add(0, 0.8, 0), crown.add(0, -1, 0), s,
                                        0.45, 1), 0.16, ARC, CORE, alpha * on * (0.55 + 0.45 * (1 - sink)));
                            }
                            // Arcs to the neighbouring spire now and then; occasional strikes up to the clouds.
                            int window = (int) Math.floor(f.now / 3.0);
                            // Falls from 1 to 0 across each 3-unit window; for example, f.now =
                            // 7.5 gives window 2 and within 0.5. Arcs fade out before the next
                            // window picks new ones.
                            double within = 1.0 - (f.now / 3.0 - window);
                            // The modulo wraps the last spire to the first, so the arcs run around
                            // a ring. The n > 1 test stops a lone spire arcing to itself, and rn >
                            // 0.5 waits until the neighbour is half risen.
                            Vec3 next = bases.get((i + 1) % n);
                            double rn = rise(f, (i + 1) % n);
                            // The chance grows with tier; tier 2 gives 0.38 per spire per window.
                            if (n > 1 && rn > 0.5 && ArtsGeometry.hash(f.seed() + i * 17, window) < 0.28 + 0.05 * tier) {
                                Vec3 other = new Vec3(next.x, ArtsGeometry.ground(next.x, next.y + 1.5, next.z) - 0.3
                                        + H * rn * (1 - 0.6 * sink), next.z).subtract(f.camera);
                                EmperorBolts.draw(v, m,
                                        EmperorBolts.bolt(crown, other, f.seed() + i * 17 + window * 7, 1.3, 2), 0.3,
                                        ARC, CORE, alpha * within);
                            }
                            // An independent 16% chance per spire per window, whether or not a
                            // neighbour arc fired.
                            if (ArtsGeometry.hash(f.seed() + i * 23 + 5, window) < 0.16) {
                                // The strike target is jittered within ±4 blocks horizontally.
                                Vec3 sky = crown.add((ArtsGeometry.hash(i, window) - 0.5) * 8,
                                        38.0 - H + 2.0, (ArtsGeometry.hash(i + 9, window) - 0.5) * 8);
                                EmperorBolts.draw(v, m,
                                        EmperorBolts.bolt(crown.add(0, 4, 0), sky, f.seed() + i * 29 + window * 5,
                                                1.1, 1), 0.26, ARC, CORE, alpha * within);
                            }
                        }
                        default -> {
                        }
                    }
                }
            }
        }
    }

    // A spire: tapered steel shaft with ribs at its foot, copper bands along it, and a spindle
    // crown with four side fins.
    private static void spire(VertexConsumer v, Matrix4f m, ArtsFrame f, int i, Vec3 base, double h, double far,
            double alpha) {
        Vec3 worldBase = f.world(base);
        // Both colours are shaded at one point two blocks above the foot, so the whole spire
        // shares one tint.
        int steel = ArtsGeometry.shade(STEEL, worldBase.add(0, 2, 0));
        int copper = ArtsGeometry.shade(COPPER, worldBase.add(0, 2, 0));
        // Tapered shaft: flared at the foot, narrowing toward the crown.
        ArrayList<Vec3> spine = new ArrayList<>(9);
        // Nine evenly spaced points from the foot (t = 0) to the crown (t = 1).
        for (int k = 0; k <= 8; k++) {
            double t = k / 8.0;
            spine.add(base.add(0, h * t, 0));
        }
        // The radius flares from 1.2 at the foot to 0.78 at t = 0.06, then narrows linearly to
        // 0.30 at the top.
        ArtsGeometry.tube(v, m, spine, 10,
                t -> t < 0.06 ? 1.2 - t / 0.06 * 0.42 : 0.78 - 0.48 * t,
                t -> alpha, steel, f.now * 0.01, 3.0);
        // Darker inner layer of the shaft.
        ArtsGeometry.tube(v, m, spine, 8,
                t -> (t < 0.06 ? 1.2 - t / 0.06 * 0.42 : 0.78 - 0.48 * t) * 0.9,
                t -> alpha, ArtsGeometry.mix(steel, 0x1C2130, 0.35), 0, 3.0);
        if (far < 110) {
            // Tapering ribs buttressing the foot, only drawn up close.
            for (int k = 0; k < 4; k++) {
                // Quarter turns, each jittered by up to 0.6 rad per spire and rib so the
                // buttresses differ between spires.
                double a = k * Math.PI / 2 + ArtsGeometry.hash(f.seed() + i, k) * 0.6;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                // Four control points run from 2.8 out, just below the foot, up to 0.45 out at 47%
                // height, resampled to 10 points.
                List<Vec3> rib = ArtsGeometry.curve(List.of(
                        base.add(out.scale(2.8)).add(0, -0.3, 0),
                        base.add(out.scale(1.7)).add(0, h * 0.15, 0),
                        base.add(out.scale(0.85)).add(0, h * 0.33, 0),
                        base.add(out.scale(0.45)).add(0, h * 0.47, 0)), 10);
                ArtsGeometry.tube(v, m, rib, 6, t -> 0.3 - 0.16 * t, t -> alpha, steel, 0, 1.0);
            }
        }
        for (double at : new double[]{0.27, 0.52, 0.77}) {
            // The band radius is the shaft radius at that height plus 0.14, so the band sits proud
            // of the shaft; at 0.52 it is 0.78 - 0.2496 + 0.14 ≈ 0.67.
            double r = 0.78 - 0.48 * at + 0.14;
            ArtsGeometry.band(v, m, base.add(0, h * at, 0), new Vec3(0, 1, 0), r, 0.5, 12,
                    copper, alpha, 0, 1.0, 0);
        }
        // Spindle crown: central needle + side fins.
        Vec3 crown = base.add(0, h, 0);
        // The needle runs from 0.4 below to 4.6 above the crown, which places the crown glows at
        // +2.5 near its middle.
        ArtsGeometry.spindle(v, m, crown.add(0, -0.4, 0), crown.add(0, 4.6, 0), 0.42, 0.25, 5, 0, steel, alpha);
        for (int k = 0; k < 4; k++) {
            // Offset by π/4 from the rib directions, so the fins point between the ribs.
            double a = k * Math.PI / 2 + Math.PI / 4 + ArtsGeometry.hash(f.seed() + i, k + 7) * 0.4;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            ArtsGeometry.spindle(v, m, crown.add(0, -0.6, 0), crown.add(out.scale(1.7)).add(0, 2.2, 0),
                    0.26, 0.3, 4, 0, steel, alpha);
        }
    }

    // A slowly turning ring of cloud puffs above the field; in the flash pass, random clouds
    // light up from within.
    private static void clouds(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 world, double radius,
                               int pillars, double alpha, int rgb, double lower, double flashes) {
        // More spires give more puffs; for example, 5 spires give 26.
        int count = 16 + pillars * 2;
        double in = ArtsGeometry.smooth(f.age / 40.0);
        // lower drops the whole ring; the storm passes 7, putting its clouds 31 above ground,
        // which is the height its bolts use.
        double H = 38.0 - lower;
        double groundY = ArtsGeometry.ground(world.x, world.y + 1, world.z);
        int window = (int) Math.floor(f.now / 4.0);
        double within = 1.0 - (f.now / 4.0 - window);
        for (int k = 0; k < count; k++) {
            double spin = f.now * 0.0022 * (1 + ArtsGeometry.hash(f.seed() + 3, k) * 0.6);
            // A step near the golden angle scatters puffs around the circle without lining them
            // up.
            double ang = k * 2.39996 + spin;
            // The square root of the hash spreads puffs evenly by area instead of bunching them at
            // the centre, from 0.15 up to 1.13 times the radius.
            double dist = radius * (0.15 + 0.98 * Math.sqrt(ArtsGeometry.hash(f.seed() + 5, k)));
            double y = groundY + H + (ArtsGeometry.hash(f.seed() + 7, k) - 0.5) * 5;
            Vec3 at = new Vec3(world.x + Math.cos(ang) * dist, y, world.z + Math.sin(ang) * dist).subtract(f.camera);
            double s = (0.6 + 0.4 * in) * (1 + 0.15 * Math.sin(f.now * 0.02 + k));
            Vec3 scale = new Vec3(5 + 4 * ArtsGeometry.hash(f.seed() + 11, k),
                    2.2 + 1.6 * ArtsGeometry.hash(f.seed() + 13, k),
                    5 + 4 * ArtsGeometry.hash(f.seed() + 17, k)).scale(s);
            // Pass 0 draws the cloud bodies. Any other pass draws only flashes, for puffs whose
            // hash in the current 4-unit window falls below the flashes threshold.
            if (pass == 0) {
                FireGeometry.ellipsoid(v, m, at, scale, f.now * 0.05 + k,
                        (float) (0.62 * alpha * in), rgb, 5, 10, 0.14);
            } else if (ArtsGeometry.hash(f.seed() + k * 7, window) < flashes) {
                // Lit from within, fading over the flash window.
                FireGeometry.ellipsoid(v, m, at, scale.scale(0.8), f.now * 0.05 + k,
                        (float) (0.55 * alpha * within), CLOUD_LIT, 4, 8, 0.1);
            }
        }
    }

    private void storm(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Vec3 world = f.world(f.origin);
        double alpha = f.presence;
        // Up to five cloud-to-cloud bolts per 2-unit window, each skipped when its hash exceeds
        // 0.55.
        if (pass == 14) {
            int window = (int) Math.floor(f.now / 2.0);
            double groundY = ArtsGeometry.ground(world.x, world.y + 1, world.z);
            for (int k = 0; k < 5; k++) {
                if (ArtsGeometry.hash(f.seed() + k * 41, window) > 0.55) continue;
                double a1 = ArtsGeometry.hash(f.seed() + k, window) * Math.PI * 2;
                // The end angle is 0.6 to 1.8 rad past the start, so each bolt spans part of the
                // ring.
                double a2 = a1 + 0.6 + ArtsGeometry.hash(f.seed() + k + 3, window) * 1.2;
                double d1 = f.e.radius() * Math.sqrt(ArtsGeometry.hash(k, window));
                double d2 = f.e.radius() * Math.sqrt(ArtsGeometry.hash(k + 5, window));
                // The same height as the storm cloud layer drawn with lower = 7.
                double y = groundY + 38.0 - 7;
                Vec3 a = new Vec3(world.x + Math.cos(a1) * d1, y, world.z + Math.sin(a1) * d1).subtract(f.camera);
                Vec3 b = new Vec3(world.x + Math.cos(a2) * d2, y + (ArtsGeometry.hash(k, window + 1) - 0.5) * 3,
                        world.z + Math.sin(a2) * d2).subtract(f.camera);
                EmperorBolts.draw(v, m, EmperorBolts.bolt(a, b, f.seed() + k * 13 + window * 17, 1.6, 2),
                        0.35, ARC, CORE, alpha * 0.8);
            }
        } else {
            // The storm layer is 10% wider, darker and 7 lower than the field clouds, with a 0.4
            // chance per puff per window to flash.
            clouds(pass, v, m, f, world, f.e.radius() * 1.1, f.e.points().size(), alpha * 0.9,
                    STORM_CLOUD, 7.0, 0.4);
        }
    }

    private void bolt(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        List<Vec3> pts = f.e.points();
        // Point 0 is the bolt's origin and point 1 its impact; with fewer than two points nothing
        // is drawn.
        if (pts.size() < 2) return;
        Vec3 from = pts.get(0).subtract(f.camera), to = pts.get(1).subtract(f.camera);
        double flick = EmperorBolts.flicker(f.age, 10);
        double crater = f.e.radius();
        if (pass == 14) {
            // The bolt thickens with crater size; a radius of 3 gives 0.41.
            EmperorBolts.draw(v, m, EmperorBolts.bolt(from, to, f.seed(), 1.4, 3),
                    0.20 + 0.07 * crater, ARC, CORE, flick);
        } else if (pass == 13) {
            Quaternionf cam = ArtsGeometry.camera();
            // Falls from 1 at age 0 to 0 at age 14 along a 1.5 power; at age 7 this is 0.5^1.5 ≈
            // 0.35.
            double fade = Math.pow(Math.max(0, 1 - f.age / 14.0), 1.5);
            ArtsGeometry.glow(v, m, cam, to, crater * 2.6, ARC, 0.7 * fade);
            ArtsGeometry.glow(v, m, cam, to, crater * 1.1, CORE, 0.95 * flick);
            ArtsGeometry.glow(v, m, cam, from, 2.4, ARC, 0.5 * flick);
        }
    }

    // A chain of bolts along the travel path, with glows at both ends.
    private void travel(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        List<Vec3> pts = f.e.points();
        if (pts.size() < 2) return;
        double flick = EmperorBolts.flicker(f.age, 14);
        if (pass == 14) {
            // One bolt per consecutive pair of points, seeded by index so each segment has its own
            // shape.
            for (int k = 0; k + 1 < pts.size(); k++)
                EmperorBolts.draw(v, m, EmperorBolts.bolt(pts.get(k).subtract(f.camera),
                        pts.get(k + 1).subtract(f.camera), f.seed() + k * 19, 0.9, 1), 0.3, ARC, CORE, flick);
        } else if (pass == 13) {
            Quaternionf cam = ArtsGeometry.camera();
            ArtsGeometry.glow(v, m, cam, pts.getFirst().subtract(f.camera), 3.0, ARC, 0.7 * flick);
            ArtsGeometry.glow(v, m, cam, pts.getLast().subtract(f.camera), 3.4, ARC, 0.8 * flick);
            ArtsGeometry.glow(v, m, cam, pts.getLast().subtract(f.camera), 1.2, CORE, flick);
        }
    }

    /**
     * Called every frame, so one-time effects are guarded by ArtsPhoton keys that are marked
     * before they run.
     */
    @Override
    public void frame(ArtsFrame f) {
        if (f.charging()) return;
        // The bolt lands on the first frame of the bolt part: shake scaled by crater size.
        if (f.part() == 1 && !ArtsPhoton.played(f.e.id(), "shake")) {
            ArtsPhoton.mark(f.e.id(), "shake");
            List<Vec3> pts = f.e.points();
            // The key is already marked, so with fewer than two points the shake is never retried.
            if (pts.size() < 2) return;
            double crater = f.e.radius();
            // Strength and range grow with crater size; a radius of 3 gives strength 1.16 and
            // range 37.
            ArtsShake.add(pts.get(1), (float) (0.5 + crater * 0.22), 16 + crater * 7, 9);
            ClientLevel level = Minecraft.getInstance().level;
            // Only craters of radius 3 or more flash the sky.
            if (level != null && crater >= 3) level.setSkyFlashTime(2);
        }
    }

    @Override
    public void tick(ArtsFrame f) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || f.charging()) return;
        // Storm: occasional sky flash.
        if (f.part() == 3 && !f.ending && level.random.nextInt(7) == 0) level.setSkyFlashTime(2);
        // Discharge burst on impact: electric spark fan at the crater, once per effect.
        if (f.part() == 1 && !ArtsPhoton.played(f.e.id(), "sparks") && f.e.points().size() > 1) {
            ArtsPhoton.mark(f.e.id(), "sparks");
            Vec3 at = f.e.points().get(1);
            // The int cast truncates; a radius of 2.5 gives 20 sparks.
            int count = 10 + (int) (f.e.radius() * 4);
            for (int k = 0; k < count; k++) {
                RandomSource r = level.random;
                // Sparks spawn 0.3 above the impact, with horizontal speed within ±0.45 and
                // vertical speed from 0 to 0.7 upward.
                level.addParticle(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 0.3, at.z,
                        (r.nextDouble() - 0.5) * 0.9, r.nextDouble() * 0.7, (r.nextDouble() - 0.5) * 0.9);
            }
        }
    }

    @Override
    public int fade() {
        return 30;
    }
}
