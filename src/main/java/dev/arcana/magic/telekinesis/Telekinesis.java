/*
 * Lets a player grab one or more mobs or players, carry them along the aim point each server tick,
 * and then either pin them in place or throw them. validate picks the targets and stores a Plan
 * for each caster. grasp, registered at setup as the ability's event handler, rechecks that Plan
 * and turns it into a Grip, which is tracked by owner in GRIPS and by each target in TARGETS. The
 * server tick runs hold for every grip and fly for every thrown body. released and hurl move a
 * grip from carrying to pinned, or turn its bodies into Flight records. Each grabbed entity's
 * earlier AI and gravity flags are kept in its persistent data and put back when it is dropped,
 * thrown or loaded again.
 */
package dev.arcana.magic.telekinesis;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.fire.FireWorld;
import dev.arcana.magic.pressure.GravityPressure;
import dev.arcana.magic.pressure.PressureSpells;
import dev.arcana.magic.pressure.PressureVisuals;
import dev.arcana.magic.prison.PrisonCapture;
import dev.arcana.magic.rebirth.Rebirth;
import dev.arcana.magic.saint.SaintTargets;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.magic.wizard.WizardArmor;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Telekinesis: grasp bodies within range and make them hover where the caster
 * points. On release they are either pinned in place or flung with a swipe of
 * the camera.
 */
@EventBusSubscriber(modid = "arcana")
public final class Telekinesis {
    /**
     * Ability id that incoming ability ids are matched against, and the key for mastery, cooldown
     * and damage attribution.
     */
    private static final String ID = "arcana:telekinesis";
    /**
     * Key of the compound in an entity's persistent data that stores its pre-grab noAi and
     * noGravity flags; while present it marks the entity as altered by this spell.
     */
    private static final String MARKER = "arcana_telekinesis";
    /**
     * Targets and spell numbers fixed at validation, plus the mana quoted then, so grasp can give
     * back exactly that amount if every target has slipped away.
     */
    private record Plan(List<UUID> targets, int mastery, int tier, double range, double paid) {}

    /**
     * One grabbed body. offset is its position relative to the group center, taken at grab time
     * and capped at 2.2 blocks, so a group keeps its shape while carried. visual names its
     * PressureVisuals stream.
     */
    private static final class Held {
        final LivingEntity target;
        final Vec3 offset;
        final UUID visual = UUID.randomUUID();
        Held(LivingEntity target, Vec3 offset) {
            this.target = target;
            this.offset = offset;
        }
    }

    /**
     * Carry state for one caster. started and pinnedAt are game times. depth is the grab distance,
     * so the carry point stays about as far from the eye as the targets were. aims keeps the last
     * six carry points, from which sweep derives a throw.
     */
    private static final class Grip {
        final UUID owner;
        final ServerLevel level;
        final List<Held> held = new ArrayList<>();
        final int mastery;
        final int tier;
        final long started;
        final ArrayDeque<Vec3> aims = new ArrayDeque<>();
        final double depth;
        /**
         * Set only when the grip switches to pinning; pinnedUntil is always pinnedAt plus 200
         * ticks.
         */
        long pinnedAt;
        long pinnedUntil;
        boolean pinning;

        Grip(ServerPlayer owner, Plan plan, double depth) {
            this.owner = owner.getUUID();
            this.level = owner.serverLevel();
            this.mastery = plan.mastery;
            this.tier = plan.tier;
            this.started = level.getGameTime();
            this.depth = depth;
        }

        // Average per-tick movement of the aim point over the last few ticks.
        Vec3 sweep() {
            // Compares the newest point with the one up to three ticks earlier. With six stored
            // points back is 3, so the result is (p5 - p2) / 3; with two points it is just p1 -
            // p0. Fewer than two points gives zero, which released treats as no swipe and so pins.
            if (aims.size() < 2) return Vec3.ZERO;
            var values = new ArrayList<>(aims);
            int back = Math.min(3, values.size() - 1);
            return values.get(values.size() - 1).subtract(values.get(values.size() - 1 - back))
                .scale(1.0D / back);
        }
    }

    /**
     * A thrown body, tracked until it lands, hits a wall, leaves, dies or has flown for over 100
     * ticks. launch is the starting speed, used on the first tick before any movement can be
     * measured. knocked holds the ids of entities already struck, so each is hit at most once per
     * throw.
     */
    private static final class Flight {
        final UUID owner;
        final UUID visual = UUID.randomUUID();
        final ServerLevel level;
        final LivingEntity body;
        final int mastery;
        final int tier;
        final long thrown;
        final double launch;
        final Set<Integer> knocked = new HashSet<>();

        /**
         * Position at the previous tick and the last known travel direction, both updated by fly;
         * heading changes only when the body really moved.
         */
        Vec3 last;
        Vec3 heading;

        Flight(UUID owner, ServerLevel level, LivingEntity body, int mastery, int tier,
               long thrown, Vec3 velocity) {
            this.owner = owner;
            this.level = level;
            this.body = body;
            this.mastery = mastery;
            this.tier = tier;
            this.thrown = thrown;
            this.launch = velocity.length();
            this.last = body.position();
            this.heading = velocity.normalize();
        }
    }

    /**
     * Pending selections from validate, keyed by caster. grasp consumes the entry, and cancel or
     * end discards it.
     */
    private static final Map<UUID, Plan> PLANS = new HashMap<>();
    /**
     * Active grips by owner. TARGETS maps each held entity back to its grip, so refusal can reject
     * a body that is already held. Removals use the two-argument remove, so a stale grip never
     * evicts a newer entry under the same key.
     */
    private static final Map<UUID, Grip> GRIPS = new LinkedHashMap<>();
    private static final Map<UUID, Grip> TARGETS = new HashMap<>();
    private static final List<Flight> FLIGHTS = new ArrayList<>();
    /**
     * Running totals of throws, slams that dealt damage and knocks that landed; only debug reports
     * them.
     */
    private static int thrown;
    private static int slams;
    private static int knocks;

    private Telekinesis() {
    }

    /**
     * enqueueWork defers the registration to the main thread after common setup instead of running
     * it on a parallel loading thread.
     */
    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> AbilityManager.INSTANCE.events().register(ID, Telekinesis::grasp));
    }

    /**
     * Only mobs and server players can be grabbed; other living entities, such as armor stands,
     * are ignored.
     */
    private static boolean body(Entity target) {
        return target instanceof Mob || target instanceof ServerPlayer;
    }

    /**
     * Aim point along the look direction, cut short at the first block collider. Fluids do not
     * stop the ray.
     */
    private static Vec3 aimEnd(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = FireWorld.loadedAim(player.serverLevel(), eye, player.getLookAngle(), range);
        BlockHitResult wall = player.level().clip(new ClipContext(eye, end,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return wall.getType() == HitResult.Type.MISS ? end : wall.getLocation();
    }

    /**
     * Returns the grabbable entity whose slightly inflated box the aim ray enters first. The
     * search box covers the whole ray plus a block of margin. nearest starts just past the ray's
     * squared length, so a hit landing exactly at the ray end still counts.
     */
    @Nullable
    private static LivingEntity aimed(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = aimEnd(player, range);
        double nearest = eye.distanceToSqr(end) + 1.0E-3D;
        LivingEntity best = null;
        for (LivingEntity candidate : player.level().getEntitiesOfClass(LivingEntity.class,
            player.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0D),
            target -> target != player && body(target) && target.isAlive()
                && target.isPickable() && !target.isSpectator())) {
            Optional<Vec3> hit = candidate.getBoundingBox().inflate(0.15D).clip(eye, end);
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < nearest) {
                nearest = eye.distanceToSqr(hit.get());
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Returns null if the target can be grabbed, otherwise the message saying why. The checks run
     * in a fixed order and the first failure decides the message: invalid target, boss, non-enemy
     * player or friendly mob, mounted or already held by an effect, shielded from the caster's
     * eye, then too heavy. For weight, the target's ep is compared against the caster's ep scaled
     * by epReach for the tier; if epReach gives 1.5, a caster with 100 can lift up to 150. Both
     * numbers are shown truncated.
     */
    @Nullable
    private static Component refusal(ServerPlayer player, LivingEntity target, int tier) {
        if (target == null || target == player || !target.isAlive() || target.isRemoved()
                || target.level() != player.level() || !body(target)) {
            return ArcanaText.tr("arcana.telekinesis.refusal.cannot_grasp");
        }
        if (ArtsTargets.boss(target)) return ArcanaText.tr("arcana.telekinesis.refusal.boss");
        if (target instanceof ServerPlayer other) {
            if (!SaintTargets.enemy(player, other))
                return ArcanaText.tr("arcana.telekinesis.refusal.not_enemy");
        } else if (SummonAction.friendly(player, target)) {
            return ArcanaText.tr("arcana.telekinesis.refusal.friendly");
        }
        if (target.isPassenger() || target.isVehicle()
                || GravityPressure.held(target) || TimeStop.frozen(target)
                || PrisonCapture.restrained(target) || TARGETS.containsKey(target.getUUID())) {
            return ArcanaText.tr("arcana.telekinesis.refusal.busy");
        }
        if (ProtectionShields.shelters(target, player.getEyePosition(), player)) {
            return ArcanaText.tr("arcana.telekinesis.refusal.sheltered");
        }
        double weight = PressureSpells.ep(target);
        double grip = PressureSpells.ep(player) * TelekinesisBalance.epReach(tier);
        if (weight > grip) {
            return ArcanaText.tr("arcana.telekinesis.refusal.too_heavy",
                ArcanaText.num((long) weight), ArcanaText.num((long) grip));
        }
        return null;
    }

    /**
     * Single-body tiers need a valid, directly aimed target, and throw its refusal otherwise.
     * Multi-body tiers gather bodies within 3.5 blocks of the aimed entity's center, or of the aim
     * point if nothing is aimed, nearest first, with the aimed entity taken first if it passes.
     * Candidates also need line of sight. The first refusal seen is kept, so an empty result
     * reports that reason instead of the generic aim_many message.
     */
    private static List<LivingEntity> choose(ServerPlayer player, double range, int tier) {
        LivingEntity aimed = aimed(player, range);
        Component why = aimed == null ? null : refusal(player, aimed, tier);
        if (TelekinesisBalance.bodies(tier) <= 1) {
            if (aimed == null)
                throw Refusal.of("arcana.telekinesis.refusal.aim_one", ArcanaText.num((int) range));
            if (why != null) throw Refusal.of(why);
            return List.of(aimed);
        }
        Vec3 center = aimed == null
            ? aimEnd(player, range)
            : aimed.getBoundingBox().getCenter();
        double radius = 3.5D;
        List<LivingEntity> chosen = new ArrayList<>();
        if (aimed != null && why == null) chosen.add(aimed);
        List<LivingEntity> near = new ArrayList<>(player.level().getEntitiesOfClass(
            LivingEntity.class, new AABB(center, center).inflate(radius),
            target -> target != player && target != aimed && body(target) && target.isAlive()
                && !target.isSpectator()
                && target.getBoundingBox().getCenter().distanceToSqr(center) <= radius * radius));
        near.sort(Comparator.comparingDouble(target ->
            target.getBoundingBox().getCenter().distanceToSqr(center)));
        for (LivingEntity target : near) {
            // bodies(tier) caps the group size; once it is reached, the remaining farther
            // candidates are skipped.
            if (chosen.size() >= TelekinesisBalance.bodies(tier)) break;
            Component refused = refusal(player, target, tier);
            if (refused == null && player.hasLineOfSight(target)) chosen.add(target);
            else if (why == null) why = refused;
        }
        if (chosen.isEmpty()) {
            throw Refusal.of(why != null ? why : ArcanaText.tr(
                "arcana.telekinesis.refusal.aim_many",
                ArcanaText.num((int) range)));
        }
        return chosen;
    }

    /**
     * Runs before activation for every ability id and ignores all but this one. The old plan is
     * removed first, so a failing choose leaves no stale plan behind; choose throws Refusal to
     * block the cast. The value from ManaPool.activationCost is stored as paid for a possible
     * refund.
     */
    public static void validate(ServerPlayer player, String ability) {
        if (!ID.equals(ability)) return;
        PLANS.remove(player.getUUID());
        int mastery = SpellMastery.level(player, ability);
        int tier = SpellEvolution.tier(player, ability);
        double range = TelekinesisBalance.range(mastery, tier);
        List<LivingEntity> chosen = choose(player, range, tier);
        double paid = ManaPool.activationCost(player,
            SpellEvolution.abilityMana(player, ability, 26));
        PLANS.put(player.getUUID(), new Plan(chosen.stream().map(Entity::getUUID).toList(),
            mastery, tier, range, paid));
    }

    /**
     * Runs when the ability fires. It needs the plan from validate and rechecks each target, since
     * targets may have moved or changed after validation. reach allows one extra block, plus 3.5
     * for groups to match choose's gathering radius. If no target remains, the stored mana is
     * restored, the cooldown cleared and the client synced before refusing.
     */
    private static void grasp(AbilityInstance ability, AbilityDefinition.Action action, int cue) {
        ServerPlayer player = ability.caster;
        Plan plan = PLANS.remove(player.getUUID());
        if (plan == null) throw Refusal.of("arcana.telekinesis.refusal.focus_lost");
        if (!MagicServer.INSTANCE.holding(player, ID)) {
            throw Refusal.of("arcana.telekinesis.refusal.hold_key");
        }
        double reach = plan.range + 1.0D + (plan.targets.size() > 1 ? 3.5D : 0.0D);
        List<LivingEntity> bodies = new ArrayList<>();
        for (UUID id : plan.targets) {
            if (player.serverLevel().getEntity(id) instanceof LivingEntity target
                    && refusal(player, target, plan.tier) == null
                    && player.hasLineOfSight(target)
                    && player.getEyePosition().distanceToSqr(target.getBoundingBox().getCenter())
                    <= reach * reach) bodies.add(target);
        }
        if (bodies.isEmpty()) {
            ManaPool.restore(player, plan.paid);
            ManaPool.clearCooldown(player, ID);
            MagicServer.INSTANCE.sync(player, false);
            throw Refusal.of("arcana.telekinesis.refusal.out_of_reach");
        }

        // Any grip the caster already has is dropped first, restoring its targets, before the new
        // grip is registered.
        stopOwner(player.getUUID());
        // The group center is the mean of the target centers. depth is the eye's distance to it,
        // clamped between 3 and one block short of the range: targets 12 blocks away with range 10
        // give depth 9.
        Vec3 center = Vec3.ZERO;
        for (LivingEntity target : bodies) center = center.add(target.getBoundingBox().getCenter());
        center = center.scale(1.0D / bodies.size());
        Grip grip = new Grip(player, plan, Math.clamp(player.getEyePosition()
            .distanceTo(center), 3.0D, plan.range - 1.0D));
        for (LivingEntity target : bodies) {
            Vec3 offset = target.getBoundingBox().getCenter().subtract(center);
            if (offset.length() > 2.2D) offset = offset.normalize().scale(2.2D);
            // A body still in flight from an earlier throw stops being tracked as a flight before
            // it is grabbed again.
            for (Flight flight : List.copyOf(FLIGHTS)) {
                if (flight.body == target) land(flight);
            }
            // saveState must run before lift; in the other order the stored flags would be the
            // lifted ones.
            saveState(target);
            lift(target);
            Held held = new Held(target, offset);
            grip.held.add(held);
            TARGETS.put(target.getUUID(), grip);
        }
        // Visuals and sounds go out only after the grip and all its TARGETS entries are
        // registered.
        GRIPS.put(player.getUUID(), grip);
        for (Held held : grip.held) {
            publish(grip, held);
            player.serverLevel().playSound(null, held.target, SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 0.85F, 1.2F);
        }
    }

    /**
     * Freezes the target for carrying. Mobs lose navigation, target and AI, players stop gliding,
     * and gravity and motion are cleared. hurtMarked makes the server send the new velocity to the
     * client.
     */
    private static void lift(LivingEntity target) {
        if (target instanceof Mob mob) {
            mob.getNavigation().stop();
            mob.setTarget(null);
            mob.setNoAi(true);
        }
        if (target instanceof ServerPlayer p) p.stopFallFlying();
        target.setNoGravity(true);
        target.setDeltaMovement(Vec3.ZERO);
        target.fallDistance = 0.0F;
        target.hurtMarked = true;
    }

    /**
     * If the entity still has a marker from an earlier grab, that state is restored first, so the
     * stored flags are the original ones and not the lifted ones. Only mobs can have noAi; for
     * other entities false is stored.
     */
    private static void saveState(LivingEntity target) {
        CompoundTag data = target.getPersistentData();
        if (data.contains(MARKER)) restore(target);
        CompoundTag prior = new CompoundTag();
        prior.putBoolean("noAi", target instanceof Mob mob && mob.isNoAi());
        prior.putBoolean("noGravity", target.isNoGravity());
        data.put(MARKER, prior);
    }

    /**
     * Puts back the saved flags and deletes the marker. Entities without a marker are left
     * untouched, so a second call does nothing.
     */
    private static void restore(LivingEntity target) {
        CompoundTag data = target.getPersistentData();
        if (!data.contains(MARKER)) return;
        CompoundTag prior = data.getCompound(MARKER);
        if (target instanceof Mob mob) mob.setNoAi(prior.getBoolean("noAi"));
        target.setNoGravity(prior.getBoolean("noGravity"));
        data.remove(MARKER);
        target.setDeltaMovement(Vec3.ZERO);
        target.fallDistance = 0.0F;
        target.hurtMarked = true;
    }

    /**
     * Decides what happens when the caster lets go; hold also calls it on timeout, key release or
     * unpaid upkeep. Sneaking throws straight along the look direction, passing Double.MAX_VALUE
     * as the swipe to throwSpeed. A swipe of at least 0.30 blocks per tick throws along the swipe,
     * at a speed derived from it. Otherwise the grip pins its targets for 200 ticks. A grip that
     * is already pinning ignores further calls.
     */
    public static void released(ServerPlayer player) {
        Grip grip = GRIPS.get(player.getUUID());
        if (grip == null || grip.pinning) return;
        Vec3 sweep = grip.sweep();
        if (player.isShiftKeyDown()) {
            hurl(grip, player.getLookAngle().scale(TelekinesisBalance.throwSpeed(
                Double.MAX_VALUE, grip.mastery, grip.tier)));
            return;
        }
        if (sweep.length() >= 0.30D) {
            hurl(grip, sweep.normalize().scale(TelekinesisBalance.throwSpeed(
                sweep.length(), grip.mastery, grip.tier)));
            return;
        }
        grip.pinning = true;
        grip.pinnedAt = grip.level.getGameTime();
        grip.pinnedUntil = grip.pinnedAt + 200L;
        for (Held held : grip.held) {
            publish(grip, held);
            grip.level.playSound(null, held.target, SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 0.65F, 0.9F);
        }
    }

    /**
     * Unless the throw points clearly downward, 0.12 is added upward, so (1.0, -0.1, 0) becomes
     * (1.0, 0.02, 0). Grip and target mappings are removed first so hold stops moving these
     * bodies. Each body's flags are restored before it gets its velocity, because restore zeroes
     * motion.
     */
    private static void hurl(Grip grip, Vec3 velocity) {
        if (velocity.y > -0.2D) velocity = velocity.add(0.0D, 0.12D, 0.0D);
        long now = grip.level.getGameTime();
        GRIPS.remove(grip.owner, grip);
        for (Held held : grip.held) {
            LivingEntity target = held.target;
            TARGETS.remove(target.getUUID(), grip);
            PressureVisuals.stop(grip.level, held.visual);
            restore(target);
            target.setDeltaMovement(velocity);
            target.setOnGround(false);
            target.hurtMarked = true;
            target.hasImpulse = true;
            target.fallDistance = 0.0F;
            Flight flight = new Flight(grip.owner, grip.level, target, grip.mastery,
                grip.tier, now, velocity);
            FLIGHTS.add(flight);
            PressureVisuals.send(grip.level, flight.visual, grip.owner, target.getUUID(),
                target.position(), target.position().add(0.0D, target.getBbHeight(), 0.0D),
                7, Math.clamp(Math.max(target.getBbWidth(), target.getBbHeight()) * 0.65D,
                    0.7D, 5.0D), grip.tier, 0, 112, 1, false);
            grip.level.playSound(null, target, SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS, 0.9F, 0.55F);
            grip.level.playSound(null, target, SoundEvents.AMETHYST_BLOCK_BREAK,
                SoundSource.PLAYERS, 0.8F, 0.75F);
            thrown++;
        }
        grip.held.clear();
    }

    /**
     * Called on cancel: discards the pending plan and drops anything held.
     */
    public static void cancelled(ServerPlayer player) {
        PLANS.remove(player.getUUID());
        stopOwner(player.getUUID());
    }

    /**
     * On an ordinary end the grip is left for hold to finish; only a cancelled ability drops its
     * targets at once.
     */
    public static void ended(AbilityInstance ability, AbilityState state) {
        if (!ID.equals(ability.ability.definition().id())) return;
        PLANS.remove(ability.caster.getUUID());
        if (state == AbilityState.CANCELLED) stopOwner(ability.caster.getUUID());
    }

    /**
     * Removes the grip from GRIPS first, then drops each body from a copy, because drop edits
     * held.
     */
    private static void stopOwner(UUID owner) {
        Grip grip = GRIPS.remove(owner);
        if (grip == null) return;
        for (Held held : List.copyOf(grip.held)) drop(grip, held);
    }

    /**
     * Releases one body where it is: its mapping goes, its flags come back and its visual stops.
     * Removing the grip from GRIPS is left to the caller.
     */
    private static void drop(Grip grip, Held held) {
        grip.held.remove(held);
        TARGETS.remove(held.target.getUUID(), grip);
        restore(held.target);
        PressureVisuals.stop(grip.level, held.visual);
    }

    /**
     * The caster must be online, alive, not spectating, unmounted and in the grip's level, and
     * must not be frozen, restrained or Rebirth.ceremonial. Any failure drops the whole grip in
     * hold.
     */
    private static boolean casterValid(ServerPlayer player, Grip grip) {
        return player != null && player.isAlive() && !player.isRemoved()
            && !player.hasDisconnected() && !player.isSpectator()
            && !player.isPassenger() && player.level() == grip.level
            && !TimeStop.frozen(player) && !PrisonCapture.restrained(player)
            && !Rebirth.ceremonial(player);
    }

    /**
     * Sends or refreshes a body's visual. age is the ticks since the grab. Duration covers the
     * hold plus a pin tail of 60 ticks for players and 200 for others. While pinning, it is the
     * time carried before the pin plus that tail: a mob pinned 80 ticks after the grab gets 80 +
     * 200 = 280. Both age and duration are capped at 1200.
     */
    private static void publish(Grip grip, Held held) {
        LivingEntity target = held.target;
        int age = (int) Math.min(1200L, grip.level.getGameTime() - grip.started);
        int pin = target instanceof ServerPlayer ? 60 : 200;
        int duration = grip.pinning
            ? (int) (grip.pinnedAt - grip.started) + pin
            : TelekinesisBalance.maxHoldTicks(grip.tier) + pin;
        PressureVisuals.send(grip.level, held.visual, grip.owner, target.getUUID(),
            target.position(), target.position().add(0.0D, target.getBbHeight(), 0.0D),
            6, Math.clamp(Math.max(target.getBbWidth(), target.getBbHeight()) * 0.65D,
                0.7D, 5.0D), grip.tier, age, Math.min(duration, 1200), 1, grip.pinning);
    }

    /**
     * Moves each carried body one tick toward the aim point. That point lies along the look at the
     * grab depth, never beyond range. If a wall blocks the way, it is pulled back from the wall by
     * half the body's width plus 0.35 for a single body, or a full block for a group. Each body
     * heads for that point plus its offset, lowered by half its height because position is at the
     * feet, and moves at most movePerTick.
     */
    private static void step(Grip grip, ServerPlayer player) {
        if (grip.pinning) {
            for (Held held : grip.held) still(held.target);
            return;
        }
        double reach = TelekinesisBalance.range(grip.mastery, grip.tier);
        Vec3 eye = player.getEyePosition();
        Vec3 direction = player.getLookAngle();
        Vec3 far = FireWorld.loadedAim(grip.level, eye, direction, Math.min(reach, grip.depth));
        BlockHitResult hit = grip.level.clip(new ClipContext(eye, far,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        double clearance = grip.held.size() == 1
            ? grip.held.get(0).target.getBbWidth() * 0.5D + 0.35D
            : 1.0D;
        Vec3 center = hit.getType() == HitResult.Type.MISS
            ? far
            : hit.getLocation().subtract(direction.scale(clearance));
        // Each carry point is recorded, and the last six are kept for sweep.
        grip.aims.addLast(center);
        while (grip.aims.size() > 6) grip.aims.removeFirst();
        double speed = TelekinesisBalance.movePerTick(grip.mastery, grip.tier);
        for (Held held : grip.held) {
            LivingEntity target = held.target;
            Vec3 desired = center.add(held.offset).subtract(0.0D, target.getBbHeight() * 0.5D, 0.0D);
            // If FireWorld.loaded rejects the destination box, the body is left where it is for
            // this tick.
            if (!FireWorld.loaded(grip.level, target.getBoundingBox().move(desired
                    .subtract(target.position())))) continue;
            Vec3 delta = desired.subtract(target.position());
            // With speed 0.5 and a 2-block gap, for example, the body moves 0.5 blocks this tick.
            if (delta.lengthSqr() > speed * speed) delta = delta.normalize().scale(speed);
            // Players are steered through velocity at 80% of the step and flagged so the client
            // applies it. Other entities are moved directly, with collision, and their own
            // velocity is zeroed.
            if (target instanceof ServerPlayer p) {
                p.setDeltaMovement(delta.scale(0.8D));
                p.hurtMarked = true;
                p.fallDistance = 0.0F;
            } else {
                if (target instanceof Mob mob) mob.getNavigation().stop();
                target.move(MoverType.SELF, delta);
                target.setDeltaMovement(Vec3.ZERO);
                target.fallDistance = 0.0F;
            }
        }
    }

    /**
     * Holds a pinned body in place, relying on the gravity and AI flags set by lift. It clears
     * motion and fall distance each tick, stops mob pathing, and forces a velocity update only for
     * players.
     */
    private static void still(LivingEntity target) {
        target.fallDistance = 0.0F;
        if (target instanceof Mob mob) mob.getNavigation().stop();
        target.setDeltaMovement(Vec3.ZERO);
        if (target instanceof ServerPlayer) target.hurtMarked = true;
    }

    /**
     * Runs after each server tick. Both loops work on copies because hold and fly remove entries,
     * and each grip or flight goes through Guard.run separately.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        for (Grip grip : List.copyOf(GRIPS.values())) {
            Guard.run("Telekinesis", () -> hold(grip, server));
        }
        for (Flight flight : List.copyOf(FLIGHTS)) {
            Guard.run("Telekinesis", () -> fly(flight, server));
        }
    }

    /**
     * Per-tick driver for one grip. A body is dropped when it is gone. While carrying, it is also
     * dropped when line of sight breaks or a shield covers it. A pinned player slips free 60 ticks
     * after the pin, while pinned mobs stay the full 200. An empty grip is removed. A pinned grip
     * ends at pinnedUntil. A carrying grip is released when the tier's hold time runs out, the key
     * is let go, or the upkeep charged every 20 ticks after the grab tick cannot be paid.
     */
    private static void hold(Grip grip, MinecraftServer server) {
        ServerPlayer player = server.getPlayerList().getPlayer(grip.owner);
        if (!casterValid(player, grip)) {
            stopOwner(grip.owner);
            return;
        }
        long now = grip.level.getGameTime();
        for (Held held : List.copyOf(grip.held)) {
            LivingEntity target = held.target;
            boolean lost = !target.isAlive() || target.isRemoved()
                || target.level() != grip.level;
            if (!lost && !grip.pinning) {
                lost = !player.hasLineOfSight(target)
                    || ProtectionShields.shelters(target, player.getEyePosition(), player);
            }
            if (!lost && grip.pinning && target instanceof ServerPlayer) {
                lost = now - grip.pinnedAt >= 60L;
            }
            if (lost) drop(grip, held);
        }
        if (grip.held.isEmpty()) {
            GRIPS.remove(grip.owner, grip);
            return;
        }
        if (grip.pinning) {
            if (now >= grip.pinnedUntil) {
                stopOwner(grip.owner);
                return;
            }
        } else {
            if (now - grip.started >= TelekinesisBalance.maxHoldTicks(grip.tier)) {
                released(player);
            } else if (!MagicServer.INSTANCE.holding(player, ID)) {
                released(player);
            } else if (now > grip.started && now % 20L == 0L
                    && !ManaPool.spendQuoted(player, ManaPool.cost(player, 2.0D))) {
                released(player);
                MagicServer.notice(player, "ERROR", ArcanaText.tr("arcana.telekinesis.unpaid"));
            }
            // released may have thrown the bodies and removed the grip, and then this returns. If
            // released instead started a pin, this tick's step still runs.
            if (GRIPS.get(grip.owner) != grip) return;
        }
        step(grip, player);
        // Visuals are refreshed every 20 ticks so their age and duration stay current.
        if (now % 20L == 0L) for (Held held : grip.held) publish(grip, held);
    }

    /**
     * Per-tick check of a thrown body. Speed is the launch speed within the first tick after the
     * throw and the measured displacement after that: a body that moved 0.6 blocks since the last
     * tick has speed 0.6. Above 0.35 it can knock enemies. Above 0.45 it slams if its box, nudged
     * 0.35 along the heading, would collide. Otherwise it lands once more than four ticks have
     * passed and it rests on the ground moving under 0.03 per tick.
     */
    private static void fly(Flight flight, MinecraftServer server) {
        LivingEntity target = flight.body;
        long now = flight.level.getGameTime();
        if (!target.isAlive() || target.isRemoved() || target.level() != flight.level
                || now - flight.thrown > 100L) {
            land(flight);
            return;
        }
        Vec3 position = target.position();
        Vec3 moved = position.subtract(flight.last);
        flight.last = position;
        double speed = now - flight.thrown <= 1L ? flight.launch : moved.length();
        // heading follows only real movement above 0.01 blocks, so a stalled body keeps its last
        // direction.
        if (moved.lengthSqr() > 1.0E-4D) flight.heading = moved.normalize();
        target.fallDistance = 0.0F;
        // If the owner is not online in this level, no knocks happen and a slam deals no damage.
        ServerPlayer owner = server.getPlayerList().getPlayer(flight.owner);
        if (owner != null && owner.level() == flight.level && speed > 0.35D) {
            knock(flight, owner, speed);
        }
        if (speed > 0.45D && !flight.level.noCollision(target, target.getBoundingBox()
                .move(flight.heading.scale(0.35D)))) {
            slam(flight, owner, speed);
            land(flight);
        } else if (now - flight.thrown > 4L && target.onGround() && moved.length() < 0.03D) {
            land(flight);
        }
    }

    /**
     * Strikes enemies touching the flying body. Each is marked in knocked before the hit, so it is
     * struck at most once per flight even if the hit fails. Damage is half the slam value.
     * Non-bosses are pushed along the heading, with push strength capped at 0.9 × 1.5, and lifted
     * by at least 0.25. Every enemy struck slows the body to 70% of its velocity, so plowing
     * through a crowd drains the throw.
     */
    private static void knock(Flight flight, ServerPlayer owner, double speed) {
        LivingEntity body = flight.body;
        for (LivingEntity other : flight.level.getEntitiesOfClass(LivingEntity.class,
            body.getBoundingBox().inflate(0.30D), value -> value != body && value != owner
                && value.isAlive() && !flight.knocked.contains(value.getId()))) {
            if (!ArtsTargets.enemy(owner, other)) continue;
            flight.knocked.add(other.getId());
            float amount = (float) (TelekinesisBalance.slam(speed, flight.mastery,
                flight.tier) * 0.5D);
            if (ArtsTargets.hit(owner, ID, other, body.getBoundingBox().getCenter(),
                    amount, ArtsDamage.FORCE)) knocks++;
            if (!ArtsTargets.boss(other)) {
                Vec3 push = flight.heading.scale(0.9D * Math.min(1.5D, speed));
                other.setDeltaMovement(other.getDeltaMovement().add(
                    push.x, 0.25D + Math.max(0.0D, push.y), push.z));
                other.hurtMarked = true;
                other.hasImpulse = true;
            }
            body.setDeltaMovement(body.getDeltaMovement().scale(0.7D));
            body.hurtMarked = true;
            flight.level.playSound(null, other, SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                SoundSource.PLAYERS, 1.0F, 0.7F);
        }
    }

    /**
     * Impact of the thrown body against a wall. The impact point is on the body's surface along
     * the heading, half its larger dimension from its center. Damage is dealt to the thrown body
     * itself, from a point one block behind its center, and counts toward slams only if hurt
     * succeeds. The body bounces back at 15% of its velocity. The block 0.4 past the surface gives
     * debris particles and a break sound when it is not air, with the particle count growing with
     * speed: 16 + 10 = 26 at speed 1.0.
     */
    private static void slam(Flight flight, @Nullable ServerPlayer owner, double speed) {
        LivingEntity body = flight.body;
        Vec3 center = body.getBoundingBox().getCenter();
        double half = Math.max(body.getBbWidth(), body.getBbHeight()) * 0.5D;
        Vec3 at = center.add(flight.heading.scale(half));
        if (owner != null && hurt(owner, body, center.subtract(flight.heading),
                TelekinesisBalance.slam(speed, flight.mastery, flight.tier))) {
            slams++;
        }
        body.setDeltaMovement(body.getDeltaMovement().scale(-0.15D));
        body.hurtMarked = true;
        body.fallDistance = 0.0F;
        BlockPos block = BlockPos.containing(center.add(flight.heading.scale(half + 0.4D)));
        BlockState state = flight.level.getBlockState(block);
        PressureVisuals.send(flight.level, UUID.randomUUID(), flight.owner, body.getUUID(),
            at, at, 5, Math.clamp(1.2D + speed * 0.5D, 1.2D, 2.4D), flight.tier, 0, 44, 1, false);
        if (!state.isAir()) {
            flight.level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                at.x, at.y, at.z, 16 + (int) (speed * 10.0D), 0.35D, 0.30D, 0.35D, 0.18D);
        }
        flight.level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND,
            SoundSource.PLAYERS, 0.7F, 0.85F);
        flight.level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_STRONG,
            SoundSource.PLAYERS, 1.0F, 0.7F);
        if (!state.isAir()) {
            flight.level.playSound(null, at.x, at.y, at.z,
                state.getSoundType(flight.level, block, body).getBreakSound(),
                SoundSource.BLOCKS, 1.1F, 0.75F);
        }
    }

    /**
     * Players are hit through ArtsTargets.hit. Other entities skip zero damage and friendly
     * summons, have invulnerableTime cleared so a recent hit cannot absorb the slam, and take the
     * amount scaled by WizardArmor.arcaneDamage. Successful hits count toward the caster's
     * mastery.
     */
    private static boolean hurt(ServerPlayer owner, LivingEntity target, Vec3 from, float amount) {
        if (target instanceof ServerPlayer) {
            return ArtsTargets.hit(owner, ID, target, from, amount, ArtsDamage.FORCE);
        }
        if (amount <= 0.0F || SummonAction.friendly(owner, target)) return false;
        target.invulnerableTime = 0;
        boolean hurt = target.hurt(ArtsDamage.of(owner, ArtsDamage.FORCE),
            amount * WizardArmor.arcaneDamage(owner, ID));
        if (hurt) SpellMastery.combat(owner, ID);
        return hurt;
    }

    /**
     * Stops tracking a flight and its visual; the body keeps whatever motion it has.
     */
    private static void land(Flight flight) {
        FLIGHTS.remove(flight);
        PressureVisuals.stop(flight.level, flight.visual);
    }

    /**
     * True while the player is held by any grip or is a thrown body still in flight.
     */
    public static boolean floating(ServerPlayer player) {
        if (player == null) return false;
        if (TARGETS.containsKey(player.getUUID())) return true;
        for (Flight flight : FLIGHTS) if (flight.body == player) return true;
        return false;
    }

    /**
     * An entity that loads with the marker but is not currently held, such as one saved while
     * grabbed, gets its flags restored so it is not left without AI or gravity.
     */
    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel)
                || !(event.getEntity() instanceof LivingEntity target)) return;
        if (target.getPersistentData().contains(MARKER) && !TARGETS.containsKey(target.getUUID())) {
            restore(target);
        }
    }

    /**
     * A held or flying entity that leaves the level is released from its grip or flight, and a
     * grip left empty is removed.
     */
    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel)
                || !(event.getEntity() instanceof LivingEntity target)) return;
        Grip grip = TARGETS.get(target.getUUID());
        if (grip != null) {
            for (Held held : List.copyOf(grip.held)) {
                if (held.target == target) drop(grip, held);
            }
            if (grip.held.isEmpty()) GRIPS.remove(grip.owner, grip);
        }
        for (Flight flight : List.copyOf(FLIGHTS)) if (flight.body == target) land(flight);
    }

    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { clear(); }

    /**
     * Drops every grip, restoring its bodies, ends all flights and forgets plans; the counters are
     * kept.
     */
    public static void clear() {
        for (Grip grip : List.copyOf(GRIPS.values())) stopOwner(grip.owner);
        for (Flight flight : List.copyOf(FLIGHTS)) land(flight);
        PLANS.clear();
    }

    /**
     * Diagnostic snapshot for one player. held reports whether that player is itself someone's
     * target. Details of the player's own grip, including the remaining hold or pin ticks, appear
     * only when it holds at least one body.
     */
    public static Map<String, Object> debug(ServerPlayer player) {
        Map<String, Object> out = new LinkedHashMap<>();
        Grip grip = GRIPS.get(player.getUUID());
        out.put("active", grip != null);
        out.put("held", TARGETS.containsKey(player.getUUID()));
        out.put("floating", floating(player));
        out.put("thrown", thrown);
        out.put("slams", slams);
        out.put("knocks", knocks);
        out.put("flights", FLIGHTS.size());
        if (grip != null && !grip.held.isEmpty()) {
            LivingEntity first = grip.held.get(0).target;
            out.put("target", first.getUUID().toString());
            out.put("position", List.of(first.getX(), first.getY(), first.getZ()));
            out.put("targets", grip.held.stream().map(held -> held.target.getUUID().toString()).toList());
            out.put("pinned", grip.pinning);
            out.put("sweep", grip.sweep().length());
            out.put("range", TelekinesisBalance.range(grip.mastery, grip.tier));
            out.put("speed", TelekinesisBalance.movePerTick(grip.mastery, grip.tier));
            out.put("remaining", grip.pinning
                ? Math.max(0L, grip.pinnedUntil - grip.level.getGameTime())
                : Math.max(0L, TelekinesisBalance.maxHoldTicks(grip.tier)
                    - (grip.level.getGameTime() - grip.started)));
        }
        return out;
    }
}
