/*
 * Runs a server-side spell that lifts chunks of terrain around the caster, holds them while the
 * spell charges, then throws them one after another at an aim point. On impact they hurt entities,
 * break blocks and scatter rubble. validate caches terrain plans for the current tick, begin turns
 * them into chunks kept in ACTIVE under the owner's UUID, release fixes the aim, and the server
 * tick moves each chunk through phase 0 (lift), 1 (flight) and 2 (impact). stop removes a cast,
 * puts back terrain that was not thrown and tells clients; cancel, clear, logout, dimension change
 * and server stop all lead to it. Rubble entities are tracked apart from casts, so they can be
 * discarded and counted.
 */
package dev.arcana.magic.liftground;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.dev.control.CombatTrace;
import dev.arcana.magic.absorbingaura.AbsorbingAura;
import dev.arcana.magic.clash.SpellClash;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.magic.wizard.WizardArmor;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Subscribes to the server tick, player logout, dimension change and server stopping events.
 */
@EventBusSubscriber(modid = "arcana")
public final class LiftGround {
    /**
     * One cast per owner UUID. Insertion order makes the tick process casts in the order they
     * began, and begin's putIfAbsent refuses a second cast for the same owner.
     */
    private static final Map<java.util.UUID, Cast> ACTIVE = new LinkedHashMap<>();
    /**
     * Terrain plans computed by validate. A plan is only reused for the same player object, the
     * same game tick and the same tier, and the tick handler drops entries more than one tick old.
     */
    private static final Map<java.util.UUID, Prepared> PREPARED = new LinkedHashMap<>();
    /**
     * Live rubble entities keyed by entity UUID. scatter stops adding at 256 entries, and
     * onRemovedFromLevel takes entries out.
     */
    private static final Map<java.util.UUID, Rubble> RUBBLE = new LinkedHashMap<>();
    /**
     * Per-owner counters with two slots: index 0 counts rubble spawned and index 1 counts rubble
     * that landed. Only clear resets them.
     */
    private static final Map<java.util.UUID, int[]> RUBBLE_COUNTS = new LinkedHashMap<>();
    /**
     * Resolved from the level's registry on every hit. getHolderOrThrow throws if the damage type
     * is not registered.
     */
    private static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("arcana", "lift_ground"));

    /**
     * Terrain search result from validate, tagged with the player object, game tick and tier it
     * was computed for.
     */
    private record Prepared(ServerPlayer owner, long tick, int tier, List<LiftGroundTerrain.Plan> plans) {}

    /**
     * One lifted piece of terrain. bounds are offsets from position, so the world-space center is
     * position plus the center of bounds.
     */
    private static final class Chunk {
        /**
         * Random per chunk; it identifies the chunk in packets, traces and as its spell clash key.
         */
        final java.util.UUID id = java.util.UUID.randomUUID();
        final LiftGroundTerrain.Plan plan;
        final AABB bounds;
        final Vec3 source;
        final Vec3 hover;
        final int index;
        /**
         * Entities this chunk has already hit. validTarget excludes them, so each entity is hurt
         * at most once per chunk unless turn takes it off the list.
         */
        final Set<java.util.UUID> struck = new HashSet<>();
        /**
         * Blocks broken during flight that are waiting for a Break broadcast; debris empties it.
         */
        final Map<BlockPos, BlockState> debris = new LinkedHashMap<>();
        /**
         * Player credited with hits and whose permissions the sweep uses. It starts as the caster
         * and becomes the deflecting player on a reflection.
         */
        java.util.UUID authority;
        Vec3 position;
        Vec3 target;
        /** Target shifted by the bounds center: where the chunk origin has to go. */
        Vec3 goal;
        Vec3 velocity = Vec3.ZERO;
        /**
         * 0 while lifting or hovering, 1 while flying, 2 after impact, and 3 once stop has
         * restored the terrain.
         */
        int phase;
        int age;
        /** Flight tick budget, kept apart from the visual phase age. */
        int flightAge;
        /**
         * Counts deflections; a fifth one ends the flight with a harmless impact.
         */
        int reflections;
        int destroyed;
        /**
         * Set once the chunk is thrown. stop only restores terrain for chunks where this is still
         * false.
         */
        boolean consumed;
        /**
         * Set by a spell clash hold. While it is true the tick only broadcasts motion and skips
         * fly.
         */
        boolean held;

        /**
         * hover is the source raised by the tier's lift height. target and goal point at hover
         * until the chunk is launched.
         */
        Chunk(Cast cast, int index, LiftGroundTerrain.Plan plan) {
            this.plan = plan;
            this.index = index;
            this.authority = cast.owner.getUUID();
            this.bounds = LiftGroundTerrain.bounds(plan);
            this.source = plan.source().getCenter();
            this.hover = source.add(0, LiftGroundBalance.lift(cast.tier), 0);
            this.position = source;
            this.target = hover;
            this.goal = hover;
        }

        Vec3 center() { return position.add(bounds.getCenter()); }
        /**
         * Half the larger horizontal extent; bounds 3 wide in x and 5 in z give 2.5.
         */
        float radius() { return (float) Math.max(bounds.getXsize(), bounds.getZsize()) * 0.5F; }
    }

    /**
     * One casting by one player. Mastery level, tier, charge length and damage are fixed when the
     * cast is created and stay fixed for its whole life.
     */
    private static final class Cast {
        final AbilityInstance ability;
        final ServerPlayer owner;
        final ServerLevel level;
        final int practice;
        final int tier;
        final int chargeTicks;
        final float damage;
        final long born;
        final List<Chunk> chunks = new ArrayList<>();
        /**
         * -1 until release, then the game tick of the release; launchReady and the tick handler
         * test it against zero.
         */
        long released = -1;
        /**
         * Last game tick this cast was processed, so chunks move at most once per game tick.
         */
        long lastTick = Long.MIN_VALUE;
        int hits;
        int restored;
        /**
         * Placeholder 12 blocks along the look direction; release replaces it with the result of
         * aim.
         */
        Vec3 target;

        Cast(AbilityInstance ability) {
            this.ability = ability;
            this.owner = ability.caster;
            this.level = owner.serverLevel();
            this.practice = SpellMastery.level(owner, "arcana:lift_ground");
            this.tier = SpellEvolution.tier(owner, "arcana:lift_ground");
            // Spell duration from mastery and tier, adjusted by ComboContext.castTicks.
            this.chargeTicks = ComboContext.castTicks(owner, LiftGroundBalance.duration(practice, tier));
            this.damage = LiftGroundBalance.damage(practice, tier)
                    * WizardArmor.arcaneDamage(owner, "arcana:lift_ground");
            this.born = level.getGameTime();
            this.target = owner.getEyePosition().add(owner.getLookAngle().scale(12));
        }
    }

    private LiftGround() {}

    public static int duration(ServerPlayer owner) {
        return LiftGroundBalance.duration(SpellMastery.level(owner, "arcana:lift_ground"),
                SpellEvolution.tier(owner, "arcana:lift_ground"));
    }

    /**
     * Derived from the spell duration; a duration of 18 gives 2.0.
     */
    public static double speed(ServerPlayer owner) {
        return 36.0 / duration(owner);
    }

    /** Cast readiness makes the same terrain decision that the instance will execute. */
    public static void validate(ServerPlayer owner, String spell) {
        // Other spells pass through without checks. A refusal is raised if the caster already has
        // an active cast, or if 24 casts are active server-wide.
        if (!"arcana:lift_ground".equals(spell)) return;
        if (ACTIVE.containsKey(owner.getUUID())) throw Refusal.of("arcana.lift_ground.refusal.moving");
        if (ACTIVE.size() >= 24) throw Refusal.of("arcana.lift_ground.refusal.crowded");
        int tier = SpellEvolution.tier(owner, spell);
        Prepared prepared = PREPARED.get(owner.getUUID());
        // Recomputes the plans unless a cached entry matches this exact player object, game tick
        // and tier.
        if (prepared == null || prepared.owner != owner || prepared.tick != owner.level().getGameTime()
                || prepared.tier != tier)
            PREPARED.put(owner.getUUID(),
                    new Prepared(owner, owner.level().getGameTime(), tier, LiftGroundTerrain.find(owner, tier)));
    }

    /** Lifts the prepared terrain, or searches it anew when no matching preparation exists. */
    public static void begin(AbilityInstance ability) {
        // Returns quietly for any other ability id.
        if (!"arcana:lift_ground".equals(ability.ability.definition().id())) return;
        Cast cast = new Cast(ability);
        // Removing the preparation means it is used at most once. It is used only if validate ran
        // on this same tick with the same tier; a plan from one tick earlier is ignored and the
        // terrain is searched again.
        Prepared prepared = PREPARED.remove(cast.owner.getUUID());
        List<LiftGroundTerrain.Plan> plans = prepared != null && prepared.owner == cast.owner
                && prepared.tick == cast.born && prepared.tier == cast.tier
                ? prepared.plans : LiftGroundTerrain.find(cast.owner, cast.tier);
        // Registers the cast before any terrain is extracted, so the stop in the catch block can
        // find it and restore what was already taken.
        if (ACTIVE.putIfAbsent(cast.owner.getUUID(), cast) != null)
            throw Refusal.of("arcana.lift_ground.refusal.moving");
        try {
            for (LiftGroundTerrain.Plan source : plans) {
                // Each plan's terrain is extracted under this ability id, and the new chunk is
                // announced to clients right away.
                LiftGroundTerrain.Plan plan = LiftGroundTerrain.extract(cast.owner, ability.id, source, cast.tier);
                Chunk chunk = new Chunk(cast, cast.chunks.size(), plan);
                cast.chunks.add(chunk);
                publish(cast, chunk);
            }
            trace(cast, "lift_ground_lift", Map.of("chunks", cast.chunks.size(),
                    "blocks", cast.chunks.stream().mapToInt(c -> c.plan.blocks().size()).sum(),
                    "chargeTicks", cast.chargeTicks));
        } catch (Throwable error) {
            // On any failure, stop restores the chunks extracted so far (none are consumed yet),
            // and then the error is rethrown.
            stop(cast, "failed");
            throw error;
        }
    }

    /**
     * Maps elapsed game ticks onto the animation so it reaches its release tick exactly when
     * charging ends. With releaseTick 10 and chargeTicks 20, six ticks after the cast began gives
     * 3.0. The result is capped at the timeline duration, and fallback is returned for an unknown
     * cast or a different ability instance.
     */
    public static float animationTick(AbilityInstance ability, long now, float fallback) {
        Cast cast = ACTIVE.get(ability.caster.getUUID());
        return cast == null || cast.ability != ability ? fallback
                : (float) Math.min(ability.ability.timeline().duration(),
                (double) Math.max(0, now - cast.born) * ability.ability.releaseTick() / cast.chargeTicks);
    }

    public static void release(AbilityInstance ability, AbilityDefinition.Action action, int cue) {
        Cast cast = ACTIVE.get(ability.caster.getUUID());
        // Refuses when the cast is missing, belongs to another instance, or its owner is no longer
        // valid.
        if (cast == null || cast.ability != ability || !valid(cast))
            throw Refusal.of("arcana.lift_ground.refusal.interrupted");
        // A second release is a no-op; a release before the charge is complete is refused.
        if (cast.released >= 0) return;
        if (cast.level.getGameTime() - cast.born < cast.chargeTicks)
            throw Refusal.of("arcana.lift_ground.refusal.rising");
        // The aim is taken at release time, so where the caster looks while charging does not
        // matter.
        cast.target = aim(cast.owner, cast.tier);
        cast.released = cast.level.getGameTime();
        trace(cast, "lift_ground_release", Map.of("target", point(cast.target),
                "chunks", cast.chunks.size(), "damage", cast.damage));
        // Called right away so the chunk with index 0 is thrown on the release tick itself.
        launchReady(cast, cast.released);
    }

    public static void ended(AbilityInstance ability, AbilityState state) {
        Cast cast = ACTIVE.get(ability.caster.getUUID());
        // A released cast keeps flying after the ability ends normally; it is stopped only on
        // cancellation, or when the ability ends before release.
        if (cast != null && cast.ability == ability && (state == AbilityState.CANCELLED || cast.released < 0))
            stop(cast, "cancelled");
    }

    /**
     * Also drops any cached preparation, so a later begin searches the terrain again.
     */
    public static void cancel(ServerPlayer owner) {
        PREPARED.remove(owner.getUUID());
        Cast cast = ACTIVE.get(owner.getUUID());
        if (cast != null) stop(cast, "cancelled");
    }

    /**
     * Stops every cast, which restores terrain that was not thrown, before clearing terrain claims
     * and discarding rubble. Both loops work on copies because stop removes entries from ACTIVE.
     */
    public static void clear() {
        PREPARED.clear();
        for (Cast cast : List.copyOf(ACTIVE.values())) stop(cast, "cleared");
        LiftGroundTerrain.clearClaims();
        for (Rubble rubble : List.copyOf(RUBBLE.values())) rubble.discard();
        RUBBLE.clear();
        RUBBLE_COUNTS.clear();
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Drops preparations whose owner died or disconnected, or that are more than one game tick
        // old.
        PREPARED.values().removeIf(p -> !p.owner.isAlive() || p.owner.hasDisconnected()
                || p.owner.level().getGameTime() - p.tick > 1);
        // Iterates a copy because stop removes casts from ACTIVE during the loop.
        for (Cast cast : List.copyOf(ACTIVE.values())) {
            try {
                // When Guard.enter returns false, or the owner is no longer valid, the cast is
                // stopped as interrupted.
                if (!Guard.enter("Lift Ground") || !valid(cast)) {
                    stop(cast, "interrupted");
                    continue;
                }
                long now = cast.level.getGameTime();
                // Skips a cast whose level game time has not advanced since it was last processed.
                if (cast.lastTick == now) continue;
                cast.lastTick = now;
                // Hard limit of 1200 ticks. An unreleased cast also expires 40 ticks after
                // charging ends: with chargeTicks 30, it stops once 71 ticks have passed.
                if (now - cast.born > 20 * 60 || cast.released < 0 && now - cast.born > cast.chargeTicks + 40) {
                    stop(cast, "expired");
                    continue;
                }
                // A time stop during charging cancels the cast; after release, fly handles time
                // stops chunk by chunk.
                if (TimeStop.frozen(cast.owner) && cast.released < 0) {
                    stop(cast, "time_stopped");
                    continue;
                }
                // Runs every tick so later-indexed chunks are thrown on their staggered ticks.
                launchReady(cast, now);
                for (Chunk chunk : cast.chunks) {
                    if (chunk.phase == 0) {
                        int duration = LiftGroundBalance.liftTicks(cast.tier);
                        // Lift progress is elapsed time capped at the lift duration. The velocity
                        // is the change in position this tick, sent to clients with the motion.
                        chunk.age = (int) Math.min(duration, now - cast.born);
                        Vec3 next = LiftGroundBalance.lifted(chunk.source, chunk.hover, chunk.age, duration);
                        chunk.velocity = next.subtract(chunk.position);
                        chunk.position = next;
                        // Motion packets go out every second tick; a full publish goes out every
                        // 20 ticks while the chunk is still lifting or flying.
                        if (now % 2 == 0) motion(cast, chunk);
                    } else if (chunk.phase == 1) {
                        if (chunk.held) {
                            if (now % 2 == 0) motion(cast, chunk);
                        } else {
                            fly(cast, chunk, now);
                        }
                    } else if (chunk.phase == 2) {
                        // In phase 2, age counts the 16 fade ticks.
                        chunk.age++;
                    }
                    if (now % 20 == 0 && chunk.phase < 2) publish(cast, chunk);
                }
                // Completes once every chunk has impacted and faded for 16 ticks. allMatch is true
                // on an empty list, so a cast that found no terrain completes on its first
                // processed tick.
                if (cast.chunks.stream().allMatch(c -> c.phase >= 2 && c.age >= 16)) stop(cast, "completed");
            } catch (Throwable error) {
                // The error is reported and the cast stopped; a failure during cleanup is reported
                // separately, so the loop goes on with the other casts.
                Guard.caught("Lift Ground", error, cast.owner);
                try { stop(cast, "error"); }
                catch (Throwable cleanup) { Guard.recovered("Lift Ground cleanup", cleanup, cast.owner); }
            }
        }
    }

    private static void launchReady(Cast cast, long now) {
        // After release, chunks are thrown one after another, five ticks apart by index.
        if (cast.released < 0) return;
        // Snaps the chunk to hover. goal is the target minus the bounds center, so the chunk's
        // center, not its origin, ends up at the target.
        for (Chunk chunk : cast.chunks) if (chunk.phase == 0 && now - cast.released >= chunk.index * 5L) {
            chunk.position = chunk.hover;
            chunk.target = cast.target;
            chunk.goal = cast.target.subtract(chunk.bounds.getCenter());
            chunk.velocity = chunk.goal.subtract(chunk.position).normalize()
                    .scale(LiftGroundBalance.flightSpeed(cast.practice, cast.tier, 0));
            chunk.phase = 1;
            chunk.age = 0;
            // Marked consumed before LiftGroundTerrain.consume is called, so stop no longer
            // restores this chunk's terrain.
            chunk.consumed = true;
            LiftGroundTerrain.consume(cast.level, cast.ability.id, chunk.plan);
            publish(cast, chunk);
            trace(cast, "lift_ground_throw", Map.of("chunk", chunk.id.toString(), "index", chunk.index,
                    "position", point(chunk.position), "target", point(chunk.target),
                    "blocks", chunk.plan.blocks().size()));
        }
    }

    private static void fly(Cast cast, Chunk chunk, long now) {
        // The chunk acts with its authority's permissions. An authority that is offline, dead or
        // in another level ends the flight with a harmless impact at the chunk's center.
        ServerPlayer authority = cast.owner.server.getPlayerList().getPlayer(chunk.authority);
        if (authority == null || authority.serverLevel() != cast.level || !authority.isAlive()) {
            impact(cast, chunk, chunk.center(), false);
            return;
        }
        if (TimeStop.area(cast.level, BlockPos.containing(chunk.center()))) {
            // Entering a time-stop's reach freezes the chunk in mid-flight.
            if (now % 2 == 0) motion(cast, chunk, Vec3.ZERO);
            return;
        }
        // Flight ends after 120 ticks, or once the chunk is more than 192 blocks from its source
        // (36864 is 192 squared).
        if (++chunk.flightAge > 120 || chunk.position.distanceToSqr(chunk.source) > 36_864) {
            impact(cast, chunk, chunk.center(), false);
            return;
        }
        // The chunk is re-aimed at goal every tick. flightAge was already incremented, so the
        // first flight tick asks flightSpeed for age 0.
        chunk.velocity = chunk.goal.subtract(chunk.position).normalize()
                .scale(LiftGroundBalance.flightSpeed(cast.practice, cast.tier, chunk.flightAge - 1));
        chunk.age++;
        double distance = chunk.position.distanceTo(chunk.goal);
        // The step is capped at the remaining distance so the chunk does not overshoot. A step
        // under 0.001 means it has arrived, which gives a damaging impact at target.
        double length = Math.min(distance, chunk.velocity.length());
        if (length < 0.001) {
            impact(cast, chunk, chunk.target, true);
            return;
        }
        Vec3 end = chunk.position.add(chunk.velocity.normalize().scale(length));
        ProtectionShields.Contact wall = shield(cast, chunk, authority, chunk.position, end);
        // A shield hit shortens the step to just before the contact fraction.
        if (wall != null) end = chunk.position.lerp(end, Math.max(0, wall.t() - 1e-4));
        // The whole swept box of this step must be loaded, or the chunk impacts harmlessly where
        // it is.
        if (!LiftGroundTerrain.loaded(cast.level, chunk.bounds.move(chunk.position).minmax(chunk.bounds.move(end)))) {
            impact(cast, chunk, chunk.center(), false);
            return;
        }
        // Tests the chunk's center at the end of the step, so a chunk stops at a time-stop edge
        // before entering it.
        if (TimeStop.area(cast.level, BlockPos.containing(end.add(chunk.bounds.getCenter())))) {
            // A chunk held at a time-stop's edge keeps its age and flight budget while it waits.
            chunk.age--;
            chunk.flightAge--;
            motion(cast, chunk, Vec3.ZERO);
            return;
        }
        // The sweep reports the blocks it removed, how far the chunk got, and whether it was
        // blocked or exhausted.
        LiftGroundTerrain.Sweep advance = LiftGroundTerrain.sweep(cast.level, authority,
                chunk.position, end, chunk.bounds, 180);
        chunk.destroyed += advance.removed().size();
        chunk.debris.putAll(advance.removed());
        // Broken-block effects are batched: sent every third tick, or at once when the chunk is
        // blocked.
        if (now % 3 == 0 || advance.blocked()) debris(cast, chunk);
        Vec3 start = chunk.position;
        // Entity contacts are checked along the segment actually travelled. A true result means an
        // aura took the chunk, and contacts has already set its position.
        if (contacts(cast, chunk, authority, start, advance.position())) return;
        chunk.position = advance.position();
        if (advance.blocked()) { impact(cast, chunk, chunk.center(), true); return; }
        // Reaching a shield deals tier-scaled damage to the barrier (tier 2 gives 1.6 times the
        // damage) and ends the flight without area damage.
        if (wall != null && !advance.exhausted()) {
            ProtectionShields.absorb(cast.level, wall.barrier(),
                    cast.damage * (1 + 0.30 * cast.tier), wall.at());
            impact(cast, chunk, wall.at(), false);
            return;
        }
        // Arrival is within 0.05 blocks of goal (0.0025 is 0.05 squared).
        if (!advance.exhausted() && chunk.position.distanceToSqr(chunk.goal) < 0.0025) {
            impact(cast, chunk, chunk.target, true);
            return;
        }
        // An exhausted sweep sends an immediate zero-velocity update; otherwise motion is sent
        // every second tick.
        if (now % 2 == 0 || advance.exhausted()) motion(cast, chunk, advance.exhausted() ? Vec3.ZERO : chunk.velocity);
    }

    private static ProtectionShields.Contact shield(Cast cast, Chunk chunk, ServerPlayer authority, Vec3 from, Vec3 to) {
        // Probes 27 points of the chunk's box (corners, edge and face midpoints, and the center)
        // along the move, and keeps the contact with the smallest fraction.
        ProtectionShields.Contact nearest = null;
        AABB bounds = chunk.bounds;
        Vec3 center = bounds.getCenter();
        for (double x : new double[]{bounds.minX, center.x, bounds.maxX})
            for (double y : new double[]{bounds.minY, center.y, bounds.maxY})
                for (double z : new double[]{bounds.minZ, center.z, bounds.maxZ}) {
                    Vec3 offset = new Vec3(x, y, z);
                    ProtectionShields.Contact contact = ProtectionShields.clip(cast.level,
                            from.add(offset), to.add(offset), authority);
                    if (contact != null && (nearest == null || contact.t() < nearest.t())) nearest = contact;
                }
        return nearest;
    }

    private static boolean contacts(Cast cast, Chunk chunk, ServerPlayer authority, Vec3 from, Vec3 to) {
        // Collects targets in the swept box and their entry fractions, drops those beyond the
        // segment, and sorts them so nearer entities are handled first.
        ArrayList<Contact> contacts = new ArrayList<>();
        for (LivingEntity target : cast.level.getEntitiesOfClass(LivingEntity.class,
                chunk.bounds.move(from).minmax(chunk.bounds.move(to)).inflate(0.1),
                entity -> validTarget(authority, chunk, entity))) {
            double t = LiftGroundTerrain.contact(target.getBoundingBox(), chunk.bounds, from, to);
            if (t <= 1) contacts.add(new Contact(target, t));
        }
        contacts.sort(Comparator.comparingDouble(Contact::t));
        for (Contact hit : contacts) {
            LivingEntity target = hit.target;
            Vec3 at = from.lerp(to, hit.t);
            // The target is marked struck before the aura checks, so an absorbed or deflected
            // player is not hit again by this chunk.
            chunk.struck.add(target.getUUID());
            if (target instanceof ServerPlayer player) {
                Vec3 rayPoint = target.getBoundingBox().getCenter();
                // An absorbing aura takes the whole chunk. It stops at the contact point and
                // impacts harmlessly, and the remaining targets of this step are skipped.
                if (AbsorbingAura.absorbRay(player, authority, chunk.velocity, rayPoint, cast.damage,
                        AuraAttack.shot("arcana:lift_ground"))) {
                    chunk.position = at;
                    impact(cast, chunk, rayPoint, false);
                    return true;
                }
                Vec3 reflected = DeflectingAura.deflectRay(player, authority, chunk.velocity,
                        rayPoint, cast.damage, AuraAttack.shot("arcana:lift_ground"));
                if (reflected != null) {
                    chunk.position = at;
                    // The fifth deflection ends the flight instead of turning the chunk.
                    if (++chunk.reflections > 4) { impact(cast, chunk, rayPoint, false); return true; }
                    // The deflector becomes the authority, so later hits and permission checks
                    // belong to them.
                    chunk.authority = player.getUUID();
                    // Keep the remaining reach, clamped to 16-80 blocks, instead of a fresh flight.
                    chunk.goal = at.add(reflected.normalize()
                            .scale(Math.max(16, Math.min(80, from.distanceTo(chunk.goal)))));
                    // target is rebuilt from goal plus the bounds center, the reverse of the
                    // offset used at launch.
                    chunk.target = chunk.goal.add(chunk.bounds.getCenter());
                    chunk.velocity = reflected.normalize()
                            .scale(LiftGroundBalance.flightSpeed(cast.practice, cast.tier, chunk.flightAge));
                    publish(cast, chunk);
                    trace(cast, "lift_ground_reflected", Map.of("chunk", chunk.id.toString(),
                            "defender", player.getUUID().toString()));
                    return true;
                }
            }
            // Entities without an aura, and players whose aura did not react, take full damage
            // pushed along the flight direction.
            damage(cast, chunk, authority, target, cast.damage, chunk.velocity.normalize());
        }
        return false;
    }

    private static boolean validTarget(ServerPlayer authority, Chunk chunk, LivingEntity target) {
        // A target is skipped when it is dead, a spectator, invulnerable, already struck, or
        // friendly to the authority as SummonAction decides.
        return target.isAlive() && !target.isSpectator() && !target.isInvulnerable()
                && !chunk.struck.contains(target.getUUID()) && !SummonAction.friendly(authority, target);
    }

    private static void damage(Cast cast, Chunk chunk, ServerPlayer authority, LivingEntity target,
                               float amount, Vec3 direction) {
        Holder.Reference<DamageType> type = cast.level.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DAMAGE);
        // The authority is both the direct and the causing entity. Knockback and credit apply only
        // if hurt reports that damage was dealt.
        if (!target.hurt(new DamageSource(type, authority, authority), amount)) return;
        // Knockback grows with tier: at tier 1 it is 1.2 along the direction plus 0.5 upward.
        target.setDeltaMovement(target.getDeltaMovement().add(direction.scale(0.9 + cast.tier * 0.3))
                .add(0, 0.4 + cast.tier * 0.10, 0));
        // hurtMarked makes the server send the new velocity to clients.
        target.hurtMarked = true;
        cast.hits++;
        SummonAction.ownerHit(authority, target);
        // Mastery progress goes to the caster even when a deflector holds authority.
        SpellMastery.combat(cast.owner, "arcana:lift_ground");
        trace(cast, "lift_ground_hit", Map.of("chunk", chunk.id.toString(), "target", target.getUUID().toString(),
                "damage", amount, "health", target.getHealth()));
    }

    private static void impact(Cast cast, Chunk chunk, Vec3 contact, boolean damaging) {
        // Only the first impact counts; later calls return here.
        if (chunk.phase >= 2) return;
        ServerPlayer authority = cast.owner.server.getPlayerList().getPlayer(chunk.authority);
        // The incoming velocity is saved before it is zeroed, because the aura checks below need
        // the direction of travel.
        Vec3 incoming = chunk.velocity;
        chunk.phase = 2;
        chunk.age = 0;
        chunk.target = contact;
        chunk.velocity = Vec3.ZERO;
        if (damaging && authority != null && authority.isAlive() && authority.serverLevel() == cast.level) {
            // The blast radius grows with chunk size and tier: a chunk radius of 1.5 at tier 2
            // gives 5.9.
            double radius = chunk.radius() + 3.2 + 0.6 * cast.tier;
            for (LivingEntity target : cast.level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(contact, contact).inflate(radius), entity -> validTarget(authority, chunk, entity))) {
                Vec3 rayPoint = target.getBoundingBox().getCenter();
                double distance = contact.distanceTo(rayPoint);
                if (distance > radius) continue;
                var sight = cast.level.clip(new ClipContext(contact, rayPoint, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, authority));
                // Targets behind a solid block between the contact point and their center are
                // spared.
                if (sight.getType() != HitResult.Type.MISS) continue;
                chunk.struck.add(target.getUUID());
                if (target instanceof ServerPlayer player
                        && (AbsorbingAura.absorbRay(player, authority, incoming, rayPoint, cast.damage,
                        AuraAttack.shot("arcana:lift_ground")) || DeflectingAura.deflectRay(player,
                        authority, incoming, rayPoint, cast.damage, AuraAttack.shot("arcana:lift_ground")) != null))
                    continue;
                // Damage falls off from 0.95 times the base at the center to 0.55 at the edge;
                // halfway out it is 0.75.
                float amount = cast.damage * (float) (0.55 + 0.40 * (1 - distance / radius));
                damage(cast, chunk, authority, target, amount, rayPoint.subtract(contact).normalize());
            }
        }
        // Rubble is thrown only on a damaging impact with a known authority. Remaining debris is
        // flushed and the final state published.
        int scattered = damaging && authority != null ? scatter(cast, chunk, authority, contact) : 0;
        debris(cast, chunk);
        publish(cast, chunk);
        trace(cast, "lift_ground_impact", Map.of("chunk", chunk.id.toString(), "position", point(contact),
                "destroyed", chunk.destroyed, "damageEnabled", damaging, "rubble", scattered));
    }

    /**
     * Throws a tier-bound share of the chunk's blocks out as rubble around the contact
     * and returns how many pieces were spawned.
     */
    private static int scatter(Cast cast, Chunk chunk, ServerPlayer authority, Vec3 contact) {
        // Picks from a shuffled copy of the chunk's block states, seeded from the level's random.
        ArrayList<BlockState> candidates = new ArrayList<>(chunk.plan.blocks().values());
        Collections.shuffle(candidates, new Random(cast.level.random.nextLong()));
        int scattered = 0;
        int desired = Math.min(LiftGroundBalance.rubble(cast.tier), candidates.size());
        // The global limit of 256 rubble entities ends the loop. Skipped states still use up an
        // index, so fewer than desired pieces may spawn.
        for (int i = 0; i < desired && RUBBLE.size() < 256; i++) {
            BlockState state = candidates.get(i);
            if (state.hasBlockEntity() || LiftGroundTerrain.intrinsicallyProtected(state)) continue;
            // Each piece gets up to 0.5 radians of random jitter on top of its spiral angle.
            double angle = i * Math.PI * (3 - Math.sqrt(5))
                    + cast.level.random.nextDouble() * 0.5;
            // Spread the pieces around the contact point in a golden-angle spiral.
            double reach = 0.40 + cast.level.random.nextDouble() * Math.max(1, chunk.radius());
            Vec3 at = contact.add(Math.cos(angle) * reach, 0.6 + cast.level.random.nextDouble(), Math.sin(angle) * reach);
            boolean clear = false;
            // Looks for a collision-free spot, rising one block at a time for up to seven tries.
            // It gives up at unloaded or shielded positions.
            for (int offset = 0; offset < 7; offset++) {
                AABB box = new AABB(at.x - 0.49, at.y, at.z - 0.49, at.x + 0.49, at.y + 0.98, at.z + 0.49);
                if (!LiftGroundTerrain.loaded(cast.level, box) || ProtectionShields.protects(cast.level,
                        BlockPos.containing(at))) break;
                if (cast.level.noCollision(box)) { clear = true; break; }
                at = at.add(0, 1, 0);
            }
            if (!clear) continue;
            Rubble rubble = new Rubble(cast.level, state, at, authority.getUUID());
            // Outward speed rises with tier: 0.38 plus up to 0.57 at tier 1.
            double dispersal = 0.38 + cast.level.random.nextDouble() * (0.45 + cast.tier * 0.12);
            rubble.setDeltaMovement(Math.cos(angle) * dispersal,
                    0.50 + cast.level.random.nextDouble() * 0.65,
                    Math.sin(angle) * dispersal);
            rubble.hasImpulse = true;
            if (cast.level.addFreshEntity(rubble)) {
                RUBBLE.put(rubble.getUUID(), rubble);
                scattered++;
                // Only pieces that the level actually added are counted as spawned.
                RUBBLE_COUNTS.computeIfAbsent(authority.getUUID(), ignored -> new int[2])[0]++;
            }
        }
        return scattered;
    }

    /**
     * Falling block owned by the caster. It is discarded once the owner is gone and
     * only settles where the owner may build.
     */
    private static final class Rubble extends FallingBlockEntity {
        /**
         * Owner UUID, looked up every tick; it becomes the placer checked when the piece lands.
         */
        private final java.util.UUID authority;
        /**
         * Set when a landing passes every permission check; landed makes sure each landing is
         * counted only once.
         */
        private boolean approved;
        private boolean landed;

        /**
         * The block state, lifetime start, no item drop and no entity damage are set through the
         * save-data reader. The previous position equals the spawn point, so the entity does not
         * move in from an earlier position.
         */
        Rubble(ServerLevel level, BlockState state, Vec3 at, java.util.UUID authority) {
            super(EntityType.FALLING_BLOCK, level);
            this.authority = authority;
            CompoundTag tag = new CompoundTag();
            tag.put("BlockState", NbtUtils.writeBlockState(state));
            tag.putInt("Time", 1);
            tag.putBoolean("DropItem", false);
            tag.putBoolean("HurtEntities", false);
            readAdditionalSaveData(tag);
            getPersistentData().putBoolean("arcana_lift_ground_rubble", true);
            blocksBuilding = true;
            setPos(at);
            xo = at.x;
            yo = at.y;
            zo = at.z;
            setStartPos(blockPosition());
        }

        @Override
        public void tick() {
            // On the client the vanilla behavior runs unchanged.
            if (!(level() instanceof ServerLevel level)) {
                super.tick();
                return;
            }
            var owner = level.getServer().getPlayerList().getPlayer(authority);
            // Discarded as soon as its owner is offline, dead or in another level, or after 200
            // ticks in the air.
            if (owner == null || !owner.isAlive() || owner.level() != level || time > 200) {
                discard();
                return;
            }
            try {
                super.tick();
                // Count a landing once an approved piece has become the block at its position.
                if (isRemoved() && approved && !landed && level.getBlockState(blockPosition()).equals(getBlockState())) {
                    landed = true;
                    RUBBLE_COUNTS.computeIfAbsent(authority, ignored -> new int[2])[1]++;
                }
            } catch (Throwable error) {
                discard();
                Guard.recovered("Lift Ground rubble", error, owner);
            }
        }

        @Override
        public void move(MoverType type, Vec3 delta) {
            if (!(level() instanceof ServerLevel level)) {
                super.move(type, delta);
                return;
            }
            // Rubble may not move into unloaded terrain or through a protection shield.
            if (!LiftGroundTerrain.loaded(level, getBoundingBox().expandTowards(delta)) || ProtectionShields.clip(level,
                    position(), position().add(delta), null) != null) {
                // Drops are disabled before discarding, so a refused piece leaves no item.
                disableDrop();
                discard();
                return;
            }
            super.move(type, delta);
            // Permission checks run only once the piece touches the ground.
            if (!onGround()) return;
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(authority);
            BlockPos position = blockPosition();
            // The owner must be allowed to build here, and listeners may still veto the placement.
            boolean allowed = owner != null && owner.getAbilities().mayBuild && !owner.isSpectator()
                    && level.mayInteract(owner, position) && owner.mayInteract(level, position)
                    && LiftGroundTerrain.loaded(level, position) && !ProtectionShields.protects(level, position)
                    && level.getBlockEntity(position) == null;
            if (allowed) {
                final BlockState placed = getBlockState();
                // The placed block is overridden so listeners see the rubble's state instead of
                // what the world holds at that position. A cancelled event discards the piece.
                var event = new BlockEvent.EntityPlaceEvent(BlockSnapshot.create(level.dimension(), level, position),
                        level.getBlockState(position.below()), owner) {
                    @Override public BlockState getPlacedBlock() { return placed; }
                };
                allowed = !NeoForge.EVENT_BUS.post(event).isCanceled();
            }
            if (!allowed) {
                disableDrop();
                discard();
            } else {
                approved = true;
            }
        }

        /**
         * Rubble is not saved with the world, cannot change dimension and takes no fall damage.
         */
        @Override public boolean shouldBeSaved() { return false; }
        @Override public boolean canChangeDimensions(Level from, Level to) { return false; }
        @Override public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }

        @Override
        public void onRemovedFromLevel() {
            // Keeps RUBBLE in step with the level however the entity is removed.
            RUBBLE.remove(getUUID());
            super.onRemovedFromLevel();
        }
    }

    private static void debris(Cast cast, Chunk chunk) {
        // Groups broken positions by block state id and sends effects for at most the three
        // largest groups. Each effect sits at the group's first position, with its count capped at
        // 16 and a random seed.
        if (chunk.debris.isEmpty()) return;
        LinkedHashMap<Integer, List<BlockPos>> groups = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, BlockState> entry : chunk.debris.entrySet())
            groups.computeIfAbsent(Block.getId(entry.getValue()), ignored -> new ArrayList<>()).add(entry.getKey());
        for (Map.Entry<Integer, List<BlockPos>> group : groups.entrySet().stream()
                .sorted(Comparator.comparingInt(entry -> -entry.getValue().size())).limit(3).toList()) {
            Vec3 at = group.getValue().getFirst().getCenter();
            LiftGroundPackets.broadcast(cast.level, at, new LiftGroundPackets.Break(
                    cast.level.dimension().location(), chunk.id, at, group.getKey(),
                    Math.min(16, group.getValue().size()), cast.level.random.nextLong()));
        }
        chunk.debris.clear();
    }

    private static Vec3 aim(ServerPlayer owner, int tier) {
        // Walks the look ray in half-block steps up to the tier's range, stopping at the first
        // unloaded point; a range of 32 gives up to 64 samples. It then clips against blocks.
        ServerLevel level = owner.serverLevel();
        Vec3 eye = owner.getEyePosition(), look = owner.getLookAngle().normalize();
        Vec3 far = eye;
        for (double d = .5; d <= LiftGroundBalance.range(tier); d += .5) {
            Vec3 point = eye.add(look.scale(d));
            if (!LiftGroundTerrain.loaded(level, BlockPos.containing(point))) break;
            far = point;
        }
        BlockHitResult block = level.clip(new ClipContext(eye, far, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner));
        Vec3 end = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : far;
        double distance = eye.distanceToSqr(end);
        boolean ground = block.getType() == HitResult.Type.BLOCK;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, end).inflate(1), entity -> entity.isAlive() && !entity.isSpectator()
                        && entity.isPickable() && !SummonAction.friendly(owner, entity))) {
            var hit = target.getBoundingBox().inflate(target.getPickRadius()).clip(eye, end);
            // A living, pickable, non-friendly entity nearer than the block hit replaces the aim
            // point with that entity's body center.
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < distance) {
                distance = eye.distanceToSqr(hit.get());
                end = target.getBoundingBox().getCenter();
                ground = true;
            }
        }
        // When neither a block nor an entity was hit, the aim drops straight down up to 64 blocks
        // onto the first floor in loaded terrain.
        if (!ground) {
            Vec3 below = end;
            for (int i = 1; i <= 64; i++) {
                Vec3 next = end.add(0, -i, 0);
                if (!LiftGroundTerrain.loaded(level, BlockPos.containing(next))) break;
                below = next;
            }
            BlockHitResult floor = level.clip(new ClipContext(end, below, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, owner));
            if (floor.getType() == HitResult.Type.BLOCK) end = floor.getLocation();
        }
        return end;
    }

    private static boolean valid(Cast cast) {
        // The owner must be alive, in the cast's level, not a spectator, and still the same object
        // the player list holds for that UUID.
        return cast.owner.isAlive() && !cast.owner.isRemoved() && !cast.owner.hasDisconnected()
                && !cast.owner.isSpectator() && cast.owner.serverLevel() == cast.level
                && cast.owner.server.getPlayerList().getPlayer(cast.owner.getUUID()) == cast.owner;
    }

    private static void publish(Cast cast, Chunk chunk) {
        // Full chunk state including its voxel shape. It is sent on creation, every 20 ticks while
        // lifting or flying, at launch, on deflection and on impact.
        LiftGroundPackets.broadcast(cast.level, chunk.position, new LiftGroundPackets.Chunk(
                cast.level.dimension().location(), cast.ability.id, chunk.id, chunk.authority, chunk.plan.source(),
                LiftGroundTerrain.voxels(chunk.plan), chunk.position, chunk.target, chunk.radius(), cast.tier,
                chunk.index, chunk.phase, chunk.age, phaseDuration(cast, chunk), cast.level.getGameTime()));
    }

    private static int phaseDuration(Cast cast, Chunk chunk) {
        // Phase 0 uses the lift time, phase 1 the 120-tick flight limit, and later phases the
        // 16-tick fade.
        return chunk.phase == 0 ? LiftGroundBalance.liftTicks(cast.tier)
                : chunk.phase == 1 ? 120 : 16;
    }

    private static void motion(Cast cast, Chunk chunk) { motion(cast, chunk, chunk.velocity); }

    /**
     * Lighter packet than publish: position, velocity and timing, without the shape.
     */
    private static void motion(Cast cast, Chunk chunk, Vec3 velocity) {
        LiftGroundPackets.broadcast(cast.level, chunk.position, new LiftGroundPackets.Motion(cast.level.dimension().location(),
                cast.ability.id, chunk.id, chunk.authority, chunk.position, velocity, chunk.target,
                chunk.phase, chunk.age, phaseDuration(cast, chunk), cast.level.getGameTime()));
    }

    private static void stop(Cast cast, String reason) {
        // Removing by key and value makes stop idempotent and ignores a stale cast that no longer
        // owns the entry.
        if (!ACTIVE.remove(cast.owner.getUUID(), cast)) return;
        // Chunks that were not thrown get their terrain back and are marked phase 3 for clients.
        for (Chunk chunk : cast.chunks) if (!chunk.consumed) {
            cast.restored += LiftGroundTerrain.restore(cast.level, cast.ability.id, chunk.plan);
            chunk.phase = 3;
            chunk.age = 0;
            motion(cast, chunk, Vec3.ZERO);
        }
        var payload = new LiftGroundPackets.Stop(cast.level.dimension().location(), cast.ability.id);
        // Every player in the level gets the stop, whatever their distance.
        for (ServerPlayer observer : cast.level.players())
            PacketDistributor.sendToPlayer(observer, payload);
        trace(cast, "lift_ground_end", Map.of("reason", reason, "hits", cast.hits,
                "restored", cast.restored, "destroyed", cast.chunks.stream().mapToInt(c -> c.destroyed).sum()));
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out or changing dimension cancels the cast and any cached preparation.
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppingEvent event) {
        clear();
    }

    public static void clashTravelers(ServerLevel level, Consumer<SpellClash.Traveler> output) {
        // Only flying chunks in the given level are offered to spell clashes.
        for (Cast cast : ACTIVE.values()) if (cast.level == level)
            for (Chunk chunk : cast.chunks) if (chunk.phase == 1) output.accept(new ChunkTraveler(cast, chunk));
    }

    private record Contact(LivingEntity target, double t) {}

    /**
     * Clash positions refer to the chunk's center; each setter here subtracts the bounds center to
     * get back the chunk's origin.
     */
    private record ChunkTraveler(Cast cast, Chunk chunk) implements SpellClash.Traveler {
        @Override public Object key() { return chunk.id; }
        @Override public String spell() { return "arcana:lift_ground"; }
        /**
         * Becomes false once the chunk leaves flight or its cast is no longer the active one for
         * the owner.
         */
        @Override public boolean alive() { return chunk.phase == 1 && ACTIVE.get(cast.owner.getUUID()) == cast; }
        @Override public Vec3 pos() { return chunk.center(); }
        @Override public Vec3 vel() { return chunk.velocity; }
        @Override public double radius() { return chunk.radius(); }
        @Override public float damage() { return cast.damage; }
        @Override public Entity owner() {
            return cast.owner.server.getPlayerList().getPlayer(chunk.authority);
        }
        /**
         * Losing a clash ends the flight at the clash point without area damage.
         */
        @Override public void lose(Vec3 at) {
            chunk.held = false;
            chunk.position = at.subtract(chunk.bounds.getCenter());
            impact(cast, chunk, at, false);
        }

        /**
         * Reports at least 0.20, even for a chunk that is held still.
         */
        @Override public double speed() { return Math.max(0.20, chunk.velocity.length()); }

        @Override public boolean hold(Vec3 center, Vec3 velocity) {
            chunk.held = true;
            chunk.position = center.subtract(chunk.bounds.getCenter());
            chunk.velocity = velocity;
            return true;
        }

        @Override public void release() { chunk.held = false; }

        /**
         * Redirects the chunk at a new target. The flight age is capped at 60, so at least 60
         * flight ticks remain, and the speed is at least 0.4.
         */
        @Override public void turn(Vec3 center, LivingEntity target) {
            chunk.held = false;
            chunk.position = center.subtract(chunk.bounds.getCenter());
            // Aim at the new target's body center rather than the original cast's aim point.
            chunk.target = target.getBoundingBox().getCenter();
            chunk.goal = chunk.target.subtract(chunk.bounds.getCenter());
            chunk.flightAge = Math.min(chunk.flightAge, 60);
            // The new target can be hit even if this chunk already struck it.
            chunk.struck.remove(target.getUUID());
            chunk.velocity = chunk.goal.subtract(chunk.position).normalize()
                    .scale(Math.max(0.4, chunk.velocity.length()));
            motion(cast, chunk);
        }

        @Override public boolean struck(LivingEntity target) { return chunk.struck.contains(target.getUUID()); }
    }

    public static Map<String, Object> debug(ServerPlayer owner) {
        Cast cast = ACTIVE.get(owner.getUUID());
        // Rubble counts survive the end of a cast, so they are reported even when the owner has no
        // active cast.
        int[] rubble = RUBBLE_COUNTS.getOrDefault(owner.getUUID(), new int[2]);
        Map<String, Object> rubbleDebug = Map.of("active", RUBBLE.values().stream()
                        .filter(entity -> entity.authority.equals(owner.getUUID())).count(),
                "spawned", rubble[0], "landed", rubble[1]);
        if (cast == null) return Map.of("active", false, "rubble", rubbleDebug);
        return Map.of("active", true, "instance", cast.ability.id.toString(), "tier", cast.tier,
                "chargeTicks", cast.chargeTicks, "released", cast.released >= 0, "target", point(cast.target),
                "hits", cast.hits, "rubble", rubbleDebug,
                "chunks", cast.chunks.stream().map(chunk -> Map.ofEntries(
                        Map.entry("id", chunk.id.toString()), Map.entry("index", chunk.index),
                        Map.entry("source", List.of(chunk.plan.source().getX(), chunk.plan.source().getY(), chunk.plan.source().getZ())),
                        Map.entry("blocks", chunk.plan.blocks().size()), Map.entry("position", point(chunk.position)),
                        Map.entry("phase", chunk.phase), Map.entry("speed", chunk.velocity.length()),
                        Map.entry("velocity", point(chunk.velocity)), Map.entry("flightAge", chunk.flightAge),
                        Map.entry("shape", LiftGroundTerrain.voxels(chunk.plan).hashCode()),
                        Map.entry("destroyed", chunk.destroyed), Map.entry("age", chunk.age),
                        Map.entry("authority", chunk.authority.toString()))).toList());
    }

    private static List<Double> point(Vec3 value) { return List.of(value.x, value.y, value.z); }

    private static void trace(Cast cast, String kind, Map<String, Object> details) {
        // The common fields are written first, so a detail key with the same name replaces them.
        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        data.put("kind", kind);
        data.put("caster", cast.owner.getUUID().toString());
        data.put("spell", "arcana:lift_ground");
        data.put("instance", cast.ability.id.toString());
        data.put("tick", cast.level.getGameTime());
        data.put("tier", cast.tier);
        data.putAll(details);
        CombatTrace.record(data);
    }
}
