/*
 * Draws the client-side visuals of a stampede art and runs its particle, sound, pose and shake
 * side effects, with each cast's part number choosing what is shown: horn blast, driven beast,
 * ground mark, drive aim, follower, trample, rally or crash. passes reports which render passes a
 * cast needs, and draw sends each pass to the drawing method for the cast's part. frame runs
 * per-frame bookkeeping: picking which cast draws an owner's horn, easing the drive aim, holding
 * poses and firing one-shot effects. tick runs once-per-game-tick work: it clears every cache when
 * the level changes, refills a shared block-particle budget and samples beast motion into
 * StampedeTracks, which the beast drawing then reads. Scratch lists, the head array and the rw/ra
 * fields are shared by all casts, so each is refilled just before it is read.
 */
package dev.arcana.magic.arts.client.intermediate;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsPoses;
import dev.arcana.magic.arts.client.ArtsShake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The client look for the stampede art: the horn, the beasts it drives, the
 * ground marks, the drive aim and the trample and crash impacts.
 */
public final class StampedeLook implements ArtsLook {
    /**
     * Effect and clip ids given to ArtsPhoton and ArtsPoses. The trample and the crash both use
     * HIT_FX and differ only in scale and shake.
     */
    static final String DUST_FX = "arcana:a40_stampede_dust";
    static final String BLAST_FX = "arcana:a40_stampede_blast";
    static final String HIT_FX = "arcana:a40_stampede_trample";
    static final String DRIVE_CLIP = "arcana:a40_stampede_drive";

    /**
     * Packed RGB colours used for the wind ribbons (WIND for the bright layer, WIND_BODY shaded
     * for the body layer), for impact dust, for the dirt and snow dust chosen by dustColor, and
     * for the hoof crescents in the trample.
     */
    private static final int WIND = 0xB8FFB0;
    private static final int WIND_BODY = 0xD8F0D0;
    private static final int DUST = 0xA88C68;
    private static final int DIRT = 0x8C6C4C;
    private static final int SNOW = 0xE8EEF2;
    private static final int HOOF = 0x2A1B0E;

    /**
     * Block particles allowed per game tick, shared by every cast of this look. tick refills it
     * when the game time changes. A mark sparkle costs 1, a hoofbeat costs 2 and a turf burst
     * costs up to its count; for example, a crash turf of 14 leaves 14 for the rest of that tick.
     */
    private static final int GRIT_BUDGET = 28;

    /**
     * Camera distances for beasts: beyond FAR no puffs or prints are drawn, and beyond MID puffs
     * are drawn coarse. CROWD is both the beast count above which each beast keeps only
     * CROWD_PUFFS puffs and the normal puff limit.
     */
    private static final double FAR = 48.0;
    private static final double MID = 24.0;
    private static final int CROWD = 10;
    private static final int CROWD_PUFFS = 6;

    /** Largest radius a dust puff grows to. */
    private static final double PUFF_TOP = 1.15;
    /** Speeds, blocks/tick, at which a beast's dust trail starts and stops. */
    private static final double DUST_ON = 0.22;
    /**
     * DUST_OFF is below DUST_ON, so a beast moving at 0.19 keeps whatever trail state it already
     * had and the trail does not flicker on and off near one threshold.
     */
    private static final double DUST_OFF = 0.16;
    /** Ticks between drive calls. */
    private static final int CALL_EVERY = 46;

    /**
     * One slot per owner, shared by all of that owner's casts: effect is the cast chosen to draw
     * the horn and show is its visibility. Because at starts as NaN, the first pick always
     * overwrites the slot.
     */
    private static final class Horn {
        UUID effect;
        double show = -1;
        /** The frame time this slot was last picked, NaN before its first pick. */
        double at = Double.NaN;
    }

    /** The eased aim of a drive cast, its mode and how far its strip has flowed. */
    private static final class Steer {
        /**
         * aim and centre are eased copies of the cast's first two points, seen is the frame time
         * of the last step, and flow is the strip's scroll offset. modeAt starts far in the past
         * so the cross-fade in drive is already complete before any mode change, and mode and prev
         * stay -1 until the first sighting.
         */
        Vec3 aim;
        Vec3 centre;
        double seen;
        /** When the current mode took over, and the mode before it. */
        double modeAt = -1e9;
        double flow;
        int mode = -1;
        int prev = -1;
    }

    /**
     * Per-cast motion history: filled by hoofbeats during ticks and read by the beast drawing
     * methods. It is cleared on level change and swept every new game tick.
     */
    private final StampedeTracks tracks = new StampedeTracks();
    /**
     * Reused buffers. hornAt fills spine, and callers take its last point as the bell, so hornAt
     * has to run before any spine.get. cut goes to the horn drawer, scratch to thread drawing, and
     * path is rebuilt from scratch by streaks, wind and mantle on every call.
     */
    private final List<Vec3> spine = new ArrayList<>(16);
    private final List<Vec3> cut = new ArrayList<>(16);
    private final List<Vec3> scratch = new ArrayList<>(16);
    private final List<Vec3> path = new ArrayList<>(12);
    /**
     * Filled by StampedeTracks.face: the first three entries are the head's world position and the
     * fourth is a yaw that is fed straight into sin and cos, while recorded track yaws are
     * converted from degrees first.
     */
    private final double[] head = new double[4];
    /**
     * horns and poses are keyed by owner, steers by cast id. All three are cleared on level
     * change, and steers and horns are also pruned every 40 game ticks.
     */
    private final Map<UUID, Horn> horns = new HashMap<>();
    private final Map<UUID, Steer> steers = new HashMap<>();
    /** Owner to the pose slot id derived from it. */
    private final Map<UUID, UUID> poses = new HashMap<>();

    /**
     * ticked is the game time whose once-per-tick work is done, and shaken is the game time of the
     * last proximity shake. Long.MIN_VALUE makes the first tick count as new, and adding 3 to it
     * in hoofbeats cannot overflow.
     */
    private long ticked = Long.MIN_VALUE;
    private long shaken = Long.MIN_VALUE;
    private int grit;
    private int levelKey;

    /** Beast casts counted in the current frame; above CROWD each keeps fewer puffs. */
    private int beasts;
    /**
     * The frame time beasts was counted for. NaN differs from every time, so the first frame
     * always resets the count.
     */
    private double frameNow = Double.NaN;

    /** Per-frame radius and brightness, written before tubes and ribbons are built. */
    private double rw;
    /**
     * The shape lambdas below read these fields when they run, not when they are created, so each
     * caller sets rw and ra immediately before its ribbon or tube call.
     */
    private double ra;

    /**
     * At q = 0 the width is rw and at q = 1 it is 0.15 * rw. The alpha starts at ra and falls to
     * zero at q = 1.
     */
    private final DoubleUnaryOperator streakWidth = q -> rw * (1 - q * 0.85);
    private final DoubleUnaryOperator streakAlpha = q -> ra * Math.pow(1 - q, 1.3);
    private final DoubleUnaryOperator windWidth = q -> rw * (1 - q * 0.75);
    /**
     * The ramp on q / 0.15 fades the head in and (1 - q)^1.2 fades the end out, so the wind has
     * soft ends.
     */
    private final DoubleUnaryOperator windAlpha = q -> ra
            * ArtsGeometry.smooth(q / 0.15) * Math.pow(1 - q, 1.2);
    /**
     * The sine factor rises from 0.55 at q = 0 to 1 at q = 0.35 and stays there, while (1 - q)^0.7
     * tapers the tube. For example, at q = 0.35 the radius is about 0.74 * rw.
     */
    private final DoubleUnaryOperator mantleRadius = q -> rw
            * (0.55 + 0.45 * Math.sin(Math.min(1, q / 0.35) * Math.PI / 2))
            * Math.pow(1 - q, 0.7);
    private final DoubleUnaryOperator mantleAlpha = q -> ra
            * ArtsGeometry.smooth(q / 0.12) * Math.pow(1 - q, 1.2);

    @Override
    public int passes(ArtsFrame f) {
        // Each mask lists the pass numbers its drawing method branches on; for example, part 1
        // includes 22 because beast draws the mantle's second layer there. Parts outside 0 to 7
        // request no passes.
        if (f.charging()) return ArtsGeometry.mask(11, 2, 14);
        return switch (f.part()) {
            case 0 -> ArtsGeometry.mask(11, 0, 2, 14, 13);

            case 1 -> ArtsGeometry.mask(0, 2, 14, 13, 22);

            case 2 -> ArtsGeometry.mask(9, 15, 14, 13);

            case 3 -> ArtsGeometry.mask(11, 2, 14, 9, 15, 13);

            case 4 -> ArtsGeometry.mask(2, 14, 13);

            case 5 -> ArtsGeometry.mask(0, 2, 14, 13);

            case 6 -> ArtsGeometry.mask(2, 14, 13);

            case 7 -> ArtsGeometry.mask(0, 9, 15, 14, 13);

            default -> 0;
        };
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // While charging, every cast draws only the growing horn, whatever its part number.
        if (f.charging()) { chargeHorn(pass, v, m, f); return; }
        switch (f.part()) {
            case 0 -> horn(pass, v, m, f);
            case 1 -> beast(pass, v, m, f);
            case 2 -> mark(pass, v, m, f);
            case 3 -> drive(pass, v, m, f);
            case 4 -> follow(pass, v, m, f);
            case 5 -> trample(pass, v, m, f);
            case 6 -> rally(pass, v, m, f);
            case 7 -> crash(pass, v, m, f);
            default -> { }
        }
    }

    @Override
    public int fade() { return 30; }

    /**
     * Compares the owner with the camera entity by reference, so it is true only when the owner is
     * the entity being viewed from, in first person.
     */
    private static boolean ownFirst(ArtsFrame f) {
        Minecraft mc = Minecraft.getInstance();
        return f.owner != null && f.owner == mc.getCameraEntity()
                && mc.options.getCameraType().isFirstPerson();
    }

    /**
     * Builds the horn's spine for this frame and returns its length; {@code lift}
     * tilts the bell upward.
     */
    private double hornAt(ArtsFrame f, double lift) {
        // Both branches give a camera-relative eye: with an owner, the eye position minus the
        // camera; without one, f.origin raised slightly, which elsewhere is turned into world
        // coordinates with f.world.
        Entity o = f.owner;
        Vec3 eye;
        Vec3 look;
        if (o != null) {
            eye = o.getEyePosition(f.partial).subtract(f.camera);
            look = o.getViewVector(f.partial);
        } else {
            eye = f.origin.add(0, 0.14, 0);
            look = f.e.vector();
        }
        // Falls back to +Z for a zero look vector, and to +X for the right axis when the view is
        // parallel to StampedeForms.UP and the cross product vanishes.
        Vec3 fv = look.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : look.normalize();
        Vec3 right = fv.cross(StampedeForms.UP);
        right = right.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : right.normalize();
        // In first person the horn is short (span 0.4) and its mouth sits 0.30 forward, 0.22 right
        // and 0.32 below the eye, aimed partly to the right and down, with lift added upward.
        if (ownFirst(f)) {
            // First person: a short horn held low and to the right of the view.
            Vec3 up = right.cross(fv).normalize();
            final double span = 0.4;
            Vec3 mouth = eye.add(fv.scale(0.30))
                    .add(right.scale(0.22))
                    .subtract(up.scale(0.32));
            StampedeForms.hornSpine(spine, mouth,
                    fv.add(right.scale(0.30)).subtract(up.scale(0.10))
                            .add(0, lift, 0).normalize(),
                    span, 12);
            return span;
        }
        final double span = 1.0;
        // In third person the mouth sits 0.26 ahead and 0.13 below the eye, and the horn points
        // forward tilted up by 0.30 plus lift before normalising.
        Vec3 mouth = eye.add(fv.scale(0.26)).add(0, -0.13, 0);
        StampedeForms.hornSpine(spine, mouth, fv.add(0, 0.30 + lift, 0).normalize(), span, 12);
        return span;
    }

    /** Strength of the current drive call's blow, 0 between calls. */
    private static double driveBlow(ArtsFrame f) {
        // For example, at age 100 the call index is floor(100 / 46) = 2. If the hash is 0.5, that
        // call starts at 92 + 3 = 95, so local is 5 and the envelope is read inside its 20-tick
        // window. Ages before a call's jittered start, or 20 or more past it, return 0.
        long call = (long) Math.floor(f.age / CALL_EVERY);
        double local = f.age - (call * CALL_EVERY
                + 6.0 * ArtsGeometry.hash(f.seed(), (int) call));
        return local >= 0 && local < 20
                ? ArtsGeometry.envelope(local, 20, 2, 10) : 0;
    }

    /** How visible the owner's horn is for this cast this frame. */
    private static double hornShow(ArtsFrame f) {
        // While charging, the horn fades in from age 3. In part 0 the second factor is built from
        // 44 - age, so the horn leaves as age nears 44. In part 3 the first-person horn is dimmed
        // to 45% between calls and brightens with the blow.
        if (f.charging()) return ArtsGeometry.smooth((f.age - 3) / 5.0) * f.presence;
        return switch (f.part()) {
            case 0 -> ArtsGeometry.smooth((f.age + 3) / 4.0)
                    * ArtsGeometry.smooth((44 - f.age) / 12.0) * f.presence;
            case 3 -> {
                double s = f.presence * ArtsGeometry.smooth(f.age / 5.0);
                yield ownFirst(f) ? s * (0.45 + 0.4 * driveBlow(f)) : s;
            }
            default -> 0;
        };
    }

    /**
     * Picks, per owner and frame, the cast whose horn is most visible; only that
     * cast draws the horn.
     */
    private void pickHorn(ArtsFrame f) {
        // A new frame time always resets the slot to this cast. Within the same frame a strictly
        // larger show takes over, so on a tie the first cast keeps it. drawsHorn gives a settled
        // answer only after every cast of the owner has run this for the current frame time.
        Horn h = horns.computeIfAbsent(f.e.owner(), k -> new Horn());
        double show = hornShow(f);
        if (h.at != f.now || show > h.show) {
            h.at = f.now;
            h.show = show;
            h.effect = f.e.id();
        }
    }

    private boolean drawsHorn(ArtsFrame f) {
        Horn h = horns.get(f.e.owner());
        // Requiring at to equal the current frame time keeps a slot left from an earlier frame
        // from letting its cast draw.
        return h != null && h.at == f.now && f.e.id().equals(h.effect);
    }

    /** A pose slot id derived from the owner, the same for all of its casts. */
    private UUID pose(UUID owner) {
        // XORs both halves of the owner's id with fixed values, giving every cast of one owner the
        // same slot id, distinct from the owner's own id. The cache returns the same UUID object
        // on each call.
        return poses.computeIfAbsent(owner, k -> new UUID(
                k.getMostSignificantBits() ^ 0x5374616D70656465L,
                k.getLeastSignificantBits() ^ 0x486F726E486F726EL));
    }

    /** The horn growing in while the art is charged. */
    private void chargeHorn(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Only the horn's passes draw here. A hang of 0 gives no upward lift, and the two growth
        // factors ease in from ages 3 and 6.
        if (pass != 11 && pass != 14 && pass != 2 && pass != 13)
            return;
        if (!drawsHorn(f)) return;
        double show = hornShow(f);
        if (show <= 0.004) return;
        final double hang = 0;
        double length = hornAt(f, hang);
        StampedeForms.horn(pass, v, m, f.rotation, spine, cut, length, show, hang, f.age,
                ArtsGeometry.easeOut((f.age - 3) / 9.0), ArtsGeometry.smooth((f.age - 6) / 8.0));
    }

    private void horn(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double age = f.age;
        double p = f.presence;
        int seed = f.seed();
        final double span = 1;
        // The blow rises and falls over 32 ticks and lifts the bell by up to 0.06 through hornAt.
        double blow = ArtsGeometry.envelope(age, 32, 3, 12);
        double length = hornAt(f, 0.06 * blow);
        // Only the cast picked for this owner draws the horn itself.
        if ((pass == 11 || pass == 14 || pass == 2 || pass == 13)
                && drawsHorn(f))
            StampedeForms.horn(pass, v, m, f.rotation, spine, cut,
                    length, hornShow(f), blow, age, 1, 0);

        // hornAt above has just refilled spine for this cast, even when another cast draws the
        // horn, so the rings and threads below start from this cast's own bell.
        Vec3 bell = spine.get(spine.size() - 1);
        Vec3 call = f.e.vector().lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : f.e.vector().normalize();

        // Four sound rings leave the bell along the cast's vector. Ring k starts at 3 + 3.4k plus
        // up to 1.5 ticks of jitter, lives 16 ticks and moves 0.55 * (1 + 0.18k) per tick. For
        // example, ring 1 with zero jitter starts at age 6.4; at age 14.4 it is 5.19 blocks out
        // with alpha about 0.35 of presence.
        if (pass == 14 || pass == 2) {
            for (int k = 0; k < 4; k++) {
                double a = age - (3 + k * 3.4 + ArtsGeometry.hash(seed, 10 + k) * 1.5);
                if (a < 0 || a > 16) continue;
                double q = a / 16.0;
                double al = Math.pow(1 - q, 1.5) * p;
                Vec3 at = bell.add(call.scale(a * 0.55 * (1 + 0.18 * k)));
                double r = StampedeForms.hornRadius(span, length) + a * 0.15;
                if (pass == 14)
                    StampedeForms.soundRing(v, m, at, call, r,
                            0.20 * (1 - q) + 0.04, 0x7DFF62, 0.8 * al, seed + k);
                else
                    StampedeForms.soundRing(v, m, at, call, r,
                            0.32 * (1 - q) + 0.06, 0x1C5A22, 0.32 * al, seed + k);
            }
        }

        // The ground band grows to reach + 0.6 and is drawn only while age ≤ 19.2. Its segment
        // count is three per block of radius, held between 24 and 96, so r = 10 gives 30.
        double reach = f.e.radius();
        if (reach > 0 && (pass == 14 || pass == 0)) {
            double t = age / 16.0;
            if (t <= 1.2) {
                double r = reach * ArtsGeometry.easeOut(t) + 0.6;
                double al = (1 - ArtsGeometry.smooth((age - 5) / 13.0)) * p;
                Vec3 feet = f.world(f.caster);
                int segments = (int) Math.clamp(r * 3, 24, 96);
                if (pass == 14)
                    StampedeForms.groundBand(v, m, f.camera, feet, r,
                            0.75 * (1 - 0.65 * ArtsGeometry.easeOut(t)) + 0.1,
                            segments, 0x7DFF62, 0.6 * al, -age * 0.1, seed, 0.45);
                else
                    StampedeForms.groundBand(v, m, f.camera, feet, r,
                            0.95 * (1 - 0.6 * ArtsGeometry.easeOut(t)) + 0.15,
                            segments, ArtsGeometry.shade(0x74885A, feet),
                            0.34 * al, age * 0.03, seed + 1, 0.5);
            }
        }

        if (pass == 14 || pass == 2 || pass == 13) {
            // One thread runs to each point after the first. A point d blocks away is reached at
            // age 3 + 0.42d (7.2 for d = 10). The head eases out from age 2 until then, the tail
            // trails half a unit behind, and everything fades over the 8 ticks after arrival. Pass
            // 13 adds a glow at the point once the thread has arrived.
            List<Vec3> points = f.e.points();
            for (int i = 1; i < points.size(); i++) {
                if (age < 2) break;
                Vec3 to = points.get(i).subtract(f.camera);
                double d = to.distanceTo(bell);
                double arrive = 3 + d * 0.42;
                double fade = 1 - ArtsGeometry.smooth((age - arrive) / 8.0);
                if (fade <= 0) continue;
                double lead = ArtsGeometry.easeOut((age - 2) / Math.max(0.5, arrive - 2));
                double tail = Math.max(0, lead - 0.5);
                double lift = 1 + d * 0.22;
                double aside = (ArtsGeometry.hash(seed, 40 + i) - 0.5) * d * 0.3;
                if (pass == 14)
                    StampedeForms.thread(v, m, scratch, bell, to, lift, aside, tail, lead,
                            0.07, 0x7DFF62, 0.9 * fade * p);
                else if (pass == 2)
                    StampedeForms.thread(v, m, scratch, bell, to, lift, aside, tail, lead,
                            0.13, 0x1C5A22, 0.30 * fade * p);
                else if (age >= arrive)
                    ArtsGeometry.glow(v, m, f.rotation, to, 0.75, 0x7DFF62,
                            Math.pow(1 - Math.min(1, (age - arrive) / 8.0), 2) * 0.85 * p);
            }
        }
    }

    /**
     * A driven beast: the call thread, eyes, streaks, wind, mantle, hoofprints
     * and dust, all drawn from its recorded track.
     */
    private void beast(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // The vector's z holds the arrival time of the call. When it is positive, the call thread
        // and flash are drawn until 8 ticks after arrival.
        double p = f.presence;
        double age = f.age;
        double arrive = f.e.vector().z;
        if (p <= 0.004) return;
        if (arrive > 0 && age < arrive + 8
                && (pass == 14 || pass == 2 || pass == 13))
            call(pass, v, m, f, arrive);

        // Streaks, wind, mantle and ground marks all need at least two recorded samples.
        StampedeTracks.Track t = tracks.get(f.e.id());
        if (t == null || t.count < 2) return;
        boolean far = f.distance > FAR;
        boolean coarse = f.distance > MID;
        // In a crowd every beast keeps fewer puffs.
        int keep = beasts > CROWD ? CROWD_PUFFS : CROWD;

        // The gait comes from the vector's x. Gait 4 dims the eyes to 0.55 and the mantle to 0.45
        // and drops the 0.4 streak floor; gait 1 uses 0.8 and 0.7. run maps speeds from 0.08 to
        // 0.32 onto the smooth curve, so with run at 0 and any gait but 4 the streak strength is
        // 0.61 times the eye strength.
        if (f.target instanceof LivingEntity le) {
            int gait = (int) Math.round(f.e.vector().x);
            double ignite = arrive > 0
                    ? ArtsGeometry.smooth((age - arrive) / 3.0) : 1;
            // Fades out over the first five ticks of death.
            double alive = 1 - ArtsGeometry.smooth(
                    (le.deathTime + (le.deathTime > 0 ? f.partial : 0f)) / 5.0);
            double spirit = p * ignite * alive;
            double eyes = (gait == 4 ? 0.55
                    : gait == 1 ? 0.8 : 1.0) * spirit;
            double run = ArtsGeometry.smooth((t.speed - 0.08) / 0.24);
            double streak = eyes * (0.35 + 0.65 * Math.max(run,
                    gait == 4 ? 0 : 0.4));
            double mantle = spirit * run * (gait == 4 ? 0.45
                    : gait == 1 ? 0.7 : 1.0);

            // Pass 0 holds the mantle's first layer and the ground dust, pass 2 the dark layers,
            // pass 13 the eye lights, pass 14 the bright streaks, wind and prints, and pass 22 the
            // mantle's second layer.
            switch (pass) {
                case 0 -> {
                    mantle(pass, v, m, f, le, t, mantle);
                    if (!far) { puffs(v, m, f, t, p, coarse, keep); prints(v, m, f, t, p, true); }
                }
                case 2 -> {
                    eyes(pass, v, m, f, le, eyes);
                    streaks(v, m, f, le, t, streak, true);
                    if (run > 0.05) wind(v, m, f, le, t, run * spirit, true);
                }
                case 13 -> {
                    eyes(pass, v, m, f, le, eyes);
                }
                case 14 -> {
                    streaks(v, m, f, le, t, streak, false);
                    if (run > 0.05) wind(v, m, f, le, t, run * spirit, false);
                    if (!far) prints(v, m, f, t, p, false);
                }
                case 22 -> mantle(pass, v, m, f, le, t, mantle);
                default -> { }
            }
        } else {
            // Without a living target, what is already on the ground keeps being drawn.
            if (far) return;
            if (pass == 0) {
                puffs(v, m, f, t, p, coarse, keep);
                prints(v, m, f, t, p, true);
            } else if (pass == 14) {
                prints(v, m, f, t, p, false);
            }
        }
    }

    /**
     * The thread from the horn's bell to a beast's head while the call travels,
     * then a flash on the head when it arrives.
     */
    private void call(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, double arrive) {
        // Nothing is drawn before age 2 or without an owner, because the thread starts at the
        // owner's horn.
        double age = f.age;
        double p = f.presence;
        if (age < 2 || f.owner == null) return;
        double fade = 1 - ArtsGeometry.smooth((age - arrive) / 8.0);
        if (fade <= 0) return;

        Vec3 to;
        // A living target gets its head position from StampedeTracks.face, made camera-relative.
        // Any other target uses a point one block above the body.
        if (f.target instanceof LivingEntity le) {
            StampedeTracks.face(le, f.partial, head);
            to = new Vec3(head[0] - f.camera.x, head[1] - f.camera.y, head[2] - f.camera.z);
        } else {
            to = f.body.add(0, 1, 0);
        }

        if (pass == 13) {
            // The head lights only once the call has arrived.
            if (age < arrive) return;
            double q = Math.pow(1 - Math.min(1, (age - arrive) / 8.0), 2);
            ArtsGeometry.glow(v, m, f.rotation, to, 0.80, 0x7DFF62, 0.85 * q * p);
            ArtsGeometry.glow(v, m, f.rotation, to, 0.35, 0xE6FFD4, 0.60 * q * p);
            return;
        }

        // Rebuilds spine with the same blow as horn so the bell matches, since another cast may
        // have refilled the shared spine in between.
        hornAt(f, 0.06 * ArtsGeometry.envelope(age, 32, 3, 12));
        Vec3 bell = spine.get(spine.size() - 1);
        double d = to.distanceTo(bell);
        double lead = ArtsGeometry.easeOut((age - 2) / Math.max(0.5, arrive - 2));
        double tail = Math.max(0, lead - 0.5);
        double lift = 1 + d * 0.22;
        double aside = (ArtsGeometry.hash(f.seed(), 40) - 0.5) * d * 0.3;
        if (pass == 14)
            StampedeForms.thread(v, m, scratch, bell, to, lift, aside, tail, lead,
                    0.07, 0x7DFF62, 0.9 * fade * p);
        else
            StampedeForms.thread(v, m, scratch, bell, to, lift, aside, tail, lead,
                    0.13, 0x1C5A22, 0.30 * fade * p);
    }

    /** Two glowing eye slits per beast, laid along the face's own axis. */
    private void eyes(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, LivingEntity le, double alpha) {
        // The facing vector is (-sin yaw, cos yaw) and right is (-cos yaw, -sin yaw). Lateral
        // faces lay each slit along the facing and push it out sideways; other faces lay it across
        // the face and push it forward.
        if (alpha <= 0.004) return;
        StampedeTracks.face(le, f.partial, head);
        StampedeTracks.Face face = StampedeTracks.face(le.getType());
        double k = StampedeTracks.scale(le);
        double yaw = head[3];
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);   // facing
        double rx = -Math.cos(yaw), rz = -Math.sin(yaw);  // right
        double len = 0.40 * face.half() * k;
        double width = 0.45 * len;
        // Glow size follows the face size, clamped.
        double size = Math.clamp(k * face.half() / 0.17, 0.5, 1.4);
        Vec3 cam = f.camera;

        for (int side = -1; side <= 1; side += 2) {
            double x = StampedeTracks.eyeX(head[0], yaw, side, face, k);
            double z = StampedeTracks.eyeZ(head[2], yaw, side, face, k);
            Vec3 eye = new Vec3(x - cam.x, head[1] - cam.y, z - cam.z);
            Vec3 axis = face.lateral() ? new Vec3(fx, 0, fz) : new Vec3(rx, 0, rz);
            Vec3 out = face.lateral() ? new Vec3(rx * side, 0, rz * side) : new Vec3(fx, 0, fz);
            double near = StampedeForms.near(eye);
            double flicker = 0.85 + 0.15 * ArtsGeometry.noise(f.now * 0.3, f.seed() + side);

            // Pass 2 draws a wider, longer dark backing set 0.012 behind the eye. Pass 13, the
            // only other pass that calls here, draws the bright slit and two glows.
            if (pass == 2) {
                Vec3 back = eye.subtract(out.scale(0.012));
                ArtsGeometry.spindle(v, m, back.subtract(axis.scale(len * 1.35)),
                        back.add(axis.scale(len * 1.35)), width * 1.7, 0.5, 4, 0,
                        0x081A0A, 0.62 * alpha * near);
            } else {
                ArtsGeometry.spindle(v, m, eye.subtract(axis.scale(len)),
                        eye.add(axis.scale(len)), width, 0.5, 4, 0,
                        0xE6FFD4, alpha * flicker * near);
                double dist = eye.length();
                // Pull the glow slightly toward the camera so the head does not hide it.
                Vec3 lit = dist > 0.2 ? eye.scale((dist - 0.1) / dist) : eye;
                ArtsGeometry.glow(v, m, f.rotation, lit, 0.26 * size, 0x7DFF62, 0.65 * alpha * flicker);
                ArtsGeometry.glow(v, m, f.rotation, lit, 0.55 * size, 0x3FD94A, 0.18 * alpha);
            }
        }
    }

    /** Fading streaks trailing from each eye along the recorded head path. */
    private void streaks(VertexConsumer v, Matrix4f m, ArtsFrame f, LivingEntity le,
            StampedeTracks.Track t, double alpha, boolean body) {
        // The path starts at the current eye and adds up to seven recorded head samples, stopping
        // at the first missing one. Recorded yaws are in degrees and are converted before use.
        if (alpha <= 0.01) return;
        StampedeTracks.face(le, f.partial, head);
        Vec3 cam = f.camera;
        StampedeTracks.Face face = t.face;
        double k = t.k;
        double size = Math.clamp(k * face.half() / 0.17, 0.5, 1.4);

        for (int side = -1; side <= 1; side += 2) {
            path.clear();
            path.add(new Vec3(
                    StampedeTracks.eyeX(head[0], head[3], side, face, k) - cam.x,
                    head[1] - cam.y,
                    StampedeTracks.eyeZ(head[2], head[3], side, face, k) - cam.z));
            for (int back = 1; back < 8; back++) {
                int i = t.at(back);
                if (i < 0) break;
                double yaw = Math.toRadians(t.hyaw[i]);
                path.add(new Vec3(
                        StampedeTracks.eyeX(t.hx[i], yaw, side, face, k) - cam.x,
                        t.hy[i] - cam.y,
                        StampedeTracks.eyeZ(t.hz[i], yaw, side, face, k) - cam.z));
            }
            if (path.size() < 2) continue;
            // The body layer is 1.6 times wider and fainter than the bright layer. rw and ra are
            // set just before ribbon reads them through the shape lambdas.
            if (body) {
                rw = 0.045 * size * 1.6;
                ra = alpha * 0.30;
                ArtsGeometry.ribbon(v, m, path, streakWidth, streakAlpha, 0x1C5A22, 0, 1);
            } else {
                rw = 0.045 * size;
                ra = alpha * 0.85;
                ArtsGeometry.ribbon(v, m, path, streakWidth, streakAlpha, 0x7DFF62, 0, 1);
            }
        }
    }

    /** Two wind ribbons streaming back from the beast's flanks along its recorded path. */
    private void wind(VertexConsumer v, Matrix4f m, ArtsFrame f, LivingEntity le,
            StampedeTracks.Track t, double alpha, boolean body) {
        // Each flank gets a ribbon with its own hashed phase and height, between 0.38 and 0.58 of
        // the body height.
        if (alpha <= 0.01) return;
        Vec3 cam = f.camera;
        double w = le.getBbWidth(), h = le.getBbHeight();
        int seed = f.seed();
        // The body layer is shaded by the light at the beast's middle.
        int pale = body
                ? ArtsGeometry.shade(WIND_BODY, f.world(f.body).add(0, h * 0.5, 0))
                : WIND;

        for (int side = -1; side <= 1; side += 2) {
            double phase = ArtsGeometry.hash(seed, side + 5) * Math.PI * 2;
            double lift = 0.38 + 0.20 * ArtsGeometry.hash(seed, side + 9);
            path.clear();
            // The first point follows the current body facing; the rest follow the recorded path.
            double yaw0 = Math.toRadians(le.yBodyRot);
            Vec3 feet = f.body;
            path.add(feet.add(-Math.sin(yaw0) * w * 0.45 - Math.cos(yaw0) * side * w * 0.5,
                    h * (lift + 0.05),
                    Math.cos(yaw0) * w * 0.45 - Math.sin(yaw0) * side * w * 0.5));
            for (int back = 1; back < 9; back++) {
                int i = t.at(back);
                if (i < 0) break;
                double yaw = Math.toRadians(t.byaw[i]);
                double wave = 0.10 * Math.sin(back * 0.8 + f.now * 0.35 + phase);
                double out = w * 0.55 + 0.05 * back;
                path.add(new Vec3(
                        t.fx[i] - Math.cos(yaw) * side * out - cam.x,
                        t.fy[i] + h * lift + wave - cam.y,
                        t.fz[i] - Math.sin(yaw) * side * out - cam.z));
            }
            if (path.size() < 3) continue;
            if (body) { rw = 0.13; ra = alpha * 0.25; }
            else { rw = 0.10; ra = alpha * 0.42; }
            ArtsGeometry.ribbon(v, m, path, windWidth, windAlpha, pale, -f.now * 0.06, 1.5);
        }
    }

    /**
     * A tube of light trailing the running beast's body, faded out when the
     * camera comes close to it.
     */
    private void mantle(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f,
            LivingEntity le, StampedeTracks.Track t, double alpha) {
        // The tube runs from 0.55 of body height at the current body back through recorded body
        // samples.
        if (alpha <= 0.01) return;
        double h = le.getBbHeight() * 0.55;
        double w = le.getBbWidth();
        Vec3 cam = f.camera;
        path.clear();
        Vec3 last = f.body.add(0, h, 0);
        path.add(last);
        // Closest distance of any path point to the camera.
        double nearest = last.length();
        // Up to seven points, skipping samples too close to the previous one.
        for (int back = 1; back < 10 && path.size() < 7; back++) {
            int i = t.at(back);
            if (i < 0) break;
            Vec3 q = new Vec3(t.fx[i] - cam.x, t.fy[i] + h - cam.y, t.fz[i] - cam.z);
            if (q.distanceToSqr(last) < 0.01) continue;
            path.add(q);
            nearest = Math.min(nearest, q.length());
            last = q;
        }
        if (path.size() < 3) return;
        rw = 0.42 * w;
        // Fade the tube out as the camera nears its surface.
        double near = Math.clamp((nearest - rw - 0.5) / 1.5, 0, 1);
        if (near <= 0.01) return;
        if (pass == 0) {
            ra = alpha * 0.30 * near;
            ArtsGeometry.tube(v, m, path, 7, mantleRadius, mantleAlpha,
                    0x1C5A22, -f.now * 0.10, 1.2);
        } else {
            ra = alpha * 0.40 * near;
            ArtsGeometry.tube(v, m, path, 7, mantleRadius, mantleAlpha,
                    0x7DFF62, -f.now * 0.12, 1.5);
        }
    }

    /** Expanding rings where hooves struck, sized by the stride. */
    private void prints(VertexConsumer v, Matrix4f m, ArtsFrame f,
            StampedeTracks.Track t, double p, boolean dust) {
        // Reads up to eight print slots. A print lives 14 ticks, growing from 0.15 to the full
        // stride size while its ring thins. The dust version is 10% larger, 1.9 times wider and
        // coloured from the stored block dust shaded at the print.
        Vec3 cam = f.camera;
        for (int i = 0; i < 8 && i < t.pn; i++) {
            double a = f.now - t.pt[i];
            if (a < 0 || a > 14) continue;
            double q = a / 14.0;
            double size = t.ps[i];
            double r = (0.15 + 0.85 * ArtsGeometry.easeOut(q)) * size;
            double width = 0.22 * (1 - q) * size + 0.03;
            Vec3 c = new Vec3(t.px[i] - cam.x, t.py[i] + 0.05 - cam.y, t.pz[i] - cam.z);
            double near = StampedeForms.near(c);
            if (dust) ArtsGeometry.ring(v, m, c, StampedeForms.UP, r * 1.1, width * 1.9, 18,
                    ArtsGeometry.shade(t.pc[i], new Vec3(t.px[i], t.py[i] + 0.3, t.pz[i])),
                    0.40 * Math.pow(1 - q, 1.2) * p * near,
                    ArtsGeometry.hash(t.seed, i), 2);
            else ArtsGeometry.ring(v, m, c, StampedeForms.UP, r, width, 18, 0x7DFF62,
                    0.72 * Math.pow(1 - q, 1.4) * p * near,
                    ArtsGeometry.hash(t.seed, i + 20), 2);
        }
    }

    /** Drifting dust puffs kicked up behind running beasts. */
    private void puffs(VertexConsumer v, Matrix4f m, ArtsFrame f,
            StampedeTracks.Track t, double p, boolean coarse, int keep) {
        // The puff slots form a ring of ten written at index un mod 10, so reading back from un -
        // 1 visits the newest first and crowd limits drop the oldest. For example, un = 13 reads
        // slots 2, 1, 0, 9 and so on.
        Vec3 cam = f.camera;
        int n = Math.min(keep, Math.min(t.un, 10));
        for (int j = 0; j < n; j++) {
            int i = Math.floorMod(t.un - 1 - j, 10);
            double a = f.now - t.ut[i];
            double life = t.ul[i];
            if (a < 0 || a > life) continue;
            double q = a / life;
            // Drag: the puff slows as it ages.
            double drift = a * (1 - q * 0.50);
            double x = t.ux[i] + t.uvx[i] * drift;
            double y = t.uy[i] + 0.08 + a * 0.012;
            double z = t.uz[i] + t.uvz[i] * drift;
            // The radius is capped at PUFF_TOP and grows from 35% to full over the early part of
            // its life.
            double r = Math.min(PUFF_TOP, t.ur[i] * 0.75)
                    * (0.35 + 0.65 * ArtsGeometry.easeOut(q * 1.6));
            Vec3 world = new Vec3(x, y + r * 0.1, z);
            StampedeForms.puff(v, m, world.subtract(cam), r,
                    ArtsGeometry.shade(t.uc[i], world),
                    0.50 * (1 - ArtsGeometry.smooth(q)) * ArtsGeometry.smooth(a / 3.0) * p,
                    ArtsGeometry.hash(t.seed, i + 40) + a * 0.01, coarse);
        }
    }

    private void mark(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double age = f.age;
        double p = f.presence;
        int seed = f.seed();
        // When the mark ends, flare widens the disc by up to 35% and brightens the glow. The
        // radius overshoots in over the first 12 ticks.
        double flare = f.ending ? ArtsGeometry.easeOut(f.endProgress) : 0;
        double R = f.e.radius();
        double r = R * ArtsGeometry.backOut(age / 12.0) * (1 + 0.35 * flare);
        Vec3 world = f.world(f.origin);
        double spin = age * 0.015 + ArtsGeometry.hash(seed, 1) * 6;

        switch (pass) {
            case 9 -> ArtsGeometry.groundDisc(v, m, f.camera, world,
                    r * 1.05, spin, 0x081A0A, 0.50 * p);
            case 13 -> {
                Vec3 c = f.origin.add(0, 0.30, 0);
                ArtsGeometry.glow(v, m, f.rotation, c, 1.4 * r / Math.max(0.1, R),
                        0x7DFF62, 0.30 * p * (1 + flare));
                // Seven motes each rise 2.2 blocks on a looping life fraction at their own hashed
                // rate of 0.02 to 0.04 per tick, fading in and out with sin(life * pi).
                for (int i = 0; i < 7; i++) {
                    double life = (age * (0.02 + ArtsGeometry.hash(seed, 20 + i) * 0.02)
                            + ArtsGeometry.hash(seed, 30 + i)) % 1;
                    double a = ArtsGeometry.hash(seed, 40 + i) * Math.PI * 2;
                    double rr = r * (0.2 + 0.7 * ArtsGeometry.hash(seed, 50 + i));
                    ArtsGeometry.glow(v, m, f.rotation,
                            f.origin.add(Math.cos(a) * rr, 0.1 + life * 2.2, Math.sin(a) * rr),
                            0.07 + 0.06 * ArtsGeometry.hash(seed, 60 + i), 0x7DFF62,
                            p * Math.sin(life * Math.PI) * 0.8);
                }
                if (f.ending) {
                    double flash = ArtsGeometry.envelope(f.endAge, 10, 1, 8);
                    ArtsGeometry.glow(v, m, f.rotation, c, 2.4 * R, 0x7DFF62, 0.7 * flash);
                    ArtsGeometry.glow(v, m, f.rotation, c, 1.1 * R, 0xE6FFD4, 0.5 * flash);
                }
            }
            case 14 -> {
                for (int k = 0; k < 2; k++) {
                    // Two bands half a cycle apart contract from 2.6R toward 0.9R over each
                    // 26-tick cycle, brightest at mid-cycle.
                    double phase = (age / 26.0 + k * 0.5 + ArtsGeometry.hash(seed, 3 + k) * 0.3) % 1;
                    double rr = R * (2.6 - 1.7 * ArtsGeometry.easeIn(phase));
                    StampedeForms.groundBand(v, m, f.camera, world, rr,
                            0.28 * (1 - phase) + 0.05, 48, 0x7DFF62,
                            0.5 * Math.sin(phase * Math.PI) * p, age * 0.05, seed + k, 0.4);
                }
                // On ending, a ring grows from R to 2R over 12 ticks while fading.
                if (f.ending) {
                    double q = Math.min(1, f.endAge / 12.0);
                    StampedeForms.groundRing(v, m, f.camera, world,
                            R * (1 + ArtsGeometry.easeOut(q)),
                            0.35 * (1 - q) + 0.05, 40, 0x7DFF62, 0.8 * Math.pow(1 - q, 2),
                            ArtsGeometry.hash(seed, 9));
                }
            }
            case 15 -> ArtsGeometry.groundDisc(v, m, f.camera, world,
                    r, spin, 0x7DFF62, 0.85 * p * (1 + 0.5 * flare));
            default -> { }
        }
    }

    private void crash(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double age = f.age;
        double p = f.presence;
        double R = f.e.radius();
        int seed = f.seed();
        Vec3 world = f.world(f.origin);

        switch (pass) {
            case 9 -> ArtsGeometry.groundDisc(v, m, f.camera, world,
                    R * (1 + 0.25 * ArtsGeometry.easeOut(age / 8.0)),
                    ArtsGeometry.hash(seed, 3) * 6, 0x081A0A,
                    0.50 * Math.pow(Math.max(0, 1 - age / 16.0), 1.5) * p);
            // A dust band spreads out with seven puffs placed at hashed angles and distances and
            // set on the ground found under each.
            case 0 -> {
                double q = ArtsGeometry.easeOut(age / 16.0);
                int dust = ArtsGeometry.shade(DUST, world.add(0, 0.6, 0));
                StampedeForms.groundBand(v, m, f.camera, world, 1.0 + 2.2 * R * q,
                        1.1 * (1 - 0.75 * q) + 0.15, 64, dust,
                        0.5 * (1 - ArtsGeometry.smooth(age / 26.0)) * p, age * 0.02, seed, 0.55);
                for (int k = 0; k < 7; k++) {
                    double a = ArtsGeometry.hash(seed, 10 + k) * Math.PI * 2;
                    double out = (0.4 + 0.9 * ArtsGeometry.easeOut(age / 16.0)) * R
                            * (0.6 + 0.5 * ArtsGeometry.hash(seed, 20 + k));
                    double x = world.x + Math.cos(a) * out, z = world.z + Math.sin(a) * out;
                    double y = ArtsGeometry.ground(x, world.y + 0.5, z) + 0.2
                            + 0.5 * ArtsGeometry.easeOut(age / 22.0) * ArtsGeometry.hash(seed, 30 + k);
                    double r = (0.4 + 0.7 * ArtsGeometry.easeOut(age / 12.0))
                            * (0.7 + 0.6 * ArtsGeometry.hash(seed, 40 + k));
                    StampedeForms.puff(v, m, new Vec3(x - f.camera.x, y - f.camera.y, z - f.camera.z),
                            r, dust, 0.45 * (1 - ArtsGeometry.smooth(age / 28.0)) * p,
                            ArtsGeometry.hash(seed, 50 + k), false);
                }
            }
            case 13 -> {
                Vec3 c = f.origin.add(0, 0.6, 0);
                double k = Math.pow(Math.max(0, 1 - age / 7.0), 2);
                ArtsGeometry.glow(v, m, f.rotation, c, 0.9 * R, 0xE6FFD4, 0.8 * k * p);
                ArtsGeometry.glow(v, m, f.rotation, c, 2.2 * R, 0x7DFF62,
                        0.4 * Math.max(0, 1 - age / 14.0) * p);
            }
            case 14 -> {
                double q = ArtsGeometry.easeOut(age / 11.0);
                StampedeForms.groundBand(v, m, f.camera, world, 0.6 + 2.6 * R * q,
                        0.45 * (1 - q) + 0.06, 64, 0x7DFF62,
                        0.75 * (1 - ArtsGeometry.smooth(age / 14.0)) * p, -age * 0.08, seed + 1, 0.5);
                StampedeForms.groundRing(v, m, f.camera, world, 0.5 + 1.6 * R * ArtsGeometry.easeOut(age / 8.0),
                        0.35 * (1 - ArtsGeometry.smooth(age / 10.0)) + 0.04, 48, 0xE6FFD4,
                        0.8 * (1 - ArtsGeometry.smooth(age / 10.0)) * p, ArtsGeometry.hash(seed, 2));
            }
            case 15 -> ArtsGeometry.groundDisc(v, m, f.camera, world,
                    R * (1 + 0.25 * ArtsGeometry.easeOut(age / 8.0)),
                    ArtsGeometry.hash(seed, 3) * 6, 0x7DFF62,
                    Math.pow(Math.max(0, 1 - age / 14.0), 2) * p);
            default -> { }
        }
    }

    /** Keep the eased aim for this cast, stepping it toward where the cast points now. */
    private void steer(ArtsFrame f) {
        // Runs from frame for drive casts and needs at least two points, the aim and the strip's
        // other end.
        List<Vec3> points = f.e.points();
        if (points.size() < 2) return;
        Steer s = steers.computeIfAbsent(f.e.id(), k -> new Steer());
        int mode = (int) Math.round(f.e.vector().x);
        if (s.aim == null) {
            // First sighting starts right on the cast's points.
            s.aim = points.get(0);
            s.centre = points.get(1);
            s.mode = mode;
            s.prev = mode;
        } else {
            // Frame time, clamped so a long pause does not jump the easing.
            double dt = Math.clamp(f.now - s.seen, 0, 5);
            double k = 1 - Math.pow(0.70, dt);
            s.aim = ArtsGeometry.lerp(s.aim, points.get(0), k);
            s.centre = ArtsGeometry.lerp(s.centre, points.get(1), k);
            // Remember the previous mode so the strip and ring can cross-fade.
            if (mode != s.mode) { s.prev = s.mode; s.mode = mode; s.modeAt = f.now; }
            // The strip flows at a speed set by the mode.
            s.flow += dt * (s.mode == 2 ? 0.09
                    : s.mode == 3 ? 0.06 : 0.035);
        }
        s.seen = f.now;
    }

    /** The drive: periodic horn calls, and the aim shown as a strip or a ring on the ground. */
    private void drive(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // glide is true once steer has run for this cast. Before that, the raw points and mode are
        // used with no cross-fade.
        double age = f.age;
        double p = f.presence;
        int seed = f.seed();
        List<Vec3> points = f.e.points();
        if (points.size() < 2) return;
        Steer s = steers.get(f.e.id());
        boolean glide = s != null && s.aim != null;
        Vec3 aim = glide ? s.aim : points.get(0);
        Vec3 centre = glide ? s.centre : points.get(1);
        int mode = glide ? s.mode : (int) Math.round(f.e.vector().x);
        // Cross-fade between strip and ring after a mode change.
        double shift = glide ? ArtsGeometry.smooth((f.now - s.modeAt) / 8.0) : 1;
        double circleNow = mode == 3 ? 1 : 0;
        double circleThen = glide ? (s.prev == 3 ? 1 : 0) : circleNow;
        double ringW = circleThen + (circleNow - circleThen) * shift;
        double stripW = 1 - ringW;
        // The ring radius comes from the vector's y.
        double ring = f.e.vector().y;

        // Repeats driveBlow's call timing, here to place the sound rings inside the same 20-tick
        // window.
        long call = (long) Math.floor(age / CALL_EVERY);
        double local = age - (call * CALL_EVERY
                + 6.0 * ArtsGeometry.hash(seed, (int) call));
        double blow = driveBlow(f);
        double length = hornAt(f, 0.05 * blow);

        // Only the cast picked for this owner draws the horn itself.
        if ((pass == 11 || pass == 14 || pass == 2 || pass == 13)
                && drawsHorn(f))
            StampedeForms.horn(pass, v, m, f.rotation, spine, cut,
                    length, hornShow(f), 0.25 + 0.75 * blow, age, 1, 0);

        Vec3 bell = spine.get(spine.size() - 1);
        // Three rings, 3.5 ticks apart, each live 14 ticks and travel from the bell toward the aim
        // at 0.6 per tick. Their seed changes with each call, so every call looks different.
        if ((pass == 14 || pass == 2) && local >= 0
                && local < 20) {
            Vec3 dir = aim.subtract(f.camera).subtract(bell);
            dir = dir.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            for (int k = 0; k < 3; k++) {
                double a = local - k * 3.5;
                if (a < 0 || a > 14) continue;
                double q = a / 14.0;
                Vec3 at = bell.add(dir.scale(a * 0.60));
                double r = StampedeForms.hornRadius(1, length) + a * 0.13;
                if (pass == 14)
                    StampedeForms.soundRing(v, m, at, dir, r,
                            0.16 * (1 - q) + 0.03, 0x7DFF62,
                            0.65 * Math.pow(1 - q, 1.5) * p, seed + (int) call * 3 + k);
                else
                    StampedeForms.soundRing(v, m, at, dir, r,
                            0.26 * (1 - q) + 0.05, 0x1C5A22,
                            0.25 * Math.pow(1 - q, 1.5) * p, seed + (int) call * 3 + k);
            }
        }

        // Without steering state, flow advances at 0.035 per tick, the same rate steer uses for
        // modes other than 2 and 3.
        double flow = glide ? s.flow : age * 0.035;
        switch (pass) {
            case 2 -> {
                if (stripW > 0.01)
                    StampedeForms.groundStrip(v, m, f.camera, centre, aim, 0.55, 32,
                            0x1C5A22, 0.22 * p * stripW, flow);
                if (ringW > 0.01)
                    StampedeForms.groundBand(v, m, f.camera, aim, ring + 0.15, 0.50, 64,
                            0x1C5A22, 0.22 * p * ringW, 0, seed + 1, 0.3);
            }
            case 9 -> ArtsGeometry.groundDisc(v, m, f.camera, aim, 1.25, age * 0.03,
                    0x081A0A, 0.45 * p);
            case 14 -> {
                if (stripW > 0.01)
                    StampedeForms.groundStrip(v, m, f.camera, centre, aim, 0.32, 32,
                            0x7DFF62, 0.5 * p * stripW, flow);
                if (ringW > 0.01)
                    StampedeForms.groundBand(v, m, f.camera, aim, ring, 0.35, 64,
                            0x7DFF62, 0.5 * p * ringW, -flow * 2, seed, 0.3);
            }
            case 13 -> {
                // In this arrow case, break leaves the switch, so no ring lights are drawn while
                // the strip dominates.
                if (ringW <= 0.01) break;
                for (int k = 0; k < 3; k++) {
                    double a = ArtsGeometry.hash(seed, 70 + k) * Math.PI * 2
                            + age * (0.09 + 0.04 * ArtsGeometry.hash(seed, 80 + k));
                    double x = aim.x + Math.cos(a) * ring;
                    double z = aim.z + Math.sin(a) * ring;
                    Vec3 at = new Vec3(x, ArtsGeometry.ground(x, aim.y + 1.5, z) + 0.35, z)
                            .subtract(f.camera);
                    ArtsGeometry.glow(v, m, f.rotation, at, 0.45, 0x7DFF62, 0.7 * p * ringW);
                    ArtsGeometry.glow(v, m, f.rotation, at, 0.18, 0xE6FFD4, 0.8 * p * ringW);
                }
            }
            case 15 -> {
                // Mode 2 pulses and spins the aim disc faster.
                double pulse = 0.5 + 0.5 * Math.sin(age * (mode == 2 ? 0.45 : 0.18));
                ArtsGeometry.groundDisc(v, m, f.camera, aim, 1.10 + 0.15 * pulse,
                        age * (mode == 2 ? 0.08 : 0.03), 0x7DFF62,
                        (0.55 + 0.30 * pulse) * p);
            }
            default -> { }
        }
    }

    private void follow(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double age = f.age;
        // The follower's presence fades in over its first 10 ticks.
        double p = f.presence * ArtsGeometry.smooth(age / 10.0);
        int seed = f.seed();
        Vec3 feet = f.world(f.body);
        switch (pass) {
            case 2 -> {
                StampedeForms.groundBand(v, m, f.camera, feet, 1.45, 0.20, 36, 0x1C5A22,
                        0.30 * p, 0, seed + 1, 0.5);
                pulse(pass, v, m, f, p);
            }
            case 13 -> {
                // Four motes orbit the follower at radii from 1.1 to 1.8, with even-numbered ones
                // turning the other way, and bob between 0.25 and 1.15 blocks high.
                for (int i = 0; i < 4; i++) {
                    double a = ArtsGeometry.hash(seed, 10 + i) * Math.PI * 2
                            + age * (0.025 + 0.02 * ArtsGeometry.hash(seed, 20 + i)) * (i % 2 == 0 ? 1 : -1);
                    double r = 1.1 + 0.7 * ArtsGeometry.hash(seed, 30 + i);
                    double y = 0.25 + 0.9 * (0.5 + 0.5 * Math.sin(age * 0.04 + i * 1.7));
                    ArtsGeometry.glow(v, m, f.rotation,
                            f.body.add(Math.cos(a) * r, y, Math.sin(a) * r), 0.08, 0x7DFF62, 0.55 * p);
                }
            }
            case 14 -> {
                double breath = 0.6 + 0.4 * Math.sin(age * 0.05 + ArtsGeometry.hash(seed, 1) * 6);
                StampedeForms.groundBand(v, m, f.camera, feet, 1.45, 0.12, 36, 0x7DFF62,
                        0.30 * breath * p, age * 0.02, seed, 0.5);
                pulse(pass, v, m, f, p);
            }
            default -> { }
        }
    }

    /** A pulse of light running from the cast's anchor point to the follower, once per cycle. */
    private void pulse(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, double p) {
        // The period is 100 to 140 ticks, offset by a hashed phase. q counts ticks into the cycle
        // divided by 26, so the pulse runs only in the first 26 ticks of each cycle; for example,
        // 13 ticks in gives q = 0.5.
        List<Vec3> points = f.e.points();
        if (points.isEmpty()) return;
        int seed = f.seed();
        double period = 100 + 40 * ArtsGeometry.hash(seed, 3);
        double cycle = (f.age + ArtsGeometry.hash(seed, 4) * period) / period;
        long n = (long) Math.floor(cycle);
        double q = (cycle - n) * period / 26.0;
        if (q >= 1) return;
        Vec3 from = points.get(0).subtract(f.camera).add(0, 0.3, 0);
        Vec3 to = f.body.add(0, 0.15, 0);
        double d = from.distanceTo(to);
        // Endpoints closer than 1.5 blocks get no pulse, and the sideways bend is rehashed each
        // cycle.
        if (d < 1.5) return;
        double lead = ArtsGeometry.easeOut(q);
        double tail = Math.max(0, lead - 0.35);
        double fade = (1 - ArtsGeometry.smooth((q - 0.6) / 0.4)) * p;
        double aside = (ArtsGeometry.hash(seed, (int) n + 50) - 0.5) * d * 0.25;
        if (pass == 14)
            StampedeForms.thread(v, m, scratch, from, to, 0.4 + d * 0.06, aside, tail, lead,
                    0.06, 0x7DFF62, 0.6 * fade);
        else
            StampedeForms.thread(v, m, scratch, from, to, 0.4 + d * 0.06, aside, tail, lead,
                    0.11, 0x1C5A22, 0.25 * fade);
    }

    private void rally(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double age = f.age;
        double p = f.presence * ArtsGeometry.smooth(age / 4.0);
        // since counts ticks from the rally moment stored in the vector's x. The ring starts 40%
        // larger, settles over 10 ticks and wobbles by 8%.
        double since = Math.max(0, age - f.e.vector().x);
        int seed = f.seed();
        double r = (0.9 + 0.6 * f.e.radius())
                * (1.4 - 0.4 * ArtsGeometry.easeOut(since / 10.0))
                * (1 + 0.08 * Math.sin(age * 0.35));
        Vec3 feet = f.world(f.body);
        switch (pass) {
            case 2 -> StampedeForms.groundBand(v, m, f.camera, feet, r + 0.12, 0.45, 32, 0x1C5A22,
                    0.30 * p, 0, seed + 1, 0.5);
            case 13 -> ArtsGeometry.glow(v, m, f.rotation,
                    f.body.add(0, f.targetHeight + 0.35, 0), 0.30, 0x7DFF62,
                    0.5 * p * (0.7 + 0.3 * Math.sin(age * 0.5)));
            case 14 -> {
                StampedeForms.groundBand(v, m, f.camera, feet,
                        r, 0.32, 32, 0x7DFF62, 0.55 * p, age * 0.08, seed, 0.5);
                // The thread runs from the caster at 0.92 of the owner's eye height to the target
                // at 0.8 of its height, and lasts only the first 16 ticks after the rally.
                if (since >= 16 || f.owner == null) break;
                Vec3 from = f.caster.add(0, f.owner.getEyeHeight() * 0.92, 0);
                Vec3 to = f.body.add(0, f.targetHeight * 0.8, 0);
                double lead = ArtsGeometry.easeOut(since / 6.0);
                double fade = 1 - ArtsGeometry.smooth((since - 6) / 10.0);
                StampedeForms.thread(v, m, scratch, from, to, 1.0 + from.distanceTo(to) * 0.15,
                        0, Math.max(0, lead - 0.6), lead, 0.06, 0x7DFF62, 0.8 * fade * p);
            }
            default -> { }
        }
    }

    /** The trample impact: dust, hoof crescents, a flash and a shock ring. */
    private void trample(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double age = f.age;
        double p = f.presence;
        int seed = f.seed();
        double R = f.e.radius();
        Vec3 at = f.origin;
        Vec3 world = f.world(at);
        // A zero vector falls back to +Z. gy is the ground height under the impact, reused for
        // each print and puff.
        Vec3 dir = f.e.vector().lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : f.e.vector().normalize();
        double gy = ArtsGeometry.ground(world.x, world.y + 0.5, world.z);

        switch (pass) {
            case 2 -> {
                hooves(v, m, at, dir, R, age, 0x1C5A22, 0.35 * p, 1.5);
                double fade = ArtsGeometry.smooth(age / 2.0)
                        * (1 - ArtsGeometry.smooth((age - 4) / 36.0));
                Vec3 side = new Vec3(-dir.z, 0, dir.x);
                // Two hoof prints sit either side of the impact, 0.22R out sideways, at 0.10 and
                // 0.40 along dir. They fade in over 2 ticks and out over 36 ticks after age 4.
                for (int s = -1; s <= 1; s += 2) {
                    double x = world.x + dir.x * (0.25 + 0.15 * s) + side.x * s * 0.22 * R;
                    double z = world.z + dir.z * (0.25 + 0.15 * s) + side.z * s * 0.22 * R;
                    Vec3 c = new Vec3(x - f.camera.x, ArtsGeometry.ground(x, gy + 0.5, z) + 0.03 - f.camera.y,
                            z - f.camera.z);
                    ArtsGeometry.crescent(v, m, c, dir, side, 0.16 * R, 0.09 * R,
                            2.6, 10, HOOF, 0.6 * fade * p * StampedeForms.near(c), 0.01);
                }
            }
            case 14 -> {
                StampedeForms.groundRing(v, m, f.camera, world,
                        0.3 + 1.8 * R * ArtsGeometry.easeOut(age / 10.0),
                        0.30 * (1 - ArtsGeometry.smooth(age / 12.0)) + 0.03, 28, 0x7DFF62,
                        0.85 * (1 - ArtsGeometry.smooth(age / 12.0)) * p, ArtsGeometry.hash(seed, 1));
                hooves(v, m, at, dir, R, age, 0x7DFF62, 0.9 * p, 1.0);
            }
            case 0 -> {
                double q = ArtsGeometry.easeOut(age / 12.0);
                int dust = ArtsGeometry.shade(DUST, world.add(0, 0.5, 0));
                StampedeForms.groundBand(v, m, f.camera, world, 0.4 + 2.2 * R * q,
                        0.6 * (1 - 0.7 * q) + 0.1, 32, dust,
                        0.45 * (1 - ArtsGeometry.smooth(age / 18.0)) * p, age * 0.02, seed, 0.5);
                for (int k = 0; k < 4; k++) {
                    // The four puffs are spread around the impact direction by a hashed angle of
                    // up to 1.3 radians either way.
                    double a = Math.atan2(dir.z, dir.x) + (ArtsGeometry.hash(seed, 10 + k) - 0.5) * 2.6;
                    double out = (0.3 + 1.2 * ArtsGeometry.easeOut(age / 14.0)) * R;
                    double x = world.x + Math.cos(a) * out, z = world.z + Math.sin(a) * out;
                    double y = ArtsGeometry.ground(x, gy + 0.5, z) + 0.15
                            + 0.4 * ArtsGeometry.easeOut(age / 20.0) * ArtsGeometry.hash(seed, 20 + k);
                    double r = (0.35 + 0.6 * ArtsGeometry.easeOut(age / 10.0))
                            * R * (0.7 + 0.5 * ArtsGeometry.hash(seed, 30 + k));
                    StampedeForms.puff(v, m, new Vec3(x - f.camera.x, y - f.camera.y, z - f.camera.z),
                            r, dust, 0.45 * (1 - ArtsGeometry.smooth(age / 24.0)) * p,
                            ArtsGeometry.hash(seed, 40 + k), false);
                }
            }
            case 13 -> {
                Vec3 c = at.add(0, 0.8, 0);
                double k = Math.pow(Math.max(0, 1 - age / 6.0), 2);
                ArtsGeometry.glow(v, m, f.rotation, c, 1.2 * R, 0xE6FFD4, 0.9 * k * p);
                ArtsGeometry.glow(v, m, f.rotation, c, 2.0 * R, 0x7DFF62,
                        0.45 * Math.max(0, 1 - age / 12.0) * p);
            }
            default -> { }
        }
    }

    /** Two hoof crescents rising from the impact and fading. */
    private static void hooves(VertexConsumer v, Matrix4f m, Vec3 at, Vec3 dir, double R,
            double age, int rgb, double alpha, double thick) {
        // Each crescent lives 10 ticks, moving 0.2 to 1.1 along dir at 0.75 above the impact. The
        // upper one stands along UP and the lower lies along the side axis.
        double q = age / 10.0;
        if (q >= 1) return;
        double al = alpha * (1 - ArtsGeometry.smooth(q));
        Vec3 c = at.add(dir.scale(0.2 + 0.9 * ArtsGeometry.easeOut(q))).add(0, 0.75, 0);
        // The side axis falls back to any perpendicular when dir is vertical.
        Vec3 flat = ArtsGeometry.perpendicular(dir);
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        side = side.lengthSqr() < 1e-6 ? flat : side.normalize();
        ArtsGeometry.crescent(v, m, c, dir, StampedeForms.UP, 0.6 * R, 0.22 * thick,
                2.3, 14, rgb, al, 0.06);
        ArtsGeometry.crescent(v, m, c.add(0, -0.25, 0), dir, side, 0.7 * R, 0.18 * thick,
                2.1, 14, rgb, al * 0.8, 0.06);
    }

    /**
     * Per-frame bookkeeping: horn selection, held poses, one-shot effects and
     * beast dust trails.
     */
    @Override
    public void frame(ArtsFrame f) {
        // A new frame time resets the beast count. Beasts then add to it in part 1 below, and the
        // count sets how many puffs each beast keeps.
        if (f.now != frameNow) { frameNow = f.now; beasts = 0; }
        if (f.charging()) { pickHorn(f); return; }
        UUID id = f.e.id();
        switch (f.part()) {
            case 0 -> {
                pickHorn(f);
                // The drive clip is held only while the horn is clearly showing.
                if (f.owner != null && hornShow(f) > 0.2)
                    ArtsPoses.hold(f.owner, pose(f.e.owner()), DRIVE_CLIP);
                // The blast plays once per cast, from age 3; ArtsPhoton.played stops any repeat.
                // hornAt refills spine so the bell is this cast's own.
                if (f.age < 3 || ArtsPhoton.played(id, "blast")) return;
                hornAt(f, 0.06);
                Vec3 bell = spine.get(spine.size() - 1);
                boolean own = ownFirst(f);
                // In first person the blast sits a little in front of the bell, at half size.
                ArtsPhoton.once(id, "blast", BLAST_FX,
                        f.world(own ? bell.add(f.e.vector().normalize().scale(0.6)) : bell),
                        ArtsPhoton.along(f.e.vector()), own ? 0.5f : 1.0f);
                ArtsShake.add(f.world(f.caster), 0.35f, 14.0, 10);
            }
            case 1 -> {
                beasts++;
                StampedeTracks.Track t = tracks.get(id);
                if (t != null && f.target instanceof LivingEntity le) {
                    // Starts above DUST_ON, keeps going until below DUST_OFF.
                    t.dusting = !f.ending && (t.dusting ? t.speed >= DUST_OFF : t.speed >= DUST_ON);
                    if (!t.dusting) return;
                    // Blown back and slightly up from the body.
                    double yaw = Math.toRadians(le.yBodyRot);
                    // With the body facing (-sin yaw, cos yaw), this vector points behind the
                    // beast and slightly up. The trail scale follows width / 0.9, held between 0.7
                    // and 1.6.
                    Vec3 back = new Vec3(Math.sin(yaw), 0.15, -Math.cos(yaw));
                    ArtsPhoton.trail(id, "dust", DUST_FX, f.world(f.body),
                            ArtsPhoton.along(back),
                            (float) Math.clamp(le.getBbWidth() / 0.9, 0.7, 1.6));
                }
            }
            case 3 -> {
                pickHorn(f);
                steer(f);
                // The clip is held for the whole drive except while it ends.
                if (f.owner != null && !f.ending) ArtsPoses.hold(f.owner, pose(f.e.owner()), DRIVE_CLIP);
            }
            case 5 -> {
                if (ArtsPhoton.played(id, "hit")) return;
                Vec3 at = f.world(f.origin);
                // The trample effect scales with the radius, held between 0.8 and 1.8, and shakes
                // harder above radius 1.2.
                ArtsPhoton.once(id, "hit", HIT_FX, at,
                        ArtsPhoton.along(new Vec3(0, 1, 0)),
                        (float) Math.clamp(f.e.radius(), 0.8, 1.8));
                ArtsShake.add(at, f.e.radius() > 1.2 ? 1.3f : 0.8f, 12.0, 8);
            }
            case 7 -> {
                if (ArtsPhoton.played(id, "crash")) return;
                Vec3 at = f.world(f.origin);
                ArtsPhoton.once(id, "crash", HIT_FX, at,
                        ArtsPhoton.along(new Vec3(0, 1, 0)), 1.8f);
                ArtsShake.add(at, 1.1f, 18.0, 12);
            }
            default -> { }
        }
    }

    /**
     * Per-tick work: reset on level change, the shared grit budget, hoofbeats,
     * mark sparkles, drive calls and impact turf.
     */
    @Override
    public void tick(ArtsFrame f) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;

        // Uses the level's identity hash as a level key. When it changes, every cache is cleared
        // and the tick markers are reset, so the next tick counts as new.
        int key = System.identityHashCode(level);
        if (key != levelKey) {
            levelKey = key;
            tracks.clear();
            horns.clear();
            steers.clear();
            poses.clear();
            ticked = Long.MIN_VALUE;
            shaken = Long.MIN_VALUE;
        }

        long now = level.getGameTime();
        // Only the first tick call at a new game time refills the grit budget and sweeps tracks,
        // however many casts tick. Every 40 ticks stale steering and horn slots are dropped; a
        // slot whose at is NaN is dropped too, because any comparison with NaN is false.
        if (now != ticked) {
            ticked = now;
            grit = GRIT_BUDGET;
            tracks.sweep(now);
            if (now % 40 == 0) {
                // Drop steering and horn state that has not been refreshed for a while.
                steers.values().removeIf(s -> now - s.seen > 100);
                horns.values().removeIf(h -> !(now - h.at <= 200));
            }
        }

        if (f.charging()) return;

        switch (f.part()) {
            case 1 -> hoofbeats(f, level, now);
            case 2 -> {
                // Mark sparkles appear only on even ticks and cost one grit each.
                if (f.ending || grit <= 0 || now % 2 != 0) return;
                grit--;
                double a = ArtsGeometry.hash(f.seed(), (int) (now % 4096)) * Math.PI * 2;
                // Taking the square root of the hash pushes sparkle radii outward, so they are not
                // bunched at the mark's centre.
                double r = f.e.radius() * Math.sqrt(ArtsGeometry.hash(f.seed(), (int) (now % 4096) + 7));
                Vec3 w = f.world(f.origin);
                level.addParticle(ParticleTypes.HAPPY_VILLAGER,
                        w.x + Math.cos(a) * r, w.y + 0.2, w.z + Math.sin(a) * r,
                        0, 0.05, 0);
            }
            case 3 -> callSound(f, level);
            case 5 -> turf(f, level, 8, 0.8);
            case 7 -> turf(f, level, 14, 0.15);
            default -> { }
        }
    }

    /**
     * Once per cast, a burst of block particles from the ground under the
     * impact, limited by the grit budget.
     */
    private void turf(ArtsFrame f, ClientLevel level, int count, double along) {
        UUID id = f.e.id();
        // The turf is marked as played before any check, so a cast makes one attempt even if the
        // budget is spent or the block below is air.
        if (ArtsPhoton.played(id, "turf")) return;
        ArtsPhoton.mark(id, "turf");
        int n = Math.min(count, grit);
        if (n <= 0) return;
        Vec3 w = f.world(f.origin);
        double gy = ArtsGeometry.ground(w.x, w.y + 0.5, w.z);
        BlockPos pos = BlockPos.containing(w.x, gy - 0.01, w.z);
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return;
        grit -= n;
        BlockParticleOption grain = new BlockParticleOption(ParticleTypes.BLOCK, state);
        Vec3 dir = f.e.vector().lengthSqr() < 1e-6 ? Vec3.ZERO : f.e.vector().normalize();
        int seed = f.seed();
        for (int i = 0; i < n; i++) {
            double a = ArtsGeometry.hash(seed, 60 + i) * Math.PI * 2;
            double s = ArtsGeometry.hash(seed, 70 + i);
            double out = 0.10 + 0.15 * ArtsGeometry.hash(seed, 90 + i);
            // along scales the push in the impact direction, 0.8 for a trample and 0.15 for a
            // crash, on top of an outward scatter of 0.10 to 0.25.
            double vx = dir.x * (0.12 + 0.2 * s) * along + Math.cos(a) * out;
            double vz = dir.z * (0.12 + 0.2 * s) * along + Math.sin(a) * out;
            level.addParticle(grain,
                    w.x + Math.cos(a) * 0.4, gy + 0.1, w.z + Math.sin(a) * 0.4,
                    vx, 0.18 + 0.2 * ArtsGeometry.hash(seed, 80 + i), vz);
        }
    }

    /** Plays a goat horn at the start of every drive call after the first. */
    private static void callSound(ArtsFrame f, ClientLevel level) {
        if (f.ending || f.owner == null) return;
        long call = (long) Math.floor(f.age / CALL_EVERY);
        // The first call is silent. Each later call plays on the tick whose local time falls in
        // the first unit after that call's jittered start.
        if (call < 1) return;
        double local = f.age - (call * CALL_EVERY
                + 6.0 * ArtsGeometry.hash(f.seed(), (int) call));
        if (local < 0 || local >= 1) return;
        // The seed changes per call, so the horn variant and the pitch (0.9 to 1.05) can differ
        // between calls. The hash scaled by the array length picks the entry.
        int seed = f.seed() + (int) call * 31;
        SoundEvent sound = SoundEvents.GOAT_HORN_SOUND_VARIANTS
                .get(HORN_SOUNDS[(int) (ArtsGeometry.hash(seed, 1) * HORN_SOUNDS.length)]).value();
        level.playLocalSound(f.owner.getX(), f.owner.getEyeY(), f.owner.getZ(),
                sound, SoundSource.PLAYERS, 0.6f, (float) (0.9 + 0.15 * ArtsGeometry.hash(seed, 2)), false);
    }

    /**
     * Indices into the goat horn sound variants that callSound picks from.
     */
    private static final int[] HORN_SOUNDS = {0, 1, 5};

    /**
     * Samples the beast's motion each tick and, for every new hoofbeat, lays
     * down a print, a dust puff and block grit.
     */
    private void hoofbeats(ArtsFrame f, ClientLevel level, long now) {
        if (!(f.target instanceof LivingEntity le)) return;
        // sample returns how many new hoofbeats occurred since the last sample. Prints stop once
        // an ending cast is past 60% of its end.
        StampedeTracks.Track t = tracks.track(f.e.id(), f.seed());
        int beats = StampedeTracks.sample(t, le, now);
        if (beats == 0 || t.speed < 0.05) return;
        if (f.ending && f.endProgress > 0.6) return;

        double w = le.getBbWidth();
        double s = Math.clamp(w / 0.9, 0.55, 1.7);
        double run = ArtsGeometry.smooth((t.speed - 0.08) / 0.24);
        double yaw = Math.toRadians(le.yBodyRot);
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
        double length = w * 1.3; // body length approximated from width

        for (int b = 0; b < beats; b++) {
            // Step numbers for this batch end at t.steps, so with steps 10 and two beats they are
            // 9 and 10, giving sides -1 then 1. Front hooves sit 0.35 of the body length ahead and
            // 0.28 of the width to the side.
            long step = t.steps - beats + 1 + b;
            int side = (step & 1) == 0 ? 1 : -1;
            double x = le.getX() + fx * length * 0.35 + rx * side * w * 0.28;
            double z = le.getZ() + fz * length * 0.35 + rz * side * w * 0.28;
            double gy = ArtsGeometry.ground(x, le.getY() + 0.5, z);

            // Dust colour from the block under the hoof.
            BlockPos pos = BlockPos.containing(x, gy - 0.01, z);
            BlockState state = level.getBlockState(pos);
            int dust = dustColor(level, state, pos);
            // The print size grows with run and body width and is jittered by ±15%. The mask on
            // step keeps hash indices between 0 and 1023.
            t.print(x, gy, z, now,
                    (0.55 + 0.75 * run) * s
                            * (0.85 + 0.30 * ArtsGeometry.hash(t.seed, (int) (step & 0x3FF))), dust);

            if (run > 0.3) {
                // A dust puff kicked back from the hind hooves.
                double bx = le.getX() - fx * length * 0.35 - rx * side * w * 0.28;
                double bz = le.getZ() - fz * length * 0.35 - rz * side * w * 0.28;
                double j = (ArtsGeometry.hash(t.seed, (int) (step & 0x3FF) + 500) - 0.5) * 0.06;
                t.puff(bx, ArtsGeometry.ground(bx, le.getY() + 0.5, bz), bz, now,
                        (0.55 + 0.65 * run) * s
                                * (0.80 + 0.40 * ArtsGeometry.hash(t.seed, (int) (step & 0x3FF) + 900)),
                        -fx * t.speed * 0.22 + rx * j, -fz * t.speed * 0.22 + rz * j, dust);
            }

            // Block grit thrown back from the hoof.
            if (!state.isAir() && grit > 1 && run > 0.2) {
                grit -= 2;
                BlockParticleOption grain = new BlockParticleOption(ParticleTypes.BLOCK, state);
                for (int g = 0; g < 2; g++) {
                    double h = ArtsGeometry.hash(t.seed, (int) (step & 0x3FF) * 3 + g);
                    level.addParticle(grain,
                            x + (h - 0.5) * 0.4, gy + 0.1,
                            z + (ArtsGeometry.hash(t.seed, (int) (step & 0x3FF) * 5 + g) - 0.5) * 0.4,
                            -fx * 0.08 + (h - 0.5) * 0.12, 0.12 + 0.1 * h, -fz * 0.08);
                }
            }
        }

        // Camera shake when a running beast passes close to the camera.
        Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Shakes only for a running beast within 10 blocks of the camera (squared distance 100),
        // at most once every three ticks across all beasts.
        if (run > 0.4 && now >= shaken + 3
                && eye.distanceToSqr(le.position()) < 100) {
            shaken = now;
            ArtsShake.add(le.position(), (float) (0.2 * run), 11.0, 6);
        }
    }

    /**
     * The dust colour for the block under a hoof: earth for dirt-like blocks,
     * snow for snow, otherwise the block's map colour mixed toward dust.
     */
    private static int dustColor(ClientLevel level, BlockState state, BlockPos pos) {
        // Air gives plain dust. Other blocks not matched here use their map colour, mixed 35%
        // toward DUST by ArtsGeometry.mix.
        if (state.isAir()) return DUST;
        if (state.is(Blocks.GRASS_BLOCK) || state.is(BlockTags.DIRT)
                || state.is(Blocks.FARMLAND) || state.is(Blocks.DIRT_PATH)) return DIRT;
        if (state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.SNOW)
                || state.is(Blocks.POWDER_SNOW)) return SNOW;
        int col = state.getMapColor(level, pos).col;
        return ArtsGeometry.mix(col, DUST, 0.35);
    }
}
