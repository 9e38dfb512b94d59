package dev.arcana.magic.arts.quick;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsProxies;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.deflectingaura.SpellRays;
import dev.arcana.magic.shield.ShieldTargets;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Static Snap: a quick storm bolt at the aimed target that jolts (stuns) what
 * it hits, with extra damage to wet targets. A bolt that hits no living target
 * leaves a strike mark where it landed.
 *
 * <p>At tier 1 the bolt forks to up to two nearby visible foes. At tier 2 the
 * struck target is charged: the next lightning or storm damage it takes before
 * the charge runs out sets off a thunderclap around it.
 */
@EventBusSubscriber(modid = "arcana")
public final class StaticSnap {

    public static final String SPELL = "arcana:static_snap";
    /** The combat FX style. */
    public static final int STYLE = 801;
    static final String FEATURE = "Arcana Arts: Static Snap";

    public static final int BOLT = 0;
    public static final int ARC = 1;
    public static final int JOLT = 2;
    public static final int STRIKE = 3;
    public static final int CHARGED = 4;
    public static final int CLAP = 5;

    public static final double REACH = 28.0;
    public static final double RANGE = 20.0;
    public static final double HALF_ANGLE = 40.0;

    /** Storm damage: base, and mastery. */
    static final float DAMAGE_BASE = 9F, DAMAGE_FULL = 13F;
    /** Soaked targets take this times the storm damage. */
    static final float WET = 1.5F;
    /** Jolt length in ticks. */
    public static final int JOLT_TICKS = 6;
    /** Minimum ticks between jolts on the same target. */
    static final int JOLT_GAP = 40;

    // ---- Tier 1: the fork -----------------------------------------------

    static final int FORKS = 2;
    static final double FORK_RADIUS = 6.0;
    static final float FORK_SHARE = 0.6F;

    // ---- Tier 2: Charged Statics ----------------------------------------

    static final int CHARGE_TICKS = 60;
    static final float CLAP_DAMAGE = 6F;
    static final double CLAP_RADIUS = 3.0;

    private static final Map<UUID, Charge> CHARGES = new HashMap<>();
    private static boolean clapping;

    /**
     * look is the id of the live charge visual, ended when the charge is spent, replaced or
     * cashed.
     */
    private record Charge(UUID owner, UUID look, ServerLevel level, long until) {}

    public static final int SHOWN = 9;
    public static final int STRUCK = 30;
    public static final int CLAPPED = 18;

    static final double WIDTH = 0.25;

    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, REACH, StaticSnap::release);

    static {
        ArtsStatus.listen(StaticSnap::dealt);
    }

    private StaticSnap() {}

    private static void release(ServerPlayer p, ArtsCast cast) {
        float damage = (float) cast.scale(DAMAGE_BASE, DAMAGE_FULL);

        // Pick the target point; with nothing chosen, aim straight ahead.
        QuickAim.Aim chosen = QuickAim.choose(p, REACH, RANGE, HALF_ANGLE, e -> e.distanceToSqr(p));
        ShieldTargets.Target wall = chosen.wall();
        var eye = p.getEyePosition();
        var to = chosen.point() != null ? chosen.point() : QuickAim.point(p, RANGE);
        var line = to.subtract(eye);
        // A target point almost at the eye gives no direction to normalize; the cast then does
        // nothing.
        if (line.lengthSqr() < 1.0E-4) return;
        // Without a wall the ray runs 0.6 past the point so it reaches into the aimed body instead
        // of stopping just short of it.
        var end = wall != null ? to : to.add(line.normalize().scale(0.6));

        // A one-element array lets the lambda flip the flag: only the first segment draws as BOLT,
        // later segments as ARC.
        boolean[] first = {true};
        // One seed for the whole ray keeps every segment of this bolt drawn with matching
        // randomness.
        int seed = p.getRandom().nextInt();
        SpellRays.fire(p, eye, end, WIDTH, damage, segment -> {
                    bolt(segment, cast, first[0] ? BOLT : ARC, seed);
                    first[0] = false;
                },
                impact -> {
                    // The ray stopped at the chosen wall: strike the barrier too.
                    if (wall != null && impact.owner() == p && impact.contact().target() == null
                            && impact.contact().at().distanceToSqr(to) < 0.25) {
                        ShieldTargets.strike(p.serverLevel(), wall.barrier(), damage,
                                to.subtract(line.normalize()), p, SPELL);
                    }
                    land(impact.owner(), cast, impact.contact(), damage, true);
                }, AuraAttack.beam(SPELL));

        ArtsTargets.sound(p, eye, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.45F, 1.9F);
    }

    /** The bolt lands: a mob takes the shock and the forks; otherwise a strike mark. */
    private static void land(ServerPlayer owner, ArtsCast cast, SpellRays.Contact contact,
                             float damage, boolean main) {
        var stricken = contact.target();
        // A hit that ArtsTargets.hit refuses falls through to a strike mark, as if no living
        // target had been struck.
        if (stricken != null && shock(owner, cast, stricken, contact.at(), damage)) {
            // Only the main bolt forks; a fork that lands doesn't fork again.
            if (main && cast.tier >= 1) fork(owner, cast, stricken, damage * FORK_SHARE);
            return;
        }
        strike(owner, cast, contact.at());
    }

    /** The payload on the struck: storm damage, the jolt, then—at tier 2—the charge. */
    private static boolean shock(ServerPlayer owner, ArtsCast cast, LivingEntity stricken,
                                 Vec3 at, float damage) {
        // Wet targets take 1.5 times the damage, so 9 becomes 13.5; forks get the bonus on their
        // own reduced amount.
        float amount = damage * (stricken.isInWaterRainOrBubble() ? WET : 1F);
        if (!ArtsTargets.hit(owner, SPELL, stricken, at, amount, ArtsDamage.STORM)) {
            return false;
        }
        ServerLevel level = owner.serverLevel();
        long now = level.getGameTime();
        boolean jolted = false;
        // Bosses are never stunned; other targets at most once per JOLT_GAP.
        if (stricken.isAlive() && !ArtsTargets.boss(stricken)
                && now >= JOLTED.getOrDefault(stricken.getUUID(), Long.MIN_VALUE)) {
            ArtsStatus.apply(stricken, ArtsStatus.Kind.STUN, SPELL, owner.getUUID(), JOLT_TICKS, 1.0);
            // Stored as the first tick a new jolt may land, not the time of the last jolt, so the
            // ledger prune can drop entries by comparing with now.
            JOLTED.put(stricken.getUUID(), now + JOLT_GAP);
            jolted = true;
        }
        ArtsVisuals.make(level, STYLE).part(JOLT).owner(owner).target(stricken)
                .power(cast.mastery, cast.tier)
                .at(stricken.position()).radius(jolted ? 1.0 : 0.5)
                .duration(12).seed(level.random.nextInt()).send();
        // The charge is placed only if the target survived the bolt, so a kill leaves no stale
        // charge behind.
        if (cast.tier >= 2 && stricken.isAlive()) charge(owner, cast, stricken);
        ArtsTargets.sound(level, at, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.7F, 1.45F);
        return true;
    }

    /**
     * The fork: the bolt leaps to up to {@link #FORKS} nearby foes in line of
     * sight, each as its own ray so shields in between still answer.
     */
    private static void fork(ServerPlayer owner, ArtsCast cast, LivingEntity from, float damage) {
        ServerLevel level = owner.serverLevel();
        var origin = from.getBoundingBox().getCenter();
        int made = 0;
        for (LivingEntity e : ArtsTargets.enemies(owner, origin, FORK_RADIUS, 16)) {
            // The enemy list is capped at 16; the loop stops once FORKS arcs are made, skipping
            // the source, dead, hidden or coincident foes.
            if (made >= FORKS) break;
            if (e == from || !e.isAlive()) continue;
            var to = e.getBoundingBox().getCenter();
            if (!QuickAim.visible(level, origin, to) || to.distanceToSqr(origin) < 1.0E-4) continue;
            made++;
            var end = to.add(to.subtract(origin).normalize().scale(0.6));
            int seed = level.random.nextInt();
            // The filter keeps a fork ray from stopping on the body it leaves from, since it
            // starts at that body's center.
            SpellRays.fire(owner, origin, end, WIDTH, damage, body -> body != from,
                    segment -> bolt(segment, cast, ARC, seed),
                    impact -> land(impact.owner(), cast, impact.contact(), damage, false),
                    AuraAttack.beam(SPELL));
        }
    }

    private static void bolt(SpellRays.Segment segment, ArtsCast cast, int part, int seed) {
        ServerLevel level = segment.owner().serverLevel();
        ArtsVisuals.make(level, STYLE).part(part).owner(segment.owner()).power(cast.mastery, cast.tier)
                .at(segment.from()).points(List.of(segment.to()))
                .duration(SHOWN).seed(seed + part * 7919).send();
    }

    /** A bolt that found no living target: a strike mark where it landed. */
    private static void strike(ServerPlayer owner, ArtsCast cast, Vec3 at) {
        ServerLevel level = owner.serverLevel();
        ArtsVisuals.make(level, STYLE).part(STRIKE).owner(owner).power(cast.mastery, cast.tier)
                .at(at).duration(STRUCK)
                .seed(level.random.nextInt()).send();
        ArtsTargets.sound(level, at, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.5F, 1.6F);
    }

    /** Charged Statics: store a charge on the struck, replacing any earlier one. */
    private static void charge(ServerPlayer owner, ArtsCast cast, LivingEntity stricken) {
        ServerLevel level = owner.serverLevel();
        // A new charge replaces any earlier one on the same target, from any caster, and its
        // visual is ended first.
        Charge old = CHARGES.remove(stricken.getUUID());
        if (old != null) ArtsVisuals.finish(old.look(), CHARGED);
        var look = ArtsVisuals.make(level, STYLE).part(CHARGED).owner(owner).target(stricken)
                .power(cast.mastery, cast.tier)
                .at(stricken.position()).duration(80).seed(level.random.nextInt()).live();
        CHARGES.put(stricken.getUUID(), new Charge(
                owner.getUUID(), look.id(), level, level.getGameTime() + CHARGE_TICKS));
    }

    /** Lightning or storm damage on a charged target cashes the charge into a clap. */
    private static void dealt(LivingDamageEvent.Post event, LivingEntity target,
                              LivingEntity attacker, boolean perk, float amount) {
        // The clapping flag stops the clap's own storm hits from re-entering here; the charge map
        // check skips the lookup when nothing is charged.
        if (clapping || CHARGES.isEmpty() || !lightning(event.getSource())) return;
        Charge charge = CHARGES.get(target.getUUID());
        if (charge == null) return; // no charge stored
        // The charge is removed before the clap so it is cashed at most once, even if the owner is
        // gone or in another level and no clap follows.
        CHARGES.remove(target.getUUID());
        ArtsVisuals.finish(charge.look(), 6);
        var server = target.level().getServer();
        var owner = server == null ? null : ArtsProxies.player(server, charge.owner());
        // No clap when the owner is offline or in a different level from the target, since the
        // clap hits with the owner's level and position.
        if (owner == null || owner.level() != target.level()) return;
        // The clap is storm damage too; it must not set off another clap.
        clapping = true;
        try {
            Guard.run(FEATURE, owner, () -> clap(owner, target));
        } finally {
            clapping = false;
        }
    }

    private static boolean lightning(DamageSource source) {
        return source.is(ArtsDamage.STORM) || source.is(DamageTypes.LIGHTNING_BOLT)
                || source.is(KING_LIGHTNING);
    }

    private static final ResourceKey<DamageType> KING_LIGHTNING = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("arcana", "king_lightning"));

    /** The wave: storm damage around the charged target, thunder included. */
    private static void clap(ServerPlayer owner, LivingEntity center) {
        ServerLevel level = owner.serverLevel();
        var at = center.position();
        // The center is hit too, but only the others are knocked back.
        for (LivingEntity e : ArtsTargets.enemies(owner, at, CLAP_RADIUS, 16)) {
            if (ArtsTargets.hit(owner, SPELL, e, at.add(0, 0.5, 0), CLAP_DAMAGE, ArtsDamage.STORM)
                    && e != center) {
                // The knockback direction is from the target toward the center, which the
                // knockback call takes as the side the push comes from.
                e.knockback(0.35, at.x - e.getX(), at.z - e.getZ());
            }
        }
        ArtsVisuals.make(level, STYLE).part(CLAP).owner(owner).target(center).at(at)
                .radius(CLAP_RADIUS).duration(CLAPPED)
                .seed(level.random.nextInt()).send();
        ArtsTargets.sound(level, at, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.55F, 1.7F);
        ArtsTargets.sound(level, at, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.9F, 1.1F);
    }

    // ---- Timers ----------------------------------------------------------

    // Per-target game time before which no new jolt lands.
    private static final Map<UUID, Long> JOLTED = new HashMap<>();

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Skips the work entirely on ticks where no charge or jolt is tracked.
        if (CHARGES.isEmpty() && JOLTED.isEmpty()) return;
        Guard.run(FEATURE, () -> {
            // Expire charges whose time ran out or whose target is gone.
            var it = CHARGES.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                Charge charge = entry.getValue();
                // Each charge is checked against the game time of its own level; an entity missing
                // from that level, or dead, also spends it.
                boolean spent = charge.level().getGameTime() >= charge.until()
                        || !(charge.level().getEntity(entry.getKey())
                        instanceof LivingEntity living && living.isAlive());
                if (spent) {
                    ArtsVisuals.finish(charge.look(), 8);
                    it.remove();
                }
            }
            // Bound the pacing ledger: forget what's already free to be jolted again.
            MinecraftServer server = event.getServer();
            // Pruning every 100 server ticks bounds the ledger without scanning it each tick.
            if (server.getTickCount() % 100 == 0) {
                // Jolt times are stored from the owner's level but compared with overworld time
                // here, which assumes level game times run together.
                long now = server.overworld().getGameTime();
                JOLTED.values().removeIf(until -> until < now);
            }
        });
    }

    // Charge effects are server-only state; drop them with the world.
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // The maps hold UUIDs and level references, so both are emptied when the server stops to
        // avoid leaking into the next world.
        CHARGES.clear();
        JOLTED.clear();
    }

    // ---- Live state for debugging ----------------------------------------

    public static Map<String, Object> debug(ServerPlayer p) {
        var charged = new ArrayList<Map<String, Object>>();
        for (var entry : CHARGES.entrySet()) {
            if (entry.getValue().owner().equals(p.getUUID())) {
                charged.add(Map.of("entity", entry.getKey().toString(),
                        "left", entry.getValue().until() - p.level().getGameTime()));
            }
        }
        // Only the caller's own charges are listed with ticks left, while the jolt count covers
        // every target.
        return Map.of("charged", charged, "jolted", JOLTED.size());
    }
}
