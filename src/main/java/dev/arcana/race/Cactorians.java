/*
 * Keeps per-player thorn state for the cactorian and torn cactorian races on the server and reacts
 * to damage, player ticks, deaths, logouts and server stop. When she takes a close hit while her
 * thorns are out, struck pricks the attacker back with thorns damage, at most once per attacker
 * per cooldown; for a cactorian, a non-drowning water spell instead strips the thorns through
 * knockOff. pincushion either spends the thorns or starts the torn cooldown, then calls burst,
 * which launches a ring of needle shots whose hits and wall impacts leave lodged-needle visuals.
 * All timers live in the shared BODIES map as absolute server ticks; form derives the
 * client-visible form from them, and tick resends it on change and drops idle entries.
 */
package dev.arcana.race;

import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.server.MagicCommandTargets;
import dev.arcana.magic.server.SpellDamage;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Cactorian thorns.
 *
 * <p>A cactorian pricks melee attackers back while her thorns are out. A water
 * spell knocks them off for {@value #REGROW} ticks, and firing the pincushion
 * burst does the same. Cactorians ignore fire and take more from water spells.
 *
 * <p>A torn cactorian always has her thorns out; she ignores water spells,
 * takes more from fire, and her pincushion burst runs on its own cooldown.
 */
@EventBusSubscriber(modid = "arcana")
public final class Cactorians {
    /**
     * Only static members and event handlers are used, so the class is never instantiated.
     */
    private Cactorians() {}

    /**
     * Label passed to Guard.run with every handler body.
     */
    public static final String FEATURE = "Races";

    /** The needle's id. */
    public static final String NEEDLE = "arcana:race_cactorian_needle";

    /** Shot visual style. */
    public static final int STYLE = 1601;

    /**
     * Part ids within STYLE: FLYING is used for the needle shot in flight, and STUCK for the
     * lodged needle left after a hit or a wall impact.
     */
    public static final int FLYING = 0;
    public static final int STUCK = 1;

    /** Ticks the thorns stay off (or the torn burst cools down). */
    public static final int REGROW = 600;
    /** The last ticks of regrowth, shown as the "sprout" form. */
    public static final int SPROUT = 120;
    /** Per-attacker prick cooldown in ticks. */
    public static final int PRICK_GAP = 10;
    /**
     * Needles per pincushion burst, spread around the player by burst.
     */
    public static final int NEEDLES = 24;
    /**
     * How long each lodged-needle visual lasts, used for both entity and wall impacts.
     */
    public static final int STUCK_TICKS = 34;

    /**
     * Thorns damage dealt back to a melee attacker on each prick.
     */
    public static final float PRICK = 3.0F;
    /**
     * Damage of one needle hit, also given to the shot as its threat value.
     */
    public static final float NEEDLE_DAMAGE = 4.0F;
    /** Cactorian: water spells hurt 25% more. */
    public static final float WATER_TAKEN = 1.25F;
    /** Torn cactorian: fire hurts 25% more. */
    public static final float TORN_FIRE = 1.25F;
    /**
     * Together with SPEED this sets the needle lifetime: ceil(16 / 1.6) = 10 ticks.
     */
    public static final double RANGE = 16.0;
    public static final double SPEED = 1.6;
    public static final double REACH = 6.0;

    /** Damage type of needle hits. */
    public static final ResourceKey<DamageType> NEEDLE_TYPE =
            ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("arcana", "race_needle"));

    /**
     * Colour applied to every action-bar notice sent by notice.
     */
    private static final int GREY = 0xC8C8C8;

    /** Per-player thorn state; times are absolute server ticks. */
    private static final class Body {
        /**
         * Halving Long.MIN_VALUE keeps differences such as bareUntil - now from overflowing, and
         * places both timers in the past, so a new Body starts with thorns out and the burst
         * ready.
         */
        long bareUntil = Long.MIN_VALUE / 2;
        long pincushionReady = Long.MIN_VALUE / 2;
        /** Whether the current bare spell came from the pincushion burst. */
        boolean fired;
        /** The last form sent to the client. */
        String shown = "";
        /** attacker → last prick tick. */
        final Map<UUID, Long> pricked = new HashMap<>();
    }

    /**
     * Entries are created on demand by body() and removed by tick once idle, on death, on logout
     * and on server stop; a missing entry means thorns out and burst ready.
     */
    private static final Map<UUID, Body> BODIES = new HashMap<>();

    private static long now(ServerPlayer player) {
        // Server tick count, shared by all players, so stored times are comparable between players
        // and across calls.
        return player.server.getTickCount();
    }

    private static Body body(ServerPlayer player) {
        // Creates the Body on first use, so callers that only read should use BODIES.get instead
        // to avoid making entries.
        return BODIES.computeIfAbsent(player.getUUID(), id -> new Body());
    }

    private static void notice(ServerPlayer player, MutableComponent text) {
        // The true flag shows the text on the action bar rather than in chat.
        player.displayClientMessage(text.withStyle(s -> s.withColor(GREY)), true);
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        // A null player makes the sound audible to everyone nearby, the cactorian included.
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * The client-visible form of a cactorian: "" while her thorns are out,
     * "sprout" in the last {@value #SPROUT} ticks of regrowth, otherwise
     * "fired" after a burst or "bare" after a soaking.
     */
    static String form(ServerPlayer player) {
        Body body = BODIES.get(player.getUUID());
        // A torn cactorian or any other race always reads as "", even if a Body exists.
        if (body == null || !RaceTraits.race(player).equals("cactorian")) return "";
        long left = body.bareUntil - now(player);
        if (left <= 0) return "";
        // Example: soaked at tick 1000 gives bareUntil 1600; at tick 1200 left is 400 and the form
        // is "bare", at tick 1500 left is 100 and the form is "sprout", and from tick 1600 it is
        // "".
        if (left <= SPROUT) return "sprout";
        return body.fired ? "fired" : "bare";
    }

    /** Whether the thorns are out: always for a torn cactorian, and for a
     * cactorian unless they are regrowing. */
    public static boolean thornsOut(ServerPlayer player) {
        String race = RaceTraits.race(player);
        if (race.equals("torn_cactorian")) return true;
        if (!race.equals("cactorian")) return false;
        Body body = BODIES.get(player.getUUID());
        // No Body means the thorns were never knocked off or the entry was already cleaned up.
        return body == null || now(player) >= body.bareUntil;
    }

    /** Water-element damage that is not drowning. */
    static boolean waterSpell(DamageSource source, String element) {
        // Drowning is excluded so that only water-element spells count, not ordinary suffocation
        // under water.
        return element.equals("water") && !source.is(DamageTypeTags.IS_DROWNING);
    }

    static boolean fire(DamageSource source, String element) {
        // Counts both spell damage with the fire element and any damage tagged as fire, such as
        // burning.
        return element.equals("fire") || source.is(DamageTypeTags.IS_FIRE);
    }

    /** Damage multiplier: a cactorian ignores fire and takes more from water
     * spells; a torn cactorian ignores water spells and takes more from fire. */
    static float taken(String race, DamageSource source, String element) {
        if (race.equals("torn_cactorian")) {
            // For a torn cactorian the water check comes first, so damage that is both
            // water-element and fire-tagged is ignored, just as it is for a cactorian, where the
            // fire check comes first.
            return waterSpell(source, element) ? 0F : fire(source, element) ? TORN_FIRE : 1F;
        }
        return fire(source, element) ? 0F : waterSpell(source, element) ? WATER_TAKEN : 1F;
    }

    /** A direct close-range hit that is not thorns, a projectile, an
     * explosion, magic, a sonic boom or this mod's own damage. */
    static boolean melee(DamageSource source, LivingEntity attacker, ServerPlayer victim) {
        // Rules out hits delivered by something other than the attacker, such as a projectile or a
        // summoned entity.
        if (source.getDirectEntity() != attacker) return false;
        if (source.is(DamageTypes.THORNS) || source.is(DamageTypeTags.IS_PROJECTILE)
                || source.is(DamageTypeTags.IS_EXPLOSION) || source.is(DamageTypes.MAGIC)
                || source.is(DamageTypes.INDIRECT_MAGIC) || source.is(DamageTypes.SONIC_BOOM)) {
            return false;
        }
        // This mod's own damage types never count as melee.
        Optional<ResourceKey<DamageType>> key = source.typeHolder().unwrapKey();
        // Every damage type in the arcana namespace, including the needle type, is excluded, so
        // needles and pricks cannot trigger further pricks.
        if (key.isPresent() && key.get().location().getNamespace().equals("arcana")) return false;
        // 36 is the square of a six-block reach.
        return attacker.distanceToSqr(victim) <= 36.0;
    }

    /**
     * Runs at low priority on the post-damage event, after higher-priority handlers have run.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void struck(LivingDamageEvent.Post event) {
        // Skips non-players, hits fully absorbed by blocking and hits that killed the victim.
        if (!(event.getEntity() instanceof ServerPlayer victim)
                || event.getOriginalDamage() - event.getBlockedDamage() <= 0F
                || !victim.isAlive()) {
            return;
        }
        String race = RaceTraits.race(victim);
        if (!race.equals("cactorian") && !race.equals("torn_cactorian")) return;
        DamageSource source = event.getSource();
        Guard.run(FEATURE, victim, () -> {
            // A soaking with thorns out strips them and returns, so that hit never pricks; once
            // they are off, further water spells do not reset the timer.
            if (race.equals("cactorian") && thornsOut(victim)
                    && waterSpell(source, RaceTraits.element(source))) {
                knockOff(victim);
                return;
            }
            Entity entity = source.getEntity();
            if (!(entity instanceof LivingEntity attacker) || attacker == victim
                    || !attacker.isAlive() || !melee(source, attacker, victim)) return;
            // Checked again for torn cactorians and for cactorians already bare from an earlier
            // soaking or burst.
            if (!thornsOut(victim)) return;
            Body body = body(victim);
            long now = now(victim);
            // Drops expired cooldowns first. Example: pricked at tick 100, a hit at 109 is
            // skipped, while at 110 the entry is removed and the attacker is pricked again.
            body.pricked.values().removeIf(at -> now - at >= PRICK_GAP);
            if (body.pricked.containsKey(attacker.getUUID())) return;
            // The attacker is recorded before the damage is applied, so even a prick that does not
            // land starts that attacker's cooldown.
            body.pricked.put(attacker.getUUID(), now);
            // The feat and effects below follow only when this call reports true.
            if (!SpellDamage.power(attacker, () -> attacker.hurt(
                    victim.damageSources().thorns(victim), PRICK))) {
                return;
            }
            RaceEvolutions.feat(victim, "cactorian.pricks", 1);
            ServerLevel level = victim.serverLevel();
            // Effects spawn at 60% of each body's height, 35% of the way from the attacker toward
            // the victim.
            Vec3 at = attacker.position().add(0, attacker.getBbHeight() * 0.6, 0)
                    .lerp(victim.position().add(0, victim.getBbHeight() * 0.6, 0), 0.35);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.CACTUS.defaultBlockState()),
                    at.x, at.y, at.z, 5, 0.18, 0.2, 0.18, 0.05);
            level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 3, 0.12, 0.15, 0.12, 0.15);
            sound(level, at, SoundEvents.THORNS_HIT, 0.8F, 1.05F + level.random.nextFloat() * 0.3F);
        });
    }

    /** A water spell knocks the thorns off for {@value #REGROW} ticks. */
    private static void knockOff(ServerPlayer player) {
        Body body = body(player);
        // Sets a full regrowth from now and clears fired, so form reports "bare" rather than
        // "fired".
        body.bareUntil = now(player) + REGROW;
        body.fired = false;
        sync(player, body);
        ServerLevel level = player.serverLevel();
        sound(level, player.position(), SoundEvents.SWEET_BERRY_BUSH_BREAK, 0.9F, 0.75F);
        sound(level, player.position(), SoundEvents.GENERIC_SPLASH, 0.4F, 1.3F);
        // 600 ticks / 20 = 30, shown as whole seconds.
        notice(player, ArcanaText.tr("arcana.cactorian.soaked", ArcanaText.num(REGROW / 20L)));
    }

    /** Recompute the form and push it to the client. */
    private static void sync(ServerPlayer player, Body body) {
        String form = form(player);
        // Storing the form first keeps tick from resending the same value on the next tick.
        body.shown = form;
        RacePackets.sync(player);
    }

    /**
     * Fires the pincushion burst if ready. A cactorian pays with her thorns,
     * which stay off for {@value #REGROW} ticks; a torn cactorian's burst has
     * its own cooldown of the same length.
     */
    static void pincushion(ServerPlayer player) {
        boolean torn = RaceTraits.race(player).equals("torn_cactorian");
        Body body = body(player);
        long now = now(player);
        // A cactorian checks bareUntil, so she also cannot fire while her thorns are still off
        // from a soaking.
        if (torn ? now < body.pincushionReady : now < body.bareUntil) {
            long left = (torn ? body.pincushionReady : body.bareUntil) - now;
            notice(player, ArcanaText.tr(torn ? "arcana.cactorian.pincushion_cooldown"
                    : "arcana.cactorian.regrowing", ArcanaText.num((long) Math.ceil(left / 20.0))));
            return;
        }
        if (torn) {
            // The torn burst touches only its own timer and leaves bareUntil alone, so her thorns
            // stay out.
            body.pincushionReady = now + REGROW;
        } else {
            body.bareUntil = now + REGROW;
            body.fired = true;
        }
        burst(player);
        // Only a cactorian's form changes here; a torn cactorian's form is always "".
        if (!torn) sync(player, body);
    }

    private static void burst(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        RandomSource random = level.random;
        // A full circle split evenly among the needles.
        final double FAN = 0.2617993877991494;
        // A random starting angle rotates the whole ring between bursts.
        double phase = random.nextDouble() * FAN;
        double height = player.getBbHeight();
        for (int i = 0; i < NEEDLES; i++) {
            // Each needle keeps its slot in the ring but is jittered by up to 35% of a slot either
            // way.
            double a = phase + i * FAN + (random.nextDouble() - 0.5) * FAN * 0.7;
            double y;
            double radius;
            double upDeg;
            double roll = random.nextDouble();
            // Rolls pick a spawn band: about 45% upper body, 20% waist, 20% chest and 15% near the
            // ground.
            if (roll < 0.45) {
                // Upper body, angled upward.
                y = height * (0.82 + 0.3 * random.nextDouble());
                radius = 0.42;
                upDeg = 4 + 26 * random.nextDouble();
            } else if (roll < 0.65) {
                // Waist height.
                y = height * (0.42 + 0.12 * random.nextDouble());
                radius = 0.5;
                upDeg = -6 + 16 * random.nextDouble();
            } else if (roll < 0.85) {
                // Chest height.
                y = height * (0.58 + 0.16 * random.nextDouble());
                radius = 0.3;
                upDeg = -8 + 18 * random.nextDouble();
            } else {
                // Near the ground, angled slightly upward.
                y = height * (0.04 + 0.10 * random.nextDouble());
                radius = 0.32;
                upDeg = 2 + 10 * random.nextDouble();
            }
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            double up = Math.toRadians(upDeg);
            // Tilts the horizontal heading up by upDeg while keeping a unit vector: cos(up)
            // horizontally plus sin(up) vertically.
            Vec3 dir = flat.scale(Math.cos(up)).add(0, Math.sin(up), 0);
            // Needles start slightly outside the body on their own heading, at the chosen band
            // height.
            Vec3 from = player.position().add(flat.scale(radius)).add(0, y, 0);
            // Speed varies from 1.44 to 1.76 blocks per tick, 0.9 to 1.1 times SPEED.
            needle(player, from, dir.scale(SPEED * (0.9 + 0.2 * random.nextDouble())));
        }
        Vec3 at = player.position().add(0, height * 0.7, 0);
        sound(level, at, SoundEvents.ARROW_SHOOT, 1.0F, 1.75F);
        sound(level, at, SoundEvents.SWEET_BERRY_BUSH_BREAK, 1.0F, 1.35F);
        sound(level, at, SoundEvents.TRIDENT_THROW.value(), 0.6F, 1.6F);
    }

    // --- the needle --------------------------------------------------------

    static ArtsShots.Shot needle(ServerPlayer player, Vec3 from, Vec3 velocity) {
        // Builds and launches a shot owned by the player, with the needle's hit and end handlers
        // attached.
        return ArtsShots.shot(player, NEEDLE, STYLE, FLYING, from, velocity)
                .radius(0.1)
                .life((int) Math.ceil(RANGE / SPEED))
                .gravity(0.006)
                .threat(NEEDLE_DAMAGE)
                .power(0, 0)
                .fade(3)
                .onHit(Cactorians::stick)
                .onEnd((owner, shot, at, ending) -> {
                    // Only shots that end on terrain leave a lodged needle; other endings leave
                    // nothing.
                    if (ending == ArtsShots.Ending.TERRAIN) wall(shot, at);
                })
                .launch();
    }

    private static void stick(ServerPlayer owner, ArtsShots.Shot shot, LivingEntity target, Vec3 at) {
        // The stuck needle is only shown once the hit has landed.
        if (!ArtsTargets.hit(owner, NEEDLE, target, at, NEEDLE_DAMAGE, NEEDLE_TYPE)) return;
        ServerLevel level = owner.serverLevel();
        ArtsVisuals.make(level, STYLE)
                .part(STUCK)
                .owner(owner)
                .target(target)
                .at(at)
                .vector(shot.vel)
                .points(List.of(at.subtract(target.position())))
                .duration(STUCK_TICKS)
                .seed(level.random.nextInt())
                .send();
        sound(level, at, SoundEvents.PLAYER_HURT_SWEET_BERRY_BUSH, 0.5F, 1.3F + level.random.nextFloat() * 0.3F);
    }

    private static void wall(ArtsShots.Shot shot, Vec3 at) {
        // No target is given, so this lodged needle stays at the impact point in the world.
        ArtsVisuals.make(shot.level, STYLE)
                .part(STUCK)
                .owner(shot.owner)
                .at(at)
                .vector(shot.vel)
                .duration(STUCK_TICKS)
                .seed(shot.level.random.nextInt())
                .send();
    }

    // --- lifecycle ---------------------------------------------------------

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Body body = BODIES.get(player.getUUID());
        if (body == null) return;
        Guard.run(FEATURE, player, () -> {
            String form = form(player);
            // Catches form changes that happen only through time passing, such as bare becoming
            // sprout or sprout becoming "".
            if (!form.equals(body.shown)) {
                body.shown = form;
                RacePackets.sync(player);
            }
            long now = now(player);
            body.pricked.values().removeIf(at -> now - at >= PRICK_GAP);
            // The entry is removed only when nothing is pending: no form, both timers elapsed and
            // no prick cooldowns, which matches what a missing entry means elsewhere.
            if (form.isEmpty() && now >= body.bareUntil && now >= body.pincushionReady
                    && body.pricked.isEmpty()) {
                BODIES.remove(player.getUUID());
            }
        });
    }

    /**
     * Runs last and checks for cancellation, so a death that another handler cancelled keeps its
     * thorn state.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void died(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player
                && BODIES.remove(player.getUUID()) != null) {
            // Resyncs only if state existed, pushing the form reset to the client.
            RacePackets.sync(player);
        }
    }

    @SubscribeEvent
    public static void left(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops state on logout, so a player who rejoins starts with thorns out and the burst
        // ready.
        BODIES.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clears every entry, since ticks restart with a new server and old absolute times would
        // be meaningless.
        BODIES.clear();
    }

    // --- debug -------------------------------------------------------------

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Adds a "cactus" branch under the build debug command, needing permission level 2; the
        // "regrow" subcommand sits under that branch.
        MagicCommandTargets.registerBuild(event, Commands.literal("build")
                .then(Commands.literal("cactus")
                        .requires(source -> source.hasPermission(2))
                        .executes(c -> {
                            ServerPlayer player = MagicCommandTargets.player(c);
                            c.getSource().sendSuccess(() -> Component.literal(
                                    player.getGameProfile().getName() + ": " + debug(player)), false);
                            return 1;
                        })
                        .then(Commands.literal("regrow").executes(c -> {
                            ServerPlayer player = MagicCommandTargets.player(c);
                            regrow(player);
                            c.getSource().sendSuccess(() -> ArcanaText.tr("arcana.command.build.cactus.regrown",
                                    player.getName(), String.valueOf(debug(player))), true);
                            return 1;
                        }))));
    }

    /**
     * Read-only snapshot: it never creates a Body, and tick counts are clamped at zero once a
     * timer has passed.
     */
    public static Map<String, Object> debug(ServerPlayer player) {
        Body body = BODIES.get(player.getUUID());
        long now = now(player);
        return Map.of(
                "race", RaceTraits.race(player),
                "thornsOut", thornsOut(player),
                "form", form(player),
                "bareTicks", body == null ? 0L : Math.max(0L, body.bareUntil - now),
                "pincushionTicks", body == null ? 0L : Math.max(0L, body.pincushionReady - now),
                "needles", ArtsShots.of(player.getUUID(), NEEDLE).size());
    }

    /** Debug: ends both the regrowth and the pincushion cooldown now. */
    public static void regrow(ServerPlayer player) {
        Body body = BODIES.get(player.getUUID());
        if (body != null) {
            long now = now(player);
            // Taking the minimum only ever shortens a timer. No sync is sent here; the next tick
            // notices the form change and resends it.
            body.bareUntil = Math.min(body.bareUntil, now);
            body.pincushionReady = Math.min(body.pincushionReady, now);
        }
    }
}
