/*
 * Runs race powers on the server. Key presses reach request, which picks an ability by the
 * player's race. A per-player tick keeps forms, stoneskin, slams, flutter and the daily return of
 * lives up to date, and a server tick advances the shared bleed, charm and fairy-ring maps.
 * Per-player values live in a State object keyed by UUID: state() creates it on first use,
 * forget() drops it on death and logout, and stopped() clears it. Event hooks read that State to
 * scale melee hits, cancel vibrations and fall damage, block new targets and strike back at
 * attackers, while client-side checks fall back to the replaceable predicates.
 */
package dev.arcana.race;

import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.server.LightSpell;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellDamage;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * Active race abilities: keybound powers, per-tick race behaviour and the event
 * hooks behind them. All mutable state below is server-only.
 */
@EventBusSubscriber(modid = "arcana")
public final class RaceAbilities {
    /**
     * Label passed to every Guard.run call in this class.
     */
    public static final String FEATURE = "Races";

    // Werewolf timings.
    public static final int WOLF_MEND_EVERY = 40;
    /**
     * While the moon phase is 0, a wolf-form player heals 1 point every 25 ticks (0.8 per second)
     * instead of every 40 (0.5 per second).
     */
    public static final int FULL_MOON_MEND_EVERY = 25;
    /**
     * Damage lands on ticks where the remaining time is a multiple of 20. An 80-tick bleed seen
     * from its first tick therefore gives at most four 1-point hits, at 80, 60, 40 and 20 ticks
     * left, and none at 0 because the entry is removed then.
     */
    public static final int BLEED_TICKS = 80;
    public static final int FULL_MOON_BLEED_TICKS = 120;
    public static final float BLEED_DAMAGE = 1;

    // Nekomata: Nine Lives and the sprinting pounce.
    public static final int LIVES = 9;
    /**
     * Length in ticks of the invisibility and speed given after a revived death.
     */
    public static final int LIFE_GRACE = 60;
    /**
     * A melee hit within 20 ticks of a recorded sprint jump, made while still airborne, is
     * multiplied by POUNCE.
     */
    public static final int POUNCE_WINDOW = 20;
    /**
     * Health the player is set to when a death is turned into a lost life.
     */
    public static final float LIFE_HEALTH = 6;
    public static final float POUNCE = 2;
    /**
     * RaceData progress key that counts spent lives; lives() subtracts it from LIVES.
     */
    public static final String LIVES_LOST = "nekomata.lost";
    /**
     * RaceData progress key holding the last overworld day number seen by nekomata().
     */
    public static final String LIVES_DAY = "nekomata.day";

    // Titan: stoneskin after standing still, and the sneak slam.
    public static final int STONESKIN_AFTER = 60;
    /**
     * Set on landing, so a new slam can start 60 ticks (3 seconds) after the previous one hit the
     * ground.
     */
    public static final int SLAM_COOLDOWN = 60;
    /**
     * Multiplier returned by stoneskin() while stoneskin is active.
     */
    public static final float STONESKIN = 0.5f;
    /**
     * Minimum gap to the ground below, as measured by height(), needed to start a slam.
     */
    public static final double SLAM_HEIGHT = 2.5;
    /**
     * Radius for the slam's targets and for its distance falloff.
     */
    public static final double SLAM_RADIUS = 4.5;

    // Tidecaller's surge needs water or rain.
    public static final int SURGE_COOLDOWN = 100;
    public static final float SURGE_DAMAGE = 6;

    // Wraith: Phase drops mob targeting; a few air flaps while gliding.
    public static final int PHASE_TICKS = 40;
    /**
     * 600 ticks (30 seconds) counted from activation, so the 40-tick phase itself is part of the
     * cooldown.
     */
    public static final int PHASE_COOLDOWN = 600;
    /**
     * Cap on flaps per glide; wraith() resets the count on ground or in water.
     */
    public static final int FLAPS = 3;

    // Siren's song charms nearby mobs.
    public static final int SONG_TICKS = 100;
    /**
     * 900 ticks (45 seconds) counted from the cast.
     */
    public static final int SONG_COOLDOWN = 900;
    /**
     * Used both to inflate the search box and as a spherical distance check, so mobs in the box
     * corners are left out.
     */
    public static final double SONG_RADIUS = 12;

    // Mouse King.
    public static final double PACK_RADIUS = 16;
    /**
     * 80 ticks, so a dash can be repeated every 4 seconds.
     */
    public static final int SCURRY_COOLDOWN = 80;

    // Fairy flutter length.
    public static final int FLUTTER_TICKS = 120;
    // Pixie Trickster flutter length.
    public static final int PIXIE_FLUTTER_TICKS = 240;

    /**
     * Any race other than the two listed gets 0, which request and fluttering treat as "cannot
     * flutter".
     */
    public static int flutterTicks(String race) {
        return race.equals("fairy")
                ? FLUTTER_TICKS
                : race.equals("pixie_trickster") ? PIXIE_FLUTTER_TICKS : 0;
    }
    /**
     * A ring lasts 200 ticks (10 seconds) unless rings() ends it early.
     */
    public static final int RING_TICKS = 200;
    /**
     * Counted from casting, so a new ring is possible 1200 ticks (60 seconds) after the last one.
     */
    public static final int RING_COOLDOWN = 20 * 60;
    public static final double RING_RADIUS = 4.5;
    /**
     * Pulses fall 10, 30 … 190 ticks into a ring's life. A ring that runs its full 200 ticks
     * therefore heals each ally up to 10 times, at most 20 health in all.
     */
    public static final float RING_HEAL = 2;

    // Recoil damage dealt by lightning Archons and Primordials.
    public static final float SHOCK = 3;

    /**
     * Looked up at each bleed hit; getHolderOrThrow throws if no damage type is registered under
     * this key.
     */
    public static final ResourceKey<DamageType> BLEEDING = ResourceKey.create(
            Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("arcana", "race_bleed"));

    /**
     * All times in here are server tick counts from now(); fields that start at 0 mean the ability
     * is ready at once.
     */
    private static final class State {
        /**
         * Werewolf form flag, read through wolf() and cleared by shift().
         */
        boolean wolf;
        /**
         * Set by phase() and cleared by wraith() once phaseUntil has passed; phasing() checks
         * both, so a stale flag between those two steps never counts.
         */
        boolean phased;
        /**
         * True from the start of a slam until slam() runs or the slam is cancelled by water,
         * flight or gliding.
         */
        boolean slamming;
        /**
         * Sneak state from the previous tick; titan() starts a slam only on a new press, not while
         * sneak is held.
         */
        boolean sneaking;
        /**
         * Mirrors whether still has reached STONESKIN_AFTER; titan() plays effects only when this
         * changes.
         */
        boolean stoneskin;
        /**
         * The *Ready fields hold the tick from which each ability can be used again; phaseUntil is
         * the tick the current phase ends.
         */
        long phaseUntil, phaseReady, songReady, surgeReady, slamReady;
        /**
         * With this starting value, now minus either field is far larger than the 20-tick windows.
         * Neither the pounce nor the fall check after a slam passes until a real jump or slam has
         * been recorded.
         */
        long slamLanded = -4611686018427387904L, pounceAt = -4611686018427387904L;
        long scurryReady;
        /**
         * -1 means no flutter this airtime. request sets it to the current tick and refuses
         * another while it is 0 or more; fae() puts it back to -1 on ground, in water or when
         * riding.
         */
        long flutterFrom = -1;
        long ringReady;
        /**
         * slamFrom is the Y where a slam began; x and z are the last tick's position for the
         * stillness test; lastX, lastY and lastZ are for the fairy flight distance; flown carries
         * the fraction of a block not yet reported.
         */
        double slamFrom, x, z, lastX, lastY, lastZ, flown;
        /**
         * still counts consecutive motionless ground ticks, flaps and leaps count uses in the
         * current airtime, and aloft counts consecutive ticks off the ground.
         */
        int still, flaps, leaps, aloft;
        /**
         * False until fae() has stored a first position, so the first tick's distance is not
         * measured from the origin.
         */
        boolean tracked;
    }

    /**
     * Entries are created only by state(). Read-only checks use get() so they do not create one,
     * and forget() or stopped() remove entries.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * from is the creation tick and sets the pulse rhythm; id names the ring in the packets sent
     * to clients.
     */
    private record Ring(UUID id, UUID owner, ResourceKey<Level> dimension, Vec3 center, long from,
            long until, int color) {}
    /**
     * Keyed by ring id, so rings from different players coexist; one player is limited by
     * RING_COOLDOWN.
     */
    private static final Map<UUID, Ring> RINGS = new HashMap<>();
    /**
     * Keeps the victim entity itself so bleeding() can test removal and level without a lookup.
     */
    private record Bleed(LivingEntity victim, UUID attacker, long until) {}
    /**
     * Keyed by victim UUID, so a victim carries at most one bleed; bleed() keeps whichever lasts
     * longer.
     */
    private static final Map<UUID, Bleed> BLEEDS = new HashMap<>();
    private record Charm(Mob mob, UUID siren, long until) {}
    /**
     * Keyed by mob UUID; a second song over the same mob replaces its entry with the newer siren
     * and end time.
     */
    private static final Map<UUID, Charm> CHARMS = new HashMap<>();

    /** Client prediction mirrors. */
    public static Predicate<Player> clientGlides = p -> false;
    /**
     * Each defaults to false, so on the client every check answers false until a predicate is
     * assigned; server players never consult them.
     */
    public static Predicate<Player> clientSilent = p -> false;
    public static Predicate<Player> clientClimbs = p -> false;
    public static Predicate<Player> clientWaterWalks = p -> false;

    private RaceAbilities() {}

    /**
     * Server tick count, shared by all dimensions; every cooldown and expiry in this class is
     * measured against it.
     */
    private static long now(ServerPlayer p) { return p.server.getTickCount(); }
    /**
     * Creates an empty State on first use, so call this only where an entry should exist.
     */
    private static State state(ServerPlayer p) { return STATES.computeIfAbsent(p.getUUID(), id -> new State()); }

    private static void notice(ServerPlayer player, Component message, int color) {
        // Copies before styling so the caller's component keeps its own style; true puts the text
        // on the action bar.
        player.displayClientMessage(message.copy().withStyle(s -> s.withColor(color)), true);
    }

    private static void sound(ServerLevel level, Vec3 pos, SoundEvent sound, float volume, float pitch) {
        // A null player means everyone nearby hears it, including the player who caused it.
        level.playSound(null, pos.x, pos.y, pos.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    public static boolean wolf(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        // A player with no State is never in wolf form.
        return s != null && s.wolf;
    }

    public static boolean phasing(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        // Both the flag and the time must hold, because wraith() clears the flag only on a later
        // tick.
        return s != null && s.phased && now(p) < s.phaseUntil;
    }

    /** Damage multiplier while stoneskin is up. */
    public static float stoneskin(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        // Returns 1 (no change) when there is no State or stoneskin is down.
        return s != null && s.stoneskin ? STONESKIN : 1;
    }

    /** Name of the current form, or empty. */
    static String form(ServerPlayer p) {
        // A Cactorian form takes precedence over any state kept here; wolf is checked before
        // phase.
        String thorns = Cactorians.form(p);
        if (!thorns.isEmpty()) return thorns;
        State s = STATES.get(p.getUUID());
        if (s == null) return "";
        if (s.wolf) return "wolf";
        if (s.phased) return "phase";
        return "";
    }

    /** Wraith and Seraph glide. */
    public static boolean glides(LivingEntity entity) {
        // Server players are judged by race; other players count only on the client side, through
        // clientGlides.
        if (!(entity instanceof Player player)) return false;
        if (player instanceof ServerPlayer sp) {
            String race = RaceTraits.race(sp);
            return race.equals("wraith") || race.equals("seraph");
        }
        return player.level().isClientSide() && clientGlides.test(player);
    }

    public static boolean fluttering(ServerPlayer p) {
            State s = STATES.get(p.getUUID());
            int wing = flutterTicks(RaceTraits.race(p));
            // Allows a margin of 20 ticks over the race's flutter length. A fairy who started at
            // tick 1000 counts as fluttering through tick 1140 while airborne, and no longer once
            // on the ground.
            return s != null && s.flutterFrom >= 0 && !p.onGround() && wing > 0
                    && now(p) - s.flutterFrom <= wing + 20;
    }

    /** Shadowcats climb walls they press against while airborne. */
    public static boolean climbs(LivingEntity en) {
        if (!(en instanceof Player p)) return false;
        // Climbing needs a wall contact while airborne and not flying, gliding, riding or
        // spectating, before race is checked at all.
        if (!p.horizontalCollision || p.onGround() || p.isSpectator() || p.getAbilities().flying
                || p.isFallFlying() || p.isPassenger()) return false;
        if (p instanceof ServerPlayer sp) return RaceTraits.race(sp).equals("shadowcat");
        return p.level().isClientSide() && clientClimbs.test(p);
    }

    /** Banshees walk on water unless sneaking. */
    public static boolean walksOnWater(LivingEntity en) {
        if (!(en instanceof Player p)) return false;
        // Sneaking, spectating or riding turns water walking off for any race.
        if (p.isShiftKeyDown() || p.isSpectator() || p.isPassenger()) return false;
        if (p instanceof ServerPlayer sp) return RaceTraits.race(sp).equals("banshee");
        return p.level().isClientSide() && clientWaterWalks.test(p);
    }

    public static boolean silent(Player p) {
        // Only a Nekomata server player is silent; on the client the answer comes from
        // clientSilent.
        if (p instanceof ServerPlayer sp) return RaceTraits.race(sp).equals("nekomata");
        return p.level().isClientSide() && clientSilent.test(p);
    }

    /**
     * Entry point for ability presses. Dead players and spectators are ignored, and unknown
     * ability names do nothing.
     */
    public static void request(ServerPlayer sp, String ability) {
        if (!sp.isAlive() || sp.isSpectator()) return;
        Guard.run(FEATURE, sp, () -> {
            RaceData.Character profile = RaceTraits.traits(sp);
            // With no profile, race is empty, so it matches no case: "key" shows the passives-off
            // notice and every other ability is refused by its race test.
            String race = profile == null ? "" : profile.race().getPath();
            // A State is created here even when the pressed ability turns out to do nothing.
            State s = state(sp);
            switch (ability) {
                case "key" -> {
                    switch (race) {
                        case "werewolf" -> moonShift(sp, s);
                        case "siren" -> song(sp, s);
                        case "tidecaller" -> surge(sp, s);
                        case "mouse_king" -> scurry(sp, s);
                        case "fae_monarch" -> fairyRing(sp, s);
                        case "chunky_tabby_cat" -> TabbyCat.roll(sp);
                        case "cactorian", "torn_cactorian" -> Cactorians.pincushion(sp);
                        default -> {
                            // A true result from PathAbilities.key means the press was handled, so
                            // no notice is shown.
                            if (profile != null && PathAbilities.key(sp, race)) return;
                            notice(sp, ArcanaText.tr(profile == null
                                    ? "arcana.race_ability.passives_off"
                                    : "arcana.race_ability.no_ability"), 0xC8C8C8);
                        }
                    }
                }
                case "phase" -> { if (race.equals("wraith")) phase(sp, s); }
                case "flutter" -> {
                    // One flutter per airtime, because flutterFrom is cleared only when fae() sees
                    // the player grounded.
                    if (flutterTicks(race) == 0 || sp.onGround() || s.flutterFrom >= 0) return;
                    s.flutterFrom = now(sp);
                    // Passing the player as source excludes them from hearing this copy of the
                    // sound.
                    sp.serverLevel().playSound(sp, sp.getX(), sp.getY(), sp.getZ(),
                            SoundEvents.PHANTOM_FLAP, SoundSource.PLAYERS, 0.45f, 1.9f);
                }
                case "flap" -> {
                    // Only the counter and sound change here. Each glide allows FLAPS flaps, and
                    // the count resets in wraith().
                    if ((!race.equals("wraith") && !race.equals("seraph"))
                            || !sp.isFallFlying() || s.flaps >= FLAPS) return;
                    s.flaps++;
                    sp.serverLevel().playSound(sp, sp.getX(), sp.getY(), sp.getZ(),
                            SoundEvents.PHANTOM_FLAP, SoundSource.PLAYERS, 0.9f, 1.15f);
                }
                case "leap" -> {
                    // Only wind-variant Archons and Primordials, once per airtime; tick() resets
                    // leaps on the ground. The race test comes first, so profile is non-null by
                    // the time variant() is read.
                    if ((!race.equals("archon")
                            && !race.equals("primordial"))
                            || !profile.variant().equals("wind") || sp.onGround()
                            || s.leaps > 0) return;
                    s.leaps++;
                    // Clears the fall distance built up so far, so landing after the leap is
                    // judged from the leap onward.
                    sp.resetFallDistance();
                    ServerLevel level = sp.serverLevel();
                    level.playSound(sp, sp.getX(), sp.getY(), sp.getZ(),
                            SoundEvents.BREEZE_JUMP, SoundSource.PLAYERS, 0.7f, 1.2f);
                    level.sendParticles(ParticleTypes.GUST_EMITTER_SMALL, sp.getX(), sp.getY(), sp.getZ(),
                            1, 0, 0, 0, 0);
                }
                default -> { }
            }
        });
    }

    /**
     * Turning back is always allowed. Taking wolf form needs night in a dimension without fixed
     * time, and the message differs when the moon phase is 0.
     */
    private static void moonShift(ServerPlayer player, State state) {
        if (state.wolf) {
            shift(player, state, false, ArcanaText.tr("arcana.race_ability.moon_shift.return"));
            return;
        }
        ServerLevel level = player.serverLevel();
        if (level.dimensionType().hasFixedTime() || !level.isNight()) {
            notice(player, ArcanaText.tr("arcana.race_ability.moon_shift.needs_night"), 0xC8C8C8);
            return;
        }
        shift(player, state, true, ArcanaText.tr(level.getMoonPhase() == 0
                ? "arcana.race_ability.moon_shift.full_moon"
                : "arcana.race_ability.moon_shift.moon"));
    }

    /**
     * A null message makes the change silent; tick() uses this when the race no longer matches the
     * form.
     */
    private static void shift(ServerPlayer player, State state, boolean wolf,
            @Nullable Component message) {
        state.wolf = wolf;
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position();
        // Howl pitch is random between 0.72 and 0.84.
        if (wolf) sound(level, at, SoundEvents.WOLF_HOWL, 1.4f, 0.72f + level.random.nextFloat() * 0.12f);
        else sound(level, at, SoundEvents.WOLF_SHAKE, 0.9f, 0.75f);
        // Entering the form sends more dust and poof particles (34 and 9) than leaving it (18 and
        // 5).
        level.sendParticles(new DustParticleOptions(new Vector3f(0.45f, 0.38f, 0.31f), 1.3f),
                at.x, at.y + 1, at.z, wolf ? 34 : 18, 0.45, 0.7, 0.45, 0.02);
        level.sendParticles(ParticleTypes.POOF, at.x, at.y + 1, at.z, wolf ? 9 : 5,
                0.35, 0.6, 0.35, 0.02);
        // RacePassives.apply and RacePackets.sync run after state.wolf has been updated.
        RacePassives.apply(player);
        RacePackets.sync(player);
        if (message != null) notice(player, message, wolf ? 0xE8B04A : 0xC8C8C8);
    }

    /** Share of the flat attack damage that does not come from the held weapon. */
    private static float claws(ServerPlayer player) {
        // flat is the base plus every ADD_VALUE modifier now on the attribute, the held weapon's
        // included, and weapon sums only the main-hand item's ADD_VALUE attack modifiers. For base
        // 1 and a +6 weapon, flat is 7 and the result is (7-6)/7 ≈ 0.14, so a wolf's weapon hit
        // keeps only the unarmed share.
        AttributeInstance attribute = player.getAttribute(Attributes.ATTACK_DAMAGE);
        // Without the attribute, hits are left unscaled.
        if (attribute == null) return 1;
        double flat = attribute.getBaseValue();
        for (AttributeModifier modifier : attribute.getModifiers()) {
            if (modifier.operation() == AttributeModifier.Operation.ADD_VALUE) flat += modifier.amount();
        }
        double[] weapon = {0};
        player.getMainHandItem().forEachModifier(EquipmentSlot.MAINHAND, (attr, modifier) -> {
            if (attr.is(Attributes.ATTACK_DAMAGE)
                    && modifier.operation() == AttributeModifier.Operation.ADD_VALUE) {
                weapon[0] += modifier.amount();
            }
        });
        // An empty or non-damage hand, or a non-positive total, gives 1 and also avoids dividing
        // by zero.
        if (weapon[0] <= 0 || flat <= 0) return 1;
        return (float) Mth.clamp((flat - weapon[0]) / flat, 0, 1);
    }

    /**
     * The wolf form ends on its own in a fixed-time dimension or at day. The wolf buff below runs
     * every 40 ticks whether or not the player is in wolf form.
     */
    private static void werewolf(ServerPlayer p, State s) {
        ServerLevel level = p.serverLevel();
        if (s.wolf) {
            if (level.dimensionType().hasFixedTime()) {
                shift(p, s, false, ArcanaText.tr("arcana.race_ability.moon_shift.moon_gone"));
            } else if (!level.isNight()) {
                shift(p, s, false, ArcanaText.tr("arcana.race_ability.moon_shift.dawn"));
            } else {
                int interval = level.getMoonPhase() == 0 ? FULL_MOON_MEND_EVERY : WOLF_MEND_EVERY;
                // Uses the player's own tickCount, so the heal rhythm differs between players.
                if (p.tickCount % interval == 0 && p.getHealth() < p.getMaxHealth()) p.heal(1);
            }
        }

        // Effects last 60 ticks and are reapplied every 40, so nearby tamed wolves keep them
        // without a gap.
        if (p.tickCount % WOLF_MEND_EVERY != 0) return;
        // Nearby wolves tamed by this Werewolf get Strength and Resistance.
        for (Wolf wolf : level.getEntitiesOfClass(Wolf.class, p.getBoundingBox().inflate(16),
                w -> w.isAlive() && w.isTame() && p.getUUID().equals(w.getOwnerUUID()))) {
            // Marked ambient, with particles visible.
            wolf.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 60, 0,
                    true, true));
            wolf.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 0,
                    true, true));
        }
    }

    /**
     * Dead victims and creative or spectator players are skipped.
     */
    private static void bleed(ServerPlayer attacker, LivingEntity victim) {
        if (!victim.isAlive() || (victim instanceof Player p
                && (p.isCreative() || p.isSpectator()))) {
            return;
        }
        // The length depends on the attacker's level moon phase at the time of the hit.
        long until = now(attacker) + (attacker.level().getMoonPhase() == 0
                ? FULL_MOON_BLEED_TICKS : BLEED_TICKS);
        Bleed current = BLEEDS.get(victim.getUUID());
        // A shorter new bleed never cuts an existing longer one; a longer one replaces it together
        // with its attacker.
        if (current == null || current.until < until) {
            BLEEDS.put(victim.getUUID(), new Bleed(victim, attacker.getUUID(), until));
        }
    }

    /**
     * Runs each server tick. Entries are dropped when the victim is gone or dead, time is up, or
     * the attacker is offline or in another level.
     */
    private static void bleeding(MinecraftServer server) {
        long now = server.getTickCount();
        var it = BLEEDS.values().iterator();
        while (it.hasNext()) {
            Bleed b = it.next();
            LivingEntity victim = b.victim;
            ServerPlayer attacker = server.getPlayerList().getPlayer(b.attacker);
            if (victim.isRemoved() || !victim.isAlive() || now >= b.until || attacker == null
                    || attacker.level() != victim.level()) {
                it.remove();
                continue;
            }
            // Bleeding deals its damage once a second.
            if ((b.until - now) % 20 != 0 || !(victim.level() instanceof ServerLevel level)) {
                continue;
            }
            // The attacker is recorded as the damage source's entity, so the damage is credited to
            // them.
            Holder.Reference<DamageType> type = level.registryAccess()
                    .registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(BLEEDING);
            victim.hurt(new DamageSource(type, attacker), BLEED_DAMAGE);
            level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST,
                            Blocks.NETHER_WART_BLOCK.defaultBlockState()), victim.getX(),
                    victim.getY() + victim.getBbHeight() * 0.6, victim.getZ(), 5,
                    victim.getBbWidth() * 0.3, victim.getBbHeight() * 0.2,
                    victim.getBbWidth() * 0.3, 0.0);
        }
    }

    public static int lives(ServerPlayer player) {
        // Lives are never stored directly; they are always LIVES minus the lost counter.
        return LIVES - RaceData.get(player.server).progress(player.getUUID(), LIVES_LOST);
    }

    /**
     * Runs every 100 ticks. day is the overworld day time divided by 24000 and capped at
     * Integer.MAX_VALUE. One lost life returns per day passed: with last 3, day 5 and 4 lost, 2
     * come back and 2 stay lost.
     */
    private static void nekomata(ServerPlayer player) {
        if (player.tickCount % 100 != 0) return;
        RaceData data = RaceData.get(player.server);
        int day = (int) Math.min(Integer.MAX_VALUE, player.server.overworld().getDayTime() / 24000);
        int last = data.progress(player.getUUID(), LIVES_DAY);
        int lost = data.progress(player.getUUID(), LIVES_LOST);
        if (day > last && lost > 0) {
            int given = Math.min(lost, day - last);
            data.progress(player.getUUID(), LIVES_LOST, lost - given);
            notice(player, ArcanaText.tr("arcana.race_ability.nine_lives.returned",
                    ArcanaText.num(lives(player)), ArcanaText.num((long) LIVES)), 0x8FD8FF);
        }
        // The day is stored whenever it changes, even backwards, so a later advance is counted
        // from the new value and a backward change returns nothing.
        if (day != last) data.progress(player.getUUID(), LIVES_DAY, day);
    }

    /**
     * Turns a Nekomata's death into a lost life by cancelling the event; damage tagged as
     * bypassing invulnerability is never intercepted. With 8 lost, lives() is 1, the count becomes
     * 9 and the "last" notice shows; the next death finds 0 lives and goes ahead.
     */
    public static void death(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        Guard.run(FEATURE, player, () -> {
            if (!RaceTraits.race(player).equals("nekomata") || lives(player) <= 0) return;
            RaceData data = RaceData.get(player.server);
            data.progress(player.getUUID(), LIVES_LOST,
                    data.progress(player.getUUID(), LIVES_LOST) + 1);
            event.setCanceled(true);
            player.setHealth(LIFE_HEALTH);
            // Effects are not ambient and show no particles but keep their icon.
            player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, LIFE_GRACE, 0,
                    false, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, LIFE_GRACE, 1,
                    false, false, true));
            ServerLevel level = player.serverLevel();
            Vec3 at = player.position();
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, at.x, at.y + 1, at.z,
                    26, 0.5, 0.8, 0.5, 0.04);
            level.sendParticles(ParticleTypes.SOUL, at.x, at.y + 0.8, at.z, 6, 0.4, 0.5, 0.4, 0.02);
            sound(level, at, SoundEvents.CAT_HISS, 1.0f, 1.1f);
            sound(level, at, SoundEvents.SOUL_ESCAPE.value(), 1.2f, 0.9f);
            int left = lives(player);
            notice(player, left == 0
                            ? ArcanaText.tr("arcana.race_ability.nine_lives.last")
                            : ArcanaText.tr("arcana.race_ability.nine_lives.left", ArcanaText.num(left)),
                    0x8FD8FF);
        });
    }

    /** Marks a sprinting Nekomata jump for the pounce bonus. */
    @SubscribeEvent
    public static void jump(LivingEvent.LivingJumpEvent event) {
        // Records the tick of a sprinting Nekomata's jump; incoming() reads it and clears it after
        // one pounce.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.isSprinting() && RaceTraits.race(player).equals("nekomata")) {
            state(player).pounceAt = now(player);
        }
    }

    /** Nekomata steps and landings raise no vibrations. */
    @SubscribeEvent
    public static void vibration(VanillaGameEvent event) {
        // Only footstep and ground-hit game events caused by a Nekomata server player are
        // cancelled.
        if (!(event.getCause() instanceof ServerPlayer player)) return;
        var ev = event.getVanillaEvent();
        if ((ev.equals(GameEvent.STEP) || ev.equals(GameEvent.HIT_GROUND))
                && RaceTraits.race(player).equals("nekomata")) {
            event.setCanceled(true);
        }
    }

    private static void titan(ServerPlayer p, State s) {
        long now = now(p);
        boolean sneak = p.isShiftKeyDown();

        // Pressing sneak mid-air with enough drop below starts a slam; not in water,
        // while gliding or while flying.
        if (sneak && !s.sneaking && !s.slamming && now >= s.slamReady && !p.onGround()
                && !p.isInWater() && !p.isFallFlying() && !p.getAbilities().flying
                && !p.isPassenger() && height(p) >= SLAM_HEIGHT) {
            s.slamming = true;
            s.slamFrom = p.getY();
            // Horizontal speed is cut to a quarter and vertical speed is set to -1.9, whatever it
            // was before.
            p.setDeltaMovement(p.getDeltaMovement().multiply(0.25, 0, 0.25).add(0, -1.9, 0));
            // Marks the motion to be sent to the client.
            p.hurtMarked = true;
            sound(p.serverLevel(), p.position(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 0.5f);
        }
        // Stored after the test, so the next tick compares against this tick's sneak state.
        s.sneaking = sneak;

        // Water, flight or gliding cancels the slam with no impact.
        if (s.slamming && (p.isInWater() || p.getAbilities().flying || p.isFallFlying())) {
            s.slamming = false;
        } else if (s.slamming && p.onGround()) {
            // fall() may have run slam() first; slam() clears slamming, so the impact happens
            // once.
            slam(p, s);
        }

        // Only horizontal movement under 0.01 since the last tick counts; vertical change is
        // ignored, but being airborne breaks stillness.
        boolean still = p.onGround() && Math.abs(p.getX() - s.x) < 0.01
                && Math.abs(p.getZ() - s.z) < 0.01;
        s.x = p.getX();
        s.z = p.getZ();
        // Any movement resets the count to 0, which drops stoneskin at once. Standing still for 60
        // ticks (3 seconds) hardens it.
        s.still = still ? s.still + 1 : 0;
        boolean stone = s.still >= STONESKIN_AFTER;
        // Sound, particles and the notice appear only when stoneskin changes.
        if (stone != s.stoneskin) {
            s.stoneskin = stone;
            ServerLevel level = p.serverLevel();
            Vec3 at = p.position();
            BlockParticleOption stoneDust = new BlockParticleOption(ParticleTypes.BLOCK,
                    Blocks.STONE.defaultBlockState());
            if (stone) {
                sound(level, at, SoundEvents.STONE_PLACE, 1.0f, 0.55f);
                level.sendParticles(stoneDust, at.x, at.y + 1, at.z, 18,
                        0.4, 0.7, 0.4, 0.05);
                notice(p, ArcanaText.tr("arcana.race_ability.stoneskin.harden"), 0xB8B0A4);
            } else {
                sound(level, at, SoundEvents.STONE_BREAK, 0.8f, 0.7f);
                level.sendParticles(stoneDust, at.x, at.y + 1, at.z, 12,
                        0.45, 0.7, 0.45, 0.12);
            }
        }
    }

    /**
     * Scans the player's block and up to eight below for the first block with a non-empty
     * collision shape, treating its top as one block above its position. At Y 70.0 with stone at
     * 66, the gap is 70 - 67 = 3, enough for a slam. Returns 8 when nothing is found.
     */
    private static double height(ServerPlayer player) {
        Level level = player.level();
        BlockPos.MutableBlockPos pos = player.blockPosition().mutable();
        for (int i = 0; i <= 8; i++) {
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                return player.getY() - (pos.getY() + 1);
            }
            pos.move(0, -1, 0);
        }
        return 8;
    }

    /**
     * Clearing slamming first keeps fall() and titan() from running this twice. slamLanded opens
     * the window in which a later fall takes no damage.
     */
    private static void slam(ServerPlayer player, State state) {
        state.slamming = false;
        state.slamLanded = now(player);
        state.slamReady = now(player) + SLAM_COOLDOWN;
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position();
        double fell = Math.max(0, state.slamFrom - player.getY());
        // Base damage is 5 plus 0.8 per block fallen, capped at 16: a 10-block drop gives 13 and a
        // 15-block drop is capped at 16.
        float damage = (float) Math.min(16, 5 + fell * 0.8);
        for (LivingEntity target : ArtsTargets.enemies(player, at, SLAM_RADIUS, 24)) {
            if (ProtectionShields.shelters(target, at, player)) continue;
            double dist = Math.sqrt(target.distanceToSqr(at));
            // Falloff is 1 at the centre and 0 at the radius. A target 2.25 blocks away gets
            // falloff 0.5, so 0.75 of the damage, a horizontal push of 0.85 and an upward push of
            // 0.475.
            double falloff = 1 - Mth.clamp(dist / SLAM_RADIUS, 0, 1);
            SpellDamage.power(target, () -> target.hurt(player.damageSources().playerAttack(player),
                    damage * (float) (0.5 + 0.5 * falloff)));
            Vec3 blast = new Vec3(target.getX() - at.x, 0, target.getZ() - at.z);
            // A target almost exactly at the centre gets no horizontal push, because normalizing a
            // near-zero vector is not possible.
            blast = blast.lengthSqr() < 1.0e-4 ? Vec3.ZERO
                    : blast.normalize().scale(0.4 + 0.9 * falloff);
            target.push(blast.x, 0.3 + 0.35 * falloff, blast.z);
            target.hurtMarked = true;
        }

        // Dust uses the block under the player; air gives none.
        BlockState ground = level.getBlockState(player.getOnPos());
        if (!ground.isAir()) {
            BlockParticleOption dust = new BlockParticleOption(ParticleTypes.BLOCK, ground);
            RandomSource random = level.random;
            for (int i = 0; i < 46; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double distance = 0.4 + random.nextDouble() * 1.4;
                double spread = 0.25 + random.nextDouble() * 0.45;
                // With a count of 0, the offsets give each particle's direction and the last
                // argument its speed, so the dust sprays outward from the ring.
                level.sendParticles(dust, at.x + Math.cos(angle) * distance, at.y + 0.1,
                        at.z + Math.sin(angle) * distance, 0, Math.cos(angle),
                        0.25 + random.nextDouble() * 0.6, Math.sin(angle), spread);
            }
        }
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.3, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, at.x, at.y + 0.2, at.z,
                6, 1.2, 0.1, 1.2, 0.01);
        sound(level, at, SoundEvents.ANVIL_LAND, 0.8f, 0.45f);
        sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 0.55f, 0.7f);
    }

    /**
     * Keeps only the last four landings, each as fall distance, damage multiplier, slamming flag
     * and tick; debug() joins them.
     */
    private static final java.util.ArrayDeque<String> LANDINGS = new java.util.ArrayDeque<>();

    /** Records recent landings for debugging; slams take no fall damage. */
    @SubscribeEvent
    public static void fall(LivingFallEvent event) {
        // Logs every server player's landing before checking for a State.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
            State state = STATES.get(player.getUUID());
        LANDINGS.addLast(String.format(java.util.Locale.ROOT, "%.1f/%.1f/%s/%d",
                event.getDistance(), event.getDamageMultiplier(),
                state != null && state.slamming, now(player)));
        while (LANDINGS.size() > 4) LANDINGS.removeFirst();
        if (state == null) return;
        if (state.slamming) {
            // A multiplier of 0 removes the fall damage. The slam runs here because this event can
            // fire before titan() sees the player on the ground.
            event.setDamageMultiplier(0);
            Guard.run(FEATURE, player, () -> slam(player, state));
        } else if (now(player) - state.slamLanded <= 20) {
            // A fall right after a slam has landed takes no damage either.
            event.setDamageMultiplier(0);
        }
    }

    /**
     * Needs water or rain, checked before the cooldown, so a dry player is told that and not the
     * wait time.
     */
    private static void surge(ServerPlayer player, State state) {
        long now = now(player);
        if (!player.isInWater() && !RaceTraits.inRain(player)) {
            notice(player, ArcanaText.tr("arcana.race_ability.tidal_surge.needs_water"), 0xC8C8C8);
            return;
        }
        if (now < state.surgeReady) {
            notice(player, ArcanaText.tr("arcana.race_ability.tidal_surge.gathering", seconds(state.surgeReady - now)), 0x7FC8E8);
            return;
        }
        // The cooldown starts only once the surge actually fires.
        state.surgeReady = now + SURGE_COOLDOWN;

        Vec3 look = player.getLookAngle();
        double strength = 2.2;
        // The push follows the look direction at 2.2 and adds 0.5 upward from the ground.
        player.push(look.x * strength, look.y * strength + (player.onGround() ? 0.5 : 0),
                look.z * strength);
        player.hurtMarked = true;
        // Riptide-style spin attack without a trident.
        player.startAutoSpinAttack(20, 6, ItemStack.EMPTY);

        ServerLevel level = player.serverLevel();
        Vec3 at = player.position();
        sound(level, at, SoundEvents.TRIDENT_RIPTIDE_3.value(), 1.0f, 1.0f);
        level.sendParticles(ParticleTypes.SPLASH, at.x, at.y + 0.6, at.z, 30, 0.5, 0.4, 0.5, 0.2);
        level.sendParticles(ParticleTypes.BUBBLE_POP, at.x, at.y + 0.8, at.z, 12, 0.4, 0.5, 0.4, 0.05);
    }

    /**
     * A dash along the horizontal look direction at speed 1.35.
     */
    private static void scurry(ServerPlayer player, State state) {
        long now = now(player);
        if (now < state.scurryReady) {
            notice(player, ArcanaText.tr("arcana.race_ability.scurry.cooldown",
                    seconds(state.scurryReady - now)), 0xE8D8B0);
            return;
        }
        state.scurryReady = now + SCURRY_COOLDOWN;
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves almost no horizontal part, so the body yaw gives the
        // direction.
        if (flat.lengthSqr() < 1.0e-4) flat = Vec3.directionFromRotation(0, player.getYRot());
        flat = flat.normalize().scale(1.35);
        // The current velocity is replaced, not added to. On the ground the hop is 0.28; in the
        // air, vertical speed becomes at least 0.1, so the dash never pulls downward.
        player.setDeltaMovement(flat.x, player.onGround() ? 0.28 : Math.max(player.getDeltaMovement().y, 0.1),
                flat.z);
        player.hurtMarked = true;
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position();
        level.sendParticles(ParticleTypes.POOF, at.x, at.y + 0.2, at.z, 6, 0.2, 0.05, 0.2, 0.02);
        sound(level, at, SoundEvents.RABBIT_JUMP, 0.9f, 1.5f);
    }

    /**
     * Shared by the fairy, fae monarch and pixie trickster races. Water and riding count as
     * grounded here, which also ends the flutter.
     */
    private static void fae(ServerPlayer player, State state, String race) {
        boolean grounded = player.onGround() || player.isInWater() || player.isPassenger();
        if (grounded) state.flutterFrom = -1;
        state.aloft = grounded ? 0 : state.aloft + 1;

        if (race.equals("fairy")) {
            // Only free flight counts: more than 20 airborne ticks, without elytra or creative
            // flight.
            boolean ordinaryFlight = !grounded && !player.isFallFlying() && !player.getAbilities().flying
                    && state.aloft > 20;
            if (state.tracked && ordinaryFlight) {
                double dx = player.getX() - state.lastX;
                double dy = player.getY() - state.lastY;
                double dz = player.getZ() - state.lastZ;
                // Distance is horizontal movement plus any rise; falling adds nothing.
                double distance = Math.sqrt(dx * dx + dz * dz) + Math.max(0, dy);
                // Moves of 3 blocks or more in one tick are not counted.
                if (distance < 3) {
                    state.flown += distance;
                    // Whole blocks are reported and the fraction carried. With flown 0.7 and a
                    // 0.6-block move, it reaches 1.3, 1 is reported and 0.3 kept.
                    int whole = (int) state.flown;
                    if (whole >= 1) {
                        state.flown -= whole;
                        RaceEvolutions.feat(player, "fairy.flown", whole);
                    }
                }
            }
            // Updated every tick, counted or not, so the next distance is measured from here.
            state.lastX = player.getX();
            state.lastY = player.getY();
            state.lastZ = player.getZ();
            state.tracked = true;
        }

        if (player.tickCount % 5 == 0) {
            ServerLevel level = player.serverLevel();
            BlockPos head = BlockPos.containing(player.getEyePosition());
            // Every 5 ticks: sky light at the eyes minus sky darkening below 10 lights a wisp. At
            // full sky light 15 with darkening 6 the result is 9, so a wisp appears; under a roof
            // the sky light is low as well.
            boolean dusk = level.getBrightness(LightLayer.SKY, head) - level.getSkyDarken() < 10;
            if (dusk) LightSpell.wisp(player);
            else LightSpell.quench(player);
        }
    }

    private static void fairyRing(ServerPlayer player, State state) {
        long now = now(player);
        if (now < state.ringReady) {
            notice(player, ArcanaText.tr("arcana.race_ability.fairy_ring.cooldown",
                    seconds(state.ringReady - now)), 0xF6C8FF);
            return;
        }
        // The cooldown starts when the ring is created.
        state.ringReady = now + RING_COOLDOWN;
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position();
        Ring ring = new Ring(UUID.randomUUID(), player.getUUID(), level.dimension(), at, now,
                now + RING_TICKS, MagicServer.INSTANCE.profile(player).soulColor);
        RINGS.put(ring.id(), ring);
        // Sent with the full duration and false; rings() sends a zero-length update with true only
        // when a ring ends early.
        RacePackets.ring(level, ring.id(), at, (float) RING_RADIUS, RING_TICKS, ring.color(), false);
        sound(level, at, SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f, 1.3f);
        sound(level, at, SoundEvents.ALLAY_AMBIENT_WITH_ITEM, 0.9f, 1.15f);
        notice(player, ArcanaText.tr("arcana.race_ability.fairy_ring.rises"), 0xF6C8FF);
    }

    /**
     * Runs each server tick. A ring ends when its level is missing, its time is up, or its owner
     * is offline, dead or in another level. A natural end sends nothing, since clients already
     * have the duration.
     */
    private static void rings(MinecraftServer server) {
        long now = server.getTickCount();
        var it = RINGS.values().iterator();
        while (it.hasNext()) {
            Ring ring = it.next();
            ServerLevel level = server.getLevel(ring.dimension());
            ServerPlayer owner = server.getPlayerList().getPlayer(ring.owner());
            if (level == null || now >= ring.until() || owner == null || !owner.isAlive()
                    || owner.level() != level) {
                if (level != null && now < ring.until()) {
                    RacePackets.ring(level, ring.id(), ring.center(), (float) RING_RADIUS, 0,
                            ring.color(), true);
                }
                it.remove();
                continue;
            }
            // Pulses 10 ticks after creation and every 20 ticks after that.
            if ((now - ring.from()) % 20 != 10) continue;
            for (LivingEntity ally : ArtsTargets.allies(owner, ring.center(), RING_RADIUS, true, 16)) {
                // Allies at full health get no heal and no particles.
                if (ally.getHealth() >= ally.getMaxHealth()) continue;
                ally.heal(RING_HEAL);
                // Small bodies get a dust cloud scaled to their size.
                double scale = ally.getScale();
                // Below scale 0.6, dust size and spread shrink with the body; at scale 0.5 the
                // dust size is 0.6.
                if (scale < 0.6) {
                    level.sendParticles(new DustParticleOptions(
                                    new Vector3f(0.55f, 1.0f, 0.72f), (float) (1.2 * scale)),
                            ally.getX(), ally.getY() + ally.getBbHeight() * 0.6, ally.getZ(),
                            4, 0.25 * scale, 0.3 * scale, 0.25 * scale, 0.01 * scale);
                } else {
                    level.sendParticles(ParticleTypes.GLOW, ally.getX(),
                            ally.getY() + ally.getBbHeight() * 0.6, ally.getZ(), 3,
                            0.25, 0.3, 0.25, 0.01);
                }
            }
            for (LivingEntity enemy : ArtsTargets.enemies(owner, ring.center(), RING_RADIUS, 32)) {
                // Bosses are not slowed.
                if (!ArtsTargets.boss(enemy)) {
                    // Slowness at amplifier 2 for 30 ticks, reapplied every 20, so it stays on
                    // while an enemy remains in the ring; the owner is the source.
                    enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 2), owner);
                }
            }
        }
    }

    /**
     * The cooldown is checked first and starts at activation.
     */
    private static void phase(ServerPlayer player, State state) {
        long now = now(player);
        if (now < state.phaseReady) {
            notice(player, ArcanaText.tr("arcana.race_ability.phase.cooldown",
                    seconds(state.phaseReady - now)), 0xB8C8E8);
            return;
        }
        state.phaseUntil = now + PHASE_TICKS;
        state.phaseReady = now + PHASE_COOLDOWN;
        state.phased = true;
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position();
        sound(level, at, SoundEvents.PHANTOM_SWOOP, 0.9f, 1.4f);
        level.sendParticles(ParticleTypes.SOUL, at.x, at.y + 1, at.z, 10, 0.35, 0.6, 0.35, 0.02);
        // Only mobs within 24 blocks whose current target is this player are released; nothing
        // here stops them from targeting again.
        for (Mob mob : level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(24),
                m -> m.getTarget() == player)) {
            mob.setTarget(null);
        }
        RacePackets.sync(player);
    }

    private static void wraith(ServerPlayer player, State state) {
            // Flaps reset on ground or in water, giving a fresh set of FLAPS for the next glide.
            if (player.onGround() || player.isInWater()) state.flaps = 0;
        // Clears the flag and syncs once when the phase ends.
        if (state.phased && now(player) >= state.phaseUntil) {
            state.phased = false;
            RacePackets.sync(player);
        }
    }

    /**
     * Charms live, non-boss mobs within a 12-block sphere that SummonAction.friendly does not
     * report as friendly to the player.
     */
    private static void song(ServerPlayer p, State s) {
        long now = now(p);
        if (now < s.songReady) {
            notice(p, ArcanaText.tr("arcana.race_ability.song.cooldown",
                    seconds(s.songReady - now)), 0x9FE8E0);
            return;
        }
        s.songReady = now + SONG_COOLDOWN;
        ServerLevel level = p.serverLevel();
        Vec3 at = p.position();
        // Counts the charmed mobs for the plural notice; zero gives the "unheard" message.
        int held = 0;
        for (Mob mob : level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(SONG_RADIUS),
                m -> m.isAlive() && !ArtsTargets.boss(m)
                        && m.distanceToSqr(p) <= SONG_RADIUS * SONG_RADIUS
                        && !SummonAction.friendly(p, m))) {
            // Each charm lasts SONG_TICKS from the cast; charms() keeps it in force every tick.
            CHARMS.put(mob.getUUID(), new Charm(mob, p.getUUID(), now + SONG_TICKS));
            mob.setTarget(null);
            mob.getNavigation().stop();
            held++;
        }
        sound(level, at, SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM, 1.2f, 0.7f);
        sound(level, at, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0f, 0.8f);
        RandomSource random = level.random;
        for (int i = 0; i < 18; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double distance = 0.6 + random.nextDouble() * 1.6;
            // With a count of 0 the x offset picks the note colour.
            level.sendParticles(ParticleTypes.NOTE, at.x + Math.cos(angle) * distance,
                    at.y + 0.4 + random.nextDouble() * 1.8, at.z + Math.sin(angle) * distance,
                    0, random.nextDouble(), 0, 0, 1);
        }
        notice(p, held == 0 ? ArcanaText.tr("arcana.race_ability.song.unheard")
                : ArcanaText.plural("arcana.race_ability.song.holds", held), 0x9FE8E0);
    }

    /**
     * Runs each server tick. A charm is dropped when the mob is gone or dead, time is up, or the
     * siren is offline, dead or in another level. A living mob gets a last note as it is released.
     */
    private static void charms(MinecraftServer server) {
        long now = server.getTickCount();
        var it = CHARMS.values().iterator();
        while (it.hasNext()) {
            Charm charm = it.next();
            Mob mob = charm.mob;
            ServerPlayer siren = server.getPlayerList().getPlayer(charm.siren);
            if (mob.isRemoved() || !mob.isAlive() || now >= charm.until || siren == null
                    || !siren.isAlive() || siren.level() != mob.level()) {
                if (mob.isAlive() && mob.level() instanceof ServerLevel level) {
                    level.sendParticles(ParticleTypes.NOTE, mob.getX(), mob.getEyeY() + 0.5,
                            mob.getZ(), 0, 0.1, 0, 0, 1);
                }
                it.remove();
                continue;
            }

            // Charmed mobs drop their target, look at the Siren and drift towards her.
            mob.setTarget(null);
            mob.getNavigation().stop();
            mob.getLookControl().setLookAt(siren, 30, 30);
            Vec3 to = siren.position().subtract(mob.position());
            double distance = to.length();
            if (distance > 2.2) {
                // Pull speed is 0.02 per block of distance, capped at 0.07: 3 blocks gives 0.06
                // and 10 blocks gives 0.07. Within 2.2 blocks there is no pull.
                Vec3 pull = to.scale(Math.min(0.07, distance * 0.02) / distance);
                Vec3 move = mob.getDeltaMovement();
                // Existing horizontal speed is damped to 0.6 each tick; vertical speed changes
                // only in water.
                mob.setDeltaMovement(move.x * 0.6 + pull.x,
                        mob.isInWater() ? move.y * 0.6 + pull.y : move.y,
                        move.z * 0.6 + pull.z);
            }
            // Adding the entity id staggers each mob's note every 14 ticks, and (id × 0.37) mod 1
            // gives each mob its own note colour.
            if ((now + mob.getId()) % 14 == 0 && mob.level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.NOTE, mob.getX(), mob.getEyeY() + 0.55,
                        mob.getZ(), 0, (mob.getId() * 0.37) % 1.0, 0, 0, 1);
            }
        }
    }

    @SubscribeEvent
    public static void charmed(LivingChangeTargetEvent event) {
        // Blocks any new non-null target while an entry exists, including the tick after expiry
        // until charms() removes it.
        if (event.getNewAboutToBeSetTarget() != null
                && CHARMS.containsKey(event.getEntity().getUUID())) {
            event.setCanceled(true);
        }
    }

    /** Scales melee hits for werewolf claws and the Nekomata pounce. */
    @SubscribeEvent
    public static void incoming(LivingIncomingDamageEvent event) {
        // Only direct melee by a server player counts, never self-hits or projectiles. Players
        // with no State are left alone.
        DamageSource source = event.getSource();
            if (!(source.getEntity() instanceof ServerPlayer attacker)
                || source.getDirectEntity() != attacker
                || !source.is(DamageTypes.PLAYER_ATTACK) || event.getEntity() == attacker) return;
        State state = STATES.get(attacker.getUUID());
            if (state == null) return;
        // RaceTraits.safely falls back to 1, leaving the hit unchanged, if the check fails.
        float factor = RaceTraits.safely(attacker, () -> {
            String race = RaceTraits.race(attacker);
            if (race.equals("werewolf") && state.wolf) return claws(attacker);
            if (race.equals("nekomata") && now(attacker) - state.pounceAt <= POUNCE_WINDOW
                    && !attacker.onGround()) {
                // Resetting pounceAt allows only one pounce per jump.
                state.pounceAt = -4611686018427387904L;
                LivingEntity victim = event.getEntity();
                if (attacker.level() instanceof ServerLevel level) {
                    level.sendParticles(ParticleTypes.CRIT, victim.getX(),
                            victim.getY() + victim.getBbHeight() * 0.6, victim.getZ(),
                            14, 0.3, 0.3, 0.3, 0.3);
                    sound(level, victim.position(), SoundEvents.PLAYER_ATTACK_CRIT, 1, 1.25f);
                }
                return POUNCE;
            }
            return 1f;
        }, 1f);
        // The amount is touched only when a bonus or reduction applies.
        if (factor != 1f) event.setAmount(event.getAmount() * factor);
    }

    @SubscribeEvent
    public static void struck(LivingDamageEvent.Post event) {
        // Hits fully absorbed to 0 trigger neither bleed nor retaliation.
        if (event.getNewDamage() <= 0) return;
        DamageSource source = event.getSource();
        LivingEntity victim = event.getEntity();
        if (source.getEntity() instanceof ServerPlayer attacker
                && source.getDirectEntity() == attacker
                && source.is(DamageTypes.PLAYER_ATTACK) && victim != attacker
                && wolf(attacker) && RaceTraits.race(attacker).equals("werewolf")) {
            // Bleeding needs direct melee from a werewolf in wolf form.
            Guard.run(FEATURE, attacker, () -> bleed(attacker, victim));
        }

        // Fire and lightning Archons and Primordials strike back at direct,
        // non-thorns attackers within six blocks.
        if (victim instanceof ServerPlayer targetPlayer
                && source.getEntity() instanceof LivingEntity attacker
                && source.getDirectEntity() == attacker
                && attacker != victim && !source.is(DamageTypes.THORNS)
                && attacker.distanceToSqr(victim) < 36.0) {
            // Only the direct attacker is hit back, so a projectile's shooter is spared. Thorns
            // damage is skipped, and since the shock itself uses a thorns source, two lightning
            // players cannot trade shocks forever.
            Guard.run(FEATURE, targetPlayer, () -> {
                RaceData.Character trait = RaceTraits.traits(targetPlayer);
                // Players whose race is neither Archon nor Primordial, or whose variant is not
                // listed, get no response.
                if (trait == null || !trait.is(RaceCatalog.ARCHON)
                        && !trait.is(RaceCatalog.PRIMORDIAL)) return;
                ServerLevel level = targetPlayer.serverLevel();
                switch (trait.variant()) {
                    case "fire" -> {
                        // Sets the attacker on fire for 4 seconds.
                        attacker.igniteForSeconds(4);
                        level.sendParticles(ParticleTypes.FLAME, attacker.getX(),
                                attacker.getY() + attacker.getBbHeight() * 0.5,
                                attacker.getZ(), 12, 0.3, 0.4, 0.3, 0.03);
                    }
                    case "lightning" -> {
                        // SHOCK damage plus a push of 0.5 away horizontally and 0.15 up; the push
                        // is skipped if both stand at the same spot.
                        SpellDamage.power(attacker, () -> attacker.hurt(
                                targetPlayer.damageSources().thorns(targetPlayer), SHOCK));
                        Vec3 outward = attacker.position().subtract(targetPlayer.position())
                                .multiply(1, 0, 1);
                        if (outward.lengthSqr() > 1.0e-4) {
                            outward = outward.normalize().scale(0.5);
                            attacker.push(outward.x, 0.15, outward.z);
                            attacker.hurtMarked = true;
                        }
                        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, attacker.getX(),
                                attacker.getY() + attacker.getBbHeight() * 0.5,
                                attacker.getZ(), 16, 0.3, 0.4, 0.3, 0.25);
                        sound(level, attacker.position(),
                                SoundEvents.LIGHTNING_BOLT_IMPACT, 0.35f, 1.6f);
                    }
                    default -> { }
                }
            });
        }
    }

    /** Wind Archons and Primordials turn aside about one in four projectiles. */
    @SubscribeEvent
    public static void projectile(ProjectileImpactEvent event) {
            // Only projectiles hitting a server player are considered.
            if (!(event.getRayTraceResult() instanceof EntityHitResult hit)
                || !(hit.getEntity() instanceof ServerPlayer player)) return;
            Projectile projectile = event.getProjectile();
            // Picks about one in four pairs from the projectile and player UUID hashes, so the
            // same projectile always gets the same answer against the same player.
            if (Math.floorMod(projectile.getUUID().hashCode() * 31 + player.getUUID().hashCode(),
                    4) != 0) return;
        RaceData.Character trait = RaceTraits.traits(player);
            if (trait == null || (!trait.is(RaceCatalog.ARCHON)
                    && !trait.is(RaceCatalog.PRIMORDIAL))
                || !trait.variant().equals("wind")) return;
            // Cancelling the impact stops the hit.
            event.setCanceled(true);
        var mark = projectile.getPersistentData();
        // Particles appear only the first time a projectile is turned, through a flag in its
        // persistent data.
        if (!mark.getBoolean("arcana_wind_turned")) {
            mark.putBoolean("arcana_wind_turned", true);
            player.serverLevel().sendParticles(ParticleTypes.SMALL_GUST, projectile.getX(),
                    projectile.getY(), projectile.getZ(), 2, 0.1, 0.1, 0.1, 0.0);
        }
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
            // Players with no race and no State are skipped, so no State is created for them.
            if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()) return;
            State s = STATES.get(player.getUUID());
            String race = RaceTraits.race(player);
            if (race.isEmpty() && s == null) return;
        Guard.run(FEATURE, player, () -> {
            State state = state(player);
            // A form left over from a previous race is removed quietly.
            if (state.wolf && !race.equals("werewolf")) shift(player, state, false, null);
            if (state.phased && !race.equals("wraith")) {
                    state.phased = false;
                RacePackets.sync(player);
            }
            if (state.stoneskin && !race.equals("titan")) state.stoneskin = false;
            // Standing on ground makes the wind leap available again.
            if (player.onGround()) state.leaps = 0;

                    switch (race) {
                case "werewolf" -> werewolf(player, state);
                case "nekomata" -> nekomata(player);
                case "titan" -> titan(player, state);
                case "wraith" -> wraith(player, state);
                        case "fairy", "fae_monarch", "pixie_trickster" ->
                        fae(player, state, race);
                default -> { }
            }
                    // Other races lose any wisp every 20 ticks.
                    if (!race.equals("fairy") && !race.equals("fae_monarch")
                            && !race.equals("pixie_trickster") && player.tickCount % 20 == 0) {
                        LightSpell.quench(player);
            }
        });
    }

    @SubscribeEvent
    public static void server(ServerTickEvent.Post event) {
            // Each map is processed only when it has entries.
            MinecraftServer server = event.getServer();
            Guard.run(FEATURE, () -> {
                    if (!BLEEDS.isEmpty()) bleeding(server);
                if (!CHARMS.isEmpty()) charms(server);
                if (!RINGS.isEmpty()) rings(server);
            });
    }

    /**
     * The lowest priority means this runs after handlers of higher priority for the same death.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void died(LivingDeathEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) forget(player);
    }

    @SubscribeEvent
    public static void left(PlayerEvent.PlayerLoggedOutEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) forget(player);
    }

    /**
     * Drops the State, this player's charms as siren and bleeds as attacker. Rings are not removed
     * here; rings() ends them once the owner is missing or dead.
     */
    private static void forget(ServerPlayer player) {
        STATES.remove(player.getUUID());
        LightSpell.quench(player);
        CHARMS.values().removeIf(c -> c.siren.equals(player.getUUID()));
        BLEEDS.values().removeIf(b -> b.attacker.equals(player.getUUID()));
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
            // The maps are static and outlive a server run in the same JVM, so they are emptied
            // when a server stops.
            STATES.clear();
            BLEEDS.clear();
            CHARMS.clear();
        RINGS.clear();
    }

    /**
     * Rounds up: 1 to 20 ticks show 1 second, 21 ticks show 2.
     */
    private static String seconds(long ticks) {
        return ArcanaText.num((long) Math.ceil(ticks / 20.0));
    }

    /** Ability state and cooldowns for debug output. */
    static Map<String, Object> debug(ServerPlayer player) {
            // Insertion order is kept for display. Times are remaining ticks, never below 0, and 0
            // without a State.
            java.util.LinkedHashMap<String, Object> out = new java.util.LinkedHashMap<>();
            State s = STATES.get(player.getUUID());
            long now = now(player);
            out.put("wolf", s != null && s.wolf);
            out.put("phasing", phasing(player));
            out.put("stoneskin", s != null && s.stoneskin);
            out.put("slamming", s != null && s.slamming);
        out.put("lives", lives(player));
            out.put("songReady", s == null ? 0 : Math.max(0, s.songReady - now));
            out.put("surgeReady", s == null ? 0 : Math.max(0, s.surgeReady - now));
            out.put("phaseReady", s == null ? 0 : Math.max(0, s.phaseReady - now));
            out.put("charmed", CHARMS.values().stream().filter(c -> c.siren.equals(player.getUUID())).count());
            // Total bleed entries on the server, not only those caused by this player.
            out.put("bleeding", BLEEDS.size());
            out.put("landings", String.join(" ", LANDINGS));
            out.put("fluttering", fluttering(player));
            out.put("ringReady", s == null ? 0 : Math.max(0, s.ringReady - now));
            out.put("rings", RINGS.size());
        return out;
    }
}
