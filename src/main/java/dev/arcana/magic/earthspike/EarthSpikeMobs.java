/*
 * Runs mob-cast earth spike spells on the server. begin searches for ground anchors near the
 * caster and stores a Cast under its id. release turns those anchors into staggered spikes, and
 * the server tick advances each cast until its spikes finish or it is stopped. All casts live in
 * one static map shared by every entry point, so release and cancel do nothing for an id that
 * begin never stored. Each tick grows spikes along a segment, damages each living entity touching
 * the grown part at most once per spike chain, lets absorbing and deflecting auras consume or
 * bounce a spike, and sends visual updates.
 */
package dev.arcana.magic.earthspike;

import dev.arcana.dev.control.CombatTrace;
import dev.arcana.magic.absorbingaura.AbsorbingAura;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.mobspells.MobSpellcasting;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Registers the static tick and server-stopped handlers below with the event bus for the arcana
 * mod id.
 */
@EventBusSubscriber(modid = "arcana")
public final class EarthSpikeMobs {
    public static final String FEATURE = "Mob spells";
    public static final float DAMAGE = 9;
    public static final int SPEARS = 2;
    /**
     * Caps concurrent casts; begin silently ignores new casts once the map holds this many.
     */
    public static final int MAX_CASTS = 64;
    private static final ResourceKey<DamageType> DAMAGE_TYPE = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("arcana", "earth_spike"));
    /**
     * Every live cast keyed by its id; insertion order makes tick visit casts in the order they
     * began.
     */
    private static final Map<UUID, Cast> ACTIVE = new LinkedHashMap<>();

    private EarthSpikeMobs() {
    }

    /**
     * Asks the ground finder for up to SPEARS anchors between the minimum reach and two blocks
     * past the normal reach, seeded from the mob's random so each call may pick different ground.
     */
    private static List<EarthSpikeGround.Anchor> anchors(Mob owner, Vec3 target) {
        return EarthSpikeGround.find(owner, target, SPEARS, EarthSpikeBalance.sourceMinReach(0),
                EarthSpikeBalance.sourceReach(0) + 2, EarthSpikeBalance.spacing(0), owner.getRandom().nextLong());
    }

    /**
     * Runs the same anchor search as begin but discards the result; because the seed comes from
     * the mob's random, a true answer does not promise that begin will find anchors too.
     */
    public static boolean plannable(Mob owner, LivingEntity target) {
        return owner.level() instanceof ServerLevel
                && !anchors(owner, target.getBoundingBox().getCenter()).isEmpty();
    }

    /**
     * The aim point is captured once here, and spikes later head for it rather than the target's
     * later position. chargeTicks is raised to at least 1 so the charge clamp range and the expiry
     * window stay positive.
     */
    public static void begin(Mob owner, UUID id, LivingEntity target, int chargeTicks) {
        if (ACTIVE.size() >= MAX_CASTS || !(owner.level() instanceof ServerLevel)) return;
        var aim = target.getBoundingBox().getCenter();
        var roots = anchors(owner, aim);
        if (roots.isEmpty()) return;
        var cast = new Cast(id, owner, aim, roots, Math.max(1, chargeTicks));
        ACTIVE.put(id, cast);
        publish(cast);
        MagicSounds.at(cast.level, cast.target, "earth_spike_charge", 0.9F, 0.9F);
        trace(cast, "mob_earth_spike_charge", Map.of("target", point(aim), "count", roots.size()));
    }

    /**
     * Runs at most once per cast, because released stops being negative here. Each anchor is
     * checked again because the ground may have changed during the charge, and the path is
     * extended past the target by the overshoot.
     */
    public static void release(UUID id) {
        var cast = ACTIVE.get(id);
        if (cast == null || cast.released >= 0) return;
        cast.released = cast.level.getGameTime();
        var queued = new ArrayList<Queued>();
        for (var root : cast.anchors) {
            if (!loaded(cast.level, root.origin(), cast.target, cast.width)) continue;
            // Shifting by 4 turns block coordinates into chunk coordinates; getChunkNow returns
            // null instead of loading the chunk.
            var chunk = cast.level.getChunkSource().getChunkNow(root.block().getX() >> 4, root.block().getZ() >> 4);
            if (chunk == null || !EarthSpikeGround.accepts(chunk.getBlockState(root.block()))) continue;
            var extended = EarthSpikeGeometry.extend(root.origin(), cast.target, EarthSpikeBalance.overshoot(0));
            var direction = extended.subtract(root.origin());
            // The path is first cut where chunks stop being loaded, then cut at the first solid
            // block.
            var end = clip(cast.level, cast.owner, root.origin(),
                    loadedEnd(cast.level, root.origin(), direction.normalize(), direction.length(), cast.width));
            // Paths shorter than 0.1 blocks (squared length under 0.01) are dropped.
            if (!(end.distanceToSqr(root.origin()) < 0.01) && loaded(cast.level, root.origin(), end, cast.width))
                queued.add(new Queued(new Spike(cast.owner, root.origin(), end, root.normal(),
                        root.blockState(), EarthSpikeBalance.growTicks(0), cast.width, cast.released, 0,
                        new HashSet<>()), root.block(), cast.released));
        }
        // With no usable anchor left, the cast ends at release and no spikes are queued.
        if (queued.isEmpty()) { stop(cast, "no_ground"); return; }
        // Staggers spawns: the first spike is due on the release tick and each later one adds a
        // random gap, so gaps of 3 and 2 give dues of released, released+3 and released+5.
        var due = 0;
        for (var spear : queued) {
            cast.pending.add(new Queued(spear.spike, spear.source, cast.released + due));
            due += EarthSpikeBalance.spawnGap(0, cast.level.getRandom().nextInt(4));
        }
        MagicSounds.at(cast.level, cast.owner.position(), "earth_spike_release", 1, 1);
        // Spikes due on the release tick spawn immediately instead of waiting for the next server
        // tick.
        spawnQueued(cast, cast.released);
    }

    /**
     * Only a cast that is still charging can be cancelled; once released, its spikes run to
     * completion.
     */
    public static void cancel(UUID id) {
        var cast = ACTIVE.get(id);
        if (cast != null && cast.released < 0) stop(cast, "cancelled");
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) return;
        // Iterates over a copy because step and stop remove entries from ACTIVE; if Guard.run
        // reports failure, the cast is stopped with reason error.
        for (var cast : List.copyOf(ACTIVE.values()))
            if (!Guard.run(FEATURE, () -> step(cast))) Guard.always(FEATURE, () -> stop(cast, "error"));
    }

    private static void step(Cast cast) {
        var now = cast.level.getGameTime();
        // lastTick limits each cast to one step per game tick.
        if (cast.lastTick == now) return;
        cast.lastTick = now;
        // The expiry window counts from begin, not from release, so the whole cast, charge
        // included, lasts at most chargeTicks + 160 ticks.
        if (now - cast.born > cast.chargeTicks + 160) { stop(cast, "expired"); return; }
        if (cast.released < 0) {
            // The caster is checked only while charging; after release, each spike checks its own
            // authority in tick.
            if (!cast.owner.isAlive() || cast.owner.isRemoved() || cast.owner.level() != cast.level) {
                stop(cast, "caster"); return;
            }
            if (now % 10 == 0) publish(cast);
            return;
        }
        spawnQueued(cast, now);
        for (var spear : List.copyOf(cast.spikes)) {
            // A spike is dropped once its age passes grow plus the 12 hold ticks and 8 crumble
            // ticks; crumbling spikes are still republished but deal no damage.
            if (spear.age(now) >= spear.grow + 12 + 8) { cast.spikes.remove(spear); continue; }
            if (!spear.crumbling(now)) tick(cast, spear, now);
            if (now % 10 == 0) publish(cast, spear);
        }
        // The cast completes only when nothing is left spawned or queued.
        if (cast.spikes.isEmpty() && cast.pending.isEmpty()) {
            ACTIVE.remove(cast.id, cast);
            trace(cast, "mob_earth_spike_end", Map.of("reason", "completed", "hits", cast.hits));
        }
    }

    private static void spawnQueued(Cast cast, long now) {
        // pending stays sorted by due because release appended entries with rising dues, so the
        // loop stops at the first entry that is not yet due.
        while (!cast.pending.isEmpty() && cast.pending.getFirst().due <= now) {
            var spear = cast.pending.removeFirst();
            var spike = spear.spike;
            // An entry that fails the loaded, ground or length checks is removed for good, not
            // retried.
            if (!loaded(cast.level, spike.from, spike.to, spike.width)) continue;
            var chunk = cast.level.getChunkSource().getChunkNow(spear.source.getX() >> 4, spear.source.getZ() >> 4);
            if (chunk == null || !EarthSpikeGround.accepts(chunk.getBlockState(spear.source))) continue;
            spike.to = clip(cast.level, cast.owner, spike.from, spike.to);
            if (spike.to.distanceToSqr(spike.from) < 0.01) continue;
            // born is reset to the spawn tick so growth starts counting from when the spike
            // appears.
            spike.born = now; cast.spikes.add(spike); publish(cast, spike);
            MagicSounds.at(cast.level, spike.from, "earth_spike_rise", 0.9F,
                    0.95F + cast.level.getRandom().nextFloat() * 0.1F);
        }
    }

    /**
     * The authority is always friendly to itself; players defer to summon rules, mobs to mob spell
     * rules, and any other authority treats everyone else as hostile.
     */
    private static boolean friendly(LivingEntity authority, LivingEntity target) {
        return target == authority || (authority instanceof ServerPlayer player
                ? SummonAction.friendly(player, target)
                : authority instanceof Mob mob && MobSpellcasting.friendly(mob, target));
    }

    private static void tick(Cast cast, Spike spike, long now) {
        var authority = spike.authority;
        // Losing the authority or the loaded area makes the spike crumble at its current end
        // instead of vanishing.
        if (!authority.isAlive() || authority.isRemoved() || authority.level() != cast.level
                || !loaded(cast.level, spike.from, spike.to, spike.width)) {
            crumble(cast, spike, spike.to); return;
        }
        var visible = clip(cast.level, authority, spike.from, spike.to);
        // The re-clip can only shorten the spike, for example when a block appears in its path;
        // the 1.0E-4 tolerance keeps float noise from triggering updates.
        if (visible.distanceToSqr(spike.from) < spike.to.distanceToSqr(spike.from) - 1.0E-4) {
            spike.to = visible; publish(cast, spike);
        }
        // Growth runs over grow ticks with 12 hold ticks; with grow 6 and age 3 the fraction is
        // 0.5, so the hit section reaches halfway, and during crumble the fraction is 0 and
        // nothing is hit.
        var fraction = EarthSpikeShape.growthFraction(spike.age(now), spike.grow, 12, 8);
        if (fraction <= 0) return;
        var top = spike.from.lerp(spike.to, fraction);
        var contacts = new ArrayList<Contact>();
        // The search box covers the grown segment, widened by half the spike width plus 0.15
        // blocks; entities already touched by this spike chain or friendly to the authority are
        // skipped.
        for (var victim : cast.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(spike.from, top).inflate(spike.width * 0.5 + 0.15),
                candidate -> candidate.isAlive() && !candidate.isSpectator() && candidate.isPickable()
                        && !candidate.isInvulnerable() && !spike.touched.contains(candidate.getUUID())
                        && !friendly(authority, candidate))) {
            var axis = EarthSpikeGeometry.contact(victim.getBoundingBox(), spike.from, top, spike.width);
            if (axis.isEmpty()) continue;
            var required = EarthSpikeGeometry.closest(victim.getBoundingBox(), axis.get());
            // A contact counts only when no block lies between the axis point and the body and no
            // protection shield covers it.
            if (cast.level.clip(new ClipContext(axis.get(), required, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, authority)).getType() != HitResult.Type.MISS
                    || ProtectionShields.shelters(victim, axis.get(), authority)) continue;
            // distance is the squared distance from the spike root and is used only to sort
            // contacts.
            contacts.add(new Contact(victim, axis.get(), required, spike.from.distanceToSqr(axis.get())));
        }
        // Nearest contacts are handled first and at most 32 per tick, so an aura hit stops the
        // spike before farther entities are damaged.
        contacts.sort(Comparator.comparingDouble(Contact::distance));
        for (var contact : contacts.stream().limit(32).toList()) {
            var victim = contact.target;
            var beam = spike.to.subtract(spike.from);
            if (victim instanceof ServerPlayer player && beam.lengthSqr() > 1.0E-4) {
                // An absorbed spike crumbles at the contact point and no further contacts are
                // handled this tick.
                if (AbsorbingAura.absorbRay(player, authority, beam, contact.body, DAMAGE)) {
                    spike.touched.add(victim.getUUID()); crumble(cast, spike, contact.axis);
                    trace(cast, "mob_earth_spike_absorbed", Map.of("target", victim.getUUID().toString()));
                    return;
                }
                var reflected = DeflectingAura.deflectRay(player, authority, beam, contact.body, DAMAGE);
                if (reflected != null) {
                    var consumed = spike.from.distanceTo(contact.axis);
                    // The bounced length is what was left past the contact plus 4, capped at 64; a
                    // 10-block spike touched 6 blocks out yields 8.
                    var remaining = Math.min(64, Math.max(0, spike.from.distanceTo(spike.to) - consumed) + 4);
                    spike.touched.add(victim.getUUID()); crumble(cast, spike, contact.axis);
                    if (spike.reflections < 4 && remaining > 0.1) {
                        // The bounced spike starts slightly off the body along the new direction,
                        // belongs to the deflecting player, shares the touched set so it cannot
                        // hit anyone already struck, and grows 2 ticks faster, down to 2.
                        var from = contact.body.add(reflected.scale(0.15));
                        var to = clip(cast.level, player, from, loadedEnd(cast.level, from, reflected,
                                remaining, spike.width));
                        if (from.distanceToSqr(to) > 0.01) {
                            var clone = new Spike(player, from, to, reflected, spike.material,
                                    Math.max(2, spike.grow - 2), spike.width, now, spike.reflections + 1,
                                    spike.touched);
                            cast.spikes.add(clone); publish(cast, clone);
                        }
                    }
                    trace(cast, "mob_earth_spike_reflected", Map.of("target", victim.getUUID().toString()));
                    return;
                }
            }
            // The entity is marked touched before hurt, so a refused hit is not retried by this
            // spike.
            spike.touched.add(victim.getUUID());
            var damageType = cast.level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                    .getHolderOrThrow(DAMAGE_TYPE);
            if (!victim.hurt(new DamageSource(damageType, authority, authority), DAMAGE)) continue;
            // Knock-up is applied once per entity per cast, even when several spikes hit it;
            // hurtMarked makes the server send the new velocity.
            if (cast.knocked.add(victim.getUUID())) {
                victim.setDeltaMovement(victim.getDeltaMovement().add(0,
                        EarthSpikeBalance.knockup(0, 0), 0)); victim.hurtMarked = true;
            }
            cast.hits++;
            MagicSounds.at(cast.level, contact.body, "earth_spike_hit", 0.7F, 0.9F);
            trace(cast, "mob_earth_spike_hit", Map.of("target", victim.getUUID().toString(),
                    "damage", DAMAGE, "health", victim.getHealth(), "authority",
                    authority.getUUID().toString()));
        }
    }

    /**
     * Returns from when the path is not fully loaded, so callers see a zero-length result and drop
     * or crumble the spike.
     */
    private static Vec3 clip(ServerLevel level, LivingEntity owner, Vec3 from, Vec3 to) {
        if (!loaded(level, from, to, 0)) return from;
        var hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner));
        return hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
    }

    /**
     * True only when the swept chunks are non-empty, the widened box lies within the world border,
     * and every chunk is already loaded.
     */
    private static boolean loaded(ServerLevel level, Vec3 from, Vec3 to, double width) {
        var chunks = EarthSpikeGeometry.chunks(from, to, width);
        if (chunks.isEmpty() || !level.getWorldBorder().isWithinBounds(
                new AABB(from, to).inflate(width * 0.5 + 0.05))) return false;
        for (var chunk : chunks)
            if (level.getChunkSource().getChunkNow(chunk.x, chunk.z) == null) return false;
        return true;
    }

    // Walks along the direction in half-block steps and stops before the first unloaded section.
    private static Vec3 loadedEnd(ServerLevel level, Vec3 from, Vec3 direction, double range, double width) {
        // Returns from when even the first half step fails. Otherwise the exact range end is added
        // last if loaded; a range of 1.2 checks 0.5, 1.0 and then 1.2.
        var end = from;
        for (var distance = 0.5D; distance < range; distance += 0.5D) {
            var candidate = from.add(direction.scale(distance));
            if (!loaded(level, end, candidate, width)) return end;
            end = candidate;
        }
        var target = from.add(direction.scale(range));
        return loaded(level, end, target, width) ? target : end;
    }

    /**
     * Setting offset to grow + 12 and resetting born moves age to the start of the crumble phase,
     * so the spike is removed 8 ticks later. An endpoint at the root is ignored so the spike keeps
     * its length.
     */
    private static void crumble(Cast cast, Spike spike, Vec3 endpoint) {
        if (endpoint.distanceToSqr(spike.from) > 1.0E-4) spike.to = endpoint;
        spike.offset = spike.grow + 12;
        spike.born = cast.level.getGameTime();
        publish(cast, spike);
    }

    /**
     * Elapsed charge is clamped to 0..chargeTicks, so the visual stays full during the time
     * between charge end and release.
     */
    private static void publish(Cast cast) {
        EarthSpikeVisuals.charge(cast.level, cast.owner.getUUID(), cast.id, cast.target,
                cast.anchors.stream().map(root -> new EarthSpikeVisuals.Source(root.origin(), root.normal()))
                        .toList(), cast.width, cast.chargeTicks,
                Math.clamp(cast.level.getGameTime() - cast.born, 0, cast.chargeTicks), 0);
    }

    private static void publish(Cast cast, Spike spike) {
        EarthSpikeVisuals.spike(cast.level, cast.id, spike.id, spike.authority.getUUID(), spike.from,
                spike.to, spike.normal, spike.width, spike.grow, 12,
                8, spike.material, 0, spike.age(cast.level.getGameTime()));
    }

    private static void stop(Cast cast, String reason) {
        // remove(key, value) makes stop act once and only on this exact cast instance; repeated
        // stops do nothing.
        if (!ACTIVE.remove(cast.id, cast)) return;
        EarthSpikeVisuals.stop(cast.level, cast.id, cast.target);
        trace(cast, "mob_earth_spike_end", Map.of("reason", reason, "hits", cast.hits));
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { ACTIVE.clear(); }

    public static Map<String, Object> debug() {
        return Map.of("earthSpikes", ACTIVE.values().stream().map(cast -> Map.<String, Object>of(
                "caster", cast.owner.getUUID().toString(), "released", cast.released >= 0,
                "spikes", cast.spikes.size(), "hits", cast.hits)).toList());
    }

    private static List<Double> point(Vec3 value) {
        return List.of(value.x, value.y, value.z);
    }

    private static void trace(Cast cast, String kind, Map<String, Object> values) {
        // Traces are built only when the arcana.dev system property is true.
        if (!Boolean.getBoolean("arcana.dev")) return;
        var output = new LinkedHashMap<String, Object>();
        output.put("kind", kind); output.put("caster", cast.owner.getUUID().toString());
        output.put("instance", cast.id.toString()); output.put("tick", cast.level.getGameTime());
        output.putAll(values); CombatTrace.record(output);
    }

    private record Queued(Spike spike, BlockPos source, long due) {
    }

    private record Contact(LivingEntity target, Vec3 axis, Vec3 body, double distance) {
    }

    /**
     * Per-cast state: released is -1 while charging, and lastTick starts at Long.MIN_VALUE so the
     * first step always runs; width is fixed when the cast is created.
     */
    private static final class Cast {
        final UUID id;
        final Mob owner;
        final ServerLevel level;
        final Vec3 target;
        final List<EarthSpikeGround.Anchor> anchors;
        final int chargeTicks;
        final float width = EarthSpikeBalance.width(0, 0);
        final long born;
        final List<Spike> spikes = new ArrayList<>();
        final List<Queued> pending = new ArrayList<>();
        final Set<UUID> knocked = new HashSet<>();
        long released = -1;
        long lastTick = Long.MIN_VALUE;
        int hits;

        Cast(UUID id, Mob owner, Vec3 target, List<EarthSpikeGround.Anchor> anchors,
             int chargeTicks) {
            this.id = id; this.owner = owner; this.target = target; this.anchors = anchors;
            this.chargeTicks = chargeTicks; level = (ServerLevel) owner.level();
            born = level.getGameTime();
        }
    }

    /**
     * One growing segment. touched may be shared with spikes reflected from it, and offset is
     * added to age so crumble can skip ahead.
     */
    private static final class Spike {
        final UUID id = UUID.randomUUID();
        final LivingEntity authority;
        final Vec3 from;
        final Vec3 normal;
        final int material;
        final int grow;
        final int reflections;
        final float width;
        final Set<UUID> touched;
        Vec3 to;
        long born;
        int offset;

        Spike(LivingEntity authority, Vec3 from, Vec3 to, Vec3 normal, int material, int grow,
              float width, long born, int reflections, Set<UUID> touched) {
            this.authority = authority; this.from = from; this.to = to; this.normal = normal;
            this.material = material; this.grow = grow; this.width = width; this.born = born;
            this.reflections = reflections; this.touched = touched;
        }

        /**
         * With offset 0, born 100 and now 104, age is 4; a crumble with grow 6 sets offset 18, and
         * the spike is removed when age reaches 26.
         */
        int age(long now) { return offset + (int) Math.max(0, now - born); }

        boolean crumbling(long now) {
            return age(now) >= grow + 12;
        }
    }
}
