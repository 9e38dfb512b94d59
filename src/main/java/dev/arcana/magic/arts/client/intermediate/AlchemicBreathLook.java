/*
 * Draws the client visuals of an alchemical breath effect pass by pass and drives its sounds,
 * camera shakes and particles. passes() reports which render passes are wanted and draw() handles
 * one pass at a time, routing to the charge ribbons, the plume, the dose on a target or the fog,
 * chosen by f.part(). The plume and fog code shares static scratch state: the single Cone that
 * cone() rebuilds, the PTS and BACK spines with their per-sample SEEN visibility, the front-puff
 * arrays rebuilt by front(), and a puff queue that helpers fill and flush() empties farthest
 * first. frame() and tick() use ArtsPhoton marks keyed by effect id so that one-shot sounds,
 * shakes and particle bursts fire only once.
 */
package dev.arcana.magic.arts.client.intermediate;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;
import dev.arcana.magic.arts.intermediate.AlchemicBreathSignal;
import dev.arcana.magic.ether.EtherBrew;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Client look for Alchemic Breath: the charge ribbons, the breath plume (part 0), the dose
 *  on a target (part 1) and the lingering fog along its road (part 2). */
public final class AlchemicBreathLook implements ArtsLook {
    /**
     * A full turn in radians, used for every angle that wraps the circle.
     */
    private static final double TAU = Math.PI * 2.0;
    /**
     * Angle step in radians multiplied by an element index, so that consecutive ribbons, billows
     * and fog puffs start at widely separated angles instead of side by side.
     */
    private static final double GOLDEN = 2.39996323;
    /**
     * Unit axes. UP is the vertical and the fixed middle axis of most puffs; Z is the fallback
     * heading whenever a direction vector is too short to normalise.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final Vec3 X = new Vec3(1, 0, 0);
    private static final Vec3 Z = new Vec3(0, 0, 1);

    // plume element counts
    private static final int STREAM = 20;
    private static final int CURLS = 8;
    private static final int WISPS = 4;
    private static final int CORE = 4;
    private static final int BULBS = 3;
    private static final int MOTES = 18;
    private static final int SPLASHES = 6;
    private static final int FOG_PUFFS = 11;
    private static final int WAKE = 3;
    // fog element counts
    private static final int FRONT = 7;
    /**
     * Each roll samples SPINE + 1 = 57 points and writes one SEEN entry per point, so SPINE must
     * stay below 72, the length of SEEN and the capacity hint of BACK.
     */
    private static final int SPINE = 56;
    private static final int LIPS = 4;
    private static final int TENDRILS = 4;
    /**
     * Each swirl arc samples SWIRL + 1 = 25 points, and seenAt is called with SWIRL as the last
     * filled SEEN index.
     */
    private static final int SWIRL = 24;
    /**
     * Number of ray endpoints read from the effect's point list, starting at the payload offset.
     * It sizes the Cone's reach, ends and faces arrays and the visiting order in splashes().
     */
    private static final int RAYS = 13;
    /**
     * Shake strength for the release shake in frame(), indexed by the effect tier clamped to 0..2.
     */
    private static final float[] JOLT = {0.5f, 0.85f, 1.05f};

    // shared scratch buffers
    private static final ArrayList<Vec3> PTS = new ArrayList<>(72);
    /** Second scratch spine, used by the fog rolls and swirls. */
    private static final ArrayList<Vec3> BACK = new ArrayList<>(72);
    /** Per-sample visibility left by keeping points on the road; read through seenAt. */
    private static final double[] SEEN = new double[72];
    /** The fog's front puffs, rebuilt by front(). */
    private static final double[] FX = new double[FRONT], FY = new double[FRONT], FZ = new double[FRONT],
            FFL = new double[FRONT], FRX = new double[FRONT], FRY = new double[FRONT];
    /** Lateral parameter of each front puff, used by frontAt. */
    private static final double[] FW = new double[FRONT];
    /**
     * Output of frontAt(): interpolated world position, floor height and vertical radius along the
     * front. These are valid only after front() has filled the F* arrays for this frame and
     * frontAt() has just been called.
     */
    private static double spX, spY, spZ, spFloor, spRy;

    /**
     * Up to three RGB colours. chargeColours() fills it for the charge ribbons and fog()
     * overwrites it with the fog's colours, so every user fills it before reading, and only the
     * first n entries are meaningful.
     */
    private static final int[] COLS = new int[3];

    /** The shared puff queue: one entry = one camera-local puff, flushed farthest first so
     *  the translucent puffs layer correctly. */
    private static final int QUEUE = 40;
    /**
     * Queued puff geometry: camera-local centre and the three local axes. Because the centre is
     * camera-local, its length is the distance to the camera used for sorting.
     */
    private static final Vec3[] QP = new Vec3[QUEUE], QAX = new Vec3[QUEUE], QAY = new Vec3[QUEUE],
            QAZ = new Vec3[QUEUE];
    /**
     * Queued scalars: radii along each axis, alpha clamped to at most 1, texture offset, depth
     * (distance to camera) and churn.
     */
    private static final double[] QRX = new double[QUEUE], QRY = new double[QUEUE], QRZ = new double[QUEUE],
            QA = new double[QUEUE], QU = new double[QUEUE], QD = new double[QUEUE], QK = new double[QUEUE];
    /**
     * QC holds each puff's body colour and QG its glow colour; QS is its seed and QO the draw
     * order filled by flush().
     */
    private static final int[] QC = new int[QUEUE], QG = new int[QUEUE], QS = new int[QUEUE], QO = new int[QUEUE];
    /**
     * Number of live queue entries; flush() resets it to 0, and queue() silently drops puffs once
     * it reaches QUEUE.
     */
    private static int queued;

    /**
     * Per-frame plume state filled by cone(). One static instance is reused for every pass and for
     * tick(), so a helper must not hold values from it across a later cone() call.
     */
    private static final class Cone {
        Vec3 mouth, n, right, up;
        double length, half, front, hangT, settle, vis, dens, glowK;
        int count, seed, avg;
        final int[] col = new int[3];
        final double[] reach = new double[RAYS];
        final Vec3[] ends = new Vec3[RAYS];
        final Vec3[] faces = new Vec3[RAYS];
        /**
         * Floor heights at six evenly spaced depths along the plume's reached length, in world Y;
         * NaN where the probe found no floor at or below the sample.
         */
        final double[] floors = new double[6];
        /**
         * The floor cache key is the effect id plus frame time. floorsAt starts as NaN, which
         * never equals any frame time, so the first eligible frame always probes.
         */
        UUID floorsOf;
        double floorsAt = Double.NaN;

        /**
         * Plume radius at depth d along the axis, from the shared signal math using this cone's
         * length and half width.
         */
        double radius(double d) { return AlchemicBreathSignal.radius(d, length, half); }

        /**
         * Fraction of the cone length reached toward azimuth az at radial fraction rho, looked up
         * from the per-ray reach values.
         */
        double reachAt(double az, double rho) { return AlchemicBreathSignal.reachAt(reach, az, rho); }

        /** Piecewise-linear floor profile; a NaN sample falls back to its neighbour. */
        double floorAt(double d) {
            // Maps depth d onto the five intervals between the six floor samples. Example: length
            // 10 and reach[0] 0.8 give span 8; d = 3 gives x = 1.875, so i = 1 and t = 0.875
            // between floors[1] and floors[2]. Depths past the span clamp to x = 5, i = 4, t = 1,
            // which is floors[5]. When both neighbours are NaN the result is NaN, and callers skip
            // that case.
            double span = Math.max(0.5, length * reach[0]);
            double x = Math.clamp(d / span, 0.0, 1.0) * 5.0;
            int i = Math.min(4, (int) Math.floor(x));
            double a = floors[i], b = floors[i + 1], t = x - i;
            if (Double.isNaN(a)) return b;
            if (Double.isNaN(b)) return a;
            return a + (b - a) * t;
        }
    }

    private static final Cone CONE = new Cone();

    // ===================================================================== contract

    @Override
    public int passes(ArtsFrame f) {
        // The charge needs only the two ribbon passes. Parts 0 to 2 request the body puff pass 0,
        // the ribbon passes 2 and 14, the puff glow pass 22 and the glow pass 13. Any other part
        // requests nothing.
        if (f.charging()) return ArtsGeometry.mask(2, 14);
        return switch (f.part()) {
            case 0, 1, 2 -> ArtsGeometry.mask(0, 2, 22, 14, 13);
            default -> 0;
        };
    }

    @Override
    public void draw(int pass, VertexConsumer out, Matrix4f mat, ArtsFrame f) {
        // The charge check comes before the age check, so charge ribbons are drawn whatever the
        // age.
        if (f.charging()) { charge(pass, out, mat, f); return; }
        // Nothing of the released effect is drawn before its age reaches zero.
        if (f.age < 0.0) return;
        switch (f.part()) {
            case 0 -> breath(pass, out, mat, f);
            case 1 -> dose(pass, out, mat, f);
            case 2 -> fog(pass, out, mat, f);
            default -> {}
        }
    }

    @Override
    public int fade() { return 16; }

    // ===================================================================== shared helpers

    /** Presence; while ending, the level before the end fade, faded out after `hold` of the
     *  end progress. */
    private static double vis(ArtsFrame f, double hold) {
        // Outside the end phase the plain presence is used. k is the end-fade factor, and dividing
        // presence by it recovers the level before the fade, capped at 1. The second factor starts
        // fading only after endProgress passes `hold`: with hold 0.35 and endProgress 0.675, its
        // argument is (0.675 − 0.35) / 0.65 = 0.5.
        if (!f.ending) return f.presence;
        double k = 1.0 - ArtsGeometry.smooth(f.endProgress);
        // Returns 0 instead of dividing by a factor that is nearly zero.
        if (k < 0.001) return 0.0;
        double from = Math.min(1.0, f.presence / k);
        return from * (1.0 - ArtsGeometry.smooth((f.endProgress - hold) / (1.0 - hold)));
    }

    private static boolean firstPerson(Entity e) {
        Minecraft mc = Minecraft.getInstance();
        // True only when e is the entity the camera follows and the camera is in first-person
        // mode; a null entity gives false.
        return e != null && e == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
    }

    /** Camera-nearness fade at the spine sample closest to parameter `u`. */
    private static double nearAt(List<Vec3> pts, double u) {
        // Rounds u to the nearest spine index: with 21 points, u = 0.5 selects index 10. The fade
        // comes from AlchemicBreathShapes.near with the limits 0.8 and 2.2 applied to that
        // camera-local point.
        return AlchemicBreathShapes.near(pts.get((int) Math.round(Math.clamp(u, 0.0, 1.0) * (pts.size() - 1))), 0.8, 2.2);
    }

    /** The SEEN value at the sample closest to parameter `u`. */
    private static double seenAt(double u, int last) {
        // `last` must be the index of the last SEEN entry written for the spine being drawn: u =
        // 0.5 with last 14 reads SEEN[7]. SEEN is shared, so it must be read before another spine
        // overwrites it.
        return SEEN[(int) Math.round(Math.clamp(u, 0.0, 1.0) * last)];
    }

    /** World → camera-local. */
    private static Vec3 rel(ArtsFrame f, double x, double y, double z) {
        // Subtracts the camera position, because the puff queue and the draw calls take
        // camera-local points.
        return new Vec3(x - f.camera.x, y - f.camera.y, z - f.camera.z);
    }

    /** Body colour of a slightly lightened hue, shaded for where it sits in the world. */
    private static int body(int rgb, Vec3 worldAt) {
        // Lightens the hue by 0.06, converts it to a body tone, then shades it by the given world
        // position.
        int b = AlchemicBreathShapes.bodyOf(AlchemicBreathShapes.light(rgb, 0.06));
        return ArtsGeometry.shade(b, worldAt);
    }

    /** Queue one puff for the shared batches: `body` is its body-pass colour, `light` its
     *  glow-pass colour. Dropped when the queue is full or it is nearly invisible. */
    private static void queue(Vec3 p, Vec3 ax, Vec3 ay, Vec3 az, double rx, double ry, double rz,
                              double a, int body, int light, double u, int seed, double churn) {
        // Puffs past the 40th in a pass, and puffs with alpha of 0.004 or less, are dropped
        // without notice.
        if (queued >= QUEUE || a <= 0.004) return;
        int i = queued++;
        QP[i] = p; QAX[i] = ax; QAY[i] = ay; QAZ[i] = az;
        QRX[i] = rx; QRY[i] = ry; QRZ[i] = rz;
        // QD is the camera distance of the camera-local centre; QA caps alpha at 1 so stacked
        // pulse boosts cannot exceed full opacity.
        QA[i] = Math.min(1.0, a); QC[i] = body; QG[i] = light;
        QU[i] = u; QS[i] = seed; QD[i] = p.length(); QK[i] = churn;
    }

    /** Emit the queue depth-order (farthest first) and reset it. `body` picks the pass. */
    private static void flush(VertexConsumer out, Matrix4f mat, boolean body, double sharpen) {
        // Insertion sort of indices by descending depth. The strict comparison keeps puffs of
        // equal depth in queue order, so the sort is stable.
        for (int i = 0; i < queued; i++) QO[i] = i;
        for (int i = 1; i < queued; i++) {
            int k = QO[i];
            int j = i - 1;
            while (j >= 0 && QD[QO[j]] < QD[k]) { QO[j + 1] = QO[j]; j--; }
            QO[j + 1] = k;
        }
        for (int q = 0; q < queued; q++) {
            int i = QO[q];
            // Tessellation follows the larger horizontal radius: above 1.1 gives 8 by 14, below
            // 0.45 gives 5 by 9, and anything else gives 7 by 12 (a radius of 0.8 falls in the
            // middle band).
            double big = Math.max(QRX[i], QRZ[i]);
            int lat = big > 1.1 ? 8 : (big < 0.45 ? 5 : 7);
            int lon = big > 1.1 ? 14 : (big < 0.45 ? 9 : 12);
            // The body pass uses the body colour and stored alpha; the glow pass uses the glow
            // colour and alpha scaled by `sharpen`.
            AlchemicBreathShapes.puff(out, mat, QP[i], QAX[i], QAY[i], QAZ[i],
                    QRX[i], QRY[i], QRZ[i], lat, lon, body ? QC[i] : QG[i],
                    body ? QA[i] : QA[i] * sharpen, QU[i], QS[i], 0.2, body, QK[i]);
        }
        // Emptying the queue here means each pass must queue its own puffs before calling flush.
        // Passes 0 and 22 each rebuild the same set.
        queued = 0;
    }

    // ===================================================================== CHARGE

    /** Six coloured ribbons drawn from around the body into the mouth, plus a glow at the
     *  hand. */
    private static void charge(int pass, VertexConsumer out, Matrix4f mat, ArtsFrame f) {
        // Fills COLS and returns how many colours it found, always at least one, so `k % n` below
        // is safe.
        int n = chargeColours(f);
        int c0 = COLS[0];
        double vis = f.presence;
        // The charge uses plain presence, without the end-phase handling of vis().
        if (vis <= 0.004) return;
        Vec3 look = f.e.vector();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // The look vector is flattened to the horizontal plane; looking straight up or down falls
        // back to Z.
        flat = flat.lengthSqr() < 1e-6 ? Z : flat.normalize();
        // Horizontal direction to the side, perpendicular to the flattened heading.
        Vec3 sideDir = flat.cross(UP).normalize();
        double h = f.targetHeight;
        // Mouth and hand are placed at 0.87 and 0.62 of the target height, slightly ahead of the
        // body, with the hand offset to the side.
        Vec3 mouth = f.body.add(0, h * 0.87, 0).add(flat.scale(0.28));
        Vec3 hand = f.body.add(0, h * 0.62, 0).add(sideDir.scale(0.36)).add(flat.scale(0.3));

        // Glow pass: one glow at the hand, its radius pulsing between 0.15 and 0.25 with age.
        if (pass == 13) {
            ArtsGeometry.glow(out, mat, f.rotation, hand, 0.2 + 0.05 * Math.sin(f.age * 0.5),
                    AlchemicBreathShapes.light(c0, 0.3), vis * 0.6);
            return;
        }
        if (pass != 2 && pass != 14) return;

        int seed = f.seed();
        // Six ribbons, each with its own hash-derived speed, start offset, start angle and radius,
        // so they loop out of step with one another.
        for (int k = 0; k < 6; k++) {
            double s0 = ArtsGeometry.hash(seed, 40 + k);
            double s1 = ArtsGeometry.hash(seed, 50 + k);
            double s2 = ArtsGeometry.hash(seed, 60 + k);
            double s3 = ArtsGeometry.hash(seed, 70 + k);
            // Progress loops through [0, 1). Example: s0 = 0, s1 = 0.2 and age 10 give 10 × 0.05 +
            // 0.2 = 0.7.
            double prog = (f.age * (0.05 + 0.035 * s0) + s1) % 1.0;
            // Starts are spread round the body by the angle step, jittered by up to 0.8 rad, at
            // 1.5 to 2.4 blocks out.
            double a0 = k * GOLDEN + s2 * 0.8;
            double r0 = 1.5 + 0.9 * s3;
            Vec3 start = f.body.add(Math.cos(a0) * r0, 0.25 + 1.7 * s2, Math.sin(a0) * r0);
            Vec3 ctrl = ArtsGeometry.lerp(start, mouth, 0.5).add(Math.cos(a0 + 1.3) * 0.7, 0.35, Math.sin(a0 + 1.3) * 0.7);
            // The control point is chosen so the quadratic curve passes through `ctrl` at q = 0.5.
            // At that point the curve value is 0.25·start + 0.5·c + 0.25·mouth; setting it equal
            // to ctrl gives c = 2·ctrl − 0.5·(start + mouth).
            double cx = 2 * ctrl.x - 0.5 * (start.x + mouth.x);
            double cy = 2 * ctrl.y - 0.5 * (start.y + mouth.y);
            double cz = 2 * ctrl.z - 0.5 * (start.z + mouth.z);
            PTS.clear();
            // Samples 13 points over the parameter window [prog − 0.4, prog], so each ribbon is a
            // short segment whose head is at prog. Samples below 0 are skipped, which makes the
            // ribbon shorter just after it loops. Since prog stays below 1, q never passes the
            // mouth.
            for (int j = 0; j <= 12; j++) {
                double q = prog - 0.4 + 0.4 * j / 12.0;
                if (q < 0) continue;
                double o = 1.0 - q;
                double w0 = o * o;
                double w1 = 2 * o * q;
                double w2 = q * q;
                PTS.add(new Vec3(
                        start.x * w0 + cx * w1 + mouth.x * w2,
                        start.y * w0 + cy * w1 + mouth.y * w2,
                        start.z * w0 + cz * w1 + mouth.z * w2));
            }
            // Very early in a loop too few samples survive. With prog = 0.02, only j = 12 gives q
            // ≥ 0, so that ribbon is skipped this frame.
            if (PTS.size() < 2) continue;
            int rgb = COLS[k % n];
            // sin(prog·π) fades each ribbon in at the start of its loop and out as it reaches the
            // mouth.
            double a = vis * Math.sin(prog * Math.PI) * (pass == 2 ? 0.45 : 0.55);
            int colour = pass == 2 ? body(rgb, f.world(start)) : AlchemicBreathShapes.glowOf(rgb);
            // Width grows from 0.02 at the tail to 0.05 at the head. Alpha fades in over the first
            // 30% and is scaled by camera nearness.
            ArtsGeometry.ribbon(out, mat, PTS, u -> 0.05 * (0.4 + 0.6 * u), u -> a * ArtsGeometry.smooth(u / 0.3) * nearAt(PTS, u), colour, -f.age * 0.1, 1.0);
        }
    }

    /** Fills COLS with the potion colours in the local player's hotbar from the selected slot
     *  on (more slots at higher tier), or the held item for other players; a default colour
     *  when none is found. Returns how many were filled. */
    private static int chargeColours(ArtsFrame f) {
        int n = 0;
        if (f.owner instanceof Player pl) {
            if (pl == Minecraft.getInstance().player) {
                Inventory inv = pl.getInventory();
                // Tier 2 or higher wants three colours, tier 1 wants two and lower tiers want one.
                int want = f.e.tier() >= 2 ? 3 : (f.e.tier() >= 1 ? 2 : 1);
                // Reads hotbar slots from the selected one onward and stops at slot 8 or at the
                // first slot without a usable potion. Example: selected slot 7 with want 3 reads
                // only slots 7 and 8.
                for (int i = 0; i < want && inv.selected + i < 9; i++) {
                    int c = potionColour(inv.getItem(inv.selected + i));
                    if (c < 0) break;
                    COLS[n++] = c;
                }
            } else {
                int c = potionColour(pl.getMainHandItem());
                if (c >= 0) COLS[n++] = c;
            }
        }
        // Without any potion colour, one fixed fallback colour is used, so the result is never
        // zero.
        if (n == 0) COLS[n++] = 0xD8C8FF;
        return n;
    }

    private static int potionColour(ItemStack s) {
        // The mod's own brew is checked first and gets a fixed colour, whatever its potion data.
        if (EtherBrew.is(s)) return 0xB58CFF;
        if (s.isEmpty() || !(s.is(Items.POTION) || s.is(Items.SPLASH_POTION) || s.is(Items.LINGERING_POTION))) {
            return -1;
        }
        PotionContents c = s.get(DataComponents.POTION_CONTENTS);
        // Keeps only the 24 RGB bits; a potion without effects gives −1, like a non-potion.
        return c != null && c.hasEffects() ? c.getColor() & 0xFFFFFF : -1;
    }

    // ===================================================================== PLUME (streams)

    private static Cone cone(ArtsFrame f) {
        // The frame time is handed to the probe helper before any floor probe made while building
        // the cone.
        AlchemicBreathShapes.probes(f.now);
        Cone c = CONE;
        ArtsVisuals.Effect e = f.e;
        // mouth, ends and every point built from them are camera-local (the ends are world points
        // minus the camera); mouthW keeps the world origin for floor probes and reach projection.
        c.mouth = f.origin;
        // A near-zero effect vector falls back to Z so the axis frame is always defined.
        c.n = e.vector().lengthSqr() < 1e-8 ? Z : e.vector().normalize();
        c.right = AlchemicBreathSignal.right(c.n);
        c.up = AlchemicBreathSignal.up(c.n, c.right);
        // The lower bounds keep length at least 1, half at least 0.5 and count at least 1, so
        // divisions by length or half and `% count` never hit zero.
        c.length = Math.max(1.0, e.radius());
        c.half = Math.max(0.5, AlchemicBreathSignal.half(e));
        c.count = Math.max(1, AlchemicBreathSignal.count(e));
        for (int i = 0; i < 3; i++) c.col[i] = AlchemicBreathSignal.colour(e, i);
        c.avg = AlchemicBreathShapes.average(c.col, c.count);
        c.seed = f.seed();
        // Index in the effect's point list where the RAYS ray endpoints begin.
        int from = AlchemicBreathSignal.payload(e);
        List<Vec3> pts = e.points();
        Vec3 mouthW = e.origin();
        for (int i = 0; i < RAYS; i++) {
            // A ray absent from the point list counts as fully reached and ends on the axis at
            // full length.
            if (from + i < pts.size()) {
                Vec3 end = pts.get(from + i);
                // Reach is the endpoint's projection onto the axis divided by length, clamped to
                // 0..1. Example: length 8 and an endpoint 6 blocks along the axis give 0.75.
                c.reach[i] = Math.clamp(end.subtract(mouthW).dot(c.n) / c.length, 0.0, 1.0);
                c.ends[i] = end.subtract(f.camera);
            } else {
                c.reach[i] = 1.0;
                c.ends[i] = c.mouth.add(c.n.scale(c.length));
            }
            c.faces[i] = AlchemicBreathSignal.face(e, i);
        }
        // hang is at least 9, so the divisor hang − 8 is at least 1. hangT rises from age 8 to age
        // hang: hang 20 and age 14 give 6 / 12 = 0.5.
        int hang = Math.max(9, AlchemicBreathSignal.hang(e));
        c.front = AlchemicBreathSignal.front(f.age);
        c.hangT = Math.clamp((f.age - 8.0) / (hang - 8), 0.0, 1.0);
        // Settling runs only while ending, and its argument reaches 1 at endProgress 1 / 1.2,
        // about 0.83, before the end completes.
        c.settle = f.ending ? ArtsGeometry.smooth(Math.min(1.0, f.endProgress * 1.2)) : 0.0;
        // Puff density is 0.6 plus up to 0.2 that eases away starting at age 10 over 24 time
        // units.
        c.dens = 0.6 + 0.2 * (1.0 - ArtsGeometry.smooth((f.age - 10.0) / 24.0));
        c.glowK = 0.45 + 0.15 * AlchemicBreathShapes.night();
        // Dimmer in first person.
        c.vis = vis(f, 0.35) * (firstPerson(f.owner) ? 0.6 : 1.0);
        // Floor profile under the plume, probed only once hanging or settling, at most once
        // per effect and frame time.
        if ((c.settle > 0.0 || c.hangT > 0.2) && (!e.id().equals(c.floorsOf) || c.floorsAt != f.now)) {
            c.floorsOf = e.id();
            c.floorsAt = f.now;
            // Six probe points along the reached span. For span 8 these sit at 0, 1.6, 3.2, 4.8,
            // 6.4 and 7.85; the last is pulled back 0.15 so it lands inside the reach.
            double span = Math.max(0.5, c.length * c.reach[0]);
            for (int k = 0; k < 6; k++) {
                Vec3 w = mouthW.add(c.n.scale(Math.max(0.0, span * k / 5.0 - (k == 5 ? 0.15 : 0.0))));
                double fl = AlchemicBreathShapes.floor(w.x, w.y, w.z, 12);
                // A floor found above its probe point is stored as NaN so floorAt ignores it.
                c.floors[k] = fl > w.y + 0.01 ? Double.NaN : fl;
            }
        }
        return c;
    }

    /** While settling, pulls a camera-local point toward the floor profile at depth `d`,
     *  `lift` above it. */
    private static Vec3 settle(ArtsFrame f, Cone c, Vec3 p, double d, double lift) {
        // Blends the point's height toward the floor plus lift by the settle factor. Example:
        // settle 0.5, p.y 2 and a target of 0 give 1. Points without a usable floor stay where
        // they are.
        if (c.settle <= 0.0) return p;
        double fl = c.floorAt(d);
        if (Double.isNaN(fl)) return p;
        double target = fl - f.camera.y + lift;
        return new Vec3(p.x, p.y + (target - p.y) * c.settle, p.z);
    }

    private static void breath(int pass, VertexConsumer out, Matrix4f mat, ArtsFrame f) {
        // The cone is rebuilt on every pass call; the floor cache keeps this from repeating the
        // probes.
        Cone c = cone(f);
        if (c.vis <= 0.004) return;
        // Passes 0 and 22 queue the same puffs in the same order so body and glow line up. In pass
        // 0 the stain, envelope, streams and ring are drawn directly before the sorted puffs are
        // flushed on top. Pass 13 draws motes and passes 2 and 14 draw curls.
        switch (pass) {
            case 0 -> {
                coneStain(out, mat, f, c);
                envelope(out, mat, f, c);
                streams(pass, out, mat, f, c);
                shockRing(pass, out, mat, f, c);
                billows(f, c);
                bulbs(f, c);
                wisps(f, c);
                mouthPuff(f, c);
                splashes(f, c);
                flush(out, mat, true, 0.0); // body colours
            }
            case 22 -> {
                streams(pass, out, mat, f, c);
                shockRing(pass, out, mat, f, c);
                billows(f, c);
                bulbs(f, c);
                wisps(f, c);
                mouthPuff(f, c);
                splashes(f, c);
                flush(out, mat, false, c.glowK);
            }
            case 13 -> motes(out, mat, f, c);
            case 2 -> curls(pass, out, mat, f, c);
            case 14 -> curls(pass, out, mat, f, c);
            default -> {}
        }
    }

    /**
     * Clip plane for the cone stain. coneStain sets these before each stain call, and CONE_CLIP
     * reads them while that call runs.
     */
    private static double clipX, clipZ, clipNX, clipNZ, clipReach;
    /** Pushes stain points back behind the plane at the plume's reach along its horizontal
     *  heading; returns how far a point was moved. */
    private static final AlchemicBreathShapes.Clip CONE_CLIP = xz -> {
        // a is the horizontal distance of the point along the heading from the mouth. A point
        // beyond clipReach is moved back onto the plane. Example: clipReach 5 and a = 6.5 move it
        // back 1.5 and return 1.5.
        double a = (xz[0] - clipX) * clipNX + (xz[1] - clipZ) * clipNZ;
        if (a <= clipReach) return 0;
        double pull = a - clipReach;
        xz[0] -= clipNX * pull;
        xz[1] -= clipNZ * pull;
        return pull;
    };

    /** Ground stains under the plume, one per colour along its length, laid on the floor
     *  profile and clipped at the plume's reach. Grows with the hang and the settle. */
    private static void coneStain(VertexConsumer out, Matrix4f mat, ArtsFrame f, Cone c) {
        // Stains fade in once hangT passes 0.25 and grow stronger with settling, up to 0.72 of
        // plume visibility.
        double vis = c.vis * (0.22 * ArtsGeometry.smooth((c.hangT - 0.25) / 0.75) + 0.5 * c.settle);
        if (vis <= 0.01) return;
        Vec3 mouthW = f.world(c.mouth);
        double horiz = Math.sqrt(c.n.x * c.n.x + c.n.z * c.n.z);
        clipX = mouthW.x;
        clipZ = mouthW.z;
        // A nearly vertical plume (horizontal part of the axis under 0.2) gets an effectively
        // unlimited clip distance.
        if (horiz < 0.2) { clipNX = 0; clipNZ = 1; clipReach = 1e9; } else {
            clipNX = c.n.x / horiz;
            clipNZ = c.n.z / horiz;
            Vec3 endW = f.world(c.ends[0]);
            // The clip distance is ray 0's endpoint projected onto the horizontal heading, less
            // 0.05.
            clipReach = (endW.x - mouthW.x) * clipNX + (endW.z - mouthW.z) * clipNZ - 0.05;
        }
        for (int q = 0; q < 3; q++) {
            // Three stains sit at 0.30, 0.57 and 0.84 of the reached front length. Example: length
            // 10, reach 0.8 and front 1 give depths 2.4, 4.56 and 6.72.
            double d = c.length * c.reach[0] * c.front * (0.30 + 0.27 * q);
            double fl = c.floorAt(d);
            // A stain is skipped where the floor profile has no usable height.
            if (Double.isNaN(fl)) continue;
            Vec3 w = f.world(c.mouth.add(c.n.scale(d)));
            double r = c.radius(d);
            AlchemicBreathShapes.stain(out, mat, f.camera, w.x, fl, w.z, clipNX, clipNZ,
                    r * (1.2 + 0.35 * c.settle), r * (1.05 + 0.3 * c.settle), 8,
                    ArtsGeometry.hash(c.seed, 900 + q) * TAU + f.age * 0.002,
                    body(c.col[q % c.count], new Vec3(w.x, fl + 0.5, w.z)), vis * (1.0 - 0.15 * q),
                    CONE_CLIP);
        }
    }

    /** The hazy volume of the plume: one tapered tube along the front, sagging through the
     *  hang. */
    private static void envelope(VertexConsumer out, Matrix4f mat, ArtsFrame f, Cone c) {
        // The envelope fades out completely as the plume settles and is skipped while its reached
        // length is under 0.6.
        double a = c.vis * (1.0 - c.settle) * 0.20;
        double len = c.front * c.length * c.reach[0];
        if (a <= 0.004 || len < 0.6) return;
        PTS.clear();
        for (int j = 0; j <= 10; j++) {
            // Eleven axis samples sag linearly to 0.25 × hangT below the axis at the far end.
            PTS.add(c.mouth.add(c.n.scale(len * j / 10.0)).add(0, -0.25 * c.hangT * j / 10.0, 0));
        }
        double age = f.age, hangT = c.hangT;
        int seed = c.seed;
        Cone cc = c;
        // One colour for the whole tube, from the average colour, shaded at the middle sample.
        int colour = ArtsGeometry.shade(AlchemicBreathShapes.bodyOf(AlchemicBreathShapes.light(c.avg, 0.12)), f.world(PTS.get(5)));
        ArtsGeometry.tube(out, mat, PTS, 16,
                t -> cc.radius(t * len) * (1.1 + 0.14 * ArtsGeometry.noise(t * 4.0 + age * 0.05, seed + 5)) * (1.0 + 0.15 * hangT),
                t -> a * ArtsGeometry.smooth(t / 0.22) * ArtsGeometry.smooth((1.0 - t) / 0.3) * nearAt(PTS, t), colour, -age * 0.04, 2.0);
    }

    /** One helical strand per colour (at least two) wound round the cone axis, sagging with
     *  the hang and settling onto the floor. */
    private static void streams(int pass, VertexConsumer out, Matrix4f mat, ArtsFrame f, Cone c) {
        // At least two strands. With a single colour, the second strand uses a lightened copy of
        // it.
        int strands = Math.max(2, c.count);
        // Winding angle, negative so strands twist one way; it eases in over the first 12.8 time
        // units and then keeps drifting slowly.
        double windup = -(1.3 * ArtsGeometry.easeOut(f.age / 12.8) + f.age * 0.014);
        for (int k = 0; k < strands; k++) {
            int rgb = c.count == 1 && k == 1 ? AlchemicBreathShapes.light(c.col[0], 0.4) : c.col[k % c.count];
            double phase = TAU * k / strands + ArtsGeometry.hash(c.seed, 700 + k) * 0.6;
            double turns = 1.1 + 0.5 * ArtsGeometry.hash(c.seed, 710 + k);
            double orbit = 0.34 + 0.1 * ArtsGeometry.hash(c.seed, 720 + k);
            // Strand length is limited by ray 0's reach and by the reach toward the angle where
            // the strand ends, so strands stop short where a ray was blocked.
            double reach = Math.min(c.reach[0], c.reachAt(phase + TAU * turns + windup, 0.45));
            double len = c.front * c.length * reach;
            // Strands shorter than 0.5 blocks are skipped.
            if (len < 0.5) continue;
            PTS.clear();
            for (int j = 0; j <= 20; j++) {
                double u = j / 20.0;
                double d = u * len;
                double az = phase + TAU * turns * u + windup;
                double r = c.radius(d);
                // Orbit radius is a hash-picked 0.34 to 0.44 of the local plume radius, widened by
                // the hang and wobbled by noise. The vertical term sags the strand quadratically
                // toward its tip.
                double alt = r * orbit * (1.0 + 0.35 * c.hangT)
                        + ArtsGeometry.noise(u * 3.2 + f.age * 0.05, c.seed + 730 + k) * 0.16 * r;
                Vec3 p = c.mouth.add(c.n.scale(d))
                        .add(c.right.scale(Math.cos(az) * alt))
                        .add(c.up.scale(Math.sin(az) * alt - 0.3 * c.hangT * u * u));
                PTS.add(settle(f, c, p, d, 0.18));
            }
            double hangT = c.hangT, settled = c.settle;
            double base = c.vis * (pass == 0 ? 0.55 : 0.30);
            int colour = pass == 0 ? body(rgb, f.world(PTS.get(10))) : AlchemicBreathShapes.glowOf(rgb);
            // Tube width grows from 0.05 at the mouth to 0.32 at the tip, widens by up to 45% with
            // the hang and narrows by up to 55% as it settles.
            ArtsGeometry.tube(out, mat, PTS, 7,
                    u -> (0.05 + 0.27 * u) * (1.0 + 0.45 * hangT) * (1.0 - 0.55 * settled),
                    u -> base * ArtsGeometry.smooth(u / 0.10) * ArtsGeometry.smooth((1.0 - u) / 0.20) * nearAt(PTS, u),
                    colour, -f.age * 0.08 + k * 0.37, 1.8);
        }
    }

    // ===================================================================== PLUME (events)

    /** A wobbling ring running out along the cone right after the release; gone once
     *  settling. */
    private static void shockRing(int pass, VertexConsumer out, Matrix4f mat, ArtsFrame f, Cone c) {
        // post = age / 8. The ring is drawn until post reaches 1.3 (age 10.4) and never once
        // settling starts.
        double post = f.age / 8.0;
        if (post >= 1.3 || c.settle > 0.0) return;
        double range = Math.max(1.0, c.length * c.reach[0]);
        // The ring travels from 0.5 blocks out toward 85% of the reached range. With range 10 it
        // heads to 8.5.
        double offset = 0.5 + (range * 0.85 - 0.5) * ArtsGeometry.easeOut(Math.min(1.0, post));
        double radius = c.radius(offset) * (0.55 + 0.5 * ArtsGeometry.easeOut(Math.min(1.0, post * 1.2))) + 0.2;
        double vis = c.vis * (1.0 - ArtsGeometry.smooth((post - 0.3) / 1.0))
                * ArtsGeometry.smooth(post / 0.08) * (pass == 0 ? 0.55 : 0.45);
        if (vis <= 0.004) return;
        double h = ArtsGeometry.hash(c.seed, 1700);
        PTS.clear();
        // 25 samples close the loop. Three- and five-lobed wobble reshapes the ring, and `lag`
        // shifts parts of it along the axis so it is not planar.
        for (int j = 0; j <= 24; j++) {
            double ang = j / 24.0 * TAU;
            double wob = 1.0 + 0.09 * Math.sin(3 * ang + h * TAU) + 0.05 * Math.sin(5 * ang + f.age * 0.4);
            double lag = 0.15 * Math.sin(2 * ang + h * 9.0);
            PTS.add(c.mouth.add(c.n.scale(offset + lag))
                    .add(c.right.scale(Math.cos(ang) * radius * wob))
                    .add(c.up.scale(Math.sin(ang) * radius * wob)));
        }
        int colour = pass == 0
                ? ArtsGeometry.shade(AlchemicBreathShapes.bodyOf(AlchemicBreathShapes.light(c.avg, 0.12)), f.world(c.mouth.add(c.n.scale(offset))))
                : AlchemicBreathShapes.glowOf(c.avg);
        double thick = 0.1 + 0.14 * ArtsGeometry.easeOut(Math.min(1.0, post));
        ArtsGeometry.tube(out, mat, PTS, 7, u -> thick, u -> vis * nearAt(PTS, u), colour, -f.age * 0.12, 3.0);
    }

    /** The billowing body of the plume: puffs spread through the cone as the front reaches
     *  them, plus a few core puffs near the axis; kept above the floor and flattened onto it
     *  while settling. */
    private static void billows(ArtsFrame f, Cone c) {
        // The number of shell puffs grows with plume length: length 10 gives 7 + 4 = 11, followed
        // by CORE core puffs with their own hash base.
        int n = 7 + (int) Math.round(c.length * 0.4);
        for (int i = 0; i < n + CORE; i++) {
            boolean core = i >= n;
            int j = core ? i - n : i;
            int base = core ? 1800 : 100;
            double s0 = ArtsGeometry.hash(c.seed, base + j);
            double s1 = ArtsGeometry.hash(c.seed, base + 30 + j);
            double s2 = ArtsGeometry.hash(c.seed, base + 60 + j);
            double s3 = ArtsGeometry.hash(c.seed, base + 90 + j);
            double s4 = ArtsGeometry.hash(c.seed, base + 120 + j);
            // Core puffs spread over 0.1 to 0.82 of the length, shell puffs over 0.13 to 1, each
            // with jitter.
            double u = core ? 0.1 + 0.72 * (j + 0.5 + 0.6 * (s0 - 0.5)) / CORE
                    : Math.clamp(0.13 + 0.87 * (j + 0.75 * s0) / n, 0.0, 1.0);
            // Each puff starts growing one time unit after the front arrives at its depth and
            // takes 5 to 9 units to grow; a puff with grow ≤ 0 is not queued.
            double grow = (f.age - AlchemicBreathSignal.arrival(u) - 1.0) / (5.0 + 4.0 * s3);
            if (grow <= 0.0) continue;
            double scale = ArtsGeometry.backOut(grow);
            // Azimuth drift alternates direction between even and odd puffs.
            double drift = f.age * (0.004 + 0.007 * s1) * (j % 2 == 0 ? 1 : -1);
            double az = (core ? j * 2.1 : j * GOLDEN) + s1 * 0.8 + drift;
            // Core puffs stay within 0.1 of the axis. Shell puffs take rho from 0.15 to 0.75, and
            // the square root spreads them evenly over the cross-section.
            double rho = core ? 0.10 * s2 : 0.15 + 0.60 * Math.sqrt(s2);
            double reachR = c.reachAt(az, rho) * c.length;
            double along = u * c.length;
            // Depth moves forward with the hang but stays short of the ray reach in that direction
            // by 0.3 of the local radius, so puffs do not pass through what stopped the ray.
            double d = Math.min(along + 0.5 * c.hangT * (0.4 + s1), reachR - 0.3 * c.radius(Math.min(along, reachR)));
            if (d < 0.25) continue;
            double r = c.radius(d);
            double alt = rho * r * (1.0 + 0.3 * c.hangT)
                    + ArtsGeometry.noise(f.age * 0.03 + i * 1.7, c.seed + 200) * 0.12 * r;
            double laze = az + c.hangT * 0.5 * (s0 - 0.5);
            double size = r * (core ? 0.34 + 0.14 * s3 : 0.4 + 0.28 * s3) * (1.0 + 0.35 * c.hangT) * scale;
            Vec3 p = c.mouth.add(c.n.scale(d))
                    .add(c.right.scale(Math.cos(laze) * alt))
                    .add(c.up.scale(Math.sin(laze) * alt - 0.22 * c.hangT * (0.6 + s2)));
            // Per-axis radii vary with the hashes. Full settling flattens the height to 30% and
            // widens the footprint by half.
            double rx = size * (1.05 + 0.3 * s0), ry = size * (0.78 + 0.22 * s1), rz = size * (0.95 + 0.2 * s4);
            if (c.settle > 0.0) {
                ry *= 1.0 - 0.7 * c.settle;
                rx *= 1.0 + 0.5 * c.settle;
                rz *= 1.0 + 0.5 * c.settle;
            }
            // Keep the puff above the floor found beneath it (probed from the higher of the
            // puff and the cone axis), and sink it onto that floor while settling.
            Vec3 groundAt = c.mouth.add(c.n.scale(d));
            // The floor is probed from the higher of the puff and the axis point, in world
            // coordinates, so a puff dipping into the ground still finds the surface above it.
            double clampFrom = Math.max(p.y, groundAt.y) + f.camera.y;
            double fl = AlchemicBreathShapes.floor(p.x + f.camera.x, clampFrom, p.z + f.camera.z, 12);
            // A floor is used only if found at or below the probe start. The centre is kept at
            // least 0.6 × ry above it, and settling then pulls it toward 0.7 × ry.
            if (!Double.isNaN(fl) && fl <= clampFrom + 0.01) {
                double low = fl - f.camera.y + 0.6 * ry;
                if (p.y < low) p = new Vec3(p.x, low, p.z);
                if (c.settle > 0.0) {
                    double target = fl - f.camera.y + ry * 0.7;
                    p = new Vec3(p.x, p.y + (target - p.y) * c.settle, p.z);
                }
            }
            // Spin about the vertical, in a direction chosen by s0.
            double spin = f.age * (0.012 + 0.02 * s4) * (s0 < 0.5 ? 1 : -1) + s0 * TAU;
            Vec3 ax = new Vec3(Math.cos(spin), 0, Math.sin(spin));
            Vec3 az3 = new Vec3(-Math.sin(spin), 0, Math.cos(spin));
            // The colour index is offset by 0 to 2 from s4, so neighbouring puffs rarely share a
            // colour.
            int rgb = c.col[(i + (int) (s4 * 3)) % c.count];
            // Core puffs are 20% denser, capped at 0.85.
            double dens = core ? Math.min(0.85, c.dens * 1.2) : c.dens;
            queue(p, ax, UP, az3, rx, ry, rz, c.vis * Math.min(1.0, grow) * dens, body(rgb, f.world(p)), AlchemicBreathShapes.glowOf(rgb), f.age * 0.008 * (s3 - 0.5) * 2 + s2, c.seed + i * 13, f.age * (0.03 + 0.05 * s1) + s3 * 7.0);
        }
    }

    /** Three bulbs at the front early on, swelling outward and fading as they burst; not
     *  drawn after age 14 or while settling. */
    private static void bulbs(ArtsFrame f, Cone c) {
        if (f.age > 14.0 || c.settle > 0.0) return;
        // `up` has argument (age − 7) / 5, so bulbs swell from age 7 toward age 12. Their alpha is
        // multiplied by 1 − up, so they fade as they swell.
        double up = ArtsGeometry.smooth((f.age - 8.0 + 1.0) / 5.0);
        for (int j = 0; j < BULBS; j++) {
            double s0 = ArtsGeometry.hash(c.seed, 1600 + j);
            double s1 = ArtsGeometry.hash(c.seed, 1610 + j);
            double s2 = ArtsGeometry.hash(c.seed, 1620 + j);
            double az = j * TAU / BULBS + s0 * 1.3;
            double rho = 0.12 + 0.2 * s1;
            double reachR = c.reachAt(az, rho) * c.length;
            // Bulbs ride at 0.93 to 0.98 of the front length and stay 0.25 short of the ray reach.
            double d = Math.min(c.front * c.length * (0.93 + 0.05 * s2), reachR - 0.25);
            if (d < 0.35) continue;
            double r = c.radius(d);
            double alt = rho * r * (1.0 + 1.6 * up);
            double size = r * (0.5 + 0.16 * s2) * (1.0 + 0.8 * up) * ArtsGeometry.smooth(0.35 + f.age / 2.0);
            // Bulbs are pushed 0.5 forward and pushed outward as they swell.
            Vec3 p = c.mouth.add(c.n.scale(d + 0.5 * up))
                    .add(c.right.scale(Math.cos(az) * alt))
                    .add(c.up.scale(Math.sin(az) * alt));
            int rgb = c.col[j % c.count];
            double spin = s0 * TAU + f.age * 0.08;
            queue(p, new Vec3(Math.cos(spin), 0, Math.sin(spin)), UP, new Vec3(-Math.sin(spin), 0, Math.cos(spin)), size * 1.1, size * 0.9, size, c.vis * 0.78 * (1.0 - up), body(rgb, f.world(p)), AlchemicBreathShapes.glowOf(rgb), s1, c.seed + 1600 + j * 7, f.age * 0.12 + j);
        }
    }

    /** One puff blooming just in front of the mouth during the first half second; not drawn
     *  while settling. */
    private static void mouthPuff(ArtsFrame f, Cone c) {
        // The puff lives for the first 10 time units of age.
        double u = f.age / 10.0;
        if (u >= 1.0 || c.settle > 0.0) return;
        Vec3 p = c.mouth.add(c.n.scale(0.6 + 0.9 * ArtsGeometry.easeOut(u)));
        double s = 0.25 + 0.6 * ArtsGeometry.easeOut(u * 1.6);
        queue(p, c.right, c.up, c.n, s, s, s * 1.3, c.vis * 0.6 * (1.0 - ArtsGeometry.smooth(u)), body(c.col[0], f.world(p)), AlchemicBreathShapes.glowOf(c.col[0]), 0.0, c.seed + 1650, f.age * 0.2);
    }

    /** Places curl slot `w` for this frame, filling the curl* fields; false while the slot has
     *  not started or has no room. Each slot repeats in cycles with a fresh seed. */
    private static boolean curlAt(ArtsFrame f, Cone c, int w) {
        double s0 = ArtsGeometry.hash(c.seed, 300 + w);
        double u0 = 0.28 + 0.67 * ArtsGeometry.hash(c.seed, 310 + w);
        // A slot starts 1 to 8 time units after the front arrives at its depth u0, and each of its
        // cycles lasts 20 to 36 units.
        double phase = AlchemicBreathSignal.arrival(u0) + 1.0 + 7.0 * s0;
        double life = 20.0 + 16.0 * ArtsGeometry.hash(c.seed, 320 + w);
        double level = f.age - phase;
        if (level < 0) return false;
        // Cycle index and per-cycle seed. Example: phase 10, life 25 and age 72 give level 62,
        // cycle 2 and curlU = 12 / 25 = 0.48. Each cycle's seed gives it a new angle and size.
        int cycle = (int) (level / life);
        int cs = c.seed * 31 + w * 7919 + cycle * 104729;
        double az = ArtsGeometry.hash(cs, 1) * TAU;
        double reachR = c.reachAt(az, 0.9) * c.length;
        // Each later cycle sits 0.3 further out, capped 0.4 short of the reach toward its angle
        // near the wall; under 0.6 the slot is idle.
        double d = Math.min(u0 * c.length + cycle * 0.3, reachR - 0.4);
        if (d < 0.6) return false;
        double r = c.radius(d);
        curlU = (level - cycle * life) / life;
        curlCycle = cycle;
        curlSeed = cs;
        curlD = d;
        curlRadial = c.right.scale(Math.cos(az)).add(c.up.scale(Math.sin(az)));
        // The curl anchors on the plume wall at 80% of the local radius, in the radial direction
        // of its angle.
        curlAnchor = c.mouth.add(c.n.scale(d)).add(curlRadial.scale(r * 0.8));
        // Curl size is 0.3 to 0.7, scaled by how wide the plume is here relative to its half
        // width.
        curlSize = (0.30 + 0.40 * ArtsGeometry.hash(cs, 2)) * (0.6 + 0.5 * r / c.half);
        return true;
    }

    /**
     * Outputs of curlAt(); valid only right after it returns true, so callers copy them before the
     * next call.
     */
    private static double curlU, curlD, curlSize;
    private static int curlCycle, curlSeed;
    private static Vec3 curlAnchor, curlRadial;

    /** Small puffs drifting off the plume wall at the first curl slots. */
    private static void wisps(ArtsFrame f, Cone c) {
        // Wisps use slots 0 to 3, the same slots as the first four curls. curlAt() gives the same
        // result for the same slot and frame, so each wisp rides with its curl.
        for (int w = 0; w < WISPS; w++) {
            if (!curlAt(f, c, w)) continue;
            double u = curlU;
            double s2 = ArtsGeometry.hash(curlSeed, 5);
            // A wisp swells over the first quarter of its cycle, keeps growing, drifts outward,
            // forward and up, and fades after 0.35 of the cycle.
            double size = curlSize * (0.55 + 0.35 * s2) * ArtsGeometry.smooth(u / 0.25) * (1.0 + 0.7 * u) * (1.0 - 0.4 * c.settle);
            Vec3 p = curlAnchor.add(curlRadial.scale(u * 0.9 * curlSize + 0.2))
                    .add(c.n.scale(u * 0.45))
                    .add(0, u * 0.3, 0);
            p = settle(f, c, p, curlD, 0.15);
            int rgb = c.col[(w + curlCycle) % c.count];
            queue(p, X, UP, Z, size, size * 0.8, size, c.vis * 0.5 * (1.0 - ArtsGeometry.smooth((u - 0.35) / 0.65)), body(rgb, f.world(p)), AlchemicBreathShapes.glowOf(rgb), s2, curlSeed, f.age * 0.09 + s2 * 5.0);
        }
    }

    /** Splashes where rays stop short on a surface; nearby hits on similarly facing surfaces
     *  merge into one. */
    private static final double[] SPX = new double[SPLASHES], SPY = new double[SPLASHES],
            SPZ = new double[SPLASHES], SPW = new double[SPLASHES], SPA = new double[SPLASHES], SPD = new double[SPLASHES];
    /**
     * Splash slots: position, merge weight, earliest arrival time, depth along the axis and source
     * ray.
     */
    private static final int[] SPR = new int[SPLASHES];

    private static void splashes(ArtsFrame f, Cone c) {
        // Merging is first-come, so the visiting order decides which rays claim the six slots.
        int kept = 0;
        for (int o = 0; o < RAYS; o++) {
            // Ray 0 first, then rays 7–12, then rays 1–6.
            int r = o == 0 ? 0 : (o <= 6 ? 6 + o : o - 6);
            double reach = c.reach[r];
            Vec3 face = c.faces[r];
            // Only rays that stop short (reach of 0.94 or less), at least one block out and with a
            // known surface face make splashes.
            if (reach > 0.94 || reach * c.length < 1.0 || face == null) continue;
            Vec3 end = c.ends[r];
            double arrive = AlchemicBreathSignal.arrival(reach);
            int into = -1;
            for (int k = 0; k < kept; k++) {
                double ddx = end.x - SPX[k], ddy = end.y - SPY[k], ddz = end.z - SPZ[k];
                // A hit joins an earlier splash whose face points almost the same way (dot above
                // 0.9) and which lies within 1.6 blocks.
                if (c.faces[SPR[k]].dot(face) > 0.9 && ddx * ddx + ddy * ddy + ddz * ddz < 1.6 * 1.6) {
                    into = k;
                    break;
                }
            }
            if (into >= 0) {
                // Merging raises the weight by 0.3 up to 1.9, keeps the earliest arrival and moves
                // the splash 30% toward the new hit.
                SPW[into] = Math.min(1.9, SPW[into] + 0.3);
                SPA[into] = Math.min(SPA[into], arrive);
                SPX[into] += (end.x - SPX[into]) * 0.3;
                SPY[into] += (end.y - SPY[into]) * 0.3;
                SPZ[into] += (end.z - SPZ[into]) * 0.3;
            } else if (kept < SPLASHES) {
                SPX[kept] = end.x;
                SPY[kept] = end.y;
                SPZ[kept] = end.z;
                SPW[kept] = 1.0;
                SPA[kept] = arrive;
                SPD[kept] = reach * c.length;
                SPR[kept++] = r;
            }
        }
        for (int k = 0; k < kept; k++) {
            // Each splash eases in over 12 time units after the front reaches its ray; before that
            // it is skipped.
            double a = ArtsGeometry.easeOut((f.age - SPA[k]) / 12.0);
            if (a <= 0.0) continue;
            int r = SPR[k];
            Vec3 face = c.faces[r];
            double s1 = ArtsGeometry.hash(c.seed, 800 + r);
            double w = SPW[k];
            int rgb = c.col[r % c.count];
            double cs = Math.cos(s1 * TAU), sn = Math.sin(s1 * TAU);
            // Faces with an upward component above 0.7 are treated as floors.
            if (face.y > 0.7) {
                // Upward faces get a flat puddle; other faces a puff pressed against them.
                double s = (1.1 + 0.7 * a) * (0.8 + 0.25 * w) * (1.0 + 0.25 * c.hangT + 0.45 * c.settle);
                double ry = (0.12 + 0.06 * a) * (1.0 - 0.4 * c.settle);
                Vec3 p = new Vec3(SPX[k], SPY[k] + ry * 0.35, SPZ[k]);
                queue(p, new Vec3(cs, 0, sn), UP, new Vec3(-sn, 0, cs), s * (1.0 + 0.25 * s1), ry, s * (0.85 + 0.3 * s1), c.vis * 0.42 * a, body(rgb, f.world(p).add(0, 0.5, 0)), AlchemicBreathShapes.glowOf(rgb), s1, c.seed + 500 + r, f.age * 0.05 + s1 * 3.0);
            } else {
                // Builds a frame on the surface with ay along the face normal, so the small radius
                // squashes the puff against the surface.
                Vec3 u = ArtsGeometry.perpendicular(face);
                Vec3 v = face.cross(u).normalize();
                Vec3 ax = u.scale(cs).add(v.scale(sn));
                Vec3 ay = face;
                Vec3 az = v.scale(cs).subtract(u.scale(sn));
                double s = (0.35 + 0.55 * a) * (0.6 + 0.4 * c.radius(SPD[k]) / c.half) * (1.0 + 0.3 * c.hangT) * (0.85 + 0.25 * w);
                Vec3 p = new Vec3(SPX[k], SPY[k], SPZ[k]).add(face.scale(0.1 + 0.06 * a));
                // Wall splashes slide toward the floor profile only while settling.
                if (c.settle > 0.0) p = settle(f, c, p, SPD[k], 0.15);
                queue(p, ax, ay, az, s * (1.0 + 0.3 * s1), 0.16 + 0.12 * a, s * (0.85 + 0.3 * s1), c.vis * 0.40 * a * (1.0 - 0.4 * c.settle), body(rgb, f.world(p)), AlchemicBreathShapes.glowOf(rgb), s1, c.seed + 500 + r, f.age * 0.05 + s1 * 3.0);
            }
        }
    }

    /** Curling ribbons unrolling off the plume wall, one per live curl slot. */
    private static void curls(int pass, VertexConsumer out, Matrix4f mat, ArtsFrame f, Cone c) {
        // Up to CURLS slots. A slot is skipped while curlAt() reports it has not started or has no
        // room.
        for (int w = 0; w < CURLS; w++) {
            if (!curlAt(f, c, w)) continue;
            double u = curlU;
            int cs = curlSeed;
            Vec3 radial = curlRadial, anchor = curlAnchor;
            double size = curlSize, d = curlD;
            // `grow` unrolls the spiral over the first part of the cycle, and `taper` fades it
            // through the second half.
            double grow = ArtsGeometry.easeOut(u * 1.7);
            double taper = 1.0 - ArtsGeometry.smooth((u - 0.5) / 0.5);
            double turns = 1.0 + 0.45 * ArtsGeometry.hash(cs, 3);
            PTS.clear();
            for (int j = 0; j <= 14; j++) {
                // Each sample turns through the spiral and its radius grows from 12% to 100% of
                // size. The spiral lies in the plane of the radial and axis directions and drifts
                // out, forward and up over the cycle.
                double t = j / 14.0 * grow;
                double th = t * TAU * turns;
                double rr = size * (0.12 + 0.88 * t);
                Vec3 p = anchor
                        .add(radial.scale(Math.sin(th) * rr + u * 0.5 * size))
                        .add(c.n.scale((1.0 - Math.cos(th)) * rr * 0.75 + u * 0.35))
                        .add(0, u * 0.12, 0);
                PTS.add(settle(f, c, p, d, 0.15));
            }
            int rgb = c.col[(w + curlCycle) % c.count];
            double a = c.vis * taper * (pass == 2 ? 0.55 : 0.45) * (1.0 - 0.6 * c.settle);
            double wide = 0.5 + size;
            int colour = pass == 2 ? body(rgb, f.world(anchor)) : AlchemicBreathShapes.glowOf(rgb);
            ArtsGeometry.ribbon(out, mat, PTS, t -> (0.09 * (1.0 - t) + 0.025) * wide, t -> a * ArtsGeometry.smooth(t / 0.08) * ArtsGeometry.smooth((1.0 - t) / 0.3) * nearAt(PTS, t), colour, -f.age * 0.05 + w, 1.2);
        }
    }

    /** Glowing motes drifting through the plume, plus two fading glows at the mouth right
     *  after the release. */
    private static void motes(VertexConsumer out, Matrix4f mat, ArtsFrame f, Cone c) {
        for (int i = 0; i < MOTES; i++) {
            double s0 = ArtsGeometry.hash(c.seed, 600 + i);
            double s1 = ArtsGeometry.hash(c.seed, 620 + i);
            double s2 = ArtsGeometry.hash(c.seed, 640 + i);
            double s3 = ArtsGeometry.hash(c.seed, 660 + i);
            double s4 = ArtsGeometry.hash(c.seed, 680 + i);
            // Each mote has a fixed depth from 0.1 to 1 of the length and appears only after the
            // front arrives there.
            double u = 0.10 + 0.90 * s0;
            if (f.age < AlchemicBreathSignal.arrival(u)) continue;
            double az = s1 * TAU;
            double rho = Math.sqrt(s2) * 0.85;
            double d = Math.min(u * c.length, c.reachAt(az, rho) * c.length - 0.2);
            if (d < 0.3) continue;
            double r = c.radius(d) * rho;
            // Each loop moves the mote 0.4 along the axis and 0.5 up, and sin(loop·π) fades it in
            // and out once per loop.
            double loop = (f.age * (0.02 + 0.025 * s3) + s4) % 1.0;
            Vec3 p = c.mouth.add(c.n.scale(d + loop * 0.4))
                    .add(c.right.scale(Math.cos(az) * r))
                    .add(c.up.scale(Math.sin(az) * r))
                    .add(0, loop * 0.5 - 0.3 * c.hangT, 0);
            p = settle(f, c, p, d, 0.12);
            ArtsGeometry.glow(out, mat, f.rotation, p, 0.05 + 0.06 * s3,
                    AlchemicBreathShapes.light(c.col[i % c.count], 0.55),
                    c.vis * 0.75 * Math.sin(loop * Math.PI));
        }
        // Two mouth glows fade out over the first 14 time units. The second one uses the second
        // colour when there is one.
        double halo = 1.0 - ArtsGeometry.smooth(f.age / 14.0);
        if (halo > 0) {
            double size = 0.55 + 0.5 * ArtsGeometry.easeOut(f.age / 2.5);
            ArtsGeometry.glow(out, mat, f.rotation, c.mouth.add(c.n.scale(0.7)), size, AlchemicBreathShapes.light(c.col[0], 0.35), halo * 0.85 * c.vis);
            ArtsGeometry.glow(out, mat, f.rotation, c.mouth.add(c.n.scale(1.7)), size * 0.75, AlchemicBreathShapes.light(c.col[c.count > 1 ? 1 : 0], 0.45), halo * 0.5 * c.vis);
        }
    }

    // ===================================================================== DOSE

    private static void dose(int pass, VertexConsumer out, Matrix4f mat, ArtsFrame f) {
        // The dose kind is read from the rounded X of the effect vector. Kinds 1 and 2 use darker
        // colours with downward, contracting motion; kind 3 blends in a fixed tint.
        int kind = (int) Math.round(f.e.vector().x);
        // Without a target entity, height and width come from the effect vector's Y and radius,
        // with minimums of 0.4 and 0.3.
        double h = f.target != null ? f.targetHeight : Math.max(0.4, f.e.vector().y);
        double w = f.target != null ? f.targetWidth : Math.max(0.3, f.e.radius());
        Vec3 feet = f.body;
        // The dose runs over 26 time units and fades out after 55% of that. The caster's own view
        // sees it at 30%.
        double t = Math.clamp(f.age / 26.0, 0.0, 1.0);
        double vis = f.presence * (1.0 - ArtsGeometry.smooth((t - 0.55) / 0.45));
        if (f.ownView()) vis *= 0.3;
        if (vis <= 0.004) return;
        int col = AlchemicBreathSignal.colour(f.e, 0);
        boolean loss = kind == 1 || kind == 2;
        int seed = f.seed();

        switch (pass) {
            case 0, 22 -> {
                // Kind 2 spreads wider and faster, with an opacity that falls off steeply.
                double a = kind == 2 ? ArtsGeometry.easeOut(t * 1.6) : ArtsGeometry.smooth(t * 1.4);
                double spread = w * 0.5 + (kind == 2 ? 0.25 + 0.9 * a : 0.2 + 0.45 * a);
                double op = vis * (kind == 2 ? 0.38 * Math.pow(1.0 - t, 1.5) : 0.18 * (1.0 - t));
                int rgb = kind == 3 ? ArtsGeometry.mix(col, 0xFFB8C8, 0.45)
                                    : (loss ? AlchemicBreathShapes.dark(col, kind == 2 ? 0.5 : 0.3)
                                            : AlchemicBreathShapes.light(col, 0.15));
                Vec3 p = feet.add(0, h * 0.55, 0);
                boolean body = pass == 0;
                AlchemicBreathShapes.puff(out, mat, p, X, UP, Z, spread, h * 0.5 + spread * 0.4, spread,
                        6, 10, body ? ArtsGeometry.shade(rgb, f.world(p)) : AlchemicBreathShapes.glowOf(rgb),
                        body ? op : op * 0.45, f.age * 0.01, seed, 0.2, body, f.age * 0.08);
            }
            case 2, 14 -> {
                // Three helical ribbons round the target. For the loss kinds the head descends
                // from 1.15 to 0.35 of the height with the tail 0.5 above it; otherwise the head
                // rises from −0.05 to 1.2 with the tail 0.55 below.
                for (int k = 0; k < 3; k++) {
                    double a0 = TAU * k / 3.0 + ArtsGeometry.hash(seed, k) * 1.2;
                    double dir = (loss ? -1 : 1) * (1.4 + 0.5 * ArtsGeometry.hash(seed, 10 + k));
                    double headU = loss ? 1.15 - 0.8 * ArtsGeometry.easeOut(t * 1.25)
                                        : -0.05 + 1.25 * ArtsGeometry.easeOut(t * 1.2);
                    double tailU = loss ? headU + 0.5 : headU - 0.55;
                    PTS.clear();
                    for (int j = 0; j <= 14; j++) {
                        double s = tailU + (headU - tailU) * j / 14.0;
                        // Samples are clamped to −0.05..1.2 of the height, so the ribbon gathers
                        // at those limits instead of leaving the body.
                        double cl = Math.clamp(s, -0.05, 1.2);
                        double rr = loss ? w * 0.5 + 0.12 + (1.0 - ArtsGeometry.easeOut(t * 1.3)) * (0.55 + 0.45 * j / 14.0)
                                         : (w * 0.5 + 0.28) * (1.0 - 0.25 * cl) + 0.08 * Math.sin(s * 7.0 + k);
                        // The twist direction follows the kind, and the whole helix also turns
                        // over time.
                        double ang = a0 + cl * TAU * dir * 0.6 + t * 2.4 * Math.signum(dir);
                        PTS.add(feet.add(Math.cos(ang) * rr, cl * h, Math.sin(ang) * rr));
                    }
                    double op = vis * (pass == 2 ? 0.55 : 0.60);
                    int colour = pass == 2
                            ? ArtsGeometry.shade(loss ? AlchemicBreathShapes.dark(col, 0.35) : AlchemicBreathShapes.bodyOf(AlchemicBreathShapes.light(col, 0.1)), f.world(feet))
                            : AlchemicBreathShapes.glowOf(col);
                    ArtsGeometry.ribbon(out, mat, PTS, s -> 0.045 + 0.035 * Math.sin(s * Math.PI),
                            s -> op * ArtsGeometry.smooth(s / 0.25) * ArtsGeometry.smooth((1.0 - s) / 0.25) * nearAt(PTS, s), colour, -f.age * 0.1 + k, 1.0);
                }
                // A ground ring contracts toward the body for the loss kinds; otherwise it expands
                // and rises.
                double rr = loss ? w * 0.5 + 0.15 + 0.9 * (1.0 - ArtsGeometry.easeOut(t * 1.4))
                                 : w * 0.5 + 0.25 + 0.7 * ArtsGeometry.easeOut(t);
                double y = loss ? h * 0.55 : h * 0.08 + h * 0.5 * ArtsGeometry.easeOut(t);
                int ring = pass == 2
                        ? ArtsGeometry.shade(loss ? AlchemicBreathShapes.dark(col, 0.4) : AlchemicBreathShapes.bodyOf(AlchemicBreathShapes.light(col, 0.15)), f.world(feet))
                        : AlchemicBreathShapes.glowOf(col);
                ArtsGeometry.ring(out, mat, feet.add(0, y, 0), UP, rr, 0.2, 32, ring, vis * (pass == 2 ? 0.30 : 0.50) * (1.0 - t), f.age * 0.02, 3.0);
            }
            case 13 -> {
                // Eight glows, each with its own start delay of up to 8 and a life of 12 to 18,
                // falling for the loss kinds and rising otherwise.
                for (int i = 0; i < 8; i++) {
                    double s1 = ArtsGeometry.hash(seed, 50 + i);
                    double s2 = ArtsGeometry.hash(seed, 60 + i);
                    double s3 = ArtsGeometry.hash(seed, 70 + i);
                    double life = Math.clamp((f.age - s1 * 8.0) / (12.0 + 6.0 * s2), 0.0, 1.0);
                    if (life <= 0.0 || life >= 1.0) continue;
                    double ang = s3 * TAU + life * (loss ? -1.5 : 1.5);
                    double rr = w * 0.5 + 0.2 + 0.25 * s2;
                    double y = loss ? h * (0.95 - 0.9 * life) : h * (0.15 + life);
                    ArtsGeometry.glow(out, mat, f.rotation, feet.add(Math.cos(ang) * rr, y, Math.sin(ang) * rr),
                            0.05 + 0.05 * s2, AlchemicBreathShapes.light(col, 0.5), vis * Math.sin(life * Math.PI));
                }
                // Kinds 2 and 3 add a large glow at mid-body that fades over the dose.
                if (kind == 3 || kind == 2) {
                    ArtsGeometry.glow(out, mat, f.rotation, feet.add(0, h * 0.55, 0),
                            0.7 + 0.5 * t, kind == 3 ? 0xFFB0C8 : 0xC050A0, vis * 0.35 * (1.0 - t));
                }
            }
            default -> {}
        }
    }

    // ===================================================================== FOG

    /** The fog's road, reloaded from the effect on every use. */
    private static final AlchemicBreathRoad ROAD = new AlchemicBreathRoad();

    /** Margin used by ROAD_CLIP when keeping points on the road. */
    private static double keepMargin = 0.05;
    /**
     * Clip callback for stains and rings: moves the point onto the road with the current
     * keepMargin and returns how far it moved. Set keepMargin before any call that uses it.
     */
    private static final AlchemicBreathShapes.Clip ROAD_CLIP = xz -> {
        double depth = ROAD.keep(xz[0], xz[1], keepMargin);
        xz[0] = ROAD.keptX;
        xz[1] = ROAD.keptZ;
        return depth;
    };

    /** Ending with the clock still before its end age. */
    private static boolean unborn(ArtsFrame f) {
        // True while ending but still before the end age; fog() and frame() do nothing then.
        return f.ending && f.age - f.endAge < 0.0;
    }

    private static void fog(int pass, VertexConsumer out, Matrix4f mat, ArtsFrame f) {
        // The road must be loaded and positioned with at(age) before cx, cy, cz, the heading or
        // keep() are used. An empty road draws nothing.
        if (unborn(f)) return;
        AlchemicBreathShapes.probes(f.now);
        AlchemicBreathRoad road = ROAD;
        road.load(f.e);
        if (road.count == 0) return;
        int n = Math.max(1, AlchemicBreathSignal.count(f.e));
        // COLS now holds the fog's colours for every fog helper in this pass.
        for (int i = 0; i < 3; i++) COLS[i] = AlchemicBreathSignal.colour(f.e, i);
        double age = f.age;
        road.at(age);

        // grow can overshoot 1, so most users cap it (at 1.1, 1.15 or 1.2). front fades visibility
        // in over the first 12 time units, while vis0 skips that fade for the centre dome and
        // rings.
        double grow = ArtsGeometry.backOut(age / 20.0);
        double front = ArtsGeometry.smooth(age / 12.0);
        double settle = f.ending ? ArtsGeometry.smooth(f.endProgress) : 0.0;
        double vis0 = vis(f, 0.20);
        double vis = vis0 * front;
        if (vis0 <= 0.004) return;
        // Pulse every 40 ticks between age 16 and 300, not while ending.
        double pulse = (f.ending || age > 300.0 || age < 16.0)
                ? 0.0 : Math.pow(Math.max(0.0, 1.0 - (age % 40.0) / 16.0), 2.0);
        int seed = f.seed();
        int avg = AlchemicBreathShapes.average(COLS, n);
        // Horizontal road heading, and the crosswise direction obtained by turning it a quarter
        // turn.
        Vec3 head = new Vec3(road.headX, 0, road.headZ);
        Vec3 crossDir = new Vec3(-road.headZ, 0, road.headX);

        switch (pass) {
            case 0 -> {
                // The stain's ROAD_CLIP calls use a margin of 0.05.
                keepMargin = 0.05;
                AlchemicBreathShapes.stain(out, mat, f.camera, road.cx, road.cy, road.cz,
                        road.headX, road.headZ, 3.3 * (0.6 + 0.4 * Math.min(1.0, grow)),
                        3.6 * (0.6 + 0.4 * Math.min(1.0, grow)), 12, seed * 0.1 + age * 0.003,
                        body(avg, new Vec3(road.cx, road.cy + 0.6, road.cz)), vis * 0.38 * (1.0 - 0.4 * settle), ROAD_CLIP);
                // front() must run before fogBillows, rolls, lips and tendrils, which read the F*
                // arrays. Each pass rebuilds the arrays because another pass may run in between.
                front(f, road, head, crossDir, grow, settle, seed);
                fogBillows(f, road, head, crossDir, grow, settle, vis, vis0, pulse, n, seed);
                flush(out, mat, true, 0.0);
            }
            case 22 -> {
                front(f, road, head, crossDir, grow, settle, seed);
                fogBillows(f, road, head, crossDir, grow, settle, vis, vis0, pulse, n, seed);
                // Glow strength rises with night and with the pulse.
                flush(out, mat, false, (0.45 + 0.15 * AlchemicBreathShapes.night()) * (1.0 + 0.6 * pulse));
            }
            case 13 -> fogMotes(out, mat, f, road, settle, vis, pulse, n, seed);
            case 2, 14 -> {
                front(f, road, head, crossDir, grow, settle, seed);
                rolls(pass, out, mat, f, road, head, settle, vis, n, seed);
                lips(pass, out, mat, f, road, head, crossDir, settle, vis, n, seed);
                tendrils(pass, out, mat, f, road, head, crossDir, settle, vis, n, seed);
                swirls(pass, out, mat, f, road, head, crossDir, grow, settle, vis, n, seed);
                rings(pass, out, mat, f, road, vis0, pulse, avg);
            }
            default -> {}
        }
    }

    /** Floor under (x, z) probed from a little above the road centre; the road's own height
     *  when nothing usable is found or it lies far below. */
    private static double fogFloor(AlchemicBreathRoad road, double x, double z) {
        // Probes from 1.2 above the road centre. A result that is missing, above the probe start,
        // or more than 4.5 below the road falls back to the road height.
        double from = road.cy + 1.2;
        double fl = AlchemicBreathShapes.floor(x, from, z, 4);
        return Double.isNaN(fl) || fl > from + 0.01 || fl < road.cy - 4.5 ? road.cy : fl;
    }

    /** Lays the FRONT puffs on an arc ahead of the road centre, kept on the road and taller
     *  where the road squeezes them. */
    private static void front(ArtsFrame f, AlchemicBreathRoad road, Vec3 head, Vec3 crossDir,
                              double grow, double settle, int seed) {
        // Lateral parameter u runs from about −0.86 to 0.86 across the puffs, jittered by at most
        // 0.175 of a step, so FW increases with j. With s0 = 0.5, j = 3 gives u = 0.
        double g = Math.min(1.15, grow);
        for (int j = 0; j < FRONT; j++) {
            double s0 = ArtsGeometry.hash(seed, 1200 + j);
            double s1 = ArtsGeometry.hash(seed, 1210 + j);
            double u = -1.0 + 2.0 * (j + 0.5 + 0.35 * (s0 - 0.5)) / FRONT;
            // The arc leads 2.1 × g ahead at the centre and 1.3 × g at the ends, and bobs
            // slightly.
            double lead = (2.1 - 0.8 * u * u) * g + 0.12 * Math.sin(f.age * (0.05 + 0.03 * s1) + s0 * TAU);
            double lat = u * 2.9 * g;
            // Squeeze from how far the point was pushed back and from the room beside it.
            double kept = road.keep(road.cx + head.x * lead + crossDir.x * lat, road.cz + head.z * lead + crossDir.z * lat, 0.45);
            double px = road.keptX, pz = road.keptZ;
            double tw0 = 0.95 + 0.3 * s1;
            double tw = Math.min(tw0, road.keptRoom + 0.55);
            // Squeeze combines the push distance and the width lost to the room. Example: kept 0.7
            // with no width lost gives 0.5, making the puff 17.5% taller.
            double squeeze = Math.min(1.0, kept / 1.4 + (1.0 - tw / tw0));
            double fl = fogFloor(road, px, pz);
            double th = (0.9 + 0.2 * s0) * Math.min(1.1, grow) * (1.0 - 0.6 * settle) * (1.0 + 0.35 * squeeze);
            FX[j] = px; FZ[j] = pz; FFL[j] = fl;
            FRX[j] = tw; FRY[j] = th;
            FW[j] = u;
            // The centre sits 0.85 of the height above the floor and sinks up to 0.8 while
            // settling.
            FY[j] = fl + th * 0.85 - 0.8 * settle;
        }
    }

    /** Linear lookup along the front puffs by lateral parameter `w`, into the sp* fields;
     *  position may extrapolate a little past the ends, floor and height do not. */
    private static void frontAt(double w) {
        int j = 0;
        while (j < FRONT - 2 && w > FW[j + 1]) j++;
        double dw0 = FW[j + 1] - FW[j];
        // t is clamped to −1..2, so lookups up to one segment past either end extrapolate; floor
        // and height use t clamped to 0..1. The spacing guard prevents division by zero.
        double t = Math.clamp(dw0 < 1e-6 ? 0.0 : (w - FW[j]) / dw0, -1.0, 2.0);
        spX = FX[j] + (FX[j + 1] - FX[j]) * t;
        spY = FY[j] + (FY[j + 1] - FY[j]) * t;
        spZ = FZ[j] + (FZ[j + 1] - FZ[j]) * t;
        spFloor = FFL[j] + (FFL[j + 1] - FFL[j]) * Math.clamp(t, 0.0, 1.0);
        spRy = FRY[j] + (FRY[j + 1] - FRY[j]) * Math.clamp(t, 0.0, 1.0);
    }

    /** Queues the fog's puffs: an early dome at the centre, the rolling front puffs, a field
     *  of puffs round the centre and a few wake puffs left behind along the road. */
    private static void fogBillows(ArtsFrame f, AlchemicBreathRoad road, Vec3 head, Vec3 crossDir,
                                   double grow, double settle, double vis, double vis0, double pulse,
                                   int n, int seed) {
        double age = f.age;
        // Early dome at the centre, narrowed by the room the road leaves.
        if (age < 20.0) {
            double u = age / 20.0;
            double need = 1.6 + 3.0 * ArtsGeometry.easeOut(age / 12.0);
            road.keep(road.cx, road.cz, 0.0);
            // The dome's width is capped by that room plus 0.9, and the dome grows taller the more
            // it is narrowed.
            double a = Math.min(need, road.keptRoom + 0.9);
            double sz = Math.min(need * 0.85, 3.4);
            double h = (0.5 + 0.45 * ArtsGeometry.easeOut(age / 6.0)) * (1.0 - 0.45 * ArtsGeometry.smooth(u))
                    * (1.0 + 0.5 * (1.0 - a / need));
            Vec3 p = new Vec3(road.cx, road.cy + h * 0.6, road.cz);
            queue(p.subtract(f.camera), crossDir, UP, head, a, h, sz, vis0 * 0.55 * (1.0 - ArtsGeometry.smooth((u - 0.15) / 0.85)), body(COLS[0], p.add(0, 0.4, 0)), AlchemicBreathShapes.glowOf(COLS[0]), 0.0, seed + 77, age * 0.15);
        }
        for (int j = 0; j < FRONT; j++) {
            double s1 = ArtsGeometry.hash(seed, 1220 + j);
            double s2 = ArtsGeometry.hash(seed, 1230 + j);
            // Front puffs roll about the crosswise axis.
            double roll = s1 * TAU + age * (0.05 + 0.05 * s2);
            Vec3 ay = UP.scale(Math.cos(roll)).add(head.scale(Math.sin(roll)));
            Vec3 az = head.scale(Math.cos(roll)).subtract(UP.scale(Math.sin(roll)));
            int rgb = COLS[(j + (int) (s2 * 3)) % n];
            Vec3 p = new Vec3(FX[j], FY[j], FZ[j]);
            queue(p.subtract(f.camera), crossDir, ay, az, FRX[j], FRY[j], 0.85 + 0.2 * s2, vis * 0.68 * (1.0 + 0.3 * pulse), body(rgb, p.add(0, 0.4, 0)), AlchemicBreathShapes.glowOf(rgb), age * 0.01 + s1, seed + 1220 + j * 7, age * (0.04 + 0.04 * s1) + j * 3);
        }
        // Eleven puffs round the centre, then three wake puffs at earlier road steps; all
        // kept on the road and sat on the floor.
        for (int i = 0; i < 14; i++) {
            boolean wake = i >= 11;
            int q = i - 11;
            double s0 = ArtsGeometry.hash(seed, 400 + i);
            double s1 = ArtsGeometry.hash(seed, 430 + i);
            double s2 = ArtsGeometry.hash(seed, 460 + i);
            double s3 = ArtsGeometry.hash(seed, 490 + i);
            double s4 = ArtsGeometry.hash(seed, 520 + i);
            double s5 = ArtsGeometry.hash(seed, 550 + i);
            double wx, wz, base, fade = 1.0;
            if (!wake) {
                double a = i * GOLDEN + s0 * 0.7 + age * (0.004 + 0.006 * s1) * (i % 2 == 0 ? 1 : -1);
                // Puff 0 sits near the centre; the rest spread out to 2.3 blocks with a slow
                // radial wobble.
                double r = (i == 0 ? 0.2 : 0.35 + 0.65 * Math.sqrt(s2)) * 2.3 + 0.25 * Math.sin(age * (0.03 + 0.02 * s3) + s4 * TAU);
                wx = road.cx + Math.cos(a) * r;
                wz = road.cz + Math.sin(a) * r;
                base = (1.05 + 0.65 * s3) * Math.min(1.2, grow);
            } else {
                // Wake puff at the road position reached 22 ticks per puff earlier, faded
                // while still close to the centre.
                double behind = age - 22 * (q + 1);
                if (behind < 0) continue;
                road.place(road.stepAt(behind));
                double dx = road.px - road.cx, dz = road.pz - road.cz;
                // A wake puff fades out within 0.6 blocks of the centre and fades in over the next
                // 0.8.
                fade = ArtsGeometry.smooth((Math.sqrt(dx * dx + dz * dz) - 0.6) / 0.8);
                if (fade <= 0.0) continue;
                wx = road.px + (s0 - 0.5) * 1.6;
                wz = road.pz + (s1 - 0.5) * 1.6;
                base = 0.95 - 0.18 * q;
            }
            // Larger puffs are kept further inside the road.
            double kept = road.keep(wx, wz, 0.30 + 0.30 * base);
            wx = road.keptX;
            wz = road.keptZ;
            // Narrower where the road leaves little room, and taller the more it squeezes.
            double tcap = road.keptRoom + 0.75;
            double tx0 = base * (1.0 + 0.3 * s4), tz0 = base * (0.9 + 0.3 * s5);
            double tx = Math.min(tx0, tcap);
            double tz = Math.min(tz0, tcap);
            // Squeeze combines the push distance and the width lost. Example: kept 0.6 with tx at
            // half its wanted width gives 0.5 + 0.5 = 1, making the puff 60% taller.
            double squeeze = Math.min(1.0, kept / 1.2 + (1.0 - tx / tx0));
            double th = (0.5 + 0.3 * s2) * Math.min(1.1, grow) * (1.0 - 0.6 * settle) * (1.0 + 0.6 * squeeze);
            // The puff centre sits 0.8 of its height above the floor and sinks with settling.
            double fl = fogFloor(road, wx, wz) + th * 0.8 - 0.8 * settle;
            double spin = s5 * TAU + age * 0.012 * (s0 - 0.5) * 2;
            Vec3 ax = new Vec3(Math.cos(spin), 0, Math.sin(spin));
            Vec3 az = new Vec3(-Math.sin(spin), 0, Math.cos(spin));
            double alpha = vis * (wake ? 0.40 * (1.0 - 0.25 * q) * fade : 0.62) * (1.0 + 0.35 * pulse);
            int rgb = COLS[i % n];
            Vec3 p = rel(f, wx, fl, wz);
            queue(p, ax, UP, az, tx, th, tz, alpha, body(rgb, new Vec3(wx, fl + 0.5, wz)), AlchemicBreathShapes.glowOf(rgb), age * 0.008 + s1, seed + i * 13, age * (0.03 + 0.04 * s1) + i * 2);
        }
    }

    /** Rolling ribbons spiralling along the front, one per colour (at least two), kept on the
     *  road and above the floor. */
    private static void rolls(int pass, VertexConsumer out, Matrix4f mat, ArtsFrame f, AlchemicBreathRoad road,
                              Vec3 head, double settle, double vis, int n, int seed) {
        int rolls = Math.max(2, n);
        for (int k = 0; k < rolls; k++) {
            double s0 = ArtsGeometry.hash(seed, 1300 + k);
            double s1 = ArtsGeometry.hash(seed, 1310 + k);
            double s2 = ArtsGeometry.hash(seed, 1320 + k);
            double turn = 0.10 + 0.10 * s0;
            double turns = 2.4 + 0.9 * s1;
            double phase = TAU * k / rolls + s2 * 1.4;
            BACK.clear();
            // Samples across the front from −1.05 to 1.05, slightly past its ends. The spiral
            // angle `th` moves each point forward and back along the heading and up and down, so
            // the ribbon rolls about the crosswise axis.
            for (int j = 0; j <= SPINE; j++) {
                double u = j / (double) SPINE;
                frontAt(-1.05 + 2.1 * u);
                double th = (2.0 * u - 1.0) * turns * Math.PI - f.age * turn + phase;
                double r = spRy * (1.12 + 0.14 * ArtsGeometry.noise(u * 5.0 + f.age * 0.04, seed + 1330 + k));
                // The offset point is kept on the road, and points that had to move fade out in
                // SEEN, reaching zero at a push of 0.5.
                double room = road.keep(spX + head.x * Math.cos(th) * r, spZ + head.z * Math.cos(th) * r, 0.08);
                SEEN[j] = ArtsGeometry.smooth(1.0 - room / 0.5);
                // The rolled point never drops below 0.05 above the interpolated floor.
                BACK.add(rel(f, road.keptX, Math.max(spY + Math.sin(th) * r, spFloor + 0.05), road.keptZ));
            }
            int rgb = n == 1 && k == 1 ? AlchemicBreathShapes.light(COLS[0], 0.4) : COLS[k % n];
            double base = vis * (pass == 2 ? 0.30 : 0.22) * (1.0 - 0.5 * settle);
            double age = f.age;
            int ns = seed + 1340 + k;
            // The body colour is shaded at sample 28, the middle of the 57.
            int colour = pass == 2 ? body(rgb, f.world(BACK.get(28))) : AlchemicBreathShapes.glowOf(rgb);
            // Width varies between 0.06 and 0.09 with noise; alpha is speckled by a second noise
            // and cut where the road pushed points.
            ArtsGeometry.ribbon(out, mat, BACK, u -> 0.06 + 0.03 * ArtsGeometry.smooth((ArtsGeometry.noise(u * 3.1 - age * 0.03, ns + 7) + 1) / 2),
                    u -> {
                        double speckle = ArtsGeometry.smooth((ArtsGeometry.noise(u * 4.5 + age * 0.05, ns) + 0.15) / 0.7);
                        return base * speckle * seenAt(u, SPINE) * ArtsGeometry.smooth(u / 0.08) * ArtsGeometry.smooth((1.0 - u) / 0.08) * nearAt(BACK, u);
                    }, colour, -f.age * 0.06 + k, 3.0);
        }
    }

    /** Curling ribbons unrolling forward from the top of a front puff, repeating in cycles. */
    private static void lips(int pass, VertexConsumer out, Matrix4f mat, ArtsFrame f, AlchemicBreathRoad road,
                             Vec3 head, Vec3 crossDir, double settle, double vis, int n, int seed) {
        for (int w = 0; w < LIPS; w++) {
            double s0 = ArtsGeometry.hash(seed, 1400 + w);
            double life = 18.0 + 14.0 * ArtsGeometry.hash(seed, 1410 + w);
            // Each lip starts 4 to 13 time units in and repeats every 18 to 32; each cycle's seed
            // picks a new front puff, offset and size.
            double level = f.age - 4.0 - 9.0 * s0;
            if (level < 0) continue;
            int cycle = (int) (level / life);
            double t = (level - cycle * life) / life;
            int cs = seed * 37 + w * 7919 + cycle * 104729;
            int jb = Math.min(FRONT - 1, (int) (ArtsGeometry.hash(cs, 1) * FRONT));
            double lat = (ArtsGeometry.hash(cs, 2) - 0.5) * 0.6;
            double ax = FX[jb] + crossDir.x * lat, az = FZ[jb] + crossDir.z * lat;
            // The lip starts at 70% of its puff's height above the puff centre.
            double ay = FY[jb] + FRY[jb] * 0.7;
            double size = 0.35 + 0.30 * ArtsGeometry.hash(cs, 3);
            double tightness = 0.9 + 0.4 * ArtsGeometry.hash(cs, 4);
            double grow = ArtsGeometry.easeOut(t * 1.6);
            double taper = 1.0 - ArtsGeometry.smooth((t - 0.5) / 0.5);
            PTS.clear();
            for (int j = 0; j <= 14; j++) {
                double s = j / 14.0 * grow;
                double ang = s * TAU * tightness;
                double rr = size * (0.15 + 0.85 * s);
                // The curl unrolls forward along the heading and upward while the whole lip drifts
                // forward and sinks over its cycle.
                double hz = (1.0 - Math.cos(ang)) * rr * 0.9 + t * 0.45;
                double y = Math.sin(ang) * rr - t * 0.25;
                double room = road.keep(ax + head.x * hz, az + head.z * hz, 0.10);
                SEEN[j] = ArtsGeometry.smooth(1.0 - room / 0.4);
                PTS.add(rel(f, road.keptX, ay + y, road.keptZ));
            }
            int rgb = COLS[(w + cycle) % n];
            double a = vis * taper * (pass == 2 ? 0.55 : 0.45) * (1.0 - 0.6 * settle);
            double wide = 0.5 + size;
            int colour = pass == 2 ? body(rgb, new Vec3(ax, ay, az)) : AlchemicBreathShapes.glowOf(rgb);
            ArtsGeometry.ribbon(out, mat, PTS, s -> (0.09 * (1.0 - s) + 0.025) * wide, s -> a * seenAt(s, 14) * ArtsGeometry.smooth(s / 0.08) * ArtsGeometry.smooth((1.0 - s) / 0.30) * nearAt(PTS, s), colour, -f.age * 0.05 + w, 1.2);
        }
    }

    /** Tendrils creeping out along the floor from the front, growing and retreating in
     *  cycles, kept on the road. */
    private static void tendrils(int pass, VertexConsumer out, Matrix4f mat, ArtsFrame f, AlchemicBreathRoad road,
                                 Vec3 head, Vec3 crossDir, double settle, double vis, int n, int seed) {
        for (int w = 0; w < TENDRILS; w++) {
            double s0 = ArtsGeometry.hash(seed, 1500 + w);
            double life = 30.0 + 22.0 * ArtsGeometry.hash(seed, 1510 + w);
            double level = f.age - 6.0 - 14.0 * s0;
            if (level < 0) continue;
            int cycle = (int) (level / life);
            double t = (level - cycle * life) / life;
            int cs = seed * 41 + w * 7919 + cycle * 104729;
            // Tendril reach is 1 to 2.1 blocks. sin(π·grow) extends it and pulls it back, and it
            // stays idle while shorter than 0.15.
            double reach = 1.0 + 1.1 * ArtsGeometry.hash(cs, 3);
            double grow = Math.min(1.0, t * 1.1);
            double along = reach * Math.sin(Math.PI * grow);
            if (along < 0.15) continue;
            frontAt(-0.85 + 1.7 * ArtsGeometry.hash(cs, 1));
            // Each cycle turns the heading by up to 30 degrees either way.
            double turn = Math.toRadians((ArtsGeometry.hash(cs, 2) - 0.5) * 60.0);
            double dx = head.x * Math.cos(turn) - head.z * Math.sin(turn);
            double dz = head.x * Math.sin(turn) + head.z * Math.cos(turn);
            double sx = spX, sz = spZ;
            PTS.clear();
            for (int j = 0; j <= 10; j++) {
                double s = j / 10.0;
                // The tendril starts 0.3 behind its front point and wiggles sideways more toward
                // its tip.
                double d = -0.3 + (along + 0.3) * s;
                double wig = 0.25 * Math.sin(s * 4.0 + f.age * 0.12 + s0 * 9.0) * s;
                double room = road.keep(sx + dx * d + crossDir.x * wig, sz + dz * d + crossDir.z * wig, 0.12);
                SEEN[j] = ArtsGeometry.smooth(1.0 - room / 0.4);
                // Just above the floor, a little higher at the root.
                double fl = fogFloor(road, road.keptX, road.keptZ);
                PTS.add(rel(f, road.keptX, fl + 0.07 + 0.06 * (1.0 - s), road.keptZ));
            }
            int rgb = COLS[(w + cycle) % n];
            double a = vis * (1.0 - settle) * (pass == 2 ? 0.50 : 0.40) * ArtsGeometry.smooth(t / 0.12) * (1.0 - ArtsGeometry.smooth((t - 0.75) / 0.25));
            int colour = pass == 2 ? body(rgb, new Vec3(sx, spFloor + 0.5, sz)) : AlchemicBreathShapes.glowOf(rgb);
            ArtsGeometry.ribbon(out, mat, PTS, s -> 0.2 * (1.0 - s) + 0.03, s -> a * seenAt(s, 10) * ArtsGeometry.smooth((1.0 - s) / 0.25) * nearAt(PTS, s), colour, -f.age * 0.08 + w, 1.5);
        }
    }

    /** Low swirling arcs round the road centre, alternating direction, one per colour (at
     *  least two), kept on the road and riding the floor. */
    private static void swirls(int pass, VertexConsumer out, Matrix4f mat, ArtsFrame f, AlchemicBreathRoad road,
                               Vec3 head, Vec3 crossDir, double grow, double settle, double vis, int n, int seed) {
        int count = Math.max(2, n);
        for (int k = 0; k < count; k++) {
            double s1 = ArtsGeometry.hash(seed, 1100 + k);
            double s2 = ArtsGeometry.hash(seed, 1110 + k);
            // Swirls alternate direction by index, each sweeping an arc of 1.4π round the road
            // centre.
            double dir = k % 2 == 0 ? 1 : -1;
            double a0 = s1 * TAU + f.age * (0.025 + 0.015 * s2) * dir;
            BACK.clear();
            for (int j = 0; j <= SWIRL; j++) {
                double sweep = a0 + j / (double) SWIRL * 1.4 * Math.PI * dir;
                double rr = (2.1 + 0.45 * Math.sin(3 * sweep + s2 * TAU)) * Math.min(1.1, grow);
                double wx = road.cx + (head.x * Math.cos(sweep) + crossDir.x * Math.sin(sweep)) * rr;
                double wz = road.cz + (head.z * Math.cos(sweep) + crossDir.z * Math.sin(sweep)) * rr;
                double room = road.keep(wx, wz, 0.20);
                SEEN[j] = ArtsGeometry.smooth(1.0 - room / 0.5);
                wx = road.keptX;
                wz = road.keptZ;
                double ey = fogFloor(road, wx, wz);
                // Height above the floor waves with the sweep, and settling lowers it by up to 0.5
                // below the floor.
                double ry = (0.45 + 0.22 * Math.sin(2 * sweep + f.age * 0.05)) * (1.0 - 0.6 * settle) - 0.5 * settle;
                BACK.add(rel(f, wx, ey + ry, wz));
            }
            int rgb = n == 1 && k == 1 ? AlchemicBreathShapes.light(COLS[0], 0.4) : COLS[k % n];
            double a = vis * (pass == 2 ? 0.45 : 0.45);
            // The body colour is shaded at the middle sample of the arc.
            int colour = pass == 2 ? body(rgb, f.world(BACK.get(SWIRL / 2))) : AlchemicBreathShapes.glowOf(rgb);
            ArtsGeometry.ribbon(out, mat, BACK, s -> 0.10 * (0.5 + 0.5 * Math.sin(s * Math.PI)),
                    s -> a * seenAt(s, SWIRL) * ArtsGeometry.smooth(s / 0.15) * ArtsGeometry.smooth((1.0 - s) / 0.15) * nearAt(BACK, s), colour, -f.age * 0.04,
                    2.0);
        }
    }

    /** Ground rings clipped to the road: one spreading with each pulse, and one spreading
     *  once as the fog forms. */
    private static void rings(int pass, VertexConsumer out, Matrix4f mat, ArtsFrame f,
                              AlchemicBreathRoad road, double vis0, double pulse, int avg) {
        boolean body = pass == 2;
        // The ground rings' ROAD_CLIP calls use a margin of 0.05.
        keepMargin = 0.05;
        int colour = body ? body(avg, new Vec3(road.cx, road.cy + 0.5, road.cz)) : AlchemicBreathShapes.glowOf(avg);
        if (pulse > 0.01) {
            // After each multiple of 40 the pulse ring spreads from 1 block outward, reaching 3.9
            // when its ease completes; its width shrinks as it grows.
            double r = 1.0 + 2.9 * ArtsGeometry.easeOut(f.age % 40.0 / 16.0);
            AlchemicBreathShapes.groundRing(out, mat, f.camera, road.cx, road.cy, road.cz,
                    r, 0.55 * (1.0 - 0.4 * r / 3.9), 40, colour,
                    pulse * (body ? 0.35 : 0.60) * vis0, f.age * 0.01, 4.0, ROAD_CLIP);
        }
        // A single formation ring spreads from 1.2 toward 5.5 over the first 18 time units, fading
        // as it goes.
        if (f.age < 18.0) {
            double wave = f.age / 18.0;
            double r = 1.2 + 4.3 * ArtsGeometry.easeOut(wave);
            AlchemicBreathShapes.groundRing(out, mat, f.camera, road.cx, road.cy, road.cz,
                    r, 0.9 * (1.0 - 0.5 * wave), 48, colour,
                    (1.0 - ArtsGeometry.smooth(wave)) * (body ? 0.45 : 0.70) * vis0, f.age * 0.02, 5.0, ROAD_CLIP);
        }
    }

    private static void fogMotes(VertexConsumer out, Matrix4f mat, ArtsFrame f, AlchemicBreathRoad road,
                                 double settle, double vis, double pulse, int n, int seed) {
        for (int i = 0; i < 14; i++) {
            double s1 = ArtsGeometry.hash(seed, 1000 + i);
            double s2 = ArtsGeometry.hash(seed, 1020 + i);
            double s3 = ArtsGeometry.hash(seed, 1040 + i);
            double s4 = ArtsGeometry.hash(seed, 1060 + i);
            // Each mote loops on its own period, rising 1.3 blocks per loop and fading in and out;
            // settling lowers it by 0.8.
            double life = (f.age * (0.018 + 0.02 * s1) + s2) % 1.0;
            double az = s3 * TAU + f.age * 0.01;
            double r = 3.2 * Math.sqrt(s4);
            // Only the kept position is used; the push distance is ignored.
            road.keep(road.cx + Math.cos(az) * r, road.cz + Math.sin(az) * r, 0.15);
            double y = road.cy + 0.3 + 1.3 * life - 0.8 * settle;
            ArtsGeometry.glow(out, mat, f.rotation, rel(f, road.keptX, y, road.keptZ), 0.05 + 0.05 * s1,
                    AlchemicBreathShapes.light(COLS[i % n], 0.55),
                    vis * 0.7 * Math.sin(life * Math.PI) * (1.0 + pulse));
        }
    }

    // ===================================================================== sounds, shakes, particles

    /** World position of the caster's hand: in front of the eyes in first person, beside the
     *  body otherwise; the effect origin without an owner. */
    private static Vec3 hand(ArtsFrame f) {
        Entity e = f.owner;
        // Without an owner, the world origin of the effect is used.
        if (e == null) return f.world(f.origin);
        Vec3 look = e.getViewVector(f.partial);
        Vec3 flat = new Vec3(look.x, 0, look.z);
        flat = flat.lengthSqr() < 1e-6 ? Z : flat.normalize();
        Vec3 sideDir = flat.cross(UP).normalize();
        // In first person the hand is 0.6 ahead of the eyes, 0.32 to the side and 0.32 down;
        // otherwise it is at 62% of the body height beside the body.
        if (firstPerson(e)) {
            return e.getEyePosition(f.partial).add(look.scale(0.6)).add(sideDir.scale(0.32)).add(0, -0.32, 0);
        }
        return e.getPosition(f.partial).add(0, e.getBbHeight() * 0.62, 0).add(sideDir.scale(0.36)).add(flat.scale(0.3));
    }

    @Override
    public void frame(ArtsFrame f) {
        // No sounds or shakes while charging or before the effect starts.
        if (f.charging() || f.age < 0.0) return;
        UUID id = f.e.id();
        switch (f.part()) {
            case 0 -> {
                // Glass sound at the hand (quieter in first person) and a tier-scaled shake.
                if (f.age < 6.0 && !ArtsPhoton.played(id, "glass")) {
                    ArtsPhoton.once(id, "glass", "arcana:a40_alchemic_breath_glass", hand(f), null,
                            firstPerson(f.owner) ? 0.5f : 1.0f);
                    ArtsShake.add(f.world(f.origin), JOLT[Math.clamp(f.e.tier(), 0, 2)], 9.0, 10);
                }
            }
            case 1 -> {
                // A small shake on a kind-2 dose.
                if ((int) Math.round(f.e.vector().x) == 2 && f.age < 4.0 && !ArtsPhoton.played(id, "jolt")) {
                    ArtsPhoton.mark(id, "jolt");
                    ArtsShake.add(f.world(f.body), 0.3f, 4.0, 6);
                }
            }
            case 2 -> {
                if (unborn(f)) return;
                // Shakes at the caster and at the fog as it forms.
                if (f.age < 10.0 && !ArtsPhoton.played(id, "form")) {
                    ArtsPhoton.mark(id, "form");
                    ArtsShake.add(f.world(f.caster), 0.9f, 18.0, 16);
                    ArtsShake.add(f.e.origin(), 0.6f, 9.0, 14);
                }
            }
            default -> {}
        }
    }

    @Override
    public void tick(ArtsFrame f) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Nothing while no level is loaded or when the effect is more than 64 blocks away.
        if (level == null || f.distance > 64.0) return;
        RandomSource r = level.random;
        UUID id = f.e.id();

        if (f.charging()) {
            // Inhale sound once at the start of the charge.
            if (f.owner != null && !ArtsPhoton.played(id, "inhale")) {
                ArtsPhoton.mark(id, "inhale");
                Vec3 o = f.owner.position();
                level.playLocalSound(o.x, o.y + 1.5, o.z, SoundEvents.BREEZE_INHALE,
                        SoundSource.PLAYERS, 0.8f, 1.25f, false);
            }
            return;
        }
        if (f.age < 0.0) return;
        switch (f.part()) {
            case 0 -> {
                // No particles for an ending plume.
                if (f.ending) return;
                // Bottle shards at the hand once, fewer in first person.
                if (f.age < 3.0 && !ArtsPhoton.played(id, "shards")) {
                    ArtsPhoton.mark(id, "shards");
                    Vec3 hand = hand(f);
                    boolean own = firstPerson(f.owner);
                    // In first person the shards start 1.5 ahead of the eyes and 0.5 down, with 4
                    // shards instead of 8.
                    if (own) hand = f.owner.getEyePosition(f.partial).add(f.owner.getViewVector(f.partial).scale(1.5)).add(0, -0.5, 0);
                    ItemParticleOption glass = new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.GLASS_BOTTLE));
                    for (int i = 0; i < (own ? 4 : 8); i++) {
                        level.addParticle(glass, hand.x, hand.y, hand.z,
                                (r.nextDouble() - 0.5) * 0.16, 0.08 + r.nextDouble() * 0.10, (r.nextDouble() - 0.5) * 0.16);
                    }
                }
                // Effect particles scattered through the plume, more at first, none right at
                // the camera.
                Cone c = cone(f);
                int count = f.age < 10.0 ? 6 : 2;
                for (int i = 0; i < count; i++) {
                    double az = r.nextDouble() * TAU;
                    double rho = Math.sqrt(r.nextDouble());
                    // A random point within the front's progress and the ray reach toward its
                    // azimuth, placed at 90% of the local radius times rho.
                    double reachR = Math.min(r.nextDouble() * c.front, c.reachAt(az, rho)) * c.length;
                    double lat = rho * c.radius(reachR) * 0.9;
                    Vec3 p = f.world(c.mouth.add(c.n.scale(reachR)).add(c.right.scale(Math.cos(az) * lat)).add(c.up.scale(Math.sin(az) * lat)));
                    // Points within √2.5, about 1.58 blocks, of the camera are skipped.
                    if (p.distanceToSqr(mc.gameRenderer.getMainCamera().getPosition()) < 2.5) continue;
                    // The colour is made fully opaque before it is passed to the particle option.
                    level.addParticle(ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT,
                            0xFF000000 | c.col[r.nextInt(c.count)]), p.x, p.y, p.z, 0, 0, 0);
                }
            }
            case 2 -> {
                if (f.ending) return;
                // Effect particles over the fog where the road leaves room, a burst with
                // rising motion on each pulse tick.
                AlchemicBreathRoad road = ROAD;
                road.load(f.e);
                if (road.count == 0) return;
                road.at(f.age);
                int n = Math.max(1, AlchemicBreathSignal.count(f.e));
                // A burst happens on ticks whose rounded age is a multiple of 40, before age 300.
                // This includes age 0, so a burst comes as the fog appears.
                boolean pulseNow = f.age < 300.0 && Math.floorMod((int) Math.round(f.age), 40) == 0;
                int count = pulseNow ? 14 : 3;
                for (int i = 0; i < count; i++) {
                    double az = r.nextDouble() * TAU;
                    double rr = 3.5 * Math.sqrt(r.nextDouble());
                    double room = road.keep(road.cx + Math.cos(az) * rr, road.cz + Math.sin(az) * rr, 0.15);
                    // Skip points the road had to move.
                    if (room > 0.01) continue;
                    double y = road.cy + 0.15 + r.nextDouble() * 1.2;
                    int col = AlchemicBreathSignal.colour(f.e, r.nextInt(n));
                    level.addParticle(ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT,
                            0xFF000000 | col), road.keptX, y, road.keptZ, 0, pulseNow ? 0.4 : 0, 0);
                }
            }
            case 1 -> {
                // The mark makes the dose burst happen once per effect id.
                if (ArtsPhoton.played(id, "dose")) return;
                ArtsPhoton.mark(id, "dose");
                int kind = (int) Math.round(f.e.vector().x);
                Vec3 body = f.world(f.body);
                double h = f.targetHeight, w = f.targetWidth;
                int col = AlchemicBreathSignal.colour(f.e, 0);
                ColorParticleOption spell = ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT, 0xFF000000 | col);
                for (int i = 0; i < 10; i++) {
                    level.addParticle(spell, body.x + (r.nextDouble() - 0.5) * w * 1.6,
                            body.y + r.nextDouble() * h, body.z + (r.nextDouble() - 0.5) * w * 1.6, 0, 0, 0);
                }
                // Kind 3 adds three heart particles above the target.
                if (kind == 3) {
                    for (int i = 0; i < 3; i++) {
                        level.addParticle(ParticleTypes.HEART, body.x + (r.nextDouble() - 0.5) * w,
                                body.y + h + 0.2, body.z + (r.nextDouble() - 0.5) * w, 0, 0.05, 0);
                    }
                }
                // Kind 2 adds eight witch particles through the target's height.
                if (kind == 2) {
                    for (int i = 0; i < 8; i++) {
                        level.addParticle(ParticleTypes.WITCH, body.x + (r.nextDouble() - 0.5) * w * 1.4,
                                body.y + r.nextDouble() * h, body.z + (r.nextDouble() - 0.5) * w * 1.4, 0, 0, 0);
                    }
                }
            }
            default -> {}
        }
    }
}
