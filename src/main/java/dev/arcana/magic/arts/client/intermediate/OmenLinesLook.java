/*
 * Draws the visuals of one family of arts effects and adds their one-shot shakes and particle
 * bursts. For each frame the charging flag, or else the effect's part number, picks both the pass
 * list returned by passes and the routine that draw dispatches to. The frame and tick methods add
 * screen shakes and particle bursts that fire once per effect id. Per-effect state is kept in maps
 * keyed by effect id: a Spine holds thread geometry rebuilt at most once per frame time, and a Rim
 * holds ground heights sampled around a blast. Drawing works in camera-relative coordinates and
 * adds f.camera back only to query ground heights or to store a world-space path. Small shared
 * shape helpers at the end emit quads through ArtsGeometry.vertex.
 */
package dev.arcana.magic.arts.client.intermediate;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsShake;
import dev.arcana.magic.arts.client.advanced.CastBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.DoubleUnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Visuals of the omen-lines arts: the thread from hand to chest, the ground blast, the slip, the cut, the
 * slash, the opening, the strike, the presence and the hit effects.
 */
public final class OmenLinesLook implements ArtsLook {
    /**
     * Packed RGB colours shared by every part. DARK is also a marker: ringBreak compares its
     * colour argument against DARK to decide whether to add a HOT core, so the dark underlay calls
     * must pass exactly this constant.
     */
    private static final int CRIMSON = 0xF0243F, DEEP = 0x6A0715, DARK = 0x1C0206;
    private static final int HOT = 0xFFDCE2, EMBER = 0xFF5C70;
    private static final int GLASS = 0xD01A34;
    private static final int GOLD = 0xFFC23E, GOLD_HOT = 0xFFF2C4, VIOLET = 0xD02AA0, PALE = 0xE6F2FF;

    /**
     * Fallback direction for degenerate tangents and axes; across also subtracts the look
     * direction from it to get an upright vector.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /** upper bound of spine points, segments of a ground rim, and blast veins with their points. */
    private static final int MAX_SPINE = 72, RIM = 40, VEINS = 7, VEIN_POINTS = 8;
    /** widths of the afterimage sections, foot to head. */
    private static final double[] SILHOUETTE = {0.15, 0.21, 0.25, 0.23, 0.14};

    /** per-effect thread geometry, rebuilt once per frame. */
    private static final class Spine {
        /** the thread points and, when frozen, the lane points on the ground, both camera-relative. */
        final ArrayList<Vec3> pts = new ArrayList<>(MAX_SPINE), lane = new ArrayList<>(MAX_SPINE);
        /** horizontal side direction per lane point. */
        final ArrayList<Vec3> side = new ArrayList<>(MAX_SPINE);
        /** the frozen path in world space. */
        final ArrayList<Vec3> world = new ArrayList<>(MAX_SPINE);
        /** ground height of each lane point. */
        double[] laneY = new double[MAX_SPINE];
        /** distance of each point from the eye. */
        double[] dist = new double[MAX_SPINE];
        /** the effect the frozen path was built from. */
        @Nullable ArtsVisuals.Effect record;
        /**
         * aimT is the fraction along the spine closest to the aim point, length and worldLength
         * are path lengths used for texture scale, and stamp is the frame time of the last
         * rebuild. A stamp of -1 means a new Spine is built on first use, and the same stamp
         * drives eviction in frame.
         */
        double aimT = 1, length = 1, worldLength = 1, stamp = -1;
    }
    /**
     * Thread geometry per effect id; entries stay until frame evicts stale ones once the map holds
     * more than 96.
     */
    private final Map<UUID, Spine> spines = new HashMap<>();

    /** widening factor with distance from the eye. */
    private static double far(Spine s, double t) {
        // Widens geometry with distance so the thread keeps a visible size from afar. For example,
        // an eye distance of 5 gives 0.5, raised to 1.0; 20 gives 2.0; 30 gives 3.0, capped to
        // 2.5.
        return Math.clamp(distAt(s, t) / 10.0, 1.0, 2.5);
    }

    /** fades the thread out close to the eye. */
    private static double nearEye(Spine s, double t) {
        // Zero within 0.7 of the eye and rising to 1 at 2.7; a point 1.7 away gives (1.7 - 0.7) /
        // 2 = 0.5.
        return Math.clamp((distAt(s, t) - 0.7) / 2.0, 0.0, 1.0);
    }

    /** fades a point out close to the eye. */
    private static double eyeFade(Vec3 at, double from, double over) {
        // Generic form of nearEye: zero up to distance from, full at from + over. With the (0.6,
        // 1.2) used by the arcs, a point 1.2 away gives 0.5.
        return Math.clamp((at.length() - from) / over, 0.0, 1.0);
    }

    /**
     * Linearly interpolates the cached eye distances, so it needs at least two points in pts and
     * dist filled for each of them. With 13 points and t = 0.5, high = 6 and the result is
     * dist[6]; with t = 1, high = 12, i is held at 11 and the fraction 1 returns dist[12].
     */
    private static double distAt(Spine s, double t) {
        int n = s.pts.size();
        double high = Math.clamp(t, 0.0, 1.0) * (n - 1);
        int i = Math.min((int) Math.floor(high), n - 2);
        return s.dist[i] + (s.dist[i + 1] - s.dist[i]) * (high - i);
    }

    /** sampled ground heights around a blast. */
    private static final class Rim {
        /**
         * RIM + 1 heights so each of the RIM segments can read index i + 1; the last sample at
         * angle 2π lies on the same spot as the first and closes the loop.
         */
        final double[] rim = new double[RIM + 1];
        /**
         * Each of the VEINS veins keeps VEIN_POINTS + 1 heights, one per point from the centre (t
         * = 0) to the rim (t = 1).
         */
        final double[][] veins = new double[VEINS][VEIN_POINTS + 1];
        /**
         * Centre and radius of the last sampling, compared with tolerances in sampled to decide
         * whether to sample again.
         */
        double x, z, r;
        /**
         * Starts at Long.MIN_VALUE so a new Rim does not match an ordinary time slot and is
         * sampled on first use.
         */
        long slot = Long.MIN_VALUE;
    }
    /**
     * Sampled ground per effect id; frame clears the whole map once it holds more than 32, and
     * sampled refills entries on demand.
     */
    private final Map<UUID, Rim> rims = new HashMap<>();

    /**
     * Ids of effects whose shake (felt) or particle burst (sparked) has already fired; once clears
     * a set past 512 ids, after which an id still in play would fire again.
     */
    private final Set<UUID> felt = new HashSet<>(), sparked = new HashSet<>();
    /**
     * Reusable point list for derived paths such as the helix, strands, crack pieces, veins and
     * trails; every user clears it before filling, so one path must be handed to the drawer before
     * the next is built.
     */
    private final ArrayList<Vec3> scratch = new ArrayList<>(MAX_SPINE);
    /**
     * Piece boundaries for crack, which writes indices 0 to pieces, so the array must hold pieces
     * + 1 entries.
     */
    private final double[] breaks = new double[12];

    @Override
    public int passes(ArtsFrame f) {
        // Each part's list names exactly the pass numbers its drawing routine in draw has a case
        // for; a new case in a drawer needs its pass added here too, or it is never requested.
        if (f.charging()) return ArtsGeometry.mask(2, 14, 13);
        return switch (f.part()) {
            case 0 -> ArtsGeometry.mask(0, 2, 1, 13, 14, 20);
            case 1 -> ArtsGeometry.mask(0, 2, 13, 14);
            case 2 -> ArtsGeometry.mask(2, 1, 13, 14, 20);
            case 3, 4, 6, 8 -> ArtsGeometry.mask(2, 13, 14);
            // Pass 17 is requested only when the opening is armed; opening draws its rune band on
            // pass 17 without checking again, so this test is what gates the band.
            case 5 -> armed(f)
                    ? ArtsGeometry.mask(2, 13, 14, 17)
                    : ArtsGeometry.mask(2, 13, 14);
            case 7 -> ArtsGeometry.mask(9, 15, 13);
            case 9 -> ArtsGeometry.mask(1, 13, 20);
            // Unknown part numbers request no passes, matching the empty default in draw.
            default -> 0;
        };
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Charging wins over the part number, the same rule passes, frame and tick follow, so a
        // charging effect only ever shows the wind-up.
        if (f.charging()) {
            windUp(pass, v, m, f);
            return;
        }
        switch (f.part()) {
            case 0 -> thread(pass, v, m, f);
            case 1 -> blast(pass, v, m, f);
            case 2 -> slip(pass, v, m, f);
            case 3 -> cut(pass, v, m, f);
            case 4 -> slash(pass, v, m, f);
            case 5 -> opening(pass, v, m, f);
            case 6 -> strike(pass, v, m, f);
            case 7 -> presence(pass, v, m, f);
            case 8 -> slashHit(pass, v, m, f);
            case 9 -> glint(pass, v, m, f);
            default -> {
            }
        }
    }

    @Override
    public void frame(ArtsFrame f) {
        if (f.charging()) return;
        // The spine for a thread is built here so its geometry exists before draw; thread calls
        // spine again, which returns the cached one because the stamp already equals f.now.
        if (f.part() == 0) spine(f);
        // evict spines that have not been touched for a while
        if (spines.size() > 96) spines.values().removeIf(s -> s.stamp < f.now - 40);
        // Clearing all rims is harmless beyond cost: sampled makes a fresh Rim and queries the
        // ground again on next use.
        if (rims.size() > 32) rims.clear();
        // Ending effects get no shakes, though the cleanup above still runs for them.
        if (f.ending) return;
        switch (f.part()) {
            // Shake strength depends on the part; the strike below uses stronger values when its
            // radius is at least 2. The slash in part 4 shakes at the effect's own origin rather
            // than its flight position.
            case 2 -> once(felt, f,
                    () -> ArtsShake.add(f.world(f.origin), 0.35f, 8.0, 7));
            case 3 -> once(felt, f,
                    () -> ArtsShake.add(f.world(f.origin), 0.7f, 10.0, 9));
            case 4 -> once(felt, f,
                    () -> ArtsShake.add(f.e.origin(), 0.4f, 8.0, 6));
            case 6 -> once(felt, f,
                    () -> ArtsShake.add(f.world(f.origin), f.e.radius() >= 2 ? 1.4f : 0.8f,
                            f.e.radius() >= 2 ? 14.0 : 9.0, 10));
            case 8 -> once(felt, f,
                    () -> ArtsShake.add(f.world(f.origin), 0.6f, 10.0, 8));
            default -> {
            }
        }
    }

    /** one-shot particle bursts per effect, plus the trail of a flying slash. */
    @Override
    public void tick(ArtsFrame f) {
        // No bursts while charging or ending, and none when no client level is loaded.
        if (f.charging() || f.ending) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        Vec3 at = f.world(f.origin);
        // Velocities come from hashes of the effect seed, so the same effect always gives the same
        // burst; the offsets i, i + 9 and i + 19 give each axis its own hash stream.
        int seed = f.seed();
        switch (f.part()) {
            case 2 -> once(sparked, f, () -> {
                // Subtracting 0.5 before scaling centres the horizontal spread; the vertical term
                // in this burst has no such offset.
                for (int i = 0; i < 6; i++)
                    level.addParticle(ParticleTypes.CRIT, at.x, at.y, at.z,
                            (ArtsGeometry.hash(seed, i) - 0.5) * 0.5, ArtsGeometry.hash(seed, i + 9) * 0.3,
                            (ArtsGeometry.hash(seed, i + 19) - 0.5) * 0.5);
            });
            case 3 -> once(sparked, f, () -> {
                for (int i = 0; i < 8; i++)
                    level.addParticle(ParticleTypes.ENCHANTED_HIT, at.x, at.y, at.z,
                            (ArtsGeometry.hash(seed, i) - 0.5) * 0.6, (ArtsGeometry.hash(seed, i + 9) - 0.3) * 0.4,
                            (ArtsGeometry.hash(seed, i + 19) - 0.5) * 0.6);
            });
            // Unlike the other cases this is not wrapped in once, so the flying slash leaves one
            // spore at its current position on every tick.
            case 4 -> {
                Vec3 p = f.world(f.flight());
                level.addParticle(ParticleTypes.CRIMSON_SPORE, p.x, p.y, p.z, 0, 0, 0);
            }
            case 6 -> once(sparked, f, () -> {
                for (int i = 0; i < 10; i++)
                    level.addParticle(ParticleTypes.CRIT, at.x, at.y, at.z,
                            (ArtsGeometry.hash(seed, i) - 0.5) * 0.7, ArtsGeometry.hash(seed, i + 9) * 0.4,
                            (ArtsGeometry.hash(seed, i + 19) - 0.5) * 0.7);
            });
            case 8 -> once(sparked, f, () -> {
                for (int i = 0; i < 7; i++)
                    level.addParticle(ParticleTypes.ENCHANTED_HIT, at.x, at.y, at.z,
                            (ArtsGeometry.hash(seed, i) - 0.5) * 0.8, (ArtsGeometry.hash(seed, i + 9) - 0.2) * 0.5,
                            (ArtsGeometry.hash(seed, i + 19) - 0.5) * 0.8);
            });
            default -> {
            }
        }
    }

    @Override
    public int fade() {
        return 12;
    }

    /**
     * Clearing before the add keeps each set at no more than 513 ids.
     */
    private static void once(Set<UUID> seen, ArtsFrame f, Runnable action) {
        if (seen.size() > 512) seen.clear();
        if (seen.add(f.e.id())) action.run();
    }

    /** thread state, stored in the vector's x. */
    private static int state(ArtsFrame f) {
        // Rounded because the vector holds doubles. Values 1 and 3 mark a frozen thread, 2 a
        // homing one and 3 also a slipped one; any other value draws the live curve.
        return (int) Math.round(f.e.vector().x);
    }

    /** where the thread starts on the body, stored in the vector's y. */
    private static int kind(ArtsFrame f) {
        // Kinds 3 and 4 start at fixed fractions of body height, any other kind near the eye;
        // thread also enlarges its widths by kind.
        return (int) Math.round(f.e.vector().y);
    }

    private static boolean armed(ArtsFrame f) {
        // The opening uses its radius as a flag; at 1.5 or more it adds the outer gold ring and
        // pass 17.
        return f.e.radius() >= 1.5;
    }

    /** the effect point at {@code i}, camera-relative, or the origin when there is none. */
    private static Vec3 point(ArtsFrame f, int i) {
        // Effect points are stored in world space, so subtracting the camera puts them in the
        // frame f.origin already uses.
        List<Vec3> pts = f.e.points();
        return pts.size() > i ? pts.get(i).subtract(f.camera) : f.origin;
    }

    /** where the thread starts on the caster. */
    private static Vec3 hand(ArtsFrame f, int kind) {
        // Without an owner entity the first effect point stands in for the hand.
        Entity e = f.owner;
        if (e == null) return point(f, 0);
        double h = e.getBbHeight();
        if (kind == 3) return f.caster.add(0, h * 0.62, 0);

        if (kind == 4) return f.caster.add(0, h * 0.78, 0);
        Vec3 look = e.getViewVector(f.partial);

        // The default start sits 0.28 × h / 1.8 below the eye, so for a 1.8-tall body it is 0.28
        // below the eye, then 0.4 forward along the view.
        return f.caster.add(0, e.getEyeHeight() - 0.28 * h / 1.8, 0).add(look.scale(0.4));
    }

    /** where the thread ends: the target's chest, or the second effect point. */
    private static Vec3 chest(ArtsFrame f) {
        // With a target the end sits at 60% of the target's height above f.body; without one the
        // second effect point is used.
        return f.target != null ? f.body.add(0, f.targetHeight * 0.6, 0) : point(f, 1);
    }

    /** the point at {@code t} along the spine. */
    private static Vec3 at(Spine s, double t) {
        // Same indexing as distAt: t = 1 lands on the last point through the last segment, and at
        // least two points are needed.
        int n = s.pts.size();
        double x = Math.clamp(t, 0.0, 1.0) * (n - 1);
        int i = Math.min((int) Math.floor(x), n - 2);

        return ArtsGeometry.lerp(s.pts.get(i), s.pts.get(i + 1), x - i);
    }

    /** the spine direction at {@code t}; up for a degenerate segment. */
    private static Vec3 tangent(Spine s, double t) {
        int n = s.pts.size();
        // Uses only the segment that contains t, so the direction is constant along each segment
        // and jumps between them.
        int i = Math.min((int) Math.floor(Math.clamp(t, 0.0, 1.0) * (n - 1)), n - 2);

        Vec3 d = s.pts.get(i + 1).subtract(s.pts.get(i));

        return d.lengthSqr() < 1.0E-9 ? UP : d.normalize();
    }

    /** builds the spine once per frame: the frozen recorded path, or a live curve from hand to chest. */
    private Spine spine(ArtsFrame f) {
        // Cached per effect id; a second call in the same frame time returns at once, so frame and
        // thread share one build.
        Spine s = spines.computeIfAbsent(f.e.id(), k -> new Spine());
        if (s.stamp == f.now) return s;

        s.stamp = f.now;
        s.pts.clear();
        s.lane.clear();

        int state = state(f);
        int kind = kind(f);
        List<Vec3> raw = f.e.points();
        double age = Math.max(0, f.age);

        // a frozen thread follows the path recorded in the effect points
        boolean frozen = (state == 1 || state == 3) && raw.size() >= 4;
        if (frozen) {
            // The world path is rebuilt only when a different effect object arrives (an identity
            // compare); otherwise only the cheap camera subtraction below repeats each frame.
            if (s.record != f.e) build(s, f, kind);
            int n = s.world.size();
            for (int i = 0; i < n; i++) {
                Vec3 p = s.world.get(i).subtract(f.camera);
                s.pts.add(p);
                // The lane keeps the point's x and z but uses the stored ground height, shifted
                // into camera space.
                s.lane.add(new Vec3(p.x, s.laneY[i] - f.camera.y, p.z));
                s.dist[i] = p.length();
            }
            // The frozen length is taken from the world path, so it does not change as the camera
            // moves.
            s.length = s.worldLength;
            return s;
        }
        // Dropping the record means a later switch back to a frozen state always rebuilds the
        // world path; side is cleared because only frozen spines have lane sides.
        s.record = null;
        s.side.clear();

        Vec3 a = hand(f, kind), b = chest(f);
        Vec3 d = b.subtract(a);
        double len = d.length();
        // Hand and chest almost coincide: two points are still stored so at, tangent and distAt
        // keep a segment to index.
        if (len < 1.0E-3) {
            s.pts.add(a);
            s.pts.add(b);
            s.dist[0] = a.length();
            s.dist[1] = b.length();
            s.length = 1.0E-3;
            return s;
        }
        Vec3 dir = d.scale(1 / len);
        Vec3 p1 = ArtsGeometry.perpendicular(dir);
        Vec3 p2 = dir.cross(p1);
        // Segment count scales with length: a 10-block thread gives 20 segments (21 points), and
        // the 28 cap keeps points well under MAX_SPINE, the size of dist.
        int n = (int) Math.clamp(len * 2.0, 12, 28);

        boolean homing = state == 2;
        // A homing thread keeps a fixed heaviness of 0.2; any other live thread grows heavier with
        // age over about 24 time units.
        double heaviness = homing ? 0.2 : ArtsGeometry.smooth(age / 24.0);
        // Sag grows with length but shrinks with heaviness: a 10-block thread sags min(0.6, 0.35)
        // = 0.35 at first and 0.35 × 0.25 ≈ 0.09 once heaviness reaches 1.
        double slack = Math.min(0.6, len * 0.035) * (1 - heaviness * 0.75);
        // Sideways noise amplitude: 0.24 when homing, otherwise falling from 0.145 to 0.025 as
        // heaviness rises.
        double snake = homing ? 0.24 : 0.12 * (1 - heaviness) + 0.025;
        double rate = homing ? 0.45 : 0.18;
        int seed = f.seed();

        for (int i = 0; i <= n; i++) {
            // env is sin(tπ), zero at both ends, so sag and noise leave the endpoints exactly on
            // the hand and the chest.
            double t = i / (double) n, env = Math.sin(t * Math.PI);
            // The two noise fields scroll in opposite directions at different rates, with separate
            // seeds, so the wobble across p1 and p2 does not move in step.
            double w1 = ArtsGeometry.noise(t * 2.3 - age * rate, seed) * snake * env;
            double w2 = ArtsGeometry.noise(t * 2.9 + age * rate * 0.8, seed + 7) * snake * env;

            // sag downward in the middle, plus noise across the line
            Vec3 p = a.add(d.scale(t)).add(0, -slack * env, 0)
                    .add(p1.scale(w1)).add(p2.scale(w2));
            s.pts.add(p);
            s.dist[i] = p.length();
        }
        // A live thread aims at its end, so fades keyed to aimT cover the whole length.
        s.aimT = 1;
        double length = 0;
        // Length is the sum of segment lengths, so sag and wobble count, and it is never below
        // 1.0E-3.
        for (int i = 1; i < s.pts.size(); i++) length += s.pts.get(i).distanceTo(s.pts.get(i - 1));
        s.length = Math.max(1.0E-3, length);

        return s;
    }

    /** builds the frozen world path from the effect points, with its ground lane. */
    private static void build(Spine s, ArtsFrame f, int kind) {
        s.record = f.e;
        s.world.clear();
        s.side.clear();

        List<Vec3> raw = f.e.points();
        // The aim point is only used to find aimT and, without a target, the feet height; it is
        // not added to the path.
        Vec3 aim = raw.get(1);
        double best = Double.MAX_VALUE;
        int bestIndex = 0;
        // path points start at index 2; long gaps are subdivided within the remaining budget
        for (int i = 2; i < raw.size() && s.world.size() < MAX_SPINE; i++) {
            Vec3 p = raw.get(i);
            if (!s.world.isEmpty()) {
                Vec3 q = s.world.getLast();
                // room keeps one slot for every raw point still to come. For example, with 60
                // points stored, 10 raw points and i = 5, room is 72 - 60 - 5 = 7; a 6-block gap
                // gives floor(6 / 1.5) = 4 points inserted at 1/5 to 4/5.
                int room = MAX_SPINE - s.world.size() - (raw.size() - i);
                int split = (int) Math.clamp(Math.floor(p.distanceTo(q) / 1.5), 0, Math.max(0, Math.min(8, room)));
                for (int k = 1; k <= split; k++) s.world.add(ArtsGeometry.lerp(q, p, k / (double) (split + 1)));
            }
            s.world.add(p);
            double d = p.distanceToSqr(aim);
            // Only recorded points are compared with the aim, never inserted ones, and ties keep
            // the earlier index.
            if (d < best) { best = d; bestIndex = s.world.size() - 1; }
        }
        int n = s.world.size();
        // Turns the index of the closest point into a fraction of the path; a single point gives
        // 1.
        s.aimT = n > 1 ? bestIndex / (double) (n - 1) : 1;

        // f.body is camera-relative, so adding the camera y gives a world feet height; without a
        // target the feet are taken one block under the aim point.
        double feet = f.target != null ? f.body.y + f.camera.y : aim.y - 1.0;
        Vec3 lastSide = new Vec3(1, 0, 0);
        double length = 0;
        for (int i = 0; i < n; i++) {
            Vec3 w = s.world.get(i);
            // The ground search starts 0.31 above the point, or above feet + 1.6 if that is lower,
            // so points high in the air still find the ground near the target.
            double query = Math.min(w.y, feet + 1.6) + 0.31;
            double y = ArtsGeometry.ground(w.x, query, w.z);
            // kind 4 keeps the lane just under the thread itself; other kinds fall back to the
            // feet height.
            if (y == query) y = kind == 4 ? w.y - 0.15 : feet; // no ground found

            // The small lift keeps the lane quads above the ground surface.
            s.laneY[i] = y + 0.06;

            // horizontal perpendicular to the direction of travel
            Vec3 tan = s.world.get(Math.min(i + 1, n - 1)).subtract(s.world.get(Math.max(i - 1, 0)));
            double flat = Math.hypot(tan.x, tan.z);
            // (-tz, 0, tx) / flat is the unit horizontal perpendicular; where travel is almost
            // vertical the previous side is kept, starting from +x.
            if (flat > 1.0E-4) lastSide = new Vec3(-tan.z / flat, 0, tan.x / flat);
            s.side.add(lastSide);
            if (i > 0) length += w.distanceTo(s.world.get(i - 1));
        }
        s.worldLength = Math.max(0.001, length);
    }

    // ===================== the thread =====================

    private void thread(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // f.presence is the overall opacity; nearly invisible threads are skipped before any
        // geometry is built.
        double alpha = f.presence;
        if (alpha <= 0.004) return;

        Spine s = spine(f);
        if (s.pts.size() < 2) return;

        int state = state(f);
        int kind = kind(f);
        // Widths scale by kind: 1.8 for kind 3, 1.3 for kind 4, 1.2 for kind 1 and 1.0 otherwise.
        double scale = kind == 3 ? 1.8 : kind == 4 ? 1.3 : kind == 1 ? 1.2 : 1.0;
        boolean slipped = state == 3;
        int color = state == 2 ? VIOLET : CRIMSON;

        // Outside the ending the live thread is drawn whole, with the glass tube.
        if (!f.ending) {
            live(pass, v, m, f, s, alpha, scale, color, true);
            return;
        }

        // while ending, the live thread fades out and breaks apart
        double k = 1 - ArtsGeometry.smooth(f.endProgress * 1.6);
        // A slipped thread drops its glass tube here because crack draws glass pieces in its
        // place.
        if (k > 0.004) live(pass, v, m, f, s, alpha * k, scale, color, !slipped);

        if (slipped) crack(pass, v, m, f, s, alpha, scale);
        else fray(pass, v, m, f, s, alpha, scale, color);
    }

    private void live(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, Spine s, double alpha,
                      double scale, int color, boolean glass) {
        int state = state(f);
        int seed = f.seed();
        double age = Math.max(0, f.age);
        // For threads the vector's z holds the time the thread froze and the radius holds the time
        // the bead lands; both are compared with age below.
        double freeze = f.e.vector().z;
        double land = f.e.radius();
        double len = s.length;
        double aimT = s.aimT;
        boolean frozen = state == 1 || state == 3;
        boolean homing = state == 2;
        boolean own = f.ownView();
        // ends fades the start over the first 6% and, past aimT, down to 20%. With aimT 0.6 and t
        // = 0.8 the tail term is 1 - 0.8 × smooth(0.2 / 0.4).
        DoubleUnaryOperator ends = t -> ArtsGeometry.smooth(t / 0.06)
                * (t <= aimT ? 1.0 : 1 - 0.8 * ArtsGeometry.smooth((t - aimT) / Math.max(0.05, 1 - aimT)));
        double tension = ArtsGeometry.smooth(age / 24.0);
        // flicker stays between 0.7 and 1.0 if the noise lies in -1..1, around a centre of 0.85.
        double flicker = 0.85 + 0.15 * ArtsGeometry.noise(age * 0.7, seed + 3);

        switch (pass) {
            // A frozen thread's lane takes passes 0 and 2; a live thread only adds a dark underlay
            // on pass 2.
            case 0, 2 -> {
                if (frozen) lane(pass, v, m, f, s, alpha, age, freeze);
                else if (pass == 2) ArtsGeometry.ribbon(v, m, s.pts, t -> 0.075 * scale * far(s, t),
                        t -> alpha * 0.5 * ends.applyAsDouble(t), DARK, -age * 0.08, len * 0.3);
            }

            // The glass tube is only drawn when frozen and glass is allowed; the thickness ramps
            // up over the first 5% so it starts thin at the hand.
            case 1 -> {
                if (frozen && glass) ArtsGeometry.tube(v, m, s.pts, 6,
                        t -> 0.045 * scale * ArtsGeometry.smooth(t / 0.05) * far(s, t),
                        t -> alpha * 0.78 * ends.applyAsDouble(t) * nearEye(s, t), GLASS, 0, len * 0.5);
            }

            // motes running along the thread, plus glows at its ends
            case 13 -> {
                // On a frozen thread the motes stop at the freeze time instead of running on.
                double clock = frozen ? Math.min(age, freeze) : age;
                for (int i = 0; i < 5; i++) {
                    // Java's remainder keeps the sign of a negative value, so a negative phase is
                    // shifted back into 0..1 on the next line.
                    double phase = (clock * (0.03 + 0.025 * ArtsGeometry.hash(seed, i))
                            + ArtsGeometry.hash(seed, i + 7)) % 1.0;
                    if (phase < 0) phase += 1;
                    // Motes stay on the stretch up to the aim point, but always cover at least the
                    // first 20% of the thread.
                    double t = phase * Math.max(0.2, aimT);
                    double size = (0.060 + 0.05 * ArtsGeometry.hash(seed, i + 14)) * scale * far(s, t);
                    ArtsGeometry.glow(v, m, f.rotation, at(s, t), size,
                            frozen ? HOT : color, alpha * Math.sin(phase * Math.PI) * 0.8);
                }
                ArtsGeometry.glow(v, m, f.rotation, s.pts.getFirst(), 0.20 * scale * far(s, 0), color,
                        alpha * 0.55 * (frozen ? 0.6 : tension));
                if (frozen) {
                    // The aim glow is dimmed to 40% when seen from the effect's own view, like the
                    // other end markers.
                    ArtsGeometry.glow(v, m, f.rotation, at(s, aimT), 0.30 * scale, color, alpha * 0.5 * (own ? 0.4 : 1));
                    // a bead travelling from the start to the aim point until landing
                    if (land > freeze + 0.5) {
                        double u = Math.clamp((age - freeze) / (land - freeze), 0.0, 1.0);
                        Vec3 bead = at(s, u * aimT);
                        double pulse = 1 + 0.25 * Math.sin(age * 1.3);
                        double grow = far(s, u * aimT);
                        ArtsGeometry.glow(v, m, f.rotation, bead, 0.22 * scale * pulse * grow,
                                GOLD_HOT, alpha * 0.95 * (1 - ArtsGeometry.smooth((u - 0.98) / 0.02) * 0.6));
                        ArtsGeometry.glow(v, m, f.rotation, bead, 0.50 * scale * grow, color, alpha * 0.35);
                    }
                } else {
                    ArtsGeometry.glow(v, m, f.rotation, s.pts.getLast(), 0.26 * scale, color,
                            alpha * 0.5 * tension * (own ? 0.4 : 1));
                }
            }

            case 14 -> {
                if (frozen) {
                    ArtsGeometry.ribbon(v, m, s.pts, t -> 0.15 * scale * far(s, t),
                            t -> alpha * 0.3 * ends.applyAsDouble(t), color, 0, len * 0.25);
                    ArtsGeometry.ribbon(v, m, s.pts, t -> 0.02 * scale * far(s, t),
                            t -> alpha * 0.85 * ends.applyAsDouble(t), HOT, 0, len * 0.5);
                    // a single bright pulse running along the frozen thread
                    double since = age - freeze - (freeze < 1 ? 3 : 0);
                    if (since >= 0 && since < 7) {
                        double wave = since / 6.0;
                        double fade = 1 - since / 7.0;
                        ArtsGeometry.ribbon(v, m, s.pts, t -> 0.09 * scale * far(s, t),
                                t -> alpha * fade * Math.max(0, 1 - Math.abs(t - wave) / 0.1),
                                GOLD_HOT, 0, 1);
                    }
                    // Five rings spread along the stretch before the aim; with aimT 1 and a hash
                    // of 0.5, ring 0 sits at 0.1 + 0.8 × 0.35 / 5 ≈ 0.16. Each ring fades in one
                    // time unit after the one before it.
                    for (int i = 0; i < 5; i++) {
                        double t = 0.1 + 0.8 * (i + ArtsGeometry.hash(seed, 40 + i) * 0.7) / 5
                                * Math.max(0.3, aimT);
                        ArtsGeometry.ring(v, m, at(s, t), tangent(s, t),
                                0.09 * scale * far(s, t), 0.035 * far(s, t), 12, color,
                                alpha * 0.50 * ArtsGeometry.smooth((age - freeze - i) / 3) * nearEye(s, t),
                                0, 1);
                    }
                    lane(pass, v, m, f, s, alpha, age, freeze);
                    Vec3 knot = at(s, aimT);
                    // The knot ring marks the aim point, facing along the thread, and turns slowly
                    // with age.
                    ArtsGeometry.ring(v, m, knot, tangent(s, aimT),
                            (0.20 + 0.04 * Math.sin(age * 0.5)) * scale, 0.05, 20, color,
                            alpha * 0.75 * (own ? 0.35 : 1) * nearEye(s, aimT), age * 0.05, 1);
                } else {
                    // A homing thread pulses between 0.4 and 1.0 opacity; other live threads
                    // brighten slightly with tension.
                    double wobble = homing ? 0.7 + 0.3 * Math.sin(age * 0.9) : 0.22 + 0.12 * tension;
                    ArtsGeometry.ribbon(v, m, s.pts, t -> 0.20 * scale * far(s, t),
                            t -> alpha * wobble * ends.applyAsDouble(t) * flicker, color, -age * 0.25, len * 0.25);
                    ArtsGeometry.ribbon(v, m, s.pts, t -> 0.055 * scale * far(s, t),
                            t -> alpha * (0.6 + 0.35 * tension) * ends.applyAsDouble(t) * flicker, color,
                            -age * 0.4, len * 0.5);
                    ArtsGeometry.ribbon(v, m, s.pts, t -> 0.016 * scale * far(s, t),
                            t -> alpha * 0.85 * tension * ends.applyAsDouble(t), HOT, -age * 0.4, len * 0.5);
                    if (homing) {
                        // a helix around the straight line from start to end
                        Vec3 axis = s.pts.getLast().subtract(s.pts.getFirst());
                        Vec3 along = axis.lengthSqr() < 1.0E-8 ? UP : axis.normalize();
                        Vec3 a1 = ArtsGeometry.perpendicular(along);
                        Vec3 a2 = along.cross(a1);
                        scratch.clear();
                        for (int i = 0; i < s.pts.size(); i++) {
                            double t = i / (double) (s.pts.size() - 1);
                            double ang = t * 14 - age * 0.5;
                            double r = 0.12 * Math.sin(t * Math.PI);
                            scratch.add(s.pts.get(i).add(a1.scale(Math.cos(ang) * r))
                                    .add(a2.scale(Math.sin(ang) * r)));
                        }
                        ArtsGeometry.ribbon(v, m, scratch, t -> 0.03 * far(s, t),
                                t -> alpha * 0.7 * ends.applyAsDouble(t), HOT, age * 0.3, len * 0.5);
                    }
                    Vec3 chest = s.pts.getLast();
                    // A ring at the chest end, faced with the last segment's direction, appearing
                    // as tension builds.
                    ArtsGeometry.ring(v, m, chest, tangent(s, 1),
                            (0.16 + 0.05 * Math.sin(age * 0.35)) * scale, 0.045, 18, color,
                            alpha * (own ? 0.35 : 0.8) * tension * nearEye(s, 1), age * 0.08, 1);
                }
            }

            case 20 -> {
                // Thin ember core inside the glass tube, drawn on pass 20 under the same gating as
                // the glass.
                if (frozen && glass) ArtsGeometry.tube(v, m, s.pts, 5,
                        t -> 0.026 * scale * ArtsGeometry.smooth(t / 0.05) * far(s, t),
                        t -> alpha * 0.6 * ends.applyAsDouble(t) * nearEye(s, t), EMBER, 0, len * 0.5);
            }
            default -> {
            }
        }
    }

    /** the ground lane under a frozen thread. */
    private static void lane(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, Spine s, double alpha,
                             double age, double freeze) {
        int n = s.lane.size();
        // Needs a side vector for every lane point; live spines have an empty lane, so they return
        // here.
        if (n < 2 || s.side.size() < n || alpha <= 0.004) return;

        // The lane fades in over four time units after the freeze.
        double shown = alpha * ArtsGeometry.smooth((age - freeze) / 4.0);
        if (shown <= 0.004) return;

        // Lane edges lie one block either side of the centre line.
        double half = 1.0;

        switch (pass) {
            // Pass 0 fills the whole width (±1.15), pass 2 lays wide dark edge lines and pass 14
            // thinner crimson lines lifted a little higher.
            case 0 ->  strip(v, m, s, 0, half + 0.15, 0, DEEP, shown * 0.45, -age * 0.01);
            case 2 -> {
                strip(v, m, s, half, 0.06, 0.010, DARK, shown * 0.50, 0);
                strip(v, m, s, -half, 0.06, 0.010, DARK, shown * 0.50, 0);
            }
            case 14 -> {
                strip(v, m, s, half, 0.032, 0.020, CRIMSON, shown * 0.90, 0);
                strip(v, m, s, -half, 0.032, 0.020, CRIMSON, shown * 0.90, 0);
            }
            default -> {
            }
        }
    }

    /** a flat strip along the lane, offset sideways by {@code offset}. */
    private static void strip(VertexConsumer v, Matrix4f m, Spine s, double offset, double half,
                              double lift, int rgb, double shown, double uOffset) {
        int n = s.lane.size();
        double aimT = s.aimT;
        // Sideways extent from offset - half to offset + half; an edge strip at offset 1 with half
        // 0.032 spans 0.968 to 1.032 along the side vector.
        double lo = offset - half, hi = offset + half;
        for (int i = 0; i + 1 < n; i++) {
            double t0 = i / (double) (n - 1), t1 = (i + 1) / (double) (n - 1);
            Vec3 c0 = s.lane.get(i), c1 = s.lane.get(i + 1);
            double a0 = shown * along(t0, aimT) * near(c0);
            double a1 = shown * along(t1, aimT) * near(c1);
            // Segments that would be invisible at both ends emit no quad.
            if (a0 <= 0.004 && a1 <= 0.004) continue;
            Vec3 d0 = s.side.get(i), d1 = s.side.get(i + 1);
            // Texture u runs with path length × 0.3 plus the scroll offset.
            double u0 = uOffset + t0 * s.length * 0.3, u1 = uOffset + t1 * s.length * 0.3;
            ArtsGeometry.vertex(v, m, c0.add(d0.x * lo, lift, d0.z * lo), u0, 0, rgb, a0);
            ArtsGeometry.vertex(v, m, c0.add(d0.x * hi, lift, d0.z * hi), u0, 1, rgb, a0);
            ArtsGeometry.vertex(v, m, c1.add(d1.x * hi, lift, d1.z * hi), u1, 1, rgb, a1);
            ArtsGeometry.vertex(v, m, c1.add(d1.x * lo, lift, d1.z * lo), u1, 0, rgb, a1);
        }
    }

    /**
     * Reaches full strength at t = 0.44, and past the aim point keeps at least 35% instead of
     * vanishing.
     */
    private static double along(double t, double aimT) {
        // fades in from the start and out past the aim point
        double tail = t <= aimT ? 1 : 1 - ArtsGeometry.smooth((t - aimT) / Math.max(0.05, 1 - aimT));
        return ArtsGeometry.smooth((t - 0.04) / 0.4) * (0.35 + 0.65 * tail);
    }

    /** dims the lane close to the eye. */
    private static double near(Vec3 p) {
        // Never below 0.3, so the lane stays faintly visible under the viewer; a point 2.5 away
        // gives 0.5.
        return Math.clamp((p.length() - 1.0) / 3.0, 0.3, 1.0);
    }

    /** the ending thread splits into three sagging strands with a growing gap. */
    private void fray(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, Spine s, double alpha,
                      double scale, int color) {
        // Only passes 2, 13 and 14; the glass passes are not drawn for a frayed thread.
        if (pass != 14 && pass != 2 && pass != 13) return;

        double e = f.endProgress;
        double age = Math.max(0, f.age);
        int seed = f.seed();
        int n = s.pts.size();

        Vec3 axis = s.pts.getLast().subtract(s.pts.getFirst());
        Vec3 along = axis.lengthSqr() < 1.0E-8 ? UP : axis.normalize();
        Vec3 a1 = ArtsGeometry.perpendicular(along);
        Vec3 a2 = along.cross(a1);

        // The break sits at 0.3 plus up to 0.4 times a hash along the thread.
        double gapAt = 0.3 + 0.4 * ArtsGeometry.hash(seed, 61);
        double gap = e * 0.45 + 0.001;
        // cut is zero within half the gap around gapAt and full 0.06 beyond it, and the whole
        // strand dims by up to 40%. At e = 0.5 the gap is 0.226, cleared ±0.113 around gapAt.
        DoubleUnaryOperator cut = t -> ArtsGeometry.smooth((Math.abs(t - gapAt) - gap * 0.5) / 0.06) * (1 - e * 0.4);

        // Spark brightness follows sin(min(1, 1.3e) × π): it peaks near e ≈ 0.38 and returns to
        // zero by e ≈ 0.77.
        if (pass == 13) { // falling sparks at the gap
            for (int i = 0; i < 6; i++) {
                double t = gapAt + (ArtsGeometry.hash(seed, 70 + i) - 0.5) * gap;
                Vec3 p = at(s, t).add(0, -e * (0.6 + 0.8 * ArtsGeometry.hash(seed, 80 + i)), 0)
                        .add(a1.scale((ArtsGeometry.hash(seed, 90 + i) - 0.5) * e));
                ArtsGeometry.glow(v, m, f.rotation, p, 0.05 * scale * far(s, t),
                        color, alpha * 0.7 * Math.sin(Math.min(1, e * 1.3) * Math.PI));
            }
            return;
        }

        for (int k = 0; k < 3; k++) {
            // Three strands start 120° apart, each turned by a hashed extra angle, and spread
            // outwards in proportion to the end progress.
            double spin = k * Math.PI * 2 / 3 + ArtsGeometry.hash(seed, 50 + k) * 2;
            double spread = e * (0.25 + 0.2 * ArtsGeometry.hash(seed, 55 + k));
            Vec3 off = a1.scale(Math.cos(spin)).add(a2.scale(Math.sin(spin)));
            scratch.clear();
            for (int i = 0; i < n; i++) {
                double t = i / (double) (n - 1), env = Math.sin(t * Math.PI);
                double curl = ArtsGeometry.noise(t * 4 + age * 0.2, seed + k * 13) * e * 0.15;

                // The offset is largest mid-thread because of env, and the strand drops by e² ×
                // 0.7 in the middle, so sagging speeds up late in the ending.
                scratch.add(s.pts.get(i).add(off.scale(spread * env + curl))
                        .add(0, -e * e * 0.7 * env, 0));
            }
            // Strands thin from 0.055 to 0.02 by the end; pass 2 draws them slightly wider and
            // dark.
            double width = (0.055 - 0.035 * e) * scale;
            if (pass == 2) ArtsGeometry.ribbon(v, m, scratch, t -> (width + 0.015) * far(s, t),
                    t -> alpha * 0.4 * cut.applyAsDouble(t), DARK, 0, 1);
            else ArtsGeometry.ribbon(v, m, scratch, t -> width * far(s, t),t -> alpha * 0.9 * cut.applyAsDouble(t),
                    color, age * 0.1, s.length * 0.4);
        }
    }

    /** the ending slipped thread breaks into falling pieces, delayed by their distance from the slip point. */
    private void crack(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, Spine s, double alpha, double scale) {
        // Only the glass passes and the glow pass; the live colour ribbons are not used by the
        // pieces.
        if (pass != 1 && pass != 20 && pass != 13) return;

        double e = f.endProgress;
        int seed = f.seed();
        // Six pieces plus up to the hash times four, so breaks must stay larger than that count.
        int pieces = 6 + (int) (ArtsGeometry.hash(seed, 150) * 4);

        breaks[0] = 0;
        breaks[pieces] = 1;
        // Each inner break is jittered by up to ±0.3 of a piece width; with 8 pieces, k = 3 and a
        // hash of 0.5 the break is at 3/8.
        for (int k = 1; k < pieces; k++)
            breaks[k] = (k + (ArtsGeometry.hash(seed, 160 + k) - 0.5) * 0.6) / pieces;

        Vec3 slipAt = f.origin;
        // Flashes at the breaks fade quickly, as smooth(e × 3).
        if (pass == 13) { // flashes at the break points
            for (int k = 1; k < pieces; k++) {
                Vec3 p = at(s, breaks[k]);
                ArtsGeometry.glow(v, m, f.rotation, p, 0.12 * scale * far(s, breaks[k]),
                        GOLD_HOT, alpha * (1 - ArtsGeometry.smooth(e * 3)) * 0.8);
            }
            return;
        }

        for (int k = 0; k < pieces; k++) {
            double a = breaks[k], b = breaks[k + 1], mid = (a + b) / 2;
            Vec3 center = at(s, mid);

            // Pieces farther from the slip point start later, by distance / 14 up to 0.45. A piece
            // 3.5 away waits until e = 0.25, then local runs (e - 0.25) / 0.75.
            double delay = Math.clamp(center.distanceTo(slipAt) / 14.0, 0, 0.45);
            double local = Math.clamp((e - delay) / (1 - delay), 0, 1);
            double gap = 0.012 + local * 0.05;
            // The gap between pieces widens from 0.012 to 0.062 of the thread; a piece whose range
            // collapses is skipped.
            double from = a + gap / 2, to = b - gap / 2;
            if (to <= from) continue;

            double own = alpha * (1 - ArtsGeometry.smooth(local * 1.15)) * nearEye(s, mid);
            if (own <= 0.004) continue;

            // Fall grows with local², and each piece drifts sideways in a hashed horizontal
            // direction.
            double fall = local * local * (0.5 + 0.9 * ArtsGeometry.hash(seed, 170 + k));
            double ang = ArtsGeometry.hash(seed, 180 + k) * Math.PI * 2;
            Vec3 drift = new Vec3(Math.cos(ang), 0, Math.sin(ang))
                    .scale(local * (0.15 + 0.45 * ArtsGeometry.hash(seed, 190 + k)));
            double tilt = (ArtsGeometry.hash(seed, 200 + k) - 0.5) * 1.4 * local;

            // tilt axis: horizontal, across the piece
            Vec3 axis = tangent(s, mid).cross(UP);
            if (axis.lengthSqr() < 1.0E-6) axis = new Vec3(1, 0, 0);
            axis = axis.normalize();

            scratch.clear();
            for (int j = 0; j <= 4; j++) {
                Vec3 p = at(s, from + (to - from) * j / 4);
                // Each point is rotated about the piece centre by tilt, then moved by drift and
                // fall, so the piece turns as a rigid whole.
                scratch.add(center.add(ArtsGeometry.rotate(p.subtract(center), axis, tilt)).add(drift).add(0, -fall, 0));
            }

            // pieces shrink as they fall
            double w = far(s, mid) * scale * (1 - 0.3 * local);
            // Pass 1 draws the glass body, pass 20 its ember core; both use the same scratch path.
            if (pass == 1)
                ArtsGeometry.tube(v, m, scratch, 5, t -> 0.045 * w, t -> own * 0.8, GLASS, 0, 0.5);
            else
                ArtsGeometry.tube(v, m, scratch, 4, t -> 0.026 * w, t -> own * 0.6, EMBER, 0, 0.5);
        }
    }

    // ===================== the blast =====================

    /** ground heights around the blast, resampled at most every ten time units or when it moves. */
    private Rim sampled(ArtsFrame f, Vec3 world, double r) {
        Rim c = rims.computeIfAbsent(f.e.id(), k -> new Rim());
        // Time is bucketed in tens: a Rim is reused while the slot is unchanged, the centre has
        // moved under 0.25 in x and z, and the radius has changed under 0.3.
        long slot = (long) Math.floor(f.now / 10.0);
        if (c.slot == slot && Math.abs(c.x - world.x) < 0.25 && Math.abs(c.z - world.z) < 0.25
                && Math.abs(c.r - r) < 0.3) return c;
        c.slot = slot;
        c.x = world.x;
        c.z = world.z;
        c.r = r;
        for (int i = 0; i <= RIM; i++) {
            double a = i * Math.PI * 2 / RIM;
            // Each ring height is searched from half a block above the centre height.
            c.rim[i] = ArtsGeometry.ground(world.x + Math.cos(a) * r, world.y + 0.5, world.z + Math.sin(a) * r);
        }
        int seed = f.seed();
        // Vein angles and bends use the same hash keys and formulas as the vein drawing in blast,
        // so the heights line up with the drawn points; a change to one must be mirrored in the
        // other.
        for (int k = 0; k < VEINS; k++) {
            double ang = ArtsGeometry.hash(seed, k) * Math.PI * 2;
            double bend = (ArtsGeometry.hash(seed, k + 20) - 0.5) * 0.8;
            for (int i = 0; i <= VEIN_POINTS; i++) {
                double t = i / (double) VEIN_POINTS;
                double a = ang + bend * Math.sin(t * Math.PI);
                double rr = r * t;
                c.veins[k][i] = ArtsGeometry.ground(world.x + Math.cos(a) * rr, world.y + 0.5, world.z + Math.sin(a) * rr);
            }
        }
        return c;
    }

    /** a ground disc with a rim, a wall and seven veins, swelling with the creeper's fuse or with age. */
    private void blast(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double alpha = f.presence;
        if (alpha <= 0.004) return;

        // With an owner the blast follows the caster; otherwise it stays on the first effect
        // point.
        Vec3 center = f.owner != null ? f.caster : point(f, 0);
        Vec3 world = center.add(f.camera);
        double age = Math.max(0, f.age);
        double e = f.ending ? f.endProgress : 0;
        double base = f.e.radius();
        // While ending the radius grows by 0.15 × easeOut(endProgress) on top of the base radius.
        double r = base * (1 + 0.15 * ArtsGeometry.easeOut(e));
        // The owner's creeper swelling drives growth when the owner is a creeper; otherwise it
        // ramps over 30 time units.
        double swell = f.owner instanceof Creeper c
                ? c.getSwelling(f.partial)
                : Math.clamp(age / 30.0, 0, 1);
        // Pulse speed rises with swell, from 0.35 to 1.65 radians per time unit.
        double pulse = 0.5 + 0.5 * Math.sin(age * (0.35 + swell * 1.3));

        // the rim turns towards gold when the target stands outside it
        boolean outside = f.target != null && Math.hypot(f.body.x - center.x, f.body.z - center.z) > r + 0.3;
        int rimColor = outside ? ArtsGeometry.mix(CRIMSON, GOLD, 0.65) : CRIMSON;

        // Heights are sampled at the base radius, so the ending expansion of r does not trigger
        // resampling.
        Rim heights = sampled(f, world, base);
        int seed = f.seed();

        switch (pass) {
            case 0 -> ArtsGeometry.groundDisc(v, m, f.camera, world, r,
                    age * 0.01, DEEP, alpha * (0.22 + 0.3 * swell));

            case 2 -> {
                ringOnGround(v, m, f.camera, center, r, 0.44,
                        heights.rim, DARK, alpha * 0.50, 0);
                // The wall rises from 0.35 to 1.1 with swell and drops to nothing as the ending
                // completes.
                wall(v, m, f.camera, center, r, (0.35 + 0.75 * swell) * (1 - e), heights.rim,
                        DARK, alpha * 0.28, 0, 8);
            }

            // motes rising from the rim
            case 13 -> {
                for (int i = 0; i < 10; i++) {
                    double ang = ArtsGeometry.hash(seed, 30 + i) * Math.PI * 2
                            + age * 0.01 * (ArtsGeometry.hash(seed, 40 + i) - 0.5);
                    // Each mote rises on its own cycle and wraps back to the rim, brightest
                    // mid-rise.
                    double rise = (age * (0.03 + 0.02 * ArtsGeometry.hash(seed, 50 + i))
                            + ArtsGeometry.hash(seed, 60 + i)) % 1.0;
                    // height taken from the nearest sampled rim point
                    int slot = Math.floorMod((int) Math.round(ang / (Math.PI * 2) * RIM), RIM);
                    Vec3 p = new Vec3(center.x + Math.cos(ang) * r,
                            heights.rim[slot] + 0.10 + rise * (0.6 + swell) - f.camera.y,
                            center.z + Math.sin(ang) * r);
                    ArtsGeometry.glow(v, m, f.rotation, p, 0.07, rimColor,
                            alpha * Math.sin(rise * Math.PI) * 0.8);
                }
            }

            case 14 -> {
                ringOnGround(v, m, f.camera, center, r, 0.26, heights.rim,
                        rimColor, alpha * (0.6 + 0.35 * pulse), age * 0.02);
                wall(v, m, f.camera, center, r, (0.35 + 0.75 * swell) * (1 - e), heights.rim,
                        rimColor, alpha * (0.28 + 0.20 * pulse), age * 0.03, 8);
                for (int k = 0; k < VEINS; k++) {
                    double ang = ArtsGeometry.hash(seed, k) * Math.PI * 2;
                    double bend = (ArtsGeometry.hash(seed, k + 20) - 0.5) * 0.8;
                    scratch.clear();
                    for (int i = 0; i <= VEIN_POINTS; i++) {
                        double t = i / (double) VEIN_POINTS;
                        double a = ang + bend * Math.sin(t * Math.PI);
                        double rr = r * t;
                        scratch.add(new Vec3(center.x + Math.cos(a) * rr,
                                heights.veins[k][i] + 0.07 - f.camera.y, center.z + Math.sin(a) * rr));
                    }
                    // Veins beat at the pulse speed, each shifted by its index in radians so they
                    // do not flash together.
                    double beat = 0.4 + 0.4 * Math.sin(age * (0.35 + swell * 1.3) - k);
                    ArtsGeometry.ribbon(v, m, scratch, t -> 0.03, t -> alpha * beat * ArtsGeometry.smooth(t / 0.15),
                            CRIMSON, -age * 0.10, 2.0);
                }
            }
            default -> {
            }
        }
    }

    /** a flat ring following the sampled rim heights. */
    private static void ringOnGround(VertexConsumer v, Matrix4f m, Vec3 camera, Vec3 center, double r,
                                     double width, double[] heights, int rgb, double alpha, double uOffset) {
        // center is camera-relative while the heights are world values, hence the camera y
        // subtraction per corner.
        if (alpha <= 0.004 || r <= 0) return;
        // The inner edge is clamped at the centre for radii smaller than half the width.
        double inner = Math.max(0, r - width / 2);
        double outer = r + width / 2;
        for (int i = 0; i < RIM; i++) {
            double a0 = i * Math.PI * 2 / RIM;
            double a1 = (i + 1) * Math.PI * 2 / RIM;
            double y0 = heights[i] + 0.05 - camera.y;
            double y1 = heights[i + 1] + 0.05 - camera.y;
            double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
            double u0 = uOffset + i / (double) RIM * 6, u1 = uOffset + (i + 1) / (double) RIM * 6;
            ArtsGeometry.vertex(v, m, new Vec3(center.x + c0 * inner, y0, center.z + s0 * inner), u0, 0, rgb, alpha);
            ArtsGeometry.vertex(v, m, new Vec3(center.x + c0 * outer, y0, center.z + s0 * outer), u0, 1, rgb, alpha);
            ArtsGeometry.vertex(v, m, new Vec3(center.x + c1 * outer, y1, center.z + s1 * outer), u1, 1, rgb, alpha);
            ArtsGeometry.vertex(v, m, new Vec3(center.x + c1 * inner, y1, center.z + s1 * inner), u1, 0, rgb, alpha);
        }
    }

    /** a vertical wall standing on the sampled rim heights. */
    private static void wall(VertexConsumer v, Matrix4f m, Vec3 camera, Vec3 center, double r,
                             double height, double[] heights, int rgb, double alpha, double uOffset, double uRepeat) {
        // The base sits 0.15 under the sampled ground so it reaches into slopes, and the top
        // stands height above the ground; alpha per corner is scaled by ArtsGeometry.rim of the
        // outward direction and corner.
        if (alpha <= 0.004 || r <= 0 || height <= 0.01) return;
        for (int i = 0; i < RIM; i++) {
            double a0 = i * Math.PI * 2 / RIM;
            double a1 = (i + 1) * Math.PI * 2 / RIM;

            Vec3 d0 = new Vec3(Math.cos(a0), 0, Math.sin(a0));
            Vec3 d1 = new Vec3(Math.cos(a1), 0, Math.sin(a1));

            Vec3 p0 = new Vec3(center.x + d0.x * r, heights[i] - 0.15 - camera.y, center.z + d0.z * r);
            Vec3 p1 = new Vec3(center.x + d1.x * r, heights[i + 1] - 0.15 - camera.y, center.z + d1.z * r);

            double r0 = ArtsGeometry.rim(d0, p0);
            double r1 = ArtsGeometry.rim(d1, p1);

            double u0 = uOffset + i / (double) RIM * uRepeat;
            double u1 = uOffset + (i + 1) / (double) RIM * uRepeat;

            ArtsGeometry.vertex(v, m, p0, u0, 1, rgb, alpha * r0);
            ArtsGeometry.vertex(v, m, p0.add(0, height + 0.15, 0), u0, 0, rgb, alpha * r0);
            ArtsGeometry.vertex(v, m, p1.add(0, height + 0.15, 0), u1, 0, rgb, alpha * r1);
            ArtsGeometry.vertex(v, m, p1, u1, 1, rgb, alpha * r1);
        }
    }

    /**
     * Takes a world-space centre and queries the ground twice per segment, so each shared corner
     * is searched twice; unlike ringOnGround it needs no prepared heights.
     */
    private static void groundRing(VertexConsumer v, Matrix4f m, Vec3 camera, Vec3 world,
                                   double r, double width, int segments, int rgb, double alpha, double spin) {
        if (alpha <= 0.004 || r <= 0) return;
        double inner = Math.max(0, r - width / 2);
        double outer = r + width / 2;
        double cx = world.x - camera.x, cz = world.z - camera.z;
        for (int i = 0; i < segments; i++) {
            double a0 = spin + i * Math.PI * 2 / segments;
            double a1 = spin + (i + 1) * Math.PI * 2 / segments;

            // ground height sampled per segment
            double y0 = ArtsGeometry.ground(world.x + Math.cos(a0) * r, world.y + 0.5, world.z + Math.sin(a0) * r) + 0.05 - camera.y;
            double y1 = ArtsGeometry.ground(world.x + Math.cos(a1) * r, world.y + 0.5, world.z + Math.sin(a1) * r) + 0.05 - camera.y;

            ArtsGeometry.vertex(v, m, new Vec3(cx + Math.cos(a0) * inner, y0, cz + Math.sin(a0) * inner), i / (double) segments * 6, 0, rgb, alpha);
            ArtsGeometry.vertex(v, m, new Vec3(cx + Math.cos(a0) * outer, y0, cz + Math.sin(a0) * outer), i / (double) segments * 6, 1, rgb, alpha);
            ArtsGeometry.vertex(v, m, new Vec3(cx + Math.cos(a1) * outer, y1, cz + Math.sin(a1) * outer), (i + 1) / (double) segments * 6, 1, rgb, alpha);
            ArtsGeometry.vertex(v, m, new Vec3(cx + Math.cos(a1) * inner, y1, cz + Math.sin(a1) * inner), (i + 1) / (double) segments * 6, 0, rgb, alpha);
        }
    }

    /** a vertical band around a point, following the ground per segment. */
    private static void groundBand(VertexConsumer v, Matrix4f m, Vec3 camera, Vec3 world,
                                   double r, double height, int segments, int rgb,
                                   double alpha, double uOffset, double uRepeat) {
        if (alpha <= 0.004 || r <= 0 || height <= 0.01) return;
        double cx = world.x - camera.x, cz = world.z - camera.z;
        // each segment reuses the previous end height
        double y1 = ArtsGeometry.ground(world.x + r, world.y + 0.5, world.z) - 0.15 - camera.y;
        for (int i = 0; i < segments; i++) {
            double a0 = i * Math.PI * 2 / segments;
            double a1 = (i + 1) * Math.PI * 2 / segments;
            double y0 = y1;
            y1 = ArtsGeometry.ground(world.x + Math.cos(a1) * r, world.y + 0.5, world.z + Math.sin(a1) * r) - 0.15 - camera.y;
            Vec3 d0 = new Vec3(Math.cos(a0), 0, Math.sin(a0));
            Vec3 d1 = new Vec3(Math.cos(a1), 0, Math.sin(a1));
            Vec3 p0 = new Vec3(cx + d0.x * r, y0, cz + d0.z * r);
            Vec3 p1 = new Vec3(cx + d1.x * r, y1, cz + d1.z * r);
            double r0 = ArtsGeometry.rim(d0, p0);
            double r1 = ArtsGeometry.rim(d1, p1);
            double u0 = uOffset + i / (double) segments * uRepeat;
            double u1 = uOffset + (i + 1) / (double) segments * uRepeat;
            ArtsGeometry.vertex(v, m, p0, u0, 1, rgb, alpha * r0);
            ArtsGeometry.vertex(v, m, p0.add(0, height + 0.15, 0), u0, 0, rgb, alpha * r0);
            ArtsGeometry.vertex(v, m, p1.add(0, height + 0.15, 0), u1, 0, rgb, alpha * r1);
            ArtsGeometry.vertex(v, m, p1, u1, 1, rgb, alpha * r1);
        }
    }

    // ===================== the slip =====================

    /** a crescent burst, flying shards, an afterimage where the target stood and a clock on the ground. */
    private void slip(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double age = Math.max(0, f.age);
        double life = f.e.duration();
        // The slip fades out from 45% of its life to its end; with a life of 20 it starts fading
        // at 9 and is gone at 20.
        double alpha = f.presence * (1 - ArtsGeometry.smooth((age - life * 0.45) / (life * 0.55)));
        if (alpha <= 0.004) return;

        Vec3 at = f.origin;
        Vec3 dir = unit(f.e.vector());
        Vec3 chest = point(f, 0), stood = point(f, 1);
        // toward is the chest direction with its component along dir removed, giving the crescent
        // a side that points at the chest; when that is nearly zero any perpendicular is used.
        Vec3 toward = chest.subtract(at).subtract(dir.scale(chest.subtract(at).dot(dir)));
        Vec3 side = toward.lengthSqr() < 1.0E-6 ? ArtsGeometry.perpendicular(dir) : toward.normalize();
        int seed = f.seed();
        List<Vec3> pts = f.e.points();
        // Fades the burst within 0.7 of the eye so it does not fill the view.
        double near = eyeFade(at, 0.7, 1.5);

        double grow = ArtsGeometry.easeOut(age / 7.0);
        double fade = 1 - ArtsGeometry.smooth(age / 11.0);

        switch (pass) {
            // shards thrown out, falling and resting on the ground
            case 1, 20 -> {
                for (int i = 0; i < 14; i++) {
                    // Shards cycle through the effect points from index 2 onwards, so with only
                    // three points all fourteen start at the same place; without them they start
                    // at the slip point.
                    Vec3 base = pts.size() > 2 ? pts.get(2 + i % (pts.size() - 2)).subtract(f.camera) : at;
                    base = base.add(dir.scale((ArtsGeometry.hash(seed, i) - 0.5) * 0.8));
                    double ang = ArtsGeometry.hash(seed, i + 20) * Math.PI * 2;
                    Vec3 radial = side.scale(Math.cos(ang)).add(side.cross(dir).scale(Math.sin(ang)));
                    Vec3 vel = radial.scale(0.10 + 0.14 * ArtsGeometry.hash(seed, i + 40))
                            .add(dir.scale(0.05 * ArtsGeometry.hash(seed, i + 60)))
                            .add(0, 0.06, 0);
                    // Geometric slowdown: travel tends to 1 / 0.12 ≈ 8.3 times the velocity; at
                    // age 5 it is (1 - 0.88^5) / 0.12 ≈ 3.9.
                    double travel = (1 - Math.pow(0.88, age)) / 0.12;
                    Vec3 p = base.add(vel.scale(travel)).add(0, -0.006 * age * age, 0);

                    // The ground is searched from one block above the shard, and a shard below it
                    // is placed on it.
                    double floor = ArtsGeometry.ground(p.x + f.camera.x, p.y + f.camera.y + 1.0, p.z + f.camera.z) + 0.05 - f.camera.y;
                    boolean landed = p.y < floor;
                    if (landed) p = new Vec3(p.x, floor, p.z);

                    // landed shards lie flat instead of spinning
                    Vec3 axis = landed ? ArtsGeometry.rotate(side, UP, ang)
                            : ArtsGeometry.rotate(dir, radial, age * (0.25 + 0.3 * ArtsGeometry.hash(seed, i + 80)));
                    double length = 0.16 + 0.18 * ArtsGeometry.hash(seed, i + 100);
                    // Each shard fades over ten time units from its own hashed start, 8 plus up to
                    // 10 times a hash.
                    double own = alpha
                            * (1 - ArtsGeometry.smooth((age - 8 - 10 * ArtsGeometry.hash(seed, i + 120)) / 10.0))
                            * eyeFade(p, 0.8, 1.2);

                    if (pass == 1)
                        ArtsGeometry.spindle(v, m, p.subtract(axis.scale(length / 2)), p.add(axis.scale(length / 2)),
                                0.05, 0.45, 4, ang, GOLD, own * 0.95);
                    else
                        ArtsGeometry.spindle(v, m, p.subtract(axis.scale(length * 0.4)), p.add(axis.scale(length * 0.4)),
                                0.03, 0.45, 4, ang, GOLD_HOT, own * 0.6);
                }
                // The afterimage draws on the same passes (1 and 20) as the shards.
                afterimage(pass, v, m, f, stood, dir, age, alpha, seed);
            }

            case 2 -> {
                ArtsGeometry.crescent(v, m, at, dir, side, 0.45 + 0.6 * grow, 0.30 * fade, 2.4, 18,
                        DARK, alpha * 0.55 * fade * near, 0.1);
                clock(pass, v, m, f, stood, age, alpha, seed);
            }

            case 13 -> {
                if (age < 6) {
                    ArtsGeometry.glow(v, m, f.rotation, at, 1.3 * Math.pow(1 - age / 6.0, 2.0),
                            GOLD_HOT, alpha * 0.9);
                }
                for (int i = 0; i < 16; i++) {
                    // Sparks spread over the sphere from sphere and slow geometrically towards
                    // 6.25 times their speed, with a small downward pull.
                    Vec3 d = sphere(seed, i);
                    double speed = 0.18 + 0.2 * ArtsGeometry.hash(seed, i + 200);
                    double travel = (1 - Math.pow(0.84, age)) / 0.16 * speed;
                    Vec3 p = at.add(d.scale(travel)).add(0, -0.004 * age * age, 0);
                    ArtsGeometry.glow(v, m, f.rotation, p, 0.06 + 0.05 * ArtsGeometry.hash(seed, i + 220),
                            i % 3 == 0 ? GOLD_HOT : GOLD,
                            alpha * (1 - ArtsGeometry.smooth(age / (14 + 8 * ArtsGeometry.hash(seed, i + 240)))));
                }
            }

            case 14 -> {
                ArtsGeometry.crescent(v, m, at, dir, side, 0.45 + 0.6 * grow, 0.24 * fade, 2.4, 18,
                        GOLD, alpha * 0.95 * fade * near, 0.08);
                ArtsGeometry.crescent(v, m, at, dir, side, (0.45 + 0.6 * grow) * 0.93, 0.10 * fade, 2.2, 18,
                        GOLD_HOT, alpha * fade * near, 0.04);
                // A shock ring faced along dir, expanding to about 1.2 and thinning as it fades
                // over twelve time units.
                ArtsGeometry.ring(v, m, at, dir, 0.25 + 0.95 * ArtsGeometry.easeOut(age / 9.0),
                        0.09 * (1 - ArtsGeometry.smooth(age / 12.0)), 28, GOLD,
                        alpha * (1 - ArtsGeometry.smooth(age / 12.0)) * near, 0, 1);
                clock(pass, v, m, f, stood, age, alpha, seed);
            }
            default -> {}
        }
    }

    /** the target's silhouette left where it stood, drifting apart section by section. */
    private static void afterimage(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 feet, Vec3 dir,
                                   double age, double alpha, int seed) {
        // Past age 13 nothing is left of the silhouette.
        if (age > 13) return;
        double height = f.targetHeight;
        double appear = ArtsGeometry.smooth(age / 1.5);
        int n = SILHOUETTE.length;

        // Drift follows the horizontal part of dir; a vertical dir gives no forward drift.
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        flat = flat.lengthSqr() < 1.0E-6 ? Vec3.ZERO : flat.normalize();

        for (int k = 0; k < n; k++) {
            // Adjacent sections share a boundary, since section k ends where section k + 1 starts,
            // so the body has no gaps.
            double h0 = height * slice(seed, k, n);
            double h1 = height * slice(seed, k + 1, n);

            // each section starts drifting at its own time
            double start = 2.5 + 3.0 * ArtsGeometry.hash(seed, 310 + k);
            double local = Math.clamp((age - start) / 6.0, 0, 1);
            double ang = ArtsGeometry.hash(seed, 320 + k) * Math.PI * 2;
            double out = ArtsGeometry.easeOut(local);

            Vec3 drift = new Vec3(Math.cos(ang), 0, Math.sin(ang))
                    .scale(out * (0.25 + 0.45 * ArtsGeometry.hash(seed, 330 + k)))
                    .add(flat.scale(out * 0.5))
                    .add(0, out * 0.15 - local * local * 0.45, 0);

            Vec3 tilt = new Vec3(Math.cos(ang + 1.3), 0, Math.sin(ang + 1.3))
                    .scale(local * (ArtsGeometry.hash(seed, 340 + k) - 0.5) * 0.5);

            Vec3 tail = feet.add(0, h0 + 0.02, 0).add(drift);
            Vec3 tip = feet.add(0, h1 - 0.02, 0).add(drift).add(tilt);

            double a = alpha * appear * (1 - ArtsGeometry.smooth(local))
                    * eyeFade(ArtsGeometry.lerp(tail, tip, 0.5), 0.8, 1.2);
            if (a <= 0.004) continue;

            // Pass 1 draws a dark core; pass 20 a slightly wider shell that alternates crimson and
            // gold by section.
            if (pass == 1)
                ArtsGeometry.spindle(v, m, tail, tip, SILHOUETTE[k], 0.5, 6,
                        ang + local * 2, DARK, a * 0.55);
            else
                ArtsGeometry.spindle(v, m, tail, tip, SILHOUETTE[k] * 1.1, 0.5, 6,
                        ang + local * 2, k % 2 == 0 ? CRIMSON : GOLD, a * 0.5);
        }
    }

    /**
     * Ends are pinned to 0 and 1 so the silhouette covers the full height; inner boundaries are
     * jittered by up to ±0.04. With n = 5 and k = 2 the boundary lies near 0.4.
     */
    private static double slice(int seed, int k, int n) {
        if (k <= 0) return 0;
        if (k >= n) return 1;

        return (k / (double) n) + (ArtsGeometry.hash(seed, 300 + k) - 0.5) * 0.08;
    }

    /** a clock face on the ground where the target stood, its hand ticking forward once. */
    private static void clock(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 feet,
                              double age, double alpha, int seed) {
        double shown = alpha * ArtsGeometry.envelope(age, 18, 2, 8);
        if (shown <= 0.004) return;

        Vec3 world = feet.add(f.camera);
        // The face grows from 0.55 to 0.65 in radius over about four time units.
        double r = 0.55 + 0.10 * ArtsGeometry.easeOut(age / 4.0);

        // Pass 2 only lays a wider dark ring under the face.
        if (pass == 2) {
            groundRing(v, m, f.camera, world, r, 0.14, 28, DARK, shown * 0.50, 0);
            return;
        }

        groundRing(v, m, f.camera, world, r, 0.05, 28, GOLD, shown * 0.9, 0);
        double y = ArtsGeometry.ground(world.x, world.y + 0.5, world.z) + 0.08 - f.camera.y;
        Vec3 c = new Vec3(feet.x, y, feet.z);

        double base = ArtsGeometry.hash(seed, 400) * Math.PI * 2;
        // Four ticks at quarter turns from a hashed start angle, spanning 74% to 94% of the
        // radius.
        for (int q = 0; q < 4; q++) {
            double a = base + q * Math.PI / 2;
            flatLine(v, m, c.add(Math.cos(a) * r * 0.74, 0, Math.sin(a) * r * 0.74),
                    c.add(Math.cos(a) * r * 0.94, 0, Math.sin(a) * r * 0.94), 0.025, GOLD, shown * 0.8);
        }

        // The hand turns π/6 between ages 4 and 7 through backOut.
        double hand = base + Math.PI / 6 * ArtsGeometry.backOut(Math.clamp((age - 4.0) / 3.0, 0, 1));
        flatLine(v, m, c, c.add(Math.cos(hand) * r * 0.8, 0, Math.sin(hand) * r * 0.8), 0.03, GOLD_HOT, shown);
    }

    /** a horizontal line quad between two points. */
    private static void flatLine(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, double half, int rgb, double alpha) {
        double dx = b.x - a.x, dz = b.z - a.z;
        double l = Math.hypot(dx, dz);
        if (l < 1.0E-4 || alpha <= 0.004) return;
        // The offset is the horizontal perpendicular of the segment, so the quad stays flat and
        // both ends need the same height to lie on the ground.
        double sx = -dz / l * half, sz = dx / l * half;
        ArtsGeometry.vertex(v, m, a.add(sx, 0, sz), 0, 0, rgb, alpha);
        ArtsGeometry.vertex(v, m, a.add(-sx, 0, -sz), 0, 1, rgb, alpha);
        ArtsGeometry.vertex(v, m, b.add(-sx, 0, -sz), 1, 1, rgb, alpha);
        ArtsGeometry.vertex(v, m, b.add(sx, 0, sz), 1, 0, rgb, alpha);
    }

    // ===================== the cut =====================

    /** a swing at the cut point, then either the cut thread retracting or a ring breaking apart, and a daze mark. */
    private void cut(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double age = Math.max(0, f.age), alpha = f.presence;
        if (alpha <= 0.004) return;

        // Effect points: index 0 is the thread start, index 1 the cut point and index 2 the thread
        // end, used as a, c and b below.
        Vec3 a = point(f, 0), c = point(f, 1), b = point(f, 2);
        Vec3 vec = f.e.vector();
        Vec3 look = unit(vec);
        // The vector carries both the facing and, in its length, the daze time, which is never
        // below 1; the daze lasts about that plus eight time units.
        double stun = Math.max(1, vec.length());
        int seed = f.seed();

        double ringRadius = f.e.radius();

        // A hashed roll plus a small turn as the swing opens sets the blade's tilt about the look
        // direction.
        double roll = (ArtsGeometry.hash(seed, 1) - 0.5) * 1.4 + (ArtsGeometry.easeOut(age / 3) - 0.5) * 0.7;
        Vec3 fwd = ArtsGeometry.rotate(across(look), look, roll);
        Vec3 side = look.cross(fwd);
        double dc = c.length();
        double near = Math.clamp((dc - 0.5) / 1.2, 0.35, 1.0);
        // The swing grows with the cut point's distance but is capped: at distance 1 the radius is
        // 0.85, at 2 it would be 1.15 and becomes 1.05.
        double radius = Math.min(1.05, 0.55 + 0.30 * dc);

        // The swing holds full for two time units then fades over ten, while the arc opens to 2.8
        // radians over three.
        double swing = 1 - ArtsGeometry.smooth((age - 2) / 10.0);
        double arc = 2.8 * ArtsGeometry.easeOut(age / 3.0);
        Vec3 center = c.add(look.scale(0.15));
        double daze = ArtsGeometry.envelope(age, stun + 8, 3, 7);

        switch (pass) {
            case 2 -> {
                if (swing > 0)
                    wave(v, m, center, look, fwd, side, radius, 0.46, arc,
                            22, DARK, alpha * 0.6 * swing * near, -0.3, 0.10);
                // A radius of zero or less means a thread was cut and its halves are drawn; a
                // positive one means a ring breaks apart.
                if (ringRadius <= 0) halves(v, m, f, a, c, b, age, alpha * 0.5, DARK, 0.05);
                else ringBreak(v, m, f, age, alpha * 0.45, ringRadius, DARK, 0.16);
            }
            case 13 -> {
                if (age < 5) {
                    ArtsGeometry.glow(v, m, f.rotation, c, 1.1 * Math.pow(1 - age / 5.0, 2.0),
                            HOT, alpha * 0.9 * near);
                }
                // Sparks start at the target's body for a ring break with a target; otherwise at
                // the thread start.
                Vec3 origin = ringRadius > 0 && f.target != null ? f.body.add(0, 0.5, 0) : a;
                for (int i = 0; i < 9; i++) {
                    Vec3 d = sphere(seed, i);
                    double travel = (1 - Math.pow(0.85, age)) / 0.15 * (0.15 + 0.15 * ArtsGeometry.hash(seed, i + 30));
                    ArtsGeometry.glow(v, m, f.rotation, origin.add(d.scale(travel)), 0.07,
                            i % 2 == 0 ? HOT : CRIMSON,
                            alpha * (1 - ArtsGeometry.smooth(age / 16.0)));
                }
                // daze: three points circling over the head
                if (f.target != null) {
                    Vec3 head = f.body.add(0, f.targetHeight + 0.3, 0);
                    for (int k = 0; k < 3; k++) {
                        double ang = age * 0.35 + k * Math.PI * 2 / 3 + ArtsGeometry.hash(seed, k + 50);
                        ArtsGeometry.glow(v, m, f.rotation,
                                head.add(Math.cos(ang) * 0.38, 0.05 * Math.sin(age * 0.5 + k), Math.sin(ang) * 0.38),
                                0.09, GOLD_HOT, alpha * 0.8 * daze);
                    }
                }
            }
            case 14 -> {
                if (swing > 0) {
                    wave(v, m, center, look, fwd, side, radius, 0.38, arc,
                            22, CRIMSON, alpha * 0.95 * swing * near, -0.3, 0.08);
                    wave(v, m, center, look, fwd, side, radius * 0.98, 0.13, arc * 0.93,
                            22, HOT, alpha * swing * near, -0.3, 0.04);
                }
                if (ringRadius <= 0) {
                    halves(v, m, f, a, c, b, age, alpha, CRIMSON, 0.035);
                    Vec3 dir = unit(c.subtract(a));
                    ArtsGeometry.ring(v, m, a, dir, 0.15 + 0.85 * ArtsGeometry.easeOut(age / 8.0),
                            0.09 * (1 - ArtsGeometry.smooth(age / 14.0)), 24, CRIMSON,
                            alpha * (1 - ArtsGeometry.smooth(age / 14.0)), 0, 1);
                } else {
                    ringBreak(v, m, f, age, alpha, ringRadius, CRIMSON, 0.1);
                }
                if (f.target != null) {
                    Vec3 head = f.body.add(0, f.targetHeight + 0.3, 0);
                    ArtsGeometry.ring(v, m, head, UP, 0.38 + 0.04 * Math.sin(age * 0.6), 0.06, 24,
                            CRIMSON, alpha * 0.8 * daze, age * 0.10, 2.0);
                }
            }
            default -> {}
        }
    }

    /** the cut thread: the caster's half retracts while curling, the target's half shrinks away. */
    private void halves(VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 a, Vec3 c, Vec3 b, double age, double alpha, int rgb, double width) {
        int seed = f.seed();

        // The caster's half ends at a point sliding from the cut point back towards a, up to 85%
        // of the way.
        double back = ArtsGeometry.easeOut(age / 10.0) * 0.85;
        Vec3 end = ArtsGeometry.lerp(c, a, back);
        Vec3 axis = end.subtract(a);
        double len = axis.length();
        if (len > 0.05) {
            Vec3 dir = axis.scale(1 / len);
            Vec3 p1 = ArtsGeometry.perpendicular(dir), p2 = dir.cross(p1);
            // The retracting strands start fading at age 4 and are gone by age 24.
            double fade = alpha * (1 - ArtsGeometry.smooth((age - 4) / 20.0));
            for (int k = 0; k < 3; k++) {
                // Three strands spread to -0.06, 0 and 0.06 as the retract proceeds, while the
                // curl grows with t² so the loose end coils most.
                double spread = 0.06 * ArtsGeometry.easeOut(age / 10.0) * (k - 1);
                scratch.clear();
                for (int i = 0; i <= 16; i++) {
                    double t = i / 16.0;
                    double curl = 0.28 * ArtsGeometry.easeOut(age / 8.0) * t * t;
                    double ang = t * 9 + age * 0.5 + k * 2.1 + ArtsGeometry.hash(seed, k);
                    scratch.add(a.add(axis.scale(t))
                            .add(p1.scale(Math.cos(ang) * (curl + spread)))
                            .add(p2.scale(Math.sin(ang) * (curl + spread))));
                }
                ArtsGeometry.ribbon(v, m, scratch, t -> width * (1 - 0.5 * t),
                        t -> fade * ArtsGeometry.smooth((1 - t) / 0.1 + 0.2), rgb, age * 0.1, 2.0);
            }
        }

        // The target's half runs from b to a point moving from the cut point towards b, up to 90%,
        // so it shrinks back towards the target.
        Vec3 near = ArtsGeometry.lerp(c, b, ArtsGeometry.easeOut(age / 6.0) * 0.9);
        scratch.clear();
        scratch.add(b);
        scratch.add(ArtsGeometry.lerp(b, near, 0.5));
        scratch.add(near);
        ArtsGeometry.ribbon(v, m, scratch, t -> width,
                t -> alpha * (1 - ArtsGeometry.smooth(age / 12.0)) * ArtsGeometry.smooth(t / 0.2 + 0.1),
                rgb, 0, 1);
    }

    /** a ring broken into arcs that fly outwards, lift and fall. */
    private void ringBreak(VertexConsumer v, Matrix4f m, ArtsFrame f, double age,
                           double alpha, double radius, int rgb, double width) {
        Vec3 center = point(f, 0);
        int seed = f.seed();
        double fade = alpha * (1 - ArtsGeometry.smooth(age / 18.0));
        if (fade <= 0.004) return;
        // Six to nine arcs, spread evenly from a hashed start angle, each jittered by up to ±15%
        // of a slot and covering 45% to 85% of it.
        int pieces = 6 + (int) (ArtsGeometry.hash(seed, 500) * 4);
        double base = ArtsGeometry.hash(seed, 501) * Math.PI * 2;
        double slot = Math.PI * 2 / pieces;
        for (int k = 0; k < pieces; k++) {
            double a0 = base + k * slot + (ArtsGeometry.hash(seed, 510 + k) - 0.5) * slot * 0.3;
            double span = slot * (0.45 + 0.4 * ArtsGeometry.hash(seed, 520 + k));
            double fly = ArtsGeometry.easeOut(age / 14.0);
            double spin = (ArtsGeometry.hash(seed, 530 + k) - 0.5) * 0.8 * fly;
            double out = radius + fly * (1.2 + 1.2 * ArtsGeometry.hash(seed, 540 + k));
            double lift = ArtsGeometry.easeOut(age / 10.0) * (0.4 + 0.6 * ArtsGeometry.hash(seed, 550 + k))
                    - 0.004 * age * age;
            double tilt = (ArtsGeometry.hash(seed, 560 + k) - 0.5) * 0.9 * fly;
            scratch.clear();
            for (int i = 0; i <= 6; i++) {
                double u = i / 6.0;
                double ang = a0 + spin + span * u;
                scratch.add(center.add(Math.cos(ang) * out, 0.1 + Math.max(0, lift) + tilt * (u - 0.5),
                        Math.sin(ang) * out));
            }
            ArtsGeometry.ribbon(v, m, scratch, t -> width * (0.6 + 0.4 * Math.sin(t * Math.PI)),
                    t -> fade, rgb, 0, 1);
            // The dark underlay has no hot core; any other colour gets a thin HOT ribbon inside.
            if (rgb != DARK)
                ArtsGeometry.ribbon(v, m, scratch, t -> width * 0.35 * Math.sin(t * Math.PI),
                        t -> fade * 0.9, HOT, 0, 1);
        }
    }

    /** a flying crescent slash with a trail back to its launch point. */
    private void slash(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double alpha = f.presence;
        if (alpha <= 0.004) return;

        double age = Math.max(0, f.age);
        // The launch point is the effect origin in camera space, used for the trail and the mote
        // reach.
        Vec3 launch = f.e.origin().subtract(f.camera);
        Vec3 pos = f.ending ? f.origin : f.flight();
        Vec3 dir = unit(f.e.vector());
        // While ending the crescent thins with k and grows larger through the radius term below.
        double k = f.ending ? 1 - f.endProgress : 1;
        int seed = f.seed();

        double unfold = ArtsGeometry.easeOut(age / 3.0);
        Vec3 flatSide = dir.cross(UP);
        // The crescent side starts horizontal across dir and gets a hashed twist; straight up or
        // down uses any perpendicular.
        Vec3 side = ArtsGeometry.rotate(flatSide.lengthSqr() < 1.0E-6 ? ArtsGeometry.perpendicular(dir)
                : flatSide.normalize(), dir, (ArtsGeometry.hash(seed, 3) - 0.5) * 1.2);
        Vec3 fwd = ArtsGeometry.rotate(across(dir), dir, (ArtsGeometry.hash(seed, 5) - 0.5) * 1.6);
        Vec3 side2 = dir.cross(fwd);
        // Full unfold with k = 1 gives 1.6; at the end of the ending, k = 0, it grows to 1.6 ×
        // 1.35 = 2.16.
        double radius = 1.6 * (0.55 + 0.45 * unfold) * (1 + 0.35 * (1 - k));

        double thick = 0.6 * k;
        Vec3 center = pos.subtract(dir.scale(0.35));
        double near = eyeFade(center, 1.0, 2.5);
        switch (pass) {
            case 2 -> {
                wave(v, m, center, dir, fwd, side2, radius, thick * 1.1, 2.5, 22,
                        DARK, alpha * 0.6 * near, 0.7, 0.14);
                ArtsGeometry.crescent(v, m, center, dir, side, radius * 0.75, thick * 0.9, 2.3, 18,
                        DARK, alpha * 0.55 * near, 0.12);
            }
            case 13 -> {
                ArtsGeometry.glow(v, m, f.rotation, pos, 0.8 * k, CRIMSON, alpha * 0.45);
                // Trail motes scatter up to four blocks behind the slash and dim with distance
                // from it.
                double reach = Math.min(4.0, pos.distanceTo(launch));
                for (int i = 0; i < 8; i++) {
                    double back = ArtsGeometry.hash(seed, i + 10) * reach;
                    Vec3 jitter = side.scale((ArtsGeometry.hash(seed, i + 20) - 0.5) * 1.2)
                            .add(0, (ArtsGeometry.hash(seed, i + 30) - 0.5) * 0.8, 0);
                    ArtsGeometry.glow(v, m, f.rotation, pos.subtract(dir.scale(back)).add(jitter), 0.07,
                            i % 2 == 0 ? HOT : CRIMSON, alpha * 0.7 * (1 - back / 4.2));
                }
            }
            case 14 -> {
                wave(v, m, center, dir, fwd, side2, radius, thick, 2.5, 22,
                        CRIMSON, alpha * 0.95 * near, 0.7, 0.10);
                wave(v, m, center, dir, fwd, side2, radius * 0.97, thick * 0.35, 2.3, 22,
                        HOT, alpha * 0.9 * near, 0.7, 0.05);
                ArtsGeometry.crescent(v, m, center, dir, side, radius * 0.75, thick * 0.8, 2.3, 18,
                        CRIMSON, alpha * 0.9 * near, 0.10);
                ArtsGeometry.crescent(v, m, center, dir, side, radius * 0.73, thick * 0.28, 2.1, 18,
                        HOT, alpha * 0.8 * near, 0.05);
                // trail from the launch point to the current position
                double traveled = pos.distanceTo(launch);
                // The trail appears after 0.2 blocks of travel, with 14 points from launch to the
                // current position; width and opacity grow towards the slash.
                if (traveled > 0.2) {
                    scratch.clear();
                    for (int i = 0; i <= 13; i++) scratch.add(ArtsGeometry.lerp(launch, pos, i / 13.0));
                    ArtsGeometry.ribbon(v, m, scratch, t -> (0.05 + 0.22 * t) * (0.4 + 0.6 * k),
                            t -> alpha * (0.30 + 0.55 * t), CRIMSON, -age * 0.3, Math.max(1, traveled * 0.3));
                    ArtsGeometry.ribbon(v, m, scratch, t -> (0.025 + 0.015 * t),
                            t -> alpha * (0.35 + 0.50 * t), HOT, 0, 1);
                }
            }
            default -> {}
        }
    }

    /** two crossing cut arcs at the hit point, a shock ring and sparks. */
    private void slashHit(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double age = Math.max(0, f.age);
        // The hit fades from age 6 over nine time units.
        double alpha = f.presence * (1 - ArtsGeometry.smooth((age - 6) / 9.0));
        if (alpha <= 0.004) return;

        Vec3 at = f.target != null ? f.body.add(0, f.targetHeight * 0.6, 0) : f.origin;
        Vec3 dir = unit(f.e.vector());
        int seed = f.seed();
        Vec3 f1 = ArtsGeometry.rotate(across(dir), dir, 0.6 + (ArtsGeometry.hash(seed, 1) - 0.5) * 0.7);
        // The second arc plane is turned about a quarter turn from the first, with a little hashed
        // jitter, so the two cuts cross.
        Vec3 f2 = ArtsGeometry.rotate(f1, dir, Math.PI / 2 + (ArtsGeometry.hash(seed, 2) - 0.5) * 0.6);
        double near = eyeFade(at, 0.6, 1.2);

        switch (pass) {
            // the second arc starts a little after the first
            case 2, 14 -> {
                for (int k = 0; k < 2; k++) {
                    double own = age - k * 1.5;
                    if (own < 0) continue;
                    double grow = ArtsGeometry.easeOut(own / 3.0);
                    double cut = 1 - ArtsGeometry.smooth((own - 3) / 9.0);
                    Vec3 fw = k == 0 ? f1 : f2;
                    Vec3 sd = dir.cross(fw);
                    double r = 0.55 + 0.35 * grow, arc = 2.5 * grow;
                    // The arc centre sits back along fw by 0.6 r, so the middle of the arc passes
                    // 0.4 r beyond the hit point.
                    Vec3 c = at.subtract(fw.scale(r * 0.6));
                    if (pass == 2)
                        wave(v, m, c, dir, fw, sd, r, 0.42 * cut, arc, 18, DARK, alpha * 0.6 * near, -0.25, 0.10);
                    else {
                        wave(v, m, c, dir, fw, sd, r, 0.34 * cut, arc, 18, CRIMSON, alpha * 0.95 * near, -0.25, 0.08);
                        wave(v, m, c, dir, fw, sd, r * 0.98, 0.11 * cut, arc * 0.92, 18, HOT, alpha * near, -0.25, 0.04);
                    }
                }
                if (pass == 14)
                    ArtsGeometry.ring(v, m, at, dir, 0.30 + 1.10 * ArtsGeometry.easeOut(age / 8.0),
                            0.09 * (1 - ArtsGeometry.smooth(age / 13.0)), 26, CRIMSON,
                            alpha * (1 - ArtsGeometry.smooth(age / 13.0)) * near, 0, 1);
            }
            case 13 -> {
                if (age < 4) {
                    ArtsGeometry.glow(v, m, f.rotation, at, 1.1 * Math.pow(1 - age / 4.0, 2.0),
                            HOT, alpha * 0.9);
                }
                for (int i = 0; i < 9; i++) {
                    // Adding part of dir biases the sparks to fly on in the slash's direction.
                    Vec3 d = sphere(seed, i).add(dir.scale(0.6));
                    double travel = (1 - Math.pow(0.84, age)) / 0.16 * (0.18 + 0.2 * ArtsGeometry.hash(seed, i + 40));
                    ArtsGeometry.glow(v, m, f.rotation, at.add(d.scale(travel)).add(0, -0.005 * age * age, 0),
                            0.06 + 0.04 * ArtsGeometry.hash(seed, i + 60),
                            i % 3 == 0 ? HOT : CRIMSON,
                            alpha * (1 - ArtsGeometry.smooth(age / (10 + 6 * ArtsGeometry.hash(seed, i + 80)))));
                }
            }
            default -> {}
        }
    }

    /** a small flash with a few shards bouncing off. */
    private void glint(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double age = Math.max(0, f.age);
        // The glint fades from age 4 over ten time units.
        double alpha = f.presence * (1 - ArtsGeometry.smooth((age - 4) / 10.0));
        if (alpha <= 0.004) return;

        Vec3 at = f.origin;
        Vec3 dir = unit(f.e.vector());
        int seed = f.seed();

        if (pass == 13) {
            if (age < 4) {
                ArtsGeometry.glow(v, m, f.rotation, at, 0.8 * Math.pow(1 - age / 4.0, 2.0),
                        PALE, alpha * 0.8);
            }
            ArtsGeometry.glow(v, m, f.rotation, at, 0.35, CRIMSON,
                    alpha * 0.3 * (1 - ArtsGeometry.smooth(age / 6.0)));
            return;
        }

        for (int i = 0; i < 6; i++) {
            // Shard directions lean along dir, and shards spin about the vertical as they fly.
            Vec3 d = sphere(seed, i).add(dir.scale(0.7));
            double travel = (1 - Math.pow(0.86, age)) / 0.14 * (0.12 + 0.12 * ArtsGeometry.hash(seed, i + 10));
            Vec3 p = at.add(d.scale(travel)).add(0, -0.008 * age * age, 0);

            // shards stop on the ground
            double floor = ArtsGeometry.ground(p.x + f.camera.x, p.y + f.camera.y + 1.0, p.z + f.camera.z) + 0.04 - f.camera.y;
            // Shards are stopped on the ground searched from a block above them.
            if (p.y < floor) p = new Vec3(p.x, floor, p.z);

            Vec3 axis = ArtsGeometry.rotate(d.normalize(), UP, age * (0.2 + 0.3 * ArtsGeometry.hash(seed, i + 20)));
            double length = 0.12 + 0.12 * ArtsGeometry.hash(seed, i + 30);
            double own = alpha * eyeFade(p, 0.8, 1.2);
            // Pass 1 draws pale shards, pass 20 smaller hot cores.
            if (pass == 1)
                ArtsGeometry.spindle(v, m, p.subtract(axis.scale(length / 2)), p.add(axis.scale(length / 2)),
                        0.04, 0.45, 4, i, PALE, own * 0.8);
            else
                ArtsGeometry.spindle(v, m, p.subtract(axis.scale(length * 0.4)), p.add(axis.scale(length * 0.4)),
                        0.025, 0.45, 4, i, HOT, own * 0.5);
        }
    }

    // ===================== the opening =====================

    /** a tilted ring around the target whose arc shrinks with the time left in the opening window. */
    private void opening(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        boolean own = f.ownView();
        // From the effect's own view the ring is fainter, sits lower and is larger.
        double alpha = f.presence * (own ? 0.55 : 1);
        if (alpha <= 0.004) return;
        double age = Math.max(0, f.age);
        double duration = Math.max(1, f.e.duration());

        // first point: renewal age, window length and the fraction left before the renewal
        Vec3 q = f.e.points().isEmpty() ? null : f.e.points().getFirst();
        double renewAge = q == null ? 0 : q.x;
        double window = q == null ? duration : Math.max(1, q.y);
        double was = q == null ? 0 : Math.clamp(q.z, 0.0, 1.0);
        // Once ending, time counts from the end age rather than from the start.
        double clock = f.ending ? age - f.endAge : age;

        double since = Math.max(0, clock - renewAge);
        double target = Math.clamp(1 - since / window, 0.0, 1.0);
        // After a renewal the fraction slides from its earlier value to the new one over about
        // four time units. With renewAge 40, window 100, was 0.2 and clock 42, target is 0.98 and
        // the blend uses smooth(0.5).
        double life = renewAge > 0 ? was + (target - was) * ArtsGeometry.smooth(since / 4.0) : target;
        // While ending the ring shrinks by up to 30%.
        double shrink = 1 - 0.3 * ArtsGeometry.easeIn(f.ending ? f.endProgress : 0);

        Vec3 center = f.body.add(0, f.targetHeight * (own ? 0.3 : 0.55), 0);
        int seed = f.seed();
        // The ring axis is tipped off vertical by 0.3 plus up to 0.2 (cut to 35% in the own view),
        // then turned about the vertical by a hashed angle.
        Vec3 tilt = ArtsGeometry.rotate(UP, new Vec3(1, 0, 0), (0.30 + 0.20 * ArtsGeometry.hash(seed, 1)) * (own ? 0.35 : 1));
        tilt = ArtsGeometry.rotate(tilt, UP, ArtsGeometry.hash(seed, 2) * Math.PI * 2);
        double r = (own ? 1.0 : 0.72) * ArtsGeometry.backOut(age / 6.0) * shrink;
        double start = age * 0.14;
        // The arc covers a full turn times the fraction left, so it closes as the window runs out.
        double span = Math.PI * 2 * life;
        double wall = 0.20 * (own ? 0.6 : 1.0);

        switch (pass) {
            case 2 -> {
                arc(v, m, center, tilt, r, 0.20, start, span, DARK, alpha * 0.5);
                arcWall(v, m, center, tilt, r * 1.01, wall * 1.2, start, span, DARK, alpha * 0.35);
            }
            case 13 -> {
                // a glow at the moving end of the arc
                Vec3 a1 = ArtsGeometry.perpendicular(tilt), a2 = tilt.cross(a1);
                double ang = start + span;
                Vec3 tip = center.add(a1.scale(Math.cos(ang) * r)).add(a2.scale(Math.sin(ang) * r));
                ArtsGeometry.glow(v, m, f.rotation, tip, 0.20 + 0.05 * Math.sin(age * 0.8),
                        GOLD_HOT, alpha * 0.9);
                ArtsGeometry.glow(v, m, f.rotation, tip, 0.45, GOLD, alpha * 0.3);
            }
            case 14 -> {
                arc(v, m, center, tilt, r, 0.110, start, span, GOLD, alpha * 0.95);
                arc(v, m, center, tilt, r, 0.040, start, span, GOLD_HOT, alpha);
                arcWall(v, m, center, tilt, r, wall, start, span, GOLD, alpha * 0.55);
                for (int i = 0; i < 6; i++) {
                    double a0 = -age * 0.09 + i * Math.PI / 3 + ArtsGeometry.hash(seed, i + 10) * 0.4;
                    // Six short crimson dashes turn backwards on a flat circle slightly outside
                    // the ring.
                    arc(v, m, center, UP, r * 1.18, 0.035, a0,
                            0.35 + 0.5 * ArtsGeometry.hash(seed, i + 20), CRIMSON, alpha * 0.6);
                }
                if (armed(f)) {
                    arc(v, m, center.add(0, -0.25, 0), UP, r * 1.55, 0.05,
                            age * 0.05, Math.PI * 2, GOLD, alpha * 0.7);
                }
            }

            case 17 -> {
                // The rune band appears only because passes asks for pass 17 when armed.
                ArtsGeometry.runeBand(v, m, center.add(0, -0.25, 0), UP, r * 1.5,
                        0.22, 10, seed, -age * 0.05, 0.35, CRIMSON, alpha * 0.8, null);
            }
            default -> {}
        }
    }

    /** a vertical wall along an arc around the axis {@code n}. */
    private static void arcWall(VertexConsumer v, Matrix4f m, Vec3 center, Vec3 n, double radius,
                                double height, double start, double span, int rgb, double alpha) {
        if (alpha <= 0.004 || radius <= 0 || span <= 0.01 || height <= 0.01) return;

        Vec3 up = n.normalize();
        Vec3 a = ArtsGeometry.perpendicular(up);
        Vec3 b = up.cross(a);

        Vec3 half = up.scale(height / 2);

        // Segments scale with the span: a half circle gives ceil(20) = 20, a full one 40, and any
        // span gets at least two.
        int segments = (int) Math.clamp(Math.ceil(span / (Math.PI * 2) * 40), 2, 40);

        for (int i = 0; i < segments; i++) {
            double t0 = i / (double) segments;
            double t1 = (i + 1) / (double) segments;

            double g0 = start + span * t0;
            double g1 = start + span * t1;

            Vec3 d0 = a.scale(Math.cos(g0)).add(b.scale(Math.sin(g0)));
            Vec3 d1 = a.scale(Math.cos(g1)).add(b.scale(Math.sin(g1)));

            Vec3 p0 = center.add(d0.scale(radius));
            Vec3 p1 = center.add(d1.scale(radius));

            // Ends fade through min(t, 1 - t) × span / 0.25 + 0.15; for a half-circle arc the end
            // corner gets smooth(0.15) and t = 0.05 gives about 0.78.
            double e0 = ArtsGeometry.smooth(Math.min(t0, 1 - t0) * span / 0.25 + 0.15) * ArtsGeometry.rim(d0, p0) * eyeFade(p0, 0.6, 1.2);
            double e1 = ArtsGeometry.smooth(Math.min(t1, 1 - t1) * span / 0.25 + 0.15) * ArtsGeometry.rim(d1, p1) * eyeFade(p1, 0.6, 1.2);

            ArtsGeometry.vertex(v, m, p0.subtract(half), t0 * 3, 1, rgb, alpha * e0);
            ArtsGeometry.vertex(v, m, p0.add(half), t0 * 3, 0, rgb, alpha * e0);
            ArtsGeometry.vertex(v, m, p1.add(half), t1 * 3, 0, rgb, alpha * e1);
            ArtsGeometry.vertex(v, m, p1.subtract(half), t1 * 3, 1, rgb, alpha * e1);
        }
    }

    /** a flat arc band around the axis {@code n}, fading at its ends. */
    private static void arc(VertexConsumer v, Matrix4f m, Vec3 center, Vec3 n, double radius,
                            double width, double start, double span, int rgb, double alpha) {
        if (alpha <= 0.004 || radius <= 0 || span <= 0.01) return;
        Vec3 a = ArtsGeometry.perpendicular(n.normalize());
        Vec3 b = n.normalize().cross(a);
        // Same segment count and end fade as arcWall, so a wall and a flat arc with equal
        // arguments line up.
        int segments = (int) Math.clamp(Math.ceil(span / (Math.PI * 2) * 40), 2, 40);
        double inner = Math.max(0, radius - width / 2);
        double outer = radius + width / 2;
        for (int i = 0; i < segments; i++) {
            double t0 = i / (double) segments, t1 = (i + 1) / (double) segments;
            double g0 = start + span * t0, g1 = start + span * t1;
            Vec3 d0 = a.scale(Math.cos(g0)).add(b.scale(Math.sin(g0)));
            Vec3 d1 = a.scale(Math.cos(g1)).add(b.scale(Math.sin(g1)));
            double e0 = ArtsGeometry.smooth(Math.min(t0, 1 - t0) * span / 0.25 + 0.15);
            double e1 = ArtsGeometry.smooth(Math.min(t1, 1 - t1) * span / 0.25 + 0.15);
            Vec3 p0 = center.add(d0.scale(radius)), p1 = center.add(d1.scale(radius));
            e0 *= eyeFade(p0, 0.6, 1.2);
            e1 *= eyeFade(p1, 0.6, 1.2);
            ArtsGeometry.vertex(v, m, center.add(d0.scale(inner)), t0 * 3, 0, rgb, alpha * e0);
            ArtsGeometry.vertex(v, m, center.add(d0.scale(outer)), t0 * 3, 1, rgb, alpha * e0);
            ArtsGeometry.vertex(v, m, center.add(d1.scale(outer)), t1 * 3, 1, rgb, alpha * e1);
            ArtsGeometry.vertex(v, m, center.add(d1.scale(inner)), t1 * 3, 0, rgb, alpha * e1);
        }
    }

    // ===================== the strike =====================

    /** a swing with an echo, a shock ring and sparks; a wide sweep adds a band and rings at the feet. */
    private void strike(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double alpha = f.presence;
        if (alpha <= 0.004) return;

        double age = Math.max(0, f.age);
        Vec3 at = f.origin;
        Vec3 look = unit(f.e.vector());
        int seed = f.seed();
        // The swing tilts a hashed 0.7 to 1.2 radians either way, plus a small turn as it opens.
        double roll = (ArtsGeometry.hash(seed, 1) < 0.5 ? -1 : 1) * (0.7 + 0.5 * ArtsGeometry.hash(seed, 7))
                + (ArtsGeometry.easeOut(age / 3.0) - 0.5) * 0.6;
        Vec3 fwd = ArtsGeometry.rotate(across(look), look, roll);
        Vec3 side = look.cross(fwd);
        double sweep = f.e.radius();
        double slash = 1 - ArtsGeometry.smooth((age - 3) / 12.0);
        Vec3 center = at.subtract(look.scale(0.35));
        // The swing never drops below 30% opacity close to the eye.
        double near = Math.clamp((center.length() - 0.6) / 1.2, 0.3, 1.0);
        Vec3 feet = point(f, 0);
        // A wide sweep (radius 2 or more) adds the ground effects, growing from 0.8 to the full
        // radius over about six time units; a sweep of 3 starts at 0.8 and heads to 3.
        double big = sweep >= 2 ? 0.8 + (sweep - 0.8) * ArtsGeometry.easeOut(age / 6.0) : 0;
        double bigFade = 1 - ArtsGeometry.smooth((age - 4) / 16.0);
        double arc = 2.6 * ArtsGeometry.easeOut(age / 3.0);

        switch (pass) {
            case 2 -> {
                if (slash > 0)
                    wave(v, m, center, look, fwd, side, 1.0, 0.52 * slash, arc, 22,
                            DARK, alpha * 0.6 * slash * near, -0.3, 0.1);
                if (big > 0)
                    groundBand(v, m, f.camera, feet.add(f.camera), big * 0.97, 0.7 * bigFade, 48, DARK,
                            alpha * 0.3 * bigFade, 0, 6);
            }
            case 13 -> {
                if (age < 5) {
                    ArtsGeometry.glow(v, m, f.rotation, at, 1.3 * Math.pow(1 - age / 5.0, 2.0),
                            GOLD_HOT, alpha * 0.9);
                }
                for (int i = 0; i < 18; i++) {
                    Vec3 d = sphere(seed, i);
                    double travel = (1 - Math.pow(0.84, age)) / 0.16 * (0.2 + 0.2 * ArtsGeometry.hash(seed, i + 40));
                    ArtsGeometry.glow(v, m, f.rotation, at.add(d.scale(travel)).add(0, -0.004 * age * age, 0),
                            0.06 + 0.04 * ArtsGeometry.hash(seed, i + 60),
                            i % 3 == 0 ? CRIMSON : GOLD,
                            alpha * (1 - ArtsGeometry.smooth(age / (12 + 8 * ArtsGeometry.hash(seed, i + 80)))));
                }
            }
            case 14 -> {
                if (slash > 0) {
                    wave(v, m, center, look, fwd, side, 1.0, 0.45 * slash, arc, 22,
                            GOLD, alpha * 0.95 * slash * near, -0.3, 0.08);
                    wave(v, m, center, look, fwd, side, 0.97, 0.15 * slash, arc * 0.93, 22,
                            GOLD_HOT, alpha * slash * near, -0.3, 0.04);
                    // a second, turned swing following the first
                    double echo = 1 - ArtsGeometry.smooth((age - 4) / 12.0);
                    // The echo swing starts after age 1, turned 0.35 radians, a little larger and
                    // set back along look.
                    if (age > 1) {
                        Vec3 echoFwd = ArtsGeometry.rotate(fwd, look, 0.35);
                        wave(v, m, center.subtract(look.scale(0.15)), look, echoFwd, look.cross(echoFwd), 1.2,
                                0.20 * echo, 2.4 * ArtsGeometry.easeOut((age - 1) / 3.0), 20,
                                CRIMSON, alpha * 0.8 * echo * near, -0.3, 0.06);
                    }
                }
                ArtsGeometry.ring(v, m, at, look, 0.30 + 1.10 * ArtsGeometry.easeOut(age / 8.0),
                        0.10 * (1 - ArtsGeometry.smooth(age / 14.0)), 28, GOLD,
                        alpha * (1 - ArtsGeometry.smooth(age / 14.0)) * near, 0, 1);
                if (big > 0) {
                    groundBand(v, m, f.camera, feet.add(f.camera), big, 0.7 * bigFade, 48, GOLD,
                            alpha * 0.7 * bigFade, -age * 0.2, 6);
                    // Three rings rise at about 0.35, 0.8 and 1.25 above the feet, each 5% smaller
                    // than the one below.
                    for (int i = 0; i < 3; i++) {
                        double h = 0.35 + 0.45 * i + 0.1 * ArtsGeometry.hash(seed, i + 5);
                        ArtsGeometry.ring(v, m, feet.add(0, h, 0), UP, big * (1 - 0.05 * i), 0.12 * bigFade, 48,
                                i == 1 ? GOLD_HOT : CRIMSON, alpha * 0.8 * bigFade, age * 0.1, 4);
                    }
                    groundRing(v, m, f.camera, feet.add(f.camera), big, 0.3 * bigFade, 48, GOLD,
                            alpha * 0.8 * bigFade, 0);
                }
            }
            default -> {}
        }
    }

    // ===================== the presence =====================

    /** a disc under the target's feet with a few motes circling above it. */
    private void presence(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double alpha = f.presence;
        if (alpha <= 0.004) return;

        double age = Math.max(0, f.age);
        // Grows through backOut up to 1.05 and shrinks to 40% over the ending.
        double grow = Math.min(1.05, ArtsGeometry.backOut(age / 12.0))
                * (1 - 0.6 * ArtsGeometry.easeIn(f.ending ? f.endProgress : 0));

        Vec3 feet = f.body;
        Vec3 world = feet.add(f.camera);
        double r = 0.95 * grow;
        int seed = f.seed();

        switch (pass) {
            // The dark disc on pass 9 and the crimson disc on pass 15 share radius and rotation,
            // so they stack exactly.
            case 9 -> ArtsGeometry.groundDisc(v, m, f.camera, world, r,
                    age * 0.01 + ArtsGeometry.hash(seed, 3) * 6.28, DARK, alpha * 0.3);

            case 13 -> {
                for (int i = 0; i < 4; i++) {
                    double ang = ArtsGeometry.hash(seed, i) * Math.PI * 2 + age * (0.02 + 0.02 * ArtsGeometry.hash(seed, i + 4));
                    double rr = (0.60 + 0.35 * ArtsGeometry.hash(seed, i + 8)) * grow;
                    // Motes bob between 0.25 and 0.7 above the feet on slow, offset waves.
                    double y = 0.25 + 0.45 * (0.5 + 0.5 * Math.sin(age * 0.03 + ArtsGeometry.hash(seed, i + 12) * 6));
                    ArtsGeometry.glow(v, m, f.rotation,
                            feet.add(Math.cos(ang) * rr, y, Math.sin(ang) * rr), 0.05,
                            CRIMSON, alpha * 0.55);
                }
            }

            case 15 -> {
                ArtsGeometry.groundDisc(v, m, f.camera, world, r,
                        age * 0.01 + ArtsGeometry.hash(seed, 3) * 6.28, CRIMSON,
                        alpha * (0.30 + 0.08 * Math.sin(age * 0.06)));
            }
            default -> {}
        }
    }

    // ===================== shared shapes =====================

    /** a swept crescent band, thickest in the middle, drawn as two layers offset along {@code dir}. */
    private static void wave(VertexConsumer v, Matrix4f m, Vec3 center, Vec3 dir, Vec3 fwd, Vec3 side,
                             double radius, double thickness, double arc, int segments, int rgb,
                             double alpha, double sweep, double depth) {
        // Draws nothing for a faint, tiny or barely open wave.
        if (alpha <= 0.004 || radius <= 0 || thickness <= 0.002 || arc <= 0.01) return;
        for (int layer = 0; layer < 2; layer++) {
            // Two copies offset by ±depth / 2 along dir give the band some thickness seen edge-on.
            double off = (layer - 0.5) * depth;
            for (int i = 0; i < segments; i++) {
                double t0 = i / (double) segments, t1 = (i + 1) / (double) segments;
                // The angle runs from -arc/2 to +arc/2 around fwd, and width follows sin, zero at
                // both tips.
                double g0 = (t0 - 0.5) * arc, g1 = (t1 - 0.5) * arc;
                double w0 = thickness * Math.sin(t0 * Math.PI), w1 = thickness * Math.sin(t1 * Math.PI);
                double c0 = Math.cos(g0), c1 = Math.cos(g1);
                Vec3 d0 = fwd.scale(c0).add(side.scale(Math.sin(g0)));
                Vec3 d1 = fwd.scale(c1).add(side.scale(Math.sin(g1)));
                // the ends bend back along dir by sweep
                Vec3 b0 = center.add(d0.scale(radius)).add(dir.scale(off - sweep * (1 - c0)));
                Vec3 b1 = center.add(d1.scale(radius)).add(dir.scale(off - sweep * (1 - c1)));
                double e0 = 0.75 + 0.25 * ArtsGeometry.rim(dir, b0);
                double e1 = 0.75 + 0.25 * ArtsGeometry.rim(dir, b1);
                // the band extends further outwards than inwards
                ArtsGeometry.vertex(v, m, b0.subtract(d0.scale(w0 * 0.35)), t0, 0, rgb, alpha * e0);
                ArtsGeometry.vertex(v, m, b0.add(d0.scale(w0 * 0.65)), t0, 1, rgb, alpha * e0);
                ArtsGeometry.vertex(v, m, b1.add(d1.scale(w1 * 0.65)), t1, 1, rgb, alpha * e1);
                ArtsGeometry.vertex(v, m, b1.subtract(d1.scale(w1 * 0.35)), t1, 0, rgb, alpha * e1);
            }
        }
    }

    /** the up direction made perpendicular to {@code dir}. */
    private static Vec3 across(Vec3 dir) {
        // Removes the component of UP along dir, assuming dir is unit; a horizontal dir returns UP
        // itself, a near-vertical one falls back to any perpendicular.
        Vec3 u = UP.subtract(dir.scale(dir.y));
        return u.lengthSqr() < 1.0E-4 ? ArtsGeometry.perpendicular(dir) : u.normalize();
    }

    private static Vec3 unit(Vec3 v) {
        // A zero vector becomes +z so callers always get a usable direction.
        return v.lengthSqr() < 1.0E-9 ? new Vec3(0, 0, 1) : v.normalize();
    }

    private static Vec3 sphere(int seed, int i) {
        // y from a hash sets the height on the unit sphere and r = sqrt(1 - y²) keeps the result
        // at length 1; the angle advances by a fixed step per index plus a little hashed jitter.
        double y = 1 - 2 * ArtsGeometry.hash(seed, i * 3 + 1);
        double r = Math.sqrt(Math.max(0, 1 - y * y));
        double a = i * 2.39996 + ArtsGeometry.hash(seed, i * 3 + 2) * 1.2;
        return new Vec3(Math.cos(a) * r, y, Math.sin(a) * r);
    }

    // ===================== the wind-up =====================

    /** while charging: tendrils reaching out from the head, a ring and two turning hands above it. */
    private void windUp(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // The wind-up needs the owner's head, so nothing is drawn without an owner.
        if (f.owner == null) return;
        double k = ArtsGeometry.smooth(f.age / 16.0);
        double alpha = f.presence;
        Vec3 eye = CastBody.head(f, f.owner);

        Vec3 up = new Vec3(0, 1, 0);
        // Pass 13 adds only a head glow; passes 2 and 14 draw the tendrils.
        if (pass != 2 && pass != 14) {
            if (pass == 13) ArtsGeometry.glow(v, m, f.rotation, eye, 0.35, CRIMSON, 0.5 * alpha);
        } else {
            for (int i = 0; i < 6; i++) {
                double a = i * 2.39996 + f.seed();
                // Reach grows with k over about sixteen time units; tendrils still too short are
                // skipped.
                double reach = (1.4 + 2.4 * ArtsGeometry.hash(f.seed(), i)) * k;
                if (reach < 0.05) continue;

                Vec3 end = eye.add(Math.cos(a) * reach,
                        (ArtsGeometry.hash(f.seed(), i + 7) - 0.4) * reach * 0.6,
                        Math.sin(a) * reach);
                // Each tendril is a curve through the head, a point 0.35 above the midpoint and
                // the end, so it arches upwards.
                List<Vec3> path = ArtsGeometry.curve(List.of(eye,
                        ArtsGeometry.lerp(eye, end, 0.5).add(0, 0.35, 0), end), 10);

                if (pass == 2)
                    ArtsGeometry.ribbon(v, m, path, t -> 0.030, t -> 0.7 * alpha * (1 - 0.5 * t),
                            DARK, 0, 1);
                else
                    ArtsGeometry.ribbon(v, m, path, t -> 0.018, t -> 0.9 * alpha * (1 - 0.3 * t),
                            CRIMSON, f.now * 0.2, 2);
            }
            if (pass == 14) {
                ArtsGeometry.ring(v, m, eye.add(0, 0.15, 0), up, 0.75 * k, 0.03, 40,
                        CRIMSON, 0.7 * alpha, f.now * 0.05, 12);
                for (int h = 0; h < 2; h++) {
                    // Two hands turn at 0.35 and 0.06 radians per time unit; the slow one is 60%
                    // as long.
                    double a = f.now * (h == 0 ? 0.35 : 0.06);
                    Vec3 tip = eye.add(Math.cos(a) * 0.7 * k * (h == 0 ? 1 : 0.6), 0.15,
                            Math.sin(a) * 0.7 * k * (h == 0 ? 1 : 0.6));
                    ArtsGeometry.ribbon(v, m, List.of(eye.add(0, 0.15, 0), tip), t -> 0.020,
                            t -> 0.85 * alpha, HOT, 0, 1);
                }
            }
        }
    }
}
