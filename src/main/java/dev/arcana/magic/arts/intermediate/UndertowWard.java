package dev.arcana.magic.arts.intermediate;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsRecast;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.beginner.BeginnerTargets;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Undertow Ward: a sphere raised at the cast point that swallows
 * explosions centred inside it. A swallowed blast keeps the blocks
 * inside the sphere intact, costs the caster a mana toll and has its
 * damage to allies in the sphere reduced. Radius, lifetime and reduction
 * grow and the toll falls with practice 0..10. Evolved wards keep hostile
 * blasts as orbs, which a sneaking recast plants on a block inside the
 * ward. A blast that pops the ward ends it.
 */
@EventBusSubscriber(modid = "arcana")
public final class UndertowWard {
    private UndertowWard() {}

    public static final String SPELL = "arcana:undertow_ward";
    public static final int STYLE = 606;

    static final String FEATURE = "Arcana Arts: Undertow Ward";

    public static final double RANGE = 16;
    public static final double PLANT_REACH = 16.0;

    public static final double RADIUS_BASE = 9, RADIUS_FULL = 14;
    public static final int SECONDS_BASE = 180, SECONDS_FULL = 480;
    /** Practice 0: reduces a swallowed blast's damage by 60%; 10: 80%. */
    public static final double REDUCTION_BASE = 0.60, REDUCTION_FULL = 0.80;
    /** Mana toll per swallowed blast: practice 0 / 10. */
    public static final double SWALLOW_COST_BASE = 6, SWALLOW_COST_FULL = 3;
    public static final int COST = 20, MASTER_COST = 30, MAXIMUM_COST = 40, COOLDOWN = 300;
    public static final MagicCatalog.Rank SWALLOW_RANK = MagicCatalog.Rank.ADVANCED;

    public static double radius(int mastery) {
        // Linear in practice clamped to 0..10. Example: practice 4 gives 9 + 5*0.4 = 11 blocks.
        return RADIUS_BASE + (RADIUS_FULL - RADIUS_BASE) * Math.clamp(mastery, 0, 10) / 10.0;
    }
    /** Ticks, rounded to whole seconds. */
    public static int lifeTicks(int mastery) {
        double seconds = SECONDS_BASE + (SECONDS_FULL - SECONDS_BASE)
                * Math.clamp(mastery, 0, 10) / 10.0;
        // Example: practice 5 gives 330 seconds, which is 6600 ticks.
        return 20 * (int) Math.round(seconds);
    }
    public static double reduction(int mastery) {
        return REDUCTION_BASE + (REDUCTION_FULL - REDUCTION_BASE)
                * Math.clamp(mastery, 0, 10) / 10.0;
    }
    /** The mana toll for one swallowed blast at this practice. */
    public static double swallowCost(int mastery) {
        // The toll falls as practice rises. Example: practice 5 gives 4.5 mana.
        return SWALLOW_COST_BASE + (SWALLOW_COST_FULL - SWALLOW_COST_BASE)
                * Math.clamp(mastery, 0, 10) / 10.0;
    }

    public static final Art ART = Art.active(
            SPELL, STYLE, Art.Target.SURFACE, RANGE, UndertowWard::release);

    public static final int WARD = 0, SWALLOW = 1, POP = 2, ORB = 3, PLANT = 4,
            THUD = 5, TRAP = 6, SHOCK = 7;

    /** Most orbs a ward holds at once. */
    public static final int ORB_CAP = 3;
    /** Mana a plant costs. */
    public static final int PLANT_COST = 8;
    public static final int FUSE_TICKS = 30;
    public static final int SMALL_HALF = 1, LARGE_HALF = 2;
    /** Blast power from which an orb counts as strong. */
    public static final float STRONG_POWER = 4.0f;
    public static final int SMALL_BREAK_TICKS = 3, LARGE_BREAK_TICKS = 20;
    public static final int HOLD_TICKS = 20;
    public static final int TRAP_COST = 12, TRAP_TICKS = 20 * 60;
    public static final double TRAP_TRIGGER = 3, TRAP_REACH = 4;
    public static final float TRAP_DAMAGE = 8;
    public static final double TRAP_THROW = 6.0;
    public static final double THROW_SPEED = 0.75, THROW_LIFT = 0.55;
    public static final int INFLATE = 16;
    /** Fade ticks of an expiring ward and of a popped one. */
    public static final int DRAIN_TICKS = 50, POP_FADE = 3;
    /** Render lifetimes of the churn and pop visuals. */
    public static final int SWALLOW_TICKS = 76, POP_TICKS = 44;
    /** Swallows this close in time and space merge into one churn; sounds play at most every SOUND_GAP ticks. */
    public static final int MERGE_TICKS = 4, SOUND_GAP = 3;
    public static final double MERGE_REACH = 4.0;
    /** Ticks an orb takes to rise into orbit, and to fade when its ward ends. */
    public static final int ORB_RISE = 22, SINK_TICKS = 36;
    /** Fade ticks of an orb's visual when it is planted. */
    public static final int HANDOVER = 2;
    public static final double ORB_CLEARANCE = 1.0;
    public static final int DIVE = 8;
    public static final int THUD_TICKS = 54, MIST_TICKS = 26, SPRUNG_FADE = 2;
    public static final int SHOCK_TICKS = 54;

    static final String NO_SURFACE = "arcana.undertow_ward.no_surface";
    static final String NO_ORB = "arcana.undertow_ward.no_orb";
    static final String NO_BLOCK = "arcana.undertow_ward.no_block";
    static final String OUTSIDE = "arcana.undertow_ward.outside";
    static final String PROTECTED = "arcana.undertow_ward.protected";
    /** Not enough mana to plant an orb. */
    static final String NO_PLANT_MAGIC = "arcana.undertow_ward.plant_unpaid";
    /** A blast popped the ward. */
    static final String POPPED = "arcana.undertow_ward.popped";
    /** Not enough mana to swallow a blast. */
    static final String UNPAID = "arcana.undertow_ward.unpaid";

    static final class Orb {
        /** Stable for the orb's whole life: its visual keys on it. */
        final UUID visual = UUID.randomUUID();
        /** Where the orb rises from: the blast point. */
        final Vec3 source;
        /** The orbit slot, unique within a ward. */
        final int slot;
        /** Per-orb variation: phase, plane, wobble phases. */
        final int seed;
        /** The blast reached STRONG_POWER. */
        final boolean strong;
        /** The tick the orb started rising. */
        final long born;
        /** How high this orb can float, measured when it was made. */
        final double ceiling;

        Orb(Vec3 source, int slot, boolean strong, long born, double ceiling) {
            this.source = source;
            this.slot = slot;
            this.strong = strong;
            this.born = born;
            this.ceiling = ceiling;
            // The seed is folded from the visual id, so an orb's motion is reproducible from its
            // id.
            long bits = visual.getLeastSignificantBits() ^ visual.getMostSignificantBits();
            this.seed = (int) bits;
        }
    }

    /**
     * One standing ward: a sphere fixed at the cast point.
     */
    static final class Ward {
        final UUID id = UUID.randomUUID();
        final UUID owner;
        final ServerLevel level;
        final Vec3 center;
        final double radius, reduction, swallowCost;
        final int mastery, tier, seed, life;
        final long born;
        ArtsTasks.Task task;
        /** Orbs kept from swallowed blasts. */
        final List<Orb> orbs = new ArrayList<>(ORB_CAP);
        /** Set when a blast pops the ward; its task then ends. */
        boolean popped;
        /** Tick of the last unpaid-toll message. */
        long lastUnpaidNotice = -100;
        // Counters for the debug dump:
        int swallowed, unpaid, softened, orbsMade, planted, traps, churns, muffled;
        /** The last swallowed blast, in one line. */
        String last = "";
        /** The current churn visual, while later blasts can still merge into it. */
        @Nullable UUID churn;
        /**
         * Starts at Long.MIN_VALUE / 2 so that now minus this cannot overflow and the first sound
         * always plays.
         */
        long churnBorn, lastSound = Long.MIN_VALUE / 2;
        Vec3 churnAt = Vec3.ZERO;
        double churnPower;
        int churnCount;

        Ward(ServerPlayer p, ArtsCast cast, Vec3 center) {
            this.owner = p.getUUID();
            this.level = p.serverLevel();
            this.center = center;
            this.mastery = cast.mastery;
            this.tier = cast.tier;
            this.seed = (int) (id.getLeastSignificantBits() ^ id.getMostSignificantBits());
            this.radius = UndertowWard.radius(cast.mastery);
            this.reduction = UndertowWard.reduction(cast.mastery);
            this.swallowCost = UndertowWard.swallowCost(cast.mastery);
            this.life = UndertowWard.lifeTicks(cast.mastery);
            this.born = level.getGameTime();
        }

        boolean contains(Vec3 at) {
            return at.distanceToSqr(center) <= radius * radius;
        }

        int remaining() {
            // Never below 1, so visuals built from it always get a positive duration even past the
            // lifetime.
            return (int) Math.max(1, life - (level.getGameTime() - born));
        }

        /** Where an orb is right now. */
        Vec3 orbNow(Orb orb) {
            return orbAt(orb.source, center, radius, orb.slot, orb.seed,
                    ((double) (level.getGameTime() - orb.born)), orb.ceiling);
        }
    }

    /**
     * One detonation the wards answered this tick, keyed by its damage
     * source and the entities behind it, with the wards that soften its
     * damage.
     */
    private record Handled(long tick, @Nullable DamageSource source, @Nullable Entity direct,
            @Nullable Entity by, List<Ward> soften) {}

    private static final Map<UUID, Ward> WARDS = new HashMap<>();
    /** The last summary per owner (ended wards land here). */
    private static final Map<UUID, Map<String, Object>> LAST = new HashMap<>();
    /** This tick's answered detonations. */
    private static final List<Handled> HANDLED = new ArrayList<>();

    static {
        ArtsRecast.register(SPELL, UndertowWard::recast);
    }

    @Nullable
    static Ward ward(UUID owner) {
        return WARDS.get(owner);
    }

    // ---- the raising ----------------------------------------------------

    static void release(ServerPlayer p, ArtsCast cast) {
        Vec3 point = cast.point;
        if (point == null) throw Refusal.of(NO_SURFACE);
        ServerLevel level = p.serverLevel();
        // One ward per caster: a new cast ends the old one.
        Ward old = WARDS.get(p.getUUID());
        // Cancelling the old task runs its end callback. The put below then installs the new ward.
        if (old != null && old.task != null) ArtsTasks.cancel(old.task);

        Ward w = new Ward(p, cast, point);
        WARDS.put(p.getUUID(), w);
        w.task = ArtsTasks.start(p, SPELL, w.life,
                (task, c, age) -> !w.popped,
                (task, c, reason) -> end(w, reason));

        ArtsVisuals.make(level, STYLE).id(w.id).part(WARD).owner(p)
                .power(w.mastery, w.tier).at(w.center).radius(w.radius)
                .duration(w.life + 20).seed(w.seed).live();
        ArtsTargets.sound(level, point, SoundEvents.GENERIC_SPLASH, 1.6f, 0.55f);
        ArtsTargets.sound(level, point, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE,
                1.4f, 0.7f);
        ArtsTargets.sound(level, point, SoundEvents.CONDUIT_ACTIVATE, 1.2f, 1.15f);
    }

    private static void end(Ward w, ArtsTasks.Reason reason) {
        // Removes the entry only if it still maps to this ward. A recast has already replaced the
        // entry with the new ward before the old task's end runs.
        WARDS.remove(w.owner, w);
        // HANDLED is cleared once no wards remain, so stale soften lists cannot linger.
        if (WARDS.isEmpty()) HANDLED.clear();
        for (Orb orb : w.orbs) ArtsVisuals.finish(orb.visual, SINK_TICKS);
        int orbsLeft = w.orbs.size();
        w.orbs.clear();
        // A popped ward fades at once; an expiring one drains with sound.
        if (w.popped) {
            ArtsVisuals.finish(w.id, POP_FADE);
        } else {
            ArtsVisuals.finish(w.id, DRAIN_TICKS);
            ArtsTargets.sound(w.level, w.center, SoundEvents.BUCKET_EMPTY, 1.4f, 0.6f);
            ArtsTargets.sound(w.level, w.center, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_AMBIENT,
                    1.2f, 0.5f);
            ArtsTargets.sound(w.level, w.center, SoundEvents.CONDUIT_DEACTIVATE, 1.0f, 0.9f);
        }
        // Only owners still online keep a summary.
        if (w.level.getServer().getPlayerList().getPlayer(w.owner) == null) return;
        var last = new LinkedHashMap<String, Object>();
        last.put("reason", w.popped ? "POPPED" : reason.name());
        last.put("age", w.level.getGameTime() - w.born);
        last.put("swallowed", w.swallowed);
        last.put("churns", w.churns);
        last.put("muffled", w.muffled);
        last.put("unpaid", w.unpaid);
        last.put("softened", w.softened);
        last.put("orbsMade", w.orbsMade);
        last.put("orbsSunk", orbsLeft);
        last.put("planted", w.planted);
        last.put("traps", w.traps);
        last.put("lastBlast", w.last);
        LAST.put(w.owner, last);
    }

    // ---- the swallowing -------------------------------------------------

    /**
     * A detonation happened. Wards it reaches may pop; the nearest ward
     * holding its centre whose owner pays the toll swallows it: blocks
     * inside holding wards are taken off the list, the churn is shown,
     * evolved wards keep hostile blasts as orbs, and the damage is
     * softened later in {@link #hurt}.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void detonate(ExplosionEvent.Detonate event) {
        if (WARDS.isEmpty()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Guard.run(FEATURE, () -> swallow(level, event));
    }

    private static void prune(long now) {
        // Swallow and hurt match only detonations from the current game tick, so entries from
        // earlier ticks are dropped before this tick's blasts are recorded.
        HANDLED.removeIf(h -> h.tick != now);
    }

    private static void swallow(ServerLevel level, ExplosionEvent.Detonate event) {
        var x = event.getExplosion();
        // Block-triggering explosions are not swallowed.
        if (x.getBlockInteraction() == Explosion.BlockInteraction.TRIGGER_BLOCK) return;
        Vec3 at = x.center();
        long now = level.getGameTime();
        prune(now);
        // Cheap distance check before the blast is classified.
        double farthest = 2.0 * x.radius() + 0.5;
        boolean any = false;
        for (var ward : WARDS.values()) {
            if (ward.level == level && !ward.popped
                    && ward.center.distanceTo(at) <= ward.radius + farthest) {
                any = true;
                break;
            }
        }
        if (!any) return;
        var blast = UndertowWardBlast.of(x);
        // Blasts that the classifier does not count are neither swallowed nor able to pop a ward.
        if (!blast.counts()) return;
        // Wards the blast reaches, nearest first.
        var reached = new ArrayList<Ward>(2);
        for (var ward : WARDS.values()) {
            if (ward.level == level && !ward.popped
                    && ward.center.distanceTo(at) <= ward.radius + blast.reach()) {
                reached.add(ward);
            }
        }
        if (reached.isEmpty()) return;
        // Nearest ward first, so the first holding ward whose owner pays becomes the payer. The
        // sort uses squared distances, which keeps the same order as true distances.
        reached.sort(Comparator.comparingDouble(ward -> ward.center.distanceToSqr(at)));
        var soften = new ArrayList<Ward>(2);
        Ward payer = null;
        ServerPlayer paid = null;
        for (var ward : reached) {
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ward.owner);
            // The owner must be online and in the blast's level, because mana is paid and popping
            // is judged against that player.
            if (owner == null || owner.serverLevel() != level) continue;
            String pop = blast.pops(owner);
            if (pop != null) {
                // A popping blast is still recorded as the ward's last blast, and the ward softens
                // this blast's damage even though it ends. It is skipped for swallowing, so a
                // farther ward may still pay.
                ward.last = blast.label();
                pop(ward, owner, at, pop);
                soften.add(ward);
                continue;
            }
            // Only the nearest ward holding the blast's centre that gets paid swallows it.
            if (ward.contains(at) && payer == null) {
                ward.last = blast.label();
                // Failing to pay does not stop the loop. The next holding ward in distance order
                // can still pay, because payer stays null.
                if (ManaPool.spend(owner, ward.swallowCost)) {
                    MagicServer.INSTANCE.sync(owner, false);
                    payer = ward;
                    paid = owner;
                    ward.swallowed++;
                } else {
                    ward.unpaid++;
                    // At most one notice per second.
                    if (now - ward.lastUnpaidNotice >= 20) {
                        ward.lastUnpaidNotice = now;
                        owner.displayClientMessage(ArcanaText.tr(UNPAID), true);
                    }
                }
            }
        }
        if (payer != null) {
            // Every ward holding the blast's centre protects its blocks and softens its damage.
            var holding = new ArrayList<Ward>(2);
            for (var ward : reached) {
                // Wards that popped on this same blast are excluded, so they do not protect
                // blocks. They were already added to soften.
                if (!ward.popped && ward.contains(at)) holding.add(ward);
            }
            for (var ward : holding) {
                if (!soften.contains(ward)) soften.add(ward);
            }
            // A block survives if its centre lies inside any holding ward, not only the payer's,
            // because one paid toll protects all overlapping wards.
            event.getAffectedBlocks().removeIf(pos -> {
                Vec3 c = Vec3.atCenterOf(pos);
                for (var bar : holding) if (bar.contains(c)) return true;
                return false;
            });
            churn(payer, paid, x, blast, at);
            // Evolved wards keep hostile blasts as orbs.
            if (payer.tier >= 1 && payer.orbs.size() < ORB_CAP) {
                if (blast.hostile(paid)) {
                    addOrb(payer, paid, at, blast.power() >= STRONG_POWER);
                }
            }
        }
        if (soften.isEmpty()) return;
        // Damage is dealt after this event: remember which wards soften it.
        Entity[] parties = UndertowWardBlast.parties(x);
        // Caps the list at 64 entries as a bound for one tick; the oldest entry is dropped first.
        if (HANDLED.size() >= 64) HANDLED.remove(0);
        HANDLED.add(new Handled(now, UndertowWardBlast.damageSource(x),
                parties[0], parties[1], List.copyOf(soften)));
    }

    /**
     * The churn of a swallowed blast: one visual at the blast point,
     * linked to the ward's centre. Blasts close in time and space merge
     * into the live churn; sounds are rate-limited by SOUND_GAP.
     */
    private static void churn(Ward w, ServerPlayer owner, Explosion x,
            UndertowWardBlast.Blast blast, Vec3 at) {
        long now = w.level.getGameTime();
        // A blast merges into the live churn when it comes within MERGE_TICKS of the churn's first
        // blast and within MERGE_REACH of its point. Merged blasts keep the first blast's id,
        // position and birth tick.
        boolean merge = w.churn != null && now - w.churnBorn <= MERGE_TICKS
                && at.distanceTo(w.churnAt) <= MERGE_REACH;
        boolean heard = now - w.lastSound >= SOUND_GAP;
        boolean cast = blast.kind() == UndertowWardBlast.Kind.SPELL;
        // Spell blasts are never muffled.
        if (!cast && UndertowWardBlast.muffle(x, !heard)) w.muffled++;
        // Power is clamped to 0.5..12 before visual use. A power-10 blast stays at 10; a power-20
        // blast becomes 12.
        double power = Math.clamp(blast.power(), 0.5, 12.0);
        if (merge) {
            w.churnCount++;
            // Powers combine as a root sum of squares, capped at 12. Example: 3 and 4 give 5, and
            // two 12s stay 12.
            w.churnPower = Math.min(12.0, Math.sqrt(w.churnPower * w.churnPower + power * power));
        } else {
            w.churn = UUID.randomUUID();
            w.churnBorn = now;
            w.churnAt = at;
            w.churnCount = 1;
            w.churnPower = power;
            w.churns++;
        }
        // Re-sending with the same churn id updates the existing visual, which is how merged
        // blasts grow it.
        ArtsVisuals.make(w.level, STYLE).id(w.churn).part(SWALLOW).owner(owner)
                .power(w.mastery, w.tier).at(w.churnAt).radius(w.churnPower)
                .vector(new Vec3(w.radius, w.churnCount, 0)).points(List.of(w.center))
                .born(w.churnBorn).duration(SWALLOW_TICKS).send();
        // Sounds are limited per ward. When the gap has not elapsed, the visual is updated
        // silently.
        if (!heard) return;
        w.lastSound = now;
        ArtsTargets.sound(w.level, at, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 0.35f);
        ArtsTargets.sound(w.level, at, SoundEvents.FIRE_EXTINGUISH, 1.3f, 0.6f);
        ArtsTargets.sound(w.level, at, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE,
                1.5f, 0.75f);
        if (cast) {
            ArtsTargets.sound(w.level, at, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.6f, 0.5f);
        }
    }

    /**
     * The blast pops the ward: it is marked popped, which ends its task,
     * and the owner is told why.
     */
    private static void pop(Ward w, ServerPlayer owner, Vec3 at, String why) {
        // Setting popped makes the task's keep-alive check false, and end then runs with the pop
        // fade. The ward stays in WARDS until then, so the popped checks elsewhere skip it.
        w.popped = true;
        w.last = w.last + " (pops: " + why + ")";
        ArtsVisuals.make(w.level, STYLE).part(POP).owner(owner)
                .power(w.mastery, w.tier).at(at).radius(w.radius)
                .points(List.of(w.center)).duration(POP_TICKS).seed(w.seed).send();
        ArtsTargets.sound(w.level, at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 2.2f, 0.45f);
        ArtsTargets.sound(w.level, at, SoundEvents.GENERIC_SPLASH, 2.0f, 0.8f);
        ArtsTargets.sound(w.level, at, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.8f, 1.2f);
        ArtsTargets.sound(w.level, w.center, SoundEvents.GLASS_BREAK, 0.6f, 1.6f);
        owner.displayClientMessage(ArcanaText.tr(POPPED), true);
    }

    /** Keeps a swallowed blast as an orb in the first free slot. */
    private static void addOrb(Ward w, ServerPlayer owner, Vec3 at, boolean strong) {
        int slot;
        // Finds the lowest slot that no current orb uses. Planting frees a slot, and a later orb
        // can reuse it.
        for (slot = 0; slot < ORB_CAP; slot++) {
            int s = slot;
            if (w.orbs.stream().noneMatch(o -> o.slot == s)) break;
        }
        if (slot >= ORB_CAP) return;
        Orb orb = new Orb(at, slot, strong, w.level.getGameTime(), ceiling(w.level, w.center, w.radius));
        w.orbs.add(orb);
        w.orbsMade++;
        ArtsVisuals.make(w.level, STYLE).id(orb.visual).part(ORB).owner(owner)
                .power(w.mastery, w.tier).at(at).radius(w.radius)
                .vector(new Vec3(slot, strong ? 1.0 : 0.0, orb.ceiling)).points(List.of(w.center))
                .duration(w.remaining() + 40).live();
        ArtsTargets.sound(w.level, at, SoundEvents.CONDUIT_AMBIENT_SHORT, 1.2f, strong ? 0.8f : 1.3f);
    }

    /**
     * Explosion damage from a detonation answered this tick is reduced
     * for allies of a ward's owner standing inside that ward; the ward
     * with the highest reduction applies.
     */
    @SubscribeEvent
    public static void hurt(LivingIncomingDamageEvent event) {
        if (WARDS.isEmpty() || HANDLED.isEmpty()) return;
        LivingEntity e = event.getEntity();
        DamageSource src = event.getSource();
        if (!(e.level() instanceof ServerLevel level)
                || !src.is(DamageTypeTags.IS_EXPLOSION)) return;
        Guard.run(FEATURE, () -> {
        long now = level.getGameTime();
        // Match by the damage source first, then by the entities behind it.
        Handled h = null;
        for (var c : HANDLED) {
            // Matching is by identity first, against the exact DamageSource object recorded at
            // detonation. The fallback compares the direct and causing entities by identity, and
            // two nulls also match.
            if (c.tick == now && c.source == src) { h = c; break; }
        }
        if (h == null) for (var c : HANDLED) {
            if (c.tick == now && c.direct == src.getDirectEntity()
                    && c.by == src.getEntity()) { h = c; break; }
        }
        if (h == null) return;
        // Containment is tested at the body's vertical midpoint, not at the feet.
        Vec3 mid = e.position().add(0.0, e.getBbHeight() / 2.0f, 0.0);
        Ward best = null;
        for (var w : h.soften) {
            // The ward with the highest reduction wins, and its owner must be online and count the
            // entity as an ally. A non-ally inside a stronger ward does not block a weaker ward
            // from applying.
            if (w.level == level && w.contains(mid)
                    && (best == null || best.reduction < w.reduction)) {
                ServerPlayer owner = level.getServer().getPlayerList().getPlayer(w.owner);
                if (owner != null && ArtsTargets.ally(owner, e)) best = w;
            }
        }
        if (best == null) return;
        best.softened++;
        // The amount is multiplied by one minus the reduction. Example: at practice 5, reduction
        // 0.70 turns 10 damage into 3.
        event.setAmount((float) (event.getAmount() * (1.0 - best.reduction)));
        });
    }

    // ---- the plant ------------------------------------------------------

    /**
     * Sneaking recast of an evolved ward: the orb nearest the looked-at
     * block inside the ward is planted there for the plant cost.
     * Returns false when this recast does not apply.
     */
    static boolean recast(ServerPlayer p) {
        Ward w = WARDS.get(p.getUUID());
        // Returning false lets other recast handlers run. The conditions are: no live ward, a
        // different level, not sneaking, or tier below 1.
        if (w == null || w.popped || w.task == null || w.level != p.serverLevel()
                || !p.isShiftKeyDown() || w.tier < 1) return false;
        if (w.orbs.isEmpty()) throw Refusal.of(NO_ORB);
        BlockHitResult hit = BeginnerTargets.block(p, RANGE);
        if (hit.getType() != HitResult.Type.BLOCK) throw Refusal.of(NO_BLOCK);
        BlockPos pos = hit.getBlockPos().immutable();
        if (!w.contains(Vec3.atCenterOf(pos))) throw Refusal.of(OUTSIDE);
        if (!ArtsTargets.safeBlock(p, pos)) throw Refusal.of(PROTECTED);
        // Mana is charged only after every refusal check has passed, so a refused plant costs
        // nothing.
        if (!ManaPool.spend(p, PLANT_COST)) throw Refusal.of(NO_PLANT_MAGIC);
        MagicServer.INSTANCE.sync(p, false);
        // The orb nearest the target is the one planted.
        Vec3 target = Vec3.atCenterOf(pos);
        Orb orb = null;
        double best = Double.MAX_VALUE;
        for (var o : w.orbs) {
            double d = w.orbNow(o).distanceToSqr(target);
            if (d < best) { best = d; orb = o; }
        }
        // orb is never null here, because the list was checked non-empty above and every finite
        // distance is below MAX_VALUE.
        w.orbs.remove(orb);
        // The start position is taken after removal, but orbNow depends only on the orb, so it is
        // the orb's last position.
        Vec3 start = w.orbNow(orb);
        ArtsVisuals.finish(orb.visual, HANDOVER);
        w.planted++;
        UndertowWardOrbs.plant(p, w, orb, pos, start, w.tier >= 2);
        return true;
    }

    /** Death ends the ward. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void died(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Guard.always(FEATURE, () -> {
            // Cancelling the task goes through end, which removes the ward and sinks its orbs.
            if (!ArtsTasks.of(p.getUUID(), SPELL).isEmpty()) {
                ArtsTasks.cancel(p.getUUID(), SPELL);
            }
        });
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        Guard.always(FEATURE, () -> {
            UUID id = event.getEntity().getUUID();
            LAST.remove(id);
            UndertowWardOrbs.forget(id);
        });
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        Guard.always(FEATURE, () -> {
            WARDS.clear();
            LAST.clear();
            HANDLED.clear();
            UndertowWardOrbs.clear();
        });
    }

    // ---- orb motion -----------------------------------------------------

    /** Deterministic value in [0, 1) from a seed and an index. */
    public static double roll(int seed, int i) {
        // A SplitMix64-style mix of seed and index. The top 53 bits are scaled by 2^-53, giving a
        // double in [0, 1).
        long z = seed * 0x9E3779B97F4A7C15L + i * 0xC2B2AE3D27D4EB4FL;
        z ^= z >>> 31;
        z *= 0xBF58476D1CE4E5B9L;
        z ^= z >>> 29;
        z *= 0x94D049BB133111EBL;
        z ^= z >>> 32;
        return (z >>> 11) * 0x1.0p-53;
    }

    /**
     * The resting orbit: three slots 120 degrees apart around the ward's
     * vertical axis, drifting with age, bobbing gently, and kept under
     * the measured ceiling; a low ceiling also narrows the ring.
     */
    public static Vec3 orbit(Vec3 center, double radius, int slot, int seed, double age, double ceiling) {
        double reach = radius * (0.86 - 0.06 * roll(seed, 4));
        // The orbit height is at least 0.9 and never above the orbit reach, and is also capped by
        // the ceiling.
        double minY = Math.min(reach, Math.max(0.9, ceiling));
        // open is 0..1 and shrinks the ring and the bob under a low ceiling. Example: radius 10
        // with ceiling 4 gives 0.5.
        double open = Math.clamp(minY / (radius * 0.8), 0, 1);
        double speed = 0.026 + 0.018 * roll(seed, 1);
        // 2.0943951023931953 is 2π/3, which spaces the three slots 120 degrees apart.
        double angle = slot * 2.0943951023931953 + roll(seed, 2) * 0.7 + age * speed;
        double slant = radius * (0.30 + 0.10 * roll(seed, 3)) * (0.35 + 0.65 * open);
        slant *= 1.0 + 0.06 * Math.sin(age * (0.020 + 0.015 * roll(seed, 7)) + roll(seed, 8) * 6.283);
        double y = minY + 0.35 * (0.3 + 0.7 * open)
                * Math.sin(age * (0.045 + 0.03 * roll(seed, 5)) + roll(seed, 6) * 6.283);
        return center.add(Math.cos(angle) * slant, y, Math.sin(angle) * slant);
    }

    /**
     * Where an orb is at this age: for the first ORB_RISE ticks it rises
     * from its source along an eased curve bowing to one side; after
     * that it simply orbits.
     */
    public static Vec3 orbAt(Vec3 source, Vec3 center, double radius, int slot, int seed, double age, double ceiling) {
        Vec3 end = orbit(center, radius, slot, seed, age, ceiling);
        if (age >= ORB_RISE) return end;
        double s = Math.clamp(age / ORB_RISE, 0, 1);
        // Smoothstep eases the start and end of the rise.
        s = s * s * (3 - 2 * s);
        double bow = (roll(seed, 9) - 0.5) * radius * 0.5;
        double swell = Math.min(radius * 0.25, Math.max(0.5, (end.y - source.y) * 0.5));
        // The sideways bow is scaled down when the ceiling is below half the radius, so low rooms
        // bend the path less.
        Vec3 mid = source.add(end).scale(0.5).add(bow * Math.min(1, ceiling / (radius * 0.5)),
                swell, -bow * 0.6 * Math.min(1, ceiling / (radius * 0.5)));
        double u = 1 - s;
        // A quadratic Bezier from the source through the bowed midpoint to the orbit point. At s =
        // 1 it meets the orbit exactly, so there is no jump at ORB_RISE.
        return source.scale(u * u).add(mid.scale(2 * u * s)).add(end.scale(s * s));
    }

    /**
     * How high above the ward's centre orbs may float: the first solid,
     * non-leaf block straight above the centre, less a block, or the full
     * crown height if there is none or the column is not loaded.
     */
    static double ceiling(ServerLevel level, Vec3 center, double radius) {
        double top = radius * 0.86;
        var p = new BlockPos.MutableBlockPos();
        int x = Mth.floor(center.x), z = Mth.floor(center.z);
        // The +0.05 makes a centre lying exactly on a block face start in the block above that
        // face.
        int from = Mth.floor(center.y + 0.05);
        int to = Mth.floor(center.y + top + 1.0);
        for (int y = from; y <= to; y++) {
            p.set(x, y, z);
            // An unloaded column gives the full height rather than a guessed one.
            if (!level.isLoaded(p)) return top;
            BlockState s = level.getBlockState(p);
            // Leaves are skipped, so canopy does not lower the ceiling.
            if (s.is(BlockTags.LEAVES)) continue;
            if (!s.getCollisionShape(level, p).isEmpty()) {
                // One block below the obstacle, clamped to 0.9..top. Example: centre at y 64.0 and
                // solid at y 70 give 5.0.
                return Math.clamp(y - center.y - 1.0, 0.9, top);
            }
        }
        return top;
    }

    // ---- the debug contract ---------------------------------------------

    public static Map<String, Object> debug(ServerPlayer p) {
        var out = new LinkedHashMap<String, Object>();
        int m = SpellMastery.level(p, SPELL);
        out.put("numbers", Map.of(
                "practice", m,
                "radius", radius(m),
                "seconds", lifeTicks(m) / 20,
                "reduction", reduction(m),
                "swallowCost", swallowCost(m),
                "tier", SpellEvolution.tier(p, SPELL)));
        Ward w = WARDS.get(p.getUUID());
        if (w != null) {
            var ward = new LinkedHashMap<String, Object>();
            ward.put("center",
                    List.of(w.center.x, w.center.y, w.center.z));
            ward.put("radius", w.radius);
            ward.put("tier", w.tier);
            ward.put("mastery", w.mastery);
            ward.put("left", w.remaining());
            ward.put("reduction", w.reduction);
            ward.put("swallowCost", w.swallowCost);
            ward.put("swallowed", w.swallowed);
            ward.put("churns", w.churns);
            ward.put("muffled", w.muffled);
            ward.put("unpaid", w.unpaid);
            ward.put("softened", w.softened);
            ward.put("popped", w.popped);
            ward.put("orbs", w.orbs.stream().map(orb -> Map.of(
                    "slot", orb.slot,
                    "strong", orb.strong,
                    "age", w.level.getGameTime() - orb.born,
                    "ceiling", Math.round(orb.ceiling * 100) / 100.0)).toList());
            ward.put("orbsMade", w.orbsMade);
            ward.put("planted", w.planted);
            ward.put("traps", w.traps);
            ward.put("lastBlast", w.last);
            out.put("ward", ward);
        }
        out.put("orbs", UndertowWardOrbs.debug(p));
        Map<String, Object> last = LAST.get(p.getUUID());
        if (last != null) out.put("last", last);
        return out;
    }

}
