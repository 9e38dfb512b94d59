/*
 * Runs Earth Spike casts on the server, from aiming through charge, release, spike growth and
 * hits, until the cast ends. validate computes an aiming plan and parks it in PREPARED for the
 * current tick. begin turns it into a Cast in ACTIVE, recomputing the plan if it is stale. release
 * converts ground anchors into spikes queued with shuffled, staggered due ticks. The server tick
 * then spawns due spikes, grows them, damages or reflects on contact, and stops the cast once
 * nothing is pending or standing. Logout, dimension change, cancellation and server stop all
 * funnel into stop, which is the single place an ACTIVE entry is removed.
 */
package dev.arcana.magic.earthspike;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.dev.control.CombatTrace;
import dev.arcana.magic.absorbingaura.AbsorbingAura;
import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Server-owned single-cast analytic Earth Spike lifecycle. */
@EventBusSubscriber(modid = "arcana")
public final class EarthSpikes {
    /**
     * At most one cast per owner UUID. Insertion order makes the tick handler visit casts in the
     * order they started.
     */
    private static final Map<UUID, Cast> ACTIVE = new LinkedHashMap<>();
    /**
     * Plans computed by validate, consumed by the Cast constructor. The tick handler purges them
     * once they are more than one game tick old, so a plan is only reused by a begin in the same
     * tick.
     */
    private static final Map<UUID, Prepared> PREPARED = new LinkedHashMap<>();
    /**
     * Damage type resolved from the registry on every hit to build the DamageSource, with the
     * authority as both direct and causing entity.
     */
    private static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("arcana", "earth_spike"));

    private EarthSpikes() {
    }

    /**
     * Other spell ids pass through untouched. The old plan is removed before planning, so if plan
     * throws its no-ground refusal, no plan is left for this owner.
     */
    public static void validate(ServerPlayer owner, String spell) {
        if (!"arcana:earth_spike".equals(spell)) return;
        if (ACTIVE.containsKey(owner.getUUID())) throw Refusal.of("arcana.earth_spike.refusal.still_standing");
        PREPARED.remove(owner.getUUID());
        PREPARED.put(owner.getUUID(), new Prepared(owner, owner.level().getGameTime(), plan(owner)));
    }

    /**
     * The Cast constructor snapshots mastery, tier, width, damage and charge length. Later changes
     * to the player's progress do not affect a running cast.
     */
    public static void begin(AbilityInstance ability) {
        if (!"arcana:earth_spike".equals(ability.ability.definition().id())) return;
        Cast cast = new Cast(ability);
        ACTIVE.put(cast.owner.getUUID(), cast);
        publish(cast);
        trace(cast, "earth_spike_charge", Map.of("target", point(cast.plan.target),
                "chargeTicks", cast.chargeTicks, "count", cast.plan.anchors.size()));
    }

    /** Scales elapsed charge time onto the animation timeline, capped at its duration. */
    public static float animationTick(AbilityInstance ability, long now, float fallback) {
        // Example: releaseTick 20 and chargeTicks 10, five ticks after birth, gives 5 * 20 / 10 =
        // 10. A different ability instance or no cast yields the fallback.
        Cast cast = ACTIVE.get(ability.caster.getUUID());
        return cast != null && cast.ability == ability
                ? (float) Math.min(ability.ability.timeline().duration(),
                        Math.max(0L, now - cast.born) * (double) ability.ability.releaseTick() / cast.chargeTicks)
                : fallback;
    }

    /**
     * Requires the exact ability instance stored in ACTIVE and a still-valid owner, otherwise
     * refuses. Only the first call does work.
     */
    public static void release(AbilityInstance ability, AbilityDefinition.Action action,
                                int eventIndex) {
        Cast cast = ACTIVE.get(ability.caster.getUUID());
        if (cast == null || cast.ability != ability || !valid(cast)) {
            throw Refusal.of("arcana.earth_spike.refusal.interrupted");
        }
        // A released value of -1 means still charging. Any non-negative value records the release
        // tick.
        if (cast.released >= 0L) return;
        cast.released = cast.level.getGameTime();
        List<Queued> queued = new ArrayList<>();
        for (EarthSpikeGround.Anchor source : cast.plan.anchors) {
            // Terrain may have changed during the charge, so each anchor's path to the target must
            // still be in loaded chunks. The anchor block must also still be acceptable ground.
            if (!loaded(cast.level, source.origin(), cast.plan.target, cast.width)) continue;
            // Shifting block coordinates right by 4 gives chunk coordinates. getChunkNow returns
            // null for unloaded chunks instead of loading them.
            LevelChunk chunk = cast.level.getChunkSource().getChunkNow(
                    source.block().getX() >> 4, source.block().getZ() >> 4);
            if (chunk == null || !EarthSpikeGround.accepts(chunk.getBlockState(source.block()))) continue;
            // The spike aims past the target by a tier-dependent overshoot, so it can run through
            // the target point.
            Vec3 extended = EarthSpikeGeometry.extend(source.origin(), cast.plan.target,
                    EarthSpikeBalance.overshoot(cast.tier));
            Vec3 direction = extended.subtract(source.origin());
            double fullRange = direction.length();
            Vec3 exact = direction.normalize();
            // The end is first cut at the first unloaded step, then at the first colliding block
            // between base and that point.
            Vec3 fullEnd = loadedEnd(cast.level, source.origin(), exact, fullRange, cast.width);
            Vec3 end = clip(cast.level, cast.owner, source.origin(), fullEnd);
            // The threshold 0.01 is a squared distance, so spikes shorter than 0.1 blocks are
            // dropped.
            if (end.distanceToSqr(source.origin()) < 0.01
                    || !loaded(cast.level, source.origin(), end, cast.width)) continue;
            // Each spike starts with zero reflections and its own touched set. Its born value is
            // overwritten when it actually spawns.
            Spike spike = new Spike(cast.owner.getUUID(), source.origin(), end, source.normal(),
                    source.blockState(), EarthSpikeBalance.growTicks(cast.tier), cast.width,
                    cast.level.getGameTime(), 0, new HashSet<>());
            queued.add(new Queued(spike, source.block(), cast.released));
        }
        // Refuses when every anchor was filtered out. released is already set at this point.
        if (queued.isEmpty()) throw Refusal.of("arcana.earth_spike.refusal.terrain_changed");
        // Seeded from the level's random source, so spawn order is random per cast.
        Collections.shuffle(queued, new Random(cast.level.getRandom().nextLong()));
        // Delays accumulate, which keeps pending sorted by due tick. With gaps 2 and 3, due ticks
        // are released, released+2 and released+5.
        int delay = 0;
        for (Queued item : queued) {
            cast.pending.add(new Queued(item.spike, item.source, cast.released + delay));
            delay += EarthSpikeBalance.spawnGap(cast.tier, cast.level.getRandom().nextInt(4));
        }
        MagicSounds.at(cast.owner, "earth_spike_release");
        trace(cast, "earth_spike_release", Map.of("target", point(cast.plan.target),
                "count", cast.pending.size(), "damage", cast.damage,
                "lastSpawnDelay", cast.pending.getLast().due - cast.released));
        // Spawns the zero-delay spike, and any others whose gap came out as zero, in the same tick
        // as the release.
        spawnQueued(cast, cast.released);
    }

    /**
     * Stops the cast if it was cancelled, or if the ability ended before release. A released cast
     * keeps running in the tick handler so its spikes finish.
     */
    public static void ended(AbilityInstance ability, AbilityState state) {
        Cast cast = ACTIVE.get(ability.caster.getUUID());
        if (cast != null && cast.ability == ability && (state == AbilityState.CANCELLED || cast.released < 0L)) {
            stop(cast, "cancelled");
        }
    }

    /**
     * Drops both the pending plan and any active cast for the player, whichever ability instance
     * that cast belongs to.
     */
    public static void cancel(ServerPlayer player) {
        PREPARED.remove(player.getUUID());
        Cast cast = ACTIVE.get(player.getUUID());
        if (cast != null) stop(cast, "cancelled");
    }

    /**
     * Iterates over a copy because stop removes entries from ACTIVE.
     */
    public static void clear() {
        PREPARED.clear();
        for (Cast cast : List.copyOf(ACTIVE.values())) stop(cast, "cleared");
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // The tick gap of more than 1 keeps a plan alive for the validation tick and the next one
        // only.
        PREPARED.values().removeIf(value -> !value.owner.isAlive() || value.owner.hasDisconnected()
                || value.owner.level().getGameTime() - value.tick > 1L);
        // Copied for the same reason as in clear: stop mutates ACTIVE during the loop.
        for (Cast cast : List.copyOf(ACTIVE.values())) {
            try {
                // A false result from Guard.enter, or an owner that is no longer valid, ends the
                // cast as interrupted.
                if (!Guard.enter("Earth Spike") || !valid(cast)) {
                    stop(cast, "interrupted");
                    continue;
                }
                long now = cast.level.getGameTime();
                // Guards against processing the same cast twice for one game time.
                if (cast.lastTick == now) continue;
                cast.lastTick = now;
                // Hard cap measured from birth. With chargeTicks 10, the cast expires once more
                // than 170 ticks have passed, released or not.
                if (now - cast.born > cast.chargeTicks + 160) {
                    stop(cast, "expired");
                    continue;
                }
                // While charging, only the charge visuals are refreshed, every 10 game ticks.
                if (cast.released < 0L) {
                    if (now % 10L == 0L) publish(cast);
                    continue;
                }
                spawnQueued(cast, now);
                for (Spike spike : List.copyOf(cast.spikes)) {
                    // Lifecycle: a spike deals damage until age grow+12, crumbles from then, and
                    // is removed at grow+20. With grow 6, it damages up to age 17 and is removed
                    // at age 26.
                    if (spike.age(now) >= spike.grow + 12 + 8) {
                        cast.spikes.remove(spike);
                        continue;
                    }
                    if (!spike.crumbling(now)) tick(cast, spike, now);
                    if (now % 10L == 0L) publish(cast, spike);
                }
                // Completion needs both lists empty. Spikes still queued keep the cast alive even
                // if none are standing.
                if (cast.spikes.isEmpty() && cast.pending.isEmpty()) stop(cast, "completed");
            } catch (Throwable failure) {
                Guard.caught("Earth Spike", failure, cast.owner);
                try {
                    stop(cast, "error");
                } catch (Throwable again) {
                    Guard.recovered("Earth Spike cleanup", again, cast.owner);
                }
            }
        }
    }

    /**
     * Only the head is checked, which relies on pending being ordered by due tick. Each due spike
     * is rechecked against loading, ground and new blocks. Failing items are dropped silently.
     */
    private static void spawnQueued(Cast cast, long now) {
        while (!cast.pending.isEmpty() && cast.pending.getFirst().due <= now) {
            Queued item = cast.pending.removeFirst();
            Spike spike = item.spike;
            if (!loaded(cast.level, spike.from, spike.to, spike.width)) continue;
            LevelChunk chunk = cast.level.getChunkSource().getChunkNow(
                    item.source.getX() >> 4, item.source.getZ() >> 4);
            if (chunk == null || !EarthSpikeGround.accepts(chunk.getBlockState(item.source))) continue;
            // Blocks placed since release can shorten the spike, never lengthen it.
            spike.to = clip(cast.level, cast.owner, spike.from, spike.to);
            if (spike.to.distanceToSqr(spike.from) < 0.01) continue;
            // Age now counts from the actual spawn, not from the release.
            spike.born = now;
            cast.spikes.add(spike);
            publish(cast, spike);
            trace(cast, "earth_spike_spawn", Map.of("spike", spike.id.toString(),
                    "from", point(spike.from), "to", point(spike.to), "normal", point(spike.normal),
                    "width", spike.width, "material", spike.material,
                    "growTicks", spike.grow, "spawnDelay", now - cast.released));
        }
    }

    /**
     * The authority is the player credited with hits: the caster for ground spikes, the defender
     * for reflected ones. If that player is gone, dead, in another level, or the path is unloaded,
     * the spike crumbles where it ends.
     */
    private static void tick(Cast cast, Spike spike, long now) {
        ServerPlayer authority = cast.owner.server.getPlayerList().getPlayer(spike.authority);
        if (authority == null || !authority.isAlive() || authority.serverLevel() != cast.level
                || !loaded(cast.level, spike.from, spike.to, spike.width)) {
            crumble(cast, spike, spike.to);
            return;
        }
        Vec3 clipped = clip(cast.level, authority, spike.from, spike.to);
        // The end only moves toward the base, and only when the squared length shrinks by more
        // than 1.0E-4. Each change is republished.
        if (clipped.distanceToSqr(spike.from) < spike.to.distanceToSqr(spike.from) - 1.0E-4) {
            spike.to = clipped;
            publish(cast, spike);
        }
        int age = spike.age(now);
        // The tip slides from base to end by the growth fraction. A fraction of zero or less means
        // nothing can be hit yet.
        double growth = EarthSpikeShape.growthFraction(age, spike.grow, 12, 8);
        if (growth <= 0.0) return;
        Vec3 tip = spike.from.lerp(spike.to, growth);
        List<Contact> contacts = new ArrayList<>();
        // Broad phase: the box from base to tip is padded by half the width plus 0.15. Targets
        // already touched by this spike, or friendly to the authority, are excluded.
        for (LivingEntity target : cast.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(spike.from, tip).inflate(spike.width * 0.5 + 0.15),
                target -> target.isAlive() && !target.isSpectator() && target.isPickable()
                        && !target.isInvulnerable() && !spike.touched.contains(target.getUUID())
                        && !SummonAction.friendly(authority, target))) {
            Optional<Vec3> hit = EarthSpikeGeometry.contact(target.getBoundingBox(),
                    spike.from, tip, spike.width);
            if (hit.isEmpty()) continue;
            Vec3 body = EarthSpikeGeometry.closest(target.getBoundingBox(), hit.get());
            // A collider block between the contact on the axis and the nearest body point blocks
            // the hit. This keeps spikes from hitting through walls.
            BlockHitResult blocked = cast.level.clip(new ClipContext(hit.get(), body,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, authority));
            if (blocked.getType() != HitResult.Type.MISS) continue;
            contacts.add(new Contact(target, hit.get(), body, spike.from.distanceToSqr(hit.get())));
        }
        // Contacts are taken nearest the base first, at most 32 per spike per tick.
        contacts.sort(Comparator.comparingDouble(Contact::distance));
        for (Contact contact : contacts.stream().limit(32L).toList()) {
            LivingEntity target = contact.target;
            Vec3 ray = spike.to.subtract(spike.from);
            if (target instanceof ServerPlayer defender && ray.lengthSqr() > 1.0E-4) {
                // An absorbed hit crumbles the spike at the contact and ends this spike's tick.
                // Contacts further along are not processed.
                if (AbsorbingAura.absorbRay(defender, authority, ray, contact.body, cast.damage,
                        AuraAttack.shot("arcana:earth_spike"))) {
                    spike.touched.add(target.getUUID());
                    crumble(cast, spike, contact.axis);
                    trace(cast, "earth_spike_absorbed", Map.of("spike", spike.id.toString(),
                            "target", target.getUUID().toString(), "position", point(contact.body)));
                    return;
                }
                // A non-null result is the outgoing direction of a deflection.
                Vec3 outgoing = DeflectingAura.deflectRay(defender, authority, ray, contact.body,
                        cast.damage, AuraAttack.shot("arcana:earth_spike"));
                if (outgoing != null) {
                    // The unused spike length beyond the contact plus 4, capped at 64. A 10-block
                    // spike touched 6 blocks from its base gives 4 + 4 = 8.
                    double remaining = Math.min(64.0,
                            Math.max(0.0, spike.from.distanceTo(spike.to) - spike.from.distanceTo(contact.axis))
                                    + 4.0);
                    spike.touched.add(target.getUUID());
                    crumble(cast, spike, contact.axis);
                    // Reflection chains stop after four. The new spike starts 0.15 along the
                    // outgoing direction from the body point.
                    if (spike.reflections < 4 && remaining > 0.1) {
                        Vec3 reflectionFrom = contact.body.add(outgoing.scale(0.15));
                        Vec3 reflectionTo = clip(cast.level, defender, reflectionFrom,
                                loadedEnd(cast.level, reflectionFrom, outgoing, remaining, spike.width));
                        if (reflectionFrom.distanceToSqr(reflectionTo) > 0.01) {
                            // The reflected spike is credited to the defender, grows 2 ticks
                            // faster (minimum 2), and shares the touched set. Targets hit by
                            // either spike are therefore skipped by both.
                            Spike reflected = new Spike(defender.getUUID(), reflectionFrom,
                                    reflectionTo, outgoing, spike.material,
                                    Math.max(2, spike.grow - 2), spike.width, now,
                                    spike.reflections + 1, spike.touched);
                            cast.spikes.add(reflected);
                            publish(cast, reflected);
                        }
                    }
                    trace(cast, "earth_spike_reflected", Map.of("spike", spike.id.toString(),
                            "target", target.getUUID().toString(), "position", point(contact.body),
                            "reflections", spike.reflections + 1));
                    return;
                }
            }
            // Marked as touched before hurt, so a rejected hit is not retried by this spike.
            spike.touched.add(target.getUUID());
            var source = new DamageSource(cast.level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                    .getHolderOrThrow(DAMAGE), authority, authority);
            if (!target.hurt(source, cast.damage)) continue;
            // knocked is per cast, so a target gets the upward push at most once however many
            // spikes hit it.
            if (cast.knocked.add(target.getUUID())) {
                target.setDeltaMovement(target.getDeltaMovement()
                        .add(0.0, EarthSpikeBalance.knockup(cast.practice, cast.tier), 0.0));
                // Flags the entity so the changed velocity is sent to clients.
                target.hurtMarked = true;
            }
            cast.hits++;
            SummonAction.ownerHit(authority, target);
            SpellMastery.combat(cast.owner, "arcana:earth_spike");
            MagicSounds.at(cast.level, contact.body, "earth_spike_hit", 0.7F,
                    0.9F + 0.1F * cast.tier);
            trace(cast, "earth_spike_hit", Map.of("spike", spike.id.toString(),
                    "target", target.getUUID().toString(), "position", point(contact.body),
                    "damage", cast.damage, "health", target.getHealth(),
                    "authority", authority.getUUID().toString()));
        }
    }

    /**
     * Builds the aim: first the terrain along the look ray within the loaded part of the tier's
     * aim range, then the nearest hostile living entity in front of that terrain. An entity target
     * uses the entity's box centre. A block target is raised off the hit face. For the UP face
     * with an apex of 2, the target sits 2 blocks above the surface.
     */
    private static Plan plan(ServerPlayer owner) {
        int tier = SpellEvolution.tier(owner, "arcana:earth_spike");
        int level = SpellMastery.level(owner, "arcana:earth_spike");
        Vec3 eye = owner.getEyePosition();
        Vec3 look = owner.getLookAngle().normalize();
        Vec3 maxEnd = loadedEnd(owner.serverLevel(), eye, look,
                EarthSpikeBalance.aimRange(tier), 0.0);
        BlockHitResult terrain = owner.level().clip(new ClipContext(eye, maxEnd,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        Vec3 target = terrain.getType() == HitResult.Type.BLOCK ? terrain.getLocation() : maxEnd;
        // Starting from the terrain distance means only entities closer than the terrain hit can
        // be chosen.
        double best = eye.distanceToSqr(target);
        LivingEntity living = null;
        for (LivingEntity entity : owner.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, target).inflate(1.0), entity -> entity.isAlive()
                        && !entity.isSpectator() && entity.isPickable()
                        && !SummonAction.friendly(owner, entity))) {
            Optional<Vec3> hit = entity.getBoundingBox().inflate(entity.getPickRadius()).clip(eye, target);
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < best) {
                living = entity;
                best = eye.distanceToSqr(hit.get());
            }
        }
        if (living != null) target = living.getBoundingBox().getCenter();
        else if (terrain.getType() == HitResult.Type.BLOCK) {
            Direction side = terrain.getDirection();
            target = target.add(side.getStepX() * EarthSpikeBalance.apex(level, tier),
                    side.getStepY() * EarthSpikeBalance.apex(level, tier),
                    side.getStepZ() * EarthSpikeBalance.apex(level, tier));
        }
        List<EarthSpikeGround.Anchor> anchors = EarthSpikeGround.find(owner, target,
                EarthSpikeBalance.count(tier), EarthSpikeBalance.sourceMinReach(tier),
                EarthSpikeBalance.sourceReach(tier), EarthSpikeBalance.spacing(tier));
        // Refuses when no ground anchor was found around the target.
        if (anchors.isEmpty()) throw Refusal.of("arcana.earth_spike.refusal.no_ground");
        return new Plan(target, anchors);
    }

    private static Vec3 clip(ServerLevel level, ServerPlayer owner, Vec3 from, Vec3 to) {
        // Returning from yields a zero-length result, which callers discard through their 0.01
        // length checks.
        if (!loaded(level, from, to, 0.0)) return from;
        BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner));
        return hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
    }

    /**
     * True only if the segment maps to at least one chunk, its padded box lies inside the world
     * border, and every such chunk is currently loaded.
     */
    private static boolean loaded(ServerLevel level, Vec3 from, Vec3 to, double inflate) {
        List<ChunkPos> chunks = EarthSpikeGeometry.chunks(from, to, inflate);
        if (chunks.isEmpty() || !level.getWorldBorder().isWithinBounds(
                new AABB(from, to).inflate(inflate * 0.5 + 0.05))) return false;
        for (ChunkPos chunk : chunks) {
            if (level.getChunkSource().getChunkNow(chunk.x, chunk.z) == null) return false;
        }
        return true;
    }

    /**
     * Walks in 0.5-block steps and returns the last point whose segment stays loaded. For range
     * 1.2, it checks 0.5 and 1.0, then the exact 1.2.
     */
    private static Vec3 loadedEnd(ServerLevel level, Vec3 from, Vec3 direction, double range,
                                  double inflate) {
        Vec3 loaded = from;
        for (double distance = 0.5; distance < range; distance += 0.5) {
            Vec3 next = from.add(direction.scale(distance));
            if (!loaded(level, loaded, next, inflate)) return loaded;
            loaded = next;
        }
        Vec3 exact = from.add(direction.scale(range));
        return loaded(level, loaded, exact, inflate) ? exact : loaded;
    }

    /**
     * Jumps the age to grow+12, the start of crumbling, counted from now. The spike therefore
     * lives 8 more ticks. An end at the base is ignored so the spike keeps its length.
     */
    private static void crumble(Cast cast, Spike spike, Vec3 end) {
        if (end.distanceToSqr(spike.from) > 1.0E-4) spike.to = end;
        spike.offset = spike.grow + 12;
        spike.born = cast.level.getGameTime();
        publish(cast, spike);
    }

    /**
     * Also requires that the player list still maps the UUID to this same player object. A player
     * object replaced after the cast began fails this check.
     */
    private static boolean valid(Cast cast) {
        return cast.owner.isAlive() && !cast.owner.isRemoved() && !cast.owner.hasDisconnected()
                && !cast.owner.isSpectator() && cast.owner.serverLevel() == cast.level
                && cast.owner.server.getPlayerList().getPlayer(cast.owner.getUUID()) == cast.owner;
    }

    /**
     * Elapsed charge is clamped to the range 0 to chargeTicks before being sent.
     */
    private static void publish(Cast cast) {
        EarthSpikeVisuals.charge(cast.owner, cast.ability.id, cast.plan.target,
                cast.plan.anchors.stream().map(value -> new EarthSpikeVisuals.Source(
                        value.origin(), value.normal())).toList(), cast.width, cast.chargeTicks,
                Math.clamp(cast.level.getGameTime() - cast.born, 0, cast.chargeTicks),
                cast.tier);
    }

    /**
     * The 12 and 8 here must match the hold and crumble lengths used in tick and crumble.
     */
    private static void publish(Cast cast, Spike spike) {
        EarthSpikeVisuals.spike(cast.level, cast.ability.id, spike.id, spike.authority,
                spike.from, spike.to, spike.normal, spike.width, spike.grow,
                12, 8,
                spike.material, cast.tier, spike.age(cast.level.getGameTime()));
    }

    private static void stop(Cast cast, String reason) {
        // remove(key, value) succeeds only for the cast currently registered. A second stop, or a
        // stop for a replaced cast, sends no visuals or trace.
        if (!ACTIVE.remove(cast.owner.getUUID(), cast)) return;
        EarthSpikeVisuals.stop(cast.level, cast.ability.id, cast.plan.target);
        trace(cast, "earth_spike_end", Map.of("reason", reason, "hits", cast.hits));
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Leaving the server or changing dimension ends any cast and drops the prepared plan.
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Stops every remaining cast with reason cleared when the server stops.
        clear();
    }

    /**
     * Vectors are written into trace maps as [x, y, z] lists.
     */
    private static List<Double> point(Vec3 value) {
        return List.of(value.x, value.y, value.z);
    }

    /**
     * Common fields are written first and event fields after, so an event field with the same key
     * would replace a common one. The level entry holds the mastery level.
     */
    private static void trace(Cast cast, String kind, Map<String, Object> values) {
        LinkedHashMap<String, Object> all = new LinkedHashMap<>();
        all.put("kind", kind);
        all.put("caster", cast.owner.getUUID().toString());
        all.put("instance", cast.ability.id.toString());
        all.put("tick", cast.level.getGameTime());
        all.put("tier", cast.tier);
        all.put("level", cast.practice);
        all.putAll(values);
        CombatTrace.record(all);
    }

    private record Plan(Vec3 target, List<EarthSpikeGround.Anchor> anchors) {
    }

    /**
     * tick records the game time of validation. The Cast constructor reuses the plan only on that
     * same tick.
     */
    private record Prepared(ServerPlayer owner, long tick, Plan plan) {
    }

    /**
     * due is the game tick at which spawnQueued may add the spike.
     */
    private record Queued(Spike spike, BlockPos source, long due) {
    }

    /**
     * axis is the contact point on the spike's axis, and body is the closest point on the target's
     * box. distance is the squared distance from the spike base, used for ordering.
     */
    private record Contact(LivingEntity target, Vec3 axis, Vec3 body, double distance) {
    }

    /**
     * One spike, from base to end. to, born and offset change as the spike is clipped, spawned or
     * crumbled.
     */
    private static final class Spike {
        /**
         * Random id used to address this spike in visuals and traces.
         */
        final UUID id = UUID.randomUUID();
        final UUID authority;
        final Vec3 from;
        final Vec3 normal;
        final int material;
        final int grow;
        final int reflections;
        final float width;
        /**
         * May be shared with spikes reflected from this one.
         */
        final Set<UUID> touched;
        Vec3 to;
        long born;
        int offset;

        Spike(UUID authority, Vec3 from, Vec3 to, Vec3 normal, int material, int grow,
              float width, long born, int reflections, Set<UUID> touched) {
            this.authority = authority;
            this.from = from;
            this.to = to;
            this.normal = normal;
            this.material = material;
            this.grow = grow;
            this.width = width;
            this.born = born;
            this.reflections = reflections;
            this.touched = touched;
        }

        /**
         * Negative elapsed time counts as zero. offset lets crumble jump the age forward without
         * moving born into the past.
         */
        int age(long now) {
            return offset + (int) Math.max(0L, now - born);
        }

        boolean crumbling(long now) {
            return age(now) >= grow + 12;
        }
    }

    /**
     * Per-cast state, created in begin and removed in stop.
     */
    private static final class Cast {
        final AbilityInstance ability;
        final ServerPlayer owner;
        final ServerLevel level;
        final int practice;
        final int tier;
        final int chargeTicks;
        final float width;
        final float damage;
        final Plan plan;
        final long born;
        final List<Spike> spikes = new ArrayList<>();
        final List<Queued> pending = new ArrayList<>();
        final Set<UUID> knocked = new HashSet<>();
        /**
         * -1 until release. release sets it once.
         */
        long released = -1L;
        /**
         * Starts at the smallest long so the first tick is always processed.
         */
        long lastTick = Long.MIN_VALUE;
        int hits;

        Cast(AbilityInstance instance) {
            ability = instance;
            owner = instance.caster;
            level = owner.serverLevel();
            practice = SpellMastery.level(owner, "arcana:earth_spike");
            tier = SpellEvolution.tier(owner, "arcana:earth_spike");
            width = EarthSpikeBalance.width(practice, tier);
            damage = EarthSpikeBalance.damage(practice, tier);
            // Charge length is releaseTick divided by speed, rounded, with a minimum of 1.
            // Example: releaseTick 20 at speed 1.5 gives 13.
            chargeTicks = Math.max(1, Math.round(instance.ability.releaseTick() / instance.speed));
            Prepared prepared = PREPARED.remove(owner.getUUID());
            // The stored plan is reused only for the same player object validated on this game
            // tick. Otherwise the plan is recomputed, which can throw the no-ground refusal.
            plan = prepared != null && prepared.owner == owner
                    && prepared.tick == level.getGameTime() ? prepared.plan : plan(owner);
            born = level.getGameTime();
        }
    }
}
