/*
 * Draws the Devourer's client-side dust, jets, rocks and shells and emits block-dust particles and
 * camera shake, choosing the work by the frame's part number. `draw` sends parts 0, 1, 2, 3 and 5
 * to `wake`, `funnel`, `erupt`, `slam` and `crumble`, and `tick` sends parts 0, 2, 3 and 4 to the
 * particle and shake code. The wake reads the worm's neck, heading and joints and measures each
 * against the terrain height from `top`, so the effects scale with how near the surface the body
 * runs, through `heave`. The cast parts animate from the frame's age, duration, radius and seed,
 * with hashed per-element seeds keeping each ring, jet or rock the same from frame to frame.
 */
package dev.arcana.magic.cosmos.devourer.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;
import dev.arcana.magic.cosmos.devourer.RegolithDevourer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The Devourer's visuals: dust rings, jets, rocks and shells drawn against the
 * terrain around the worm and its casts, plus block dust and camera shake
 * emitted while they tick.
 */
public final class DevourerLook implements ArtsLook {

    /* ══════════════════════════════════════════  palette + helpers  ═════ */

    static final int DUST = 0xB9B6AE, DARK_DUST = 0x77746E, PALE_DUST = 0xD8D4CA;

    /**
     * Depth in blocks that sets where `heave` fades: the top fade reaches zero at this depth and
     * is half done at half of it.
     */
    static final double FELT = 12.0;

    /**
     * Motion-blocking surface height of the column (x, z) — the ground the worm
     * rides. Returns NaN when there is no level or the column's chunk isn't loaded.
     */
    static double top(double x, double z) {
        // NaN is the sentinel every caller tests with `Double.isNaN` before using the height.
        ClientLevel lvl = Minecraft.getInstance().level;
        if (lvl == null) return Double.NaN;
        // Flooring before the shift keeps negative coordinates in the right block and chunk; `>>
        // 4` turns block coordinates into chunk coordinates.
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        if (!lvl.hasChunk(ix >> 4, iz >> 4)) return Double.NaN;
        return lvl.getHeight(Heightmap.Types.MOTION_BLOCKING, ix, iz);
    }

    /** How strongly the ground heaves for a body {@code depth} blocks under the
     *  surface: full near the surface, fading out towards twelve blocks deep
     *  and gone four blocks above ground. */
    static double heave(double depth) {
        // The deep fade's argument reaches 1 at depth -4 ((4 - 1) / 3 = 1), so above that height
        // the result is cut straight to zero.
        if (depth < -4.0) return 0;
        // Argument is 0 at depth 12 and 1 at depth 6 ((12 - 6) / 6), so bodies deeper than six
        // blocks lose strength.
        double topFade = ArtsGeometry.smooth((FELT - depth) / (FELT * 0.5));
        // Argument is 0 at depth -1 and 1 at depth -4, so a body rising more than a block above
        // ground fades out.
        double deepFade = 1 - ArtsGeometry.smooth((-depth - 1) / (FELT * 0.25));
        return topFade * deepFade;
    }

    /* ─────────────────────────────────────────────  per-part passes ──── */

    @Override
    public int passes(ArtsFrame f) {
        // Part 4 still gets its shake from `tick`; it just has no geometry passes.
        if (f.part() == 4) return 0; // the quake part draws nothing
        return ArtsGeometry.mask(0);
    }

    @Override public int fade() {
        return 20;
    }

    @Override
    public void draw(int pass, VertexConsumer buf, Matrix4f pose, ArtsFrame f) {
        // The pass number is not used; each part draws all of its layers in one call, and parts 4
        // and unknown parts draw nothing.
        switch (f.part()) {
            case 0 -> wake(buf, pose, f);
            case 1 -> funnel(buf, pose, f);
            case 2 -> erupt(buf, pose, f);
            case 3 -> slam(buf, pose, f);
            case 5 -> crumble(buf, pose, f);
            default -> {
            }
        }
    }

    /* ─────────────────────────────────────  part 0: the wake ── */

    private void wake(VertexConsumer b, Matrix4f arts, ArtsFrame f) {
        // Only a living `RegolithDevourer` target gets a wake; any other target type draws
        // nothing.
        if (!(f.target instanceof RegolithDevourer worm) || worm.isDeadOrDying())
            return;
        Vec3 neck = worm.neck(f.partial);
        Vec3 h = worm.heading(f.partial);
        // Speed over the last tick: the argument is 0 at 0.08 blocks per tick and 1 at 0.43, so a
        // resting worm throws no dust.
        double motion = ArtsGeometry.smooth(
                (worm.position().subtract(worm.xo, worm.yo, worm.zo).length() - 0.08) / 0.35);
        // Strength comes from the ground just ahead of the head: a burrower
        // just under the surface throws dust, one far below or above it doesn't.
        Vec3 ahead = neck.add(h.scale(4.0));
        double gAhead = top(ahead.x, ahead.z);
        // The wake stops here when the ground ahead is unknown, because the plow layer below also
        // depends on `gAhead`.
        if (Double.isNaN(gAhead)) return;
        double push = heave(gAhead - neck.y) * motion * f.presence;
        Vec3 flat = new Vec3(h.x, 0, h.z);
        // A near-vertical heading has no usable horizontal part, so +z is taken to keep `right`
        // and the ring offsets defined.
        flat = flat.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : flat.normalize();
        // Horizontal direction at a right angle to `flat`, used to sway rings sideways and throw
        // plow waves to either side.
        Vec3 right = new Vec3(-flat.z, 0, flat.x);
        double t = f.now;
        // (1) dust rings heaved up on the surface just ahead of the head.
        if (push > 0.01) {
            // Points taken from the worm are world coordinates, so they are shifted by `f.camera`
            // before drawing; the same shifted point feeds `f.world` for shading.
            Vec3 mouth = new Vec3(ahead.x, gAhead, ahead.z).add(flat.scale(1.5)).subtract(f.camera);
            int dust = ArtsGeometry.shade(DUST, f.world(mouth));
            for (int i = 0; i < 3; i++) {
                // Each ring gets its own speed and phase offset so the three do not pulse
                // together; the middle ring is dark and their spin direction alternates.
                double phase = t * (0.09 + i * 0.03) + i * 2.1;
                double ringR = (3.4 + i * 1.1 + 0.5 * Math.sin(phase)) * (0.7 + 0.3 * push);
                double ringH = (1.1 + 0.7 * Math.sin(phase * 1.3 + i)) * push * (1.4 - i * 0.3);
                ArtsGeometry.band(b, arts, mouth.add(right.scale(0.4 * Math.sin(phase * 0.7))),
                        new Vec3(0, 1, 0), ringR, ringH, 22,
                        i == 1 ? ArtsGeometry.shade(DARK_DUST, f.world(mouth)) : dust,
                        (0.42 - i * 0.10) * push, t * 0.02 * (i % 2 == 0 ? 1 : -1), 1.5, 0);
            }
            // A low mound sunk slightly below the surface.
            ArtsGeometry.shell(b, arts, mouth.add(0, -0.6, 0),
                    3.2 * (0.8 + 0.2 * push), 5, 14, dust, 0.3 * push,
                    t * 0.015, 1, 0, 1, 0, Math.PI / 2, null);
        }

        // (2) smaller dust rings over the columns of the first body joints,
        // rising while those joints run just under the surface.
        Vec3[] pts = worm.drawnJoints(f.partial);
        if (pts != null) {
            // Joint 0 is skipped because the head already has the rings above, and at most 13
            // joints are used; strength falls by `1 - k/15`, from about 0.93 at k = 1 to about
            // 0.13 at k = 13.
            for (int k = 1; k < Math.min(14, pts.length); k++) {
                Vec3 p = pts[k];
                double g = top(p.x, p.z);
                if (Double.isNaN(g)) continue;
                // Each joint is measured against the ground of its own column, so rings appear
                // only over the parts of the body that run shallow.
                double sk = heave(g - p.y) * motion * f.presence * (1 - k / 15.0);
                if (sk <= 0.02) continue;
                Vec3 c = new Vec3(p.x, g, p.z).subtract(f.camera);
                double wob = Math.sin(t * 0.11 + k * 1.7);
                ArtsGeometry.band(b, arts, c, new Vec3(0, 1, 0),
                        (2.2 + 0.4 * wob) * (1 - k / 30.0), (0.5 + 0.3 * wob) * sk * 1.6, 16,
                        ArtsGeometry.shade(k % 2 == 0 ? DUST : DARK_DUST, f.world(c)),
                        0.30 * sk, t * 0.01 + k, 1, 0);
            }
        }

        // (3) dust streaming down from joints that ride above the ground.
        if (pts != null) for (int k = 0; k < pts.length - 1; k++) {
            Vec3 p = pts[k];
            double g = top(p.x, p.z);
            if (Double.isNaN(g)) continue;
            double above = p.y - g;
            if (above < 1.5 || above > 26) continue;
            double amt = (1 - ArtsGeometry.smooth((above - 14) / 12.0)) * f.presence;
            for (int j = 0; j < 2; j++) {
                // The seed depends only on joint index and gust number, so each gust keeps the
                // same angle and width from frame to frame.
                int s = k * 31 + j * 7 + 5;
                double ang = ArtsGeometry.hash(s, 1) * Math.PI * 2;
                double rad = 2.4 * (1 - k / 24.0);
                Vec3 from = p.add(Math.cos(ang) * rad, -0.6, Math.sin(ang) * rad)
                        .subtract(f.camera);
                // The gust falls by `above - 0.6` from a start 0.6 below the joint, so its last
                // point lands exactly at ground height `g`.
                double drop = above - 0.6;
                ArrayList<Vec3> gust = new ArrayList<>(6);
                double lag = Math.sin(t * 0.2 + s);
                for (int q = 0; q <= 5; q++) {
                    double tt = q / 5.0;
                    // Outward drift grows with the square of `tt`, so the gust falls straight at
                    // first and bends out near the ground, with a small time-driven sway along x.
                    gust.add(from.add(Math.cos(ang) * tt * tt * 1.2 + lag * 0.2 * tt,
                            -tt * drop, Math.sin(ang) * tt * tt * 1.2));
                }
                double wob = 0.5 + 0.5 * ArtsGeometry.hash(s, 2);
                ArtsGeometry.tube(b, arts, gust, 5,
                        tt -> (0.25 + 0.55 * tt) * wob,
                        tt -> 0.42 * amt * (1 - tt * 0.7),
                        ArtsGeometry.shade(DUST, f.world(from)), -t * (0.08 + 0.05 * wob), 1);
            }
        }

        // (4) the plow: bow waves of dust thrown aside while the head moves
        // along close to the surface.
        double plow = ArtsGeometry.smooth((3 - (gAhead - neck.y)) / 2.0)
                * (1 - ArtsGeometry.smooth((-(gAhead - neck.y) - 2) / 3.0)) * motion * f.presence;
        if (plow > 0.02) {
            Vec3 bow = new Vec3(ahead.x, gAhead, ahead.z).add(flat.scale(2.0)).subtract(f.camera);
            for (int side = -1; side <= 1; side += 2) for (int i = 0; i < 6; i++) {
                // The two sides use separate seed ranges so their puffs do not mirror each other.
                int s = (side > 0 ? 1000 : 2000) + i * 37;
                double life = 9 + 6 * ArtsGeometry.hash(s, 1);
                // `a` cycles from 0 to 1 over a hashed life of 9 to 15 ticks, with a hashed offset
                // so the six puffs on each side restart at different times.
                double a = ((t + ArtsGeometry.hash(s, 2) * life) % life) / life;
                // Puffs start behind the bow point, one every 1.4 blocks, and slide another 2
                // blocks back as they age.
                Vec3 at = bow.subtract(flat.scale(i * 1.4 + a * 2.0))
                        .add(right.scale(side * (2.6 + i * 0.3)));
                double out = 0.5 + 0.5 * ArtsGeometry.hash(s, 3);
                Vec3 axis = right.scale(side * out).add(0, 1, 0).add(flat.scale(-0.25)).normalize();
                double reach = (2.2 + 2.5 * ArtsGeometry.hash(s, 4)) * ArtsGeometry.easeOut(Math.min(1.0, a * 2.5))
                        * plow;
                ArrayList<Vec3> pl = new ArrayList<>(6);
                for (int q = 0; q <= 5; q++) {
                    double tt = q / 5.0;
                    pl.add(at.add(axis.scale(tt * reach)).add(right.scale(side * tt * tt * reach * 0.5))
                            .add(0, -tt * tt * reach * 0.3 * a, 0));
                }
                // The fade begins halfway through each puff's cycle (argument 0 at a = 0.55, 1 at
                // a = 1).
                double fade = 0.5 * plow * (1 - ArtsGeometry.smooth((a - 0.55) / 0.45));
                ArtsGeometry.tube(b, arts, pl, 6, tt -> (0.35 + 0.9 * tt) * (1 + a * 0.6),
                        tt -> fade * (1 - tt * 0.5), ArtsGeometry.shade(PALE_DUST, f.world(at)), -t * 0.05, 1);
            }
        }
    }
    @Override
    public void tick(ArtsFrame f) {
        ClientLevel lvl = Minecraft.getInstance().level;
        // Nothing is spawned or shaken while the game is paused or there is no level; `grit` and
        // `wakeTick` rely on this check.
        if (lvl == null || Minecraft.getInstance().isPaused()) return;
        switch (f.part()) {
            case 0 -> wakeTick(f);
            case 2 -> {
                if (f.age < 3) grit(f.world(f.origin), f.e.radius(), 18, 0.55);
            }
            case 3 -> {
                if (f.age < 2) grit(f.world(f.origin), f.e.radius(), 10, 0.35);
            }
            case 4 -> {
                // The played/mark pair keyed by the effect id and "quake" makes the shake get
                // added only once per cast instead of every tick.
                if (!ArtsPhoton.played(f.e.id(), "quake")) {
                    ArtsPhoton.mark(f.e.id(), "quake");
                    // Magnitude grows with radius and is capped: radius 50 gives 0.8 + 1.0 = 1.8,
                    // and any radius from 70 up gives 2.2.
                    ArtsShake.add(f.world(f.origin), (float) Math.min(2.2, 0.8 + f.e.radius() * 0.02),
                            f.e.radius(), f.e.duration());
                }
            }
            default -> {
            }
        }
    }

    private void wakeTick(ArtsFrame f) {
        if (!(f.target instanceof RegolithDevourer worm) || worm.isDeadOrDying()) return;
        ClientLevel lvl = Minecraft.getInstance().level;
        // Partial tick 1 uses the worm's current tick position, since particles are spawned once
        // per tick rather than per frame.
        Vec3 neck = worm.neck(1f);
        Vec3 h = worm.heading(1f);
        Vec3 ahead = neck.add(h.scale(4.0));
        double g = top(ahead.x, ahead.z);
        double speed = worm.position().subtract(worm.xo, worm.yo, worm.zo).length();
        // Unlike the drawn wake, there is no smooth fade here: below 0.15 blocks per tick, or over
        // unknown ground, no particles or shake are produced.
        if (Double.isNaN(g) || speed < 0.15) return;
        double push = heave(g - neck.y);
        if (push <= 0.05) return;
        RandomSource r = lvl.random;
        // Grains of the surface block kicked up around the point ahead of the head.
        BlockState surf = lvl.getBlockState(BlockPos.containing(ahead.x, g - 1, ahead.z));
        if (!surf.isAir()) {
            BlockParticleOption dust = new BlockParticleOption(ParticleTypes.BLOCK, surf);
            // Particle count grows with push: push 1 gives 5 grains per tick, push 0.3 gives 2.
            for (int i = 0; i < 1 + (int) (push * 4); i++)
                lvl.addParticle(dust,
                        ahead.x + r.nextGaussian() * 2.5, g + 0.1, ahead.z + r.nextGaussian() * 2.5,
                        r.nextGaussian() * 0.15, 0.25 + r.nextDouble() * 0.35 * push,
                        r.nextGaussian() * 0.15);
        }
        // The shake is refreshed only every eighth game tick, not every tick the worm moves.
        if (lvl.getGameTime() % 8 == 0)
            ArtsShake.add(new Vec3(ahead.x, g, ahead.z), (float) (0.35 + 0.6 * push), 34, 12);
    }

    /** Block dust thrown up and outward from the ground within
     *  {@code radius} of a point. */
    private static void grit(Vec3 at, double radius, int n, double lift) {
        ClientLevel lvl = Minecraft.getInstance().level;
        RandomSource r = lvl.random;
        BlockState surf = lvl.getBlockState(BlockPos.containing(at.x, at.y - 0.5, at.z));
        // Fall back to the block one lower when the first sample is air.
        if (surf.isAir())
            surf = lvl.getBlockState(BlockPos.containing(at.x, at.y - 1.5, at.z));
        if (surf.isAir()) return;
        BlockParticleOption dust = new BlockParticleOption(ParticleTypes.BLOCK, surf);
        for (int i = 0; i < n; i++) {
            // The radius is taken uniformly rather than by area, so grains bunch toward the
            // centre; each flies outward along its own angle.
            double ang = r.nextDouble() * Math.PI * 2, rad = r.nextDouble() * radius;
            lvl.addParticle(dust, at.x + Math.cos(ang) * rad, at.y + 0.2, at.z + Math.sin(ang) * rad,
                    Math.cos(ang) * 0.3, lift + r.nextDouble() * lift,
                    Math.sin(ang) * 0.3);
        }
    }

    /* ─────────────────────────────────────  part 1: the vent ──── */

    private void funnel(VertexConsumer b, Matrix4f arts, ArtsFrame f) {
        // Duration is clamped to at least 1 so the age fraction `k` never divides by zero.
        double dur = Math.max(1, f.e.duration());
        double k = f.age / dur;
        if (k >= 1) return;
        double radius = Math.max(3, f.e.radius());
        Vec3 c = f.origin;
        // Opens over the first 6 ticks and closes over the last 12% of the duration (argument 0 at
        // k = 0.88, 1 at k = 1).
        double open = ArtsGeometry.smooth(f.age / 6.0) * (1 - ArtsGeometry.smooth((k - 0.88) / 0.12)) * f.presence;
        int dust = ArtsGeometry.shade(DUST, f.world(c));
        int dark = ArtsGeometry.shade(DARK_DUST, f.world(c));
        // Rings that shrink and sink toward the centre of the vent.
        for (int i = 0; i < 6; i++) {
            int s = f.seed() + i * 97;
            double rate = 0.028 + 0.02 * ArtsGeometry.hash(s, 1);
            // Each ring's phase runs 0 to 1 and wraps, so the ring is reborn at the rim after
            // reaching the middle.
            double ph = (f.age * rate + ArtsGeometry.hash(s, 2)) % 1.0;
            // Radius goes from 1.05 times the vent radius at phase 0 down to 0.10 times at phase
            // 1.
            double rr = radius * (1.05 - ph * 0.95);
            // Sinking deepens with the square of the phase and with the vent's age; the age
            // factor's argument reaches 1 at k = 0.625.
            double sink = -ph * ph * 3.2 * ArtsGeometry.smooth(k * 1.6);
            double fade = 0.38 * open * ArtsGeometry.smooth(ph * 5) * (1 - ArtsGeometry.smooth((ph - 0.8) / 0.2));
            ArtsGeometry.band(b, arts, c.add(0, sink, 0), new Vec3(0, 1, 0), rr,
                    0.5 + 0.7 * ArtsGeometry.hash(s, 3) * (1 - ph), 22,
                    i % 2 == 0 ? dust : dark, fade, f.now * 0.03 * (ArtsGeometry.hash(s, 4) - 0.5),
                    2, 0);
        }
        // Spiral arms curling down into the throat.
        for (int i = 0; i < 5; i++) {
            int s = f.seed() + i * 311;
            double a0 = ArtsGeometry.hash(s, 1) * Math.PI * 2;
            double turn = 1.4 + ArtsGeometry.hash(s, 2);
            double spin = f.age * (0.05 + 0.03 * ArtsGeometry.hash(s, 3));
            ArrayList<Vec3> pts = new ArrayList<>(12);
            for (int q = 0; q <= 11; q++) {
                double tt = q / 11.0;
                double ang = a0 + spin + tt * turn;
                // Each arm runs from the rim inward to 8% of the radius while turning 1.4 to 2.4
                // radians, and drops by the same age factor as the rings.
                double rr = radius * (1 - tt * 0.92);
                pts.add(c.add(Math.cos(ang) * rr, 0.15 - tt * tt * 3.0 * ArtsGeometry.smooth(k * 1.6),
                        Math.sin(ang) * rr));
            }
            ArtsGeometry.ribbon(b, arts, pts, tt -> 0.55 * (1 - tt * 0.6),
                    tt -> 0.45 * open * ArtsGeometry.smooth(tt * 4) * (1 - tt * 0.4),
                    dust, -f.now * 0.06, 2);
        }
        // Dust jets bursting up inside the vent in its later half.
        for (int i = 0; i < 9; i++) {
            int s = f.seed() + i * 53;
            // Births fall between 45% and 90% of the duration, and `a` counts ticks since birth.
            double birth = dur * (0.45 + 0.45 * ArtsGeometry.hash(s, 1));
            double a = f.age - birth;
            if (a <= 0) continue;
            double ang = ArtsGeometry.hash(s, 2) * Math.PI * 2;
            // Taking the square root of the hash spreads jets evenly over the disc's area instead
            // of bunching them at the centre.
            double rad = radius * Math.sqrt(ArtsGeometry.hash(s, 3)) * 0.9;
            Vec3 o = c.add(Math.cos(ang) * rad, 0, Math.sin(ang) * rad);
            jet(b, arts, f, o, a, 5 + 3 * ArtsGeometry.hash(s, 4),
                    2.5 + 3 * ArtsGeometry.hash(s, 5), 0.45 + 0.3 * ArtsGeometry.hash(s, 6), s, 0.85 * open);
        }
    }

    /** A dust column that shoots up over {@code rise} ticks, then widens
     *  and fades. */
    private static void jet(VertexConsumer b, Matrix4f arts, ArtsFrame f, Vec3 base, double a,
            double rise, double height, double width, int seed, double strength) {
        // Uses the default dust colour.
        jet(b, arts, f, base, a, rise, height, width, seed, strength, DUST);
    }

    private static void jet(VertexConsumer b, Matrix4f arts, ArtsFrame f, Vec3 base, double a,
            double rise, double height, double width, int seed, double strength, int rgb) {
        // The column reaches full height at `a = rise`; the settle argument then runs from 0 at `a
        // = rise` to 1 at `a = 2.8 * rise`, for example 4 to 11.2 with rise 4.
        double up = ArtsGeometry.easeOut(Math.min(1.0, a / rise));
        double settle = ArtsGeometry.smooth((a - rise) / (rise * 1.8));
        double alpha = strength * (1 - settle) * f.presence;
        if (alpha <= 0.01) return;
        // A hashed horizontal lean of up to 0.3 on each axis per seed, applied with the square of
        // `tt` so the column bends only toward its top.
        Vec3 lean = new Vec3(ArtsGeometry.hash(seed, 7) - 0.5, 0, ArtsGeometry.hash(seed, 8) - 0.5).scale(0.6);
        ArrayList<Vec3> spine = new ArrayList<>(7);
        for (int i = 0; i <= 6; i++) {
            double tt = i / 6.0;
            spine.add(base.add(0, tt * height * up, 0).add(lean.scale(tt * tt * up * height * 0.3)));
        }
        // Width grows toward the top and widens further as it settles, while alpha thins toward
        // the tip.
        ArtsGeometry.tube(b, arts, spine, 7, tt -> width * (0.35 + 0.9 * tt) * (1 + settle * 0.9),
                tt -> alpha * (1 - tt * 0.55), ArtsGeometry.shade(rgb, f.world(base)), -f.now * 0.05, 1);
    }

    /* ─────────────────────────────────── part 2: eruption ── */

    private void erupt(VertexConsumer b, Matrix4f arts, ArtsFrame f) {
        double dur = Math.max(1, f.e.duration());
        double k = f.age / dur;
        if (k >= 1) return;
        double radius = Math.max(3, f.e.radius());
        Vec3 c = f.origin;
        // Full strength holds until 30% of the duration, then fades to zero by the end.
        double open = (1 - ArtsGeometry.smooth((k - 0.3) / 0.7)) * f.presence;
        int dust = ArtsGeometry.shade(DUST, f.world(c));
        int dark = ArtsGeometry.shade(DARK_DUST, f.world(c));
        // Growth eases in over the first 14 ticks and drives the size of the rings and the height
        // of the clouds.
        double grow = ArtsGeometry.easeOut(Math.min(1.0, f.age / 14.0));
        // Three dust rings thrown up and out from the blast.
        ArtsGeometry.band(b, arts, c, new Vec3(0, 1, 0), radius * (0.5 + 1.2 * grow),
                radius * (0.4 + 2.0 * grow), 32, dust, 0.72 * open, 0, 2, 0);
        ArtsGeometry.band(b, arts, c, new Vec3(0, 1, 0), radius * (0.8 + 1.9 * grow),
                radius * (0.15 + 0.6 * grow), 32, dark, 0.6 * open, 0.4, 2, 0);
        ArtsGeometry.band(b, arts, c, new Vec3(0, 1, 0), radius * (0.35 + 0.8 * grow),
                radius * (0.8 + 2.6 * grow), 28, ArtsGeometry.shade(PALE_DUST, f.world(c)),
                0.35 * open, 0.7, 1, 0);
        // Geysers around the crater, taller on the side the cast's vector points to.
        Vec3 bias = f.e.vector().lengthSqr() < 1e-6 ? Vec3.ZERO
                : new Vec3(f.e.vector().x, 0, f.e.vector().z);
        for (int i = 0; i < 22; i++) {
            int s = f.seed() + i * 71;
            double ang = ArtsGeometry.hash(s, 1) * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 o = c.add(out.scale(radius * (0.45 + 0.45 * ArtsGeometry.hash(s, 2))));
            // Geysers start within the first 6 ticks at hashed times, so the eruption ripples out
            // instead of firing all at once.
            double birth = ArtsGeometry.hash(s, 3) * 6.0;
            double a = f.age - birth;
            if (a <= 0) continue;
            // Geysers facing the bias get up to 1.6 times the height; a bias with no horizontal
            // length is left at 1 so `normalize` is never called on zero.
            double front = bias.lengthSqr() > 0
                    ? 1 + 0.6 * Math.max(0, out.dot(bias.normalize())) : 1;
            double height = radius * (1.4 + 2.4 * ArtsGeometry.hash(s, 4)) * front;
            jet(b, arts, f, o, a, 7 + 5 * ArtsGeometry.hash(s, 5),
                    height, 1.1 + 1.5 * ArtsGeometry.hash(s, 6), s, 0.85 * open,
                    i % 3 == 0 ? DARK_DUST : DUST);
        }
        // Rocks flung outward on lobbed arcs, tumbling as they fly.
        for (int i = 0; i < 26; i++) {
            int s = f.seed() + i * 53;
            double ang = ArtsGeometry.hash(s, 1) * Math.PI * 2;
            double a = f.age;
            double out = 0.3 + 0.6 * ArtsGeometry.hash(s, 2);
            double up = 0.7 + 0.9 * ArtsGeometry.hash(s, 3);
            // Height peaks at `a = up / 0.045` and returns to zero at `up / 0.0225`, which is
            // about 31 ticks for up = 0.7 and 71 ticks for up = 1.6; rocks more than one block
            // below that level are skipped.
            double y = up * a - 0.0225 * a * a; // a small lob, quadratic return
            if (y < -1) continue;
            // Rocks start at 40% of the radius and move outward at a constant hashed speed.
            Vec3 p = c.add(Math.cos(ang) * (radius * 0.4 + out * a), 0.5 + y,
                    Math.sin(ang) * (radius * 0.4 + out * a));
            // The rock's long axis turns with age at a hashed rate, which makes it tumble.
            Vec3 dir = ArtsGeometry.rotate(new Vec3(0, 1, 0),
                    new Vec3(Math.cos(ang), 0, Math.sin(ang)),
                    a * (0.15 + 0.25 * ArtsGeometry.hash(s, 4)));
            double len = 0.6 + 1.1 * ArtsGeometry.hash(s, 5);
            ArtsGeometry.spindle(b, arts, p.subtract(dir.scale(len)), p.add(dir.scale(len)),
                    len * 0.9, 0.5, 5, ArtsGeometry.hash(s, 6) * 6, ArtsGeometry.shade(DARK_DUST, f.world(p)),
                    f.presence * (1 - ArtsGeometry.smooth((k - 0.75) / 0.25)));
        }
        // Slowly swelling dust clouds hanging over the crater.
        for (int i = 0; i < 7; i++) {
            int s = f.seed() + i * 131;
            double ang = ArtsGeometry.hash(s, 1) * Math.PI * 2;
            double rad = radius * 0.8 * ArtsGeometry.hash(s, 2);
            Vec3 o = c.add(Math.cos(ang) * rad, radius * (1 + 1.6 * ArtsGeometry.hash(s, 3)) * grow,
                    Math.sin(ang) * rad);
            // Clouds swell over 30 ticks, from half to one and a half times their base size, and
            // fade in over the first 8.
            double swell = ArtsGeometry.easeOut(Math.min(1.0, f.age / 30.0));
            double sz = radius * (0.6 + 0.5 * ArtsGeometry.hash(s, 4)) * (0.5 + swell);
            ArtsGeometry.shell(b, arts, o, sz, 7, 16, i % 2 == 0 ? dust : dark,
                    0.32 * open * ArtsGeometry.smooth(f.age / 8.0), f.now * 0.006, 1, 0, 1, 0, Math.PI, null);
        }
    }

    /* ─────────────────────────────────── part 3: the slam ──── */

    private void slam(VertexConsumer b, Matrix4f arts, ArtsFrame f) {
        double dur = Math.max(1, f.e.duration());
        double k = f.age / dur;
        if (k >= 1) return;
        // Smallest radius is 2 here, not the 3 used by the vent and the eruption.
        double radius = Math.max(2, f.e.radius());
        Vec3 c = f.origin;
        // The slam fades linearly in argument over its whole duration, with no hold at full
        // strength.
        double open = (1 - ArtsGeometry.smooth(k)) * f.presence;
        int dust = ArtsGeometry.shade(DUST, f.world(c));
        ArtsGeometry.band(b, arts, c, new Vec3(0, 1, 0), radius * (0.6 + 1.4 * ArtsGeometry.easeOut(k)),
                1.2 + 2.4 * ArtsGeometry.easeOut(k), 22, dust, 0.5 * open, 0, 2, 0);
        ArtsGeometry.shell(b, arts, c, radius * (0.7 + 0.6 * k), 5, 14,
                ArtsGeometry.shade(DARK_DUST, f.world(c)), 0.3 * open, 0, 1, 0, 1, 0, Math.PI / 2, null);
        for (int i = 0; i < 6; i++) {
            int s = f.seed() + i * 41;
            double ang = ArtsGeometry.hash(s, 1) * Math.PI * 2;
            Vec3 o = c.add(Math.cos(ang) * radius * 0.7, 0, Math.sin(ang) * radius * 0.7);
            // Each jet starts up to 3 ticks late at a hashed time and rises over 4 ticks.
            jet(b, arts, f, o, f.age - ArtsGeometry.hash(s, 2) * 3, 4,
                    2 + 3 * ArtsGeometry.hash(s, 3), 0.5 + 0.3 * ArtsGeometry.hash(s, 4), s, 0.6 * open);
        }
    }

    /* ─────────────────────────────── part 5: the crumble ──── */

    /** Dust shells sinking and spreading over the cast's points, one
     *  after another. */
    private void crumble(VertexConsumer b, Matrix4f arts, ArtsFrame f) {
        List<Vec3> joints = f.e.points();
        // An empty point list draws nothing and avoids dividing by `n`.
        if (joints.isEmpty()) return;
        double dur = Math.max(1, f.e.duration());
        int n = joints.size();
        for (int i = 0; i < n; i++) {
            Vec3 at = joints.get(i).subtract(f.camera);
            // The last points in the list start crumbling first.
            double delay = dur * 0.45 * ((n - 1 - i) / (double) n);
            double a = f.age - delay;
            if (a <= 0) continue;
            // Dividing by the time left after the delay makes every point end at the same moment,
            // when age reaches the duration.
            double k = a / (dur - delay);
            if (k >= 1) continue;
            double o = ArtsGeometry.smooth(a / 4.0) * (1 - ArtsGeometry.smooth((k - 0.35) / 0.65)) * f.presence;
            // Earlier points in the list get larger shells, from 3.6 at i = 0 down toward 1.6 for
            // the last.
            double rad = 1.6 + 2.0 * (1 - i / (double) n);
            int s = f.seed() + i * 17;
            // Each shell sinks 0.6 blocks over its life from a hashed start up to 0.8 blocks above
            // its point.
            at = at.add(0, -0.6 * k + 0.8 * ArtsGeometry.hash(s, 1), 0);
            ArtsGeometry.shell(b, arts, at, rad * (0.8 + 0.7 * ArtsGeometry.easeOut(k)), 6, 14,
                    ArtsGeometry.shade(i % 2 == 0 ? DUST : DARK_DUST, f.world(at)), 0.42 * o, f.now * 0.01 + i, 1, 0, 1, 0, Math.PI, null);
        }
    }
}
