/*
 * Runs one spell that drives a nail at an aimed point, holds enemies around it while it stands,
 * and from tier 2 can fire a four-armed cross out from it. `release` builds a `Nail`, stores it in
 * `NAILS` under the caster's UUID and starts a task whose per-tick callback `step` moves through
 * the phases: warning and boring, `impact`, `hold` each standing tick, the flare after `recast`,
 * then `detonate` and `cross`. The task's end callback `end` removes the nail and saves a snapshot
 * in `LAST` for `debug`. The cast gate and the teleport and entity-join handlers read `NAILS`
 * through `holding` to refuse barred spells, teleports and summons by anyone a planted nail
 * covers.
 */
package dev.arcana.magic.arts.emperor;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsBarriers;
import dev.arcana.magic.arts.ArtsBlast;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsGates;
import dev.arcana.magic.arts.ArtsProxies;
import dev.arcana.magic.arts.ArtsRecast;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.king.KingBalance;
import dev.arcana.magic.king.KingFields;
import dev.arcana.magic.nimbus.NimbusCall;
import dev.arcana.magic.progression.AncientRuins;
import dev.arcana.magic.server.ArcanaTornado;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.WindFlight;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.shield.ShieldIndex;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Heaven's Nail: a nail driven down at the aimed point. After a warning it strikes, then stands,
 * pushing enemies out, suppressing them and, from tier 1, grounding and pinning them. From tier 2
 * a recast fires a cross of four arms out from the nail that bend around allies.
 */
@EventBusSubscriber(modid = "arcana")
public final class HeavensNail {
    /**
     * No instances are made; all state lives in the static maps and in each `Nail`.
     */
    private HeavensNail() {}

    public static final String SPELL = "arcana:heavens_nail";
    /**
     * Every visual made here uses this style; the part constants below pick which piece of it a
     * visual draws.
     */
    public static final int STYLE = 303;
    public static final int NAIL = 0;         // the nail itself
    public static final int IMPACT = 1;       // impact burst
    public static final int PIN = 2;          // pin on a held target
    public static final int CROSS = 3;        // the four arms
    public static final int FLARE = 4;        // recast flare

    /**
     * Timings are in ticks. `step` treats ages below `STRIKE` (20 + 8 = 28) as warning and descent
     * and impacts at exactly age 28.
     */
    public static final int WARNING = 20;
    public static final int DESCENT = 8;
    public static final int STRIKE = WARNING + DESCENT;
    /**
     * Ticks between a recast and `detonate`; the nail keeps holding during them.
     */
    public static final int FLARE_TICKS = 10;
    /**
     * Ticks the cross's front takes to reach the arm tips; see `front`.
     */
    public static final int RACE = 16;
    /**
     * Extra ticks added to the task length. At mastery 0 the task lasts 28 + 240 + 10 + 16 + 40 =
     * 334 ticks.
     */
    public static final int LINGER = 40;

    /**
     * Height above the foot that the impact box reaches; `covers` uses three quarters of it (90
     * blocks) as the field's ceiling.
     */
    public static final double FALL = 120;
    public static final double VISIBLE = 90;
    /**
     * Arm length in blocks. Each arm's ground and bend are sampled once per block, giving `ARM +
     * 1` = 65 samples.
     */
    public static final double ARM = 64;
    /**
     * Height above an arm's ground that still counts as under the arm in `over`, and in the dome
     * test in `sweep`.
     */
    public static final double ARM_HEIGHT = 12;
    public static final double ARM_HALF_WIDTH = 2.5;
    public static final double ARM_HIT = 3;
    /**
     * `BEND` is the widest lateral distance at which an ally bends an arm, `BEND_SPREAD` is the
     * Gaussian width of the bend along the arm, and `BEND_MAX` caps the summed offset.
     */
    public static final double BEND = 10;
    public static final double BEND_SPREAD = 10;
    public static final double BEND_MAX = 12;
    /**
     * Most ally positions the arms bend around; `guarded` keeps the nearest ones.
     */
    public static final int GUARDED = 60;

    static final double RANGE = 64; // cast range
    /**
     * Reach values are passed to `over` and `under` as the corridor half-width for shots, domes
     * and tornadoes, and King fields.
     */
    static final double SHOT_REACH = 4;
    static final double DOME_REACH = 6;
    static final double FIELD_REACH = 8;
    static final double ALLY_CLEAR = 4;
    /**
     * Cut pieces are `CUT` blocks long starting at `CUT_START`, giving cuts at 3, 11, …, 59, with
     * the last ending at 64. That makes 8 per arm and 32 in all.
     */
    static final double CUT = 8;
    static final double CUT_START = 3; // first carve starts this far out from the foot
    static final double CUT_HALF = 2.5;
    static final float CUT_BLAST = 4;
    /**
     * About 4 + 4.95 = 8.95 blocks: a carve piece is skipped if any living ally's body centre is
     * closer than this to its segment.
     */
    static final double CARVE_CLEAR = ALLY_CLEAR + 3.5 * Math.sqrt(2);
    /**
     * A cut's end blast is skipped if any living ally's body centre is within this distance of the
     * blast point.
     */
    static final double BLAST_CLEAR = 8.9;
    /**
     * Per-tick budgets in `cross`: at most this many carve segments and at most this many cuts
     * taken.
     */
    static final int CARVES_PER_TICK = 2;
    static final int BLASTS_PER_TICK = 2;
    /**
     * Cap on the number of shaft pieces `bore` carves for a roofed aim.
     */
    static final int BORE_PIECES = 8;
    /**
     * Cap on the number of pin visuals alive at once for one nail.
     */
    static final int PINS = 16;

    /** The movement arcana the nail's pin stops. */
    static public final Set<String> MOVEMENT = Set.of(
            "arcana:rift_travel", "arcana:gate_of_worlds", "arcana:dimensional_recall",
            "arcana:summon_player", "arcana:phase_corridor", "arcana:thunder_rail", "arcana:air_dash",
            "arcana:air_walk", "arcana:wind_flight", "arcana:shadow_flight", "arcana:cosmic_flight",
            "arcana:earth_movement", "arcana:pocket_dimension", "arcana:shadow_passage",
            "arcana:call_nimbus");
    /** Message for a barred movement spell. */
    static final String HELD = "arcana.heavens_nail.held";
    /** Message for a barred summon. */
    static final String UNANSWERED = "arcana.heavens_nail.unanswered";
    /** Message when the nail ends a held player's flight. */
    static final String PINNED = "arcana.heavens_nail.pinned";

    /**
     * Registers the spell as an active art aimed at a surface within `RANGE`, with `release` as
     * its cast handler.
     */
    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.SURFACE, RANGE, HeavensNail::release);

    /**
     * State of one cast, owned by its task. The visual UUID is fixed up front so `release` and
     * `end` can address the same visual.
     */
    static final class Nail {
        final UUID owner;
        final UUID visual = UUID.randomUUID();
        final ServerLevel level;
        final Vec3 foot; // the struck aim point, on the ground
        final int mastery;
        final int tier;
        final int seed;
        final int stand;        // ticks the nail stands after impact
        final double boreTop;   // top of the bore for roofed aims; NaN under open sky
        final double radius;
        final double reach;
        final double field;
        final double crater;
        /**
         * Set by `release` right after construction; `recast`, `end`, `state` and `debug` read its
         * age.
         */
        ArtsTasks.Task task;
        boolean planted;        // the nail has struck
        /**
         * Task age at the recast, or -1 if there has been none; a value of 0 or more makes the
         * nail outlast its stand.
         */
        int flareAge = -1;
        /**
         * Task age at which `detonate` ran, or -1; once set, `step` hands every tick to `cross`.
         */
        int crossAge = -1;
        UUID flareVisual;
        UUID crossVisual;
        Cross cross;
        /**
         * Enemies in the field, refreshed every 5 ticks by `hold`; it is read between refreshes,
         * so each use re-checks that the entity is alive and covered.
         */
        List<LivingEntity> near = List.of();
        /**
         * Entity IDs ever given the no-teleport status by this nail. `unpin` walks this set to
         * expire those statuses.
         */
        final Set<Integer> pinned = new HashSet<>();
        /**
         * Entity ID to pin-visual UUID. Entries are finished and dropped when their entity is not
         * held in a tick.
         */
        final Map<Integer, UUID> pins = new HashMap<>();
        final Set<Integer> held = new HashSet<>();   // held this tick
        /**
         * Counters below only feed the `state` snapshot.
         */
        int struck;
        int suppressed;
        int flightsEnded;
        int refused;
        int interrupted;
        int teleportsStopped;
        int summonsStopped;
        int bored; // bore pieces carved

        /**
         * Radius, reach, field, crater and stand time come from mastery through the public
         * formulas, so they stay fixed for the nail's life.
         */
        Nail(ServerPlayer owner, Vec3 foot, int mastery, int tier, int seed, double boreTop) {
            this.owner = owner.getUUID();
            this.level = owner.serverLevel();
            this.foot = foot;
            this.mastery = mastery;
            this.tier = tier;
            this.seed = seed;
            this.stand = standTicks(mastery);
            this.boreTop = boreTop;
            this.radius = nailRadius(mastery);
            this.reach = impactReach(mastery);
            this.field = suppression(mastery);
            this.crater = craterRadius(mastery);
        }

        /**
         * True from impact until the cross fires. `holding` requires it, so the gate, teleport and
         * summon blocks stop once `detonate` sets `crossAge`.
         */
        boolean holds() {
            return planted && crossAge < 0;
        }

        /** Lowest Y the field reaches, below the crater. */
        double bottom() {
            // With foot Y 64 and mastery 0 (crater 5), the field reaches down to Y 56.
            return foot.y - crater - 3;
        }

        /**
         * A vertical cylinder of radius `field` around the foot, bounded by the open interval from
         * `bottom()` to 90 blocks above the foot. Entities in another level are never covered.
         */
        boolean covers(Entity e) {
            if (e.level() != level) return false;
            double dx = e.getX() - foot.x, dz = e.getZ() - foot.z;
            return dx * dx + dz * dz <= field * field
                    && e.getY() > bottom() && e.getY() < foot.y + FALL * 0.75;
        }

        /**
         * Returns 0 under open sky, since `boreTop` is NaN there. Otherwise it uses about one
         * piece per 7.9 blocks of shaft: for a `boreTop` 20.5 above the foot, ceil(20 / 7.9) = 3.
         * A shaft of 63.5 blocks would need 9 pieces and is capped at 8.
         */
        int borePieces() {
            return Double.isNaN(boreTop) ? 0
                    : (int) Math.min(BORE_PIECES, Math.ceil((boreTop - foot.y - 0.5) / 7.9));
        }
    }

    /**
     * The cross's state: the ground and bend under all four arms, the allies it bends around, what
     * it hit and the cuts still to carve.
     */
    static final class Cross {
        /**
         * Arms come from `arms`. The sign of a lateral offset is measured toward (-d.z, d.x), the
         * direction of the next arm.
         */
        final Vec3[] dirs; // arm 0 along the facing, the rest each a quarter turn on
        /**
         * Both arrays stay null until `detonate` fills them, and `groundAt`, `offsetAt` and
         * `point` must not run before then.
         */
        final double[][] ground = new double[4][]; // [arm][along] ground Y
        final double[][] offset = new double[4][]; // [arm][along] signed lateral bend
        /**
         * Lowest and highest sampled ground Y over all arms, starting from the foot's Y. `span`
         * uses them for the query box height.
         */
        double low, high;
        List<Vec3> guarded = List.of();
        final Set<Integer> hit = new HashSet<>();
        /**
         * Cores of barriers already absorbed, so that `sweep` hits each dome only once per cross.
         */
        final Set<Long> domes = new HashSet<>();
        /**
         * Filled by `detonate` in wavefront order; `cross` takes cuts from the front only once the
         * front has reached their end.
         */
        final ArrayDeque<Cut> cuts = new ArrayDeque<>();
        int hits, shots, walls, shields, fields, tornadoes, carves, blasts, spared;

        Cross(Vec3 facing) {
            dirs = arms(facing);
        }

        /**
         * Nearest sample, with along rounded and clamped to the array: along 3.6 reads index 4,
         * and a negative value reads index 0.
         */
        double groundAt(int arm, double along) {
            double[] g = ground[arm];
            return g[Math.clamp(Math.round(along), 0, g.length - 1)];
        }

        /**
         * Linear interpolation between per-block samples. The index is capped at `length - 2` so
         * `i + 1` stays valid: along 10.25 gives o[10] + 0.25 · (o[11] − o[10]), and along 64
         * gives o[64] exactly.
         */
        double offsetAt(int arm, double along) {
            double[] o = offset[arm];
            double x = Math.clamp(along, 0, o.length - 1);
            int i = (int) Math.min(o.length - 2, Math.floor(x));
            return o[i] + (o[i + 1] - o[i]) * (x - i);
        }

        /**
         * Moves `along` blocks on the arm and `off` blocks sideways toward (-d.z, d.x), then takes
         * Y from the sampled ground instead of the foot.
         */
        Vec3 point(Vec3 foot, int arm, double along) {
            Vec3 d = dirs[arm];
            double off = offsetAt(arm, along);
            return new Vec3(foot.x + d.x * along - d.z * off, groundAt(arm, along),
                    foot.z + d.z * along + d.x * off);
        }
    }

    /**
     * One carve job: the stretch of an arm from along-distance `from` to `to`.
     */
    record Cut(int arm, double from, double to) {}

    // Standing nails by owner, and each owner's last ended state for debugging.
    private static final Map<UUID, Nail> NAILS = new HashMap<>();
    private static final Map<UUID, Map<String, Object>> LAST = new HashMap<>();

    // Recast fires the cross; the gate refuses barred spells under a nail.
    static {
        ArtsRecast.register(SPELL, HeavensNail::recast);
        ArtsGates.register(HeavensNail::gate);
    }

    /**
     * At mastery 10 the radius is 4.0, impact damage is 70, reach is 9, the crater is 8, the stand
     * is 440 ticks, the field is 22 and cross damage is 80.
     */
    public static double nailRadius(int m) { return 2.5 + m * 0.15; }

    public static float impactDamage(int m) { return 40 + 3f * m; }

    /**
     * Reach is always 5 blocks beyond the radius; `impact` fades damage to half across that band.
     */
    public static double impactReach(int m) { return nailRadius(m) + 5; }

    public static float craterRadius(int m) { return (float) (5 + m * 0.3); }

    /**
     * Ticks the nail stands after impact: 240 at mastery 0, with 20 more per mastery level.
     */
    public static int standTicks(int m) { return 20 * (12 + m); }

    public static double suppression(int m) { return 12 + m; }

    public static float crossDamage(int m) { return 60 + 2f * m; }

    /** Fraction of the arm length the front has reached at cross-age t: fast out, slowing at the points. */
    public static double front(double t) {
        double u = Math.clamp(t / RACE, 0, 1);
        return 1 - Math.pow(1 - u, 1.6);
    }

    /** The four arms around the facing (arm 0 looks where the caster looks). */
    public static Vec3[] arms(Vec3 facing) {
        // Flattens the facing. A facing with no horizontal part falls back to +Z. Each later arm
        // is a quarter turn: for facing +Z the arms point to +Z, −X, −Z and +X.
        Vec3 f = new Vec3(facing.x, 0, facing.z);
        f = f.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : f.normalize();
        return new Vec3[] { f, new Vec3(-f.z, 0, f.x), f.scale(-1), new Vec3(f.z, 0, -f.x) };
    }

    /**
     * Signed lateral displacement at along-distance {@code d}: each guarded point in the arm's
     * corridor pushes the arm away with a Gaussian falloff along the arm, eased in near the foot.
     */
    public static double bend(List<Vec3> guarded, Vec3 foot, Vec3 dir, double d, int seed) {
        // Each ally's position is split into `at`, the distance along the arm, and `lat`, the
        // signed sideways distance, using the same sign as `Cross.point`.
        double off = 0;
        for (int i = 0; i < guarded.size(); i++) {
            Vec3 a = guarded.get(i);
            double rx = a.x - foot.x, rz = a.z - foot.z;
            double at = rx * dir.x + rz * dir.z;
            double lat = -rx * dir.z + rz * dir.x;
            // Allies behind 2 blocks, beyond 72 blocks, or more than 10 blocks to the side do not
            // bend this arm; `guarded` uses the same test.
            if (at < 2 || at > ARM + BEND_SPREAD * 0.8 || Math.abs(lat) > BEND) continue;
            // An ally almost on the line gets a full 10-block push to a side picked by bit `i %
            // 31` of the seed (the modulo binds before the shift). Otherwise the push is `BEND −
            // |lat|` away from the ally's side.
            double push = Math.abs(lat) < 0.05
                    ? BEND * (((seed >>> i % 31) & 1) == 0 ? -1 : 1)
                    : (BEND - Math.abs(lat)) * -Math.signum(lat);
            // Weighted by a Gaussian in distance from the ally and by `smoothstep(d / 6)`, which
            // keeps the offset at zero at the foot. An ally at at 20, lat +4 gives −6 at d 20 and
            // about −2.2 at d 30.
            double w = (d - at) / BEND_SPREAD;
            off += push * Math.exp(-w * w) * smoothstep(d / 6);
        }
        // Several allies add up, and the sum is clamped to ±12 blocks.
        return Math.clamp(off, -BEND_MAX, BEND_MAX);
    }

    private static double smoothstep(double t) {
        // Hermite ease: 0 for t ≤ 0, 0.5 at t = 0.5, 1 for t ≥ 1.
        t = Math.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /** Drives a nail at the aimed point (or the caster's position), replacing any standing nail. */
    static void release(ServerPlayer p, ArtsCast cast) {
        ServerLevel level = p.serverLevel();
        Nail old = NAILS.get(p.getUUID());
        // The old nail's task is cancelled before the new one is stored; `end` removes by key and
        // value, so the old nail cannot remove the new entry.
        if (old != null) ArtsTasks.cancel(old.task);

        Vec3 aimed = cast.point == null ? p.position() : cast.point;
        // The heightmap height at the aim counts as a roof when it is more than 4 blocks above the
        // aim. The foot then stays at the aim's Y, rounded, and a bore runs up to one above that
        // top, at most `ARM` above the foot. An aim at Y 30.4 under a surface at 70 gives foot Y
        // 30 and `boreTop` min(71, 94) = 71.
        double top = top(level, aimed.x, aimed.z, aimed.y);
        boolean roofed = top - aimed.y > 4;
        Vec3 foot = new Vec3(aimed.x, roofed ? Math.floor(aimed.y + 0.5) : top, aimed.z);
        int m = cast.mastery;
        Nail n = new Nail(p, foot, m, cast.tier, cast.seed(),
                roofed ? Math.min(top + 1, foot.y + ARM) : Double.NaN);
        // The task's length leaves room for a recast near the end of the stand plus the flare, the
        // race and the linger; the callbacks close over this nail.
        n.task = ArtsTasks.start(p, SPELL, STRIKE + n.stand + FLARE_TICKS + RACE + LINGER,
                (task, caster, age) -> step(n, caster, age),
                (task, caster, reason) -> HeavensNail.end(n, reason));
        NAILS.put(p.getUUID(), n);

        // The nail's visual spans the whole cast.
        ArtsVisuals.make(level, STYLE).id(n.visual).part(NAIL).owner(p).power(m, cast.tier)
                .at(foot).radius(n.field)
                .duration(STRIKE + n.stand + FLARE_TICKS + LINGER).live();

        ArtsTargets.sound(level, foot, SoundEvents.BEACON_ACTIVATE, 4, 0.5f);
        ArtsTargets.sound(level, foot, SoundEvents.AMETHYST_BLOCK_RESONATE, 3, 0.5f);
        ArtsTargets.sound(p, p.position(), SoundEvents.BELL_RESONATE, 1.5f, 0.8f);
    }

    /** Ground height at a point, or the fallback where the chunk isn't loaded. */
    static double top(ServerLevel level, double x, double z, double fallback) {
        // Block coordinates are floored, and the chunk coordinate is the block coordinate shifted
        // right by 4. Unloaded chunks return the fallback, so no chunk is loaded here.
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        if (!level.hasChunk(bx >> 4, bz >> 4)) return fallback;
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
    }

    /**
     * Per-tick callback. `age` is the task's age, and returning false at the end of the stand is
     * what lets the task end, as the comment at that line notes.
     */
    private static boolean step(Nail n, ServerPlayer caster, int age) {
        ServerLevel level = n.level;
        if (age < STRIKE) {
            if (age == 8) ArtsTargets.sound(level, n.foot, SoundEvents.BEACON_POWER_SELECT, 4, 0.6f);
            if (age == 14) ArtsTargets.sound(level, n.foot, SoundEvents.AMETHYST_BLOCK_RESONATE, 4, 0.8f);
            if (age == WARNING) {
                ArtsTargets.sound(level, n.foot.add(0, FALL / 3, 0), SoundEvents.WARDEN_SONIC_CHARGE, 5, 1.4f);
                ArtsTargets.sound(level, n.foot, SoundEvents.BEACON_POWER_SELECT, 5, 1.1f);
            }
            bore(n, caster, age);
            return true;
        }
        // The impact tick falls through to `hold` with `t = 0`, so enemies are held on the same
        // tick they are struck.
        if (age == STRIKE) impact(n, caster);

        // After `detonate`, the task's life rests on `cross`, and its first call gets `t = 1`.
        if (n.crossAge >= 0) return cross(n, caster, age - n.crossAge);

        // The nail keeps holding during the flare ticks; `detonate` runs once `FLARE_TICKS` have
        // passed since the recast.
        if (n.flareAge >= 0 && age >= n.flareAge + FLARE_TICKS) {
            detonate(n, caster, age);
            return true;
        }
        // The stand only times out when no recast happened; after a recast the flare and cross
        // carry on past `STRIKE + stand`.
        if (n.flareAge < 0 && age >= STRIKE + n.stand) return false; // end() does the rest
        hold(n, caster, age - STRIKE);
        return true;
    }

    /**
     * Roofed aims: carves the shaft from the roof down to the foot, one piece a tick in the ticks
     * just before impact.
     */
    private static void bore(Nail n, ServerPlayer caster, int age) {
        // Pieces are carved on the last ticks before impact, one per tick, from the top down. With
        // 3 pieces they come at ages 25, 26 and 27 (k = 0, 1, 2).
        int pieces = n.borePieces();
        int k = age - (STRIKE - pieces);
        if (pieces <= 0 || k < 0 || k >= pieces) return;
        double bottom = n.foot.y + 0.5;
        // Splits the shaft from `boreTop` down to half a block above the foot into equal pieces,
        // carved at 0.9 of the nail radius.
        double step = (n.boreTop - bottom) / pieces;
        double from = n.boreTop - step * k, to = n.boreTop - step * (k + 1);
        ArtsBlast.carve(caster, new Vec3(n.foot.x, from, n.foot.z), new Vec3(n.foot.x, to, n.foot.z),
                (float) (n.radius * 0.9), n.tier);
        n.bored++;
        if (k == 0) ArtsTargets.sound(n.level, new Vec3(n.foot.x, from, n.foot.z),
                SoundEvents.GENERIC_EXPLODE.value(), 4, 0.6f);
    }

    private static void impact(Nail n, ServerPlayer caster) {
        ServerLevel level = n.level;
        Vec3 foot = n.foot;
        n.planted = true;
        float damage = impactDamage(n.mastery);
        // The box reaches 4 below and 120 above the foot so the falling bolt hits flyers over it.
        // The loop then limits it to a circle of radius `reach`.
        AABB box = new AABB(foot.x - n.reach, foot.y - 4, foot.z - n.reach,
                foot.x + n.reach, foot.y + FALL, foot.z + n.reach);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> ArtsTargets.enemy(caster, e))) {
            double dx = e.getX() - foot.x, dz = e.getZ() - foot.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > n.reach) continue;
            // Outside the bolt radius, only entities no more than 10 blocks above the foot are
            // struck.
            if (d > n.radius && e.getY() > foot.y + 10) continue; // outside the bolt, only near the ground

            // Full damage inside the radius, falling to half at the reach; knockback outward and up.
            float amount = (float) (damage * (1 - 0.5 * Math.clamp(
                    (d - n.radius) / (n.reach - n.radius), 0, 1)));
            // A hit that `ArtsTargets.hit` does not report as landed is skipped: it is not counted
            // and not pushed.
            if (!ArtsTargets.hit(caster, SPELL, e, new Vec3(foot.x, e.getEyeY(), foot.z), amount,
                    ArtsDamage.HOLY)) continue;
            n.struck++;
            if (ArtsTargets.boss(e) || !e.isAlive()) continue;
            // An entity at the exact centre is pushed toward +X. Force falls by up to 45% toward
            // the reach edge, so distance 5 at mastery 0 gives 1.4 × 0.7 = 0.98.
            Vec3 out = d < 0.001 ? new Vec3(1, 0, 0) : new Vec3(dx / d, 0, dz / d);
            double force = (1.4 + 0.06 * n.mastery) * (1 - 0.45 * Math.clamp(d / n.reach, 0, 1));
            e.push(out.x * force, 0.45 + 0.03 * n.mastery, out.z * force);
            // Marks the entity so its changed velocity is sent to clients.
            e.hurtMarked = true;
        }

        // The crater blast runs after all entity hits, so damage and knockback use positions from
        // before the blast.
        ArtsBlast.blast(caster, foot, 0, craterRadius(n.mastery), n.tier, SPELL);

        ArtsVisuals.make(level, STYLE).part(IMPACT).owner(caster).power(n.mastery, n.tier)
                .at(foot).radius(n.reach).duration(60).seed(n.seed).send();
        ArtsTargets.sound(level, foot, SoundEvents.LIGHTNING_BOLT_THUNDER, 8, 0.5f);
        ArtsTargets.sound(level, foot, SoundEvents.ANVIL_LAND, 4, 0.45f);
        ArtsTargets.sound(level, foot, SoundEvents.GENERIC_EXPLODE.value(), 6, 0.45f);
        ArtsTargets.sound(level, foot, SoundEvents.BEACON_POWER_SELECT, 5, 0.5f);
        ArtsTargets.sound(level, foot, SoundEvents.BELL_RESONATE, 5, 0.6f);
    }

    /**
     * Each tick the nail stands: pushes enemies out of the bolt, slows and weakens them every
     * second and, from tier 1, grounds, interrupts and pins them.
     */
    private static void hold(Nail n, ServerPlayer caster, int t) {
        ServerLevel level = n.level;
        Vec3 foot = n.foot;
        if (t % 5 == 0) {
            AABB box = new AABB(foot.x - n.field, n.bottom(), foot.z - n.field,
                    foot.x + n.field, foot.y + FALL * 0.75, foot.z + n.field);
            // Keeps at most 64 enemies, taken in the order the query returns them.
            n.near = level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> n.covers(e) && ArtsTargets.enemy(caster, e)).stream().limit(64).toList();
        }
        boolean second = t % 20 == 0;
        n.held.clear();
        for (LivingEntity e : n.near) {
            if (!e.isAlive() || !n.covers(e)) continue;
            double dx = e.getX() - foot.x, dz = e.getZ() - foot.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            // The push-out circle includes half the entity's width plus 0.2. At mastery 0 with
            // width 0.6, that gives 2.5 + 0.3 + 0.2 = 3.0.
            double inside = n.radius + e.getBbWidth() / 2 + 0.2;
            if (d < inside && !ArtsTargets.boss(e)) {
                Vec3 out = d < 0.001 ? new Vec3(1, 0, 0) : new Vec3(dx / d, 0, dz / d);
                // Players get an outward velocity that grows with depth (at distance 1, 0.55 + 2 ×
                // 0.3 = 1.15) plus a small lift. Other entities are moved straight to the circle's
                // edge. Bosses are never pushed.
                if (e instanceof ServerPlayer) {
                    e.setDeltaMovement(out.scale(0.55 + (inside - d) * 0.3).add(0, 0.12, 0));
                    e.hurtMarked = true;
                } else e.setPos(foot.x + out.x * inside, e.getY(), foot.z + out.z * inside);
            }
            if (second) {
                // Effects last 40 ticks but are renewed every 20, so they do not lapse while an
                // enemy stays in the field. The level-1 slowness is Slowness II.
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1), caster);
                e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0), caster);
                n.suppressed++;
            }

            // Below tier 1 the nail only pushes and suppresses. `held` stays empty, so the
            // `removeIf` below finishes any pins.
            if (n.tier < 1) continue;
            n.held.add(e.getId());
            if (e instanceof ServerPlayer sp) {
                ground(n, sp);
                interrupt(n, sp);
            }
            // An entity that leaves and comes back is not fresh, because `pinned` keeps it, so its
            // status is renewed on the next second tick.
            if (n.pinned.add(e.getId()) || second) { // entered fresh, or a refresh tick
                ArtsStatus.apply(e, ArtsStatus.Kind.NO_TELEPORT, SPELL, n.owner, 40, 0);
            }
            // A pin visual is added per held entity until `PINS` are alive. It is sized to the
            // entity's width, at least 0.8.
            if (!n.pins.containsKey(e.getId()) && n.pins.size() < PINS) {
                n.pins.put(e.getId(), ArtsVisuals.make(level, STYLE).part(PIN).owner(caster)
                        .target(e).power(n.mastery, n.tier).at(e.position())
                        .radius(Math.max(0.8, e.getBbWidth())).duration(n.stand + FLARE_TICKS + LINGER)
                        .seed(n.seed ^ e.getId() * 0x9E3779B9).live().id());
            }
        }
        // Pins whose entity was not held this tick fade over 10 ticks and are dropped, which frees
        // room for new ones.
        n.pins.entrySet().removeIf(pin -> {
            if (n.held.contains(pin.getKey())) return false;
            ArtsVisuals.finish(pin.getValue(), 10);
            return true;
        });
        if (second && t % 60 == 0) {
            ArtsTargets.sound(level, foot.add(0, 6, 0), SoundEvents.BEACON_AMBIENT, 4, 0.6f);
        }
    }

    /** Ends every kind of flight a held player has. */
    private static void ground(Nail n, ServerPlayer p) {
        // Each kind of flight counts separately, so one player can add several to `flightsEnded`
        // in one tick. This runs every tick the player is held.
        if (p.isFallFlying()) {
            p.stopFallFlying();
            n.flightsEnded++;
        }
        // Creative and spectator flight are left alone; other ability flight is switched off and
        // synced.
        if (p.getAbilities().flying && !p.isCreative() && !p.isSpectator()) {
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
            n.flightsEnded++;
        }
        String flight = WindFlight.activeSpell(p);
        if (flight != null) {
            MagicServer.INSTANCE.endPassiveWith(p, flight, false, ArcanaText.tr(PINNED));
            n.flightsEnded++;
        }
        if (MagicServer.INSTANCE.profile(p).passives.contains("arcana:air_walk")) {
            MagicServer.INSTANCE.endPassiveWith(p, "arcana:air_walk", false, ArcanaText.tr(PINNED));
            n.flightsEnded++;
        }
        if (NimbusCall.ground(p, ArcanaText.tr(PINNED))) n.flightsEnded++;
    }

    /** Cancels a barred channel, and a barred ability not yet released. */
    private static void interrupt(Nail n, ServerPlayer p) {
        // An empty string means no channel or ability. An ability is only cancelled while it has
        // not been released yet.
        String channel = MagicServer.INSTANCE.channelOf(p);
        if (!channel.isEmpty() && barred(p, channel)) {
            MagicServer.INSTANCE.cancelChannel(p, ArcanaText.tr(message(channel)));
            n.interrupted++;
        }
        String ability = AbilityManager.INSTANCE.abilityOf(p.getUUID());
        if (!ability.isEmpty() && !AbilityManager.INSTANCE.hasReleased(p.getUUID())) {
            MagicCatalog.Spell spell = MagicCatalog.INSTANCE.forAbility(ability);
            if (spell != null && barred(p, spell.id())) {
                AbilityManager.INSTANCE.cancel(p, ArcanaText.tr(message(spell.id())));
                n.interrupted++;
            }
        }
    }

    private static boolean barred(ServerPlayer p, String spell) {
        // Movement or summon spells are barred unless the player already has that spell among
        // their active passives or toggles.
        if (!MOVEMENT.contains(spell) && !summons(spell)) return false;
        MagicProfile profile = MagicServer.INSTANCE.profile(p);
        return !profile.passives.contains(spell) && !profile.toggles.contains(spell);
    }

    private static String message(String spell) {
        return MOVEMENT.contains(spell) ? HELD : UNANSWERED;
    }

    /** The nail an entity is held by, if an enemy nail covers it. */
    private static Nail holding(Entity e) {
        // Only tier 1 or higher nails that are planted, have not fired the cross, are in the same
        // level and cover the entity count. The owner must be online and must treat the entity as
        // an enemy. The first match in map order wins.
        if (NAILS.isEmpty() || !(e.level() instanceof ServerLevel level)) return null;
        for (Nail n : NAILS.values()) {
            if (n.tier < 1 || !n.holds() || n.level != level || !n.covers(e)) continue;
            ServerPlayer owner = ArtsProxies.player(level.getServer(), n.owner);
            if (owner != null && e instanceof LivingEntity l && ArtsTargets.enemy(owner, l))
                return n;
        }
        return null;
    }

    static void gate(ServerPlayer p, String spell) {
        // The cheap checks come before the scan of nails. The thrown `Refusal` carries the HELD or
        // UNANSWERED key.
        if (NAILS.isEmpty() || !barred(p, spell)) return;
        Nail n = holding(p);
        if (n == null) return;
        n.refused++;
        throw Refusal.of(message(spell));
    }

    private static boolean summons(String spell) {
        MagicCatalog.Spell s = MagicCatalog.INSTANCE.spell(spell);
        return s != null && s.kind() == MagicCatalog.Kind.SUMMON;
    }

    /** Stops pearl, chorus and enderman teleports of anyone a nail holds. */
    @SubscribeEvent
    public static void teleported(EntityTeleportEvent event) {
        if (NAILS.isEmpty()) return;
        // Only ender pearl, chorus fruit and enderman teleports are checked; other teleport events
        // pass through.
        if (!(event instanceof EntityTeleportEvent.EnderPearl
                || event instanceof EntityTeleportEvent.ChorusFruit
                || event instanceof EntityTeleportEvent.EnderEntity)) return;
        Entity e = event.getEntity();
        if (e.level().isClientSide) return;
        Guard.rule("Heavens Nail (teleports)", () -> {
            Nail n = holding(e);
            if (n == null) return;
            n.teleportsStopped++;
            event.setCanceled(true);
        }, () -> {});
    }

    /** Stops new summons whose summoner a nail holds. */
    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Entities loaded from disk are skipped, so only new spawns are checked.
        if (NAILS.isEmpty() || event.loadedFromDisk()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Entity e = event.getEntity();
        Guard.rule("Heavens Nail (summons)", () -> {
            Entity summoner = null;
            CompoundTag tag = e.getPersistentData();
            // The summoner is the online player named in the `arcana_owner` persistent tag, or
            // else a vex's owner. Entities with neither are left alone.
            if (tag.hasUUID("arcana_owner")) {
                summoner = level.getServer().getPlayerList().getPlayer(tag.getUUID("arcana_owner"));
            } else if (e instanceof Vex vex) summoner = vex.getOwner();
            if (summoner == null) return;
            Nail n = holding(summoner);
            if (n == null) return;
            n.summonsStopped++;
            event.setCanceled(true);
        }, () -> {});
    }

    private static void unpin(Nail n) {
        // Pulls the expiry of this nail's no-teleport statuses back to now, leaving statuses from
        // other spells or owners untouched, then fades every pin visual.
        long now = n.level.getGameTime();
        for (int id : n.pinned) {
            if (n.level.getEntity(id) instanceof LivingEntity l) {
                for (ArtsStatus.Status s : ArtsStatus.of(l)) {
                    if (s.kind == ArtsStatus.Kind.NO_TELEPORT && SPELL.equals(s.spell)
                            && n.owner.equals(s.source)) s.expires = Math.min(s.expires, now);
                }
            }
        }
        for (UUID id : n.pins.values()) ArtsVisuals.finish(id, 10);
        n.pins.clear();
    }

    /** Re-cast the standing nail's spell to fire the cross - tier 2+, after impact, once. */
    static boolean recast(ServerPlayer p) {
        Nail n = NAILS.get(p.getUUID());
        // Returns false with no nail, a nail in another level, or tier below 2. A recast before
        // impact is refused with a message.
        if (n == null || n.task == null || n.level != p.serverLevel() || n.tier < 2) return false;
        if (!n.planted) throw Refusal.of("arcana.heavens_nail.not_struck");
        // A second recast after the flare has started changes nothing but still returns true.
        if (n.flareAge >= 0) return true;

        n.flareAge = n.task.age();
        Vec3 facing = p.getLookAngle();
        // When looking almost straight up or down, the yaw gives the facing instead: yaw 0 gives
        // (0, 0, 1).
        if (facing.x * facing.x + facing.z * facing.z < 1e-4) { // looking straight up or down: use the yaw
            double yaw = Math.toRadians(p.getYRot());
            facing = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        }
        // The cross's arms are fixed from the facing at recast time, but its bend and ground are
        // only filled at detonation.
        n.cross = new Cross(facing);

        n.flareVisual = ArtsVisuals.make(n.level, STYLE).part(FLARE).owner(p).power(n.mastery, n.tier)
                .at(n.foot).vector(n.cross.dirs[0]).radius(n.radius).duration(FLARE_TICKS + 8)
                .seed(n.seed).live().id();
        ArtsTargets.sound(n.level, n.foot, SoundEvents.BEACON_ACTIVATE, 5, 1.4f);
        ArtsTargets.sound(n.level, n.foot, SoundEvents.BELL_RESONATE, 5, 1.2f);
        ArtsTargets.sound(n.level, n.foot.add(0, 30, 0), SoundEvents.WARDEN_SONIC_CHARGE, 5, 1.6f);
        return true;
    }

    /** Fires the cross after the flare: fixes the arms' bend and ground, queues the cuts, starts the visual. */
    private static void detonate(Nail n, ServerPlayer caster, int age) {
        Cross c = n.cross;
        ServerLevel level = n.level;
        // Setting `crossAge` here ends `holds()`, and `unpin` ends the pins, so the hold effects
        // stop as the cross fires.
        n.crossAge = age;
        unpin(n); // the pins end when the cross fires

        // Bend each arm around the guarded allies, then sample the ground under it, limiting
        // the step from one sample to the next.
        c.guarded = guarded(n, caster);
        c.low = c.high = n.foot.y;
        for (int k = 0; k < 4; k++) {
            Vec3 dir = c.dirs[k];
            // Offsets are taken per whole block from 0 to 64. Ground is sampled at the bent
            // position, and unloaded chunks reuse the previous height.
            double[] o = new double[(int) ARM + 1];
            for (int d = 0; d <= ARM; d++) o[d] = bend(c.guarded, n.foot, dir, d, n.seed);
            c.offset[k] = o;
            double[] g = new double[(int) ARM + 1];
            double prev = n.foot.y;
            for (int d = 0; d <= ARM; d++) {
                double h = top(level, n.foot.x + dir.x * d - dir.z * o[d],
                        n.foot.z + dir.z * d + dir.x * o[d], prev);
                // Rises of more than 2 become a half-block climb and drops of more than 3 become a
                // one-block descent. From 64, a column top of 70 reads 64.5 and one of 58 reads
                // 63.
                if (h > prev + 2) h = prev + 0.5; else if (h < prev - 3) h = prev - 1;
                g[d] = h;
                prev = h;
                c.low = Math.min(c.low, h);
                c.high = Math.max(c.high, h);
            }
            c.ground[k] = g;
        }

        // Cuts in wavefront order: nearest first, arms in order at each distance.
        ArrayList<Cut> cuts = new ArrayList<>();
        for (int k = 0; k < 4; k++)
            for (double from = CUT_START; from < ARM - 0.5; from += CUT)
                cuts.add(new Cut(k, from, Math.min(ARM, from + CUT)));
        // Sorting by end distance, then arm, gives all four arms' first cuts (ending at 11) before
        // any second cut. The last cuts end at 64.
        cuts.sort(Comparator.comparingDouble(Cut::to).thenComparingInt(Cut::arm));
        c.cuts.addAll(cuts);

        ArtsVisuals.finish(n.visual, 12);
        // The cross visual gets the guarded points so it can be drawn with the same bends.
        n.crossVisual = ArtsVisuals.make(level, STYLE).part(CROSS).owner(caster).power(n.mastery,
                n.tier).at(n.foot).vector(c.dirs[0]).radius(ARM).points(c.guarded).duration(56)
                .seed(n.seed).live().id();
        ArtsTargets.sound(level, n.foot, SoundEvents.WARDEN_SONIC_BOOM, 8, 0.6f);
        ArtsTargets.sound(level, n.foot, SoundEvents.GENERIC_EXPLODE.value(), 8, 0.45f);
        ArtsTargets.sound(level, n.foot, SoundEvents.LIGHTNING_BOLT_THUNDER, 10, 0.5f);
        ArtsTargets.sound(level, n.foot, SoundEvents.BELL_RESONATE, 6, 0.5f);
    }

    /** Positions of allies in an arm's corridor that the arms bend around, nearest 60. */
    private static List<Vec3> guarded(Nail n, ServerPlayer caster) {
        Vec3 foot = n.foot;
        Vec3[] dirs = n.cross.dirs;
        // Searches 82 blocks to each side and 72 up and down, then keeps allies inside at least
        // one arm's bend corridor.
        AABB box = new AABB(foot, foot).inflate(ARM + 18, 72, ARM + 18);
        ArrayList<LivingEntity> near = new ArrayList<>(n.level.getEntitiesOfClass(LivingEntity.class, box,
                e -> {
                    if (!ArtsTargets.ally(caster, e)) return false;
                    double rx = e.getX() - foot.x, rz = e.getZ() - foot.z;
                    for (Vec3 d : dirs) {
                        double at = rx * d.x + rz * d.z, lat = -rx * d.z + rz * d.x;
                        if (at >= 2 && at <= ARM + BEND_SPREAD * 0.8 && Math.abs(lat) <= BEND) return true;
                    }
                    return false;
                }));
        // The nearest allies to the foot are kept first, up to `GUARDED`.
        near.sort(Comparator.comparingDouble(e -> e.distanceToSqr(foot)));
        ArrayList<Vec3> out = new ArrayList<>();
        for (LivingEntity e : near) {
            if (out.size() >= GUARDED) break;
            out.add(e.position());
        }
        return out;
    }

    /**
     * `t` is ticks since detonation, from 1. The front sweeps and strikes only while `t ≤ RACE`,
     * which includes the tick it reaches the tips.
     */
    private static boolean cross(Nail n, ServerPlayer caster, int t) {
        Cross c = n.cross;
        ServerLevel level = n.level;
        double reached = ARM * front(t);
        if (t <= RACE) {
            sweep(n, caster, reached);
            strike(n, caster, reached);
            if (t % 4 == 0 && t < RACE) {
                for (int k = 0; k < 4; k++)
                    ArtsTargets.sound(level, c.point(n.foot, k, reached),
                            SoundEvents.BEACON_POWER_SELECT, 3, 1.5f + 0.1f * k);
            }
        }

        // Budgeted carving of whatever the front has reached, nearest-first across arms.
        int carves = 0;
        // A cut is taken only once the front is within half a block of its end, and at most 2 cuts
        // are taken per tick. With 32 cuts, carving takes at least 16 ticks and can run past the
        // race.
        for (int blasts = 0; !c.cuts.isEmpty() && c.cuts.peek().to() <= reached + 0.5 && blasts < BLASTS_PER_TICK; blasts++) {
            Cut cut = c.cuts.peek();
            int arm = cut.arm();
            // The whole piece is carved flat at half a block above the ground where the cut
            // starts.
            double y = c.groundAt(arm, cut.from()) + 0.5;
            Vec3 a = flat(c.point(n.foot, arm, cut.from()), y);
            Vec3 b = flat(c.point(n.foot, arm, cut.to()), y);
            Vec3 mid = flat(c.point(n.foot, arm, (cut.from() + cut.to()) / 2), y);
            // A bent or stretched piece is carved in two segments through its midpoint.
            double chord = a.distanceTo(b);
            // A cut counts as curved if its chord is longer than 8.5 or its true midpoint is more
            // than 0.6 from the chord's midpoint. A curved cut uses both carve slots, so after a
            // straight cut it waits for the next tick.
            boolean curved = chord > CUT + 0.5 || mid.distanceTo(a.add(b).scale(0.5)) > 0.6;
            int pieces = curved ? 2 : 1;
            if (carves + pieces > CARVES_PER_TICK) break;
            c.cuts.poll();
            // A straight piece is carved just short of a full cut.
            Vec3 end = !curved && chord > CUT - 0.02 ? a.add(b.subtract(a).scale((CUT - 0.02) / chord)) : b;
            List<LivingEntity> allies = ArtsTargets.allies(caster, mid,
                    CUT / 2 + CARVE_CLEAR + 4, true, 512);
            Vec3 from = a;
            for (int piece = 1; piece <= pieces; piece++) {
                Vec3 to = piece == pieces ? end : mid;
                // A segment near any living ally is skipped and counted as spared, but it still
                // uses carve budget.
                if (clearOf(allies, from, to, CARVE_CLEAR)) {
                    ArtsBlast.carve(caster, from, to, (float) CUT_HALF, n.tier);
                    c.carves++;
                } else c.spared++;
                carves++;
                from = to;
            }
            // Each cut ends with a blast 0.3 above the arm's ground at its end, spared under the
            // same kind of ally check.
            Vec3 at = c.point(n.foot, arm, cut.to()).add(0, 0.3, 0);
            if (clearOf(allies, at, at, BLAST_CLEAR)) {
                ArtsBlast.blast(caster, at, 0, CUT_BLAST, n.tier, SPELL);
                ArtsTargets.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 3, 0.65f
                        + level.random.nextFloat() * 0.2f);
                c.blasts++;
            } else c.spared++;
        }
        // The cross keeps running while the front is racing or cuts remain.
        return t < RACE || !c.cuts.isEmpty();
    }

    private static Vec3 flat(Vec3 p, double y) { return new Vec3(p.x, y, p.z); }

    /** True if no living ally's centre is within {@code clear} of the segment a-b. */
    private static boolean clearOf(List<LivingEntity> allies, Vec3 a, Vec3 b, double clear) {
        // Each living ally's body centre is projected onto the segment and clamped to its ends. A
        // zero-length segment measures to `a`. An empty list is clear.
        Vec3 ab = b.subtract(a);
        double len = ab.lengthSqr();
        for (LivingEntity ally : allies) {
            if (!ally.isAlive()) continue;
            Vec3 p = ally.position().add(0, ally.getBbHeight() / 2, 0);
            double t = len < 1e-6 ? 0 : Math.clamp(p.subtract(a).dot(ab) / len, 0, 1);
            if (p.distanceToSqr(a.add(ab.scale(t))) < clear * clear) return false;
        }
        return true;
    }

    /** The arm whose corridor, up to the front, holds the point at the arm's height; -1 if none. */
    private static int over(Nail n, Vec3 at, double reach, double reached) {
        // For example, with `DOME_REACH` 6 over ground at 64, a point counts from Y 56 to 82.
        int k = under(n, at.x, at.z, reach, reached);
        if (k < 0) return -1;
        double g = n.cross.groundAt(k, along(n, k, at));
        return at.y < g - reach - 2 || at.y > g + ARM_HEIGHT + reach ? -1 : k;
    }

    /** Which arm line (bend included) reaches a point reached by the front; -1 if none. */
    private static int under(Nail n, double x, double z, double reach, double reached) {
        // Arms are tried in order, and the first whose bent line lies within `reach` wins. Points
        // behind the foot use the offset at 0, which is 0 because `smoothstep(0)` is 0.
        Cross c = n.cross;
        double rx = x - n.foot.x, rz = z - n.foot.z;
        for (int k = 0; k < 4; k++) {
            Vec3 d = c.dirs[k];
            double along = rx * d.x + rz * d.z;
            if (along < -reach || along > reached + reach) continue;
            double lat = -rx * d.z + rz * d.x;
            if (Math.abs(lat - c.offsetAt(k, along)) <= reach) return k;
        }
        return -1;
    }

    private static double along(Nail n, int arm, Vec3 at) {
        Vec3 d = n.cross.dirs[arm];
        // Clamped to the sampled range 0..64 so array lookups stay in bounds.
        return Math.clamp((at.x - n.foot.x) * d.x + (at.z - n.foot.z) * d.z, 0, ARM);
    }

    private static AABB span(Nail n, double reach) {
        Cross c = n.cross;
        // The box covers every arm at its widest bend: with reach 5 it spans 83 blocks each side
        // of the foot.
        double h = ARM + BEND_MAX + reach + 2;
        return new AABB(n.foot.x - h, c.low - reach - 4, n.foot.z - h,
                n.foot.x + h, c.high + ARM_HEIGHT + reach + 2, n.foot.z + h);
    }

    /** The front passing over enemy magic: shots stop, walls fall, fields end, domes and tornadoes break. */
    private static void sweep(Nail n, ServerPlayer caster, double reached) {
        Cross c = n.cross;
        ServerLevel level = n.level;
        // Shots are stopped by their owner's enmity, whatever player they are listed under. Walls
        // and King fields are only touched for enemy players. This repeats every racing tick, so
        // magic made under the front later is caught too.
        for (ServerPlayer player : level.players()) {
            boolean enemy = ArtsTargets.enemy(caster, player);
            for (Art art : ArtsSpells.all()) {
                for (ArtsShots.Shot shot : ArtsShots.of(player.getUUID(), art.id())) {
                    ServerPlayer owner = level.getServer().getPlayerList().getPlayer(shot.owner);
                    if (owner != null && ArtsTargets.enemy(caster, owner)
                            && over(n, shot.pos, SHOT_REACH, reached) >= 0) {
                        ArtsShots.stop(shot, ArtsShots.Ending.BLOCKED);
                        c.shots++;
                    }
                }
                if (!enemy) continue;
                for (ArtsBarriers.Wall wall : ArtsBarriers.of(player.getUUID(), art.id())) {
                    if (wall.broken || wall.level != level) continue;
                    if (over(n, wall.center, DOME_REACH, reached) >= 0) {
                        wall.broken = true;
                        // The wall is marked broken, struck with a very large amount from the
                        // foot's direction, then lowered.
                        wall.struck(1_000_000, wall.center.subtract(n.foot).normalize(), wall.center);
                        ArtsBarriers.lower(wall);
                        c.walls++;
                    }
                }
            }
            if (!enemy) continue;
            for (String spell : KingBalance.SPELLS) {
                KingFields.Field f = KingFields.active(player, spell);
                if (f != null && f.level == level && over(n, f.at, FIELD_REACH, reached) >= 0) {
                    KingFields.dismiss(player, spell);
                    c.fields++;
                }
            }
        }
        for (ShieldIndex.Barrier b : ShieldIndex.of(level).all()) {
            // Domes already absorbed or belonging to ancient ruins are skipped, as are domes whose
            // owner is offline or not an enemy.
            if (c.domes.contains(b.core()) || AncientRuins.isBarrier(b)) continue;
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(b.owner());
            if (owner == null || !ArtsTargets.enemy(caster, owner)) continue;
            Vec3 center = new Vec3(b.x(), b.y(), b.z());
            int arm = under(n, b.x(), b.z(), DOME_REACH, reached);
            if (arm < 0) continue;
            double along = along(n, arm, center);
            // A dome counts only if its centre is within its radius plus `ARM_HEIGHT` of the arm's
            // ground there; it then absorbs a very large hit at the arm point.
            if (Math.abs(b.y() - c.groundAt(arm, along)) > b.radius() + ARM_HEIGHT) continue;
            c.domes.add(b.core());
            ProtectionShields.absorb(level, b, 1_000_000, c.point(n.foot, arm, along));
            c.shields++;
        }
        for (ArcanaTornado tornado : level.getEntitiesOfClass(ArcanaTornado.class,
                span(n, DOME_REACH))) {
            if (tornado.getOwner() instanceof LivingEntity l && ArtsTargets.enemy(caster, l)
                    && over(n, tornado.position(), DOME_REACH, reached) >= 0) {
                tornado.blowOut();
                c.tornadoes++;
            }
        }
    }

    /** Enemies under an arm: holy damage once each, knocked up and away from the line. */
    private static void strike(Nail n, ServerPlayer caster, double reached) {
        Cross c = n.cross;
        // Each enemy is hit at most once per cross. Its ID is recorded before the hit, so a hit
        // that does not land is not retried.
        float damage = crossDamage(n.mastery);
        for (LivingEntity e : n.level.getEntitiesOfClass(LivingEntity.class, span(n, ARM_HIT + 2),
                e -> !c.hit.contains(e.getId()) && ArtsTargets.enemy(caster, e))) {
            // The hit corridor widens by half the target's width: 3 + 0.3 = 3.3 for a 0.6-wide
            // mob.
            int arm = over(n, e.position(), ARM_HIT + e.getBbWidth() / 2, reached);
            if (arm < 0) continue;
            c.hit.add(e.getId());
            Vec3 d = c.dirs[arm];
            Vec3 line = c.point(n.foot, arm, along(n, arm, e.position())); // the arm's point level with the target
            if (!ArtsTargets.hit(caster, SPELL, e, line.add(0, 1, 0), damage, ArtsDamage.HOLY)) continue;
            c.hits++;
            if (ArtsTargets.boss(e) || !e.isAlive()) continue;
            Vec3 away = new Vec3(e.getX() - line.x, 0, e.getZ() - line.z);
            // A target right on the line is pushed toward the arm's left side (-d.z, d.x). Every
            // push also carries half a block along the arm and 0.7 up.
            away = away.lengthSqr() < 1e-4 ? new Vec3(-d.z, 0, d.x) : away.normalize();
            e.push(away.x * 1.1 + d.x * 0.5, 0.7, away.z * 1.1 + d.z * 0.5);
            e.hurtMarked = true;
        }
    }

    private static void end(Nail n, ArtsTasks.Reason reason) {
        // Removes only if the entry still maps to this nail, so a replaced nail ending does not
        // drop its successor.
        NAILS.remove(n.owner, n);
        int age = n.task == null ? 0 : n.task.age();
        // The nail visual fades faster (24 ticks) when the caster is gone, and over 40 ticks
        // otherwise.
        ArtsVisuals.finish(n.visual, reason == ArtsTasks.Reason.CASTER_GONE ? 24 : 40);
        unpin(n);
        // The flare visual is cut short only if the cross never fired. The cross visual is cut
        // short only if the task ends while the front is still racing.
        if (n.flareVisual != null && n.crossAge < 0) ArtsVisuals.finish(n.flareVisual, 8);
        if (n.crossVisual != null && age - n.crossAge < RACE) ArtsVisuals.finish(n.crossVisual, 16);
        if (n.crossAge < 0 && n.planted) { // the nail ended standing, without the cross
            ArtsTargets.sound(n.level, n.foot.add(0, 8, 0), SoundEvents.AMETHYST_CLUSTER_BREAK, 4, 0.5f);
            ArtsTargets.sound(n.level, n.foot, SoundEvents.BEACON_DEACTIVATE, 4, 0.5f);
        }
        // The reason's name is stored as the phase of the final snapshot.
        LAST.put(n.owner, state(n, reason.name()));
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clears all nails and snapshots when the server stops.
        Guard.always("Heavens Nail (cleanup)", () -> {
            NAILS.clear();
            LAST.clear();
        });
    }

    /**
     * Builds an ordered snapshot of the nail's counters and geometry for `debug` and `LAST`. Cross
     * data is added only after a recast.
     */
    private static Map<String, Object> state(Nail n, String phase) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("phase", phase);
        out.put("age", n.task == null ? 0 : n.task.age());
        out.put("foot", List.of(n.foot.x, n.foot.y, n.foot.z));
        out.put("mastery", n.mastery);
        out.put("tier", n.tier);
        out.put("radius", n.radius);
        out.put("field", n.field);
        out.put("crater", n.crater);
        out.put("bored", n.bored);
        out.put("borePieces", n.borePieces());
        out.put("struck", n.struck);
        out.put("near", n.near.size());
        out.put("suppressed", n.suppressed);
        out.put("pinned", n.pinned.size());
        out.put("pins", n.pins.size());
        out.put("flightsEnded", n.flightsEnded);
        out.put("refused", n.refused);
        out.put("interrupted", n.interrupted);
        out.put("teleportsStopped", n.teleportsStopped);
        out.put("summonsStopped", n.summonsStopped);
        Cross c = n.cross;
        if (c != null) {
            LinkedHashMap<String, Object> cross = new LinkedHashMap<>();
            cross.put("facing", List.of(c.dirs[0].x, c.dirs[0].z));
            cross.put("hits", c.hits);
            cross.put("shots", c.shots);
            cross.put("walls", c.walls);
            cross.put("shields", c.shields);
            cross.put("fields", c.fields);
            cross.put("tornadoes", c.tornadoes);
            cross.put("carves", c.carves);
            cross.put("blasts", c.blasts);
            cross.put("spared", c.spared);
            cross.put("cutsLeft", c.cuts.size());
            cross.put("guarded", c.guarded.size());
            cross.put("ground", List.of(c.low, c.high));
            // For each arm, `swerve` is the offset with the largest magnitude, sign kept. It is
            // absent before `detonate` fills the offsets.
            if (c.offset[0] != null) {
                ArrayList<Double> swerve = new ArrayList<>();
                for (double[] row : c.offset) {
                    double most = 0;
                    for (double v : row) if (Math.abs(v) > Math.abs(most)) most = v;
                    swerve.add(most);
                }
                cross.put("swerve", swerve);
            }
            out.put("cross", cross);
        }
        return out;
    }

    /**
     * A player with no standing nail gets only `standing: false`, plus their last ended snapshot
     * if there is one.
     */
    static public Map<String, Object> debug(ServerPlayer p) {
        Nail n = NAILS.get(p.getUUID());
        if (n == null) {
            Map<String, Object> last = LAST.get(p.getUUID());
            return last == null ? Map.of("standing", false) : Map.of("standing", false, "last", last);
        }
        int age = n.task.age();
        // Phase by task age: warning below 20, descent below 28, then cross, flare or planted
        // depending on which of `crossAge` and `flareAge` is set.
        String phase = age < WARNING ? "warning" : age < STRIKE ? "descent"
                : n.crossAge >= 0 ? "cross" : n.flareAge >= 0 ? "flare" : "planted";
        return Map.of("standing", true, "nail", state(n, phase));
    }
}
