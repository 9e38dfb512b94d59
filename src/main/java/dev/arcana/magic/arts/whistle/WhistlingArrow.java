/*
 * Runs a per-caster quiver of one or two server-simulated arrows, kept in the static QUIVERS map
 * by caster UUID. release builds a Quiver whose Shafts hover at rest spots. The held-spell recast
 * hook starts the hunt. The post-tick handler then steps each quiver: it plays queued whistle
 * notes, charges the mana drain, and moves each shaft along a curved leg that plan builds and
 * WhistleFlight evaluates. A leg ends by striking a creature or shield, glancing off blocks, being
 * lost or turned, prowling, or flying home, and most endings call next to plan the following leg.
 * Quivers leave the map on dismissal, logout, dimension change, caster death, level mismatch,
 * empty arrow lists and server stop.
 */
package dev.arcana.magic.arts.whistle;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsBarriers;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsMath;
import dev.arcana.magic.arts.ArtsRecast;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.arts.rapture.HomingRapture;
import dev.arcana.magic.butterfly.ButterflyAegis;
import dev.arcana.magic.clash.SpellClash;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.deflectingaura.SpellRays;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SpellVariants;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.shield.ShieldTargets;
import dev.arcana.magic.wizard.WizardArmor;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Whistling Arrow (121) - a summoned quiver of seeking arrows.
 *
 * <p>The arrows hover beside the caster until the spell is re-drawn; then
 * they hunt creatures and shields in sight along curved arcs while the
 * spell is held and its mana drain is paid, and fly home when called back.
 * Crouching on a re-draw dismisses the quiver.
 */
@EventBusSubscriber(modid = "arcana")
public final class WhistlingArrow {
    /**
     * Spell id used for the catalog lookup, recast registration, the holding check, cooldowns,
     * mastery gain and armour damage scaling.
     */
    public static final String SPELL = "arcana:whistling_arrow";
    /**
     * Visual style number passed to every ArtsVisuals spec and to the turned ArtsShots shot.
     */
    public static final int STYLE = 121;
    /* Visual part ids. */
    public static final int HOVER = 0, HUNT = 1, HOME = 2, SUMMON = 3, STRIKE = 4, GLANCE = 5, LOST = 6,
            TURNED = 7;
    /**
     * Variant ids; release sets Quiver.everything only when the chosen variant's id equals
     * EVERYTHING, and any other or missing variant keeps the quiver on the caster's usual prey.
     */
    public static final String ENEMIES = "enemies", EVERYTHING = "everything";
    /**
     * Label handed to Guard.run and Guard.always so failures are reported under this spell.
     */
    static final String FEATURE = "Whistling Arrow";
    /** Collision radius of an arrow shaft travelling the world. */
    static final double WIDTH = 0.3;
    /**
     * One full turn in radians, scaling seeded unit values into angles for prowl offsets and arc
     * swoops.
     */
    static final double TAU = Math.PI * 2;
    /**
     * Inset passed to ShieldTargets.point when end resolves a shield destination; fly's range
     * check uses the point without it.
     */
    static final double WALL_INSET = 0.75;
    /**
     * Cooldown in ticks applied by lose and turn; at 20 ticks per second this is ten seconds.
     * dismiss applies none.
     */
    static final int LOST_COOLDOWN = 200;
    /**
     * Damage type used by strike through ArtsDamage.of, so arrow hits carry their own damage
     * source.
     */
    static final ResourceKey<DamageType> ARROW = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("arcana", "arts_arrow"));

    /**
     * Search radius for quarry and shields, measured from the caster. Tiers 1 and 2 are fixed;
     * tier 0 grows with mastery, e.g. mastery 10 gives 24 + 8 = 32 blocks. valid and fly allow 8
     * blocks more before a chase is dropped.
     */
    public static double range(int mastery, int tier) {
        return tier == 2 ? 56.0 : tier == 1 ? 44.0 : 24.0 + 0.8 * mastery;
    }

    /**
     * Blocks per tick along the arc. plan divides arc length by it to get leg duration, e.g. tier
     * 0 mastery 10 gives 1.8 + 0.4 = 2.2. It also scales the velocity reported to deflection and
     * Spell Clash.
     */
    public static double speed(int mastery, int tier) {
        return tier == 2 ? 3.0 : tier == 1 ? 2.6 : 1.8 + 0.04 * mastery;
    }

    /**
     * Damage per hit before wizard-armour scaling: a flat 8 from tier 1 up, else 5 + 0.2 per
     * mastery level, so mastery 10 gives 7.
     */
    public static float damage(int mastery, int tier) {
        return tier >= 1 ? 8f : 5f + 0.2f * mastery;
    }

    /**
     * Mana per second while hunting; step accrues a twentieth of it per tick and charges the sum
     * every 20 ticks. Mastery does not affect it.
     */
    public static double drain(int mastery, int tier) {
        return tier == 2 ? 8.0 : tier == 1 ? 6.0 : 5.0;
    }

    /**
     * Shaft count created by release: two at tier 2, one otherwise.
     */
    public static int arrows(int tier) {
        return tier == 2 ? 2 : 1;
    }

    /**
     * Registers the spell as an active art with no target; check guards the cast and release
     * performs it.
     */
    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0, WhistlingArrow::check,
            WhistlingArrow::release);

    /**
     * REST hovers at the caster's side, HUNT flies legs toward quarry or around the caster, HOME
     * flies back to the rest spot and then reverts to REST.
     */
    enum State {REST, HUNT, HOME}

    /** One summoning. Lives until the caster leaves, dismisses it, or logs out. */
    static final class Quiver {
        final UUID caster;
        final ServerLevel level;
        /**
         * seed is the base from which each shaft's seed, and through it every seeded curve, sound
         * pitch and visual, is derived.
         */
        final int mastery, tier, seed;
        final boolean everything;
        final List<Shaft> arrows = new ArrayList<>();
        /**
         * Pending whistle notes as {tick, pitch, volume}, in ascending tick order, drained by step
         * when their tick arrives.
         */
        final ArrayDeque<double[]> notes = new ArrayDeque<>();
        /**
         * True from the first non-crouching recast until call; only while it is true does step
         * drain mana.
         */
        boolean hunting;
        /**
         * Drain accrued since the last charge. step resets it to zero on every 20th tick whether
         * or not the spend succeeded.
         */
        double owed;
        /**
         * Running totals reported by debug; strikes also offsets strike visual seeds so successive
         * hits look different.
         */
        int strikes, glances, prowls, wallStrikes;

        Quiver(ServerPlayer player, int mastery, int tier, boolean everything, int seed) {
            this.caster = player.getUUID();
            this.level = player.serverLevel();
            this.mastery = mastery;
            this.tier = tier;
            this.everything = everything;
            this.seed = seed;
        }
    }

    /**
     * One arrow's position, heading and current leg; plan overwrites the leg fields and fly
     * advances them tick by tick.
     */
    static final class Shaft {
        /**
         * Stable id that ties the shaft to its client visual and serves as its Spell Clash key.
         */
        final UUID id = UUID.randomUUID();
        final int index, seed;
        State state = State.REST;
        Vec3 pos, dir;
        /**
         * mode 0 chases a creature or shield, 2 circles to an offset around the caster, and any
         * other value heads for the rest spot. ticks is the leg length and starts at 1 so age /
         * ticks is finite before any leg exists. segments counts planned legs and varies each
         * leg's seed. chases counts legs that ended without meeting their creature.
         */
        int mode = 1, ticks = 1, age, segments, chases;
        /**
         * Tick the current leg or rest period began; prowl rescans and rest renewal are timed from
         * it.
         */
        long born;
        /**
         * p0 is the leg start, c1 its control point, and swoop the offset bending the curve.
         * offset is the prowl displacement from the caster. last is the last known destination,
         * used when the target vanishes.
         */
        Vec3 p0, c1, swoop = Vec3.ZERO, offset = Vec3.ZERO, last = Vec3.ZERO;
        @Nullable UUID target;
        @Nullable ShieldTargets.Target wall;
        @Nullable UUID struck;
        /**
         * struckAt starts far in the past so the ten-tick re-strike limits do not apply at first;
         * struckWall starts at a sentinel meaning no shield has been struck yet.
         */
        long struckAt = -100, struckWall = Long.MIN_VALUE;
        /**
         * Entities pick skips until the stored tick. They are added after more than three failed
         * chases or three glances, for 40 ticks.
         */
        final Map<UUID, Long> shunned = new HashMap<>();
        /** Entities struck recently, with the tick until which they are skipped. */
        final Map<UUID, Long> recent = new HashMap<>();
        /**
         * Block glances since the last creature or shield strike; reaching three shuns the current
         * creature target.
         */
        int glances;

        Shaft(int index, int seed) {
            this.index = index;
            this.seed = seed;
        }
    }

    /**
     * At most one quiver per caster. tick iterates a copy of the values because step, lose and
     * dismiss remove entries during the pass.
     */
    static final Map<UUID, Quiver> QUIVERS = new HashMap<>();
    /** End reason of each caster's last turned arrow. */
    static final Map<UUID, String> TURNS = new HashMap<>();

    static {
        // Routes re-draws of the held spell to recast once the class is loaded.
        ArtsRecast.registerHeld(SPELL, WhistlingArrow::recast);
    }

    /**
     * True while the caster has a quiver in QUIVERS, even one whose arrows are all resting.
     */
    public static boolean summoned(ServerPlayer player) {
        return QUIVERS.containsKey(player.getUUID());
    }

    // -- Grant ----------------------------------------------------------------

    static void check(ServerPlayer player, ArtsCast cast) {
        // Refuses a new cast while a quiver is still registered, so release normally starts from
        // an empty slot.
        if (QUIVERS.containsKey(player.getUUID()))
            throw Refusal.of("arcana.whistling_arrow.refusal.out");
    }

    static void release(ServerPlayer player, ArtsCast cast) {
        // Any quiver still registered for the caster is removed and dismissed without a notice
        // before the new one is built.
        Quiver old = QUIVERS.remove(player.getUUID());
        if (old != null) dismiss(old, null);
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(SPELL);
        // A missing catalog entry or no chosen variant leaves everything false, so the quiver
        // hunts only the caster's prey.
        MagicCatalog.Variant mode = spell == null ? null
                : SpellVariants.chosen(MagicServer.INSTANCE.profile(player), spell);
        Quiver quiver = new Quiver(player, cast.mastery, cast.tier,
                mode != null && EVERYTHING.equals(mode.id()), cast.seed());
        long now = quiver.level.getGameTime();
        for (int i = 0; i < arrows(cast.tier); i++) {
            // Shaft seeds spread from the quiver seed, e.g. quiver seed 5 gives 155 for the first
            // shaft and 155 + 7919 = 8074 for the second.
            Shaft shaft = new Shaft(i, quiver.seed * 31 + i * 7919);
            shaft.pos = rest(player, i);
            shaft.dir = player.getLookAngle();
            quiver.arrows.add(shaft);
            // hover sets REST and announces the long-lived hover visual that later hunt legs
            // replace by the same id.
            hover(quiver, shaft, player, now);
            // The summon flash carries the shaft index in the vector's z so clients can tell the
            // two arrows apart.
            ArtsVisuals.make(quiver.level, STYLE).part(SUMMON).owner(player).target(player)
                    .power(quiver.mastery, quiver.tier).at(shaft.pos).vector(new Vec3(0, 0, i))
                    .radius(2.0).duration(18).seed(shaft.seed).send();
        }
        QUIVERS.put(player.getUUID(), quiver);
        // Queues a rising three-note phrase at now, now + 2 and now + 4; the last note is the
        // loudest.
        whistle(quiver, now, 1.25, 1.6, 2.0);
        ArtsTargets.sound(quiver.level, player.getEyePosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                0.8f, 0.6f);
        MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.whistling_arrow.summoned"));
    }

    /** Re-draw: send the arrows hunting, or dismiss them when crouching. True while a quiver answers. */
    static boolean recast(ServerPlayer player) {
        // Returns false when there is no quiver, so the re-draw is not answered here.
        Quiver quiver = QUIVERS.get(player.getUUID());
        if (quiver == null) return false;
        // A quiver left in another level is discarded silently and the recast is not answered.
        if (quiver.level != player.serverLevel()) {
            QUIVERS.remove(player.getUUID());
            dismiss(quiver, null);
            return false;
        }
        long now = quiver.level.getGameTime();
        // Crouching removes the quiver first, then dismisses it with the faded notice; no cooldown
        // is applied.
        if (player.isShiftKeyDown()) {
            QUIVERS.remove(player.getUUID());
            ArtsTargets.sound(quiver.level, player.getEyePosition(),
                    SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.9f, 1.1f);
            dismiss(quiver, player);
            return true;
        }
        // Only the first re-draw starts the hunt; while hunting, later re-draws still return true
        // but change nothing. Arrows flying HOME are turned back into hunters too.
        if (!quiver.hunting) {
            quiver.hunting = true;
            whistle(quiver, now, 1.5, 2.0);
            for (Shaft shaft : quiver.arrows)
                if (shaft.state != State.HUNT) hunt(quiver, shaft, player, now);
        }
        return true;
    }

    // -- Flight ---------------------------------------------------------------

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Skips all work when no quiver exists.
        if (QUIVERS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        // If Guard.run returns false the quiver is dismissed, but only when it was still
        // registered, so an entry already removed inside step is not dismissed twice.
        for (Quiver quiver : List.copyOf(QUIVERS.values()))
            if (!Guard.run(FEATURE, () -> step(server, quiver))
                    && QUIVERS.remove(quiver.caster) != null)
                dismiss(quiver, null);
    }

    private static void step(MinecraftServer server, Quiver quiver) {
        // The caster must be online, alive, not spectating and in the quiver's level; otherwise
        // the quiver is dropped and its arrows vanish.
        ServerPlayer player = server.getPlayerList().getPlayer(quiver.caster);
        if (player == null || !player.isAlive() || player.isSpectator()
                || player.serverLevel() != quiver.level) {
            QUIVERS.remove(quiver.caster);
            dismiss(quiver, null);
            return;
        }
        long now = quiver.level.getGameTime();
        // Plays every note whose tick has come, passing note[2] as volume and note[1] as pitch.
        while (!quiver.notes.isEmpty() && quiver.notes.peek()[0] <= now) {
            double[] note = quiver.notes.poll();
            ArtsTargets.sound(quiver.level, player.getEyePosition(),
                    SoundEvents.NOTE_BLOCK_FLUTE.value(), (float) note[2], (float) note[1]);
        }
        // Letting go of the held spell recalls the hunters before the drain is computed, so a
        // released spell stops paying on the same tick.
        if (quiver.hunting && !MagicServer.INSTANCE.holding(player, SPELL)) call(quiver, player, now);
        if (quiver.hunting) {
            // Drain accrues per tick and is charged when game time is a multiple of 20. Tier 0
            // drains 5 per second, so 0.25 accrues each tick. The first charge after a hunt starts
            // may cover less than a full second.
            quiver.owed += drain(quiver.mastery, quiver.tier) / 20.0;
            if (now % 20 == 0) {
                // A failed spend recalls the arrows with a notice; a successful one syncs the
                // caster's mana to the client.
                if (!ManaPool.spend(player, quiver.owed)) {
                    MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.whistling_arrow.unpaid"));
                    call(quiver, player, now);
                } else MagicServer.INSTANCE.sync(player, false);
                quiver.owed = 0;
            }
        }
        // Iterates a copy because lose and turn remove shafts from quiver.arrows; the contains
        // check skips one removed earlier in the same pass.
        for (Shaft shaft : List.copyOf(quiver.arrows)) {
            if (!quiver.arrows.contains(shaft)) continue;
            if (shaft.state == State.REST) {
                // Resting shafts are snapped to the rest spot each tick instead of flying, so they
                // follow the caster's eye and body yaw.
                shaft.pos = rest(player, shaft.index);
                shaft.dir = player.getLookAngle();
                // After 36000 ticks at rest, hover re-announces the shaft, well inside the
                // 72000-tick duration hover gives its visual.
                if (now - shaft.born > 600L * 60) hover(quiver, shaft, player, now);
            } else fly(quiver, shaft, player, now);
        }
        // A quiver whose last arrow was lost or turned is dropped here without a dismissal.
        if (quiver.arrows.isEmpty()) QUIVERS.remove(quiver.caster);
    }

    /** Stop hunting and send the hunting arrows home with a falling two-note whistle. */
    private static void call(Quiver quiver, ServerPlayer player, long now) {
        // Only HUNT shafts get a homeward leg; REST shafts stay put and HOME shafts keep their
        // current leg.
        quiver.hunting = false;
        whistle(quiver, now, 2.0, 1.45);
        for (Shaft shaft : quiver.arrows)
            if (shaft.state == State.HUNT) plan(quiver, shaft, player, State.HOME, null, 1, Vec3.ZERO, now);
    }

    private static void fly(Quiver quiver, Shaft shaft, ServerPlayer player, long now) {
        // Before moving, a chase whose shield point is gone or more than range + 8 from the
        // caster, or whose creature is gone or fails valid, is re-planned through next.
        if (shaft.state == State.HUNT && shaft.mode == 0) {
            if (shaft.wall != null) {
                Vec3 point = ShieldTargets.point(quiver.level, shaft.wall);
                double cap = range(quiver.mastery, quiver.tier) + 8.0;
                if (point == null || point.distanceToSqr(player.position()) > cap * cap) {
                    next(quiver, shaft, player, now);
                    return;
                }
            } else {
                Entity entity = shaft.target == null ? null : quiver.level.getEntity(shaft.target);
                if (!(entity instanceof LivingEntity living) || !valid(quiver, player, living)) {
                    next(quiver, shaft, player, now);
                    return;
                }
            }
        }
        // While prowling, look for quarry every fourth tick.
        if (shaft.state == State.HUNT && shaft.mode == 2 && (now - shaft.born) % 4L == 3L) {
            Quarry found = pick(quiver, shaft, player, now);
            if (found != null) {
                plan(quiver, shaft, player, State.HUNT, found.creature(), found.wall(), 0, Vec3.ZERO, now);
                return;
            }
        }
        // age counts ticks into the leg and t is its fraction, clamped at 1, e.g. age 3 of 6 ticks
        // gives t = 0.5.
        shaft.age++;
        double t = Math.min(1.0, (double) shaft.age / shaft.ticks);
        // The destination is resolved every tick, so the curve's end bends toward a moving target
        // while the start and control points stay fixed.
        Vec3 goal = end(quiver, shaft, player);
        Vec3 next = WhistleFlight.at(shaft.p0, shaft.c1, goal, shaft.swoop, t);
        Vec3 at = shaft.pos;
        Vec3 heading = WhistleFlight.tangent(shaft.p0, shaft.c1, goal, shaft.swoop, t);
        // The heading follows the curve's tangent; a near-zero tangent keeps the previous
        // direction.
        if (heading.lengthSqr() > 1e-8) shaft.dir = heading.normalize();
        if (shaft.state == State.HUNT) {
            // Only hunting legs sweep for hits; travel returns false after it has handled a hit,
            // and the shaft is not moved to the planned point.
            if (!travel(quiver, shaft, player, at, next, now)) return;
        }
        shaft.pos = next;
        // Mid-leg shafts stop here; the rest handles arrival.
        if (t < 1.0) return;
        if (shaft.state == State.HOME) {
            hover(quiver, shaft, player, now);
            return;
        }
        // On arrival at a creature, the shaft must lie inside its box grown by 0.9 and the
        // creature must still be valid to strike.
        if (shaft.mode == 0) {
            Entity entity = shaft.target == null ? null : quiver.level.getEntity(shaft.target);
            if (entity instanceof LivingEntity living && living.getBoundingBox().inflate(0.9)
                    .contains(shaft.pos) && valid(quiver, player, living)) {
                meet(quiver, shaft, player, living, shaft.pos, now);
                return;
            }
            // After more than three legs that arrive without striking, the creature is shunned for
            // 40 ticks so pick looks elsewhere.
            if (++shaft.chases > 3 && shaft.target != null) shaft.shunned.put(shaft.target, now + 40);
        }
        // Prowl legs, missed chases and shield legs that reach their point unhit all plan a fresh
        // leg.
        next(quiver, shaft, player, now);
    }

    /**
     * Sweep one step of flight for creatures, Butterfly Aegis, terrain and
     * shields. True when the arrow may continue to {@code tip}.
     */
    private static boolean travel(Quiver quiver, Shaft shaft, ServerPlayer player, Vec3 from,
                                  Vec3 tip, long now) {
        // A step of almost zero length cannot hit anything, so the shaft simply moves on.
        if (from.distanceToSqr(tip) < 1e-8) return true;
        float damage = damage(quiver.mastery, quiver.tier);
        ArtsBarriers.threat(damage);
        // Candidates must be prey and not in recent: an entity stored with tick 106 is skipped
        // through tick 106 and can be hit again from tick 107.
        SpellRays.Contact hit = SpellRays.traceTargets(player, from, tip, WIDTH,
                virgin -> prey(quiver, player, virgin)
                        && shaft.recent.getOrDefault(virgin.getUUID(), -1L) < now, true);
        // Butterfly Aegis is checked up to where the trace stopped and wins over a creature or
        // terrain hit on the same step.
        Vec3 veiled = ButterflyAegis.travel(player, from, hit.at(), WIDTH);
        if (veiled != null) {
            lose(quiver, shaft, player, veiled, ArcanaText.tr("arcana.whistling_arrow.lost.butterflies"));
            return false;
        }
        if (hit.target() != null) {
            meet(quiver, shaft, player, hit.target(), hit.at(), now);
            return false;
        }
        // For a terrain hit, the shield clip runs 0.05 past the hit point so a shield lying on
        // that surface is found. If there is none, or strikeWall declines, the arrow glances off
        // the block.
        if (hit.terrain()) {
            Vec3 drive = hit.at().subtract(from);
            ProtectionShields.Contact wall = drive.lengthSqr() < 1e-10 ? null
                    : ProtectionShields.clip(quiver.level, from, hit.at().add(drive.normalize().scale(0.05)), player);
            if (wall == null || !strikeWall(quiver, shaft, player, wall, hit.at(), now))
                glance(quiver, shaft, player, from, hit.at(), now);
            return false;
        }
        return true;
    }

    /**
     * Drive the shaft into a shield in its path and bounce it off the
     * surface. The same shield is not struck again within ten ticks.
     *
     * @return true once the shield was struck and the next leg planned
     */
    private static boolean strikeWall(Quiver quiver, Shaft shaft, ServerPlayer player,
                                      ProtectionShields.Contact wall, Vec3 at, long now) {
        // The same shield within ten ticks of the last strike is refused, and the caller then
        // treats it as a block glance.
        if (wall.barrier().core() == shaft.struckWall && now - shaft.struckAt < 10) return false;
        // The shield takes the blow at a point one unit back along the heading; if
        // ShieldTargets.strike refuses, nothing here changes.
        if (!ShieldTargets.strike(quiver.level, wall.barrier(),
                damage(quiver.mastery, quiver.tier), at.subtract(shaft.dir), player, SPELL))
            return false;
        // A shield strike resets chases and glances, as a creature strike does.
        shaft.struckWall = wall.barrier().core();
        shaft.struckAt = now;
        shaft.chases = 0;
        shaft.glances = 0;
        quiver.strikes++;
        quiver.wallStrikes++;
        // The normal is flipped when the shaft is leaving the shield, so it always points to the
        // side the shaft bounces toward.
        Vec3 normal = wall.entering() ? wall.normal() : wall.normal().scale(-1);
        // Mirror reflection d − 2(d·n)n: heading (1, 0, 0) on normal (−1, 0, 0) becomes (−1, 0,
        // 0).
        Vec3 bounce = shaft.dir.subtract(normal.scale(2 * shaft.dir.dot(normal)));
        // A reflection too short to normalize falls back to the normal itself.
        shaft.dir = bounce.lengthSqr() < 1e-6 ? normal : bounce.normalize();
        // Moves the shaft one shaft width off the surface so the next leg does not start inside
        // the shield.
        shaft.pos = at.add(normal.scale(WIDTH));
        ArtsVisuals.make(quiver.level, STYLE).part(STRIKE).owner(player).power(quiver.mastery, quiver.tier)
                .at(at).vector(shaft.dir).radius(2.0).duration(12).seed(shaft.seed + quiver.strikes * 131).send();
        ArtsTargets.sound(quiver.level, at, SoundEvents.TRIDENT_HIT, 1.0f,
                1.2f + 0.2f * (float) ArtsMath.unit(shaft.seed, (int) now));
        ArtsTargets.sound(quiver.level, at, SoundEvents.AMETHYST_BLOCK_HIT, 0.8f, 1.5f);
        // next plans the following leg from the bounced position and heading.
        next(quiver, shaft, player, now);
        return true;
    }

    private static void meet(Quiver quiver, Shaft shaft, ServerPlayer player,
                             LivingEntity target, Vec3 at, long now) {
        float damage = damage(quiver.mastery, quiver.tier);
        // Offers the hit to deflection first with the shaft's full velocity. A defense with no
        // outgoing vector absorbs the arrow; one with an outgoing vector turns it back at the
        // caster.
        SpellRays.Defense block = SpellRays.defend(player, target, shaft.dir.scale(speed(quiver.mastery, quiver.tier)),
                at, damage, AuraAttack.shot(SPELL));
        if (block != null) {
            if (block.outgoing() == null)
                lose(quiver, shaft, player, at, ArcanaText.tr("arcana.whistling_arrow.lost.absorbed"));
            else turn(quiver, shaft, player, block.owner(), block.outgoing(), at);
            return;
        }
        strike(player, target, at, shaft.dir, damage);
        shaft.struck = target.getUUID();
        shaft.struckAt = now;
        // The victim is skipped by sweeps for the next six ticks so the shaft does not hit it
        // again as it leaves.
        shaft.recent.put(target.getUUID(), now + 6);
        shaft.chases = 0;
        shaft.glances = 0;
        quiver.strikes++;
        shaft.pos = at;
        // Forces the heading to climb before the next leg, e.g. (1, 0, 0) becomes about (0.944,
        // 0.330, 0), so the next arc starts upward.
        shaft.dir = new Vec3(shaft.dir.x, Math.max(shaft.dir.y, 0.35), shaft.dir.z).normalize();
        ArtsVisuals.make(quiver.level, STYLE).part(STRIKE).owner(player).power(quiver.mastery, quiver.tier)
                .at(at).vector(shaft.dir).radius(2.0).duration(12).seed(shaft.seed + quiver.strikes * 131).send();
        next(quiver, shaft, player, now);
    }

    /** The shared arrow blow: sounds, damage scaled by wizard armour, and knockback. */
    static void strike(ServerPlayer caster, LivingEntity target, Vec3 at, Vec3 dir, float amount) {
        // The hit sounds play even when the target is dead or sheltered and takes no damage.
        ServerLevel level = caster.serverLevel();
        ArtsTargets.sound(level, at, SoundEvents.TRIDENT_HIT, 1.0f,
                1.35f + 0.2f * (float) ArtsMath.unit(target.getId(), (int) level.getGameTime()));
        ArtsTargets.sound(level, at, SoundEvents.PLAYER_ATTACK_SWEEP, 0.55f, 1.7f);
        // Dead targets and targets sheltered by a protection shield at the hit point take neither
        // damage nor knockback.
        if (!target.isAlive() || ProtectionShields.shelters(target, at, caster)) return;
        float hurt = amount * WizardArmor.arcaneDamage(caster, SPELL);
        // Clearing hurt immunity lets rapid hits from two shafts, or a strike soon after another
        // hit, all land.
        target.invulnerableTime = 0;
        // Mastery is credited only when hurt reports that damage was dealt.
        if (target.hurt(ArtsDamage.of(caster, ARROW), hurt))
            SpellMastery.combat(caster, SPELL);
        // LivingEntity.knockback pushes opposite its x and z arguments, so negating the flattened
        // heading pushes the target along the arrow's flight.
        Vec3 flat = ArtsMath.flat(dir);
        target.knockback(0.3, -flat.x, -flat.z);
    }

    /** Glance off a block: the arrow is reflected off the surface. */
    private static void glance(Quiver quiver, Shaft shaft, ServerPlayer player, Vec3 from, Vec3 at,
                               long now) {
        // Re-clips from the step start to GRACE past the hit point to read the struck face; a miss
        // falls back to reversing the heading.
        BlockHitResult ray = quiver.level.clip(new ClipContext(from, at.add(shaft.dir.scale(GRACE)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 normal = ray.getType() == HitResult.Type.BLOCK
                ? Vec3.atLowerCornerOf(ray.getDirection().getNormal())
                : shaft.dir.scale(-1);
        // Same reflection as a shield bounce, e.g. heading (0, −1, 0) on a floor with normal (0,
        // 1, 0) becomes (0, 1, 0).
        Vec3 bounce = shaft.dir.subtract(normal.scale(2 * shaft.dir.dot(normal)));
        shaft.dir = bounce.lengthSqr() < 1e-6 ? normal : bounce.normalize();
        // Lifts the shaft 0.2 off the face so the next leg's first sweep does not start inside the
        // block.
        shaft.pos = at.add(normal.scale(0.2));
        ArtsVisuals.make(quiver.level, STYLE).part(GLANCE).owner(player).power(quiver.mastery, quiver.tier)
                .at(at).vector(normal).radius(1.0).duration(10).seed(shaft.seed + shaft.segments * 17).send();
        ArtsTargets.sound(quiver.level, at, SoundEvents.TRIDENT_HIT_GROUND, 0.8f, 1.6f);
        quiver.glances++;
        // Three glances since the last strike shun the current creature for 40 ticks; a shield
        // target is not shunned this way.
        if (++shaft.glances >= 3 && shaft.target != null) shaft.shunned.put(shaft.target, now + 40);
        next(quiver, shaft, player, now);
    }

    /**
     * Extra reach past the hit point used by glance to find the struck face.
     */
    private static final double GRACE = 0.6;

    // -- Spell Clash -----------------------------------------------------------

    /** The hunting shafts of this level, offered to Spell Clash. */
    public static void clashTravelers(ServerLevel level, Consumer<SpellClash.Traveler> add) {
        // Offers only hunting shafts with a position in the given level; resting and homeward
        // arrows take no part in clashes.
        for (Quiver quiver : QUIVERS.values()) {
            if (quiver.level != level) continue;
            for (Shaft shaft : quiver.arrows)
                if (shaft.state == State.HUNT && shaft.pos != null)
                    add.accept(new ShaftTraveler(quiver, shaft));
        }
    }

    /**
     * Adapter through which Spell Clash reads and changes a live shaft without holding the quiver
     * itself.
     */
    private record ShaftTraveler(Quiver quiver, Shaft shaft) implements SpellClash.Traveler {
        @Override
        public Object key() {
            return shaft.id;
        }

        @Override
        public String spell() {
            return SPELL;
        }

        @Override
        public boolean alive() {
            // A shaft reports dead once removed, when no longer hunting, or when its quiver is no
            // longer the one registered for the caster.
            return quiver.arrows.contains(shaft) && shaft.state == State.HUNT
                    && QUIVERS.get(quiver.caster) == quiver;
        }

        @Override
        public Vec3 pos() {
            return shaft.pos;
        }

        @Override
        public Vec3 vel() {
            // Velocity is the heading at full spell speed rather than the curve's actual per-tick
            // change.
            return shaft.dir == null ? Vec3.ZERO : shaft.dir.normalize().scale(WhistlingArrow.speed(quiver.mastery, quiver.tier));
        }

        @Override
        public double radius() {
            return WIDTH;
        }

        @Override
        public float damage() {
            return WhistlingArrow.damage(quiver.mastery, quiver.tier);
        }

        @Override
        public @Nullable Entity owner() {
            return quiver.level.getServer().getPlayerList().getPlayer(quiver.caster);
        }

        @Override
        public void lose(Vec3 at) {
            // With the caster offline the shaft is only removed and its visual ended, with no
            // cooldown or message.
            ServerPlayer player = quiver.level.getServer().getPlayerList().getPlayer(quiver.caster);
            if (player != null)
                WhistlingArrow.lose(quiver, shaft, player, at,
                        ArcanaText.tr("arcana.whistling_arrow.lost.shattered"));
            else {
                quiver.arrows.remove(shaft);
                ArtsVisuals.finish(shaft.id, at, 10);
            }
        }

        @Override
        public void turn(Vec3 at, LivingEntity quarry) {
            // A clash turn retargets the shaft at the given creature from the clash point,
            // clearing its shun and recent marks so the chase may begin at once. Nothing happens
            // while the caster is offline.
            ServerPlayer player = quiver.level.getServer().getPlayerList().getPlayer(quiver.caster);
            if (player == null) return;
            shaft.pos = at;
            shaft.shunned.remove(quarry.getUUID());
            shaft.recent.remove(quarry.getUUID());
            plan(quiver, shaft, player, State.HUNT, quarry, 0, Vec3.ZERO, quiver.level.getGameTime());
        }

        @Override
        public boolean struck(LivingEntity victim) {
            // True only for the creature this shaft struck most recently.
            return victim.getUUID().equals(shaft.struck);
        }

    }

    // -- Loss, turn, recall, dismissal -----------------------------------------

    /** The arrow is spent: shards, a cooldown and a message. */
    private static void lose(Quiver quiver, Shaft shaft, ServerPlayer player, Vec3 at, Component line) {
        // Removing the shaft before the checks means the quiver drops out of QUIVERS when this was
        // its last arrow.
        quiver.arrows.remove(shaft);
        ArtsVisuals.finish(shaft.id, at, 10);
        ArtsVisuals.make(quiver.level, STYLE).part(LOST).owner(player).power(quiver.mastery, quiver.tier)
                .at(at).vector(shaft.dir).radius(2.0).duration(24).seed(shaft.seed).send();
        ArtsTargets.sound(quiver.level, at, SoundEvents.AMETHYST_CLUSTER_BREAK, 1.0f, 0.7f);
        ArtsTargets.sound(quiver.level, at, SoundEvents.SOUL_ESCAPE.value(), 1.2f, 1.2f);
        // Losing any arrow puts the spell on cooldown, then syncs the caster so the client sees
        // it.
        ManaPool.cooldown(player, SPELL, LOST_COOLDOWN);
        MagicServer.INSTANCE.sync(player, false);
        MagicServer.notice(player, "INFO", line);
        if (quiver.arrows.isEmpty()) QUIVERS.remove(quiver.caster);
    }

    /** A deflecting aura turned the arrow: it comes back as the defender's shot, homing on the caster. */
    private static void turn(Quiver quiver, Shaft shaft, ServerPlayer player, ServerPlayer defender,
                             Vec3 outgoing, Vec3 at) {
        // The turned arrow leaves the quiver at once; from then on it is a separate shot owned by
        // the defender.
        quiver.arrows.remove(shaft);
        ArtsVisuals.finish(shaft.id, at, 4);
        float damage = damage(quiver.mastery, quiver.tier);
        // The aim blends the deflected direction, the direction to the caster's body centre and a
        // small lift. For example, outgoing (1, 0, 0) and caster at (−1, 0, 0) sum to (0, 0.3, 0),
        // so the shot rises straight up before homing.
        Vec3 home = player.getBoundingBox().getCenter().subtract(at);
        Vec3 aim = outgoing.normalize().add(home.lengthSqr() > 1e-6 ? home.normalize() : Vec3.ZERO)
                .add(0, 0.3, 0);
        // An aim too short to normalize falls back to the plain deflected direction.
        aim = aim.lengthSqr() < 1e-6 ? outgoing.normalize() : aim.normalize();
        // The shot starts half a width ahead along the aim, lives 60 ticks and homes on the caster
        // with strength 0.45.
        ArtsShots.Shot shot = ArtsShots.shot(defender, SPELL, STYLE, TURNED, at.add(aim.scale(WIDTH / 2)),
                aim.scale(speed(quiver.mastery, quiver.tier))).radius(WIDTH).life(60).threat(damage)
                .homing(player, 0.45).power(quiver.mastery, quiver.tier).fade(14)
                .onEnd((owner, s, where, vanished) -> TURNS.put(quiver.caster, vanished.name()))
                .onHit((owner, arrow, target, where) -> {
                    // Hits from the turned shot use the same blow as arrows, with the defender as
                    // attacker, so damage scales by the defender's wizard armour.
                    strike(owner, target, where, arrow.vel.normalize(), damage);
                    ArtsVisuals.make(owner.serverLevel(), STYLE).part(STRIKE).owner(owner)
                            .power(arrow.mastery, arrow.tier).at(where).vector(arrow.vel.normalize())
                            .radius(2.0).duration(12).seed(arrow.id.hashCode()).send();
                });
        shot.reflections = 1;
        shot.launch();
        ArtsTargets.sound(quiver.level, at, SoundEvents.TRIDENT_RIPTIDE_1.value(), 1.0f, 1.6f);
        // A turned arrow costs the same cooldown as a lost one.
        ManaPool.cooldown(player, SPELL, LOST_COOLDOWN);
        MagicServer.INSTANCE.sync(player, false);
        MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.whistling_arrow.turned"));
        if (quiver.arrows.isEmpty()) QUIVERS.remove(quiver.caster);
    }

    /** Vanish the whole quiver. No cooldown. */
    private static void dismiss(Quiver quiver, @Nullable ServerPlayer player) {
        // Every caller removes the quiver from QUIVERS before this runs; here only visuals, sounds
        // and shaft state are cleared.
        for (Shaft shaft : quiver.arrows) {
            ArtsVisuals.finish(shaft.id, shaft.pos, 12);
            ArtsVisuals.make(quiver.level, STYLE).part(LOST).owner(quiver.caster)
                    .power(quiver.mastery, quiver.tier).at(shaft.pos).vector(shaft.dir).radius(2.0)
                    .duration(24).seed(shaft.seed).send();
            ArtsTargets.sound(quiver.level, shaft.pos, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7f, 1.8f);
        }
        quiver.arrows.clear();
        quiver.hunting = false;
        // Only the crouch dismissal passes a player, so only it shows the faded notice.
        if (player != null) MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.whistling_arrow.faded"));
    }

    // -- Choosing targets -------------------------------------------------------

    /** The hunting rule: the caster's prey, or anything living under "everything". */
    static boolean prey(Quiver quiver, ServerPlayer player, LivingEntity target) {
        // Delegates to HomingRapture's rule, widened to all living things when the quiver's
        // everything flag is set.
        return HomingRapture.prey(player, target, quiver.everything);
    }

    private static boolean valid(Quiver quiver, ServerPlayer player, LivingEntity target) {
        // The limit is measured from the caster, not the shaft. The 8 extra blocks let a quarry
        // picked at range drift outward before its chase is dropped.
        double cap = range(quiver.mastery, quiver.tier) + 8.0;
        return target.isAlive() && !target.isRemoved() && target.level() == quiver.level
                && prey(quiver, player, target) && target.distanceToSqr(player) <= cap * cap;
    }

    /** Plan the next leg: chase the best quarry in sight, or prowl around the caster. */
    private static void next(Quiver quiver, Shaft shaft, ServerPlayer player, long now) {
        // Resting and homeward shafts never pick quarry, so a recall cannot be overridden by a
        // late hit.
        if (shaft.state != State.HUNT) return;
        // Expired marks are pruned only when a map grows past 32 entries; lookups already ignore
        // expired ones.
        if (shaft.recent.size() > 32) shaft.recent.values().removeIf(t -> t < now);
        if (shaft.shunned.size() > 32) shaft.shunned.values().removeIf(t -> t < now);
        Quarry quarry = pick(quiver, shaft, player, now);
        if (quarry != null) plan(quiver, shaft, player, State.HUNT, quarry.creature(), quarry.wall(), 0, Vec3.ZERO, now);
        else prowl(quiver, shaft, player, now);
    }

    private static void hunt(Quiver quiver, Shaft shaft, ServerPlayer player, long now) {
        // Switches to HUNT before planning, since next ignores shafts in any other state.
        shaft.state = State.HUNT;
        next(quiver, shaft, player, now);
    }

    private static void prowl(Quiver quiver, Shaft shaft, ServerPlayer player, long now) {
        // The offset is seeded from the shaft seed and segment count, so each prowl leg goes to a
        // fresh point. It lies 3.5 plus up to 3 times a seeded unit value away horizontally and
        // 0.8 plus up to 2.7 times another above the caster's feet. Mode 2 keeps it relative to
        // the caster as they move.
        quiver.prowls++;
        int h = shaft.seed + shaft.segments * 613;
        double ang = ArtsMath.unit(h, 1) * TAU;
        double dist = 3.5 + 3.0 * ArtsMath.unit(h, 2);
        double up = 0.8 + 2.7 * ArtsMath.unit(h, 3);
        plan(quiver, shaft, player, State.HUNT, null, 2,
                new Vec3(Math.cos(ang) * dist, up, Math.sin(ang) * dist), now);
    }

    /** What an arrow will fly at: a creature, or a shield target. */
    record Quarry(@Nullable LivingEntity creature, @Nullable ShieldTargets.Target wall) {
    }

    /**
     * The best quarry in sight of the shaft or the caster's eye: the lowest
     * squared distance to the shaft, with the last victim and other shafts'
     * marks penalised, shunned targets skipped, and nothing past the spell's
     * range. Shields in range compete on the same score and win when better.
     */
    @Nullable
    private static Quarry pick(Quiver quiver, Shaft shaft, ServerPlayer player, long now) {
        // The query box is the caster's box grown by range on every axis, and the distance check
        // below trims it to a sphere.
        double range = range(quiver.mastery, quiver.tier);
        Vec3 eye = player.getEyePosition();
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity cand : quiver.level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(range),
                c -> prey(quiver, player, c))) {
            // Candidates beyond range from the caster, or still shunned at this tick, are skipped.
            if (cand.distanceToSqr(player) > range * range || shaft.shunned.getOrDefault(cand.getUUID(), -1L) > now)
                continue;
            Vec3 centre = cand.getBoundingBox().getCenter();
            // A shield between the shaft and the creature blocks it; the
            // shield itself competes as a wall mark below.
            if (ShieldTargets.between(player, shaft.pos, centre) != null) continue;
            // Lower scores win. With creatures at squared distances 16 and 81, if the nearer was
            // struck last it scores 1000016, so the farther wins. Each other shaft chasing a
            // creature adds 200000, spreading two arrows across targets.
            double score = centre.distanceToSqr(shaft.pos);
            if (cand.getUUID().equals(shaft.struck)) score += 1_000_000;
            for (Shaft other : quiver.arrows)
                if (other != shaft && cand.getUUID().equals(other.target)) score += 200_000;
            // Raycasts are skipped for candidates that cannot beat the current best.
            if (score >= bestScore) continue;
            // A creature counts as seen from either the shaft or the caster's eye, so an arrow
            // stuck behind cover can still be guided by what the caster sees.
            if (seen(quiver.level, player, shaft.pos, centre) || seen(quiver.level, player, eye, centre)) {
                best = cand;
                bestScore = score;
            }
        }
        // Shields compete on the same score; sight is checked to 97% of the
        // way to the shield point.
        ShieldTargets.Target wall = null;
        // Shields are gathered within twice the range of the shaft but kept only within range of
        // the caster.
        for (ShieldTargets.Target candidate : ShieldTargets.within(player, shaft.pos, range * 2)) {
            if (candidate.point().distanceToSqr(player.position()) > range * range) continue;
            long core = candidate.barrier().core();
            double score = candidate.point().distanceToSqr(shaft.pos);
            if (core == shaft.struckWall) score += 1_000_000;
            for (Shaft other : quiver.arrows)
                if (other != shaft && other.wall != null && other.wall.barrier().core() == core)
                    score += 200_000;
            if (score >= bestScore) continue;
            Vec3 reachA = shaft.pos.add(candidate.point().subtract(shaft.pos).scale(0.97));
            Vec3 reachE = eye.add(candidate.point().subtract(eye).scale(0.97));
            if (!seen(quiver.level, player, shaft.pos, reachA) && !seen(quiver.level, player, eye, reachE))
                continue;
            wall = candidate;
            bestScore = score;
        }
        // bestScore is shared, so a shield is returned only when it beat every creature score.
        // Otherwise the best creature is returned, or null, which makes next prowl.
        return wall != null ? new Quarry(null, wall) : best == null ? null : new Quarry(best, null);
    }

    private static boolean seen(ServerLevel level, ServerPlayer player, Vec3 from, Vec3 to) {
        // True only when no block collider lies between the points; fluids do not block sight.
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS;
    }

    // -- Flight geometry -------------------------------------------------------

    /** Pick a 3D arc from the shaft to its next destination. */
    private static void plan(Quiver quiver, Shaft shaft, ServerPlayer player, State state,
                             @Nullable LivingEntity target, int mode, Vec3 offset, long now) {
        // Creature and rest or home legs pass no shield, so the full form clears shaft.wall.
        plan(quiver, shaft, player, state, target, null, mode, offset, now);
    }

    /**
     * Pick a 3D arc from the shaft to its next destination: a creature, a
     * shield point, a prowl offset or the resting spot. Up to four seeded
     * shapes are tried, each bending further toward the straight axis and
     * shrinking, until one stands clear of terrain; homeward arcs take the
     * first. The leg is then announced to clients.
     */
    private static void plan(Quiver quiver, Shaft shaft, ServerPlayer player, State state,
                             @Nullable LivingEntity target, @Nullable ShieldTargets.Target wall,
                             int mode, Vec3 offset, long now) {
        shaft.state = state;
        shaft.mode = mode;
        shaft.target = target == null ? null : target.getUUID();
        // A shield is kept only for a mode 0 leg with no creature; otherwise it is cleared.
        shaft.wall = target != null || mode != 0 ? null : wall;
        shaft.offset = offset;
        shaft.p0 = shaft.pos;
        shaft.born = now;
        shaft.age = 0;
        // last is seeded now so end has a fallback if the creature dies or the shield point
        // vanishes during the leg.
        if (target != null) shaft.last = target.getBoundingBox().getCenter();
        else if (shaft.wall != null) shaft.last = shaft.wall.point();
        Vec3 p3 = end(quiver, shaft, player);
        double gap = shaft.p0.distanceTo(p3);
        // Curve size uses at least 3 blocks, or 1.5 for homeward legs, so even a short leg bends
        // visibly.
        double reach = Math.max(gap, state == State.HOME ? 1.5 : 3.0);
        // The arc leaves along the current heading; a zero heading uses the line to the
        // destination, and a zero gap uses the heading as the axis.
        Vec3 heading = shaft.dir.lengthSqr() > 1e-6 ? shaft.dir.normalize()
                : p3.subtract(shaft.p0).normalize();
        Vec3 axis = gap > 0.001 ? p3.subtract(shaft.p0).scale(1 / gap) : heading;
        // a and b complete an orthogonal frame around the axis, within which the swoop direction
        // is chosen.
        Vec3 a = ArtsMath.perpendicular(axis);
        Vec3 b = axis.cross(a);
        int h = shaft.seed + shaft.segments * 977;
        Vec3 c1 = null, swoop = null;
        for (int attempt = 0; attempt < 4; attempt++) {
            // Each retry bends toward the straight axis and shrinks the curve.
            double shrink = 1 - attempt * 0.3;
            // Attempt 0 leaves along the current heading and attempt 3 along the axis. shrink runs
            // 1, 0.7, 0.4, 0.1, so each retry is tighter.
            Vec3 dir = heading.scale(1 - attempt / 3.0).add(axis.scale(attempt / 3.0));
            dir = dir.lengthSqr() < 1e-6 ? axis : dir.normalize();
            // The control point lies reach × (0.3 + 0.25u) × max(shrink, 0.3) ahead. For reach 10
            // and u = 0.5 on attempt 0 this is 4.25 blocks.
            Vec3 c1Try = shaft.p0.add(dir.scale(reach * (0.3 + 0.25 * ArtsMath.unit(h, attempt * 7))
                    * Math.max(shrink, 0.3)));
            double around = ArtsMath.unit(h, attempt * 7 + 1) * TAU;
            double up = (state == State.HOME ? 0.25 : 0.55) * ArtsMath.unit(h, attempt * 7 + 2);
            Vec3 ring = a.scale(Math.cos(around)).add(b.scale(Math.sin(around)));
            // The swoop is tilted upward by the ring's vertical part and a seeded lift, so curves
            // tend to arch over rather than dip.
            Vec3 swoopTry = new Vec3(ring.x, Math.abs(ring.y) * 0.6 + up, ring.z).normalize();
            double forward = (ArtsMath.unit(h, attempt * 7 + 3) - 0.4) * 0.5;
            double weave = (0.32 + 0.3 * ArtsMath.unit(h, attempt * 7 + 4));
            // Homeward swoops are scaled to 0.6, keeping returns tighter than hunting arcs.
            Vec3 offsetTry = swoopTry.scale(reach * weave).add(axis.scale(reach * forward)).scale(
                    shrink * (state == State.HOME ? 0.6 : 1));
            c1 = c1Try;
            swoop = offsetTry;
            // Homeward legs take the first shape without a terrain test; if no hunting shape is
            // clear, the fourth is kept anyway.
            if (state == State.HOME || clear(quiver.level, player, shaft.p0, c1, p3, offsetTry)) break;
        }
        shaft.c1 = c1;
        shaft.swoop = swoop;
        double v = speed(quiver.mastery, quiver.tier) * (state == State.HOME ? 0.8 : 1.0);
        // Flight time follows the curve's own length.
        shaft.ticks = Math.max(state == State.HOME ? 6 : 3,
                (int) Math.ceil(WhistleFlight.arc(shaft.p0, c1, p3, swoop) / v));
        // Re-chasing the creature or shield struck last holds arrival to at least ten ticks after
        // that strike, e.g. a strike two ticks ago gives a leg of at least 8 ticks.
        if (target != null && target.getUUID().equals(shaft.struck) || shaft.wall != null
                && shaft.wall.barrier().core() == shaft.struckWall)
            shaft.ticks = Math.max(shaft.ticks, 10 - (int) Math.min(10, now - shaft.struckAt));
        // segments advances after its use in the seed, so the next leg gets a different shape.
        shaft.segments++;
        // The client reconstructs the leg from the announced points, so this must come after every
        // leg field is set.
        send(quiver, shaft, player);
    }

    /** Sample the curve in eight steps against the terrain. */
    private static boolean clear(ServerLevel level, ServerPlayer player, Vec3 p0, Vec3 c1,
                                 Vec3 p3, Vec3 offset) {
        // Samples the curve as eight chords from its start; a block hit within one block of the
        // endpoint is tolerated, so quarry standing against a wall does not reject every shape.
        Vec3 prev = p0;
        for (int i = 1; i <= 8; i++) {
            Vec3 sample = WhistleFlight.at(p0, c1, p3, offset, i / 8.0);
            BlockHitResult hit = level.clip(new ClipContext(prev, sample, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player));
            if (hit.getType() == HitResult.Type.BLOCK && hit.getLocation().distanceToSqr(p3) > 1.0) return false;
            prev = sample;
        }
        return true;
    }

    /** Where this shaft is heading right now. Resolved live: targets move. */
    private static Vec3 end(Quiver quiver, Shaft shaft, ServerPlayer player) {
        return switch (shaft.mode) {
            case 0 -> {
                // Shield marks resolve with an inset; creatures by their centre.
                if (shaft.wall != null) {
                    Vec3 wallPoint = ShieldTargets.point(quiver.level, shaft.wall, WALL_INSET);
                    if (wallPoint != null) shaft.last = wallPoint;
                    yield shaft.last;
                }
                Entity entity = shaft.target == null ? null : quiver.level.getEntity(shaft.target);
                // A dead or missing creature leaves last unchanged, so the shaft finishes its leg
                // at the last known centre.
                if (entity instanceof LivingEntity living && living.isAlive())
                    shaft.last = living.getBoundingBox().getCenter();
                yield shaft.last;
            }
            // Prowl destinations ride along with the caster's feet position.
            case 2 -> player.position().add(shaft.offset);
            default -> rest(player, shaft.index);
        };
    }

    /** The hovering spot of the arrow at {@code index} beside the caster. */
    static Vec3 rest(ServerPlayer player, int index) {
        // The rest spot depends on the caster's eye and body yaw, so it shifts as they turn.
        return WhistleFlight.rest(player.getEyePosition(), player.yBodyRot, index);
    }

    private static void hover(Quiver quiver, Shaft shaft, ServerPlayer player, long now) {
        // Resets to REST with the rest-spot mode and clears any creature or shield target.
        shaft.state = State.REST;
        shaft.born = now;
        shaft.mode = 1;
        shaft.target = null;
        shaft.wall = null;
        shaft.pos = rest(player, shaft.index);
        // Re-announcing under the shaft's id replaces any flight visual with one lasting 72000
        // ticks; the vector carries mode and index.
        ArtsVisuals.update(ArtsVisuals.make(quiver.level, STYLE).id(shaft.id).owner(player).target(player)
                .part(HOVER).phase(1).power(quiver.mastery, quiver.tier).at(shaft.pos)
                .vector(new Vec3(0, shaft.mode, shaft.index)).radius(2.0)
                .born(now).duration(20 * 3600).seed(shaft.seed).build(), quiver.level);
    }

    /** One flight's announcement: start, control points, timing, endpoint. */
    private static void send(Quiver quiver, Shaft shaft, ServerPlayer player) {
        // The vector packs leg ticks, mode and index. The fourth point is the prowl offset in mode
        // 2 and the last known destination otherwise. The visual outlasts the leg by 600 ticks.
        ArtsVisuals.Spec spec = ArtsVisuals.make(quiver.level, STYLE).id(shaft.id).owner(player)
                .part(shaft.state == State.HOME ? HOME : HUNT).phase(1)
                .power(quiver.mastery, quiver.tier).at(shaft.p0)
                .vector(new Vec3(shaft.ticks, shaft.mode, shaft.index)).radius(4.0)
                .born(shaft.born).duration(shaft.ticks + 30 * 20)
                .seed(shaft.seed + shaft.segments)
                .points(List.of(shaft.p0, shaft.c1, shaft.swoop,
                        shaft.mode == 2 ? shaft.offset : shaft.last));
        // Only creature chases name a target, so clients can follow the live entity; shield legs
        // rely on the announced point.
        if (shaft.mode == 0 && shaft.target != null) spec.target(shaft.target);
        ArtsVisuals.update(spec.build(), quiver.level);
    }

    /** Queue a whistle phrase: {tick, pitch, volume} triplets for the ticker. */
    private static void whistle(Quiver quiver, long now, double... pitches) {
        // Clearing first lets a new phrase replace any unplayed notes. Notes fall two ticks apart
        // and the last is louder, e.g. (2.0, 1.45) at tick 100 plays pitch 2.0 at volume 0.8 on
        // tick 100, then 1.45 at 1.1 on tick 102.
        quiver.notes.clear();
        for (int i = 0; i < pitches.length; i++)
            quiver.notes.add(new double[]{now + 2L * i, pitches[i], i == pitches.length - 1 ? 1.1 : 0.8});
    }

    // -- Lifecycle ---------------------------------------------------------------

    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removed before dismissal, so the step loop never sees the quiver again even if dismissal
        // fails under Guard.always.
        Quiver quiver = QUIVERS.remove(event.getEntity().getUUID());
        if (quiver != null) Guard.always(FEATURE, () -> dismiss(quiver, null));
    }

    @SubscribeEvent
    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // The quiver belongs to the old level, so a dimension change ends it like a logout.
        Quiver quiver = QUIVERS.remove(event.getEntity().getUUID());
        if (quiver != null) Guard.always(FEATURE, () -> dismiss(quiver, null));
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Drops all quivers without visuals or notices at server stop.
        QUIVERS.clear();
    }

    // -- Observation -------------------------------------------------------------

    public static Map<String, Object> debug(ServerPlayer player) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        Quiver quiver = QUIVERS.get(player.getUUID());
        int m = SpellMastery.level(player, SPELL);
        int t = SpellEvolution.tier(player, SPELL);
        out.put("summoned", quiver != null);
        out.put("range", range(m, t));
        // Empty when no turned arrow of this caster has ended yet.
        out.put("turned", TURNS.getOrDefault(player.getUUID(), ""));
        if (quiver == null) return out;
        out.put("hunting", quiver.hunting);
        out.put("strikes", quiver.strikes);
        out.put("glances", quiver.glances);
        out.put("prowls", quiver.prowls);
        out.put("wallStrikes", quiver.wallStrikes);
        out.put("everything", quiver.everything);
        out.put("tier", quiver.tier);
        ArrayList<Map<String, Object>> flights = new ArrayList<>();
        for (Shaft shaft : quiver.arrows) {
            LinkedHashMap<String, Object> one = new LinkedHashMap<>();
            one.put("state", shaft.state.name());
            one.put("mode", shaft.mode);
            Entity entity = shaft.target == null ? null : quiver.level.getEntity(shaft.target);
            one.put("target", entity == null ? "" : ArcanaText.english(entity.getName()));
            one.put("wall", shaft.wall != null);
            // Position rounded to one decimal, e.g. 12.345 becomes 12.3.
            one.put("pos", List.of(Math.round(shaft.pos.x * 10) / 10.0, Math.round(shaft.pos.y * 10) / 10.0,
                    Math.round(shaft.pos.z * 10) / 10.0));
            one.put("segments", shaft.segments);
            flights.add(one);
        }
        out.put("arrows", flights);
        return out;
    }

    /**
     * Static holder only; no instances are made.
     */
    private WhistlingArrow() {
    }
}
