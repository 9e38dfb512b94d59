/*
 * Runs the server side of the Earth Prison spell: it picks a grounded center, checks the shell
 * cells around it, and fills them with wall blocks on release. validate aims early and stores a
 * Plan in PREPARED. begin reuses that plan only if it was made in the same level on the same tick,
 * records a Cast in ACTIVE keyed by caster UUID, and publishes phase 0. tick re-publishes every 10
 * ticks and cancels stale casts. release inspects again with break events, places the blocks,
 * publishes phase 1, and refunds mana and cooldown when it is refused. cancel publishes phase 2;
 * ended, logout and server stop all reach it.
 */
package dev.arcana.magic.earthprison;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.dev.control.CombatTrace;
import dev.arcana.magic.earthspike.EarthSpikeGround;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HugeMushroomBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class EarthPrisons {
    private EarthPrisons() {}

    /**
     * tick is the game time of aiming; begin uses it to decide whether the prepared plan is still
     * current.
     */
    private record Plan(ServerLevel level, BlockPos center, int hardening, long tick) {}

    /**
     * born is the game tick when begin ran; chargeTicks is the scaled release delay sent to
     * clients as the visual duration.
     */
    private record Cast(AbilityInstance ability, Plan plan, long born, int chargeTicks) {}

    private static final Map<UUID, Plan> PREPARED = new HashMap<>();
    private static final Map<UUID, Cast> ACTIVE = new HashMap<>();

    /**
     * The old plan is removed first, so if aim or inspect refuses, no plan is left behind. This
     * check passes false, so no break events are posted yet.
     */
    public static void validate(ServerPlayer player, String ability) {
        if (!"arcana:earth_prison".equals(ability)) return;
        PREPARED.remove(player.getUUID());
        Plan plan = aim(player);
        inspect(player, plan, false);
        PREPARED.put(player.getUUID(), plan);
    }

    public static void begin(AbilityInstance ability) {
        if (!"arcana:earth_prison".equals(ability.ability.definition().id())) return;
        Plan plan = PREPARED.remove(ability.caster.getUUID());
        // A plan from an earlier tick is dropped because the world may have changed since.
        // Validating at tick 500 and beginning at 501 aims again.
        if (plan == null || plan.level != ability.caster.level() || plan.tick != plan.level.getGameTime()) {
            plan = aim(ability.caster);
            inspect(ability.caster, plan, false);
        }
        Cast cast = new Cast(ability, plan, plan.level.getGameTime(),
                Math.max(1, (int) Math.ceil(ability.ability.releaseTick() / ability.speed)));
        ACTIVE.put(ability.caster.getUUID(), cast);
        publish(cast, 0);
        MagicSounds.at(plan.level, Vec3.atBottomCenterOf(plan.center), "earth_prison_charge", 1.4F, 0.85F);
        trace(cast, "earth_prison_begin", Map.of());
    }

    public static void release(AbilityInstance ability,
            AbilityDefinition.Action action, int tick) {
        Cast cast = ACTIVE.get(ability.caster.getUUID());
        // Identity comparison rejects a release from any instance other than the one that began
        // the cast stored for this caster.
        if (cast == null || cast.ability != ability) {
            throw Refusal.of("arcana.earth_prison.refusal.lost");
        }
        try {
            // This second inspection posts break events, so other mods can veto replacing non-air
            // cells before anything is placed.
            LinkedHashMap<BlockPos, BlockState> cells = inspect(ability.caster, cast.plan, true);
            place(ability.caster, cast.plan, cells);
            publish(cast, 1);
            MagicSounds.at(cast.plan.level, Vec3.atBottomCenterOf(cast.plan.center), "earth_prison_seal", 1.8F, 0.9F);
            trace(cast, "earth_prison_sealed", Map.of("blocks", cells.size(), "hardness",
                    EarthPrisonBalance.hardness(cast.plan.hardening)));
            // The two-argument remove deletes the entry only if it still maps to this cast.
            ACTIVE.remove(ability.caster.getUUID(), cast);
        } catch (IllegalStateException refused) {
            ManaPool.restore(ability.caster, ManaPool.cost(ability.caster,
                    SpellEvolution.abilityMana(ability.caster, "arcana:earth_prison",
                            ability.ability.definition().manaCost())));
            ManaPool.clearCooldown(ability.caster, "arcana:earth_prison");
            MagicServer.INSTANCE.sync(ability.caster, false);
            throw refused;
        }
    }

    private static Plan aim(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 direction = player.getLookAngle().normalize();
        Vec3 end = eye;
        // The look ray is walked in half-block steps up to 40 blocks and stops at the first sample
        // that is not loaded; end stays at the eye if even the first step fails.
        for (double distance = 0.5D; distance <= 40.0D; distance += 0.5D) {
            Vec3 candidate = eye.add(direction.scale(distance));
            if (!loaded(level, BlockPos.containing(candidate))) break;
            end = candidate;
        }
        // The clip uses block collision shapes and ignores fluids.
        BlockHitResult block = level.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 blockTarget = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : end;
        double best = eye.distanceToSqr(blockTarget);
        LivingEntity entity = null;
        // The search box spans from eye to block target, widened by 1. Each candidate's box is
        // grown by its pick radius and clipped against the ray, and the closest hit nearer than
        // the block wins.
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, new AABB(eye, blockTarget)
                .inflate(1.0D), other -> other != player && other.isAlive()
                && !other.isSpectator() && other.isPickable())) {
            var clip = candidate.getBoundingBox().inflate(candidate.getPickRadius()).clip(eye, blockTarget);
            if (clip.isPresent() && eye.distanceToSqr(clip.get()) < best) {
                best = eye.distanceToSqr(clip.get());
                entity = candidate;
            }
        }
        // The block hit point is nudged 0.01 along the hit face's normal, so a hit on a top face
        // at y 64.0 becomes 64.01, inside the block above. With no entity and no block hit, the
        // cast is refused.
        Vec3 target = entity != null ? entity.position() : switch (block.getType()) {
            case BLOCK -> blockTarget.add(block.getDirection().getStepX() * 0.01D,
                    block.getDirection().getStepY() * 0.01D, block.getDirection().getStepZ() * 0.01D);
            default -> throw Refusal.of("arcana.earth_prison.refusal.aim");
        };
        BlockPos start = BlockPos.containing(target);
        BlockPos center = null;
        // Rings at Chebyshev distance 0 to 3 are tried in order, and each ring is searched from 0
        // to 13 blocks down before the next ring starts. The center keeps the start's x and z and
        // sits one block above the ground found: start (10,70,5) with ground at (11,66,5) gives
        // (10,67,5).
        for (int lateral = 0; lateral <= 3 && center == null; lateral++) {
            for (int drop = 0; drop < 14 && center == null; drop++) {
                for (int x = -lateral; x <= lateral && center == null; x++) {
                    for (int z = -lateral; z <= lateral; z++) {
                        // Only cells on the ring's edge are visited; inner cells were covered at
                        // smaller lateral values.
                        if (Math.max(Math.abs(x), Math.abs(z)) != lateral) continue;
                        BlockPos ground = start.offset(x, -drop, z);
                        if (!loaded(level, ground)) continue;
                        BlockState state = level.getBlockState(ground);
                        if (!vegetation(state) && state.isCollisionShapeFullBlock(level, ground)
                                && state.getFluidState().isEmpty()) {
                            center = new BlockPos(start.getX(), ground.getY() + 1, start.getZ());
                            // The break leaves only the z loop; the center == null conditions end
                            // the outer loops.
                            break;
                        }
                    }
                }
            }
        }
        if (center == null) throw Refusal.of("arcana.earth_prison.refusal.no_ground");
        return new Plan(level, center, EarthPrisonBalance.hardening(
                SpellMastery.level(player, "arcana:earth_prison"),
                SpellEvolution.tier(player, "arcana:earth_prison")), level.getGameTime());
    }

    private static LinkedHashMap<BlockPos, BlockState> inspect(ServerPlayer player, Plan plan,
            boolean permissions) {
        // The caster must still be in the plan's level, alive, not a spectator, and allowed to
        // build.
        if (player.serverLevel() != plan.level || !player.isAlive() || player.isSpectator()
                || !player.getAbilities().mayBuild) {
            throw Refusal.of("arcana.earth_prison.refusal.cannot_raise");
        }
        LinkedHashMap<BlockPos, BlockState> cells = new LinkedHashMap<>();
        // Every shell cell must be loaded, allowed for interaction by both level and player,
        // permitted by ProtectionShields, and replaceable; the first failure refuses the whole
        // cast.
        for (BlockPos offset : EarthPrisonShape.shell(plan.center)) {
            if (!loaded(plan.level, offset) || !plan.level.mayInteract(player, offset)
                    || !player.mayInteract(plan.level, offset)
                    || !ProtectionShields.permits(plan.level, offset, player)) {
                throw Refusal.of("arcana.earth_prison.refusal.protected");
            }
            BlockState state = plan.level.getBlockState(offset);
            if (!replaceable(state)) {
                throw Refusal.of("arcana.earth_prison.refusal.cannot_replace",
                        state.getBlock().getName(), offset.toShortString());
            }
            // If a break listener cancels, or changes the block while handling the event, the cast
            // is refused.
            if (permissions && !state.isAir()) {
                var broken = NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(plan.level, offset, state, player));
                if (broken.isCanceled()) throw Refusal.of("arcana.earth_prison.refusal.no_replace");
                if (plan.level.getBlockState(offset) != state) {
                    throw Refusal.of("arcana.earth_prison.refusal.ground_changed");
                }
            }
            // LinkedHashMap keeps shell order and records each cell's original state for
            // comparison and rollback in place.
            cells.put(offset, state);
        }
        for (LivingEntity other : plan.level.getEntitiesOfClass(LivingEntity.class,
                EarthPrisonShape.bounds(plan.center), candidate -> candidate.isAlive()
                && !candidate.isSpectator())) {
            for (BlockPos cell : cells.keySet()) {
                // Deflating by 0.001 keeps an entity that only touches a cell face from counting
                // as occupying it.
                if (other.getBoundingBox().deflate(1.0E-3D).intersects(new AABB(cell))) {
                    throw Refusal.of("arcana.earth_prison.refusal.occupied");
                }
            }
        }
        return cells;
    }

    /**
     * Cells with block entities or fluid are never replaced.
     */
    static boolean replaceable(BlockState state) {
        return !state.hasBlockEntity() && state.getFluidState().isEmpty()
                && (state.isAir() || state.canBeReplaced() || EarthSpikeGround.accepts(state)
                        || vegetation(state));
    }

    /**
     * Vegetation may be replaced, but aim never chooses it as ground, so tree canopies cannot
     * anchor a prison.
     */
    private static boolean vegetation(BlockState state) {
        return state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES) || state.getBlock() instanceof LeavesBlock
                || state.getBlock() instanceof HugeMushroomBlock;
    }

    private static void place(ServerPlayer player, Plan plan,
            LinkedHashMap<BlockPos, BlockState> original) {
        ServerLevel level = plan.level;
        BlockState state = EarthPrisonContent.wall(plan.hardening);
        ArrayList<BlockSnapshot> snapshots = new ArrayList<>();
        ArrayList<BlockPos> changed = new ArrayList<>();
        try {
            for (var entry : original.entrySet()) {
                BlockPos cell = entry.getKey();
                // BlockState instances are shared per state, so a reference comparison detects any
                // change since inspection.
                if (!loaded(level, cell) || level.getBlockState(cell) != entry.getValue()) {
                    throw Refusal.of("arcana.earth_prison.refusal.ground_changed");
                }
                // The snapshot is taken before setBlock, so it holds the prior state for the
                // multi-block place event.
                snapshots.add(BlockSnapshot.create(level.dimension(), level, cell));
                // These flags update clients and suppress drops but skip neighbor updates; those
                // run only once the whole shell has succeeded.
                if (!level.setBlock(cell, state,
                        Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS)) {
                    throw Refusal.of("arcana.earth_prison.refusal.cannot_seal");
                }
                changed.add(cell);
            }
            // A true result means a listener canceled the placement.
            if (EventHooks.onMultiBlockPlace(player, snapshots, Direction.UP)) {
                throw Refusal.of("arcana.earth_prison.refusal.not_allowed");
            }
            // Listeners may have altered cells during the event, so each placed cell is checked
            // again.
            for (BlockPos cell : changed) {
                if (level.getBlockState(cell) != state) {
                    throw Refusal.of("arcana.earth_prison.refusal.interrupted");
                }
            }
        } catch (RuntimeException failure) {
            // Only cells that still hold the wall state are restored, so a cell that something
            // else changed in the meantime is left alone.
            for (BlockPos cell : changed) {
                if (level.getBlockState(cell) == state) {
                    level.setBlock(cell, original.get(cell),
                            Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS);
                }
            }
            throw failure;
        }
        // Neighbors are notified only after full success, so they never react to a partial shell
        // that is later rolled back.
        for (BlockPos cell : changed) {
            level.updateNeighborsAt(cell, state.getBlock());
            state.updateNeighbourShapes(level, cell,
                    Block.UPDATE_CLIENTS | Block.UPDATE_SUPPRESS_DROPS);
        }
    }

    private static boolean loaded(ServerLevel level, BlockPos pos) {
        // getChunkNow returns null for a chunk that is not loaded rather than loading it; shifting
        // by 4 converts block to chunk coordinates.
        return !level.isOutsideBuildHeight(pos) && level.getWorldBorder().isWithinBounds(pos)
                && level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    private static void publish(Cast cast, int phase) {
        // Elapsed is clamped to 0 through chargeTicks + 40, matching the bound State enforces
        // against duration.
        EarthPrisonVisuals.send(cast.plan.level, cast.ability.id, cast.plan.center, cast.plan.hardening,
                cast.chargeTicks, Math.clamp(cast.plan.level.getGameTime() - cast.born,
                        0, cast.chargeTicks + 40), phase);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // The values are copied because cancel removes entries from ACTIVE during the loop.
        for (Cast cast : List.copyOf(ACTIVE.values())) {
            Guard.run("Earth Prison", () -> {
                ServerPlayer player = cast.ability.caster;
                // A cast is canceled once the caster has died, disconnected or changed level, or
                // more than chargeTicks + 60 ticks have passed since begin.
                if (!player.isAlive() || player.hasDisconnected()
                        || player.serverLevel() != cast.plan.level
                        || cast.plan.level.getGameTime() - cast.born > cast.chargeTicks + 60) {
                    cancel(player);
                } else if (cast.plan.level.getGameTime() % 10 == 0) {
                    publish(cast, 0);
                }
            });
        }
    }

    /**
     * Only the active cast started by this same instance is canceled; a newer cast from the same
     * caster is left alone.
     */
    public static void ended(AbilityInstance ability, AbilityState ignored) {
        if (!"arcana:earth_prison".equals(ability.ability.definition().id())) return;
        Cast cast = ACTIVE.get(ability.caster.getUUID());
        if (cast != null && cast.ability == ability) cancel(ability.caster);
    }

    /**
     * The prepared plan is dropped too, and phase 2 is published only if a cast was actually
     * active.
     */
    public static void cancel(ServerPlayer player) {
        PREPARED.remove(player.getUUID());
        Cast cast = ACTIVE.remove(player.getUUID());
        if (cast != null) {
            publish(cast, 2);
            trace(cast, "earth_prison_cancel", Map.of());
        }
    }

    public static void clear() {
        // The copy is needed because cancel removes from ACTIVE.
        for (Cast cast : List.copyOf(ACTIVE.values())) cancel(cast.ability.caster);
        PREPARED.clear();
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent ignored) {
        clear();
    }

    private static void trace(Cast cast, String kind, Map<String, Object> values) {
        // Caller values go in first, so the fixed keys below overwrite any entry with the same
        // name.
        LinkedHashMap<String, Object> data = new LinkedHashMap<>(values);
        data.put("kind", kind);
        data.put("caster", cast.ability.caster.getUUID().toString());
        data.put("instance", cast.ability.id.toString());
        data.put("tick", cast.plan.level.getGameTime());
        data.put("hardening", cast.plan.hardening);
        data.put("center", List.of(cast.plan.center.getX(), cast.plan.center.getY(),
                cast.plan.center.getZ()));
        CombatTrace.record(data);
    }
}
