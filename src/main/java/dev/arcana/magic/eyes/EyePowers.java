package dev.arcana.magic.eyes;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.disguise.Disguise;
import dev.arcana.magic.arts.god.UltraInstinct;
import dev.arcana.magic.beginner.BeginnerTargets;
import dev.arcana.magic.combat.CombatTag;
import dev.arcana.magic.data.MobExistence;
import dev.arcana.magic.lucifer.LuciferInvasion;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.scouter.ScouterPackets;
import dev.arcana.magic.scouter.ScouterService;
import dev.arcana.magic.server.ArcanaRules;
import dev.arcana.magic.server.EpOutput;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellDamage;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.shield.ShieldLayers;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** The powers of the demon eyes: each open eye ties to something in the world — draining,
 *  charming and infatuating, identifying, stepping, cutting along death lines and seeing far.
 *
 *  Every tick in here is guarded, so one failing eye does not stop the others. */
@EventBusSubscriber(modid = "arcana")
public final class EyePowers {

    private EyePowers() {}

    // ------------------------------------------------------------------------------------------
    // Lifecycle, fan-out, density.
    // ------------------------------------------------------------------------------------------

    /** An entity at this many times the bearer's EP or more is dense to them. */
    public static final int DENSE = 10;
    /** The All-Seeing Eye blurs players at this many times the bearer's EP or more. */
    public static final int SEER_DENSE = 50;
    public static final double DRAIN_RANGE = 48.0;
    public static final double CHARM_RANGE = 32.0;
    public static final double CHARM_BURST = 12.0;
    public static final double IDENTIFY_RANGE = 48.0;
    public static final double STEP_RANGE = 260.0;
    public static final double TRACE_RANGE = 256.0;
    public static final int THRALL_TICKS = 12000;
    public static final int THRALLS = 16;
    public static final int INFATUATION = 160;
    public static final int READ_TICKS = 1200;
    public static final int STEPS = 3;
    public static final int STEP_COST = 20;
    public static final int LEAP_COST = 30;
    public static final double MANA_COST = 0.6;
    public static final double MANA_REGEN = 2.0;
    public static final double MANA_DAMAGE = 1.25;

    private static final String STEM = "Demon Eyes";

    private record Charm(UUID charmer, long until, ResourceKey<Level> level, long since) {}

    private record Infatuation(UUID charmer, long until) {}

    /** Charmed mobs, keyed by entity uuid, bound to a charmer and a level. */
    private static final Map<UUID, Charm> CHARMS = new HashMap<>();
    private static final Map<UUID, Infatuation> INFATUATED = new HashMap<>();
    private static final Map<UUID, Set<UUID>> SPURNED = new HashMap<>();
    private static final Map<UUID, Map<UUID, Long>> READS = new HashMap<>();
    private static final Map<UUID, Long> LEAPT_AT = new HashMap<>();
    private static int strikes;
    private static int drains;
    private static int charmed;
    private static int steps;
    private static int absorbed;

    /** Fans an opened eye out to every power that answers it. */
    static void opened(ServerPlayer p, EyeState s, int side, Eyes.Kind kind) {
        EyeHooks.get(kind.id()).opened(p);
        HeavenEyes.opened(p, kind);
        DemonEyeExpansion.opened(p, kind);
        NewEyePowers.opened(p, kind);
        switch (kind.id()) {
            case "foresight" -> UltraInstinct.foresight(p, true);
            case "all_seeing" -> seer(p);
            case "laplace" -> EyeTraces.send(p);
            case "transparency" -> veil(p);
            case "affection" -> {
                SPURNED.remove(p.getUUID());
                burst(p); // opening enthralls everything charmable nearby at once
            }
            default -> {}
        }
    }

    /** Closing turns everything off that was turned on for the bearer alone. */
    static void closed(ServerPlayer p, EyeState s, int side, Eyes.Kind kind) {
        EyeHooks.get(kind.id()).closed(p);
        HeavenEyes.closed(p, kind);
        DemonEyeExpansion.closed(p, kind);
        NewEyePowers.closed(p, kind);
        if (kind.id().equals("foresight")) UltraInstinct.foresight(p, false);
        if (kind.id().equals("affection")) SPURNED.remove(p.getUUID());
    }

    static void tick(ServerPlayer p, EyeState s, int side, Eyes.Kind kind, long age) {
        EyeHooks.get(kind.id()).tick(p, age);
        HeavenEyes.tick(p, kind, age);
        DemonEyeExpansion.tick(p, kind, age);
        switch (kind.id()) {
            case "foresight" -> {
                UltraInstinct.foresightTick(p);
                if (age % 4 == 0) EyeForesight.send(p);
            }
            case "all_seeing" -> {
                if (age % 20 == 0) seer(p);
            }
            case "laplace" -> {
                if (age % 40 == 0) EyeTraces.send(p);
            }
            case "transparency" -> {
                if (age % 20 == 0) veil(p);
            }
            case "affection" -> {
                if (age % 5 == 0) gaze(p, s, side);
            }
            default -> {}
        }
    }

    static void passive(ServerPlayer p, EyeState s) {
        HeavenEyes.passive(p, s);
        DemonEyeExpansion.passive(p);
        if (p.tickCount % 20 == 3
            && s.seeing("magic_power")
            && p.isAlive()) Guard.run(STEM + " (Eye of Magic Power)", p, () -> readings(p));
    }

    /** Server tick: charms are kept up or released, expired infatuations and read marks fall away. */
    static void tick(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        if (now % 10 == 0 && !CHARMS.isEmpty()) Guard.run(STEM + " (Eye of Affection)", () -> charms(server, now));
        if (now % 20 == 0) {
            INFATUATED.values().removeIf(i -> i.until() < now);
            for (Map<UUID, Long> p : READS.values()) p.values().removeIf(u -> u < now);
            READS.values().removeIf(Map::isEmpty);
        }
        Guard.run(STEM + " (Laplace's Eye)", () -> EyeTraces.tick(server, now));
    }

    /** Disconnect: everything tied to the player goes out with them. */
    static void forget(UUID player) {
        DemonEyeExpansion.forget(player);
        NewEyePowers.forget(player);
        HeavenEyes.clearDominion(player);
        HeavenEyes.clearAegis(player);
        READ_AT.remove(player);
        READS.remove(player);
        LEAPT_AT.remove(player);
        SPURNED.remove(player);
        CHARMS.values().removeIf(c -> c.charmer.equals(player));
        INFATUATED.values().removeIf(i -> i.charmer.equals(player));
    }

    static void clear() {
        DemonEyeExpansion.clear();
        NewEyePowers.clear();
        HeavenEyes.clear();
        CHARMS.clear();
        INFATUATED.clear();
        SPURNED.clear();
        READS.clear();
        READ_AT.clear();
        LEAPT_AT.clear();
        EyeTraces.clear();
        absorbed = steps = charmed = drains = strikes = 0;
    }

    /** The EP an eye reads for a player — their shown EP, never below 1. */
    static int existence(ServerPlayer p) {
        // The floor of 1 keeps density checks meaningful for a bearer with zero shown EP. Without
        // it, every entity, including those with 0 EP, would count as dense to them.
        return Math.max(1, EpOutput.shown(p));
    }

    /** The EP an eye reads for anything at all. Players read their shown EP, other living
     *  entities their mob EP, anything else 0. */
    static int existence(Entity e) {
        if (e instanceof ServerPlayer p) return existence(p);
        // Non-living entities read 0, so they are dense only when the threshold is 0, and the
        // threshold is never 0 because bearer EP is at least 1.
        if (e instanceof LivingEntity l) return MobExistence.INSTANCE.ep(l);
        return 0;
    }

    /** Is this entity dense against this bearer — {@code ratio}× their own existence or more? */
    static boolean dense(ServerPlayer bearer, Entity e, int ratio) {
        // The product is widened to long so a large bearer EP times the ratio cannot overflow int.
        // Example: with a bearer at 200 EP and a ratio of 10, an entity needs 2000 EP or more to
        // count as dense.
        return existence(e) >= (long) ratio * existence(bearer);
    }

    /** The common density: {@value #DENSE}× your own EP. */
    static boolean dense(ServerPlayer bearer, Entity e) {
        return dense(bearer, e, DENSE);
    }

    /** Does the bearer hold this eye — equipped and not over the eye limits. */
    static boolean has(ServerPlayer p, String eye) {
        return EyeService.state(p).side(eye) >= 0 && !EyeLimits.over(p);
    }

    /** Does the bearer hold this eye with it open. */
    static boolean seeing(ServerPlayer p, String eye) {
        return EyeService.state(p).seeing(eye);
    }

    /** A deterministic 0..1 from a seed and a salt — scatter that doesn't jitter frame to frame. */
    private static double hash(long seed, int salt) {
        // Deterministic mix: the same seed and salt always give the same value, so a blurred
        // marker keeps one false fix for a whole minute instead of flickering on every send. The
        // top 53 bits scaled by 2^-53 give a double in [0, 1).
        long h = seed * 0x9E3779B97F4A7C15L + salt * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        return (h >>> 11) * 0x1.0p-53;
    }

    /** Magic damage: vanilla magic and indirect magic, and every damage type in arcana's namespace. */
    static boolean magic(DamageSource source) {
        return source.is(DamageTypes.MAGIC)
            || source.is(DamageTypes.INDIRECT_MAGIC)
            || source.typeHolder().unwrapKey().map(k -> k.location().getNamespace().equals("arcana")).orElse(false);
    }

    /** The player credited with a blow, if any. */
    static ServerPlayer bearer(DamageSource source) {
        return source.getEntity() instanceof ServerPlayer p ? p : null;
    }

    /** Is the blow struck by the hand itself — a melee swing or the bearer's own projectile. */
    static boolean hand(ServerPlayer p, DamageSource source) {
        return source.getDirectEntity() == p && source.is(DamageTypes.PLAYER_ATTACK)
            || source.getDirectEntity() instanceof Projectile shot && shot.getOwner() == p;
    }

    /** Sends a flash to everyone tracking the entity, and to the entity itself if it is a player. */
    private static void flash(Entity at, EyePackets.Flash flash) {
        if (at instanceof ServerPlayer p) PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, flash);
        else PacketDistributor.sendToPlayersTrackingEntity(at, flash);
    }

    // ------------------------------------------------------------------------------------------
    // Cost and regeneration tiers.
    // ------------------------------------------------------------------------------------------

    /** Mana cost multiplier from the bearer's eyes. */
    public static double costFactor(ServerPlayer p) {
        try {
            if (!Guard.enter(STEM)) return 1.0;
            return has(p, "eternity") ? 0.2 : has(p, "magic_power") ? MANA_COST : 1.0;
        } catch (RuntimeException failure) {
            return 1.0;
        }
    }

    /** Mana regeneration multiplier from the bearer's eyes. */
    public static double regenFactor(ServerPlayer p) {
        try {
            if (!Guard.enter(STEM)) return 1.0;
            return has(p, "eternity") ? 4.0 : has(p, "magic_power") ? MANA_REGEN : 1.0;
        } catch (RuntimeException failure) {
            return 1.0;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Eye of Magic Power — scouter readings of everything near.
    // ------------------------------------------------------------------------------------------

    /** Nearest players and creatures, as the scouter would read them. */
    static void readings(ServerPlayer p) {
        ArrayList<ScouterPackets.Signal> signals = new ArrayList<>();
        ServerLevel level = p.serverLevel();
        ArrayList<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer other : level.players())
            if (other != p && other.isAlive() && !other.isSpectator()
                && other.distanceToSqr(p) <= 96 * 96
                && !ShieldLayers.veiled(other)) players.add(other);
        players.sort(Comparator.comparingDouble(o -> o.distanceToSqr(p)));
        for (ServerPlayer other : players.subList(0, Math.min(24, players.size())))
            signals.add(ScouterService.player(p, other));
        List<Mob> mobs = level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(48.0), LivingEntity::isAlive);
        mobs.sort(Comparator.comparingDouble(m -> m.distanceToSqr(p)));
        for (Mob m : mobs.subList(0, Math.min(32, mobs.size()))) signals.add(ScouterService.creature(m));
        PacketDistributor.sendToPlayer(p, new EyePackets.Readings(new ScouterPackets.Scan(p.serverLevel().getGameTime(), signals)));
    }

    // ------------------------------------------------------------------------------------------
    // The All-Seeing Eye — markers seen through walls.
    // ------------------------------------------------------------------------------------------

    /** Every player within the eye's reach and the great living nearby, pushed as
     *  sight-through-walls markers. Bosses always count as great, as do mobs of five thousand
     *  EP or more; Lucifer is marked from his reported sighting. */
    static void seer(ServerPlayer p) {
        ArrayList<EyePackets.Marker> markers = new ArrayList<>();
        long minute = EyeService.now(p) / 1200;
        for (ServerPlayer other : p.server.getPlayerList().getPlayers()) {
            if (!seerRange(p, other)) continue;
            // The cap is checked before the veil skip, and at this point the list holds only
            // player markers. At most 104 players are marked, and boss markers are added after
            // this loop.
            if (markers.size() >= 104) break; // cap on player markers
            if (ShieldLayers.veiled(other)) continue;
            boolean veiled = dense(p, other, SEER_DENSE);
            double x = other.getX(), y = other.getY(), z = other.getZ();
            if (veiled) {
                // A false fix, re-rolled each minute, instead of the true position.
                long seed = other.getUUID().getLeastSignificantBits() ^ (minute * 31);
                x += (hash(seed, 1) - 0.5) * 240;
                z += (hash(seed, 2) - 0.5) * 240;
                y += (hash(seed, 3) - 0.5) * 30;
            }
            ItemStack held = other.getMainHandItem();
            markers.add(new EyePackets.Marker(veiled ? ArcanaText.tr("arcana.eye.unknown")
                    : ArcanaText.user(Disguise.shownName(other)),
                other.level().dimension().location().toString(), x, y, z,
                veiled ? 1 : 0,
                veiled ? 0F : other.getHealth(),
                veiled ? 0F : other.getMaxHealth(),
                veiled || held.isEmpty() ? Component.empty() : cut(held.getHoverName(), 64)));
        }
        ServerLevel level = p.serverLevel();
        // The boss radius is clamped to 2000 even when the configured seer range is larger. Player
        // markers still use the full configured range through seerRange.
        double bosses = Math.min(2000.0, ArcanaRules.allSeeingEyeRange());
        ArrayList<LivingEntity> great = new ArrayList<>();
        for (var e : level.getAllEntities())
            if (e instanceof Mob m && m.isAlive() && m.distanceToSqr(p) <= bosses * bosses
                && (ArtsTargets.boss(m) || MobExistence.INSTANCE.ep(m) >= 5000)) great.add(m);
        great.sort(Comparator.comparingDouble(e -> e.distanceToSqr(p)));
        for (LivingEntity m : great.subList(0, Math.min(24, great.size())))
            markers.add(new EyePackets.Marker(cut(m.getDisplayName(), 64),
                level.dimension().location().toString(), m.getX(), m.getY(), m.getZ(), 2,
                m.getHealth(), m.getMaxHealth(), Component.empty()));
        // Lucifer from the invasion's reported sighting, unless already marked as a loaded mob.
        LuciferInvasion.Sighting far = LuciferInvasion.sighting(level);
        // Both conditions are needed: a loaded Lucifer is already in the great list, and without
        // the uuid check he would be marked twice.
        if (far != null && great.stream().noneMatch(m -> m.getUUID().equals(far.id()))
            && p.distanceToSqr(far.x(), far.y(), far.z()) <= bosses * bosses)
            markers.add(new EyePackets.Marker(ArcanaText.mob("arcana:lucifer"),
                level.dimension().location().toString(), far.x(), far.y(), far.z(), 2,
                far.health(), far.maxHealth(), Component.empty()));
        PacketDistributor.sendToPlayer(p, new EyePackets.Seer(markers));
    }

    /** Is {@code other} a seer subject for {@code p} — another non-spectator in their world,
     *  within the All-Seeing Eye's reach. */
    static boolean seerRange(ServerPlayer p, ServerPlayer other) {
        double reach = ArcanaRules.allSeeingEyeRange();
        return other != p && !other.isSpectator() && other.level() == p.level()
            && other.distanceToSqr(p) <= reach * reach;
    }

    /** A name shortened to a marker's width. */
    private static Component cut(Component name, int max) {
        String s = ArcanaText.english(name);
        // The length is measured on the English rendering, and a cut name becomes a plain literal.
        // A name of 64 characters or fewer keeps its original component, including its styling and
        // translation.
        return s.length() <= max ? name : Component.literal(s.substring(0, max));
    }

    // ------------------------------------------------------------------------------------------
    // Transparency — dense presences are hidden from the bearer.
    // ------------------------------------------------------------------------------------------

    /** Living entities nearby that are dense to the bearer ({@value #DENSE}× their EP or more)
     *  are sent to be hidden. */
    static void veil(ServerPlayer p) {
        ArrayList<Integer> hidden = new ArrayList<>();
        for (LivingEntity e : p.serverLevel().getEntitiesOfClass(LivingEntity.class,
            p.getBoundingBox().inflate(96), e -> e != p && e.isAlive())) {
            // Stops at 256 hidden ids in whatever order the entity query returns them. Dense
            // entities beyond that remain visible for this pass.
            if (hidden.size() >= 256) break;
            if (dense(p, e)) hidden.add(e.getId());
        }
        PacketDistributor.sendToPlayer(p, new EyePackets.Veil(hidden));
    }

    // ------------------------------------------------------------------------------------------
    // Absorption — drain an enemy's mana, fill your own.
    // ------------------------------------------------------------------------------------------

    /** Players are fair game only as enemies; other creatures unless allied. */
    static boolean drainable(ServerPlayer p, LivingEntity e) {
        if (e == p || !e.isAlive() || e instanceof ArmorStand || e.isInvulnerable()) return false;
        return e instanceof Player ? ArtsTargets.enemy(p, e) : !ArtsTargets.ally(p, e);
    }

    /** One drain on what the crosshair finds: a player loses up to ten magicule to the bearer and,
     *  once dry, is silenced and hurt; a mob takes magic damage that heals the bearer and restores
     *  mana, more on a kill. */
    static void drain(ServerPlayer p, EyeState s, int side) {
        LivingEntity e = BeginnerTargets.living(p, DRAIN_RANGE);
        if (e == null || !drainable(p, e) || ProtectionShields.shelters(e, p.getEyePosition(), p)) {
            EyeService.target(p, s, side, -1);
            return;
        }
        EyeService.target(p, s, side, e.getId());
        drains++;
        if (e instanceof ServerPlayer target) {
            // ManaPool.refresh is read again after the clamp because the target's mana is re-read
            // instead of cached. At most 10 is moved per drain, and no more than the target holds.
            double take = Math.min(10.0, ManaPool.refresh(target));
            if (take > 0) {
                ManaPool.set(target, ManaPool.refresh(target) - take);
                ManaPool.restore(p, take);
            }
            // The silence and the 1.5 magic damage apply only once the target is below 1 mana, on
            // this drain or any later one while they stay dry. The invulnerable time is reset
            // first so repeated drains are not swallowed by hurt immunity.
            if (ManaPool.refresh(target) < 1) {
                if (!ArtsStatus.has(target, ArtsStatus.Kind.SILENCE))
                    target.displayClientMessage(ArcanaText.tr("arcana.eye.absorption.drained_dry"), true);
                ArtsStatus.apply(target, ArtsStatus.Kind.SILENCE, "arcana:eye/absorption", p.getUUID(), 100, 0);
                target.invulnerableTime = 0;
                if (SpellDamage.power(target, () -> target.hurt(p.damageSources().indirectMagic(p, p), 1.5F)))
                    p.heal(1.5F);
            }
            return;
        }
        // The invulnerable time is zeroed so a drain every tick still lands. The heal equals the
        // health actually lost, so a blow blocked or reduced to 0 heals nothing.
        e.invulnerableTime = 0;
        float before = e.getHealth();
        if (SpellDamage.power(e, () -> e.hurt(p.damageSources().indirectMagic(p, p), 2.5F))) {
            float dealt = Math.max(0, before - e.getHealth());
            p.heal(dealt);
            // A kill adds up to 40 mana, capped by the mob's max health. Example: a mob with 20
            // max health killed by the drain gives 2 + 20 = 22 mana.
            ManaPool.restore(p, 2.0F + (e.isAlive() ? 0 : Math.min(40.0F, e.getMaxHealth())));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Eye of Affection — charmed mobs and infatuated players.
    // ------------------------------------------------------------------------------------------

    /** Charmable: a living mob that is not a true boss, not owned through a party and not tamed. */
    static boolean charmable(Mob mob) {
        return mob.isAlive()
            && !ArtsTargets.boss(mob)
            && PartyService.ownerId(mob) == null
            && !(mob instanceof OwnableEntity o && o.getOwnerUUID() != null);
    }

    /** The first open: everything charmable within a dozen blocks is enthralled. */
    static void burst(ServerPlayer p) {
        int count = 0;
        for (Mob mob : p.serverLevel().getEntitiesOfClass(Mob.class,
            p.getBoundingBox().inflate(CHARM_BURST), m -> m.distanceToSqr(p) <= CHARM_BURST * CHARM_BURST
                && charmable(m))) {
            if (enthrall(p, mob)) count++;
        }
        if (count > 0) p.displayClientMessage(ArcanaText.plural("arcana.eye.affection.enthralled", count), true);
        p.serverLevel().sendParticles(ParticleTypes.HEART, p.getX(), p.getY() + 1.2, p.getZ(),
            24, 3, 0.8, 3, 0.05);
    }

    /** One look: a creature in the crosshair is enthralled. */
    static void gaze(ServerPlayer p, EyeState s, int side) {
        LivingEntity e = BeginnerTargets.living(p, CHARM_RANGE);
        if (e instanceof Mob mob && charmable(mob)) {
            EyeService.target(p, s, side, mob.getId());
            enthrall(p, mob);
            return;
        }
        // An enemy player is infatuated once per opening of the eye: slowed, and their blows on
        // the bearer are refused until it lapses.
        if (e instanceof ServerPlayer target && ArtsTargets.enemy(p, target)) {
            EyeService.target(p, s, side, target.getId());
            // SPURNED remembers who has already been infatuated during this opening. It is cleared
            // when the eye opens and when it closes, so each enemy is hit once per opening even
            // though gaze runs every five ticks.
            Set<UUID> spurned = SPURNED.computeIfAbsent(p.getUUID(), k -> new HashSet<>());
            if (spurned.add(target.getUUID())) {
                long now = EyeService.now(p);
                INFATUATED.put(target.getUUID(), new Infatuation(p.getUUID(), now + INFATUATION));
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, INFATUATION, 1));
                target.displayClientMessage(ArcanaText.tr("arcana.eye.affection.infatuated", p.getName()), true);
                hearts(target, 8);
                flash(target, new EyePackets.Flash(target.getId(), 2, 0, p.getId(), 0, 0, 0, "affection"));
                charmed++;
            }
            return;
        }
        EyeService.target(p, s, side, -1);
    }

    /** Bind one mob to the bearer: the per-charmer limit evicts the longest-held, the mob is made
     *  persistent, calms on the spot and shows its hearts. Re-enthralling one's own mob is a
     *  quiet refresh — no eviction, no chime. */
    static boolean enthrall(ServerPlayer p, Mob mob) {
        long now = EyeService.now(p);
        Charm prior = CHARMS.get(mob.getUUID());
        // The charm is written, or rewritten, before the early return, so a re-gaze on one's own
        // mob still extends its expiry. It keeps the original since value, so its place in the
        // eviction order does not change.
        CHARMS.put(mob.getUUID(), new Charm(p.getUUID(), now + THRALL_TICKS,
            mob.level().dimension(),
            prior != null && prior.charmer.equals(p.getUUID()) ? prior.since() : now));
        // A mob taken from another charmer falls through and is counted against this charmer's
        // limit.
        if (prior != null && prior.charmer.equals(p.getUUID())) return false;
        List<Map.Entry<UUID, Charm>> mine = CHARMS.entrySet().stream()
            .filter(e -> e.getValue().charmer.equals(p.getUUID()))
            .sorted(Comparator.comparingLong(e -> e.getValue().since)).toList();
        // Entries are sorted oldest first by since, so the oldest are evicted until THRALLS
        // remain. The mob just added has the newest since, which makes it the last to go. Example:
        // with 17 held, only the single oldest is removed.
        for (int i = 0; i < mine.size() - THRALLS; i++) CHARMS.remove(mine.get(i).getKey());
        mob.setPersistenceRequired();
        calm(mob, p);
        hearts(mob, 6);
        flash(mob, new EyePackets.Flash(mob.getId(), 2, 0, p.getId(), 0, 0, 0, "affection"));
        mob.level().playSound(null, mob.getX(), mob.getEyeY(), mob.getZ(),
            SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 0.9F, 1.6F);
        charmed++;
        return true;
    }

    /** Is this entity held by any charmer. */
    public static boolean charmed(Entity e) {
        // Any entry counts, even an expired one that the ten-tick sweep has not yet removed.
        return CHARMS.containsKey(e.getUUID());
    }

    /** The charmer, their allies and their own charmed mobs. */
    private static boolean friend(ServerPlayer charmer, Entity e) {
        if (e == charmer || ArtsTargets.ally(charmer, e)) return true;
        Charm c = CHARMS.get(e.getUUID());
        return c != null && c.charmer.equals(charmer.getUUID());
    }

    /** Drop any aim at the charmer's friends and any anger at the charmer. */
    private static void calm(Mob mob, ServerPlayer charmer) {
        if (mob.getTarget() != null && friend(charmer, mob.getTarget())) mob.setTarget(null);
        var brain = mob.getBrain();
        if (brain.hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
            && brain.getMemory(MemoryModuleType.ATTACK_TARGET).filter(e -> friend(charmer, e)).isPresent())
            brain.eraseMemory(MemoryModuleType.ATTACK_TARGET);
        if (mob instanceof NeutralMob nm && charmer.getUUID().equals(nm.getPersistentAngerTarget()))
            nm.stopBeingAngry();
    }

    private static void hearts(LivingEntity e, int n) {
        if (e.level() instanceof ServerLevel s)
            s.sendParticles(ParticleTypes.HEART, e.getX(), e.getY() + e.getBbHeight() + 0.3, e.getZ(),
                n, e.getBbWidth() * 0.4, 0.25, e.getBbWidth() * 0.4, 0.02);
    }

    /** Keep the bound mobs near when they wander; defend the charmer in a fight; drop the charm
     *  once the mob is gone, the charmer is away or the time is up. */
    private static void charms(MinecraftServer server, long now) {
        for (Iterator<Map.Entry<UUID, Charm>> it = CHARMS.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            Charm c = entry.getValue();
            ServerLevel level = server.getLevel(c.level);
            ServerPlayer charmer = server.getPlayerList().getPlayer(c.charmer);
            Entity e = level == null ? null : level.getEntity(entry.getKey());
            // A charm ends when the mob is unloaded or dead, when the charmer is offline or in
            // another level, or when its time is up. The iterator removal keeps the map safe
            // during the sweep.
            if (!(e instanceof Mob mob) || !mob.isAlive() || charmer == null || charmer.level() != level || now >= c.until) {
                it.remove();
                continue;
            }
            calm(mob, charmer);
            // Defence of the charmer: whoever last hurt them, or whom they last hurt, within
            // five seconds.
            LivingEntity enemy = null;
            // The 100-tick window is five seconds. The mob defends the charmer against whoever
            // hurt them first, and only if no such attacker exists against whoever the charmer
            // hurt.
            if (charmer.getLastHurtByMob() != null && charmer.tickCount - charmer.getLastHurtByMobTimestamp() < 100)
                enemy = charmer.getLastHurtByMob();
            else if (charmer.getLastHurtMob() != null && charmer.tickCount - charmer.getLastHurtMobTimestamp() < 100)
                enemy = charmer.getLastHurtMob();
            if (enemy != null && enemy.isAlive() && enemy != mob && !friend(charmer, enemy)
                && enemy.distanceToSqr(mob) < 32 * 32) {
                if (mob.getTarget() != enemy) mob.setTarget(enemy);
                // The memory is set only for brain-driven mobs that register ATTACK_TARGET.
                // Otherwise setMemory would act on an unregistered module.
                if (mob.getBrain().checkMemory(MemoryModuleType.ATTACK_TARGET, MemoryStatus.REGISTERED))
                    mob.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, enemy);
            } else {
                double d = mob.distanceToSqr(charmer);
                // Follow only from 6 to 64 blocks away and once a second. A mob closer than 6 is
                // left alone, and one farther than 64 is out of reach.
                if (mob instanceof PathfinderMob && d > 6 * 6 && d < 64 * 64 && now % 20 == 0) {
                    // Only when not fighting.
                    if (mob.getTarget() == null)
                        mob.getNavigation().moveTo(charmer, 1.2);
                }
            }
            if (now % 60 == 0) hearts(mob, 1); // a wisp every three seconds
        }
    }

    /** Charmed mobs may not take aim at their charmer or the charmer's friends. */
    @SubscribeEvent
    public static void target(LivingChangeTargetEvent event) {
        // Cheap exit before Guard.rule, since this event fires for every target change in the
        // world.
        if (CHARMS.isEmpty()) return;
        Guard.rule(STEM + " (Eye of Affection)", () -> {
            Charm c = CHARMS.get(event.getEntity().getUUID());
            if (c == null || event.getNewAboutToBeSetTarget() == null) return;
            if (!(event.getEntity().level() instanceof ServerLevel level)) return;
            ServerPlayer charmer = level.getServer().getPlayerList().getPlayer(c.charmer);
            if (charmer == null) return;
            // Cancelling leaves the mob's previous target in place. Targets that are not friends
            // pass through unchanged.
            if (friend(charmer, event.getNewAboutToBeSetTarget())) event.setCanceled(true);
        }, () -> {});
    }

    // ------------------------------------------------------------------------------------------
    // Incoming damage — broken charms, infatuation, absorption and the bearer's stronger blows.
    // ------------------------------------------------------------------------------------------

    /** Answers an incoming blow: a charmer striking their own charmed mob frees it, an infatuated
     *  player's blows on their charmer are refused, an open Absorption eye turns the blow into
     *  mana, and otherwise the attacker's eyes strengthen it. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void incoming(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        DamageSource source = event.getSource();
        if (victim.level().isClientSide) return;
        ServerPlayer wounder = bearer(source);
        if (wounder != null) {
            // The charm is removed before any cancel below, so striking one's own thrall frees it
            // even when the blow is refused or absorbed.
            if (!CHARMS.isEmpty()) { // the charmer striking their own charmed mob breaks the charm
                Charm c = CHARMS.get(victim.getUUID());
                if (c != null && c.charmer.equals(wounder.getUUID())) CHARMS.remove(victim.getUUID());
            }
        }
        if (wounder != null && victim instanceof ServerPlayer safe) {
            Infatuation i = INFATUATED.get(wounder.getUUID());
            // Checked against the live game time instead of waiting for the twenty-tick sweep, so
            // an infatuation stops refusing blows the moment it lapses.
            if (i != null && i.charmer.equals(safe.getUUID()) && i.until() >= EyeService.now(safe)) {
                event.setCanceled(true);
                return;
            }
        }
        // Absorption takes the blow outright as mana and cancels it.
        if (victim instanceof ServerPlayer p
            && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
            && source.getEntity() != p
            && !NewEyePowers.accurateDamage(source, victim)
            && DemonEyeExpansion.absorbable(p, source)
            && seeing(p, "absorption")) {
            ManaPool.restore(p, event.getAmount() * 5.0F);
            absorbed++;
            p.serverLevel().sendParticles(ParticleTypes.WITCH, p.getX(), p.getY() + 1.0, p.getZ(),
                10, 0.4, 0.6, 0.4, 0.02);
            event.setCanceled(true);
            return;
        }
        // Strengthening happens only when the absorption branch did not cancel the blow, and never
        // on self-harm.
        if (wounder != null && victim != wounder) {
            Guard.run(STEM + " (blows)", wounder, () -> strengthen(event, wounder, victim, source));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Death Lines and the other blow increasers.
    // ------------------------------------------------------------------------------------------

    /** The attacker's eyes on one blow: Death Lines cuts through, a read target takes more, magic
     *  is amplified by Eternity or Magic Power, a dominated victim takes triple; Death Lines,
     *  domination and Transparency ignore armour and enchantment protection. */
    private static void strengthen(LivingIncomingDamageEvent event, ServerPlayer p, LivingEntity victim, DamageSource source) {
        EyeState s = EyeService.state(p);
        float damage = event.getAmount();
        boolean pure = false;
        if (s.seeing("death_lines") && hand(p, source)) {
            pure = true;
            // Death Lines multiplies the damage first, and the identification, magic and
            // domination multipliers then stack on top. Example: a 6-damage sword hit on a read
            // player becomes 6 × 5 × 1.5 = 45.
            if (victim instanceof Player || ArtsTargets.boss(victim)) {
                // Players and bosses take five times the blow.
                damage *= 5.0F;
            } else {
                // Anything else is cut down in one blow — the damage that empties it plus a margin.
                damage = Math.max(damage, victim.getHealth() + victim.getAbsorptionAmount() + 20F);
            }
            strikes++;
            flash(victim, new EyePackets.Flash(victim.getId(), 0, damage, p.getId(), 0, 0, 0, "death_lines"));
            // The bearer gets a second copy directly, which covers the case where the bearer does
            // not track the victim.
            PacketDistributor.sendToPlayer(p, new EyePackets.Flash(victim.getId(), 0, damage, p.getId(), 0, 0, 0, "death_lines"));
            victim.level().playSound(null, victim.getX(), victim.getY() + victim.getBbHeight() * 0.6, victim.getZ(),
                SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1F, 0.5F);
            victim.level().playSound(null, victim.getX(), victim.getY() + victim.getBbHeight() * 0.6, victim.getZ(),
                SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.6F, 0.6F);
        }
        if (s.side("identification") >= 0) {
            Map<UUID, Long> m = READS.get(p.getUUID());
            Long until = m == null ? null : m.get(victim.getUUID());
            if (until != null && until >= EyeService.now(p))
                damage *= victim instanceof Player ? 1.5F : 2.0F;
        }
        // Here the magic multiplier keys on the eye being equipped, not open. Eternity's 2× takes
        // precedence over Magic Power's 1.25×.
        if (magic(source))
            damage *= s.side("eternity") >= 0
                ? 2.0F
                : s.side("magic_power") >= 0
                    ? 1.25F
                    : 1F;
        if (HeavenEyes.dominated(p, victim)) {
            damage *= 3.0F;
            pure = true;
        }
        if (s.seeing("transparency")) pure = true;
        if (pure) {
            // Armour and enchantment protection don't apply.
            event.addReductionModifier(DamageContainer.Reduction.ARMOR, (ct, v) -> 0F);
            event.addReductionModifier(DamageContainer.Reduction.ENCHANTMENTS, (ct, v) -> 0F);
        }
        // The amount is written only when it changed, so blows with no eye effect keep the event's
        // own amount untouched.
        if (damage != event.getAmount()) event.setAmount(damage);
    }

    /** While death lines are seen, every breakable block breaks almost at once. */
    @SubscribeEvent
    public static void breakSpeed(PlayerEvent.BreakSpeed event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Guard.run(STEM + " (Eye of Death Lines)", p, () -> {
            if (!seeing(p, "death_lines")) return;
            BlockPos pos = event.getPosition().orElse(null);
            // A destroy speed below 0 marks an unbreakable block, so those keep their normal break
            // speed.
            if (pos == null || event.getState().getDestroySpeed(p.level(), pos) < 0) return;
            event.setNewSpeed(Math.max(event.getNewSpeed(), 1E06F));
        });
    }

    // ------------------------------------------------------------------------------------------
    // Clairvoyance and Laplace's Eye — stepping to a seen spot or onto a fresh trace.
    // ------------------------------------------------------------------------------------------

    /** The bearer's requests: a spot in reach through Clairvoyance, or a leap onto a fresh trace
     *  through Laplace's Eye. */
    static void step(ServerPlayer p, EyePackets.Step step) {
        EyeState s = EyeService.state(p);
        ServerLevel level = p.serverLevel();
        long now = EyeService.now(p);
        final String eye;
        final Vec3 to;
        if (step.kind() == 0) {
            eye = "clairvoyance";
            int side = s.side(eye);
            if (side < 0 || !s.open(side)) return;
            if (s.steps >= STEPS) {
                EyeService.self(p, s, ArcanaText.tr("arcana.eye.step.no_steps"), true);
                return;
            }
            to = new Vec3(step.x(), step.y(), step.z());
            if (!(to.distanceTo(p.getEyePosition()) <= STEP_RANGE)) return;
        } else {
            eye = "laplace";
            int side = s.side(eye);
            if (side < 0 || !s.open(side)) return;
            // A leap needs 60 ticks since the last one. The Long.MIN_VALUE default gives a player
            // who has never leapt a free first leap without overflowing when 60 is added.
            if (LEAPT_AT.getOrDefault(p.getUUID(), Long.MIN_VALUE) + 60 > now) {
                EyeService.self(p, s, ArcanaText.tr("arcana.eye.step.catch_breath"), true);
                return;
            }
            to = EyeTraces.freshest(level, step.entity());
            // The 8-block slack over TRACE_RANGE lets a trace that drifted slightly out of range
            // still be reached.
            if (to == null || to.distanceTo(p.position()) > TRACE_RANGE + 8) {
                EyeService.self(p, s, ArcanaText.tr("arcana.eye.step.track_nowhere"), true);
                return;
            }
        }
        // No stepping while combat-tagged.
        Component blocked = CombatTag.refusalText(p);
        if (blocked != null) { EyeService.self(p, s, blocked, true); return; }
        if (!level.hasChunkAt(BlockPos.containing(to))) {
            EyeService.self(p, s, ArcanaText.tr("arcana.eye.step.kept_out"), true);
            return;
        }
        Vec3 landing = landing(level, to);
        if (landing == null) {
            EyeService.self(p, s, ArcanaText.tr("arcana.eye.step.no_room"), true);
            return;
        }
        AABB footprint = p.getDimensions(p.getPose()).makeBoundingBox(landing);
        // Chunk loading, the world border and shield admission are checked before mana is spent,
        // so a refused step costs nothing.
        if (!level.hasChunkAt(BlockPos.containing(landing))
            || !level.getWorldBorder().isWithinBounds(BlockPos.containing(landing))
            || !ProtectionShields.admits(level, p, footprint)) {
            EyeService.self(p, s, ArcanaText.tr("arcana.eye.step.kept_out"), true);
            return;
        }
        int cost = eye.equals("clairvoyance") ? STEP_COST : LEAP_COST;
        // Creative players skip payment. The refusal message shows the adjusted cost that
        // ManaPool.cost reports, not the base cost.
        if (!p.isCreative() && !ManaPool.spend(p, cost)) {
            EyeService.self(p, s, ArcanaText.tr("arcana.eye.step.unpaid", ArcanaText.num(Math.round(ManaPool.cost(p, cost)))), true);
            return;
        }
        Vec3 from = p.position();
        p.teleportTo(level, landing.x, landing.y, landing.z, p.getYRot(), p.getXRot());
        // Fall distance is reset so a step off a height does not deal the fall damage gathered
        // before it.
        p.fallDistance = 0;
        if (eye.equals("clairvoyance")) s.steps++; else LEAPT_AT.put(p.getUUID(), now);
        steps++;
        Eyes.Kind kind = Eyes.get(eye);
        flash(p, new EyePackets.Flash(p.getId(), 4, 0, -1, from.x, from.y, from.z, eye));
        level.playSound(null, from.x, from.y, from.z, SoundEvents.CHORUS_FRUIT_TELEPORT, SoundSource.PLAYERS, 1F, 1.3F);
        level.playSound(null, landing.x, landing.y, landing.z, SoundEvents.CHORUS_FRUIT_TELEPORT, SoundSource.PLAYERS, 1F, 0.8F);
        EyeService.self(p, s, eye.equals("clairvoyance")
            ? ArcanaText.plural("arcana.eye.step.steps_left", STEPS - s.steps, kind.nameText())
            : ArcanaText.tr("arcana.eye.step.leapt", kind.nameText()), false);
    }

    /** Where a step aimed at {@code at} lands: walking down up to 32 blocks to the first ground
     *  with two free blocks above it, never through solid blocks; otherwise the point itself if
     *  it is free, or null if there is no room. */
    static Vec3 landing(ServerLevel level, Vec3 at) {
        BlockPos start = BlockPos.containing(at);
        // The scan walks down from the aimed block. Passing through a solid block at dy below 0
        // stops the scan, so landings never tunnel down into a cave beneath solid ground.
        for (int dy = 0; dy >= -32; dy--) {
            BlockPos feet = start.offset(0, dy, 0);
            if (!level.isInWorldBounds(feet)) break;
            if (free(level, feet) && free(level, feet.above())) {
                BlockPos below = feet.below();
                VoxelShape ground = level.getBlockState(below).getCollisionShape(level, below);
                if (!ground.isEmpty())
                    return new Vec3(at.x, below.getY() + ground.max(Direction.Axis.Y), at.z);
            } else if (dy != 0) break;
        }
        // When no ground is found, the aimed point is used in mid-air if two blocks there are
        // free. Otherwise the result is null and the step is refused.
        return free(level, start) && free(level, start.above()) ? at : null;
    }

    private static boolean free(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    // ------------------------------------------------------------------------------------------
    // Theory of Identification — answers.
    // ------------------------------------------------------------------------------------------

    private static final Map<UUID, Long> READ_AT = new HashMap<>();

    /** Throttles identification requests to one every four ticks. */
    private static boolean allowed(ServerPlayer p) {
        long now = EyeService.now(p);
        // The gate is a next-allowed time, so only one identify or block read gets through per
        // four ticks, with both kinds sharing the slot.
        if (READ_AT.getOrDefault(p.getUUID(), Long.MIN_VALUE) > now) return false;
        READ_AT.put(p.getUUID(), now + 4);
        return true;
    }

    /** Reads an entity in sight within fifty blocks; a readable living target is marked so the
     *  bearer's blows on it hit harder for a minute. */
    static void identify(ServerPlayer p, EyeState s, int entityId) {
        if (!s.seeing("identification") || !allowed(p)) return;
        Entity e = p.serverLevel().getEntity(entityId);
        if (e == null || e == p || e.distanceToSqr(p) > 50 * 50 || !p.hasLineOfSight(e)) return;
        PacketDistributor.sendToPlayer(p, describe(p, e));
        // A dense or veiled player still receives the unknown description, but no read mark, so
        // the blow bonus never applies to them.
        if (e instanceof LivingEntity && !unreadable(p, e))
            READS.computeIfAbsent(p.getUUID(), k -> new HashMap<>()).put(e.getUUID(), EyeService.now(p) + READ_TICKS);
    }

    /** Reads refused: a veiled player, and a player dense to the bearer. */
    private static boolean unreadable(ServerPlayer p, Entity e) {
        return e instanceof ServerPlayer pv
            && (ShieldLayers.veiled(pv) || dense(p, pv));
    }

    /** Reads what a container block holds, within fifty blocks and only with a clear line of
     *  sight to it. */
    static void identifyBlock(ServerPlayer p, EyeState s, long packed) {
        if (!s.seeing("identification") || !allowed(p)) return;
        BlockPos pos = BlockPos.of(packed);
        ServerLevel level = p.serverLevel();
        if (!level.hasChunkAt(pos) || pos.getCenter().distanceTo(p.getEyePosition()) > 50) return;
        BlockHitResult seen = level.clip(new ClipContext(p.getEyePosition(),
            pos.getCenter(), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
        // A hit on a different block means the view is blocked. A miss means the ray reached the
        // target's centre without hitting anything.
        if (seen.getType() == HitResult.Type.BLOCK && !seen.getBlockPos().equals(pos)) return;
        if (!(level.getBlockEntity(pos) instanceof Container inv)) return;
        LinkedHashMap<String, Integer> amounts = new LinkedHashMap<>();
        HashMap<String, Component> names = new HashMap<>();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.isEmpty()) continue;
            // Stacks are tallied by their English name; the first component seen is shown.
            Component label = stack.getHoverName();
            String key = ArcanaText.english(label);
            names.putIfAbsent(key, label);
            amounts.merge(key, stack.getCount(), Integer::sum);
        }
        ArrayList<Component> lines = new ArrayList<>();
        if (amounts.isEmpty()) lines.add(ArcanaText.tr("arcana.eye.identify.block.empty"));
        int shown = 0;
        for (var stack : amounts.entrySet()) {
            // The first ten distinct names are listed in slot order, followed by a single line
            // counting the rest. Example: 13 names give ten lines plus "3 more".
            if (shown++ >= 10) {
                lines.add(ArcanaText.plural("arcana.eye.identify.block.more", amounts.size() - 10));
                break;
            }
            lines.add(ArcanaText.tr("arcana.eye.identify.block.stack", stack.getValue(), names.get(stack.getKey())));
        }
        PacketDistributor.sendToPlayer(p, new EyePackets.Identify(-1, packed,
            level.getBlockState(pos).getBlock().getName(), lines));
    }

    /** Everything worth an eye's time about an entity. Veiled players and players dense to the
     *  bearer read as unknown; dense creatures hide their health and attack. */
    static EyePackets.Identify describe(ServerPlayer p, Entity e) {
        ArrayList<Component> lines = new ArrayList<>();
        if (e instanceof ServerPlayer target) {
            if (ShieldLayers.veiled(target)) {
                lines.add(ArcanaText.tr("arcana.eye.identify.existence_unknown"));
                lines.add(ArcanaText.tr("arcana.eye.identify.veiled"));
                return new EyePackets.Identify(e.getId(), 0, ArcanaText.tr("arcana.eye.unknown"), lines);
            }
            if (dense(p, target)) {
                lines.add(ArcanaText.tr("arcana.eye.identify.existence_unknown"));
                lines.add(ArcanaText.tr("arcana.eye.identify.too_dense"));
                return new EyePackets.Identify(e.getId(), 0, ArcanaText.tr("arcana.eye.unknown"), lines);
            }
            MagicProfile r = MagicServer.INSTANCE.profile(target);
            lines.add(ArcanaText.tr("arcana.eye.identify.player.rank", ArcanaText.hooked(r.rank.label(), ArcanaText.rank(r.rank)), ArcanaText.num(EpOutput.shown(r))));
            lines.add(ArcanaText.tr("arcana.eye.identify.player.magicule", (int) ManaPool.refresh(target), r.maxMagicule(), r.soulNameText()));
            lines.add(ArcanaText.tr("arcana.eye.identify.player.health", trim(target.getHealth()), trim(target.getMaxHealth()), target.getArmorValue()));
            ItemStack held = target.getMainHandItem();
            if (!held.isEmpty()) lines.add(ArcanaText.tr("arcana.eye.identify.player.holding", held.getHoverName()));
            ArrayList<Component> spells = new ArrayList<>();
            for (String slot : r.slots)
                if (slot != null && !slot.isBlank()) spells.add(ArcanaText.spell(slot));
            if (!spells.isEmpty()) {
                Component slotted = commas(spells.subList(0, Math.min(6, spells.size())));
                lines.add(spells.size() > 6
                    ? ArcanaText.tr("arcana.eye.identify.player.spells_more", slotted, ArcanaText.num(spells.size() - 6))
                    : ArcanaText.tr("arcana.eye.identify.player.spells", slotted));
            }
            EyeState theirs = EyeService.state(target);
            for (int i = 0; i < 2; i++) {
                Eyes.Kind k = Eyes.get(theirs.set[i]);
                if (k != null) lines.add(ArcanaText.tr(i == 0 ? "arcana.eye.identify.player.left_eye" : "arcana.eye.identify.player.right_eye", k.nameText()));
            }
            if (!r.title.isBlank() && r.title.length() <= 60)
                lines.add(ArcanaText.tr("arcana.eye.identify.player.title", r.title));
            lines.add(ArcanaText.tr("arcana.eye.identify.player.weakness"));
            // A disguise's shown name is what the eye reads.
            return new EyePackets.Identify(e.getId(), 0, ArcanaText.user(Disguise.shownName(target)), lines);
        }
        if (e instanceof ItemEntity item) {
            ItemStack stack = item.getItem();
            lines.add(ArcanaText.tr("arcana.eye.identify.item.id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
            if (stack.isDamageableItem())
                lines.add(ArcanaText.tr("arcana.eye.identify.item.durability", stack.getMaxDamage() - stack.getDamageValue(), stack.getMaxDamage()));
            int listed = 0;
            for (var en : stack.getEnchantments().entrySet()) {
                // At most five enchantments are listed, and any beyond that are dropped without a
                // count.
                if (listed++ >= 5) break;
                lines.add(Enchantment.getFullname(en.getKey(), en.getIntValue()));
            }
            lines.add(ArcanaText.tr("arcana.eye.identify.item.rarity", rarity(stack.getRarity())));
            return new EyePackets.Identify(e.getId(), 0, stack.getCount() > 1
                ? ArcanaText.tr("arcana.eye.identify.item.count", stack.getHoverName(), stack.getCount())
                : stack.getHoverName(), lines);
        }
        if (e instanceof LivingEntity living) {
            boolean dense = dense(p, living);
            lines.add(dense
                ? ArcanaText.tr("arcana.eye.identify.creature.health_unknown")
                : ArcanaText.tr("arcana.eye.identify.creature.health", trim(living.getHealth()), trim(living.getMaxHealth()), ArcanaText.num(MobExistence.INSTANCE.ep(living))));
            if (!dense) {
                AttributeInstance atk = living.getAttribute(Attributes.ATTACK_DAMAGE);
                lines.add(atk != null && atk.getValue() > 0
                    ? ArcanaText.tr("arcana.eye.identify.creature.armour_attack", living.getArmorValue(), trim(atk.getValue()))
                    : ArcanaText.tr("arcana.eye.identify.creature.armour", living.getArmorValue()));
            }
            Component nature = ArcanaText.tr(living instanceof Enemy
                ? "arcana.eye.identify.nature.hostile"
                : living instanceof NeutralMob
                    ? "arcana.eye.identify.nature.neutral"
                    : "arcana.eye.identify.nature.peaceful");
            lines.add(ArcanaText.tr(ArtsTargets.boss(living)
                ? "arcana.eye.identify.creature.nature_boss" : "arcana.eye.identify.creature.nature", nature));
            ArrayList<Component> traits = new ArrayList<>();
            EntityType<?> type = living.getType();
            if (type.is(EntityTypeTags.UNDEAD)) traits.add(ArcanaText.tr("arcana.eye.identify.trait.undead"));
            if (type.is(EntityTypeTags.ARTHROPOD)) traits.add(ArcanaText.tr("arcana.eye.identify.trait.arthropod"));
            if (type.is(EntityTypeTags.AQUATIC)) traits.add(ArcanaText.tr("arcana.eye.identify.trait.aquatic"));
            if (type.is(EntityTypeTags.ILLAGER)) traits.add(ArcanaText.tr("arcana.eye.identify.trait.illager"));
            if (type.fireImmune()) traits.add(ArcanaText.tr("arcana.eye.identify.trait.fireproof"));
            if (!traits.isEmpty()) lines.add(ArcanaText.tr("arcana.eye.identify.creature.traits", commas(traits)));
            UUID owner = PartyService.ownerId(living);
            if (owner == null && living instanceof OwnableEntity o) owner = o.getOwnerUUID();
            if (owner != null) {
                ServerPlayer master = p.server.getPlayerList().getPlayer(owner);
                lines.add(master == null
                    ? ArcanaText.tr("arcana.eye.identify.creature.bound_far")
                    : ArcanaText.tr("arcana.eye.identify.creature.bound", ArcanaText.user(master.getGameProfile().getName())));
            }
            if (living instanceof Mob m && m.getTarget() != null)
                lines.add(ArcanaText.tr("arcana.eye.identify.creature.hunting", m.getTarget().getDisplayName()));
            if (charmed(living))
                lines.add(ArcanaText.tr("arcana.eye.identify.creature.enthralled"));
            if (!dense)
                lines.add(ArcanaText.tr("arcana.eye.identify.creature.weakness"));
            return new EyePackets.Identify(e.getId(), 0, living.getDisplayName(), lines);
        }
        lines.add(ArcanaText.tr("arcana.eye.identify.kind", BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString()));
        return new EyePackets.Identify(e.getId(), 0, e.getDisplayName(), lines);
    }

    private static Component commas(List<? extends Component> items) {
        if (items.isEmpty()) return Component.empty();
        Component out = items.get(0);
        // The items are folded left through a localized template, which gives "a, b" and then "(a,
        // b), c" in turn.
        for (int i = 1; i < items.size(); i++) out = ArcanaText.tr("arcana.common.list.more", out, items.get(i));
        return out;
    }

    private static Component rarity(Rarity rarity) {
        return switch (rarity) {
            case COMMON -> ArcanaText.tr("arcana.eye.identify.rarity.common");
            case UNCOMMON -> ArcanaText.tr("arcana.eye.identify.rarity.uncommon");
            case RARE -> ArcanaText.tr("arcana.eye.identify.rarity.rare");
            case EPIC -> ArcanaText.tr("arcana.eye.identify.rarity.epic");
            default -> Component.literal(rarity.name().charAt(0) + rarity.name().substring(1).toLowerCase(Locale.ROOT));
        };
    }

    private static String trim(double d) {
        // Whole values print without a decimal, so 20.0 shows as 20 and 7.5 shows as 7.5.
        return d == Math.rint(d) ? Integer.toString((int) d) : String.format(Locale.ROOT, "%.1f", d);
    }

    /** A grouping that doesn't depend on the default locale. */
    static String grouped(long n) {
        return String.format(Locale.ROOT, "%,d", n);
    }

    // ------------------------------------------------------------------------------------------
    // Debug.
    // ------------------------------------------------------------------------------------------

    /** The bearer's charm roster and reads, with the global counters. */
    static Map<String, Object> debug(ServerPlayer p) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        ArrayList<Map<String, Object>> cs = new ArrayList<>();
        long now = EyeService.now(p);
        for (var c : CHARMS.entrySet())
            if (c.getValue().charmer.equals(p.getUUID()))
                cs.add(Map.of("mob", c.getKey().toString(), "left", c.getValue().until() - now));
        out.put("charms", cs);
        out.put("infatuated", INFATUATED.size());
        Map<UUID, Long> r = READS.get(p.getUUID());
        out.put("reads", r == null ? 0 : r.size());
        out.put("strikes", strikes);
        out.put("drains", drains);
        out.put("charmed", charmed);
        out.put("steps", steps);
        out.put("absorbed", absorbed);
        out.put("tracks", EyeTraces.debug());
        return out;
    }
}
