/*
 * Builds a mound of cobblestone and dirt where the caster aims, as a spell that runs through four
 * steps. validate aims and stores a Plan, begin turns that plan into a charge, and release fires
 * an explosion that breaks and hurts nothing and starts a Burst. The server tick then places the
 * burst's pieces as their landing ticks come due. The calls must come in that order, and begin
 * accepts only a plan made on the same game tick. State is kept in static maps: PREPARED, CHARGING
 * and LAST are keyed by caster UUID and BURSTS by cast id, while logout, server stop and the
 * cancel and end hooks clear whatever a player left behind.
 */
package dev.arcana.magic.blockblow;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.dev.control.CombatTrace;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.explosionshot.ExplosionPresentation;
import dev.arcana.magic.server.ArcanaExplosions;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SpellOutput;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class BlockBlow {
    /**
     * Aim result fixed at validation: center is the air cell resting on ground, seed drives the
     * shape hash, prepared is the game tick of validation, and paid is the mana handed back on a
     * refund.
     */
    private record Plan(ServerLevel level, BlockPos center, int mastery, int tier, int radius, long seed, long prepared,
                        double paid) {}

    /**
     * A plan being charged; duration is the charge length in ticks that is published, and started
     * is the game tick begin ran.
     */
    private record Charging(AbilityInstance ability, Plan plan, long started, int duration) {}

    /**
     * One released cast being built piece by piece; next indexes the first piece not yet tried,
     * placed and skipped count outcomes, and refunded marks an all-failed cast for stats.
     */
    private static final class Burst {
        final UUID owner;
        final UUID cast;
        final Plan plan;
        final List<BlockBlowPackets.Piece> pieces;
        final long started;
        int next;
        int placed;
        int skipped;
        boolean refunded;

        Burst(Charging charging, List<BlockBlowPackets.Piece> pieces) {
            this.owner = charging.ability.caster.getUUID();
            // The cast id is the ability instance id, so the charge, flight and ending packets of
            // one cast share a key.
            this.cast = charging.ability.id;
            this.plan = charging.plan;
            this.pieces = pieces;
            this.started = plan.level.getGameTime();
        }
    }

    private record Blast(ServerLevel level, ServerPlayer owner, Vec3 at) {}

    /**
     * Set only while release's own explosion runs, so harmless can tell that detonation apart from
     * any other on the same thread.
     */
    private static final ThreadLocal<Blast> BLAST = new ThreadLocal<>();
    /**
     * Plans waiting for begin; tick drops any older than two game ticks.
     */
    private static final Map<UUID, Plan> PREPARED = new ComboContext.CastMap<>();
    private static final Map<UUID, Charging> CHARGING = new ComboContext.CastMap<>();
    /**
     * Live bursts by cast id in start order; validate refuses new casts once 32 are live.
     */
    private static final Map<UUID, Burst> BURSTS = new LinkedHashMap<>();
    /**
     * Latest stats per owner for debug, capped at 64 owners by evicting the earliest inserted key;
     * putting an existing owner again does not move it in that order.
     */
    private static final Map<UUID, Map<String, Object>> LAST = new LinkedHashMap<>();

    private BlockBlow() {}

    /**
     * Ignores other spells; otherwise either throws a Refusal or stores a fresh Plan, dropping any
     * earlier plan first so a refused attempt leaves none behind.
     */
    public static void validate(ServerPlayer player, String spell, int mana) {
        if (!BlockBlowBalance.SPELL.equals(spell)) return;
        PREPARED.remove(player.getUUID());
        if (BURSTS.size() >= 32)
            throw Refusal.of("arcana.block_blow.refusal.busy");
        if (!player.getAbilities().mayBuild)
            throw Refusal.of("arcana.block_blow.refusal.cannot_build");
        var eye = player.getEyePosition();
        var look = player.getLookAngle();
        Vec3 end = eye;
        // Walks the ray in half-block steps up to RANGE and stops at the first unloaded point, so
        // the clip never reaches into unloaded chunks; if the first step is already unloaded, end
        // stays at the eye and nothing can be hit.
        for (double d = 0.5; d <= BlockBlowBalance.RANGE; d += 0.5) {
            var point = eye.add(look.scale(d));
            if (!loaded(player.serverLevel(), BlockPos.containing(point))) break;
            end = point;
        }
        var hit = player.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.BLOCK)
            throw Refusal.of("arcana.block_blow.refusal.aim");
        // The spell stands on the air side of the face that was hit, then moves to one above the
        // ground found in a search from one block above to eight below.
        var center = hit.getBlockPos().relative(hit.getDirection());
        var ground = ground(player.serverLevel(), center);
        if (ground == null)
            throw Refusal.of("arcana.block_blow.refusal.no_ground");
        center = new BlockPos(center.getX(), ground.getY() + 1, center.getZ());
        if (!permission(player, center))
            throw Refusal.of("arcana.block_blow.refusal.protected");
        int mastery = SpellMastery.level(player, spell);
        // Tier is capped at 1; the balance methods only test whether it is above 0.
        int tier = Math.min(1, SpellEvolution.tier(player, spell));
        // The seed is random per cast, so the same aim gives a differently hashed mound each time;
        // paid is the activation cost of the evolved mana, kept for refunds.
        Plan plan = new Plan(player.serverLevel(), center, mastery, tier,
                BlockBlowBalance.radius(mastery, tier),
                UUID.randomUUID().getLeastSignificantBits(), player.level().getGameTime(),
                ManaPool.activationCost(player, SpellEvolution.abilityMana(player, spell, mana)));
        // Dry run of the placement checks; with fewer than four placeable pieces the cast is
        // refused before it can begin.
        if (pieces(player, plan).size() < 4)
            throw Refusal.of("arcana.block_blow.refusal.no_space");
        PREPARED.put(player.getUUID(), plan);
    }

    /**
     * Must follow validate on the same game tick and in the same level; a missing or stale plan is
     * refused as shifted.
     */
    public static void begin(AbilityInstance ability) {
        if (!BlockBlowBalance.SPELL.equals(ability.ability.definition().id())) return;
        Plan plan = PREPARED.remove(ability.caster.getUUID());
        if (plan == null || plan.level != ability.caster.level()
                || plan.prepared != plan.level.getGameTime())
            throw Refusal.of("arcana.block_blow.refusal.shifted");
        Charging charging = new Charging(ability, plan, plan.level.getGameTime(),
                Math.clamp((int) Math.ceil(ability.ability.releaseTick() / ability.speed), 1, 1200));
        CHARGING.put(ability.caster.getUUID(), charging);
        // Phase 0 announces the charge, with no pieces yet.
        publish(charging, 0);
        MagicSounds.at(plan.level, Vec3.atBottomCenterOf(plan.center), "block_blow_cast", 0.9F,
                1F - plan.tier * 0.12F);
        trace(ability.caster, ability.id, "block_blow_begin",
                Map.of("radius", plan.radius, "center", coordinates(plan.center)));
    }

    /**
     * Consumes the charge only for this exact ability instance and recomputes the pieces, because
     * blocks or entities may have moved during the charge.
     */
    public static void release(AbilityInstance ability,
            AbilityDefinition.Action action, int index) {
        ServerPlayer player = ability.caster;
        Charging charging = CHARGING.remove(player.getUUID());
        if (charging == null || charging.ability != ability)
            throw Refusal.of("arcana.block_blow.refusal.lost");
        Plan plan = charging.plan;
        List<BlockBlowPackets.Piece> pieces = player.serverLevel() == plan.level
                && player.isAlive() ? pieces(player, plan) : List.of();
        // Too little room left: publishes phase 2, returns the mana and clears the cooldown before
        // refusing.
        if (pieces.size() < 4) {
            publish(charging, 2);
            refund(player, plan.paid);
            throw Refusal.of("arcana.block_blow.refusal.no_room");
        }
        Vec3 at = Vec3.atBottomCenterOf(plan.center).add(0, 0.2, 0);
        // Blast size grows with the mound: radius 3 gives 1.7 + 0.66 = 2.36 before the spell
        // output factor.
        double blastRadius = (1.7 + plan.radius * 0.22)
                * SpellOutput.factor(player, BlockBlowBalance.SPELL);
        int blastTier = plan.tier;
        ExplosionPresentation.validate(at, blastRadius, blastTier, BlockBlowBalance.VIEW);
        // The previous marker is restored afterwards, so a nested Block Blow explosion on the same
        // thread keeps its own.
        Blast prior = BLAST.get();
        BLAST.set(new Blast(plan.level, player, at));
        try {
            ArcanaExplosions.explode(player, player, at, blastRadius, blastTier,
                    BlockBlowBalance.VIEW);
        } finally {
            if (prior == null) BLAST.remove();
            else BLAST.set(prior);
        }
        Burst burst = new Burst(charging, pieces);
        BURSTS.put(burst.cast, burst);
        // Phase 1 sends the full schedule with the burst's start tick and a duration of 64.
        BlockBlowPackets.publish(plan.level, burst.cast, plan.center, plan.radius, plan.tier,
                1, 64, burst.started, pieces);
        remember(burst);
        trace(player, ability.id, "block_blow_release", Map.of("radius", plan.radius,
                "planned", pieces.size(), "center", coordinates(plan.center)));
    }

    /**
     * Runs after other listeners and, only for the explosion release is firing right now, empties
     * the affected block and entity lists so the blast breaks no blocks and damages no entities;
     * level, direct source and exact center must all match.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void harmless(ExplosionEvent.Detonate event) {
        Blast blast = BLAST.get();
        if (blast == null || event.getLevel() != blast.level
                || event.getExplosion().getDirectSourceEntity() != blast.owner
                || !event.getExplosion().center().equals(blast.at))
            return;
        Guard.rule("Block Blow blast", () -> {
            event.getAffectedBlocks().clear();
            event.getAffectedEntities().clear();
        }, () -> {
            event.getAffectedBlocks().clear();
            event.getAffectedEntities().clear();
        });
    }

    /**
     * Turns shape offsets into placeable positions anchored to each column's ground, then
     * reschedules landing ticks so no tick gets more than PLACEMENTS_PER_TICK pieces.
     */
    private static List<BlockBlowPackets.Piece> pieces(ServerPlayer player, Plan plan) {
        Map<Long, BlockPos> grounds = new HashMap<>();
        var blocked = new HashSet<Long>();
        List<BlockBlowPackets.Piece> result = new ArrayList<>();
        for (BlockBlowBalance.Offset offset : BlockBlowBalance.shape(
                plan.mastery, plan.tier, plan.seed)) {
            // Packs x into the high 32 bits and z into the low 32 bits, one key per column;
            // masking z keeps a negative z from filling the high bits with sign.
            long column = (long) offset.x() << 32 | (offset.z() & 0xffffffffL);
            // Offsets arrive sorted by landing tick and each layer lands five ticks after the one
            // below, so a failed lower layer is met first and blocking its column keeps higher
            // layers from floating.
            if (blocked.contains(column)) continue;
            if (!grounds.containsKey(column))
                grounds.put(column, ground(plan.level,
                        plan.center.offset(offset.x(), 0, offset.z())));
            BlockPos floor = grounds.get(column);
            if (floor == null) {
                blocked.add(column);
                continue;
            }
            // Layer y sits y + 1 above the ground block, so layer 0 rests directly on it.
            BlockPos pos = floor.above(1 + offset.y());
            if (!permission(player, pos) || !plan.level.getBlockState(pos).isAir()
                    || occupied(plan.level, pos)) {
                blocked.add(column);
                continue;
            }
            result.add(new BlockBlowPackets.Piece(pos, offset.material(),
                    offset.launch(), offset.flight()));
        }
        // Pieces arrive in nondecreasing landing order; landing is the tick being filled and count
        // its pieces so far. For example, 25 pieces all due at tick 14 become 20 at tick 14 and 5
        // at tick 15, and those 5 get one more flight tick.
        List<BlockBlowPackets.Piece> scheduled = new ArrayList<>();
        int landing = 0;
        int count = 0;
        for (BlockBlowPackets.Piece piece : result) {
            if (piece.lands() > landing) {
                landing = piece.lands();
                count = 0;
            }
            if (count >= BlockBlowBalance.PLACEMENTS_PER_TICK) {
                landing++;
                count = 0;
            }
            count++;
            scheduled.add(new BlockBlowPackets.Piece(piece.position(),
                    piece.material(), piece.launch(), landing - piece.launch()));
        }
        return List.copyOf(scheduled);
    }

    /**
     * Scans from one block above down to eight below and returns the first full-collision block
     * without a block entity or fluid, or null; unloaded cells are skipped, not treated as ground.
     */
    private static BlockPos ground(ServerLevel level, BlockPos at) {
        for (int y = 1; y >= -8; y--) {
            BlockPos pos = at.offset(0, y, 0);
            if (!loaded(level, pos)) continue;
            var state = level.getBlockState(pos);
            if (!state.hasBlockEntity() && state.getFluidState().isEmpty()
                    && state.isCollisionShapeFullBlock(level, pos)) return pos;
        }
        return null;
    }

    /**
     * True only inside build height and the world border, and only where the chunk is already
     * loaded; getChunkNow does not load one.
     */
    private static boolean loaded(ServerLevel level, BlockPos pos) {
        return !level.isOutsideBuildHeight(pos)
                && level.getWorldBorder().isWithinBounds(pos)
                && level.getChunkSource().getChunkNow(
                        pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    /**
     * Checked at validation, at release and again for each block before and after it is written,
     * so losing build rights or entering a shielded area mid-cast stops later placements.
     */
    private static boolean permission(ServerPlayer player, BlockPos pos) {
        return player.isAlive() && !player.isSpectator()
                && player.getAbilities().mayBuild
                && loaded(player.serverLevel(), pos)
                && player.serverLevel().mayInteract(player, pos)
                && player.mayInteract(player.serverLevel(), pos)
                && ProtectionShields.permits(player.serverLevel(), pos, player);
    }

    /**
     * A living or pickable non-spectator entity within 0.12 of the cell counts, so no block is set
     * where one stands.
     */
    private static boolean occupied(ServerLevel level, BlockPos pos) {
        return !level.getEntities((Entity) null, new AABB(pos).inflate(0.12), entity ->
                !entity.isSpectator() && (entity instanceof LivingEntity
                        || entity.isPickable())).isEmpty();
    }

    /**
     * Places one piece if its cell is still free air over a solid block without fluid and reports
     * whether it stuck; the tick counts false as skipped.
     */
    private static boolean settle(ServerPlayer player, BlockBlowPackets.Piece piece) {
        var level = player.serverLevel();
        var pos = piece.position();
        if (!permission(player, pos) || !loaded(level, pos.below())
                || !level.getBlockState(pos).isAir() || occupied(level, pos))
            return false;
        var below = level.getBlockState(pos.below());
        if (!below.isCollisionShapeFullBlock(level, pos.below())
                || !below.getFluidState().isEmpty()) return false;
        // Material 0 is cobblestone; any other value is dirt.
        var block = piece.material() == 0
                ? Blocks.COBBLESTONE.defaultBlockState()
                : Blocks.DIRT.defaultBlockState();
        var snapshot = BlockSnapshot.create(level.dimension(), level, pos);
        boolean accepted = false;
        try {
            // The first write leaves out UPDATE_CLIENTS, so clients are not sent the block until
            // the place event and the rechecks pass.
            if (!level.setBlock(pos, block, Block.UPDATE_SUPPRESS_DROPS
                    | Block.UPDATE_KNOWN_SHAPE)) return false;
            // onBlockPlace returns true when a listener cancels; the state compare catches a
            // listener that changed the block.
            if (EventHooks.onBlockPlace(player, snapshot, Direction.UP)
                    || !permission(player, pos) || occupied(level, pos)
                    || level.getBlockState(pos) != block) return false;
            accepted = true;
            level.sendBlockUpdated(pos, snapshot.getState(), block, Block.UPDATE_CLIENTS);
            level.updateNeighborsAt(pos, block.getBlock());
            block.updateNeighbourShapes(level, pos, Block.UPDATE_SUPPRESS_DROPS
                    | Block.UPDATE_CLIENTS);
            return true;
        } finally {
            // Roll back a placement that was vetoed after the block was written.
            if (!accepted && level.getBlockState(pos) == block)
                level.setBlock(pos, snapshot.getState(), Block.UPDATE_SUPPRESS_DROPS
                        | Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Plans from a validate whose begin never came are dropped after two game ticks.
        PREPARED.entrySet().removeIf(entry -> entry.getValue().level.getGameTime()
                - entry.getValue().prepared > 2);
        // Iterates a copy because stop and completion remove entries from BURSTS.
        for (Burst burst : List.copyOf(BURSTS.values())) {
            Guard.run("Block Blow", () -> {
                var player = event.getServer().getPlayerList().getPlayer(burst.owner);
                var level = burst.plan.level;
                if (player == null || player.hasDisconnected() || !player.isAlive()
                        || player.serverLevel() != level) {
                    stop(burst);
                    return;
                }
                // A frozen caster pauses placement, but age follows game time, so due pieces pile
                // up and are worked off at most 20 per tick afterwards.
                if (TimeStop.frozen(player)) return;
                long age = level.getGameTime() - burst.started;
                int tickPlaced = 0;
                int inspected = 0;
                // Takes pieces in order while they are due, trying at most PLACEMENTS_PER_TICK per
                // burst per tick; a failed piece is counted and not retried.
                while (burst.next < burst.pieces.size()
                        && burst.pieces.get(burst.next).lands() <= age
                        && inspected++ < BlockBlowBalance.PLACEMENTS_PER_TICK) {
                    var piece = burst.pieces.get(burst.next++);
                    if (settle(player, piece)) {
                        burst.placed++;
                        tickPlaced++;
                    } else burst.skipped++;
                }
                // Settle sounds play on ticks where age is a multiple of 3, louder for larger
                // radii.
                if (tickPlaced > 0 && age % 3 == 0) {
                    MagicSounds.at(level, Vec3.atBottomCenterOf(burst.plan.center),
                            "block_blow_settle", 0.35F + burst.plan.radius * 0.035F,
                            0.85F + (age % 7) * 0.025F);
                    level.playSound(null, burst.plan.center,
                            SoundEvents.STONE_PLACE, SoundSource.PLAYERS, 0.3F, 0.65F);
                }
                remember(burst);
                if (burst.next == burst.pieces.size()) {
                    // If no block could be placed, the mana and cooldown are returned and the
                    // caster is told the area refused it.
                    if (burst.placed == 0) {
                        refund(player, burst.plan.paid);
                        burst.refunded = true;
                        MagicServer.notice(player, "INFO",
                                ArcanaText.tr("arcana.block_blow.refused_area"));
                    }
                    remember(burst);
                    trace(player, burst.cast, "block_blow_settled", stats(burst));
                    BURSTS.remove(burst.cast);
                }
            });
        }
    }

    /**
     * Returns the paid mana, clears the spell cooldown and syncs the player's magic state.
     */
    private static void refund(ServerPlayer player, double paid) {
        ManaPool.restore(player, paid);
        ManaPool.clearCooldown(player, BlockBlowBalance.SPELL);
        MagicServer.INSTANCE.sync(player, false);
    }

    /**
     * Publishes charge state without pieces: phase 0 from begin, phase 2 when a charge ends
     * without a burst.
     */
    private static void publish(Charging charging, int phase) {
        Plan plan = charging.plan;
        BlockBlowPackets.publish(plan.level, charging.ability.id, plan.center,
                plan.radius, plan.tier, phase, charging.duration, charging.started, List.of());
    }

    /**
     * Clears the charge and any pending plan; after a successful release the charge is already
     * gone, so no phase 2 is sent then.
     */
    public static void ended(AbilityInstance ability, AbilityState state) {
        if (!BlockBlowBalance.SPELL.equals(ability.ability.definition().id())) return;
        Charging charging = CHARGING.remove(ability.caster.getUUID());
        if (charging != null) publish(charging, 2);
        PREPARED.remove(ability.caster.getUUID());
    }

    /**
     * Same cleanup as ended, but for any spell.
     */
    public static void cancel(ServerPlayer player) {
        PREPARED.remove(player.getUUID());
        Charging charging = CHARGING.remove(player.getUUID());
        if (charging != null) publish(charging, 2);
    }

    /**
     * Ends a burst early: unplaced pieces are abandoned without a refund, and phase 2 with
     * duration 1 is published.
     */
    private static void stop(Burst burst) {
        BURSTS.remove(burst.cast);
        BlockBlowPackets.publish(burst.plan.level, burst.cast, burst.plan.center,
                burst.plan.radius, burst.plan.tier, 2, 1, burst.started, List.of());
        remember(burst);
    }

    /**
     * Resets all state, publishing phase 2 for each charge and stopping each burst before the maps
     * are emptied.
     */
    public static void clear() {
        for (Charging charging : CHARGING.values()) publish(charging, 2);
        CHARGING.clear();
        PREPARED.clear();
        for (Burst burst : List.copyOf(BURSTS.values())) stop(burst);
        LAST.clear();
        BlockBlowPackets.clear();
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Cancels the leaving player's charge and plan, stops the bursts they own and forgets
        // their stats.
        if (event.getEntity() instanceof ServerPlayer player) {
            cancel(player);
            for (Burst burst : List.copyOf(BURSTS.values()))
                if (burst.owner.equals(player.getUUID())) stop(burst);
            LAST.remove(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        clear();
    }

    private static List<Integer> coordinates(BlockPos pos) {
        return List.of(pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * The phase is flight before any piece is tried, settling while some remain and settled once
     * all have been tried.
     */
    private static Map<String, Object> stats(Burst burst) {
        return Map.of("cast", burst.cast.toString(), "radius", burst.plan.radius,
                "planned", burst.pieces.size(), "placed", burst.placed,
                "skipped", burst.skipped, "pending", burst.pieces.size() - burst.next,
                "center", coordinates(burst.plan.center), "refunded", burst.refunded,
                "phase", burst.next == burst.pieces.size() ? "settled"
                        : burst.next == 0 ? "flight" : "settling");
    }

    private static void remember(Burst burst) {
        if (LAST.size() >= 64 && !LAST.containsKey(burst.owner))
            LAST.remove(LAST.keySet().iterator().next());
        LAST.put(burst.owner, stats(burst));
    }

    /**
     * Reports for one player whether a charge is held, stats of their live bursts and their last
     * remembered stats.
     */
    public static Map<String, Object> debug(ServerPlayer player) {
        return Map.of("charging", CHARGING.containsKey(player.getUUID()),
                "bursts", BURSTS.values().stream().filter(b -> b.owner.equals(player.getUUID()))
                        .map(BlockBlow::stats).toList(),
                "last", LAST.getOrDefault(player.getUUID(), Map.of()));
    }

    /**
     * Copies detail and adds kind, caster, instance and game tick, overwriting any detail keys
     * with those names.
     */
    private static void trace(ServerPlayer player, UUID cast, String kind,
            Map<String, Object> detail) {
        var result = new LinkedHashMap<String, Object>(detail);
        result.put("kind", kind);
        result.put("caster", player.getUUID().toString());
        result.put("instance", cast.toString());
        result.put("tick", player.level().getGameTime());
        CombatTrace.record(result);
    }
}
