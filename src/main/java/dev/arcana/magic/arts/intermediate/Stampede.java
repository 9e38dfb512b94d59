/*
 * Turns nearby animals into a herd that runs to an aimed point and hurts the caster's enemies it
 * runs into. A cast goes through check() and then release(). release() claims the animals in
 * CLAIMED, stores the herd in HERDS and starts a task: its step callback runs every tick until it
 * returns false, and its end callback releases the animals and writes a summary to LAST. step()
 * removes lost animals, runs the logic for the current phase (charge, then a drive if the cast is
 * held, then follow at tier 2), then handles quarries, trampling, sound and effect updates. Event
 * hooks read the shared maps to ward herd animals and send them to rally against attackers, and a
 * server stop clears the maps.
 */
package dev.arcana.magic.arts.intermediate;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.beginner.BeginnerTargets;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerSetSpawnEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * <b>Stampede</b> — a horn blast gathers nearby animals and sends them charging to
 * the aimed point, trampling enemies on the way. Holding the cast turns the charge
 * into a drive that follows the caster's aim; at tier 2 the herd then follows the
 * caster and rallies against attackers. See {@link StampedeBeast},
 * {@link StampedeRules}, {@link StampedeBeds}.
 */
@EventBusSubscriber(modid = "arcana")
public final class Stampede {
    /**
     * Only static state and hooks live here, so there are no instances.
     */
    private Stampede() {}

    /**
     * Key used for the herd task, for the held-cast checks and for crediting trample damage to
     * this spell.
     */
    public static final String SPELL = "arcana:stampede";
    /**
     * Style passed to every visual this spell builds, alongside the part number below.
     */
    public static final int STYLE = 610;
    /**
     * Label passed to Guard, so every hook's failures are reported under this feature.
     */
    static final String FEATURE = "Arcana Arts: Stampede";

    /** Visual parts. */
    public static final int HORN = 0;
    public static final int BEAST = 1;
    public static final int MARK = 2;
    public static final int DRIVE = 3;
    public static final int FOLLOW = 4;
    public static final int TRAMPLE = 5;
    public static final int RALLY = 6;
    public static final int CRASH = 7;

    /** Gait codes sent with each beast's effect. */
    public static final int GAIT_CHARGE = 0;
    /**
     * GAIT_WALK, GAIT_RUN and GAIT_CIRCLE also serve as drive modes: mode() returns them, and
     * visuals() sends h.mode unchanged as the gait while driving.
     */
    public static final int GAIT_WALK = 1;
    public static final int GAIT_RUN = 2;
    public static final int GAIT_CIRCLE = 3;
    public static final int GAIT_FOLLOW = 4;
    public static final int GAIT_BREAK = 5;

    /**
     * Total price of a drive by tier. drive() spends only the part above COST, so tier 2 spends 40
     * - 15 = 25 more and lower tiers spend 24 - 15 = 9. The literals match DRIVE_COST and
     * MAX_DRIVE_COST, but changing those constants does not change this method.
     */
    static int driveCost(int tier) {
        return tier >= 2 ? 40 : 24;
    }

    /**
     * Subtracted from driveCost() when a drive settles.
     */
    public static final int COST = 15;
    public static final int DRIVE_COST = 24;
    public static final int MAX_DRIVE_COST = 40;

    /**
     * Mana spent for every 20 ticks of a settled, paid drive.
     */
    public static final int UPKEEP = 1;

    public static final int COOLDOWN = 200;

    /**
     * Each BASE value applies at mastery 0 and each FULL value at mastery 10; the helpers below
     * interpolate linearly between the two.
     */
    public static final double GATHER_BASE = 16.0;

    public static final double GATHER_FULL = 28.0;

    public static final double AIM_BASE = 24.0;

    public static final double AIM_FULL = 36.0;

    /**
     * Largest number of animals one cast may claim, rounded by herd().
     */
    public static final int HERD_BASE = 12;

    public static final int HERD_FULL = 20;

    /**
     * Charge length in seconds; chargeTicks() multiplies it by 20.
     */
    public static final int CHARGE_BASE = 4;

    public static final int CHARGE_FULL = 6;

    /**
     * Damage of a single trample strike before the per-window cap trims it.
     */
    public static final float DAMAGE_BASE = 3.0F;

    public static final float DAMAGE_FULL = 4.0F;

    /**
     * Most damage one herd deals to one victim in a window while charging; once the herd has
     * driven, DRIVE_CAP replaces it.
     */
    public static final float CAP_BASE = 12.0F;

    public static final float CAP_FULL = 16.0F;

    /**
     * Strength passed to knockback() for every strike; a goat that does not hit a boss multiplies
     * it by GOAT_KNOCKBACK.
     */
    public static final double KNOCKBACK = 0.5;

    public static final double GOAT_KNOCKBACK = 2.0;

    /**
     * Upward speed added on a strike, scaled by (1 - knockback resistance); bosses and fully
     * resistant victims get none.
     */
    public static final double TOSS = 0.18;

    /**
     * Deepest drop, in blocks, that brink() lets a beast run or be pushed over.
     */
    public static final int SAFE_DROP = 3;

    public static final double BED_RADIUS = 16.0;

    /**
     * Ticks the cast must be held before a charge becomes a drive, and again before the drive
     * settles and is paid. Twice this value pads the length of the beast and drive effects.
     */
    public static final int COMMIT_TICKS = 20;

    public static final int SETTLE_TICKS = 20;

    /**
     * Full drive length, counted from the start of the drive phase, which includes the unsettled
     * ticks.
     */
    public static final int DRIVE_SECONDS = 60;

    /**
     * Ray length used to re-aim the drive, also sent as the drive effect's radius.
     */
    public static final double DRIVE_AIM = 36.0;

    /**
     * Middle radius of the turning ring in circle mode; each beast varies it by up to RING_JITTER.
     */
    public static final double CIRCLE_RADIUS = 5.0;

    /**
     * Per-victim, per-window damage cap once the herd has driven, whatever the mastery.
     */
    public static final float DRIVE_CAP = 16.0F;

    /**
     * Length of a strike window; the damage caps and each beast's one-strike-per-victim rule reset
     * when it changes.
     */
    public static final int WINDOW_SECONDS = 10;

    /**
     * How long the tier 2 follow phase lasts before the herd scatters.
     */
    public static final int FOLLOW_MINUTES = 10;

    public static final int WARD_PERCENT = 50;

    public static final double BREAK_REACH = 16.0;

    public static final int BREAK_COUNT = 3;

    /**
     * How long a rallied beast chases its attacker before it rejoins the herd.
     */
    public static final int BREAK_SECONDS = 5;

    /**
     * A following beast farther than this from the caster is dropped from the herd.
     */
    public static final double STRAGGLER = 48.0;

    /**
     * Speeds handed to StampedeBeast.go for each gait. CHARGE and BREAK are the fastest, and WALK
     * is used for the walking drive.
     */
    static final double CHARGE_PACE = 0.44;
    static final double WALK_PACE = 0.16;
    static final double RUN_PACE = 0.42;
    static final double GALLOP_PACE = 0.38;
    static final double BREAK_PACE = 0.46;
    static final double FOLLOW_MIN = 0.10;
    static final double FOLLOW_MAX = 0.80;
    static final double CATCH_UP = 0.03;
    /**
     * A riding caster counts as running once the smoothed drive pace goes above this many blocks
     * per tick.
     */
    static final double RIDE_RUN = 0.22;
    /**
     * Radius jitter for the circle ring (plus or minus 0.8), also the largest extra distance
     * behind the caster in follow rows.
     */
    static final double RING_JITTER = 0.8;
    static final double SPACING_JITTER = 0.25;
    /**
     * Lowest beast pace that can strike; slower beasts still swerve around allies if they are
     * above PART_PACE.
     */
    static final double HIT_PACE = 0.14;
    static final double PART_PACE = 0.05;
    /**
     * How far past its hitbox a beast must touch a victim to strike it.
     */
    static final double HIT_REACH = 0.3;
    /**
     * How far around its hitbox a beast looks for entities to swerve around or strike.
     */
    static final double PART_REACH = 1.3;
    static final double PART_PUSH = 0.09;
    /**
     * Spacing factor of the spiral slots; the slot radius grows with the square root of the slot
     * index.
     */
    static final double SLOT = 1.15;
    /**
     * Horizontal distance at which a charging beast counts as arrived at its slot and picks a new
     * milling spot.
     */
    static final double MILL_NEAR = 1.6;
    static final double MILL_MIN = 1.2;
    static final double MILL_MAX = 4.0;
    /**
     * Horizontal distance at which a walking or running drive beast stops and stands at its slot.
     */
    static final double ARRIVED = 1.3;
    /**
     * Horizontal radius around the charge target searched for prey.
     */
    static final double HUNT_REACH = 12.0;
    /**
     * A charging beast only hunts once it is within this horizontal distance of the target.
     */
    static final double HUNT_NEAR = 14.0;
    /**
     * Distance past the quarry that a charging beast aims for, so it runs through the quarry
     * instead of stopping at it.
     */
    static final double HUNT_THROUGH = 1.6;
    /**
     * The first beast within this horizontal distance of the target triggers the crash effect.
     */
    static final double CRASH_NEAR = 3.0;
    /**
     * Fixed angle in radians added to every circle station.
     */
    static final double LEAD = 0.7;

    /**
     * 60 s is 1200 ticks.
     */
    static final int DRIVE_TICKS = DRIVE_SECONDS * 20;
    /**
     * 10 s is 200 ticks; the herd's strike windows are counted in this unit.
     */
    static final int WINDOW_TICKS = WINDOW_SECONDS * 20;
    /**
     * 10 minutes is 12000 ticks.
     */
    static final int FOLLOW_TICKS = FOLLOW_MINUTES * 60 * 20;
    /**
     * 5 s is 100 ticks of chasing for a rallied beast.
     */
    static final int BREAK_TICKS = BREAK_SECONDS * 20;
    /**
     * The drive re-aims, and checks whether to resend its effect, every fourth tick of the phase.
     */
    static final int AIM_EVERY = 4;

    public static final int HORN_TICKS = 44;
    public static final int TRAMPLE_TICKS = 44;
    public static final int CRASH_TICKS = 34;
    /**
     * Fade length when beast effects finish; it is also added to the mark's length so the mark
     * outlasts the charge.
     */
    public static final int CALM_FADE = 30;

    /** Beast thread timing: a fixed delay plus a share per block from the mouth. */
    public static final double THREAD_DELAY = 3.0;
    /**
     * Example: a beast 10 blocks from the mouth gets an arrival value of 3.0 + 0.42 * 10 = 7.2,
     * sent in the z of its effect vector.
     */
    public static final double THREAD_PER_BLOCK = 0.42;

    /**
     * Translation keys for the refusal and action-bar messages below.
     */
    static final String NO_ANIMALS = "arcana.stampede.no_animals";
    static final String NO_DRIVE = "arcana.stampede.no_drive";
    static final String NO_UPKEEP = "arcana.stampede.no_upkeep";

    /** Untargeted cast aimed at a surface; every cast replaces the caster's herd. */
    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, AIM_FULL,
            Stampede::check, Stampede::release);

    /** 0-10 mastery as a unit practice figure. */
    private static double practice(int mastery) { return Math.clamp(mastery, 0, 10) / 10.0; }

    /**
     * Example: mastery 5 gives 16 + 12 * 0.5 = 22 blocks of gathering radius.
     */
    public static double gather(int mastery) { return GATHER_BASE + (GATHER_FULL - GATHER_BASE) * practice(mastery); }
    /**
     * Example: mastery 5 gives 24 + 12 * 0.5 = 30 blocks of aiming range.
     */
    public static double aim(int mastery) { return AIM_BASE + (AIM_FULL - AIM_BASE) * practice(mastery); }
    /**
     * Example: mastery 3 gives 12 + 8 * 0.3 = 14.4, which rounds to 14 animals.
     */
    public static int herd(int mastery) { return (int) Math.round(HERD_BASE + (HERD_FULL - HERD_BASE) * practice(mastery)); }

    /**
     * Seconds are turned into ticks before rounding: mastery 0 gives 80 ticks, mastery 5 gives 100
     * and mastery 10 gives 120.
     */
    public static int chargeTicks(int mastery) {
        return (int) Math.round(20.0 * (CHARGE_BASE + (CHARGE_FULL - CHARGE_BASE) * practice(mastery)));
    }

    /** Per strike per window. */
    public static float damage(int mastery) { return (float) (DAMAGE_BASE + (DAMAGE_FULL - DAMAGE_BASE) * practice(mastery)); }
    /** Per victim per herd per window. */
    public static float cap(int mastery) { return (float) (CAP_BASE + (CAP_FULL - CAP_BASE) * practice(mastery)); }

    /** Herd phases. */
    static final int CHARGING = 0;
    /**
     * Phase changes: commit() moves CHARGING to DRIVING, recharge() moves DRIVING back to
     * CHARGING, and startFollow() moves DRIVING to FOLLOWING, which never changes again.
     */
    static final int DRIVING = 1;
    static final int FOLLOWING = 2;

    /** One herd. Owned by its lead task; the hooks reach it via {@link #HERDS}. */
    static final class Herd {
        /**
         * Key of this herd in HERDS; end() removes it only while it still maps to this herd.
         */
        final UUID caster;
        final ServerLevel level;
        final int mastery;
        /**
         * Tier 1 allows the held drive; tier 2 adds follow, rally and the damage ward.
         */
        final int tier;
        /**
         * Root of every per-herd hash, so slot angles and the rumble timing vary from cast to
         * cast.
         */
        final int seed;
        final int chargeTicks;
        /**
         * True when the cast paid mana; only then do the drive price and the upkeep get spent.
         */
        final boolean paid;
        final float damage;
        /**
         * Game time of the release; strike windows and the commit delay are counted from here.
         */
        final long born;

        final List<StampedeBeast> beasts = new ArrayList<>();
        ArtsTasks.Task task;
        int phase = CHARGING;
        /** Drive: 1 walk, 2 run, 3 circle — refreshed from the caster. */
        int mode = 1;
        /**
         * Mode last sent to the drive effect; -1 until commit() sends the first one.
         */
        int sentMode = -1;
        /**
         * Game time the current phase began; the charge timeout, drive timers and follow refresh
         * use it.
         */
        long phaseStart;
        /**
         * Game time the drive settled; upkeep falls due on whole multiples of 20 ticks after it.
         */
        long settledAt;
        boolean pending;   // first commit still owed
        boolean settled;   // drive: paid for and settled
        boolean crashed;   // the crash effect has played this charge
        /**
         * Caster position on the last drive tick, used to measure drivePace.
         */
        Vec3 driveLast = Vec3.ZERO;
        /**
         * Smoothed horizontal blocks per tick of the caster during the drive; mode() compares it
         * with RIDE_RUN.
         */
        double drivePace;

        Vec3 target;       // where the herd gathers (charge destination)
        Vec3 aim;          // drive: the surface to run around, moved with the look
        /** Victim → {window, damage dealt in that window}; reset when the window changes. */
        final Map<UUID, double[]> dealt = new HashMap<>();
        /**
         * Live effect ids, kept so they can be finished when the phase changes or the herd ends;
         * null when no such effect is running.
         */
        @Nullable UUID markFx;
        @Nullable UUID driveFx;
        @Nullable UUID followFx;
        /**
         * Attacker UUID to the id of its rally effect; quarries() finishes an entry once no beast
         * chases that attacker.
         */
        final Map<UUID, UUID> rallies = new HashMap<>();

        // follow phase
        Vec3 heading = new Vec3(0, 0, 1);
        /**
         * Caster position on the last follow tick, used to measure casterPace and heading.
         */
        Vec3 casterLast = Vec3.ZERO;
        double casterPace;
        /**
         * Game time of the next hoofbeat check in sounds().
         */
        long nextRumble;
        /**
         * Aim and herd centre last sent to the drive effect; visuals() resends only when they have
         * moved enough.
         */
        Vec3 sentAim = Vec3.ZERO;
        Vec3 sentCenter = Vec3.ZERO;

        /**
         * Counters copied into the end summary: landed strikes, upkeep payments and beasts removed
         * by prune().
         */
        int hits;
        int upkept;
        int dropped;
        /**
         * Set when the follow phase runs out; end() passes it to each beast's release.
         */
        boolean scatter;
        /**
         * Reason text for the summary; when left empty, end() uses the task's end reason instead.
         */
        String ending = "";

        /**
         * Copies the cast's figures once; damage and chargeTicks are fixed for the herd's life.
         * The aim starts at the target so a new drive begins there.
         */
        Herd(ServerPlayer p, ArtsCast cast, Vec3 target) {
            this.caster = p.getUUID();
            this.level = p.serverLevel();
            this.mastery = cast.mastery;
            this.tier = cast.tier;
            this.seed = cast.seed();
            this.paid = cast.paid > 0;
            this.damage = Stampede.damage(cast.mastery);
            this.chargeTicks = Stampede.chargeTicks(cast.mastery);
            this.born = level.getGameTime();
            this.phaseStart = born;
            this.target = target;
            this.aim = target;
        }

        /** Whole 10s strike windows this herd has run (0 until the drive settles). */
        long window(long now) { return drove() ? (now - born) / (WINDOW_SECONDS * 20L) : 0; }
        /**
         * Example: while charging at mastery 5 the cap is 14; once the drive has settled or the
         * herd follows, it is 16 whatever the mastery.
         */
        float cap() { return drove() ? DRIVE_CAP : Stampede.cap(mastery); }

        /**
         * True once the herd has a settled drive or is following; before that window() always
         * returns 0, so the first 200 ticks after release share window 0 with the charge.
         */
        boolean drove() { return phase == FOLLOWING || (phase == DRIVING && settled); }

        /**
         * Plain average of the beasts' positions. With no beasts the sums stay 0 and the divisor
         * is 1, giving the origin, which is why end() uses the target for an empty herd.
         */
        Vec3 center() {
            double x = 0, y = 0, z = 0;
            for (StampedeBeast b : beasts) { x += b.mob.getX(); y += b.mob.getY(); z += b.mob.getZ(); }
            int n = Math.max(1, beasts.size());
            return new Vec3(x / n, y / n, z / n);
        }
    }

    /** Caster → live herd. */
    static final Map<UUID, Herd> HERDS = new HashMap<>();
    /** Claimed beast → herd. */
    static final Map<UUID, Herd> CLAIMED = new HashMap<>();

    /**
     * Caster to the summary of that caster's last ended herd. end() writes it, debug() reads it,
     * and logout and server stop remove it.
     */
    private static final Map<UUID, Map<String, Object>> LAST = new HashMap<>();

    // ---- Casting ----

    /** Can the herd name an animal at all? */
    static void check(ServerPlayer p, ArtsCast cast) {
        // Stores the aimed surface on the cast so release() can fall back to it when its own block
        // ray misses.
        cast.point = ArtsTargets.aimedSurface(p, aim(cast.mastery));
        // The refusal shows the gathering radius cut to whole blocks.
        double radius = gather(cast.mastery);
        // The caster's current herd, if any, is passed so the rules can take it into account.
        if (!StampedeRules.any(p, radius, HERDS.get(p.getUUID()))) {
            throw Refusal.of(NO_ANIMALS, ArcanaText.num((int) radius));
        }
    }

    /**
     * Forms the herd. Every refusal happens before the old herd is cancelled, so a failed cast
     * leaves the old herd running.
     */
    static void release(ServerPlayer p, ArtsCast cast) {
        double range = aim(cast.mastery);
        double radius = gather(cast.mastery);

        // The target: the block in the crosshair, else the surface aimed at in the check.
        BlockHitResult hit = BeginnerTargets.block(p, range);
        // A block under the crosshair wins over the surface stored by check(); if both are missing
        // the cast is refused.
        Vec3 target = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : cast.point;
        if (target == null) throw Refusal.of("arcana.stampede.no_surface", ArcanaText.num((int) range));

        // The old herd is passed to gather() in the same way as to any() in check().
        Herd old = HERDS.get(p.getUUID());
        // Claims at most herd(mastery) animals.
        List<Mob> chosen = StampedeRules.gather(p, radius, herd(cast.mastery), old);
        if (chosen.isEmpty()) throw Refusal.of(NO_ANIMALS, ArcanaText.num((int) radius));

        // Replace the old herd only once a new one is certain to form.
        if (old != null && old.task != null) ArtsTasks.cancel(old.task);

        // The old task is cancelled before the new herd is stored; end() removes HERDS and CLAIMED
        // entries with the two-argument form, so the old herd can never remove the new herd's
        // entries.
        Herd h = new Herd(p, cast, target);
        // Only a tier 1+ cast still held at release can become a drive; otherwise pending is false
        // and the herd stays a plain charge.
        h.pending = cast.tier >= 1 && MagicServer.INSTANCE.holding(p, SPELL);
        for (int i = 0; i < chosen.size(); i++) {
            // Each beast starts with its slot in the ring around the target.
            StampedeBeast b = new StampedeBeast(chosen.get(i), i, h.seed * 31 + i * 7919);
            // Each beast is claimed and mapped to this herd, which keeps it out of other searches
            // and lets the hooks find its herd.
            b.claim();
            // Starting slots spiral out from the target, so no two beasts run to the same point.
            b.slot = spiral(h, i);
            h.beasts.add(b);
            CLAIMED.put(b.id, h);
        }

        // A held cast lives long enough for the drive and follow phases.
        int life = h.pending ? (h.chargeTicks + DRIVE_TICKS + FOLLOW_TICKS + 80)
                : h.chargeTicks + 5;
        // Example at mastery 0: a held cast lives 80 + 1200 + 12000 + 80 = 13360 ticks, long
        // enough for every phase; a plain charge lives 85 ticks and step() ends it at 80.
        h.task = ArtsTasks.start(p, SPELL, life, (t, c, age) -> step(h, c, age),
                (t, c, reason) -> end(h, c, reason));

        // Stored last, so the hooks see the herd only after it is complete.
        HERDS.put(p.getUUID(), h);

        // The opening horn shows no threads; each beast's effect carries its own arrival delay.
        horn(h, p, target, radius, false);
        // Every beast rides its own thread, timed by its distance from the mouth.
        Vec3 mouth = mouth(p);
        // The vector packs the gait, a goat flag and the arrival delay; the effect lasts the task
        // life plus 40 ticks so it covers the final fade.
        for (StampedeBeast b : h.beasts) {
            b.gait = GAIT_CHARGE;
            double arrive = THREAD_DELAY + THREAD_PER_BLOCK * mouth.distanceTo(b.mob.getEyePosition());
            b.fx = ArtsVisuals.make(h.level, STYLE).part(BEAST).owner(p)
                    .target(b.mob).power(h.mastery, h.tier)
                    .at(b.mob.position())
                    .vector(new Vec3(0, b.goat ? 1 : 0, arrive))
                    .radius(b.mob.getBbWidth())
                    .duration(life + COMMIT_TICKS * 2)
                    .seed(b.seed)
                    .live().id();
        }
        // Mark at the ground below the target, lasting for the charge plus the fade.
        h.markFx = mark(h, p, target);

        ServerLevel level = h.level;
        ArtsTargets.sound(level, p.getEyePosition(),
                net.minecraft.sounds.SoundEvents.GOAT_HORN_SOUND_VARIANTS.get(0).value(),
                3.0F, 0.92F);
        ArtsTargets.sound(level, p.getEyePosition(),
                net.minecraft.sounds.SoundEvents.COW_AMBIENT, 1.4F, 0.55F);
        ArtsTargets.sound(level, target, net.minecraft.sounds.SoundEvents.HORSE_GALLOP,
                1.2F, 0.6F);
        // The first hoofbeat check comes 6 ticks after the cast.
        h.nextRumble = h.born + 6;
    }

    /** One horn blast from the caster's mouth toward a point, optionally with a
     *  thread to every beast. */
    private static void horn(Herd h, ServerPlayer p, Vec3 toward, double radius, boolean threads) {
        // Each horn is drawn from the mouth and aimed at the given point.
        Vec3 mouth = mouth(p);
        Vec3 dir = toward.subtract(mouth);
        // When the point lies within 0.01 blocks of the mouth, the look direction is used, since
        // normalising a near-zero vector would break.
        dir = dir.lengthSqr() < 1.0E-4 ? p.getLookAngle() : dir.normalize();

        ArrayList<Vec3> points = new ArrayList<>(h.beasts.size() + 1);
        // The aimed point always comes first in the point list.
        points.add(toward);
        if (threads) {
            for (StampedeBeast b : h.beasts) {
                // The list is capped at 64 entries, so at most 63 beast threads are sent.
                if (points.size() >= 64) break;
                points.add(b.mob.getEyePosition());
            }
        }
        // A one-shot effect; unlike the live beast, mark and drive effects, it is never updated or
        // finished.
        ArtsVisuals.make(h.level, STYLE).part(HORN).owner(p).target(p)
                .power(h.mastery, h.tier)
                .at(mouth).vector(dir).radius(radius)
                .duration(HORN_TICKS).seed(h.seed + (int) h.level.getGameTime())
                .points(points).send();
    }

    /**
     * Returns the id so commit(), recharge() and end() can finish the mark early.
     */
    private static UUID mark(Herd h, ServerPlayer p, Vec3 target) {
        return ArtsVisuals.make(h.level, STYLE).part(MARK).owner(p)
                .power(h.mastery, h.tier)
                .at(ground(h.level, target))
                .radius(2.5)
                .duration(h.chargeTicks + CALM_FADE)
                .seed(h.seed + (int) h.level.getGameTime())
                .live().id();
    }

    /** The horn's mouth: just ahead of and a little below the eyes. */
    static Vec3 mouth(LivingEntity p) {
        // Example: looking level, the mouth is 0.28 blocks ahead of the eyes and 0.14 below them.
        return p.getEyePosition().add(p.getLookAngle().scale(0.28)).add(0, -0.14, 0);
    }

    /**
     * Drops a point onto the top of the first solid collision shape below it, so effects sit on
     * the ground. Example: a point floating over grass whose top is at y 64 returns y 64.0. If
     * nothing solid is found within 6 blocks, the point is returned unchanged.
     */
    private static Vec3 ground(ServerLevel level, Vec3 at) {
        // The scan starts 0.2 above the point and moves down one block at a time.
        BlockPos pos = BlockPos.containing(at.x, at.y + 0.2, at.z);
        for (int i = 0; i < 6; i++) {
            BlockState state = level.getBlockState(pos);
            if (!state.getCollisionShape(level, pos).isEmpty()) {
                return new Vec3(at.x, pos.getY() + state.getCollisionShape(level, pos).max(Direction.Axis.Y), at.z);
            }
            pos = pos.below();
        }
        return at;
    }

    /** The loose ring a herd holds around its mark: slot i of N spirals outward. */
    private static Vec3 spiral(Herd h, int i) {
        // Example radii: slot 0 sits 0.81 blocks out, slot 3 2.15 and slot 15 4.53. Since the
        // radius grows with the square root of the index, slots fill the disc evenly.
        double r = SLOT * Math.sqrt(i + 0.5);
        // Consecutive slots turn by 2.39996 radians (about 137.5 degrees), so they do not line up
        // in spokes; a seed-based offset rotates the whole pattern per herd.
        double a = i * 2.39996 + StampedeBeast.hash(h.seed, 5) * Math.PI * 2;
        return new Vec3(Math.cos(a) * r, 0, Math.sin(a) * r);
    }

    // ---- The herd's task ----

    private static boolean step(Herd h, ServerPlayer c, int age) {
        // Runs every tick while the task lives; returning false ends the task, after which the end
        // callback runs.
        long now = h.level.getGameTime();
        // Removing lost beasts first means an emptied herd ends at once instead of steering
        // nothing.
        prune(h, c);
        if (h.beasts.isEmpty()) {
            h.ending = "no animals left";
            return false;
        }
        // Every beast is measured once before any steering this tick.
        for (StampedeBeast b : h.beasts) b.measure();

        switch (h.phase) {
            case CHARGING -> {
                // commit() may switch the herd to DRIVING, so the phase is checked again before
                // charging.
                if (h.pending) commit(h, c, now);
                if (h.phase == CHARGING) {
                    // Only a charge that is no longer waiting on a hold times out, chargeTicks
                    // after its phase started.
                    if (!h.pending && now - h.phaseStart >= h.chargeTicks) {
                        h.ending = "calmed";
                        return false;
                    }
                    charge(h, c, now);
                }
            }
            case DRIVING -> {
                // drive() returns false when the drive ends without a follow phase.
                if (!drive(h, c, now)) return false;
            }
            case FOLLOWING -> {
                // The follow phase ends after FOLLOW_TICKS, and the beasts are released with
                // scatter set.
                if (now - h.phaseStart >= FOLLOW_TICKS) {
                    h.ending = "grazing";
                    h.scatter = true;
                    return false;
                }
                follow(h, c, now);
            }
            default -> {}
        }
        // Quarry chases run after the phase logic, which skips beasts that have a quarry, so they
        // steer their own beasts.
        quarries(h, c, now);
        trample(h, c, now);
        sounds(h, now);
        visuals(h, c, now);
        // Any phase that reaches this line keeps the task alive.
        return true;
    }

    /** Drops (and counts) beasts that died, left the level, got ridden or leashed,
     *  or in Follow strayed beyond STRAGGLER blocks of the caster. */
    private static void prune(Herd h, ServerPlayer c) {
        // An explicit iterator is used so beasts can be removed while looping.
        for (Iterator<StampedeBeast> it = h.beasts.iterator(); it.hasNext();) {
            StampedeBeast b = it.next();
            Mob m = b.mob;
            // Dead, removed or moved beasts leave in every phase; the STRAGGLER distance test
            // applies only while following a caster who is present.
            boolean gone = !m.isAlive() || m.isRemoved() || m.level() != h.level
                    // Ridden, carrying or leashed beasts leave the herd.
                    || m.isVehicle() || m.isPassenger() || m.isLeashed()
                    || h.phase == FOLLOWING && c != null
                    && m.distanceToSqr(c) > STRAGGLER * STRAGGLER;
            if (!gone) continue;
            it.remove();
            // Lost beasts are released without scattering and counted in dropped.
            drop(h, b, false);
            h.dropped++;
        }
    }

    /**
     * Releases one beast. The two-argument CLAIMED.remove only removes the claim when it belongs
     * to this herd.
     */
    private static void drop(Herd h, StampedeBeast b, boolean scatter) {
        CLAIMED.remove(b.id, h);
        b.release(scatter);
        // The beast's live effect fades over CALM_FADE ticks; the field is nulled so it is never
        // finished twice.
        if (b.fx != null) {
            ArtsVisuals.finish(b.fx, CALM_FADE);
            b.fx = null;
        }
    }

    // ---- Charging ----

    /** A held cast becomes a drive once held for COMMIT_TICKS; letting go first
     *  leaves a plain charge. */
    private static void commit(Herd h, ServerPlayer c, long now) {
        // Letting go before the commit ends pending for good: the herd stays a plain charge and
        // times out normally.
        if (!MagicServer.INSTANCE.holding(c, SPELL)) { h.pending = false; return; }
        // The cast must be held for COMMIT_TICKS counted from release.
        if (now - h.born < COMMIT_TICKS) return;

        h.pending = false;
        h.phase = DRIVING;
        h.phaseStart = now;
        h.settled = false;
        // Milling during the charge may have moved the slots, so they are reset to the spiral.
        for (StampedeBeast b : h.beasts) b.slot = spiral(h, b.index);
        // The charge mark is finished; the drive shows its own effect instead.
        if (h.markFx != null) {
            ArtsVisuals.finish(h.markFx, 16);
            h.markFx = null;
        }
        // The drive begins aimed at the charge target and moves every AIM_EVERY ticks afterwards.
        h.aim = h.target;
        h.driveLast = c.position();
        h.drivePace = 0;
        // The sent values match what the new effect carries, so visuals() does not resend at once.
        h.mode = mode(h, c);
        h.sentMode = h.mode;
        h.sentAim = h.aim;
        h.sentCenter = h.center();
        // The vector packs the mode; the points carry the aim and the herd centre. It lasts 1200 +
        // 40 ticks.
        h.driveFx = ArtsVisuals.make(h.level, STYLE).part(DRIVE).owner(c)
                .target(c).power(h.mastery, h.tier)
                .at(c.position()).vector(new Vec3(h.mode, 5, 0))
                .radius(DRIVE_AIM)
                .duration(DRIVE_SECONDS * 20 + COMMIT_TICKS * 2)
                .seed(h.seed + 17)
                .points(List.of(h.aim, h.sentCenter))
                .live().id();
        ArtsTargets.sound(h.level, c.getEyePosition(),
                net.minecraft.sounds.SoundEvents.GOAT_HORN_SOUND_VARIANTS.get(5).value(),
                2.4F, 0.95F);
    }

    /** Falls back from the drive to a fresh charge. */
    private static void recharge(Herd h, ServerPlayer c, long now) {
        // Falls back to a charge with pending false, so the herd can never return to a drive and
        // will calm chargeTicks after this tick.
        h.phase = CHARGING;
        h.phaseStart = now;
        h.settled = false;
        h.crashed = false;
        // The drive's aim becomes the new target while it is still within reach.
        double range = aim(h.mastery) + 1;
        // A drive aimed more than aim(mastery) + 1 blocks from the caster keeps the old target
        // instead.
        if (h.aim.distanceToSqr(c.position()) <= range * range) h.target = h.aim;
        // Slots return to the spiral and the mill counters restart, so milling spots repeat the
        // same hash sequence.
        for (StampedeBeast b : h.beasts) {
            b.slot = spiral(h, b.index);
            b.mill = 0;
        }
        if (h.driveFx != null) {
            ArtsVisuals.finish(h.driveFx, 16);
            h.driveFx = null;
        }
        // commit() nulls markFx, so this normally finds nothing; either way a fresh mark is made
        // at the target.
        if (h.markFx != null) ArtsVisuals.finish(h.markFx, 16);
        h.markFx = mark(h, c, h.target);
        ArtsTargets.sound(h.level, h.target,
                net.minecraft.sounds.SoundEvents.HORSE_GALLOP,
                1.2F, 0.6F);
    }

    /** Beasts run to their slots around the target; near it they go for prey, and
     *  once at a slot they mill about it. */
    private static void charge(Herd h, @Nullable ServerPlayer c, long now) {
        // Prey is gathered once per tick and shared by all beasts.
        List<LivingEntity> prey = prey(h, c, now);
        for (StampedeBeast b : h.beasts) {
            // Beasts chasing a rally quarry are steered by quarries() instead.
            if (b.quarry != null) continue; // chasing a quarry

            // Only horizontal distance to the target counts here.
            double tx = b.mob.getX() - h.target.x, tz = b.mob.getZ() - h.target.z;
            double near = tx * tx + tz * tz;
            // The first beast close to the target sets off the crash.
            if (!h.crashed && near < CRASH_NEAR * CRASH_NEAR) crash(h, b, now);
            // Beasts start hunting only within HUNT_NEAR of the target, and only when there is
            // prey.
            if (near < HUNT_NEAR * HUNT_NEAR && !prey.isEmpty()) {
                // The nearest prey this beast has not struck in this window; null when it has
                // struck all of them.
                LivingEntity quarry = hunt(h, b, prey, now);
                if (quarry != null) {
                    // Aim a little past the quarry so the beast runs through it.
                    Vec3 to = new Vec3(quarry.getX() - b.mob.getX(), 0,
                            quarry.getZ() - b.mob.getZ());
                    // Example: a quarry 4 blocks east is aimed at 1.6 blocks past it; when beast
                    // and quarry overlap, the quarry's own position is used.
                    Vec3 through = to.lengthSqr() < 1.0E-4 ? quarry.position()
                            : quarry.position().add(to.normalize().scale(HUNT_THROUGH));
                    b.go(through, CHARGE_PACE, now);
                    continue;
                }
            }
            // Slot offsets are horizontal; the target supplies the height.
            Vec3 dest = h.target.add(b.slot);
            // The arrival test uses the beast's own height, so only horizontal distance matters.
            if (b.mob.position().distanceToSqr(dest.x, b.mob.getY(), dest.z) < MILL_NEAR * MILL_NEAR) {
                // Arrived: pick a new random spot near the target to mill toward.
                if (!h.crashed) crash(h, b, now);
                // Raising the mill count changes the hash keys, so each arrival picks a new spot.
                b.mill++;
                // Example: hashes of 0.25 and 0.5 give an angle of 90 degrees and a radius of 1.2
                // + 2.8 * 0.5 = 2.6 blocks.
                double a = StampedeBeast.hash(b.seed, 40 + b.mill) * Math.PI * 2;
                double r = MILL_MIN
                        + (MILL_MAX - MILL_MIN) * StampedeBeast.hash(b.seed, 80 + b.mill);
                b.slot = new Vec3(Math.cos(a) * r, 0, Math.sin(a) * r);
                dest = h.target.add(b.slot);
            }
            // Beasts that have not arrived keep running at charge pace toward their slot.
            b.go(dest, CHARGE_PACE, now);
        }
    }

    /** The herd reaches the target: one crash effect per charge. */
    private static void crash(Herd h, StampedeBeast first, long now) {
        // No crash in the first 6 ticks of a phase; crashed stays false, so a later beast or tick
        // can still trigger it.
        if (now - h.phaseStart < 6) return;
        h.crashed = true;
        Vec3 at = ground(h.level, h.target);
        // The caster is looked up in this level and may be absent; the effect gets no owner then.
        Player c = h.level.getPlayerByUUID(h.caster);
        // The radius grows with the herd: 12 beasts give 2.5 + 1.2 = 3.7.
        ArtsVisuals.make(h.level, STYLE).part(CRASH).owner(c)
                .power(h.mastery, h.tier)
                .at(at).vector(first.heading())
                .radius(2.5 + 0.1 * h.beasts.size())
                .duration(CRASH_TICKS).seed(h.seed * 7 + (int) now).send();
        ArtsTargets.sound(h.level, at, net.minecraft.sounds.SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.3F, 0.7F);
        ArtsTargets.sound(h.level, at, net.minecraft.sounds.SoundEvents.RAVAGER_STEP, 1.6F, 0.6F);
    }

    // ---- Quarries ----

    /** Enemies near the target that this herd may still strike this window. */
    private static List<LivingEntity> prey(Herd h, @Nullable ServerPlayer c, long now) {
        // Without a present caster there is no one to judge enemies by, so nothing is hunted.
        if (c == null) return List.of();
        Vec3 at = h.target; // the herd hunts around its target
        // Window and cap are read once for the whole filter.
        long window = h.window(now);
        float cap = h.cap();
        // The box reaches 12 blocks sideways and 3 up or down; the circle check below then trims
        // its corners.
        return h.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(HUNT_REACH, 3, HUNT_REACH), e -> {
                    // Claimed beasts of any herd, the caster, the dead and spectators are never
                    // prey.
                    if (e == c || !e.isAlive() || e.isSpectator() || CLAIMED.containsKey(e.getUUID())) return false;
                    double dx = e.getX() - at.x, dz = e.getZ() - at.z;
                    if (dx * dx + dz * dz > HUNT_REACH * HUNT_REACH) return false;
                    double[] dealt = h.dealt.get(e.getUUID());
                    // A victim this herd has already hit up to the cap in this window is skipped;
                    // the 0.01 margin absorbs float rounding.
                    if (dealt != null && dealt[0] == window && dealt[1] >= cap - 0.01) return false;
                    return ArtsTargets.enemy(c, e);
                });
    }

    /** The prey nearest this beast that it hasn't struck in the current window. */
    @Nullable
    private static LivingEntity hunt(Herd h, StampedeBeast b, List<LivingEntity> prey, long now) {
        // Skips prey this beast has already struck in the current window, so each beast hits each
        // victim at most once per window.
        long window = h.window(now);
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : prey) {
            Long last = b.struck.get(e.getUUID());
            if (last != null && last == window) continue;
            // Squared distances are enough for comparing.
            double d = e.distanceToSqr(b.mob);
            if (d < bestD) { bestD = d; best = e; }
        }
        // Null when the list is empty or this beast has already struck every entry this window.
        return best;
    }

    // ---- The drive ----

    /** Drive mode from the caster: crouch to circle, sprint or ride fast to run,
     *  otherwise walk. */
    private static int mode(Herd h, ServerPlayer c) {
        // Crouching takes precedence over sprinting or riding.
        if (c.isShiftKeyDown()) return GAIT_CIRCLE;
        // && binds tighter than ||: a sprinting caster runs, and so does a riding caster whose
        // smoothed pace is above 0.22 blocks per tick.
        return c.isSprinting() || c.isPassenger() && h.drivePace > RIDE_RUN ? GAIT_RUN : GAIT_WALK;
    }

    private static boolean drive(Herd h, ServerPlayer c, long now) {
        // Ticks since the drive phase began, including the unsettled grace period.
        long t = now - h.phaseStart;
        boolean held = MagicServer.INSTANCE.holding(c, SPELL);

        // Before settling, letting go costs nothing and falls back to a charge.
        if (!h.settled) {
            if (!held) {
                recharge(h, c, now);
                return true;
            }
            // Settles COMMIT_TICKS into the drive, so at least 40 ticks after release.
            if (t >= COMMIT_TICKS) {
                if (h.paid) {
                    // If mana runs short at this point, the drive falls back to a charge instead
                    // of ending.
                    if (!ManaPool.spend(c, driveCost(h.tier) - COST)) {
                        c.displayClientMessage(ArcanaText.tr(NO_DRIVE), true);
                        recharge(h, c, now);
                        return true;
                    }
                    // The mana change is pushed to the caster's client after each successful
                    // spend.
                    MagicServer.INSTANCE.sync(c, false);
                }
                h.settled = true;
                h.settledAt = now;
            }
        } else if (!held || t >= DRIVE_TICKS) {
            // At tier 2 both letting go and the time running out lead into the follow phase.
            if (h.tier >= 2) { // tier 2: the herd follows the caster
                startFollow(h, c, now);
                return true;
            }
            // Below tier 2 the herd ends here and its beasts are released without scattering.
            h.ending = t >= DRIVE_TICKS ? "drive over" : "let go";
            return false;
        }

        // Upkeep: UPKEEP mana per second of settled driving.
        long paidFor = now - h.settledAt;
        // Upkeep falls due every 20 ticks after settling, never on the settling tick itself.
        // Example: settled at 1000, paid at 1020, 1040 and so on.
        if (h.settled && h.paid && paidFor > 0 && paidFor % 20 == 0) {
            // Unlike the settling price, a failed upkeep ends the herd outright.
            if (!ManaPool.spend(c, UPKEEP)) {
                c.displayClientMessage(ArcanaText.tr(NO_UPKEEP), true);
                h.ending = "out of magic";
                return false;
            }
            MagicServer.INSTANCE.sync(c, false);
            h.upkept++;
        }
        // A ray that misses keeps the previous aim.
        if (t % AIM_EVERY == 0) {
            BlockHitResult hit = BeginnerTargets.block(c, DRIVE_AIM);
            if (hit.getType() == HitResult.Type.BLOCK) h.aim = hit.getLocation();
        }

        // The caster's smoothed ground speed; big jumps such as teleports are ignored.
        Vec3 at = c.position();
        // Only horizontal movement counts toward pace.
        double dx = at.x - h.driveLast.x, dz = at.z - h.driveLast.z;
        double step = Math.sqrt(dx * dx + dz * dz);
        // Steps of 6 blocks or more are skipped; otherwise pace is 70% old plus 30% new, so a
        // steady 0.2 blocks per tick converges on 0.2.
        if (step < 6) h.drivePace = h.drivePace * 0.7 + step * 0.3;
        // Updated even after a skipped jump, so the next step is measured from the new spot.
        h.driveLast = at;

        // The mode is read again each tick, so the caster can switch gait at any moment.
        h.mode = mode(h, c);
        int n = h.beasts.size();
        // At 0.0684 radians per tick the ring turns once in about 92 ticks.
        double spin = 0.0684; // radians per tick
        for (StampedeBeast b : h.beasts) {
            // Beasts chasing a quarry are left to quarries().
            if (b.quarry != null) continue;
            if (h.mode == GAIT_CIRCLE) {
                // A ring around the aim that turns over time; each beast has its own
                // jittered station, drift, radius and pace.
                double spacing = Math.PI * 2 / Math.max(1, n);
                // Stations are spread evenly by index, each shifted by up to 0.25 radians either
                // way.
                double jitter = (StampedeBeast.hash(b.seed, 12) - 0.5) * 2 * SPACING_JITTER;
                // A slow sway of up to 0.35 radians, with its own frequency (0.012 to 0.024 per
                // tick) and phase for each beast.
                double drift = 0.35 * Math.sin(t * (0.012 + 0.012 * StampedeBeast.hash(b.seed, 13))
                        + StampedeBeast.hash(b.seed, 14) * Math.PI * 2);
                // Example: radii range from 4.2 to 5.8 blocks.
                double r = CIRCLE_RADIUS + (StampedeBeast.hash(b.seed, 11) - 0.5) * 2 * RING_JITTER;
                // Angle from the beast's even share, its jitter and sway, a per-herd offset, the
                // ring's turning and the fixed lead.
                double a = b.index * spacing + jitter + drift
                        + StampedeBeast.hash(h.seed, 9) * Math.PI * 2 + spin * t + LEAD;
                // Each beast gallops at 92% to 108% of GALLOP_PACE, about 0.35 to 0.41.
                double pace = GALLOP_PACE * (0.92 + 0.16 * StampedeBeast.hash(b.seed, 15));
                b.go(h.aim.add(Math.cos(a) * r, 0, Math.sin(a) * r), pace, now);
            } else {
                // Walk or run to the slot around the aim; stand once there.
                Vec3 dest = h.aim.add(b.slot);
                // Horizontal arrival test, as in the charge, but the beast stands still instead of
                // milling.
                if (b.mob.position().distanceToSqr(dest.x, b.mob.getY(), dest.z) < ARRIVED * ARRIVED) {
                    b.stand(now);
                } else {
                    // Walk and run differ only in pace; both head for the spiral slot around the
                    // aim.
                    b.go(dest, h.mode == GAIT_RUN
                            ? RUN_PACE : WALK_PACE, now);
                }
            }
        }
        return true;
    }

    // ---- Follow ----

    private static void startFollow(Herd h, ServerPlayer c, long now) {
        // Called only from drive() at tier 2, once the caster lets go or the drive runs out.
        h.phase = FOLLOWING;
        h.phaseStart = now;
        // The drive effect is finished and replaced by the follow effect below.
        if (h.driveFx != null) {
            ArtsVisuals.finish(h.driveFx, 16);
            h.driveFx = null;
        }
        // Starts pace measurement from the caster's current spot.
        h.casterLast = c.position();
        Vec3 look = c.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Heading starts from the look direction; when looking almost straight up or down, the
        // previous heading is kept.
        if (flat.lengthSqr() > 1.0E-4) h.heading = flat.normalize();
        // The follow effect is refreshed every 40 ticks by visuals().
        h.followFx = ArtsVisuals.make(h.level, STYLE).part(FOLLOW).owner(c)
                .target(c).power(h.mastery, h.tier)
                .at(c.position()).radius(4)
                .duration(FOLLOW_TICKS + 40).seed(h.seed + 23)
                .points(List.of(h.center())).live().id();
        // A horn blast with a thread to every beast.
        horn(h, c, h.center(), 0, true);
        // The horn call that starts the follow phase.
        ArtsTargets.sound(h.level, c.getEyePosition(),
                net.minecraft.sounds.SoundEvents.GOAT_HORN_SOUND_VARIANTS.get(1).value(),
                1.6F, 1.05F);
    }

    private static void follow(Herd h, ServerPlayer c, long now) {
        // The caster's smoothed pace and heading drive the formation.
        Vec3 at = c.position();
        // Only horizontal movement counts, as in the drive.
        double dx = at.x - h.casterLast.x, dz = at.z - h.casterLast.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        // Steps of 6 blocks or more are skipped; pace is 75% old plus 25% new.
        if (d < 6) h.casterPace = h.casterPace * 0.75 + d * 0.25;
        // Heading changes only on real movement, so standing still or teleporting keeps the rows
        // where they are.
        if (d > 0.03 && d < 6) {
            Vec3 dir = new Vec3(dx / d, 0, dz / d);
            // Each tick the heading turns 15% toward the newest step.
            h.heading = h.heading.scale(0.85).add(dir.scale(0.15));
            // If the blend cancels out, as when the caster reverses sharply, the heading snaps to
            // the new step.
            h.heading = h.heading.lengthSqr() < 1.0E-6 ? dir : h.heading.normalize();
        }
        // Saved for the next tick's step measurement.
        h.casterLast = at;

        // Rows of four behind the caster, spread sideways.
        Vec3 side = new Vec3(-h.heading.z, 0, h.heading.x);
        // Index is the beast's original place, so gaps left by dropped beasts stay open in the
        // rows.
        for (StampedeBeast b : h.beasts) {
            // Beasts chasing a quarry are left to quarries().
            if (b.quarry != null) continue; // off chasing a quarry
            // Example: beast 5 lands in row 1, column 1.
            int row = b.index / 4, col = b.index % 4;
            // Columns sit at -2.85, -0.95, 0.95 and 2.85 blocks to the side, each shifted by up to
            // 0.4.
            double lateral = (col - 1.5) * 1.9
                    + (StampedeBeast.hash(b.seed, 3) - 0.5) * 0.8;
            // Example: row 1 trails 5.3 to 6.1 blocks behind the caster.
            double back = 3.2 + row * 2.1 + StampedeBeast.hash(b.seed, 4) * RING_JITTER;
            Vec3 dest = at.subtract(h.heading.scale(back)).add(side.scale(lateral));
            // Horizontal gap between the beast and its place.
            double gap = Math.sqrt(b.mob.position().distanceToSqr(dest.x, b.mob.getY(), dest.z));
            // In place while the caster stands still: stand.
            if (gap < 1.5 && h.casterPace < 0.03) {
                b.stand(now);
                continue;
            }
            // Matches the caster's pace plus 0.03 per block of lag beyond 1.5. Example: pace 0.2
            // with a 5.5 block gap gives 0.21 + 0.12 = 0.33, kept between 0.10 and 0.80.
            double pace = Math.clamp(h.casterPace * 1.05 + Math.max(0, gap - 1.5) * 0.03,
                    FOLLOW_MIN, FOLLOW_MAX);
            b.go(dest, pace, now);
        }
    }

    // ---- Struck: the rally (tier 2) ----

    /** When an enemy hurts the caster, up to three free beasts break off to ram it. */
    static void struck(ServerPlayer p, DamageSource source) {
        // Called from the hurt hook after a player has taken damage.
        Herd h = HERDS.get(p.getUUID());
        // Rally needs tier 2 and a herd that has left the charge phase.
        if (h == null || h.tier < 2 || h.phase == CHARGING) return;
        // Only a living enemy other than the caster can be rallied against.
        if (!(source.getEntity() instanceof LivingEntity attacker) || attacker == p
                || !attacker.isAlive() || !ArtsTargets.enemy(p, attacker)) return;
        // The attacker must be in the same level and within 16 blocks of the caster.
        if (attacker.level() != p.level() || attacker.distanceToSqr(p) > 16 * 16) return;

        long now = h.level.getGameTime();
        long window = h.window(now);
        double[] dealt = h.dealt.get(attacker.getUUID());
        // An attacker already hit up to this window's cap gets no new chasers.
        if (dealt != null && dealt[0] == window && dealt[1] >= h.cap() - 0.01) return; // already at the cap

        // At most three beasts ram one assailant.
        int chasing = 0;
        // Counts beasts already chasing this attacker, so repeated hits do not send more than
        // three.
        for (StampedeBeast b : h.beasts) if (b.quarry == attacker) chasing++;
        if (chasing >= 3) return;

        // The nearest free beasts that haven't struck it this window go after it.
        ArrayList<StampedeBeast> free = new ArrayList<>();
        // Free beasts have no quarry and have not struck this attacker in this window.
        for (StampedeBeast b : h.beasts) {
            if (b.quarry != null) continue;
            Long hit = b.struck.get(attacker.getUUID());
            if (hit != null && hit == window) continue;
            free.add(b);
        }
        // Nearest free beasts go first.
        free.sort(Comparator.comparingDouble(b -> b.mob.distanceToSqr(attacker)));
        // Example: with one beast already chasing, at most two more are sent, each chasing for 100
        // ticks.
        int sent = 0;
        for (StampedeBeast b : free) {
            if (chasing + sent >= 3) break;
            b.quarry = attacker;
            b.quarryUntil = now + BREAK_TICKS;
            sent++;
        }
        // Nothing was sent, so there is no effect or sound.
        if (sent == 0) return;

        // Extend the running rally effect, or start one.
        UUID existing = h.rallies.get(attacker.getUUID());
        // The running effect is extended rather than duplicated. It is updated with its age in the
        // vector and a new length of age + 120, so it lasts 120 more ticks from now.
        ArtsVisuals.Effect cur = existing == null ? null : ArtsVisuals.current(existing);
        if (cur != null) {
            int age = (int) Math.max(0, now - cur.born());
            ArtsVisuals.update(cur.with(1, attacker.position(),
                    new Vec3(age, 0, 0), cur.born(), age + BREAK_TICKS + 20, cur.points()), h.level);
        } else {
            UUID fx = ArtsVisuals.make(h.level, STYLE).part(RALLY).owner(p)
                    .target(attacker).power(h.mastery, h.tier)
                    .at(attacker.position()).vector(Vec3.ZERO)
                    .radius(Math.max(1, attacker.getBbWidth()))
                    .duration(BREAK_TICKS + 20).seed(h.seed + attacker.getId())
                    .live().id();
            // Recorded so quarries() can finish the effect once no beast chases this attacker.
            h.rallies.put(attacker.getUUID(), fx);
        }
        // The horn call and angry sound play only when at least one beast was sent.
        ArtsTargets.sound(h.level, p.getEyePosition(),
                net.minecraft.sounds.SoundEvents.GOAT_HORN_SOUND_VARIANTS.get(2).value(),
                1.8F, 1.15F);
        ArtsTargets.sound(h.level, attacker.position(), net.minecraft.sounds.SoundEvents.HORSE_ANGRY, 1.0F, 0.8F);
    }

    /**
     * Steers every beast that has a quarry and drops the quarry once the chase is over.
     */
    private static void quarries(Herd h, ServerPlayer c, long now) {
        for (StampedeBeast b : h.beasts) {
            LivingEntity q = b.quarry;
            if (q == null) continue;
            Long hit = b.struck.get(q.getUUID());
            // A chase ends on timeout, when the quarry dies, is removed, changes level, gets more
            // than 24 blocks away or stops being an enemy, or once this beast has struck it in
            // this window.
            boolean done = now >= b.quarryUntil || !q.isAlive() || q.isRemoved()
                    || q.level() != h.level || q.distanceToSqr(b.mob) > 24 * 24
                    || !ArtsTargets.enemy(c, q)
                    || hit != null && hit == h.window(now);
            if (done) {
                b.quarry = null;
                continue;
            }
            // Chasing beasts run at the fastest pace straight at the quarry.
            b.go(q.position(), BREAK_PACE, now);
        }
        // Rally effects whose attacker no longer has any chaser fade out and are removed.
        for (Iterator<Map.Entry<UUID, UUID>> it = h.rallies.entrySet().iterator(); it.hasNext();) {
            Map.Entry<UUID, UUID> e = it.next();
            boolean chased = false;
            for (StampedeBeast b : h.beasts) {
                if (b.quarry != null && b.quarry.getUUID().equals(e.getKey())) { chased = true; break; }
            }
            if (!chased) {
                ArtsVisuals.finish(e.getValue(), 12);
                it.remove();
            }
        }
    }

    // ---- Trampling and knockback ----

    /** Whether a running beast hurts what it runs into: always when chasing a quarry,
     *  always while charging, while driving unless walking, never while following. */
    private static boolean tramples(Herd h, StampedeBeast b) {
        // A quarry chase always tramples; otherwise the phase and gait decide.
        if (b.quarry != null) return true;
        return switch (h.phase) {
            case CHARGING -> true;
            case DRIVING -> h.mode != GAIT_WALK;
            default -> false;
        };
    }

    private static void trample(Herd h, ServerPlayer c, long now) {
        for (StampedeBeast b : h.beasts) {
            // Beasts slower than PART_PACE neither swerve nor strike.
            if (b.pace < PART_PACE) continue;
            // Only beasts above HIT_PACE, and in a trampling phase or chase, may strike.
            boolean hits = b.pace >= HIT_PACE && tramples(h, b);
            AABB box = b.mob.getBoundingBox();
            // The strike test uses a 0.3-block margin; the search below uses 1.3 so allies are
            // seen sooner.
            AABB reach = box.inflate(HIT_REACH); // a little past the body
            for (LivingEntity e : h.level.getEntitiesOfClass(LivingEntity.class,
                    box.inflate(PART_REACH),
                    e -> e != b.mob && e.isAlive() && !e.isSpectator() && !CLAIMED.containsKey(e.getUUID()))) {
                // Allies are checked before any strike test, so they are never hit even when
                // touched.
                if (ArtsTargets.ally(c, e)) {
                    // Allies are stepped around, not trampled.
                    swerve(h, b, e);
                    continue;
                }
                // Enemies must touch the narrower strike box.
                if (!hits || !reach.intersects(e.getBoundingBox())) continue;
                // A beast chasing a quarry only hits that quarry.
                if (b.quarry != null && b.quarry != e) continue;
                // Only entities the caster counts as enemies are struck.
                if (!ArtsTargets.enemy(c, e)) continue;
                strike(h, c, b, e, now);
            }
            // Don't run off drops deeper than SAFE_DROP.
            Vec3 motion = b.mob.getDeltaMovement();
            // Each tick a beast whose motion leads over a drop deeper than SAFE_DROP is halted.
            if (b.brink(h.level, motion, SAFE_DROP)) {
                b.halt(now);
            }
        }
    }

    /** Nudges a beast sideways, away from an ally ahead of it. */
    private static void swerve(Herd h, StampedeBeast b, LivingEntity ally) {
        // Only horizontal motion is compared with the ally's direction.
        Vec3 motion = b.mob.getDeltaMovement();
        Vec3 flat = new Vec3(motion.x, 0, motion.z);
        Vec3 to = new Vec3(ally.getX() - b.mob.getX(), 0, ally.getZ() - b.mob.getZ());
        // No nudge when the beast is almost still or the ally is beside or behind it.
        if (flat.lengthSqr() < 1.0E-4 || to.dot(flat) <= 0) return;
        // A unit vector at right angles to the motion, turned a quarter to the left.
        Vec3 side = new Vec3(-flat.z, 0, flat.x).normalize();
        double s = Math.signum(side.dot(to));
        // Pushes away from the ally's side; an ally dead ahead gives a sign of 0 and is passed on
        // the left.
        Vec3 push = side.scale((s == 0 ? 1.0 : -s) * PART_PUSH);
        // A nudge that would send the beast over an unsafe drop is skipped.
        if (!b.brink(h.level, push, SAFE_DROP)) {
            b.mob.setDeltaMovement(motion.add(push));
        }
    }

    /** One trample hit: capped per victim per window, then knocked back along the
     *  beast's heading and tossed up a little (less for knockback resistance). */
    private static void strike(Herd h, ServerPlayer c, StampedeBeast b, LivingEntity e, long now) {
        // One strike per beast per victim per window, then the herd-wide cap per victim per
        // window.
        long window = h.window(now);
        Long last = b.struck.get(e.getUUID());
        if (last != null && last == window) return;
        // The strike is recorded before the cap and the hit are checked, so a capped or failed
        // strike still uses up this beast's strike for the window.
        b.struck.put(e.getUUID(), window);

        // The dealt entry is made on first contact and zeroed when a new window begins.
        double[] dealt = h.dealt.computeIfAbsent(e.getUUID(), k -> new double[]{window, 0});
        if (dealt[0] != window) {
            dealt[0] = window;
            dealt[1] = 0;
        }
        // Example at mastery 5 while charging: damage 3.5, cap 14; after 12.5 dealt only 1.5
        // lands, and after that nothing does.
        float amount = (float) Math.min(h.damage, h.cap() - dealt[1]);
        if (amount <= 0.01f) return;

        // Direction and prior motion are captured before the hit changes the victim's motion.
        Vec3 dir = b.heading();
        Vec3 before = e.getDeltaMovement();
        // A rejected hit adds no damage, knockback, effect or sound.
        if (!ArtsTargets.hit(c, SPELL, e, b.mob.position(), amount, ArtsDamage.FORCE)) return;
        dealt[1] += amount;
        h.hits++;
        // Goat strikes hit harder and larger, but never against bosses.
        boolean goat = b.goat && !ArtsTargets.boss(e);
        Vec3 after = e.getDeltaMovement();
        // Horizontal motion from the hit itself is discarded and its vertical part kept, so only
        // the knockback below moves the victim sideways.
        e.setDeltaMovement(before.x, after.y, before.z); // keep only the hit's vertical push
        // LivingEntity.knockback pushes away from the given direction, so negating the heading
        // sends the victim the way the beast runs.
        e.knockback(KNOCKBACK * (goat ? GOAT_KNOCKBACK : 1), -dir.x, -dir.z);
        double resist = e.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE);
        // Example: resistance 0.4 adds 0.18 * 0.6 = 0.108 upward.
        if (!ArtsTargets.boss(e) && resist < 1) {
            e.setDeltaMovement(e.getDeltaMovement().add(0, TOSS * (1 - resist), 0));
        }
        // Flags the entity so its changed motion is sent to clients.
        e.hurtMarked = true;
        Vec3 at = new Vec3(e.getX(), e.getY(), e.getZ());
        ArtsVisuals.make(h.level, STYLE).part(TRAMPLE).owner(c).target(e)
                .power(h.mastery, h.tier)
                .at(at).vector(dir).radius(goat ? 1.6 : 1.0)
                .duration(TRAMPLE_TICKS)
                .seed(b.seed * 13 + (int) now).send();
        ArtsTargets.sound(h.level, at, net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.1F, 0.75F);
        ArtsTargets.sound(h.level, at, net.minecraft.sounds.SoundEvents.RAVAGER_STEP, 1.0F, 0.9F);
        if (goat) ArtsTargets.sound(h.level, at, net.minecraft.sounds.SoundEvents.GOAT_RAM_IMPACT, 1.2F, 0.9F);
        // Hitting its quarry sends the beast back to its place in the herd.
        if (b.quarry == e) b.quarry = null; // quarry struck, back to the herd
    }

    // ---- Sound ----

    /** A hoofbeat rumble at the running beasts' centre every 5-8 ticks, louder the
     *  more are running, and now and then an ambient call from one of them. */
    private static void sounds(Herd h, long now) {
        // Checks at most once per interval instead of every tick.
        if (now < h.nextRumble) return;
        int running = 0;
        double x = 0, y = 0, z = 0;
        StampedeBeast loud = null;
        for (StampedeBeast b : h.beasts) {
            // Only beasts at pace 0.2 or more count as running.
            if (b.pace < 0.2) continue;
            running++;
            x += b.mob.getX();
            y += b.mob.getY();
            z += b.mob.getZ();
            // The loud one is the first running beast, replaced by any later one whose hash for
            // this tick is above 0.8.
            if (loud == null || StampedeBeast.hash(b.seed, (int) (now % 997)) > 0.8) loud = b;
        }
        double k = StampedeBeast.hash(h.seed, (int) (now % 991));
        // The next check is set even when nothing is running.
        h.nextRumble = now + 5 + (int) (k * 4.0);
        if (running == 0) return;

        Vec3 at = new Vec3(x / running, y / running, z / running);
        // Volume rises 0.08 per running beast up to 2.0; 10 running give 1.5. Pitch shifts with
        // the same hash as the interval.
        ArtsTargets.sound(h.level, at, net.minecraft.sounds.SoundEvents.HORSE_GALLOP,
                (float) Math.min(2.0, 0.7 + 0.08 * running), (float) (0.62 + 0.25 * k));
        // Step volume rises 0.05 per runner up to 1.4, reached at 20 runners.
        ArtsTargets.sound(h.level, at, net.minecraft.sounds.SoundEvents.RAVAGER_STEP,
                (float) Math.min(1.4, 0.4 + 0.05 * running), (float) (0.7 + 0.2 * k));
        // The ambient call plays only when the tick's hash is above 0.55.
        if (loud != null && k > 0.55) loud.mob.playAmbientSound();
    }

    /** Updates the live effects when something they show has changed. */
    private static void visuals(Herd h, ServerPlayer c, long now) {
        for (StampedeBeast b : h.beasts) {
            // A quarry chase shows the break gait; otherwise the phase decides, and while driving
            // the drive mode serves as the gait.
            int gait = b.quarry != null ? GAIT_BREAK : h.phase == CHARGING ? GAIT_CHARGE : h.phase == FOLLOWING ? GAIT_FOLLOW : h.mode;
            // Effects are updated only when the gait changes, not every tick.
            if (gait == b.gait || b.fx == null) continue;
            b.gait = gait;
            ArtsVisuals.Effect cur = ArtsVisuals.current(b.fx);
            if (cur != null) {
                // The update keeps the goat flag and the original arrival delay in z.
                ArtsVisuals.update(cur.with(1, b.mob.position(),
                        new Vec3(gait, b.goat ? 1 : 0, cur.vector().z), cur.born(), cur.duration(), cur.points()), h.level);
            }
        }
        // Drive effect: checked every AIM_EVERY ticks, resent when the mode, the aim
        // or the herd's centre moved.
        if (h.phase == DRIVING && h.driveFx != null && (now - h.phaseStart) % AIM_EVERY == 0) {
            // Checked on the drive's AIM_EVERY ticks, the same ticks the aim refreshes.
            Vec3 center = h.center();
            // Resent when the mode changed, the aim moved more than 0.3 blocks or the centre moved
            // more than 1 block.
            if (h.mode != h.sentMode || h.aim.distanceToSqr(h.sentAim) > 0.09
                    || center.distanceToSqr(h.sentCenter) > 1.0) {
                h.sentMode = h.mode;
                h.sentAim = h.aim;
                h.sentCenter = center;
                ArtsVisuals.Effect cur = ArtsVisuals.current(h.driveFx);
                if (cur != null) {
                    ArtsVisuals.update(cur.with(1, c.position(),
                            new Vec3(h.mode, 5, 0), cur.born(), cur.duration(), List.of(h.aim, center)), h.level);
                }
            }
        }
        // Follow effect: refreshed every 40 ticks.
        if (h.phase == FOLLOWING && h.followFx != null && (now - h.phaseStart) % 40 == 0) {
            // Moved to the caster and the current herd centre every 40 ticks of following.
            ArtsVisuals.Effect cur = ArtsVisuals.current(h.followFx);
            if (cur != null) {
                ArtsVisuals.update(cur.with(1, c.position(),
                        cur.vector(), cur.born(), cur.duration(), List.of(h.center())), h.level);
            }
        }
    }

    // ---- Ending ----

    private static void end(Herd h, @Nullable ServerPlayer c, ArtsTasks.Reason reason) {
        // Called once when the task ends for any reason; it removes the HERDS entry only if it
        // still points to this herd.
        HERDS.remove(h.caster, h);
        // A herd that ends while following scatters even when its time has not run out.
        boolean scatter = h.scatter || h.phase == FOLLOWING;
        // The centre is read before the beasts are released; an empty herd falls back to its
        // target.
        Vec3 center = h.beasts.isEmpty() ? h.target : h.center();
        // Beasts that remain are released without counting as dropped.
        for (StampedeBeast b : h.beasts) drop(h, b, scatter);

        // Every live effect still owned by the herd fades out.
        if (h.markFx != null) { ArtsVisuals.finish(h.markFx, 24); h.markFx = null; }
        if (h.driveFx != null) { ArtsVisuals.finish(h.driveFx, 16); h.driveFx = null; }
        if (h.followFx != null) { ArtsVisuals.finish(h.followFx, 24); h.followFx = null; }
        for (UUID fx : h.rallies.values()) ArtsVisuals.finish(fx, 12);
        h.rallies.clear();
        // The deactivate sound plays only if beasts remained at the end.
        if (!h.beasts.isEmpty()) {
            ArtsTargets.sound(h.level, center, net.minecraft.sounds.SoundEvents.BEACON_DEACTIVATE, 0.5F, 1.5F);
        }

        // Insertion order keeps the summary fields in this order for debug output.
        LinkedHashMap<String, Object> summary = new LinkedHashMap<>();
        summary.put("herd", false);
        summary.put("ended", reason.name());
        // Falls back to the lower-cased task end reason when no phase set its own text.
        summary.put("why", h.ending.isEmpty() ? reason.name().toLowerCase(java.util.Locale.ROOT) : h.ending);
        summary.put("phase", phaseName(h.phase));
        summary.put("animals", h.beasts.size());
        summary.put("dropped", h.dropped);
        summary.put("hits", h.hits);
        summary.put("upkept", h.upkept);
        summary.put("scattered", scatter);
        // Replaces any earlier summary for this caster.
        LAST.put(h.caster, summary);
        // The herd no longer holds its beasts after this.
        h.beasts.clear();
    }

    private static String phaseName(int phase) {
        return switch (phase) {
            case CHARGING -> "charge";
            case DRIVING -> "drive";
            case FOLLOWING -> "follow";
            default -> "?";
        };
    }

    // ---- Event hooks ----

    /** Tier 2: herd beasts take half damage. */
    @SubscribeEvent
    public static void ward(LivingIncomingDamageEvent event) {
        // Skips the guarded work entirely while no beast is claimed.
        if (CLAIMED.isEmpty()) return;
        Guard.rule(FEATURE, () -> {
            Herd h = CLAIMED.get(event.getEntity().getUUID());
            // Only beasts of tier 2 herds take half damage, applied before the damage lands.
            if (h != null && h.tier >= 2) event.setAmount(event.getAmount() * 0.5F);
        }, () -> {});
    }

    /** A hurt caster may rally beasts against the attacker. */
    @SubscribeEvent
    public static void hurt(LivingDamageEvent.Post event) {
        // Only players who actually took damage, and only while some herd exists.
        if (HERDS.isEmpty() || !(event.getEntity() instanceof ServerPlayer p)
                || event.getNewDamage() <= 0) return;
        // Any failure inside struck() is reported by Guard under this feature.
        Guard.run(FEATURE, p, () -> struck(p, event.getSource()));
    }

    /** Herd beasts don't trample farmland. */
    @SubscribeEvent
    public static void farmland(BlockEvent.FarmlandTrampleEvent event) {
        if (CLAIMED.isEmpty()) return;
        Guard.rule(FEATURE, () -> {
            // Cancelling stops a claimed beast from trampling farmland.
            if (CLAIMED.containsKey(event.getEntity().getUUID())) event.setCanceled(true);
        }, () -> {});
    }

    /** Records the breeding player on both parents and the child, if not yet set. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void bred(BabyEntitySpawnEvent event) {
        // Breeding with no player behind it records nothing.
        Player who = event.getCausedByPlayer();
        if (who == null || who.level().isClientSide()) return;
        Guard.run(FEATURE, () -> {
            // Both parents and the child are marked, each only if present.
            for (Mob m : new Mob[]{event.getParentA(), event.getParentB(), event.getChild()}) {
                // The first breeder recorded stays; later breedings never replace it.
                if (m != null && StampedeRules.kind(m) && !m.getPersistentData().hasUUID("arcana_bred_by")) {
                    m.getPersistentData().putUUID("arcana_bred_by", who.getUUID());
                }
            }
        });
    }

    /** Records who name-tagged an animal. An already named animal only takes a new
     *  namer from its recorded namer or their allies. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void named(PlayerInteractEvent.EntityInteract event) {
        // Runs at LOWEST priority and skips events already cancelled, so only name tags that other
        // handlers allowed are recorded.
        if (event.isCanceled() || event.getLevel().isClientSide() || !(event.getTarget() instanceof Mob mob)
                || !StampedeRules.kind(mob)) return;
        ItemStack stack = event.getItemStack();
        // Only a name tag that has a custom name counts.
        if (!stack.is(Items.NAME_TAG) || !stack.has(DataComponents.CUSTOM_NAME)
                || !(event.getEntity() instanceof ServerPlayer tagger)) return;
        Guard.run(FEATURE, tagger, () -> {
            CompoundTag data = mob.getPersistentData();
            // Renaming an already named animal needs its recorded namer or an ally of that namer.
            if (mob.hasCustomName()) {
                // An animal that already has a name but no recorded namer never gets one from a
                // tag.
                if (!data.hasUUID("arcana_named_by")) return; // named with no recorded namer
                UUID namer = data.getUUID("arcana_named_by");
                if (!namer.equals(tagger.getUUID())
                        && !dev.arcana.magic.party.PartyService.areAllied(tagger.server, tagger.getUUID(), namer)) return;
            }
            // A new namer is recorded only once the checks above pass.
            data.putUUID("arcana_named_by", tagger.getUUID());
        });
    }

    /** Tracks the player's spawn point. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void spawnSet(PlayerSetSpawnEvent event) {
        // Cancelled spawn changes are ignored.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer p)) return;
        // Passes the new spawn level and position to StampedeBeds.
        Guard.run(FEATURE, p, () -> StampedeBeds.set(
                p.server, p.getUUID(), event.getSpawnLevel(), event.getNewSpawn()));
    }

    /**
     * Login, respawn and logout each hand the player to StampedeBeds.remember.
     */
    @SubscribeEvent public static void joined(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) Guard.run(FEATURE, p, () -> StampedeBeds.remember(p));
    }

    @SubscribeEvent public static void respawned(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) Guard.run(FEATURE, p, () -> StampedeBeds.remember(p));
    }

    /**
     * Logout also drops the player's last herd summary.
     */
    @SubscribeEvent public static void left(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) Guard.run(FEATURE, p, () -> {
            StampedeBeds.remember(p);
            LAST.remove(p.getUUID());
        });
    }

    /**
     * Clears the shared maps so no herd, claim or summary carries over to the next server run.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        Guard.always("Stampede (cleanup)", () -> {
            HERDS.clear();
            CLAIMED.clear();
            LAST.clear();
        });
    }

    // ---- Debug ----

    public static Map<String, Object> debug(ServerPlayer p) {
        // A live herd reports its full state; otherwise the last summary is returned, if any.
        Herd h = HERDS.get(p.getUUID());
        if (h == null) {
            Map<String, Object> last = LAST.get(p.getUUID());
            return last == null ? Map.of("herd", false) : Map.of("herd", false, "last", last);
        }
        long now = h.level.getGameTime();
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("herd", true);
        out.put("phase", phaseName(h.phase));
        out.put("pending", h.pending);
        out.put("settled", h.settled);
        out.put("crashed", h.crashed);
        out.put("drivePace", Math.round(h.drivePace * 1000) / 1000.0);
        out.put("age", now - h.born);
        out.put("phaseAge", now - h.phaseStart);
        out.put("tier", h.tier);
        out.put("mastery", h.mastery);
        out.put("mode", h.mode);
        out.put("target", List.of(h.target.x, h.target.y, h.target.z));
        out.put("aim", List.of(h.aim.x, h.aim.y, h.aim.z));
        out.put("damage", h.damage);
        out.put("cap", h.cap());
        out.put("hits", h.hits);
        out.put("upkept", h.upkept);
        out.put("dropped", h.dropped);
        out.put("rallies", h.rallies.size());
        ArrayList<Map<String, Object>> animals = new ArrayList<>();
        for (StampedeBeast b : h.beasts) {
            // At most 20 beasts are listed.
            if (animals.size() >= 20) break;
            animals.add(Map.of(
                    "type", net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                            .getKey(b.mob.getType()).getPath(),
                    "gait", b.gait,
                    "pace", Math.round(b.pace * 1000) / 1000.0,
                    "quarry", b.quarry != null,
                    "at", List.of(Math.round(b.mob.getX() * 10) / 10.0,
                            Math.round(b.mob.getY() * 10) / 10.0,
                            Math.round(b.mob.getZ() * 10) / 10.0)));
        }
        out.put("animals", animals);
        LinkedHashMap<String, Object> dealt = new LinkedHashMap<>();
        for (Map.Entry<UUID, double[]> e : h.dealt.entrySet()) {
            // At most 12 victims are listed, keyed by the first 8 characters of their UUID.
            if (dealt.size() >= 12) break;
            // The value is the damage dealt in the victim's last recorded window; it resets only
            // on the next strike in a new window.
            dealt.put(e.getKey().toString().substring(0, 8), e.getValue()[1]);
        }
        out.put("dealt", dealt);
        return out;
    }
}
