/*
 * Renders a four-part fuse-and-blast effect, chosen by f.part(), plus a wind-up while the cast is
 * charging. Part 0 is a lit fuse coiled up from the caster's fist. Part 1 is a fuse burning down
 * around a target, with rings on the ground. Part 2 is a mushroom blast that throws shards, and
 * part 3 is ground patches that glow, grow and then crumble to ash. passes() tells the renderer
 * which passes each part uses, draw() sends each pass to that part's method, frame() drives the
 * target's swell and the blast's sound and shake, and tick() spawns particles and local sounds.
 * Several static structures are shared by every effect instance: LANDINGS and FIELDS are caches
 * keyed by effect id, while SKIRT_ALPHA and the SX..CRUMBLE arrays are scratch buffers that must
 * be refilled right before each read.
 */
package dev.arcana.magic.arts.client.intermediate;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;
import dev.arcana.magic.arts.client.advanced.CastBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Borrowed fuse: a lit fuse held in the fist, a fuse burning down on a target, the mushroom blast and the scorch it leaves. */
public final class BorrowedFuseLook implements ArtsLook {

    /**
     * Packed colours passed as ints to ArtsGeometry.mix and shade and to the draw helpers; several
     * methods blend two of them, such as CORD toward ASH_DARK as a guttering fuse greys.
     */
    private static final int CORE = 0xF4FFE2, HOT = 0xD6FF7A, GREEN = 0x86FF34, TOXIC = 0x52D61C,
            DEEP = 0x1E6A0E, DARK = 0x0A1606, CORD = 0x1C2A12, ASH = 0x77746B, ASH_DARK = 0x2B2A25,
            SMOKE = 0x2E3A26, GREY = 0x5E6058, SPARK = 0xEEFFB8, BLUE = 0x7AD6FF, BLUE_CORE = 0xE8F9FF,
            DUST = 0x8A8068, BURNT = 0x141F0C, SHARD = 0x2A2E22, MIST_PALE = 0xC9D2C0;

    /** Gravity on blast shards, per tick squared. */
    private static final double SHARD_FALL = 0.045;
    /** Longest a shard may fly before it counts as landed. */
    private static final double SHARD_MAX = 34.0;
    /**
     * SHARDS sets the length of each landing array and the bound of every per-shard loop; VEINS is
     * how many veins veins() tries to draw on a branded body.
     */
    private static final int SHARDS = 12, SMOKY_SHARDS = 4, VEINS = 7;
    /**
     * GRID caps the scorch field at GRID×GRID cells, MAX_SCORCH caps how many patches scorches()
     * reads, and SKIRT is the number of segments in the dust skirt ring, which has SKIRT + 1
     * points.
     */
    private static final int GRID = 48, MAX_SCORCH = 32, SKIRT = 28;

    /** Fist placement in first person (relative to the eye) and the fist scales. */
    private static final double FP_REACH = 1.0, FP_FLOOR = 0.7, FP_RIGHT = 0.47, FP_DOWN = 0.24,
            FP_SCALE = 0.45, TP_SCALE = 1.35;
    /**
     * SMOKE_DENSITY scales the alpha of the blast cloud; KNOT_H and KNOT_W cap the body size that
     * height() and width() read from the effect's points when there is no target.
     */
    private static final double SMOKE_DENSITY = 1.45, KNOT_H = 0.8, KNOT_W = 0.7;
    /** Target size of one scorch grid cell. */
    private static final double CELL = 0.5;
    /** Margin around each scorch patch. */
    private static final double COLLAR = 1.5;
    /** Ticks after a scorch is laid before it starts to grow. */
    private static final int SCORCH_DELAY = 6; private static final int REGROUND = 3;

    /**
     * Each mask lists exactly the pass numbers that the matching draw method handles: 2, 14 and 13
     * for windUp, and one list for each of the four parts; any other part draws nothing.
     */
    @Override public int passes(ArtsFrame f) {
        if (f.charging()) return ArtsGeometry.mask(2, 14, 13);
        return switch (f.part()) {
            case 0, 1 -> ArtsGeometry.mask(0, 2, 13, 14, 22);
            case 2 -> ArtsGeometry.mask(0, 1, 13, 14, 20, 22);
            case 3 -> ArtsGeometry.mask(0, 13, 14, 22);
            default -> 0;
        };
    }

    /**
     * Charging overrides the part, so windUp runs for every part until charging ends.
     */
    @Override public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.charging()) { windUp(pass, v, m, f); return; }
        switch (f.part()) {
            case 0 -> fist(pass, v, m, f);
            case 1 -> brand(pass, v, m, f);
            case 2 -> blast(pass, v, m, f);
            case 3 -> scorch(pass, v, m, f);
            default -> { }
        }
    }

    /**
     * Time since the effect started, or since its ending began once it is ending, never below 0;
     * with age 50 and endAge 45 an ending effect reads 5, so any fraction built on this clock
     * restarts at the ending.
     */
    private static double clock(ArtsFrame f) { return Math.max(0, f.ending ? f.age - f.endAge : f.age); }

    // --- the fist: a lit fuse coiled up from the hand ---

    private record Grip(Vec3 at, Vec3 up, Vec3 out, double scale, boolean firstPerson) { }

    /** Where the fist sits, in camera-relative coordinates: first person, third person, or above the caster without an owner. */
    private static Grip grip(ArtsFrame f) {
        // The grip has three cases: no owner, an owner seen through its own eyes in first person,
        // and any other owner; each returns positions relative to the camera.
        var owner = f.owner;
        // With no owner, the fist floats FP_FLOOR above the caster at scale 1, its cord rising
        // straight up and leaning toward +x.
        if (owner == null) return new Grip(f.caster.add(0, FP_FLOOR, 0), BorrowedFuseShapes.UP,
                new Vec3(1, 0, 0), 1, false);

        var mc = Minecraft.getInstance(); float pt = f.partial;
        // First person builds a basis from the view: right is look × up, with +x as a fallback
        // when looking straight up or down makes that cross product vanish; up is right × look, so
        // all three axes are perpendicular.
        if (owner == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
            var eye = owner.getEyePosition(pt).subtract(f.camera);
            var look = owner.getViewVector(pt);
            var right = look.cross(BorrowedFuseShapes.UP);
            right = right.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : right.normalize();
            var up = right.cross(look).normalize();
            // The fist sits FP_REACH ahead of the eye, FP_RIGHT to the right and FP_DOWN below it.
            // The cord axis (passed as the grip's up) tips mostly upward, a little right and back
            // toward the eye, and right becomes the grip's out.
            var at = eye.add(look.scale(FP_REACH)).add(right.scale(FP_RIGHT)).add(up.scale(-FP_DOWN));
            var out = up.scale(FP_FLOOR).add(right.scale(0.2)).subtract(look.scale(0.3)).normalize();
            return new Grip(at, out, right, FP_SCALE, true);
        }
        // Third person follows the body's interpolated yaw for living entities and the view yaw
        // otherwise; at yaw 0, forward is +z and right is -x.
        double yaw = Math.toRadians(owner instanceof LivingEntity l
                ? Mth.rotLerp(pt, l.yBodyRotO, l.yBodyRot) : owner.getViewYRot(pt));
        var forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        var right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        var height = owner.getBbHeight();
        // Scale follows the entity's height against a 1.8 standard: a 1.8-tall owner gets 1.0, and
        // a 0.6-tall one would get 0.33 but is clamped to 0.5.
        var scale = Math.clamp(height / 1.8, 0.5, 2.0);
        var feet = owner.getPosition(pt).subtract(f.camera);
        // right hand, a little in front of the body
        var at = feet.add(right.scale(0.38 * scale)).add(0, height * 0.38, 0).add(forward.scale(0.06 * scale));
        // The cord leans outward to the right and partly forward, and the third-person fist is
        // drawn TP_SCALE times larger.
        return new Grip(at, BorrowedFuseShapes.UP, right.add(forward.scale(0.4)).normalize(),
                scale * TP_SCALE, false);
    }

    /** The fuse rising from the fist, coiling around its axis; {@code left} is the unburnt share. */
    private static List<Vec3> fistCord(Grip g, double left, double age, int seed) {
        // The cord has n + 1 = 15 points, which is why tick() reads index 14 as the tip.
        final int n = 14;
        var out = new ArrayList<Vec3>(n + 1);
        // u is the second sideways axis of the coil; if up and out are parallel it falls back to
        // +z so the coil stays defined.
        var u = g.up().cross(g.out()); u = u.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : u.normalize();
        // The cord's height shrinks with left, so burning shortens it; a0 gives each effect its
        // own starting angle.
        double s = g.scale(), total = 0.46 * s * left, twist = 0.06 * s,
                a0 = ArtsGeometry.hash(seed, 5) * 6.283;
        for (int i = 0; i <= n; i++) {
            // The coil sweeps 2.6 turns scaled by left and slowly rotates with age, so a shorter
            // cord also has fewer turns.
            double q = (double) i / n, ang = a0 + q * 2.6 * 6.283 * left + age * 0.06;
            // The coil radius is sin(π·min(1, 1.3q)): 0 at the fist, largest at q≈0.38, and back
            // to 0 from q≈0.77 onward, so the burning tip sits on the axis.
            double r = twist * Math.sin(Math.PI * Math.min(1, q * 1.3))
                    * (1 + 0.25 * ArtsGeometry.noise(q * 4 + age * 0.05, seed + 11));
            // The axis itself bends outward with q and q², curving the cord away from the fist
            // before the coil offset is added.
            Vec3 base = g.at().add(g.up().scale(0.05 * s + total * q)).add(g.out().scale(0.09 * s * q + 0.05 * s * q * q));
            out.add(base.add(g.out().scale(Math.cos(ang) * r)).add(u.scale(Math.sin(ang) * r)));
        }
        return out;
    }

    /** Quadratic arc between two points, lifted in the middle. */
    private static Vec3 arc(Vec3 from, Vec3 to, double q) {
        // This is a quadratic Bézier curve whose control point is the midpoint raised by 0.35 +
        // 0.08·distance; for points 10 apart the control point rises 1.15, and the curve peaks
        // half of that (0.575) above the midpoint at q = 0.5.
        double lift = 0.35 + 0.08 * from.distanceTo(to); Vec3 mid = ArtsGeometry.lerp(from, to, 0.5).add(0, lift, 0);
        double r = 1 - q; return from.scale(r * r).add(mid.scale(2 * r * q)).add(to.scale(q * q));
    }

    private void fist(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double a = f.presence;
        // A fading fist stops drawing once presence is tiny, but an ending fist keeps drawing so
        // the lent spark or the guttering can play out.
        if (a <= 0.004 && !f.ending) return;
        var g = grip(f); int seed = f.seed();
        // The fuse finishes burning 20 before the effect's duration is over; the window never
        // falls below 1, so u cannot divide by zero.
        double window = Math.max(1, f.e.duration() - 20);
        double age = Math.max(0, f.age), u = Math.clamp(clock(f) / window, 0, 1);
        double e = f.ending ? f.endProgress : 0, s = g.scale();

        // ending with a vector: the spark is lent to that point; ending without one: the fuse gutters out
        var end = f.e.vector(); boolean lent = f.ending && end.lengthSqr() > 1e-6, gutter = f.ending && !lent;
        // When the spark is lent, the fist fades as (1−e)³, so at e = 0.5 only 0.125 of it
        // remains.
        double body = lent ? Math.pow(1 - e, 3) : a;
        // Guttering makes the light sputter with noise, clamped at 0 and fading with e; otherwise
        // sputter stays 1.
        double sputter = gutter ? Math.max(0, 0.35 + ArtsGeometry.noise(age * 2.3, seed + 9)) * (1 - e) : 1;
        double flick = 0.75 + 0.25 * ArtsGeometry.noise(age * 0.9, seed + 5);
        // The unburnt share never drops below 0.14, so a short stub stays on the fist after u
        // reaches 1.
        var cord = fistCord(g, Math.max(0.14, 1 - u), age, seed);
        var tip = cord.get(cord.size() - 1);

        switch (pass) {
            case 0 -> {
                BorrowedFuseShapes.blob(v, m, g.at(), 0.20 * s, 0.22 * s, 0.20 * s, 6, 10, DARK,
                        0.28 * body, 0, 0, age * 0.1, seed, 0.1);
            }
            // The dark cord body, drawn as a tube that turns toward ash while guttering.
            case 2 -> ArtsGeometry.tube(v, m, cord, 5, (q) -> 0.022 * s,
                    (q) -> 0.90 * body, gutter ? ArtsGeometry.mix(CORD, ASH_DARK, e) : CORD, 0, 2);
            case 14 -> {
                // A wide green sheath over the cord, brighter toward the tip, skipped while
                // guttering.
                if (!gutter) ArtsGeometry.tube(v, m, cord, 6, (q) -> 0.05 * s,
                        (q) -> 0.35 * body * (0.4 + 0.6 * q), GREEN, -age * 0.15, 3);
                if (lent) {
                    // trail of the spark flying to its target
                    var to = f.origin.add(end); double head = ArtsGeometry.easeOut(Math.min(1, e * 1.8));
                    double tail = Math.max(0, head - 0.4); var pts = new ArrayList<Vec3>(12);
                    for (int i = 0; i < 12; i++) pts.add(arc(g.at(), to, tail + (head - tail) * i / 11));
                    // The trail fades once e passes 0.55; the smooth argument runs from 0 to 1 as
                    // e goes from 0.55 to 1.
                    double fade = 1 - ArtsGeometry.smooth((e - 0.55) / 0.45);
                    // The ribbon width grows as √q, so the trail is widest at the head; the green
                    // ribbon is drawn first with a thinner core ribbon over it.
                    ArtsGeometry.ribbon(v, m, pts, (q) -> 0.075 * Math.sqrt(q), (q) -> 0.9 * fade * q, GREEN, -age * 0.3, 1);
                    ArtsGeometry.ribbon(v, m, pts, (q) -> 0.030 * Math.sqrt(q), (q) -> fade * q, CORE, -age * 0.3, 1);
                }
            }
            case 13 -> {
                // The tip lights use the lent fade when lent, and presence otherwise, times the
                // sputter; first person passes FP_FLOOR as the extra argument to the light and
                // spark helpers.
                var cam = f.rotation; double sp = (lent ? body : a) * sputter, floor = g.firstPerson() ? FP_FLOOR : 0;
                BorrowedFuseShapes.light(v, m, cam, tip, 0.12 * s * flick, CORE, 0.95 * sp, floor);
                BorrowedFuseShapes.light(v, m, cam, tip, 0.36 * s, GREEN, 0.38 * sp * flick, floor);
                // The spark count is 2 in first person, 3 while guttering and 6 otherwise, and the
                // spark spread is smaller in first person.
                BorrowedFuseShapes.sparks(v, m, cam, tip, age, seed, g.firstPerson() ? 2 : gutter ? 3 : 6,
                        (g.firstPerson() ? 0.30 : 0.45) * s, sp, SPARK, floor);
                if (lent) {
                    // the glowing head of the lent spark
                    var head = arc(g.at(), f.origin.add(end), ArtsGeometry.easeOut(Math.min(1, e * 1.8)));
                    double fade = 1 - ArtsGeometry.smooth((e - 0.55) / 0.45);
                    ArtsGeometry.glow(v, m, cam, head, 0.22, CORE, 0.9 * fade);
                    ArtsGeometry.glow(v, m, cam, head, 0.6, GREEN, 0.45 * fade);
                }
            }
            case 22 -> {
                // A slow pulse between 0.6 and 1.0 drives the toxic aura, which drops to 30% of
                // its strength by the end of a gutter.
                double pulse = 0.8 + 0.2 * Math.sin(age * 0.35);
                BorrowedFuseShapes.blob(v, m, g.at(), 0.16 * s, 0.18 * s, 0.16 * s, 6, 10, TOXIC,
                        0.42 * body * pulse * (gutter ? 1 - 0.7 * e : 1), age * 0.02, -age * 0.03, age * 0.15, seed + 1, 0.16);
            }
            default -> {}
        }
    }

    // --- the brand: a fuse burning down on the target, rings on the ground ---

    private static double beat(double u, double quick) {
        // Returns a 0-to-1 pulse whose phase grows as 1.8u + 5u², so the beats speed up as the
        // fuse burns; at quick = 1 there are 6.8 beats over u from 0 to 1, and at quick = 1.7
        // there are about 11.6.
        return 0.5 - 0.5 * Math.cos(Math.PI * 2 * quick * (1.8 * u + 5.0 * u * u));
    }

    /** Swell of the branded body over the fuse, and how it settles for each way of ending. */
    private static double swell(double u, boolean chained, int how, double e) {
        // While the fuse burns, the swell reaches 1.22 (1.30 when chained) plus up to 0.05 of
        // beat; at u = 1 with a beat of 0.5 and no chain, that is 1 + 0.22 + 0.025 = 1.245.
        double s = 1.0 + (chained ? 0.30 : 0.22) * u * u + 0.05 * beat(u, 1) * u;
        // The ending kinds: 0 and 3 settle linearly back to 1; 1 balloons up to 2.1× the reached
        // swell as e eases to 1; 2 settles along an eased curve and dips up to 0.1 below 1 at
        // mid-ending; any other value, such as −1 when not ending, keeps the burning swell.
        return switch (how) {
            case 0, 3 -> 1.0 + (s - 1.0) * (1 - e);
            case 1 -> s * (1 + 1.1 * ArtsGeometry.easeOut(e));
            case 2 -> 1.0 + (s - 1.0) * (1 - ArtsGeometry.easeOut(e)) - 0.1 * Math.sin(Math.PI * e);
            default -> s;
        };
    }

    private static double height(ArtsFrame f) {
        // A target's measured height wins; otherwise the first point's y is used, capped at
        // KNOT_H. With no points this gives min(0.8, 1.8) = 0.8.
        if (f.target != null) return f.targetHeight;
        var pts = f.e.points();
        return Math.min(KNOT_H, pts.isEmpty() ? 1.8 : pts.get(0).y);
    }

    private static double width(ArtsFrame f) {
        // Works like height(): with no target and no points it gives min(0.7, 0.6) = 0.6.
        if (f.target != null) return f.targetWidth;
        var pts = f.e.points();
        return Math.min(KNOT_W, pts.isEmpty() ? 0.6 : pts.get(0).x);
    }

    /** The fuse wound around the body, spiralling down from the top. */
    private static List<Vec3> bodyCord(Vec3 feet, double h, double w, double swell, double t, int seed) {
        // 23 points wind 1.35 turns around the body, starting at a random angle.
        final int n = 22; var out = new ArrayList<Vec3>(n + 1);
        // The winding radius grows with body width and with swell.
        double a0 = ArtsGeometry.hash(seed, 3) * 6.283, r = (w * 0.62 + 0.17) * swell;
        for (int i = 0; i <= n; i++) {
            // Going down, the radius shrinks to 40% of its value at the top, with a little noise
            // so the winding is uneven.
            double q = (double) i / n, ang = a0 + q * 1.35 * 6.283, rr = r * (1 - 0.6 * q * q) * (1 + 0.08 * ArtsGeometry.noise(q * 5 + t * 0.08, seed + 30));
            // Height runs from 0.95h at the top down to 0.52h; the swell factor on height is
            // capped at 1.15 so the cord stays on the body while it balloons.
            out.add(feet.add(Math.cos(ang) * rr, h * (0.95 - 0.43 * q) * Math.min(swell, 1.15),
                    Math.sin(ang) * rr));
        }
        return out;
    }

    private void brand(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double a = f.presence;
        if (a <= 0.004) return;
        // The vector holds the fuse length in x and the kind in y (0 plain, any other value
        // chained, 2 charged); z is read only while ending, and how is −1 otherwise.
        var end = f.e.vector();   // (fuse ticks, kind, how it ended)
        // The fuse length is at least 1 so that u stays finite; u reaches 1 when the clock reaches
        // the fuse length.
        double fuse = Math.max(1, end.x);
        int kind = (int) Math.round(end.y); int how = f.ending ? (int) Math.round(end.z) : -1;
        double u = Math.clamp(clock(f) / fuse, 0, 1), e = f.ending ? f.endProgress : 0;
        double t = Math.max(0, f.age); int seed = f.seed();
        boolean chained = kind != 0, charged = kind == 2;
        // In the owner's own view the body shell, cord, veins, arcs and glows are skipped; only
        // the ground rings are drawn.
        boolean inside = f.ownView();
        double h = height(f), w = width(f);
        // Without a target the beat runs 1.7 times faster (quick).
        double quick = f.target == null ? 1.7 : 1.0;
        var feet = f.body;
        double sw = swell(u, chained, how, e);
        var center = feet.add(0, h * 0.5 * Math.min(sw, 1.15), 0);
        // Raising the beat to the fourth power turns it into short flashes that get stronger as u
        // grows; they fade with e for endings 0, 2 and 3 and stay at full strength for ending 1.
        double flash = Math.pow(beat(u, quick), 4) * (0.3 + 0.7 * u)
                * (how == 2 || how == 3 || how == 0 ? 1 - e : 1);
        // For ending 1 everything fades as (1−e)², so it is at 0.25 when e = 0.5.
        double live = how == 1 ? Math.pow(1 - e, 2) : 1;
        // Ending 2 turns the colours toward ash; the smooth argument reaches 1 at e = 0.625.
        double grey = how == 2 ? ArtsGeometry.smooth(e * 1.6) : 0;
        // A charged brand is half blue, and any brand greys toward ash during ending 2.
        int green = ArtsGeometry.mix(charged ? ArtsGeometry.mix(GREEN, BLUE, 0.5) : GREEN, ASH, grey);
        // rx and ry are the horizontal and vertical radii of the body's shell, and they grow with
        // swell; the blobs, veins and arcs all use them.
        double rx = (w * 0.62 + 0.12) * sw;
        double ry = h * 0.56 * sw;
        double flicker = 0.5 + 0.5 * ArtsGeometry.noise(t * 1.7, seed + 50);

        switch (pass) {
            case 0 -> {
                // The dark ring underlay is drawn before the own-view check, so the owner still
                // sees it.
                rings(v, m, f, feet, w, u, flash, live, a, t, green, true);
                if (inside) return;
                BorrowedFuseShapes.blob(v, m, center, rx * 1.02, ry * 1.02, rx * 1.02, 8, 14,
                        ArtsGeometry.mix(ArtsGeometry.mix(DEEP, DARK, 0.45), ASH_DARK, grey),
                        (0.14 + 0.2 * u) * a * live, t * 0.01, 0, t * 0.12, seed, 0.1 + 0.06 * u);
            }
            case 2 -> {
                if (inside) return;
                if (kind == 0) {
                    // burnt part of the fuse behind the spark, fresh part ahead of it
                    var cord = bodyCord(feet, h, w, sw, t, seed);
                    // The cord is split at u: the part behind the spark is drawn thin and ashen,
                    // the part ahead thicker and fresh. Each half must have at least two points
                    // before a tube is drawn.
                    var burnt = BorrowedFuseShapes.slice(cord, 0, u);
                    if (burnt.size() > 1) ArtsGeometry.tube(v, m, burnt, 5, (q) -> 0.02, (q) -> 0.8 * a * live, ASH_DARK, 0, 2);
                    var fresh = BorrowedFuseShapes.slice(cord, u, 1);
                    if (fresh.size() > 1) ArtsGeometry.tube(v, m, fresh, 6, (q) -> 0.032, (q) -> 0.95 * a * live, ArtsGeometry.mix(CORD, ASH_DARK, grey), 0, 2);
                }
            }
            case 14 -> {
                if (!inside) {
                    veins(v, m, center, rx * 1.03, ry * 1.03, u, flash, t, seed, green, a * live, chained);
                    // Only a plain brand that is not being doused gets the toxic sheath on its
                    // unburnt cord.
                    if (kind == 0 && how != 2) {
                        var fresh = BorrowedFuseShapes.slice(bodyCord(feet, h, w, sw, t, seed), u, 1);
                        if (fresh.size() > 1) ArtsGeometry.tube(v, m, fresh, 6,
                                (q) -> 0.07, (q) -> 0.34 * a * live * (0.6 + 0.4 * flicker), TOXIC, -t * 0.2, 3);
                    }
                    if (charged) arcs(v, m, center, rx, ry, t, seed, a * live);
                }
                // The bright rings are drawn for every viewer, including the owner in its own
                // view.
                rings(v, m, f, feet, w, u, flash, live, a, t, green, false);
            }
            case 13 -> {
                if (inside) return;
                var cam = f.rotation;
                ArtsGeometry.glow(v, m, cam, center, h * 0.55 * sw, green, (0.07 + 0.20 * flash) * a * live);
                if (kind == 0) {
                    // A doused plain brand draws no spark; the break leaves the switch, so the
                    // chained sparks below are skipped too.
                    if (how == 2) break;
                    // The spark sits at fraction u along the cord, at the boundary between the
                    // burnt and fresh slices from pass 2.
                    var spark = BorrowedFuseShapes.along(bodyCord(feet, h, w, sw, t, seed), u);
                    ArtsGeometry.glow(v, m, cam, spark, 0.16 * (0.8 + 0.4 * flicker), CORE, 0.95 * a * live);
                    ArtsGeometry.glow(v, m, cam, spark, 0.5, GREEN, 0.42 * a * live);
                    BorrowedFuseShapes.sparks(v, m, cam, spark, t, seed, 8, 0.6, a * live, SPARK, 0);
                    break;
                }
                // Chained kinds have no body cord, so their sparks spray from the top of the body
                // instead, dimming as it greys.
                BorrowedFuseShapes.sparks(v, m, cam, feet.add(0, h * 0.95 * Math.min(sw, 1.15), 0), t, seed, 7,
                        0.7, a * live * (1 - grey), charged ? BLUE_CORE : SPARK, 0);
            }
            case 22 -> {
                if (inside) return;
                BorrowedFuseShapes.blob(v, m, center, rx * 1.07, ry * 1.05, rx * 1.07, 8, 14, green,
                        (0.14 + 0.34 * u + 0.42 * flash) * a * live, t * 0.03, -t * 0.02, t * 0.15, seed + 1, 0.12 + 0.08 * u);
                BorrowedFuseShapes.blob(v, m, center, rx * 0.6, ry * 0.62, rx * 0.6, 6, 10, ArtsGeometry.mix(CORE, ASH, grey),
                        (0.06 * u + 0.22 * flash) * a * live, -t * 0.05, 0, t * 0.2, seed + 2, 0.2);
                if (charged) BorrowedFuseShapes.blob(v, m, center, rx * 1.16, ry * 1.12, rx * 1.16, 8, 14,
                        BLUE, (0.14 + 0.16 * flicker) * a * live, t * 0.12, t * 0.09, t * 0.4, seed + 3, 0.08);
            }
            default -> {}
        }
    }

    /** Ground rings: the full reach and a ring closing in as the fuse burns; {@code dark} draws their dark underlay. */
    private static void rings(VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 feet, double w, double u,
                              double flash, double live, double a, double t, int green, boolean dark) {
        // reach is the effect radius. The closing ring starts there and shrinks as (1−u)^1.25
        // toward 0.6w; with w = 0.6 and reach 5 it is 5 at u = 0, about 2.31 at u = 0.5, and 0.36
        // at u = 1.
        var world = f.world(feet); double reach = f.e.radius();
        double closing = w * 0.6 + (reach - w * 0.6) * Math.pow(1 - u, 1.25);
        // The outer ring brightens as the fuse burns and doubles at the peak of a flash; the
        // closing ring grows from 0.14 to 0.56 times presence.
        double reachAlpha = 0.24 * a * (0.5 + 0.5 * u) * (1 + flash) * live;
        double closeAlpha = (0.14 + 0.42 * u) * a * live;
        // The dark underlay uses the same radii, with alpha capped at 0.34.
        if (dark) {
            BorrowedFuseShapes.groundRing(v, m, f.camera, world, reach, 0.36, 56, DARK,
                    Math.min(0.34, reachAlpha * 1.3), 0, 8, 0.05);
            BorrowedFuseShapes.groundRing(v, m, f.camera, world, closing, 0.5 + 0.3 * u, 48, DARK,
                    Math.min(0.34, closeAlpha * 0.75), 0, 6, 0.05);
            return;
        }
        BorrowedFuseShapes.groundRing(v, m, f.camera, world, reach, 0.16, 56,
                green, reachAlpha, t * 0.01, 8, 0.07);
        BorrowedFuseShapes.groundRing(v, m, f.camera, world, closing, 0.3 + 0.3 * u, 48,
                ArtsGeometry.mix(green, CORE, 0.3 * flash), closeAlpha, -t * 0.02, 6, 0.07);
    }

    /** Glowing veins crawling over the body's shell, each growing in after a hashed delay. */
    private static void veins(VertexConsumer v, Matrix4f m, Vec3 c, double rx, double ry,
                              double u, double flash, double t, int seed, int rgb, double alpha, boolean chained) {
        if (alpha <= 0.004) return;
        for (int i = 0; i < VEINS; i++) {
            // Each vein waits for a hashed delay in u (0 to 0.35 when chained, 0.05 to 0.6
            // otherwise), then grows in over the next 0.25 of u.
            double delay = (chained ? 0 : 0.05) + (chained ? 0.35 : 0.55) * ArtsGeometry.hash(seed, 10 + i);
            double grow = ArtsGeometry.smooth((u - delay) / 0.25);
            if (grow <= 0.01) continue;
            // start on the shell, then wander in azimuth and polar angle
            double az0 = ArtsGeometry.hash(seed, 11 + i) * 6.283, p0 = 0.7 + 1.7 * ArtsGeometry.hash(seed, 12 + i),
                    daz = (ArtsGeometry.hash(seed, 13 + i) - 0.5) * 2.6, dp = (ArtsGeometry.hash(seed, 14 + i) - 0.5) * 1.4;
            var pts = new ArrayList<Vec3>(9);
            // The nine points sample only the grown share of the path (q runs up to grow), so a
            // vein lengthens rather than fading in.
            for (int k = 0; k < 9; k++) {
                double q = k / 8.0 * grow, az = az0 + daz * q + 0.35 * ArtsGeometry.noise(q * 3 + i * 5, seed + 20),
                        pol = Math.clamp(p0 + dp * q + 0.25 * ArtsGeometry.noise(q * 3.3 + i * 7, seed + 21), 0.3, 2.85);
                pts.add(c.add(Math.sin(pol) * Math.cos(az) * rx, Math.cos(pol) * ry, Math.sin(pol) * Math.sin(az) * rx));
            }
            double rate = 0.28 + 0.22 * ArtsGeometry.hash(seed, 200 + i * 7), phase = ArtsGeometry.hash(seed, 201 + i * 7) * 6.283;
            double pulse = 0.55 + 0.45 * Math.sin(t * rate + phase);
            double width = 0.026 + 0.020 * flash;
            // Width tapers to 0.004 at both ends through √sin(πq), and it thickens during flashes,
            // as does the brightness.
            ArtsGeometry.ribbon(v, m, pts, (q1) -> width * Math.sqrt(Math.max(0, Math.sin(Math.PI * q1))) + 0.004,
                    (q1) -> alpha * (0.45 + 0.55 * flash) * pulse, ArtsGeometry.mix(rgb, CORE, 0.25 + 0.5 * flash), -t * 0.05 + i, 1);
        }
    }

    /** Short-lived electric arcs jumping between points on the body's shell. */
    private static void arcs(VertexConsumer v, Matrix4f m, Vec3 c, double rx, double ry, double t, int seed, double alpha) {
        for (int j = 0; j < 3; j++) {
            // Each of three arc slots repeats with a hashed period between 1.5 and 2.5 and a
            // hashed offset; n counts the slot's cycles.
            double period = 1.5 + ArtsGeometry.hash(seed, 80 + j),
                    slot = (t + 2.0 * ArtsGeometry.hash(seed, 70 + j)) / period;
            int n = (int) Math.floor(slot);
            double into = slot - n, life = 0.45 + 0.35 * ArtsGeometry.hash(seed * 31 + n, 90 + j);
            // An arc is visible only for the first 0.45 to 0.8 of its cycle and fades over that
            // time.
            if (into > life) continue;
            // The key includes the cycle index, so each cycle picks new endpoints and a new bolt
            // shape.
            int key = seed * 31 + n * 7 + j * 101;
            double fade = 1 - into / life,
                    az1 = ArtsGeometry.hash(key, 1) * 6.283, p1 = 0.4 + 2.3 * ArtsGeometry.hash(key, 2),
                    az2 = az1 + 1.0 + 2.0 * ArtsGeometry.hash(key, 3), p2 = 0.4 + 2.3 * ArtsGeometry.hash(key, 4);
            var a1 = c.add(Math.sin(p1) * Math.cos(az1) * rx * 1.12, Math.cos(p1) * ry * 1.1,
                    Math.sin(p1) * Math.sin(az1) * rx * 1.12);
            var a2 = c.add(Math.sin(p2) * Math.cos(az2) * rx * 1.12, Math.cos(p2) * ry * 1.1,
                    Math.sin(p2) * Math.sin(az2) * rx * 1.12);
            var pts = ArtsGeometry.bolt(a1, a2, key, 7, 0.22);
            // About a quarter of arcs are drawn at 30% strength as a flicker.
            double flick = ArtsGeometry.hash(key, 5) > 0.25 ? 1.0 : 0.3;
            ArtsGeometry.ribbon(v, m, pts, (q) -> 0.09, (q) -> alpha * 0.35 * flick * fade, BLUE, 0, 1);
            ArtsGeometry.ribbon(v, m, pts, (q) -> 0.032, (q) -> alpha * 0.95 * flick * fade, BLUE_CORE, 0, 1);
        }
    }

    // --- the blast: a mushroom, climbing ---

    private record Shard(Vec3 dir, double speed, double length, double width) { }

    private static Shard shard(int seed, int i, double power) {
        // golden-angle spread with a little jitter; speed scales with power
        double az = i * 2.39996 + ArtsGeometry.hash(seed, 61 + i) * 0.6,
                el = 0.30 + 0.75 * ArtsGeometry.hash(seed, 62 + i);
        Vec3 dir = new Vec3(Math.cos(el) * Math.cos(az), Math.sin(el), Math.cos(el) * Math.sin(az));
        // Speed is 0.3 to 0.6 at power 3 and scales linearly with power.
        double speed = (0.30 + 0.30 * ArtsGeometry.hash(seed, 63 + i)) * power / 3.0;
        return new Shard(dir, speed, 0.30 + 0.30 * ArtsGeometry.hash(seed, 64 + i),
                0.12 + 0.08 * ArtsGeometry.hash(seed, 65 + i));
    }

    private static Vec3 shardAt(Vec3 from, Shard s, double t) {
        // A ballistic position: constant horizontal velocity, with SHARD_FALL pulling down as
        // t²/2.
        return from.add(s.dir().x * s.speed() * t, s.dir().y * s.speed() * t - 0.5 * SHARD_FALL * t * t,
                s.dir().z * s.speed() * t);
    }

    /** Time for a shard thrown up at {@code vy} to fall {@code drop} below its start. */
    private static double fall(double vy, double drop) {
        // This is the positive root of vy·t − g·t²/2 = −drop. For vy = 0.3 and drop = 0.3: (0.3 +
        // √(0.09 + 0.027)) / 0.045 ≈ 14.3. The max(0, …) keeps a target above the apex finite by
        // returning the apex time vy/g.
        return (vy + Math.sqrt(Math.max(0, vy * vy + 2 * SHARD_FALL * drop))) / SHARD_FALL;
    }

    /** Landing time of every shard, cached per effect id for the most recent 24 blasts. */
    private static final Map<UUID, double[]> LANDINGS =
            new LinkedHashMap<>() { @Override protected boolean removeEldestEntry(Map.Entry<UUID, double[]> eldest) { return size() > 24; } };

    private static double[] landings(ArtsFrame f, Vec3 fromWorld, double floorY, double power, boolean air) {
        // The first result for an effect id is reused on every later call, so shard landings stay
        // fixed for the blast's lifetime.
        double[] known = LANDINGS.get(f.e.id());
        if (known != null) return known;
        double[] out = new double[SHARDS]; int seed = f.seed();
        for (int i = 0; i < SHARDS; i++) {
            var s = shard(seed, i, power);
            double vy = s.dir().y * s.speed();
            // A blast in the air (no ground point) lets every shard fly for SHARD_MAX.
            if (air) { out[i] = SHARD_MAX; continue; }
            // The first guess falls to the blast's own ground level; the loop then checks the
            // ground at the predicted landing spot twice and recomputes.
            double t = fall(vy, fromWorld.y - floorY);
            for (int k = 0; k < 2; k++) {   // refine against the ground found at the landing spot
                double gy = ArtsGeometry.ground(fromWorld.x + s.dir().x * s.speed() * t, floorY + 0.5,
                        fromWorld.z + s.dir().z * s.speed() * t);
                // When ground() returns its probe height unchanged, which the other ground probes
                // here also treat as no ground, the shard is assumed to fall one block below the
                // floor.
                t = fall(vy, fromWorld.y - (gy == floorY + 0.5 ? floorY - 1 : gy));
            }
            // Landing times are kept between 3 and SHARD_MAX.
            out[i] = Math.clamp(t, 3, SHARD_MAX);
        }
        LANDINGS.put(f.e.id(), out); return out;
    }

    private void blast(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double age = Math.max(0, f.age);
        var end = f.e.vector();   // (power, charged, crater)
        // Power defaults to 3 and crater to 2.7 whenever the vector leaves them at zero or below.
        double power = end.x > 0 ? end.x : 3.0, crater = end.z > 0 ? end.z : 2.7, reach = f.e.radius();
        // With no points the blast is in the air: no stem, skirt or slide ring, and the shock
        // rings are drawn as a hanging ring instead of a ground ring.
        boolean charged = end.y > 0.5, air = f.e.points().isEmpty();
        int seed = f.seed(); var at = f.origin; var world = f.world(at);
        var groundWorld = air ? world : f.e.points().get(0);
        var base = groundWorld.subtract(f.camera); int light = charged ? BLUE : GREEN, core = charged ? BLUE_CORE : CORE;
        // end_ (1 − smooth((age − 88) / 12)) runs from 1 to 0 as age goes from 88 to 100; once it
        // reaches 0 nothing is drawn.
        double end_ = 1 - ArtsGeometry.smooth((age - 88) / 12.0);   // the whole cloud fades out at the end
        if (end_ <= 0) return;


        // The cap rises with an ease-out over ages 2 to 32, and then the cloud spreads over ages
        // 30 to 80.
        double rise = ArtsGeometry.easeOut((age - 2) / 30.0), spread = ArtsGeometry.smooth((age - 30) / 50.0);
        // At power 3 the cap climbs 6.9 above its 0.8 starting height.
        double capHeight = (3.0 + 1.3 * power) * rise;
        var cap = at.add(0, 0.8 + capHeight, 0);
        // The ring's radii (major and minor) grow with power, rise and spread; at power 3, fully
        // risen and spread, major is about 2.30 and minor about 1.53.
        double major = (0.8 + 0.3 * power) * (0.35 + 0.65 * rise) * (1 + 0.35 * spread),
                minor = (0.55 + 0.18 * power) * (0.45 + 0.55 * rise) * (1 + 0.40 * spread);
        // The smoke fades in over ages 3 to 11 and out over 60 to 92; the inner glow fades over
        // ages 8 to 38.
        double smoke = ArtsGeometry.smooth((age - 3) / 8.0) * (1 - ArtsGeometry.smooth((age - 60) / 32.0)) * end_,
                dense = smoke * SMOKE_DENSITY,
                inner = 0.55 * (1 - ArtsGeometry.smooth((age - 8) / 30.0)) * end_;
        // stemR is 0.6 at power 3; the fire fades over ages 4 to 18.
        double stemR = 0.30 + 0.10 * power, fire = 1 - ArtsGeometry.smooth((age - 4) / 14.0);

        // the fireball, rising from the ground into the cap
        Vec3 ball = ArtsGeometry.lerp(at.add(0, 0.9, 0), cap, ArtsGeometry.smooth((age - 3) / 22.0));
        // Its radius swells to 0.34·reach within about 5 and then shrinks to 45% of that by about
        // 22.
        double ballR = reach * 0.34 * ArtsGeometry.easeOut(age / 5.0)
                * (1 - 0.55 * ArtsGeometry.smooth((age - 6) / 16.0));

        // The shards' launch point, relative to the camera; landings() gets it in world
        // coordinates through f.world().
        var from = at.add(0, 0.3, 0);
        switch (pass) {
            case 0 -> {
                // The cloud greys from SMOKE toward GREY over about 70 and is shaded by the light
                // at the cap.
                int cloud = ArtsGeometry.shade(ArtsGeometry.mix(SMOKE, GREY, ArtsGeometry.smooth(age / 70.0)), f.world(cap));
                if (fire > 0.004) BorrowedFuseShapes.blob(v, m, ball, ballR * 1.04, ballR * 0.96, ballR * 1.04,
                        8, 14, ArtsGeometry.shade(ArtsGeometry.mix(DEEP, SMOKE, 0.5), f.world(ball)),
                        0.45 * fire * end_, age * 0.02, 0, age * 0.8, seed + 6, 0.25);
                if (smoke > 0.004) {
                    // stem, cap torus, the roll under the cap and the dome above it
                    if (!air) ArtsGeometry.tube(v, m, stem(base, cap, minor, age, seed), 10,
                            (q) -> stemR * (1.25 - 0.45 * q) * (1 + 0.5 * spread), (q) -> dense * 0.9, cloud, -age * 0.05, 2);
                    BorrowedFuseShapes.torus(v, m, cap, major, minor, 30, 11, cloud, dense, -age * 0.03, age,
                            seed, 0.16);
                    BorrowedFuseShapes.torus(v, m, cap.add(0, minor * 0.25, 0), major * 0.62, minor * 0.72, 24, 9,
                            ArtsGeometry.mix(cloud, ArtsGeometry.shade(GREY, f.world(cap)), 0.35),
                            dense * 0.85, age * 0.04, -age, seed + 7, 0.2);
                    BorrowedFuseShapes.blob(v, m, cap.add(0, minor * 0.4, 0), major * 0.95, minor * 1.10, major * 0.95,
                            8, 16, cloud, dense * 0.9, age * 0.02, 0, age * 0.4, seed + 4, 0.18);
                }
                if (!air) {
                    // The pale ring slides down the stem while ck goes from 0 to 1, that is, over
                    // ages 10 to 40, and its alpha follows a sine bell.
                    double ck = (age - 10) / 30.0;
                    if (ck > 0 && ck < 1) {
                        // a pale ring sliding down the stem
                        double top = cap.y - minor * 0.8, bottom = base.y + 0.8 + capHeight * 0.3;
                        var ringAt = new Vec3(at.x, top + (bottom - top) * ArtsGeometry.easeOut(ck), at.z);
                        BorrowedFuseShapes.torus(v, m, ringAt, stemR * 2.0 + 0.5 + 1.4 * ck, 0.14 + 0.12 * ck,
                                20, 6, ArtsGeometry.shade(MIST_PALE, f.world(ringAt)), 0.32 * Math.sin(Math.PI * ck) * end_,
                                age * 0.05, age, seed + 8, 0.1);
                    }
                    double skirt = 0.5 * (1 - ArtsGeometry.smooth((age - 10) / 42.0)) * end_;
                    if (skirt > 0.004) {  // dust skirt rolling outward along the ground
                        // The skirt's radius grows from the crater edge to crater + 0.55·reach.
                        double out = ArtsGeometry.easeOut(age / 22.0), tubeR = 0.45 + 0.12 * power * (0.5 + 0.5 * out);
                        // skirt() overwrites the shared SKIRT_ALPHA, and the tube call right after
                        // it reads those values, so nothing else may call skirt() between the two.
                        var spine = skirt(f.camera, groundWorld, crater + reach * 0.55 * out, groundWorld.y, age, seed);
                        double s1 = ArtsGeometry.hash(seed, 92) * 6.283;
                        // The alpha lambda maps the tube parameter to a ring point; a q of 0.5
                        // reads SKIRT_ALPHA[14].
                        ArtsGeometry.tube(v, m, spine, 8, (q) -> tubeR * (1 + 0.22 * Math.sin(q * Math.PI * 12 + age * 0.3 + s1)),
                                (q) -> skirt * SKIRT_ALPHA[(int) Math.round(q * SKIRT)], ArtsGeometry.shade(ArtsGeometry.mix(DUST, SMOKE, 0.25), groundWorld.add(0, 1, 0)), age * 0.02, 4);
                    }
                }
                // smoke trails behind a few of the shards
                double[] lands = landings(f, f.world(from), groundWorld.y, power, air);
                int trailRgb = ArtsGeometry.shade(ArtsGeometry.mix(SMOKE, GREY, 0.4), world);
                // Only shards 1, 4, 7 and 10 trail smoke; each trail is 8 past positions spaced
                // 1.6 apart in time and fades over the 10 after landing.
                for (int i = 0; i < 4; i++) {
                    var s = shard(seed, i * 3 + 1, power);
                    double life = lands[i * 3 + 1], fade = 1 - ArtsGeometry.smooth((age - life) / 10.0);
                    if (fade <= 0.004) continue;
                    // The trail's head stops at the landing time, so the trail gathers onto the
                    // landing spot as it fades.
                    double head = Math.min(age, life); var trail = new ArrayList<Vec3>(8);
                    for (int k = 0; k < 8; k++) trail.add(shardAt(from, s, Math.max(0, head - k * 1.6)));
                    ArtsGeometry.ribbon(v, m, trail, (q) -> 0.06 + 0.16 * q, (q) -> 0.42 * (1 - q) * fade, trailRgb, age * 0.02, 1);
                }
            }
            case 1, 20 -> {
                // Pass 1 draws rock-coloured shards; pass 20 draws the same spindles slightly
                // wider in a heat colour that cools over age 24.
                int rock = pass == 1 ? ArtsGeometry.shade(SHARD, world) : 0;
                double[] lands = landings(f, f.world(from), groundWorld.y, power, air);
                for (int i = 0; i < SHARDS; i++) {
                    var s = shard(seed, i, power);
                    double life = lands[i];
                    // Each shard stays 4 after landing while it fades, then is skipped.
                    if (age > life + 4) continue;
                    double tt = Math.min(age, life), heat = 1 - Math.min(1, age / 24.0),
                            fade = 1 - ArtsGeometry.smooth((age - life) / 4.0);
                    // the shard points along its velocity
                    var tip = shardAt(from, s, tt);
                    // The velocity is the derivative of shardAt at tt; after landing it freezes at
                    // the landing velocity, so the shard keeps its final tilt.
                    var vel = new Vec3(s.dir().x * s.speed(), s.dir().y * s.speed() - SHARD_FALL * tt, s.dir().z * s.speed());
                    // The tail trails the tip by the shard's length against its motion; a
                    // near-zero velocity falls back to the up direction.
                    var tail = tip.subtract(vel.lengthSqr() < 1e-8 ? BorrowedFuseShapes.UP.scale(s.length())
                            : vel.normalize().scale(s.length()));
                    if (pass == 1) ArtsGeometry.spindle(v, m, tail, tip, s.width(), 0.4, 5, tt * 0.3 + i,
                            rock, 0.9 * fade);
                    else ArtsGeometry.spindle(v, m, tail, tip, s.width() * 1.3, 0.4, 5, tt * 0.3 + i,
                            ArtsGeometry.mix(DEEP, HOT, heat), 0.55 * heat * fade);
                }
            }
            case 13 -> {
                var cam = f.rotation;
                // dim the flash when the camera is close to the blast
                double close = Math.clamp(at.length() / (reach * 0.9), 0.35, 1.0);
                if (age < 6) ArtsGeometry.glow(v, m, cam, at.add(0, 1.0, 0), reach * 0.8 * (1 + age * 0.35), core,
                        Math.pow(1 - age / 6.0, 2) * close);
                if (age < 16) ArtsGeometry.glow(v, m, cam, at.add(0, reach * 0.35, 0), reach * 2.0, light,
                        0.5 * Math.pow(1 - age / 16.0, 2) * close);
                double[] lands = landings(f, f.world(from), groundWorld.y, power, air);
                for (int i = 0; i < SHARDS; i++) {
                    var s = shard(seed, i, power);
                    double life = lands[i];
                    if (age > life + 4) continue;
                    double heat = 1 - Math.min(1, age / 24.0), fade = 1 - ArtsGeometry.smooth((age - life) / 4.0);
                    ArtsGeometry.glow(v, m, cam, shardAt(from, s, Math.min(age, life)), 0.16, HOT, 0.45 * heat * fade);
                }
            }
            case 14 -> {
                // two shock rings
                for (int k = 0; k < 2; k++) {
                    // The second ring starts 2 after the first, and each lives for 13.
                    double q = (age - 2 * k) / 13.0;
                    if (q <= 0 || q >= 1) continue;
                    // Each ring expands from 0.8·crater to 1.15·reach with an ease-out.
                    double r = crater * 0.8 + (reach * 1.15 - crater * 0.8) * ArtsGeometry.easeOut(q);
                    int rgb = k == 0 ? core : light;
                    double alpha = 0.85 * Math.pow(1 - q, 1.5);
                    if (air) ArtsGeometry.ring(v, m, at.add(0, 0.9, 0), BorrowedFuseShapes.UP, r, 1.1 - 0.7 * q, 64, rgb, alpha * 0.8, age * 0.03 + k, 10);
                    else BorrowedFuseShapes.groundRing(v, m, f.camera, groundWorld, r, 1.1 - 0.7 * q, 64,
                            rgb, alpha, age * 0.03 + k, 10, 0.07);
                }
                // glowing streaks behind the flying shards
                double[] lands = landings(f, f.world(from), groundWorld.y, power, air);
                for (int i = 0; i < SHARDS; i++) {
                    var s = shard(seed, i, power);
                    double life = lands[i];
                    // Streaks end at landing, unlike the spindles, which linger 4 more.
                    if (age > life) continue;
                    double heat = 1 - Math.min(1, age / 24.0);
                    var tail = new ArrayList<Vec3>(5);
                    for (int k = 0; k < 5; k++) tail.add(shardAt(from, s, Math.max(0, age - k * 1.3)));
                    ArtsGeometry.ribbon(v, m, tail, (q1) -> 0.08 * (1 - q1) + 0.005, (q1) -> 0.55 * heat * (1 - q1), light, 0, 1);
                }
                // charged blasts throw lightning to the ground around them
                if (charged && age < 12) for (int j = 0; j < 6; j++) {
                    // Six lightning slots cycle with hashed periods of 1.6 to 2.8, only during the
                    // first 12 of age.
                    double p = 1.6 + 1.2 * ArtsGeometry.hash(seed, 110 + j),
                            s = (age + 3.0 * ArtsGeometry.hash(seed, 120 + j)) / p;
                    int n = (int) Math.floor(s); double q = s - n, life = 0.5 + 0.3 * ArtsGeometry.hash(seed + n, 130 + j);
                    if (q > life) continue;
                    int k = seed * 17 + n * 11 + j * 131;
                    // Each bolt targets a random point between 0.45 and 1.0 of reach from the
                    // blast, on the ground found at that spot.
                    double ang = ArtsGeometry.hash(k, 1) * 6.283, d = reach * (0.45 + 0.55 * ArtsGeometry.hash(k, 2));
                    double dx = groundWorld.x + Math.cos(ang) * d, dz = groundWorld.z + Math.sin(ang) * d;
                    // An air blast has no ground, so its bolts land at points around the blast
                    // whose heights range from −0.6d to 0.4d.
                    Vec3 to = air ? at.add(Math.cos(ang) * d, (ArtsGeometry.hash(k, 4) - 0.6) * d, Math.sin(ang) * d)
                            : new Vec3(dx, ArtsGeometry.ground(dx, groundWorld.y + 0.5, dz) + 0.1, dz).subtract(f.camera);
                    var pts = ArtsGeometry.bolt(at.add(0, 1.2, 0), to, k, 9, 0.7);
                    // Bolts fade with age and over their own life, and about a fifth of them are
                    // drawn at 35% strength.
                    double fade = (1 - age / 12.0) * (1 - q / life) * (ArtsGeometry.hash(k, 3) > 0.2 ? 1 : 0.35);
                    ArtsGeometry.ribbon(v, m, pts, (q1) -> 0.14, (q1) -> 0.35 * fade, BLUE, 0, 1);
                    ArtsGeometry.ribbon(v, m, pts, (q1) -> 0.05, (q1) -> fade, BLUE_CORE, 0, 1);
                }
            }
            case 22 -> {
                if (fire > 0.004) BorrowedFuseShapes.blob(v, m, ball, ballR, ballR * 0.92, ballR, 9, 16,
                        ArtsGeometry.mix(core, light, ArtsGeometry.smooth(age / 7.0)), 0.85 * fire * end_, age * 0.02, -age * 0.03, age * 0.9, seed, 0.22);
                if (fire > 0.004) BorrowedFuseShapes.blob(v, m, ball, ballR * 0.55, ballR * 0.52, ballR * 0.55, 6, 10, core,
                        fire * (1 - ArtsGeometry.smooth(age / 9.0)) * end_, -age * 0.04, 0, age * 1.2, seed + 1, 0.30);
                // The opening flash is an expanding dome over the first 9 of age; inside gives 0.3
                // near the centre and 1.0 once the camera is more than about 1.1·reach away.
                if (age < 9) {  // the opening flash, softened when the camera is inside it
                    double k = ArtsGeometry.easeOut(age / 9.0), inside = 0.3 + 0.7 * ArtsGeometry.smooth((at.length() - reach * 0.5) / (reach * 0.6));
                    BorrowedFuseShapes.blob(v, m, at.add(0, 0.5, 0), reach * k, reach * 0.72 * k, reach * k, 8, 18, light,
                            0.20 * Math.pow(1 - age / 9.0, 2) * inside, age * 0.05, 0, 0, seed + 2, 0.04);
                }
                if (inner > 0.004) {  // inner glow of the cap and stem
                    BorrowedFuseShapes.torus(v, m, cap, major, minor * 0.78, 20, 8, light, inner, -age * 0.04, age, seed, 0.14);
                    BorrowedFuseShapes.blob(v, m, cap.add(0, minor * 0.35, 0), major * 0.8, minor * 0.85, major * 0.8,
                            6, 12, light, inner * 0.6, age * 0.03, 0, age * 0.5, seed + 3, 0.16);
                    if (!air) ArtsGeometry.tube(v, m, stem(base, cap, minor, age, seed), 7,
                            (q) -> stemR * 0.7 * (1.2 - 0.4 * q) * (1 + 0.5 * spread), (q) -> inner * 0.7, light, -age * 0.08, 2);
                }
            }
            default -> {}
        }
    }

    /** Stem: ground to the underside of the cap, swaying more towards the top. */
    private static List<Vec3> stem(Vec3 base, Vec3 cap, double minor, double age, int seed) {
        // 8 points run from 0.2 above the ground to 0.4·minor below the cap's centre.
        var out = new ArrayList<Vec3>(8); var top = cap.add(0, -minor * 0.4, 0);
        for (int i = 0; i < 8; i++) {
            double q = i / 7.0;
            var p = ArtsGeometry.lerp(base.add(0, 0.2, 0), top, q);
            // q·sin(πq) is 0 at both ends, so the stem's foot and top stay put, and the sway is
            // largest about two-thirds of the way up.
            double sway = 0.3 * q * Math.sin(Math.PI * q);
            out.add(p.add(sway * ArtsGeometry.noise(q * 2 + age * 0.03, seed + 40), 0,
                    sway * ArtsGeometry.noise(q * 2 + age * 0.03, seed + 41)));
        }
        return out;
    }

    /** Per-point alpha of the last skirt built by {@link #skirt}. */
    private static final double[] SKIRT_ALPHA = new double[SKIRT + 1];

    /** Ring of points on the ground around the blast; points without ground or near the camera fade out. */
    private static List<Vec3> skirt(Vec3 camera, Vec3 centre, double radius, double groundY, double age, int seed) {
        // Point SKIRT has angle 2π, landing on point 0 and closing the loop; the wobble adds three
        // ±10% lobes that drift with age.
        var out = new ArrayList<Vec3>(SKIRT + 1); double s0 = ArtsGeometry.hash(seed, 91) * 6.283;
        for (int i = 0; i <= SKIRT; i++) {
            double ang = i * Math.PI * 2 / SKIRT, wob = 1 + 0.10 * Math.sin(3 * ang + age * 0.05 + s0),
                    x = centre.x + Math.cos(ang) * radius * wob, z = centre.z + Math.sin(ang) * radius * wob,
                    gy = ArtsGeometry.ground(x, groundY + 0.5, z);
            // ground() returning its probe height unchanged is treated as no ground found.
            boolean found = gy != groundY + 0.5;
            Vec3 p = new Vec3(x - camera.x, (found ? gy : groundY) + 0.35 - camera.y, z - camera.z);
            // A point with no ground gets alpha 0. Ground below the blast level is fully visible
            // down to 1.5 below and fades as it drops further, since the smooth argument reaches 1
            // at 2.5 below. Points within 1.2 of the camera are hidden, fading back in by 4.2.
            SKIRT_ALPHA[i] = (found ? 1 - ArtsGeometry.smooth(groundY - gy - 1.5) : 0)
                    * ArtsGeometry.smooth((p.length() - 1.2) / 3.0);
            out.add(p);
        }
        return out;
    }

    // --- the scorch: glowing patches that grow, then crumble to ash ---

    private static final double[] SX = new double[MAX_SCORCH], SY = new double[MAX_SCORCH],
            SZ = new double[MAX_SCORCH], SR = new double[MAX_SCORCH], CR = new double[MAX_SCORCH],
            GROW = new double[MAX_SCORCH], CRUMBLE = new double[MAX_SCORCH];
    /**
     * The number of vertex slots in a full 48×48 field; smaller fields use only the first (cells +
     * 1)² slots, with stride cells + 1.
     */
    private static final int VERTS = (GRID + 1) * (GRID + 1);

    /**
     * Per-vertex height, glow, burnt and ash weights and noise, plus the grid's origin, spacing
     * and size; now stamps the f.now of the last build.
     */
    private static final class Field {
        final double[] vy = new double[VERTS], vg = new double[VERTS], vb = new double[VERTS],
                va = new double[VERTS], vn = new double[VERTS]; double now = -1, minX, minZ, step; int cells;
    }

    /**
     * One field per scorch effect id; field() prunes it when it holds more than 6.
     */
    private static final Map<UUID, Field> FIELDS = new HashMap<>();

    private static int scorches(ArtsFrame f) {
        // Points come in pairs, the patch centre and then meta (x laid time, y time crumbling
        // starts, z collar radius); an odd last point is ignored, and at most 32 patches are read.
        var pts = f.e.points(); int n = Math.min(MAX_SCORCH, pts.size() / 2); double clock = Math.max(0, f.age);
        for (int i = 0; i < n; i++) {
            var c = pts.get(i * 2); var meta = pts.get(i * 2 + 1);
            // The glowing radius SR is fixed at 3; a negative collar becomes 0.
            SX[i] = c.x; SY[i] = c.y; SZ[i] = c.z; SR[i] = 3; CR[i] = Math.max(0, meta.z);
            double laid = meta.x + SCORCH_DELAY;
            // A patch stays invisible until SCORCH_DELAY after it was laid, then eases in over 8.
            GROW[i] = clock < laid ? 0 : ArtsGeometry.easeOut((clock - laid) / 8.0);
            double crumble = Math.clamp((clock - meta.y) / 40.0, 0, 1);
            // Crumbling takes 40 from meta.y; an ending effect crumbles at least as far as its end
            // progress.
            CRUMBLE[i] = f.ending ? Math.max(crumble, f.endProgress) : crumble;
        }
        return n;
    }

    /**
     * Callers must run scorches() first, because this reads the scratch arrays for n patches.
     */
    private static Field field(ArtsFrame f, int n, int seed) {
        var field = FIELDS.get(f.e.id());
        if (field == null) {
            // Stale fields whose now is more than 40 behind the current f.now are dropped, but
            // only when more than 6 are stored.
            if (FIELDS.size() > 6) FIELDS.values().removeIf(old -> f.now - old.now > 40);
            field = new Field(); FIELDS.put(f.e.id(), field);
        }
        // Passes 0 and 22 share one build per frame through this stamp.
        if (field.now == f.now) return field;      // already built for this frame
        field.now = f.now;
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            // Each patch claims max(SR, CR) + COLLAR + 1.5 around its centre; with SR 3 and no
            // collar that is 6, so a single patch spans 12.
            double out = Math.max(SR[i], CR[i]) + COLLAR + 1.5;
            minX = Math.min(minX, SX[i] - out); maxX = Math.max(maxX, SX[i] + out);
            minZ = Math.min(minZ, SZ[i] - out); maxZ = Math.max(maxZ, SZ[i] + out);
        }
        // The grid is square over the larger span; cells = ceil(span / CELL), clamped to 6..48. A
        // span of 12 gives 24 cells of 0.5, while a span of 40 wants 80 cells, gets 48, and each
        // cell grows to about 0.83.
        double span = Math.max(maxX - minX, maxZ - minZ); int cells = (int) Math.clamp(Math.ceil(span / CELL), 6, GRID);
        double step = span / cells; field.cells = cells; field.minX = minX; field.minZ = minZ; field.step = step;
        for (int gz = 0; gz <= cells; gz++) for (int gx = 0; gx <= cells; gx++) {
            int idx = gz * (cells + 1) + gx; double x = minX + gx * step, z = minZ + gz * step;
            // Two octaves of noise roughen every patch edge and are stored for the glow shimmer.
            double nn = BorrowedFuseShapes.noise2(x * 0.8, z * 0.8, seed) * 0.55
                    + BorrowedFuseShapes.noise2(x * 2.1, z * 2.1, seed + 7) * 0.25;
            double glow = 0, burnt = 0, ash = 0, y = SY[0], nearest = Double.MAX_VALUE;
            for (int i = 0; i < n; i++) {
                double dx = x - SX[i], dz = z - SZ[i], d = Math.sqrt(dx * dx + dz * dz);
                // Height comes from the nearest patch, counting patches that have not grown yet.
                if (d < nearest) { nearest = d; y = SY[i]; }
                if (GROW[i] <= 0) continue;
                double c = CRUMBLE[i];
                // glowing core shrinks as the patch crumbles; the burnt patch turns to ash
                if (c < 1) glow = Math.max(glow, GROW[i] * ArtsGeometry.smooth((SR[i] * (1 - c) + nn * (0.9 + 1.6 * c) - d) / 0.8 + 0.5));
                double patch = ArtsGeometry.smooth((Math.max(SR[i], CR[i]) + COLLAR + 0.35 + nn * 0.6 - d) / 0.7 + 0.5);
                // The burnt weight fades out as crumble goes from 0.5 to 1, while ash rises with
                // crumble, so burnt ground gradually turns to ash.
                burnt = Math.max(burnt, GROW[i] * patch * (1 - ArtsGeometry.smooth((c - 0.5) / 0.5)));
                ash = Math.max(ash, c * patch);
            }
            field.vn[idx] = nn;
            // untouched vertices skip the ground lookup
            if (glow + burnt + ash <= 0.001) { field.vy[idx] = y + 0.05; field.vg[idx] = field.vb[idx] = field.va[idx] = 0; continue; }
            double probe = y + 0.6, gy = ArtsGeometry.ground(x, probe, z);
            // A vertex with no ground under its probe is blanked, so scorch never floats over
            // gaps.
            if (gy != probe) { field.vy[idx] = gy + 0.05; field.vg[idx] = glow; field.vb[idx] = burnt; field.va[idx] = ash; }
            else { field.vy[idx] = y + 0.05; field.vg[idx] = field.vb[idx] = field.va[idx] = 0; }
        }
        return field;
    }

    private void scorch(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // With no patches this returns at once, so field() always has at least one patch and SY[0]
        // exists.
        double a = f.presence; int n = scorches(f); if (n == 0) return;
        if (a <= 0.004 && !f.ending) return;
        double t = Math.max(0, f.age); int seed = f.seed();
        var cam = f.camera;

        switch (pass) {
            case 0, 22 -> {
                var fld = field(f, n, seed); int cells = fld.cells;
                var centre = new Vec3(SX[0], SY[0] + 0.5, SZ[0]);
                int burnt = ArtsGeometry.shade(BURNT, centre), ash = ArtsGeometry.shade(ASH, centre);
                // Pass 0 lays burnt-and-ash ground and pass 22 the glow layer; cells whose four
                // corner weights are all near zero are skipped.
                for (int gz = 0; gz < cells; gz++) for (int gx = 0; gx < cells; gx++) {
                    int i00 = gz * (cells + 1) + gx, i10 = i00 + 1, i01 = i00 + (cells + 1), i11 = i01 + 1;
                    double[] values = pass == 0 ? fld.vb : fld.vg;
                    if (values[i00] + values[i10] + values[i01] + values[i11] <= 0.01) continue;
                    int b = pass == 0 ? burnt : 0, s = pass == 0 ? ash : 0;
                    // The corners are emitted in the order (gx,gz), (gx,gz+1), (gx+1,gz+1),
                    // (gx+1,gz), one quad per cell; keep this order if the vertex format changes.
                    cell(v, m, cam, fld, i00, gx, gz, b, s, t, pass);
                    cell(v, m, cam, fld, i01, gx, gz + 1, b, s, t, pass);
                    cell(v, m, cam, fld, i11, gx + 1, gz + 1, b, s, t, pass);
                    cell(v, m, cam, fld, i10, gx + 1, gz, b, s, t, pass);
                }
            }
            case 13 -> {
                // motes rising off the patches, cycling through hashed positions
                var rot = f.rotation;
                for (int i = 0; i < n; i++) {
                    if (GROW[i] <= 0) continue;
                    int s = seed + i * 131; double live = (1 - CRUMBLE[i]) * GROW[i];
                    for (int j = 0; j < 7; j++) {
                        // Seven motes per patch, each repeating with a period of 30 to 60 and a
                        // hashed phase; the cycle index reseeds its position every time it
                        // repeats.
                        double period = 30 + 30 * ArtsGeometry.hash(s, j);
                        double ph = (t + ArtsGeometry.hash(s, j + 7) * period) / period;
                        int cycle = (int) Math.floor(ph); double life = ph - cycle;
                        // √hash spreads the motes evenly over the disc instead of bunching them at
                        // the centre.
                        int k = s + cycle * 53 + j; double r = SR[i] * 0.85 * Math.sqrt(ArtsGeometry.hash(k, 1)), ang = ArtsGeometry.hash(k, 2) * 6.283;
                        double x = SX[i] + Math.cos(ang) * r + 0.15 * Math.sin(life * 6 + j), z = SZ[i] + Math.sin(ang) * r;
                        double probe = SY[i] + 0.6, gy = ArtsGeometry.ground(x, probe, z);
                        if (gy == probe) continue;   // no ground here
                        // Motes rise 1.5 to 3 above the ground over their cycle, with a sine fade
                        // in and out.
                        double y = gy + 0.1 + life * (1.5 + 1.5 * ArtsGeometry.hash(k, 3));
                        var p = new Vec3(x - cam.x, y - cam.y, z - cam.z);
                        ArtsGeometry.glow(v, m, rot, p, 0.06 + 0.05 * ArtsGeometry.hash(k, 4),
                                ArtsGeometry.mix(GREEN, ASH, CRUMBLE[i]),
                                Math.sin(Math.PI * life) * 0.7 * a * Math.max(live, 0.25 * CRUMBLE[i] * (1 - CRUMBLE[i]) * 4));
                    }
                }
            }
            case 14 -> {
                // cracks running out from each patch, retreating as it crumbles
                for (int i = 0; i < n; i++) {
                    if (GROW[i] <= 0 || CRUMBLE[i] >= 1) continue;
                    // Six cracks per patch reach just past the patch; their visible length shrinks
                    // with crumble and grows with growth.
                    double reachOut = Math.max(SR[i], CR[i]) + 1.0, visible = reachOut * (1 - CRUMBLE[i]) * GROW[i]; int s = seed + i * 97;
                    for (int c = 0; c < 6; c++) {
                        // The cracks are spaced 60° apart with up to 0.8 rad of jitter, and each
                        // is 0.85 to 1.15 of reachOut long.
                        double ang = c * 6.283 / 6 + ArtsGeometry.hash(s, c) * 0.8;
                        double length = reachOut * (0.85 + 0.30 * ArtsGeometry.hash(s, c + 10));
                        var pts = new ArrayList<Vec3>(8);
                        for (int k = 0; k <= 7; k++) {
                            double r = 0.35 + (length - 0.35) * k / 7.0;
                            // A crack stops at its visible length or where the ground probe finds
                            // nothing; a crack with fewer than two points is skipped.
                            if (r > visible) break;
                            // The sideways jitter grows toward the crack's end, so cracks stay
                            // straight near the patch.
                            double lat = (ArtsGeometry.hash(s, c * 13 + k + 20) - 0.5) * 0.6 * k / 7.0;
                            double x = SX[i] + Math.cos(ang) * r - Math.sin(ang) * lat, z = SZ[i] + Math.sin(ang) * r + Math.cos(ang) * lat;
                            double probe = SY[i] + 0.6, gy = ArtsGeometry.ground(x, probe, z);
                            if (gy == probe) break;
                            pts.add(new Vec3(x - cam.x, gy + 0.07 - cam.y, z - cam.z));
                        }
                        if (pts.size() < 2) continue;
                        double pulse = 0.55 + 0.45 * Math.sin(t * (0.08 + 0.05 * ArtsGeometry.hash(s, c + 30)) + c * 1.9);
                        double alpha = 0.8 * a * (1 - CRUMBLE[i]) * GROW[i] * pulse;
                        ArtsGeometry.ribbon(v, m, pts, (q1) -> 0.08 * (1 - 0.6 * q1), (q1) -> alpha * (1 - 0.5 * q1),
                                ArtsGeometry.mix(GREEN, HOT, 0.4 * pulse), 0, 1);
                    }
                }
            }
            default -> {}
        }
    }

    private static void cell(VertexConsumer v, Matrix4f m, Vec3 cam, Field fld,
                             int i, int gx, int gz, int burnt, int ash, double t, int pass) {
        double x = fld.minX + gx * fld.step, z = fld.minZ + gz * fld.step;
        double px = x - cam.x, py = fld.vy[i] - cam.y, pz = z - cam.z;
        // Vertices near the camera fade, from 1.0 at 4 away down to 0.3 at 1 or closer; at 2.5 the
        // factor is 0.5.
        double near = Math.clamp((Math.sqrt(px * px + py * py + pz * pz) - 1.0) / 3.0, 0.3, 1);
        if (pass == 0) {
            // Burnt ground turns toward ash as va rises; its alpha is mostly the burnt weight,
            // plus a little glow.
            BorrowedFuseShapes.vert(v, m, px, py, pz, x * 0.20, z * 0.20,
                    ArtsGeometry.mix(burnt, ash, fld.va[i]),
                    (0.60 * fld.vb[i] + 0.08 * fld.vg[i]) * near);
        } else {
            // glow layer: brightest along the growing edge, slowly flowing UVs
            double g = fld.vg[i];
            // The 2g(1−g) term peaks at g = 0.5, making the growing edge brightest: g = 0.5 gives
            // about 0.16 + 0.5 = 0.66, while full glow gives only 0.32 to 0.40; the result is
            // capped at 0.85.
            double alpha = g * (0.32 + 0.08 * Math.sin(t * 0.12 + fld.vn[i] * 3)) + 2.0 * g * (1 - g);
            BorrowedFuseShapes.vert(v, m, px, py, pz, x * 0.22 + t * 0.004, z * 0.22 - t * 0.003,
                    ArtsGeometry.mix(TOXIC, GREEN, g), Math.min(0.85, alpha) * near);
        }
    }

    // --- render hooks --------------------------------------------------------------------------

    @Override public void frame(ArtsFrame f) {
        if (f.charging()) return;
        var id = f.e.id(); var world = f.world(f.origin);
        switch (f.part()) {
            case 1 -> {
                // Only a real target is swollen; a brand without a target draws its own shell in
                // brand().
                if (f.target == null) return;
                // swell the branded target's model with the fuse
                var end = f.e.vector(); int kind = (int) Math.round(end.y), how = f.ending ? (int) Math.round(end.z) : -1;
                double u = Math.clamp(clock(f) / Math.max(1, end.x), 0, 1), e = f.ending ? f.endProgress : 0;
                // For ending 1, the model relaxes back from its burning swell instead of
                // ballooning as the drawn shell does; the other endings follow swell() directly.
                double k = how == 1 ? (swell(u, kind != 0, -1, 0) - 1) * (1 - e) : swell(u, kind != 0, how, e) - 1;
                // A small sine wobble, up to 1.2% at full burn, fades out in every ending except
                // 1.
                double wobble = 1 + Math.sin(u * 100) * u * 0.012 * (f.ending && how != 1 ? 1 - e : 1);
                // The first factor gets 1.6 of the excess and the second 0.45; the wobble
                // multiplies the first and divides the second.
                BorrowedFuseSwell.set(f.target, (1 + k * 1.6) * wobble, (1 + k * 0.45) / wobble);
            }
            case 2 -> {
                // Once per blast, after REGROUND of age, ArtsGeometry.clear() is called.
                if (f.age >= REGROUND && !ArtsPhoton.played(id, "reground")) { ArtsPhoton.mark(id, "reground"); ArtsGeometry.clear(); }
                // After the blast is played, no further sound or shake is added here.
                if (ArtsPhoton.played(id, "blast")) return;
                var end = f.e.vector(); double power = end.x > 0 ? end.x : 3.0; boolean charged = end.y > 0.5;
                // The pitch or volume argument scales as power / 3, so the default power of 3
                // gives 1.
                ArtsPhoton.once(id, "blast", "arcana:a40_borrowed_fuse_blast", world, null, (float) (power / 3.0));
                if (charged) ArtsPhoton.once(id, "crackle", "arcana:a40_borrowed_fuse_crackle", world, null, (float) (power / 3.0));
                // Shake strength is 1.3 + 0.35·power, plus 0.4 when charged, and reaches out to
                // four times the effect radius.
                ArtsShake.add(world, (float) (1.3 + 0.35 * power + (charged ? 0.4 : 0)), f.e.radius() * 4, 18);
            }
            default -> {}
        }
    }

    @Override public void tick(ArtsFrame f) {
        var mc = Minecraft.getInstance();
        var level = mc.level; if (level == null) return;
        // No particles or sounds while charging, or when the effect is farther than 64.
        if (f.charging() || f.distance > 64) return;
        var r = level.random;
        switch (f.part()) {
            case 0 -> {
                var g = grip(f); int seed = f.seed();
                // This is the tip from the same fistCord call that fist() draws, with the camera
                // added back to reach world coordinates; index 14 is its last point.
                var tip = fistCord(g, Math.max(0.14, 1 - Math.clamp(clock(f) / Math.max(1, f.e.duration() - 20), 0, 1)), f.age, seed).get(14).add(f.camera);
                if (f.ending) {
                    // a guttered fuse puffs out once
                    if (f.e.vector().lengthSqr() < 1e-6 && !ArtsPhoton.played(f.e.id(), "smoke")) {
                        ArtsPhoton.mark(f.e.id(), "smoke");
                        for (int i = 0; i < 5; i++) level.addParticle(ParticleTypes.SMOKE, tip.x, tip.y, tip.z,
                                (r.nextDouble() - 0.5) * 0.02, 0.03 + r.nextDouble() * 0.03, (r.nextDouble() - 0.5) * 0.02);
                    }
                    return;
                }
                // no particles at the tip in first person
                if (f.owner != null && !g.firstPerson()) {
                    if (r.nextFloat() < 0.5F) level.addParticle(new DustParticleOptions(new Vector3f(0.55F, 1.0F, 0.22F), 0.5F),
                            tip.x, tip.y, tip.z, 0, 0.02, 0);
                    if (r.nextFloat() < 0.15F) level.addParticle(ParticleTypes.SMOKE, tip.x, tip.y + 0.05, tip.z, 0, 0.02, 0);
                }
            }
            case 1 -> {
                var end = f.e.vector();
                double u = Math.clamp(clock(f) / Math.max(1, end.x), 0, 1);
                var body = f.world(f.body); double h = height(f), w = width(f);
                if (f.ending) {
                    // doused: one burst of steam and a hiss
                    if ((int) Math.round(end.z) == 2 && !ArtsPhoton.played(f.e.id(), "steam")) {
                        ArtsPhoton.mark(f.e.id(), "steam");
                        for (int i = 0; i < 14; i++) level.addParticle(ParticleTypes.CLOUD, body.x + (r.nextDouble() - 0.5) * w * 1.4,
                                body.y + h * (0.3 + r.nextDouble() * 0.7), body.z + (r.nextDouble() - 0.5) * w * 1.4,
                                0, 0.05 + r.nextDouble() * 0.05, 0);
                        level.playLocalSound(body.x, body.y + h * 0.5, body.z, SoundEvents.LAVA_EXTINGUISH,
                                SoundSource.PLAYERS, 0.6F, 1.4F, false);
                    }
                    return;
                }
                // ticking that speeds up as the fuse burns down
                int every = Math.max(1, (int) Math.round(6 - 5 * u));
                if ((int) Math.round(f.age) % every == 0)
                    level.playLocalSound(body.x, body.y + h * 0.5, body.z, SoundEvents.NOTE_BLOCK_HAT.value(),
                            SoundSource.PLAYERS, 0.3F + 0.25F * (float) u, 1.5F + 0.6F * (float) u + r.nextFloat() * 0.1F, false);
                if (r.nextFloat() < 0.6F) level.addParticle(new DustParticleOptions(new Vector3f(0.5F, 1.0F, 0.2F), 0.7F),
                        body.x + (r.nextDouble() - 0.5) * w * 1.6, body.y + r.nextDouble() * h,
                        body.z + (r.nextDouble() - 0.5) * w * 1.6, 0, 0.02, 0);
                if (r.nextFloat() < 0.25F) level.addParticle(ParticleTypes.SMOKE, body.x, body.y + h * 1.02, body.z, 0, 0.04, 0);
                // Charged brands (kind 2) also throw electric sparks around the body.
                if ((int) Math.round(end.y) == 2 && r.nextFloat() < 0.5F)
                    level.addParticle(ParticleTypes.ELECTRIC_SPARK, body.x + (r.nextDouble() - 0.5) * w * 2.0,
                            body.y + r.nextDouble() * h, body.z + (r.nextDouble() - 0.5) * w * 2.0, 0, 0, 0);
            }
            case 2 -> {
                // The explosion puffs and dust fan are spawned once per effect id.
                if (ArtsPhoton.played(f.e.id(), "puffs")) return;
                ArtsPhoton.mark(f.e.id(), "puffs");
                var at = f.world(f.origin); double reach = f.e.radius();
                var eye = mc.gameRenderer.getMainCamera().getPosition();
                for (int i = 0; i < 4; i++) {
                    double x = at.x + (r.nextDouble() - 0.5) * reach * 0.35, y = at.y + 0.5 + r.nextDouble() * 1.5,
                            z = at.z + (r.nextDouble() - 0.5) * reach * 0.35;
                    // Puffs within 3 of the camera (squared distance below 9) are skipped.
                    if (eye.distanceToSqr(x, y, z) < 9.0) continue;   // no explosion puff right in front of the camera
                    level.addParticle(ParticleTypes.EXPLOSION, x, y, z, 0, 0, 0);
                }
                for (int i = 0; i < 24; i++) {
                    level.addParticle(new DustParticleOptions(new Vector3f(0.5F, 1.0F, 0.2F), 1.2F), at.x, at.y + 1.0, at.z,
                            (r.nextDouble() - 0.5) * 1.2, r.nextDouble() * 0.8, (r.nextDouble() - 0.5) * 1.2);
                }
            }
            case 3 -> {
                int n = scorches(f); var eye = mc.gameRenderer.getMainCamera().getPosition();
                for (int i = 0; i < n; i++) {
                    if (GROW[i] <= 0) continue;
                    // √ of the random number places dust evenly over each grown patch's glowing
                    // disc.
                    double ang = r.nextDouble() * 6.283, d = SR[i] * Math.sqrt(r.nextDouble());
                    double x = SX[i] + Math.cos(ang) * d, z = SZ[i] + Math.sin(ang) * d,
                            probe = SY[i] + 0.6, gy = ArtsGeometry.ground(x, probe, z);
                    if (gy == probe) continue;   // no ground here
                    double y = gy + 0.1;
                    if (CRUMBLE[i] < 1 && r.nextFloat() < 0.35F * (1 - CRUMBLE[i])) {
                        level.addParticle(new DustParticleOptions(new Vector3f(0.45F, 1.0F, 0.2F), 0.8F),
                                x, y, z, 0, 0.03, 0);
                    }
                    // Ash lifts only while a patch is crumbling, with crumble strictly between 0
                    // and 1.
                    if (CRUMBLE[i] > 0 && CRUMBLE[i] < 1) {   // crumbling: ash lifting off
                        for (int k = 0; k < 3; k++) level.addParticle(r.nextBoolean() ? ParticleTypes.ASH : ParticleTypes.WHITE_ASH,
                                SX[i] + (r.nextDouble() - 0.5) * SR[i] * 2, y + r.nextDouble() * 0.5,
                                SZ[i] + (r.nextDouble() - 0.5) * SR[i] * 2, 0, 0.04, 0);
                    }
                    // faint crackle while the camera is near a live patch
                    double dx = eye.x - SX[i], dz = eye.z - SZ[i];
                    // The crackle plays only while the camera is horizontally within SR + 8 of a
                    // patch that has not fully crumbled.
                    if (CRUMBLE[i] < 1 && dx * dx + dz * dz < (SR[i] + 8) * (SR[i] + 8) && r.nextFloat() < 0.22F)
                        level.playLocalSound(x, y, z, SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.PLAYERS, 0.12F + r.nextFloat() * 0.15F, 1.8F + r.nextFloat() * 0.2F, false);
                }
            }
            default -> {}
        }
    }

    @Override public int fade() { return 12; }

    // --- the wind-up: a fuse coiling from shoulder to fist, lit from the shoulder ---

    private void windUp(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // The wind-up is drawn only with an owner, since the body's hand, head and facing all come
        // from it.
        if (f.owner == null) return;
        double a = f.presence;
        var fist = CastBody.hand(f, f.owner, true); var fwd = CastBody.forward(f, f.owner);
        // right is fwd turned 90° about the vertical, matching the third-person grip; the shoulder
        // is 0.35 below the head and 0.34 to the right.
        var right = new Vec3(-fwd.z, 0, fwd.x); var shoulder = CastBody.head(f, f.owner).add(0, -0.35, 0).add(right.scale(0.34));
        var axis = fist.subtract(shoulder); var side = ArtsGeometry.perpendicular(axis.normalize());
        var other = axis.normalize().cross(side);
        var cord = new ArrayList<Vec3>();
        // 21 points coil 2.5 turns (5π) at radius 0.17 around the line from shoulder to fist.
        for (int i = 0; i <= 20; i++) {
            double t = i / 20.0, ang = t * Math.PI * 5;
            cord.add(shoulder.add(axis.scale(t)).add(side.scale(Math.cos(ang) * 0.17)).add(other.scale(Math.sin(ang) * 0.17)));
        }
        // The spark crawls from the shoulder to the fist over the first 14 of age; at is its index
        // along the cord.
        double spark = Math.clamp(f.age / 14.0, 0, 1); int at = (int) Math.round(spark * 20);
        if (pass == 2) {
            // Behind the spark the cord is dimmer (0.30), and ahead of it the cord is 0.90.
            ArtsGeometry.ribbon(v, m, cord, (t1) -> 0.035, (t1) -> (t1 < spark ? 0.30 : 0.90) * a, DARK, 0, 1);
        } else if (pass == 14) {
            // The green glow covers shoulder to spark and always has at least two points, so the
            // ribbon has something to draw.
            ArtsGeometry.ribbon(v, m, cord.subList(0, Math.max(2, at + 1)), (t1) -> 0.022,
                    (t1) -> 0.75 * t1 * a, GREEN, f.now * 0.3, 2);
        } else if (pass == 13) {
            ArtsGeometry.glow(v, m, f.rotation, cord.get(Math.min(20, at)), 0.22 + 0.08 * Math.sin(f.now * 2), CORE, 0.95 * a);
            ArtsGeometry.glow(v, m, f.rotation, fist, 0.3 * spark, GREEN, 0.5 * a);
        }
    }
}
