/*
 * Runs one keyed active ability per race on the server. `key` routes a race id to its cast method.
 * Each cast checks and then sets an absolute ready tick in the player's `State`, picks its
 * targets, applies damage or effects, and sends a `RacePackets` visual with sounds. Casts with a
 * lasting effect record it in static maps keyed by the affected entity's UUID (`FROZEN`, `FEARS`,
 * `DRAGS`, `COILS`, `GLAMOURED`). The `ServerTickEvent.Post` handler sweeps each non-empty map
 * once per tick, applying the hold and dropping entries whose end tick has passed or whose owner
 * or victim is gone. Query methods such as `frozen`, `afraid`, `coiled`, `glamoured` and
 * `pouncing` read those same maps; `stopped` clears them all.
 */
package dev.arcana.race;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.beginner.BeginnerTargets;
import dev.arcana.magic.deflectingaura.SpellRays;
import dev.arcana.magic.server.SpellDamage;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Path abilities: one keyed ability per race, cast and tracked on the
 * server.
 */
@EventBusSubscriber(modid = "arcana")
public final class PathAbilities {

    /** Feature name the tick work is guarded under. */
    public static final String FEATURE = "Races";

    /**
     * Durations in server ticks, compared against `now()`. At 20 ticks a second, `SMITE_COOLDOWN`
     * 800 is 40 s and `HOWL_FREEZE` 60 is 3 s. `BROOD` is how many sproutlings a cast aims to
     * place, and `BROOD_TICKS` is how long each one serves.
     */
    public static final int SMITE_COOLDOWN = 800, POUNCE_COOLDOWN = 240,
            HOWL_COOLDOWN = 900, HOWL_FREEZE = 60, WAIL_COOLDOWN = 800,
            FEAR_TICKS = 80, SHATTER_COOLDOWN = 600, BROOD_COOLDOWN = 1200,
            BROOD_TICKS = 400, BROOD = 4;
    /**
     * `WAIL_COS` is the cosine of the cone's 35° half-angle, about 0.819. An enemy whose unit
     * direction dotted with the look vector is below that lies outside the cone.
     */
    public static final double WAIL_RANGE = 12, WAIL_COS = Math.cos(Math.toRadians(35)),
            SHATTER_RADIUS = 6;
    /**
     * Damage amounts passed straight to `hurt` for the wail and the shatter.
     */
    public static final float WAIL_DAMAGE = 12, SHATTER_DAMAGE = 8;
    /**
     * Damage type key that `shatter` hands to `hit`, which resolves it through `ArtsDamage.of`.
     */
    public static final ResourceKey<DamageType> CRYSTAL = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("arcana", "race_crystal"));
    /**
     * Distances in blocks. `SMITE_RADIUS` is measured around the impact point, and `HOWL_RADIUS`
     * around the caster's feet.
     */
    public static final double SMITE_RANGE = 30, SMITE_RADIUS = 3, POUNCE_RANGE = 16, HOWL_RADIUS = 8;
    /**
     * `SMITE_UNDEAD` replaces `SMITE_DAMAGE` for targets tagged undead, and `SMITE_HEAL` is given
     * to each ally in the radius.
     */
    public static final float SMITE_DAMAGE = 10, SMITE_UNDEAD = 20, SMITE_HEAL = 6, POUNCE = 1.5f, HOWL_DAMAGE = 6;

    /**
     * `GRASP_DRAG` is how many ticks a drag lasts. `GRASP_TICKS` and `GRASP_MISS_TICKS` are how
     * long the ray visual lives when it seized something or not.
     */
    public static final int GRASP_COOLDOWN = 300, GRASP_DRAG = 16, GRASP_TICKS = 26, GRASP_MISS_TICKS = 12;
    public static final double GRASP_RANGE = 12;
    /**
     * Passed to `SpellRays.fire` together with the ray width of 0.3.
     */
    public static final float GRASP_THREAT = 4;
    /**
     * With a 60-tick coil crushed every 10 ticks, a coil started at tick t can crush at t+9, t+19
     * … t+59, so at most six crushes before the sweep removes it at t+60.
     */
    public static final int CONSTRICT_COOLDOWN = 400, CONSTRICT_TICKS = 60, CRUSH_EVERY = 10, CYCLE_COOLDOWN = 100;
    /**
     * `TIDE` is the target number of rats and `DECOYS` the target number of glamour decoys. Each
     * `*_TICKS` value is both how long those minions serve and, for the glamour, how long the
     * player stays hidden.
     */
    public static final int TIDE_COOLDOWN = 900, TIDE_TICKS = 240, TIDE = 8,
            GLAMOUR_COOLDOWN = 600, GLAMOUR_TICKS = 80, DECOYS = 3;
    /**
     * The coil breaks once the Naga is more than `CONSTRICT_LEASH` blocks from the victim,
     * compared squared against 36. `CYCLE_COST` is the mana spent per element shift.
     */
    public static final double CONSTRICT_RANGE = 4, CONSTRICT_LEASH = 6, CYCLE_COST = 100;
    /**
     * Damage dealt by each crush of the coil.
     */
    public static final float CRUSH = 2;
    /** Damage type for the Naga's constriction. */
    public static final ResourceKey<DamageType> CONSTRICT = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("arcana", "race_constrict"));

    /**
     * Colours packed as RGB ints for `withColor` and for the effect packets.
     */
    private static final int GOLD = 0xF2D27A, GREY = 0xC8C8C8, VIOLET = 0xB89BE8, ICE = 0xBFEFFF, KRAKEN = 0x5C2163;

    /**
     * Keyed by element name. `cycle` unboxes the entry for whatever element it shifts to, so every
     * name in `RaceCatalog.ELEMENTS` needs an entry here.
     */
    private static final Map<String, Integer> ELEMENT_COLOURS = Map.of(
            "fire", 0xFF8A1E, "water", 0x4FC8FF, "earth", 0x9FE860,
            "wind", 0xD8FFF4, "lightning", 0xF6F070);

    /**
     * Translation keys for the notice shown after each shift, looked up by the new element name.
     */
    private static final Map<String, String> GIFTS = Map.of(
            "fire", "arcana.path_ability.cycle.attuned.fire", "water", "arcana.path_ability.cycle.attuned.water",
            "earth", "arcana.path_ability.cycle.attuned.earth", "wind", "arcana.path_ability.cycle.attuned.wind",
            "lightning", "arcana.path_ability.cycle.attuned.lightning");

    /** Per-player cooldown ticks. */
    private static final class State {
        /**
         * Absolute tick at which each ability may be cast again. The default 0 means ready at
         * once. `pounceUntil` is the last tick on which `pouncing()` reports true.
         */
        long smiteReady, pounceReady, howlReady, pounceUntil, wailReady, shatterReady, broodReady,
                graspReady, constrictReady, cycleReady, tideReady, glamourReady;
    }

    /**
     * One `State` per player UUID. `state()` creates it on first cast, and logout or server stop
     * removes it.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    /** Something frozen by the Fenrir's howl, held in place until the given
     *  tick (players are only slowed). */
    private record Frozen(LivingEntity victim, long until) {
    }

    /**
     * One freeze per victim UUID. `freeze` only replaces an entry whose end is earlier than the
     * new one.
     */
    private static final Map<UUID, Frozen> FROZEN = new HashMap<>();

    /** A mob made to flee the Banshee that wailed at it, until the given tick. */
    private record Fear(Mob mob, UUID banshee, long until) {
    }

    /**
     * One fear per mob UUID. A later wail overwrites both the end tick and the banshee the mob
     * flees.
     */
    private static final Map<UUID, Fear> FEARS = new HashMap<>();

    /** Something pulled toward the Krakenborn holding it, until the given tick. */
    private record Drag(LivingEntity victim, UUID holder, long until) {
    }

    /**
     * One drag per victim UUID, so a newer grasp on the same victim replaces the older holder.
     */
    private static final Map<UUID, Drag> DRAGS = new HashMap<>();

    /** Something coiled by the Naga, crushed at intervals counted from the tick
     *  the coil took, until the given tick. */
    private record Coil(LivingEntity victim, UUID naga, long from, long until) {
    }

    /**
     * One coil per victim UUID. A new constriction replaces the earlier coil and restarts its
     * crush timing.
     */
    private static final Map<UUID, Coil> COILS = new HashMap<>();
    /** Players hidden by the glamour, until the given tick. */
    private static final Map<UUID, Long> GLAMOURED = new HashMap<>();

    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private PathAbilities() {
    }

    private static long now(ServerPlayer player) {
        // Every ready and until tick in this class is an absolute value of this counter.
        return player.server.getTickCount();
    }

    private static State state(ServerPlayer player) {
        // Creates the state lazily, so a player with no casts has no entry.
        return STATES.computeIfAbsent(player.getUUID(), id -> new State());
    }

    private static void notice(ServerPlayer player, net.minecraft.network.chat.Component text, int colour) {
        // The true flag shows the text on the action bar. The component is copied first, so the
        // caller's component keeps its own style.
        player.displayClientMessage(text.copy().withStyle(style -> style.withColor(colour)), true);
    }

    private static void sound(ServerLevel level, Vec3 at, net.minecraft.sounds.SoundEvent sound,
                              float volume, float pitch) {
        // A null player sends the sound to everyone nearby, the caster included.
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    private static String seconds(long ticks) {
        // Rounds up, so a partial second still shows. For example, 21 ticks gives 1.05, which
        // rounds up to 2.
        return ArcanaText.num((long) Math.ceil(ticks / 20.0));
    }

    /** Whether this player's pounce strike is landing right now. */
    static boolean pouncing(ServerPlayer player) {
        // Uses `get` rather than `state()`, so asking creates no entry.
        var state = STATES.get(player.getUUID());
        // `pounceUntil` is raised to now+1 only around the attack call inside `pounce`, so this is
        // true only during that strike.
        return state != null && now(player) <= state.pounceUntil;
    }

    /** Whether the entity is held frozen by a howl. */
    public static boolean frozen(LivingEntity entity) {
        // Outside a server level, or once the tick passes, this reports false even if the entry
        // has not yet been swept.
        var frozen = FROZEN.get(entity.getUUID());
        return frozen != null && entity.level() instanceof ServerLevel level
                && level.getServer().getTickCount() < frozen.until;
    }

    /** Casts the Path ability of the given race. Returns whether the race has
     *  one. */
    static boolean key(ServerPlayer player, String race) {
        // The state is created before the race is checked, so even a race without an ability gets
        // an entry.
        var state = state(player);
        // Race ids are matched as plain strings. An unknown id casts nothing and returns false.
        switch (race) {
            case "seraph" -> smite(player, state);
            case "shadowcat" -> pounce(player, state);
            case "fenrir" -> howl(player, state);
            case "banshee" -> wail(player, state);
            case "geode_sentinel" -> shatter(player, state);
            case "sporemother" -> brood(player, state);
            case "krakenborn" -> grasp(player, state);
            case "naga" -> constrict(player, state);
            case "primordial" -> cycle(player, state);
            case "rat_lord" -> tide(player, state);
            case "pixie_trickster" -> glamour(player, state);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Deals a Path hit to a living enemy that no shield shelters from the
     *  origin. Returns whether the hit landed. */
    static boolean hit(ServerPlayer player, LivingEntity target, Vec3 origin,
                       float amount, ResourceKey<DamageType> type) {
        // Refuses dead targets, non-enemies, and targets a protection shield shelters from the
        // given origin. The origin is chosen by each caller, for example 12 blocks above a smite.
        if (!target.isAlive() || !ArtsTargets.enemy(player, target)
                || ProtectionShields.shelters(target, origin, player)) {
            return false;
        }
        // Clears the hurt cooldown so this hit lands even if the target was struck moments
        // earlier.
        target.invulnerableTime = 0;
        // Returns what `SpellDamage.power` reports for the wrapped `hurt` call.
        return SpellDamage.power(target, () -> target.hurt(ArtsDamage.of(player, type), amount));
    }

    private static void smite(ServerPlayer player, State state) {
        long now = now(player);
        // The cooldown check comes first, so a cast on cooldown only shows the remaining seconds.
        if (now < state.smiteReady) {
            notice(player, ArcanaText.tr("arcana.path_ability.smite.cooldown",
                    seconds(state.smiteReady - now)), GREY);
            return;
        }
        // Prefers an aimed entity in line of sight and strikes its position. Otherwise it strikes
        // the block hit by a ray of the same range.
        var aimed = ArtsTargets.aimed(player, SMITE_RANGE);
        Vec3 at;
        if (aimed != null && player.hasLineOfSight(aimed)) {
            at = aimed.position();
        } else {
            var hit = BeginnerTargets.block(player, SMITE_RANGE);
            // Hitting no block gives an aim notice and spends no cooldown.
            if (hit.getType() != HitResult.Type.BLOCK) {
                notice(player, ArcanaText.tr("arcana.path_ability.smite.aim"), GREY);
                return;
            }
            at = hit.getLocation();
        }
        // The cooldown is spent only once a strike point exists, whether or not anything is in the
        // radius.
        state.smiteReady = now + SMITE_COOLDOWN;

        ServerLevel level = player.serverLevel();
        // The strike comes from 12 blocks above the point, and shields are judged against that
        // origin.
        Vec3 origin = at.add(0, 12, 0);
        for (LivingEntity enemy : ArtsTargets.enemies(player, at, SMITE_RADIUS, 16)) {
            boolean undead = enemy.getType().is(EntityTypeTags.UNDEAD);
            // Undead take the larger amount, and are set alight only when that hit actually
            // landed.
            if (hit(player, enemy, origin, undead ? SMITE_UNDEAD : SMITE_DAMAGE, ArtsDamage.HOLY) && undead) {
                enemy.igniteForSeconds(5);
            }
        }
        for (LivingEntity ally : ArtsTargets.allies(player, at, SMITE_RADIUS, true, 16)) {
            // Allies in the same radius are healed whether or not any enemy was hit.
            ArtsTargets.heal(ally, SMITE_HEAL);
        }
        // Visual from the raised origin down to the strike point, sized by the radius and with a
        // fresh random seed.
        RacePackets.effect(level, "smite", at, origin, (float) SMITE_RADIUS, 36, 0xFFE7A0, level.random.nextLong(),
                List.of());
        sound(level, at, SoundEvents.BEACON_POWER_SELECT, 1.6f, 1.45f);
        sound(level, at, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.7f, 1.7f);
        sound(level, at, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2f, 0.7f);
    }

    private static void pounce(ServerPlayer player, State state) {
        long now = now(player);
        if (now < state.pounceReady) {
            notice(player, ArcanaText.tr("arcana.path_ability.pounce.cooldown",
                    seconds(state.pounceReady - now)), GREY);
            return;
        }
        var target = ArtsTargets.aimed(player, POUNCE_RANGE);
        // Requires an aimed enemy in line of sight within 16 blocks. Otherwise nothing is spent.
        if (target == null || !ArtsTargets.enemy(player, target) || !player.hasLineOfSight(target)) {
            notice(player, ArcanaText.tr("arcana.path_ability.pounce.aim"), GREY);
            return;
        }
        if (ProtectionShields.shelters(target, player.getEyePosition(), player)) {
            // Checked before the hop, so a blocked pounce spends no cooldown.
            notice(player, ArcanaText.tr("arcana.path_ability.pounce.shielded"), GREY);
            return;
        }
        // Landing is chosen before any cooldown, so a pounce with nowhere to land costs nothing.
        Vec3 spot = landing(player, target);
        if (spot == null) {
            notice(player, ArcanaText.tr("arcana.path_ability.pounce.no_room"), GREY);
            return;
        }
        // Cooldown set only after shield and landing checks have both passed.
        state.pounceReady = now + POUNCE_COOLDOWN;

        ServerLevel level = player.serverLevel();
        Vec3 from = player.position();
        // Yaw facing from the landing spot toward the target, as atan2 in degrees minus 90. A
        // target due +X gives atan2(0, 1) = 0, so yaw −90, which faces +X in Minecraft's
        // convention.
        float yaw = (float) (Mth.atan2(target.getZ() - spot.z, target.getX() - spot.x) * (180 / (float) Math.PI)) - 90;
        sound(level, from, SoundEvents.ENDERMAN_TELEPORT, 0.7f, 0.55f);
        player.teleportTo(level, spot.x, spot.y, spot.z, yaw, player.getXRot());
        // Clears accumulated fall distance so the jump does not end in fall damage.
        player.resetFallDistance();
        float half = player.getBbHeight() * 0.5f;
        // Trail drawn at mid-body height from the old position to the landing spot.
        RacePackets.effect(level, "pounce", from.add(0, half, 0), spot.add(0, half, 0),
                player.getBbWidth(), 26, 0x1A1028, level.random.nextLong(), List.of());
        // The strike goes through the ordinary attack; pouncing() reports true
        // only while it lands.
        state.pounceUntil = now + 1;
        player.attack(target);
        player.swing(InteractionHand.MAIN_HAND, true);
        // Lowered below `now` straight after the strike, so later checks in the same tick see no
        // pounce.
        state.pounceUntil = now - 1;
        sound(level, spot, SoundEvents.CAT_HISS, 0.9f, 0.65f);
    }

    /** A free spot beside the target to land on, tried on eight sides and at a
     *  few heights, starting from the side facing the player. */
    private static Vec3 landing(ServerPlayer player, LivingEntity target) {
        ServerLevel level = player.serverLevel();
        // Horizontal vector from target to player, so the first candidate lies on the player's
        // side.
        Vec3 toward = player.position().subtract(target.position()).multiply(1, 0, 1);
        // When the two stand almost exactly together, this falls back to the reverse of the
        // player's horizontal facing.
        if (toward.lengthSqr() < 1.0E-4) {
            toward = Vec3.directionFromRotation(0, player.getYRot()).reverse();
        }
        toward = toward.normalize();
        // Just enough distance for both bodies side by side, plus 0.2 blocks of slack.
        double gap = target.getBbWidth() / 2 + player.getBbWidth() / 2 + 0.2;
        for (int i = 0; i < 8; i++) {
            // Angles alternate outward from the facing side: i = 0..7 gives 0°, −45°, +45°, −90°,
            // +90°, −135°, +135°, −180°. The far side is tried last.
            Vec3 direction = toward.yRot((float) ((i % 2 == 0 ? 1 : -1) * ((i + 1) / 2) * Math.PI / 4));
            // At each direction, level ground is tried first, then a little up, a little down, and
            // finally a full step up.
            for (double dy : new double[] { 0, 0.6, -0.6, 1.2 }) {
                Vec3 spot = target.position().add(direction.scale(gap)).add(0, dy, 0);
                var box = player.getDimensions(player.getPose()).makeBoundingBox(spot);
                var block = net.minecraft.core.BlockPos.containing(spot);
                // A spot must be inside the world border, leave the player's box free of
                // collisions, and be permitted by protection shields.
                if (level.getWorldBorder().isWithinBounds(block)
                        && level.noCollision(player, box)
                        && ProtectionShields.permits(level, block, player)) {
                    return spot;
                }
            }
        }
        // Null makes `pounce` show the no-room notice without spending the cooldown.
        return null;
    }

    private static void howl(ServerPlayer player, State state) {
        long now = now(player);
        if (now < state.howlReady) {
            notice(player, ArcanaText.tr("arcana.path_ability.howl.cooldown",
                    seconds(state.howlReady - now)), GREY);
            return;
        }
        // The howl spends its cooldown at once, even when no enemy is in range.
        state.howlReady = now + HOWL_COOLDOWN;

        ServerLevel level = player.serverLevel();
        Vec3 at = player.position();
        Vec3 eyes = player.getEyePosition();
        for (LivingEntity enemy : ArtsTargets.enemies(player, at, HOWL_RADIUS, 24)) {
            // Only targets still alive after a landed hit are frozen. Bosses get a short slowness
            // instead of a hold.
            if (hit(player, enemy, eyes, HOWL_DAMAGE, ArtsDamage.FROST) && enemy.isAlive()) {
                if (ArtsTargets.boss(enemy)) {
                    enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, HOWL_FREEZE, 1), player);
                } else {
                    freeze(player, enemy, HOWL_FREEZE);
                }
            }
        }
        RacePackets.effect(level, "howl", at, at, (float) HOWL_RADIUS, 44, ICE, level.random.nextLong(), List.of());
        sound(level, at, SoundEvents.WOLF_HOWL, 1.6f, 0.62f);
        sound(level, at, SoundEvents.PLAYER_HURT_FREEZE, 1.2f, 0.6f);
        sound(level, at, SoundEvents.GLASS_BREAK, 0.8f, 0.5f);
    }

    /** A creature brought to a standstill by the howl. Mobs are held where they
     *  stand, while a player is only slowed. */
    static void freeze(ServerPlayer attacker, LivingEntity victim, int ticks) {
        // Dead victims and creative or spectator players are skipped entirely.
        if (!victim.isAlive() || victim instanceof Player player
                && (player.isCreative() || player.isSpectator())) {
            return;
        }
        long until = now(attacker) + ticks;
        var frozen = FROZEN.get(victim.getUUID());
        // Keeps whichever end is later, so a short freeze never cuts a longer one short.
        if (frozen == null || frozen.until < until) {
            FROZEN.put(victim.getUUID(), new Frozen(victim, until));
        }
        // Slowness with amplifier 6, not ambient, particles hidden, icon shown. For a player this
        // slowness is the whole effect, since the tick sweep only pins non-players.
        victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 6, false, false, true), attacker);
        // Powder-snow frost on top of the slowness.
        victim.setTicksFrozen(Math.max(victim.getTicksFrozen(),
                victim.getTicksRequiredToFreeze() + ticks * 2));
        if (victim instanceof Mob mob) {
            // Stops the current path here, and the tick sweep keeps stopping it each tick.
            mob.getNavigation().stop();
        }
        // The victim is assumed to be in a server level, as every caster here is.
        ServerLevel level = (ServerLevel) victim.level();
        RacePackets.effect(level, "freeze", victim.position(), victim.position(), victim.getBbWidth(), ticks,
                0xBFEFFF, level.random.nextLong(), List.of(victim.getId()));
    }

    private static void wail(ServerPlayer player, State state) {
        long now = now(player);
        if (now < state.wailReady) {
            notice(player, ArcanaText.tr("arcana.path_ability.wail.cooldown",
                    seconds(state.wailReady - now)), GREY);
            return;
        }
        // The wail spends its cooldown whether or not anyone is caught in the cone.
        state.wailReady = now + WAIL_COOLDOWN;

        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // The search radius is one block wider than the range as a rough prefilter. The exact
        // distance test below uses the bounding-box centre.
        for (LivingEntity enemy : ArtsTargets.enemies(player, eye, WAIL_RANGE + 1, 32)) {
            Vec3 to = enemy.getBoundingBox().getCenter().subtract(eye);
            // Skips anything beyond 12 blocks, outside the 35° cone, out of sight, or shielded
            // from the caster's eyes.
            if (to.lengthSqr() > WAIL_RANGE * WAIL_RANGE
                    || to.normalize().dot(look) < WAIL_COS
                    || !player.hasLineOfSight(enemy)
                    || ProtectionShields.shelters(enemy, eye, player)) {
                continue;
            }
            enemy.invulnerableTime = 0;
            // Does its own checks instead of calling `hit`, and uses the vanilla sonic-boom damage
            // source rather than an arts damage type.
            boolean struck = SpellDamage.power(enemy,
                    () -> enemy.hurt(player.damageSources().sonicBoom(player), WAIL_DAMAGE));
            if (!struck || !enemy.isAlive()) {
                continue;
            }
            // Players are darkened and slowed. Non-boss mobs are recorded as afraid. Bosses get
            // neither after the damage.
            if (enemy instanceof Player target) {
                target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, FEAR_TICKS, 0), player);
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, FEAR_TICKS, 0), player);
            } else if (enemy instanceof Mob mob && !ArtsTargets.boss(mob)) {
                // Mobs drop their target and flee the banshee until the fear ends.
                FEARS.put(mob.getUUID(), new Fear(mob, player.getUUID(), now + FEAR_TICKS));
                // Dropping the target at once means the mob stops its attack this tick, before the
                // sweep starts making it flee.
                mob.setTarget(null);
            }
        }
        // Visual drawn from the eyes out to full range along the look direction.
        RacePackets.effect(level, "wail", eye, eye.add(look.scale(WAIL_RANGE)), (float) WAIL_RANGE, 30,
                0xCFEFFF, level.random.nextLong(), List.of());
        sound(level, eye, SoundEvents.GHAST_SCREAM, 1.6f, 1.45f);
        sound(level, eye, SoundEvents.WARDEN_SONIC_CHARGE, 0.5f, 1.8f);
        sound(level, eye, SoundEvents.ALLAY_DEATH, 0.8f, 0.55f);
    }

    /** Whether a mob is frightened by the wail; {@link #fears} keeps it
     *  running. */
    public static boolean afraid(LivingEntity entity) {
        // The fear counts only until its end tick and only in a server level. The entry stays
        // until `fears` removes it.
        var fear = FEARS.get(entity.getUUID());
        return fear != null && entity.level() instanceof ServerLevel level
                && level.getServer().getTickCount() < fear.until;
    }

    private static void shatter(ServerPlayer player, State state) {
        long now = now(player);
        if (now < state.shatterReady) {
            notice(player, ArcanaText.tr("arcana.path_ability.shatter.cooldown",
                    seconds(state.shatterReady - now)), GREY);
            return;
        }
        // Cooldown spent unconditionally once off cooldown.
        state.shatterReady = now + SHATTER_COOLDOWN;

        ServerLevel level = player.serverLevel();
        Vec3 at = player.position();
        for (LivingEntity enemy : ArtsTargets.enemies(player, at, SHATTER_RADIUS, 24)) {
            // Skips targets the hit missed, shielded targets, and those killed by the hit.
            if (!hit(player, enemy, player.getEyePosition(), SHATTER_DAMAGE, CRYSTAL) || !enemy.isAlive()) {
                continue;
            }
            if (ArtsTargets.boss(enemy)) {
                continue; // bosses are not knocked back
            }
            // Horizontal push away from the caster of 0.45, plus 0.62 upward. A target exactly on
            // the caster's spot gets only the lift.
            Vec3 away = enemy.position().subtract(at).multiply(1, 0, 1);
            away = away.lengthSqr() < 1.0E-4 ? Vec3.ZERO : away.normalize().scale(0.45);
            enemy.setDeltaMovement(enemy.getDeltaMovement().add(away.x, 0.62, away.z));
            // Marks the motion change so the server sends the new velocity to clients.
            enemy.hurtMarked = true;
        }
        RacePackets.effect(level, "shatter", at, at, (float) SHATTER_RADIUS, 40, 0xB27CFF, level.random.nextLong(),
                List.of());
        sound(level, at, SoundEvents.AMETHYST_CLUSTER_BREAK, 1.6f, 0.6f);
        sound(level, at, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.4f, 0.8f);
        sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 1.6f);
    }

    private static void brood(ServerPlayer player, State state) {
        long now = now(player);
        if (now < state.broodReady) {
            notice(player, ArcanaText.tr("arcana.path_ability.brood.cooldown",
                    seconds(state.broodReady - now)), GREY);
            return;
        }
        ServerLevel level = player.serverLevel();
        var spots = new ArrayList<Vec3>();
        var random = level.random;
        // Up to 24 tries to find `BROOD` spots. A failed try retries the same sector with a new
        // angle and radius.
        for (int i = 0; i < 24 && spots.size() < BROOD; i++) {
            // Each sprout gets its own sector, jittered within 60% of it. With 4 sectors of 90°,
            // one spot found and a random 0.5, the angle is 1.5 × 90° = 135°.
            double a = (spots.size() + random.nextDouble() * 0.6) * Math.PI * 2 / BROOD;
            // Radius between 1.4 and 2.5 blocks from the player.
            double r = 1.4 + random.nextDouble() * 1.1;
            var spot = ground(level, player.position().add(Math.cos(a) * r, 0, Math.sin(a) * r));
            if (spot != null && ProtectionShields.permits(level, net.minecraft.core.BlockPos.containing(spot), player)) {
                spots.add(spot);
            }
        }
        // No usable ground means a notice and no cooldown.
        if (spots.isEmpty()) {
            notice(player, ArcanaText.tr("arcana.path_ability.brood.no_ground"), GREY);
            return;
        }
        // Cooldown spent before spawning, so a sproutling that fails to create still counts
        // against the cast.
        state.broodReady = now + BROOD_COOLDOWN;
        for (Vec3 spot : spots) {
            var minion = RaceMinionContent.SPROUTLING.create(level);
            if (minion == null) {
                continue;
            }
            minion.moveTo(spot.x, spot.y, spot.z, random.nextFloat() * 360, 0);
            // Handed to the caster for `BROOD_TICKS` through `serve` before being added to the
            // level.
            minion.serve(player, BROOD_TICKS);
            level.addFreshEntity(minion);
            // Dust taken from the block under the spot, where `ground` required a sturdy top face.
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            level.getBlockState(net.minecraft.core.BlockPos.containing(spot).below())),
                    spot.x, spot.y + 0.1, spot.z, 14, 0.25, 0.05, 0.25, 0.1);
            level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, spot.x, spot.y + 0.6, spot.z, 8, 0.3, 0.3, 0.3, 0.01);
        }
        sound(level, player.position(), SoundEvents.ROOTED_DIRT_BREAK, 1.2f, 0.7f);
        sound(level, player.position(), SoundEvents.SPORE_BLOSSOM_PLACE, 1.4f, 0.6f);
    }

    /** Summons a tide of rats around the Rat Lord to fight for him for a
     *  while. */
    private static void tide(ServerPlayer player, State state) {
        long now = now(player);
        if (now < state.tideReady) {
            notice(player, ArcanaText.tr("arcana.path_ability.rat_tide.cooldown",
                    seconds(state.tideReady - now)), GREY);
            return;
        }
        ServerLevel level = player.serverLevel();
        var spots = new ArrayList<Vec3>();
        var random = level.random;
        // More tries than rats: some spots may have no ground to stand on.
        for (int i = 0; i < 40 && spots.size() < TIDE; i++) {
            // Eight sectors of 45° with up to 70% jitter, at a radius of 1.1 to 2.7 blocks. There
            // are 40 tries in all.
            double a = (spots.size() + random.nextDouble() * 0.7) * Math.PI * 2 / TIDE;
            double r = 1.1 + random.nextDouble() * 1.6;
            var spot = ground(level, player.position().add(Math.cos(a) * r, 0, Math.sin(a) * r));
            if (spot != null && ProtectionShields.permits(level, net.minecraft.core.BlockPos.containing(spot), player)) {
                spots.add(spot);
            }
        }
        if (spots.isEmpty()) {
            notice(player, ArcanaText.tr("arcana.path_ability.rat_tide.no_ground"), GREY);
            return;
        }
        // The cooldown starts only once at least one spot is found.
        state.tideReady = now + TIDE_COOLDOWN;
        for (Vec3 spot : spots) {
            var rat = RaceMinionContent.RAT.create(level);
            if (rat == null) {
                continue;
            }
            rat.moveTo(spot.x, spot.y, spot.z, random.nextFloat() * 360, 0);
            rat.serve(player, TIDE_TICKS);
            level.addFreshEntity(rat);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            level.getBlockState(net.minecraft.core.BlockPos.containing(spot).below())),
                    spot.x, spot.y + 0.1, spot.z, 10, 0.2, 0.05, 0.2, 0.1);
        }
        sound(level, player.position(), SoundEvents.SILVERFISH_AMBIENT, 1.4f, 0.7f);
        sound(level, player.position(), SoundEvents.ROOTED_DIRT_BREAK, 1.1f, 0.8f);
        sound(level, player.position(), SoundEvents.BAT_AMBIENT, 0.7f, 0.6f);
    }

    /** Casts the Pixie Trickster's glamour: decoys appear around the player,
     *  who turns invisible, and mobs already targeting the player switch to a
     *  random decoy. */
    private static void glamour(ServerPlayer player, State state) {
        long now = now(player);
        if (now < state.glamourReady) {
            notice(player, ArcanaText.tr("arcana.path_ability.glamour.cooldown",
                    seconds(state.glamourReady - now)), GREY);
            return;
        }
        ServerLevel level = player.serverLevel();
        var random = level.random;
        var decoys = new ArrayList<GlamourDecoy>();
        // Up to 15 tries for three decoys, one sector of 120° each, at 0.7 to 1.8 blocks. All are
        // placed at the player's own height.
        for (int i = 0; i < 15 && decoys.size() < DECOYS; i++) {
            double a = (decoys.size() + random.nextDouble() * 0.8) * Math.PI * 2 / DECOYS;
            double r = 0.7 + random.nextDouble() * 1.1;
            var decoy = RaceMinionContent.GLAMOUR.create(level);
            // If the entity type cannot create a decoy, further tries would fail too, so the loop
            // stops.
            if (decoy == null) {
                break;
            }
            // Each decoy faces roughly the player's way, turned by up to ±45°.
            decoy.moveTo(player.getX() + Math.cos(a) * r, player.getY(), player.getZ() + Math.sin(a) * r,
                    player.getYRot() + (random.nextFloat() - 0.5f) * 90, 0);
            decoy.serve(player, GLAMOUR_TICKS);
            // A decoy that collides, or stands where a shield forbids, is discarded before it is
            // added to the level, and the try moves on.
            if (!level.noCollision(decoy) || !ProtectionShields.permits(level, decoy.blockPosition(), player)) {
                decoy.discard();
                continue;
            }
            level.addFreshEntity(decoy);
            decoys.add(decoy);
        }
        // With no decoy placed, the player is neither hidden nor charged a cooldown.
        if (decoys.isEmpty()) {
            notice(player, ArcanaText.tr("arcana.path_ability.glamour.no_room"), GREY);
            return;
        }
        state.glamourReady = now + GLAMOUR_COOLDOWN;
        // The hidden window ends on the same tick the invisibility effect runs out.
        GLAMOURED.put(player.getUUID(), now + GLAMOUR_TICKS);
        // Invisibility with hidden particles but a visible icon.
        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, GLAMOUR_TICKS, 0, false, false, true));
        // Mobs already targeting the player are switched to a random decoy.
        for (var mob : level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(24),
                m -> m.isAlive() && m.getTarget() == player && !ArtsTargets.boss(m))) {
            // Each mob picks its own decoy independently.
            mob.setTarget(decoys.get(random.nextInt(decoys.size())));
        }
        Vec3 at = player.position();
        RacePackets.effect(level, "glamour", at, at, player.getBbHeight(), 22, 0xF2B8FF, random.nextLong(), List.of());
        sound(level, at, SoundEvents.ILLUSIONER_MIRROR_MOVE, 1.1f, 1.4f);
        sound(level, at, SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f, 1.5f);
    }

    /** Whether the glamour still hides this player — from {@link #glamour}
     *  until its tick passes. */
    public static boolean glamoured(ServerPlayer player) {
        var until = GLAMOURED.get(player.getUUID());
        // Compared against the live tick, so this turns false as soon as the time passes, before
        // `glamours` removes the entry.
        return until != null && now(player) < until;
    }

    /** A mob may not take a glamoured player as its target. Bosses are not
     *  fooled. */
    @SubscribeEvent
    public static void glamourTarget(net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent event) {
        // Cancels any new target change onto a hidden player. Bosses are exempt, and a mob whose
        // target was set before the glamour keeps it unless `glamour` redirected it.
        if (event.getNewAboutToBeSetTarget() instanceof ServerPlayer player
                && glamoured(player) && !ArtsTargets.boss(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /** A glamoured player cannot be seen at all. */
    @SubscribeEvent
    public static void glamourSeen(net.neoforged.neoforge.event.entity.living.LivingEvent.LivingVisibilityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && glamoured(player)) {
            // Scales the player's visibility to zero for mob detection while hidden.
            event.modifyVisibility(0);
        }
    }

    /** Ends lapsed glamours, with a shimmer where the player stands. */
    private static void glamours(net.minecraft.server.MinecraftServer server) {
        long now = server.getTickCount();
        var iterator = GLAMOURED.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            // Entries still running are left alone.
            if (now < entry.getValue()) {
                continue;
            }
            // The entry is removed before the player lookup, so entries for players who left are
            // dropped too.
            iterator.remove();
            // The shimmer plays only for a player who is online and alive.
            if (server.getPlayerList().getPlayer(entry.getKey()) instanceof ServerPlayer loser
                    && loser.isAlive()) {
                ServerLevel level = loser.serverLevel();
                net.minecraft.world.phys.Vec3 c = loser.getBoundingBox().getCenter();
                // Particles spread across the player's width and 40% of their height around the
                // box centre.
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD, c.x, c.y, c.z, 8,
                        loser.getBbWidth(), loser.getBbHeight() * 0.4, loser.getBbWidth(), 0.02);
                level.playSound(null, c.x, c.y, c.z, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 1.6f);
            }
        }
    }

    /** The ground of a column near this spot — whether its own surface or what lies
     *  a little underfoot or above — to set a minion on. */
    private static Vec3 ground(ServerLevel level, Vec3 near) {
        // Checks the column from two blocks above the given height down to two below, and takes
        // the first fit. A spot near y 64.7 starts at block 64 and tests 66, 65, 64, 63, 62.
        var start = net.minecraft.core.BlockPos.containing(near);
        for (int dy = 2; dy >= -2; dy--) {
            var pos = start.offset(0, dy, 0);
            // A fit has a sturdy top face underneath, no collision in its own block or the one
            // above, and no fluid.
            if (level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
                    && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                    && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
                    && level.getFluidState(pos).isEmpty()) {
                // Keeps the given x and z, and sets y to the bottom of the free block.
                return new Vec3(near.x, pos.getY(), near.z);
            }
        }
        // Null means no fit within ±2 blocks, and the caller skips this try.
        return null;
    }

    /** Casts the Krakenborn's grasp: a ray toward the aimed enemy, and what it
     *  seizes is dragged toward the caster. A boss is only slowed. */
    private static void grasp(ServerPlayer player, State state) {
        long now = now(player);
        if (now < state.graspReady) {
            notice(player, ArcanaText.tr("arcana.path_ability.grasp.cooldown",
                    seconds(state.graspReady - now)), GREY);
            return;
        }
        var target = ArtsTargets.aimed(player, GRASP_RANGE);
        if (target == null || !ArtsTargets.enemy(player, target) || !player.hasLineOfSight(target)) {
            notice(player, ArcanaText.tr("arcana.path_ability.grasp.aim"), GREY);
            return;
        }
        // Once aim is valid the cooldown is spent, even if the ray is deflected or the target
        // turns out shielded.
        state.graspReady = now + GRASP_COOLDOWN;

        ServerLevel level = player.serverLevel();
        // The ray starts from the body yaw, offset 0.28 blocks horizontally, at two thirds of the
        // body height.
        double yaw = Math.toRadians(player.yBodyRot);
        Vec3 from = player.position().add(Math.sin(yaw) * 0.28, player.getBbHeight() * 0.66, -Math.cos(yaw) * 0.28);
        Vec3 to = target.getBoundingBox().getCenter();
        // Collect each leg of the ray; the last one may end on the seized target.
        var legs = new ArrayList<SpellRays.Segment>();
        // A one-slot array so the impact callback can hand back what it seized.
        LivingEntity[] seized = { null };
        // The end point reaches 0.6 blocks past the target's centre. Each leg goes into `legs`,
        // and the impact's target goes to `seize`.
        SpellRays.fire(player, from, to.add(to.subtract(from).normalize().scale(0.6)), 0.3, GRASP_THREAT,
                legs::add, impact -> seized[0] = seize(impact.owner(), impact.contact().target(), impact.from()));
        // One seed per cast, with `seed + i` giving each leg its own variation.
        long seed = level.random.nextLong();
        for (int i = 0; i < legs.size(); i++) {
            SpellRays.Segment leg = legs.get(i);
            // Only the final leg can end on the seized entity, so only it carries the held id and
            // the longer lifetime.
            LivingEntity held = i == legs.size() - 1 ? seized[0] : null;
            RacePackets.effect(level, "grasp", leg.from(), leg.to(), 0.2f,
                    held != null ? GRASP_TICKS : GRASP_MISS_TICKS, KRAKEN, seed + i,
                    List.of(i == 0 ? player.getId() : -1, held != null ? held.getId() : -1));
        }
        sound(level, from, SoundEvents.SQUID_SQUIRT, 1.1f, 0.55f);
        sound(level, from, SoundEvents.TRIDENT_THROW.value(), 0.8f, 0.6f);
        // The catch sounds play only when `seize` returned an entity, which includes a boss that
        // was only slowed.
        if (seized[0] != null) {
            sound(level, seized[0].position(), SoundEvents.SLIME_ATTACK, 1.2f, 0.55f);
            sound(level, seized[0].position(), SoundEvents.TRIDENT_RETURN, 1.0f, 0.6f);
        }
    }

    /** Seizes what the grasp hit, if it is a living enemy not sheltered by a
     *  shield, and starts dragging it. Returns the seized entity, or null. */
    private static LivingEntity seize(ServerPlayer holder, LivingEntity target, Vec3 from) {
        // Rejects null or dead targets, creative or spectator players, non-enemies, and anything a
        // shield shelters from the ray leg's start.
        if (target == null || !target.isAlive()
                || target instanceof Player other && (other.isCreative() || other.isSpectator())
                || !ArtsTargets.enemy(holder, target)
                || ProtectionShields.shelters(target, from, holder)) {
            return null;
        }
        // A boss gets two seconds of slowness and is returned so the visual still shows it held,
        // but no drag is recorded.
        if (ArtsTargets.boss(target)) {
            // A boss is only slowed, not dragged.
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1), holder);
            return target;
        }
        // The drag runs for `GRASP_DRAG` ticks from now, owned by the caster's UUID.
        DRAGS.put(target.getUUID(), new Drag(target, holder.getUUID(), now(holder) + GRASP_DRAG));
        if (target instanceof Mob mob) {
            mob.getNavigation().stop();
        }
        return target;
    }

    /** Pulls each grasped thing toward a spot in front of its holder. The drag
     *  ends when the holder or victim is gone, the time runs out, or the victim
     *  arrives. */
    private static void drags(net.minecraft.server.MinecraftServer server) {
        long now = server.getTickCount();
        var iterator = DRAGS.values().iterator();
        while (iterator.hasNext()) {
            var drag = iterator.next();
            LivingEntity victim = drag.victim;
            var holder = server.getPlayerList().getPlayer(drag.holder);
            // Ends the drag when the victim is gone or dead, the holder is offline, dead or in
            // another level, or time is up.
            if (victim.isRemoved() || !victim.isAlive() || holder == null || !holder.isAlive()
                    || holder.level() != victim.level() || now >= drag.until) {
                iterator.remove();
                continue;
            }
            // A point just in front of the holder, clear of both bodies.
            Vec3 ahead = Vec3.directionFromRotation(0, holder.getYRot());
            // The spot is half of each body's width plus 0.5 blocks ahead of the holder's facing.
            Vec3 spot = holder.position().add(ahead.scale(holder.getBbWidth() / 2 + victim.getBbWidth() / 2 + 0.5));
            Vec3 to = spot.subtract(victim.position());
            double distance = to.horizontalDistance();
            // Within 0.45 blocks horizontally counts as arrived. Sideways motion is cut to 20% so
            // the victim does not overshoot, and the drag ends early.
            if (distance < 0.45) {
                victim.setDeltaMovement(victim.getDeltaMovement().multiply(0.2, 1, 0.2));
                victim.hurtMarked = true;
                iterator.remove();
                continue;
            }
            // Faster the farther away, up to a cap.
            double speed = Math.min(1.1, 0.3 + distance * 0.3);
            Vec3 pull = new Vec3(to.x, 0, to.z).normalize().scale(speed);
            // Hop when blocked by a wall, and lift when the spot is higher up.
            double rise = victim.getDeltaMovement().y;
            if (victim.horizontalCollision && victim.onGround()) {
                // A wall bump while on the ground gives a jump-sized lift of 0.42.
                rise = 0.42;
            } else if (to.y > 1) {
                // A spot more than a block higher lifts by a quarter of the height gap, up to 0.5.
                // A gap of 1.6 gives 0.4.
                rise = Math.max(rise, Math.min(0.5, to.y * 0.25));
            }
            victim.setDeltaMovement(pull.x, rise, pull.z);
            victim.hurtMarked = true;
            // Cleared every tick so being hauled through the air does not build up fall damage.
            victim.resetFallDistance();
            if (victim instanceof Mob mob) {
                mob.getNavigation().stop();
            }
        }
    }

    /** Casts the Naga's constriction on an enemy within reach: it is held in
     *  place and crushed at intervals. Bosses are not held, only crushed. */
    private static void constrict(ServerPlayer player, State state) {
        long now = now(player);
        if (now < state.constrictReady) {
            notice(player, ArcanaText.tr("arcana.path_ability.constrict.cooldown",
                    seconds(state.constrictReady - now)), GREY);
            return;
        }
        var target = ArtsTargets.aimed(player, CONSTRICT_RANGE);
        // Reach is 4 blocks. Creative and spectator players cannot be coiled, and each rejection
        // costs nothing.
        if (target == null || !ArtsTargets.enemy(player, target) || !player.hasLineOfSight(target)
                || target instanceof Player other && (other.isCreative() || other.isSpectator())) {
            notice(player, ArcanaText.tr("arcana.path_ability.constrict.aim"), GREY);
            return;
        }
        // The shield check comes before the cooldown, so a sheltered target costs nothing.
        if (ProtectionShields.shelters(target, player.getEyePosition(), player)) {
            notice(player, ArcanaText.tr("arcana.path_ability.constrict.shielded"), GREY);
            return;
        }
        state.constrictReady = now + CONSTRICT_COOLDOWN;
        // `from` is the cast tick, from which crush timing is counted.
        COILS.put(target.getUUID(), new Coil(target, player.getUUID(), now, now + CONSTRICT_TICKS));
        // Bosses keep their path; only the crushes affect them.
        if (target instanceof Mob mob && !ArtsTargets.boss(mob)) {
            mob.getNavigation().stop();
        }

        ServerLevel level = player.serverLevel();
        RacePackets.effect(level, "constrict", target.position(), player.position(), target.getBbWidth(),
                CONSTRICT_TICKS, 0, level.random.nextLong(), List.of(target.getId(), player.getId()));
        sound(level, target.position(), SoundEvents.ARMOR_EQUIP_TURTLE.value(), 1.4f, 0.6f);
        sound(level, target.position(), SoundEvents.GENERIC_EXTINGUISH_FIRE, 0.7f, 1.7f);
    }

    /** Holds every coiled thing where it stands, slows it, and crushes it at
     *  intervals — until the hold ends, the Naga is gone or moves out of
     *  leash range. */
    private static void coils(net.minecraft.server.MinecraftServer server) {
        long now = server.getTickCount();
        var iterator = COILS.values().iterator();
        while (iterator.hasNext()) {
            var coil = iterator.next();
            LivingEntity victim = coil.victim;
            var naga = server.getPlayerList().getPlayer(coil.naga);
            // The coil ends when either side is gone or dead, the two are in different levels, the
            // Naga is beyond 6 blocks (36 squared), or time is up.
            if (victim.isRemoved() || !victim.isAlive() || naga == null || !naga.isAlive()
                    || naga.level() != victim.level()
                    || naga.distanceToSqr(victim) > CONSTRICT_LEASH * CONSTRICT_LEASH
                    || now >= coil.until) {
                iterator.remove();
                continue;
            }
            if (!ArtsTargets.boss(victim)) {
                // Six-tick slowness refreshed every fourth tick overlaps itself, so it stays on
                // during the coil and fades within 6 ticks after.
                if (now % 4 == 0) {
                    victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 6, 6, false, false, false), naga);
                }
                // Players are only slowed. Other bodies keep only downward motion, so they can
                // fall but not walk off.
                if (!(victim instanceof Player)) {
                    Vec3 motion = victim.getDeltaMovement();
                    victim.setDeltaMovement(0, Math.min(0, motion.y), 0);
                    if (victim instanceof Mob mob) {
                        mob.getNavigation().stop();
                    }
                }
            }
            // A crush lands on ticks where (now − from) mod 10 is 9. The sound plays only if `hit`
            // reports a landed crush.
            if ((now - coil.from) % CRUSH_EVERY == CRUSH_EVERY - 1
                    && hit(naga, victim, naga.getEyePosition(), CRUSH, CONSTRICT)
                    && victim.level() instanceof ServerLevel level) {
                level.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                        SoundEvents.ARMOR_EQUIP_TURTLE.value(), SoundSource.PLAYERS, 0.9f,
                        0.45f + level.random.nextFloat() * 0.1f);
            }
        }
    }

    /** Whether a Naga holds this entity in its coils. */
    public static boolean coiled(LivingEntity entity) {
        // True from the cast until the sweep removes the entry. That can be a tick past the end,
        // or past the point where the leash broke.
        return COILS.containsKey(entity.getUUID());
    }

    /** Casts the Primordial's cycle: shifts to the next element for a mana
     *  cost, then waits out a short cooldown before the next shift. */
    private static void cycle(ServerPlayer player, State state) {
        long now = now(player);
        if (now < state.cycleReady) {
            notice(player, ArcanaText.tr("arcana.path_ability.cycle.settling",
                    seconds(state.cycleReady - now)), GREY);
            return;
        }
        var data = RaceData.get(player.server);
        var elements = RaceCatalog.ELEMENTS;
        String was = data.character(player.getUUID()).variant();
        // Moves to the next element and wraps at the end. An unknown variant gives index −1,
        // clamped to 0, so the shift goes to the second element.
        String next = elements.get((Math.max(0, elements.indexOf(was)) + 1) % elements.size());
        // Mana is charged only after the next element is known. A refused charge shows a notice
        // and starts no cooldown.
        if (!ManaPool.spendQuoted(player, CYCLE_COST)) {
            notice(player, ArcanaText.tr("arcana.path_ability.cycle.cost"), GREY);
            return;
        }
        state.cycleReady = now + CYCLE_COOLDOWN;
        // Stores the Primordial race with its new variant. The passives are then reapplied and the
        // client synced to match.
        data.setRace(player.getUUID(), RaceCatalog.PRIMORDIAL.id(), next);
        RacePassives.apply(player);
        RacePackets.sync(player);

        ServerLevel level = player.serverLevel();
        // Unboxes this element's colour, which the visual and the notice both use.
        int colour = ELEMENT_COLOURS.get(next);
        Vec3 at = player.position();
        RacePackets.effect(level, "attune", at, at, 1.6f, 22, colour, level.random.nextLong(), List.of(player.getId()));
        sound(level, at, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2f, 1.3f);
        sound(level, at, switch (next) {
            case "fire" -> SoundEvents.BLAZE_SHOOT;
            case "water" -> SoundEvents.BUCKET_EMPTY;
            case "earth" -> SoundEvents.ROOTED_DIRT_BREAK;
            case "wind" -> SoundEvents.BREEZE_WIND_CHARGE_BURST.value();
            default -> SoundEvents.TRIDENT_THUNDER.value();
        }, next.equals("lightning") ? 0.4f : 1.0f, 1.2f);
        notice(player, ArcanaText.tr(GIFTS.get(next)), colour);
    }

    /** Runs the fears, drags, coils, glamours and freezes once per server
     *  tick. */
    @SubscribeEvent
    public static void server(ServerTickEvent.Post event) {
        // Each runs under its own guard.
        if (!FEARS.isEmpty()) {
            // Each sweep runs only when its map holds entries, under its own guard.
            Guard.run(FEATURE, () -> fears(event.getServer()));
        }
        if (!DRAGS.isEmpty()) {
            Guard.run(FEATURE, () -> drags(event.getServer()));
        }
        if (!COILS.isEmpty()) {
            Guard.run(FEATURE, () -> coils(event.getServer()));
        }
        if (!GLAMOURED.isEmpty()) {
            Guard.run(FEATURE, () -> glamours(event.getServer()));
        }
        // Freezes are swept last, inline.
        if (FROZEN.isEmpty()) {
            return;
        }
        var server = event.getServer();
        Guard.run(FEATURE, () -> {
            long now = server.getTickCount();
            var iterator = FROZEN.values().iterator();
            while (iterator.hasNext()) {
                var frozen = iterator.next();
                LivingEntity victim = frozen.victim;
                // Dead, removed or lapsed victims are dropped.
                if (victim.isRemoved() || !victim.isAlive() || now >= frozen.until) {
                    iterator.remove();
                    continue;
                }
                // Players are only slowed by their effect. Other bodies keep only downward motion
                // so they can fall but not move.
                if (!(victim instanceof Player)) {
                    // Zeroing the motion every tick is what keeps the body
                    // still, whatever its AI tries.
                    Vec3 motion = victim.getDeltaMovement();
                    victim.setDeltaMovement(0, Math.min(0, motion.y), 0);
                    if (victim instanceof Mob mob) {
                        mob.getNavigation().stop();
                    }
                }
            }
        });
    }

    private static void fears(net.minecraft.server.MinecraftServer server) {
        long now = server.getTickCount();
        var iterator = FEARS.values().iterator();
        while (iterator.hasNext()) {
            var fear = iterator.next();
            Mob mob = fear.mob;
            // The fear ends when the banshee is gone or in another level;
            // otherwise the mob keeps running away from her.
            var banshee = server.getPlayerList().getPlayer(fear.banshee);
            // The fear ends when the mob is gone or dead, the time runs out, or the banshee is
            // offline or in another level.
            if (mob.isRemoved() || !mob.isAlive() || now >= fear.until
                    || banshee == null || banshee.level() != mob.level()) {
                iterator.remove();
                continue;
            }
            // The target is cleared each tick so a scared mob cannot lock onto anyone meanwhile.
            mob.setTarget(null);
            // For example, a mob with id 7 repaths on ticks where now mod 10 is 3.
            if (mob instanceof PathfinderMob runner && (now + mob.getId()) % 10 == 0) {
                // Staggered by id, so a crowd repaths spread across ticks.
                Vec3 away = DefaultRandomPos.getPosAway(runner, 14, 6, banshee.position());
                if (away != null) {
                    runner.getNavigation().moveTo(away.x, away.y, away.z, 1.5);
                }
            }
        }
    }

    /**
     * Only cooldown state is dropped on logout. Holds owned by that player end in their sweeps
     * once the holder lookup returns null.
     */
    @SubscribeEvent
    public static void left(PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        // Clears every map, since the entries refer to entities of a stopped server.
        STATES.clear();
        FROZEN.clear();
        FEARS.clear();
        DRAGS.clear();
        COILS.clear();
        GLAMOURED.clear();
    }

    /** Debug info: this player's remaining cooldowns and the holds they keep. */
    static java.util.Map<String, Object> debug(ServerPlayer player) {
        // Insertion order is kept so the keys list in the order written.
        var result = new java.util.LinkedHashMap<String, Object>();
        var state = STATES.get(player.getUUID());
        long now = now(player);
        // Each cooldown reports the ticks left, floored at 0. A player with no state reports 0
        // everywhere.
        result.put("smiteReady", state == null ? 0L : Math.max(0, state.smiteReady - now));
        result.put("pounceReady", state == null ? 0L : Math.max(0, state.pounceReady - now));
        result.put("howlReady", state == null ? 0L : Math.max(0, state.howlReady - now));
        result.put("wailReady", state == null ? 0L : Math.max(0, state.wailReady - now));
        result.put("shatterReady", state == null ? 0L : Math.max(0, state.shatterReady - now));
        result.put("broodReady", state == null ? 0L : Math.max(0, state.broodReady - now));
        // Counts live fears whose banshee is this player.
        result.put("afraid", FEARS.values().stream()
                .filter(f -> f.banshee.equals(player.getUUID()) && now < f.until).count());
        result.put("graspReady", state == null ? 0L : Math.max(0, state.graspReady - now));
        result.put("constrictReady", state == null ? 0L : Math.max(0, state.constrictReady - now));
        result.put("cycleReady", state == null ? 0L : Math.max(0, state.cycleReady - now));
        result.put("tideReady", state == null ? 0L : Math.max(0, state.tideReady - now));
        result.put("glamourReady", state == null ? 0L : Math.max(0, state.glamourReady - now));
        result.put("glamoured", glamoured(player));
        // Lists the entity types this player drags or coils, including entries past their end that
        // the next sweep has not yet removed.
        result.put("dragging", DRAGS.values().stream()
                .filter(d -> d.holder.equals(player.getUUID())).map(d -> d.victim.getType().toShortString()).toList());
        result.put("coiled", COILS.values().stream()
                .filter(c -> c.naga.equals(player.getUUID())).map(c -> c.victim.getType().toShortString()).toList());
        var frozen = new java.util.ArrayList<String>();
        for (var entry : FROZEN.values()) {
            // Freezes carry no attacker, so this lists every live freeze in the player's level,
            // whoever caused it.
            if (entry.victim.level() == player.level() && now < entry.until) {
                frozen.add(entry.victim.getType().toShortString());
            }
        }
        result.put("frozen", frozen);
        return result;
    }
}
