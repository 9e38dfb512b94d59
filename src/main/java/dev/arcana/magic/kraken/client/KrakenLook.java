/*
 * Renders and animates the kraken's client-side effect in parts picked by the frame's part number.
 * Part 0 draws nothing and only starts a camera shake. Part 1 is an ink cloud with a slick on the
 * water, and part 2 is a dark churn with foam rings. The draw methods build geometry from
 * ArtsGeometry shells, rings and the local patch disc, whose ragged outline comes from point.
 * Render and tick both measure progress as f.age over the effect duration, floored at 1. The slick
 * and the ink particles find the water top through surface.
 */
package dev.arcana.magic.kraken.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The kraken's effect rendering.
 *
 * <ul>
 *   <li><b>Shake (part 0)</b> — draws nothing; starts a camera shake once.</li>
 *   <li><b>Ink (part 1)</b> — black puffs swallow the origin and a dark
 *       slick spreads on the water, with ink particles.</li>
 *   <li><b>Wake (part 2)</b> — a dark churn on the water with foam rings
 *       blooming out, and rising bubbles.</li>
 * </ul>
 */
final class KrakenLook implements ArtsLook {

    /**
     * Packed 24-bit colours, passed with a world position to ArtsGeometry.shade. INK_EDGE tints
     * every third cloud puff and the odd-numbered slick blots.
     */
    static final int INK = 0x120A18;
    static final int INK_EDGE = 0x24162C;
    static final int DEEP = 0x061018;
    static final int FOAM = 0xD6E6EA;

    @Override
    public int passes(ArtsFrame f) {
        // The shake draws nothing.
        return f.part() == 0 ? 0 : ArtsGeometry.mask(0);
    }

    @Override
    public int fade() {
        return 20;
    }

    @Override
    public void draw(int pass, VertexConsumer out, Matrix4f pose, ArtsFrame f) {
        // The pass argument is not read here. Part 0 and any unknown part fall through to the
        // empty default.
        switch (f.part()) {
            case 1 -> ink(out, pose, f);
            case 2 -> wake(out, pose, f);
            default -> {
            }
        }
    }

    /** The ink cloud and the slick it leaves on the water. */
    private void ink(VertexConsumer out, Matrix4f pose, ArtsFrame f) {
        // Flooring the duration at 1 keeps the division defined for a zero duration. fade then
        // runs from 0 at the start to 1 at the end of the effect, and nothing is drawn once it
        // reaches 1.
        double life = Math.max(1, f.e.duration());
        double age = f.age;
        double fade = age / life;
        if (fade >= 1.0) return;

        double reach = Math.max(4.0, f.e.radius());
        int seed = f.seed();

        // --- cloud: dark puffs swallowing the scene ------------------------
        int puffs = 14;
        for (int i = 0; i < puffs; i++) {
            // Puff i reads its seven hashes at i*7 to i*7+6, so no two puffs share a value. start
            // delays the puff and span scales the life left after it. For example, start 0.1 and
            // span 0.8 give t = (fade - 0.1) / 0.72, so the puff shows only while fade is between
            // 0.1 and 0.82.
            double start = ArtsGeometry.hash(seed, i * 7) * 0.18;
            double span = 0.55 + 0.45 * ArtsGeometry.hash(seed, i * 7 + 1);
            double t = (fade - start) / (span * (1.0 - start));
            if (t <= 0.0 || t >= 1.0) continue;

            double angle = ArtsGeometry.hash(seed, i * 7 + 2) * Math.PI * 2.0;
            // Subtracting 0.25 tilts the direction upward: a hash of 0.5 gives lift 0.225. The
            // vector is normalized after that, so lift changes only the direction, not the
            // distance.
            double lift = (ArtsGeometry.hash(seed, i * 7 + 3) - 0.25) * 0.9;
            Vec3 side = new Vec3(Math.cos(angle), lift, Math.sin(angle)).normalize();

            // The distance from the origin grows with easeOut(t). The noise drift is scaled by t *
            // 1.4, so a puff starts near its offset and wanders more as it ages.
            double reach2 = reach * (0.15 + 0.6 * ArtsGeometry.hash(seed, i * 7 + 4))
                    * ArtsGeometry.easeOut(t);
            Vec3 wander = new Vec3(
                    ArtsGeometry.noise(f.now * 0.02 + i, seed + i),
                    ArtsGeometry.noise(f.now * 0.015 + i * 3, seed + 40 + i) * 0.4,
                    ArtsGeometry.noise(f.now * 0.02 + i * 5, seed + 80 + i));
            Vec3 centre = f.origin.add(side.scale(reach2)).add(wander.scale(t * 1.4));

            double size = reach * (0.12 + 0.22 * ArtsGeometry.hash(seed, i * 7 + 5))
                    * (0.35 + 0.65 * ArtsGeometry.easeOut(t * 1.6));
            // The fade-in term takes t / 0.08 and the fade-out term takes (t - 0.35) / 0.65. That
            // second input is 0 at t = 0.35 and 1 at t = 1, with a peak factor of 0.42 times
            // f.presence.
            double a = 0.42 * ArtsGeometry.smooth(t / 0.08)
                    * (1.0 - ArtsGeometry.smooth((t - 0.35) / 0.65)) * f.presence;
            int shade = ArtsGeometry.shade(i % 3 == 0 ? INK_EDGE : INK, f.world(centre));
            // The spin speed is hashed per puff, and its direction flips between even and odd
            // puffs so neighbours turn against each other.
            double spin = f.now * (0.004 + 0.006 * ArtsGeometry.hash(seed, i * 7 + 6)) * (i % 2 == 0 ? 1 : -1);

            ArtsGeometry.shell(out, pose, centre, size,
                    9, 16, shade, a,
                    spin, 1.5, f.now * 0.003, 1.0, 0.0, Math.PI, null);

            // A lobe offshoot so the cloud is never a clean ball.
            Vec3 lobe = centre.add(side.scale(size * 0.7)).add(0.0, size * 0.2, 0.0);
            // The lobe sits 0.7 of the puff size out along the same direction and 0.2 of it up. It
            // is 0.55 as large, 0.8 as opaque, and turns the other way 1.3 times faster.
            ArtsGeometry.shell(out, pose, lobe, size * 0.55,
                    7, 12, shade, a * 0.8,
                    -spin * 1.3, 1.0, 0.0, 1.0, 0.0, Math.PI, null);
        }

        // --- the slick: ink spreading on the water -------------------------
        double surface = surface(f.world(f.origin));
        // Without water below the origin, both the slick and its blots are skipped; the cloud
        // above has already been drawn.
        if (Double.isNaN(surface)) return;
        // surface is a world height, so subtracting the origin's world y turns it into an offset
        // from f.origin. For example, a world origin at 63.3 with the surface at 62.9 gives -0.4 +
        // 0.08 = -0.32, just above the water.
        Vec3 slickCenter = f.origin.add(0.0, surface - f.world(f.origin).y + 0.08, 0.0);
        // The easeOut input is fade / 0.3, so the slick grows from 0.3 toward 1.2 times reach over
        // the first part of the effect.
        double slickReach = reach * (0.3 + 0.9 * ArtsGeometry.easeOut(fade / 0.3));
        double slickA = ArtsGeometry.smooth(fade / 0.04)
                * (1.0 - ArtsGeometry.smooth((fade - 0.5) / 0.5)) * f.presence;
        int slick = ArtsGeometry.shade(INK, f.world(slickCenter));
        // Three stacked patches of shrinking radius (1, 0.75 and 0.45) darken the middle. Each has
        // its own seed and alternating spin, and the 0.02 steps keep the layers apart.
        patch(out, pose, f, slickCenter, slickReach, slick, slickA, seed + 5, f.now * 0.002);
        patch(out, pose, f, slickCenter.add(0.0, 0.02, 0.0), slickReach * 0.75, slick, slickA, seed + 9, -f.now * 0.003);
        patch(out, pose, f, slickCenter.add(0.0, 0.04, 0.0), slickReach * 0.45, slick, slickA, seed + 13, f.now * 0.004);

        // Ink blots spreading out on the slick.
        for (int i = 0; i < 10; i++) {
            // Blots read hashes 100 to 149, clear of the puffs' 0 to 97. They use the same start
            // and span timing, with starts delayed by up to 0.25 of the effect.
            double start = ArtsGeometry.hash(seed, 100 + i * 5) * 0.25;
            double span = 0.45 + 0.4 * ArtsGeometry.hash(seed, 101 + i * 5);
            double t = (fade - start) / (span * (1.0 - start));
            if (t <= 0.0 || t >= 1.0) continue;
            double angle = ArtsGeometry.hash(seed, 102 + i * 5) * Math.PI * 2.0;
            double spread = slickReach * (0.15 + 0.6 * ArtsGeometry.hash(seed, 103 + i * 5))
                    * ArtsGeometry.easeOut(t);
            Vec3 puff = slickCenter.add(Math.cos(angle) * spread, 0.0, Math.sin(angle) * spread);
            double size = reach * (0.12 + 0.10 * ArtsGeometry.hash(seed, 104 + i * 5))
                    * (0.4 + 0.6 * ArtsGeometry.easeOut(t * 2.0));
            double a = 0.7 * ArtsGeometry.smooth(t / 0.1)
                    * (1.0 - ArtsGeometry.smooth((t - 0.3) / 0.7)) * f.presence;
            ArtsGeometry.shell(out, pose, puff, size,
                    6, 14, i % 2 == 0 ? slick : ArtsGeometry.shade(INK_EDGE, f.world(puff)), a,
                    f.now * 0.005 * (i % 2 == 0 ? 1 : -1), 1.5, 0.0, 1.0, 0.0, Math.PI / 2.0, null);
        }
    }

    /**
     * The height of the water surface at or just below the given position,
     * climbing at most 24 blocks up the water column. NaN when there is no water.
     */
    static double surface(Vec3 world) {
        // Returns NaN when no level is loaded. The block below is also tried, so a position just
        // above the water still finds it.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return Double.NaN;
        BlockPos.MutableBlockPos at = BlockPos.containing(world).mutable();
        if (!level.getFluidState(at).is(FluidTags.WATER)) {
            at.move(0, -1, 0);
            if (!level.getFluidState(at).is(FluidTags.WATER)) return Double.NaN;
        }
        // Climbs at most 24 blocks while the block above is still water, then adds the top block's
        // fluid height. For example, water from y 60 up to a top block at 62 with height 0.89
        // gives 62.89.
        for (int i = 0; i < 24 && level.getFluidState(at.above()).is(FluidTags.WATER); i++) at.move(0, 1, 0);
        return at.getY() + level.getFluidState(at).getHeight(level, at);
    }

    /** The wake: a dark churn on the water and foam rings blooming out. */
    private void wake(VertexConsumer out, Matrix4f pose, ArtsFrame f) {
        double life = Math.max(1, f.e.duration());
        double age = f.age;
        if (age >= life) return;
        // Power comes from vector.x clamped to 0.2–1.5. It scales the churn's opacity, the ring
        // opacity and the particle spray.
        double power = Math.clamp(f.e.vector().x, 0.2, 1.5);
        // Nothing is drawn once the combined envelope and presence drop to 0.004 or below.
        double presence = ArtsGeometry.envelope(age, life, 20.0, 30.0) * f.presence;
        if (presence <= 0.004) return;

        double reach = Math.max(6.0, f.e.radius());
        int seed = f.seed();
        // The churn sits 0.06 above the origin and the rings a further 0.03, so the layers do not
        // overlap.
        Vec3 eye = f.origin.add(0.0, 0.06, 0.0);

        // The dark churn in the middle.
        patch(out, pose, f, eye, reach, ArtsGeometry.shade(DEEP, f.world(eye)),
                0.62 * presence * Math.min(1.0, power + 0.2), seed, f.now * 0.004);
        patch(out, pose, f, eye.add(0.0, 0.02, 0.0), reach * 0.55,
                ArtsGeometry.shade(DEEP, f.world(eye)), 0.45 * presence, seed + 11, -f.now * 0.006);

        // --- rings blooming out over the water -----------------------------
        for (int i = 0; i < 4; i++) {
            double rate = 46.0 + 20.0 * ArtsGeometry.hash(seed, 300 + i);
            // Each ring repeats with its own period, 46 plus a hashed 0–20, and starts at a hashed
            // phase. For example, rate 50 and phase offset 20 at now 100 give 120 % 50 = 20, t =
            // 0.4, a radius of 0.69 reach and an opacity factor of sin(0.4π) ≈ 0.95.
            double derived = (f.now + ArtsGeometry.hash(seed, 310 + i) * rate) % rate;
            double t = derived / rate;
            double reach2 = reach * (0.35 + 0.85 * t);
            // sin(πt) is 0 at both t = 0 and t = 1, so a ring wrapping from its widest back to its
            // smallest does so while invisible.
            double a = 0.28 * presence * power * Math.sin(Math.PI * t);
            ArtsGeometry.ring(out, pose, eye.add(0.0, 0.03, 0.0), new Vec3(0.0, 1.0, 0.0),
                    reach2, 1.2 + 1.6 * t, 48,
                    ArtsGeometry.shade(FOAM, f.world(eye)), a,
                    ArtsGeometry.hash(seed, 320 + i), 6.0);
        }
    }

    /** A flat disc with a ragged edge that fades to nothing at its rim. */
    private static void patch(VertexConsumer out, Matrix4f pose, ArtsFrame f, Vec3 center, double reach,
                              int color, double alpha, int seed, double spin) {
        if (alpha <= 0.004) return;

        int rings = 6;
        int spokes = 40;
        // Builds 6 bands by 40 segments, each a quad whose four vertices run inner a0, outer a0,
        // outer a1, inner a1. u runs 0 to 4 around the disc and v is the radius fraction. Alpha
        // stays at full strength toward the centre; the fade-out input is 0 at fraction 0.45 and 1
        // at the rim.
        for (int ring = 0; ring < rings; ring++) {
            double inner = (double) ring / rings;
            double outer = (double) (ring + 1) / rings;
            for (int spoke = 0; spoke < spokes; spoke++) {
                double a0 = spin + (double) spoke / spokes * Math.PI * 2.0;
                double a1 = spin + (double) (spoke + 1) / spokes * Math.PI * 2.0;

                Vec3 i0 = point(center, reach, inner, a0, seed, f.now);
                Vec3 i1 = point(center, reach, inner, a1, seed, f.now);
                Vec3 o1 = point(center, reach, outer, a0, seed, f.now);
                Vec3 o2 = point(center, reach, outer, a1, seed, f.now);

                double alpha0 = 1.0 - ArtsGeometry.smooth((inner - 0.45) / 0.55);
                double alpha1 = 1.0 - ArtsGeometry.smooth((outer - 0.45) / 0.55);

                ArtsGeometry.vertex(out, pose, i0, spoke / (double) spokes * 4, inner, color, alpha * alpha0);
                ArtsGeometry.vertex(out, pose, o1, spoke / (double) spokes * 4, outer, color, alpha * alpha1);
                ArtsGeometry.vertex(out, pose, o2, (spoke + 1) / (double) spokes * 4, outer, color, alpha * alpha1);
                ArtsGeometry.vertex(out, pose, i1, (spoke + 1) / (double) spokes * 4, inner, color, alpha * alpha0);
            }
        }
    }

    private static Vec3 point(Vec3 center, double reach, double t, double angle, int seed, double now) {
        // Two noise layers with different angular frequencies drift in opposite directions over
        // time. Because point depends only on its arguments, neighbouring quads that share an
        // angle and radius get the same vertex.
        double wobble = 1.0 + 0.22 * ArtsGeometry.noise(angle * 2.2 + now * 0.01, seed)
                + 0.1 * ArtsGeometry.noise(angle * 5.3 - now * 0.02, seed + 7);
        double r = reach * t * wobble;
        return center.add(Math.cos(angle) * r, 0.0, Math.sin(angle) * r);
    }

    @Override
    public void tick(ArtsFrame f) {
        ClientLevel level = Minecraft.getInstance().level;
        // Particles and the shake start only while a level exists and the game is not paused.
        if (level == null || Minecraft.getInstance().isPaused()) return;

        switch (f.part()) {
            case 0 -> {
                // Start the camera shake once per effect.
                if (!ArtsPhoton.played(f.e.id(), "shake")) {
                    ArtsPhoton.mark(f.e.id(), "shake");
                    ArtsShake.add(f.world(f.origin), (float) f.e.vector().x,
                            f.e.radius(), f.e.duration());
                }
            }
            case 1 -> {
                double age = f.age;
                double fade = age / Math.max(1, f.e.duration());
                // Once fade passes 0.45 no more ink particles spawn.
                if (fade > 0.45) return; // particles only while the cloud grows
                // The seed is mixed with the whole-tick age, so each tick gets a different
                // sequence. Calls within the same whole tick repeat the same one.
                RandomSource random = RandomSource.create(f.seed() * 31L + (long) age);
                Vec3 center = f.world(f.origin);
                // The spawn radius grows from 0.3 to 1 of the reach as fade goes from 0 to 0.45.
                double reach = Math.max(4.0, f.e.radius()) * (0.3 + 0.7 * ArtsGeometry.easeOut(fade / 0.45));
                double surface = surface(center);
                for (int i = 0; i < 6; i++) {
                    double angle = random.nextDouble() * Math.PI * 2.0;
                    double dist = random.nextDouble() * reach;
                    // Odd puffs start just above the water surface, the rest
                    // inside the cloud.
                    double join = (i % 2 != 0) && !Double.isNaN(surface)
                            ? surface + 0.10 + random.nextDouble() * 0.6
                            : center.y + (random.nextDouble() - 0.4) * reach * 0.5;
                    level.addParticle(ParticleTypes.SQUID_INK,
                            center.x + Math.cos(angle) * dist, join,
                            center.z + Math.sin(angle) * dist,
                            Math.cos(angle) * 0.12,
                            i % 2 == 0 ? random.nextGaussian() * 0.03 : 0.02 + random.nextDouble() * 0.05,
                            Math.sin(angle) * 0.12);
                }
            }
            case 2 -> {
                // Uses the same envelope as the wake drawing, but with a higher cut-off of 0.05.
                double presence = ArtsGeometry.envelope(f.age, Math.max(1, f.e.duration()), 20.0, 30.0) * f.presence;
                if (presence <= 0.05) return;
                RandomSource random = RandomSource.create(f.seed() * 17L + (long) f.age);
                Vec3 center = f.world(f.origin);
                double reach = Math.max(6.0, f.e.radius());
                // For example, presence 1 with power 1.5 gives 2 + 9 = 11 bubbles. Power 0.2 gives
                // 2 + (int) 1.2 = 3.
                int spray = 2 + (int) (6.0 * presence * Math.clamp(f.e.vector().x, 0.2, 1.5));
                for (int i = 0; i < spray; i++) {
                    double angle = random.nextDouble() * Math.PI * 2.0;
                    // Taking the square root spreads points evenly over the disc's area instead of
                    // bunching them at the centre, out to 0.8 of the reach.
                    double dist = Math.sqrt(random.nextDouble()) * reach * 0.8;
                    double x = center.x + Math.cos(angle) * dist;
                    double z = center.z + Math.sin(angle) * dist;
                    // Bubbles rising from below the surface, some popping and
                    // splashing on it.
                    level.addParticle(ParticleTypes.BUBBLE_COLUMN_UP, x,
                            center.y - 0.4 - random.nextDouble() * 2.0, z, 0.0, 0.05, 0.0);
                    // Each bubble independently gets a pop about one time in three and a splash
                    // about one time in four.
                    if (random.nextInt(3) == 0) {
                        level.addParticle(ParticleTypes.BUBBLE_POP, x, center.y + 0.1, z, 0.0, 0.02, 0.0);
                    }
                    if (random.nextInt(4) == 0) {
                        level.addParticle(ParticleTypes.SPLASH, x, center.y + 0.2, z, 0.0, 0.1, 0.0);
                    }
                }
            }
            default -> {
            }
        }
    }
}
