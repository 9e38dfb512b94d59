/*
 * Runs block-changing spell code inside a per-thread capture, so that each write passes through
 * checkWrite and chunk access passes through checkedChunk. Any limit or permission failure throws
 * Refused, which unwinds the operation. change records the operation with the level's block
 * snapshots, fires placement events, and then either restores every snapshot or notifies the net
 * changes. inspect runs the same kind of code in read-only mode, where any write aborts it. The
 * checks act only on the thread and level that opened the capture, so their callers must run
 * inside change or inspect.
 */
package dev.arcana.magic.greenwork;

import dev.arcana.magic.earthprison.EarthPrisonBlock;
import dev.arcana.magic.fire.FireWorld;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class GreenworkTerrain {
    private static final TagKey<Block> ORES = TagKey.create(Registries.BLOCK, ResourceLocation.parse("c:ores"));
    /**
     * One capture per thread; the entry point removes it in a finally block, so a failed operation
     * never leaves it set.
     */
    private static final ThreadLocal<Capture> ACTIVE = new ThreadLocal<>();

    public record Result(boolean accepted, List<BlockPos> positions, Component refusalText) {
        /**
         * A null or empty refusal string becomes an empty component, and any other string is used
         * as literal text.
         */
        @SuppressWarnings("deprecation") public Result(boolean accepted, List<BlockPos> positions, String refusal) {
            this(accepted, positions, refusal == null || refusal.isEmpty() ? Component.empty() : Component.literal(refusal));
        }

        @SuppressWarnings("deprecation") public String refusal() {
            return ArcanaText.english(refusalText);
        }
    }

    private static final class Refused extends RuntimeException {
        Refused(String key) {
            // Stack trace and suppression are turned off because the exception only carries a
            // translation key up to change or inspect.
            super(key, null, false, false);
        }
    }

    private static final class Capture {
        final ServerLevel level;
        final ServerPlayer player;
        final BlockPos origin;
        final boolean readOnly;
        /**
         * Distinct positions that received a changing write; its size is what is checked against
         * NATIVE_BLOCK_LIMIT.
         */
        final Set<BlockPos> positions = new HashSet<>();
        /**
         * The state last written at a position after its permission check passed. It lets later
         * writes that find that state skip the check.
         */
        final Map<BlockPos, BlockState> permitted = new HashMap<>();
        /**
         * Counts only writes that change the state, including repeated writes to the same
         * position.
         */
        int writes;

        Capture(ServerPlayer player, BlockPos origin, boolean readOnly) {
            this.player = player;
            this.level = player.serverLevel();
            this.origin = origin;
            this.readOnly = readOnly;
        }
    }

    private GreenworkTerrain() {
    }

    /**
     * True only when this thread has an active capture for this exact level.
     */
    public static boolean capturing(Level level) {
        var capture = ACTIVE.get();
        return capture != null && capture.level == level;
    }

    public static LevelChunk checkedChunk(ServerLevel level, int chunkX, int chunkZ) {
        var capture = ACTIVE.get();
        if (capture == null || capture.level != level)
            throw new IllegalStateException("No greenwork capture");
        // Origin chunk coordinates come from >> 4. A chunk more than two chunks away on either
        // axis is refused, so at most a 5 by 5 chunk area is reachable.
        if (Math.abs(chunkX - (capture.origin.getX() >> 4)) > 2 || Math.abs(chunkZ - (capture.origin.getZ() >> 4)) > 2)
            throw new Refused("arcana.greenwork.refusal.too_far");
        // getChunkNow does not load chunks, so an unloaded chunk refuses the spell instead of
        // loading it.
        var chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
        if (chunk == null)
            throw new Refused("arcana.greenwork.refusal.unloaded");
        return chunk;
    }

    /**
     * Writes outside a capture, or to a different level, pass through untouched.
     */
    public static void checkWrite(Level level, BlockPos pos, BlockState state) {
        var capture = ACTIVE.get();
        if (capture == null || capture.level != level)
            return;
        if (capture.readOnly || !GreenworkBalance.nativeOffset(
                pos.getX() - capture.origin.getX(), pos.getY() - capture.origin.getY(),
                pos.getZ() - capture.origin.getZ())) {
            throw new Refused("arcana.greenwork.refusal.outside_area");
        }
        var old = level.getBlockState(pos);
        // A write that changes nothing returns before it is counted, so it never uses up any
        // limit.
        if (old == state)
            return;
        // A bee nest placed on air is the only block-entity state allowed, since it replaces
        // nothing.
        boolean emptyNest = state.is(Blocks.BEE_NEST) && old.isAir();
        if (++capture.writes > GreenworkBalance.NATIVE_WRITE_LIMIT
                || (state.hasBlockEntity() && !emptyNest)
                || state.getBlock() instanceof GameMasterBlock) {
            throw new Refused("arcana.greenwork.refusal.unsafe");
        }
        capture.positions.add(pos.immutable());
        if (capture.positions.size() > GreenworkBalance.NATIVE_BLOCK_LIMIT)
            throw new Refused("arcana.greenwork.refusal.too_large");
        // If the stored state matches what is there now, this position was already approved and
        // written by this capture. Otherwise the old state gets a full permission check, including
        // a break event.
        if (capture.permitted.get(pos) != old) {
            if (!permitted(capture.level, capture.player, pos, old, true))
                throw new Refused("arcana.greenwork.refusal.part_protected");
            capture.permitted.put(pos.immutable(), state); // later writes over this state skip the check
        }
    }

    /**
     * Refusal, or an already active capture on this thread, yields the fallback value instead of
     * the supplier's result.
     */
    static <T> T inspect(ServerPlayer player, BlockPos origin, Supplier<T> supplier, T ignored) {
        if (ACTIVE.get() != null)
            return ignored;
        ACTIVE.set(new Capture(player, origin, true));
        try {
            return supplier.get();
        } catch (Refused refused) {
            return ignored;
        } finally {
            ACTIVE.remove();
        }
    }

    public static Result change(ServerPlayer player, BlockPos origin, BooleanSupplier operation) {
        var level = player.serverLevel();
        // Refuses when any capture or snapshot recording is already running, so a nested call
        // cannot mix its changes with another's snapshots.
        if (ACTIVE.get() != null || level.captureBlockSnapshots || !level.capturedBlockSnapshots.isEmpty())
            return new Result(false, List.of(), ArcanaText.tr("arcana.greenwork.refusal.busy"));
        var capture = new Capture(player, origin, false);
        List<BlockSnapshot> snapshots = new java.util.ArrayList<>();
        boolean accepted = false;
        Component refusal = ArcanaText.tr("arcana.greenwork.refusal.nothing");
        ACTIVE.set(capture);
        level.captureBlockSnapshots = true;
        try {
            accepted = operation.getAsBoolean();
            if (accepted) {
                // Each position is placed once, using its first captured snapshot as the previous
                // state.
                var observed = new HashSet<BlockPos>();
                for (int i = 0; i < level.capturedBlockSnapshots.size(); i++) {
                    var snapshot = level.capturedBlockSnapshots.get(i);
                    if (observed.add(snapshot.getPos()))
                        level.getBlockState(snapshot.getPos()).onPlace(
                                level, snapshot.getPos(), snapshot.getState(), false);
                }
                // The snapshots are copied before the events fire. If onPlace or an event handler
                // records further changes, the sizes differ and the whole change is refused.
                snapshots.addAll(level.capturedBlockSnapshots);
                boolean denied;
                // Several snapshots fire a multi-place event and a single snapshot fires a
                // single-place event. With none, denied stays false.
                if (snapshots.size() > 1) denied = EventHooks.onMultiBlockPlace(player, snapshots, Direction.UP);
                else denied = snapshots.size() == 1 && EventHooks.onBlockPlace(player, snapshots.getFirst(), Direction.UP);
                if (denied || snapshots.size() != level.capturedBlockSnapshots.size()) {
                    accepted = false;
                    refusal = ArcanaText.tr("arcana.greenwork.refusal.protected");
                }
            }
        } catch (Refused refused) {
            accepted = false;
            refusal = ArcanaText.tr(refused.getMessage());
        } catch (Throwable exception) {
            accepted = false;
            refusal = ArcanaText.tr("arcana.greenwork.refusal.failed");
            Guard.caught("Greenwork native growth", exception, player);
        } finally {
            // Taken again after the try, so snapshots recorded after an exception or a denial are
            // also rolled back.
            snapshots = new ArrayList<>(level.capturedBlockSnapshots);
            level.captureBlockSnapshots = false;
            level.capturedBlockSnapshots.clear();
            ACTIVE.remove();
        }
        if (!accepted) {
            level.restoringBlockSnapshots = true;
            try {
                // Restores run newest first, so a position written several times ends on its
                // earliest snapshot, the state it had before the operation.
                for (int i = snapshots.size() - 1; i >= 0; i--)
                    snapshots.get(i).restore(Block.UPDATE_CLIENTS | 16);
            } finally {
                level.restoringBlockSnapshots = false;
            }
            return new Result(false, List.of(), refusal);
        }
        var original = new LinkedHashMap<BlockPos, BlockState>();
        // putIfAbsent keeps the first snapshot for each position, which is its state before the
        // operation; the LinkedHashMap keeps first-write order.
        for (var snapshot : snapshots)
            original.putIfAbsent(snapshot.getPos(), snapshot.getState());
        var changed = new java.util.ArrayList<BlockPos>();
        for (var entry : original.entrySet()) {
            var pos = entry.getKey();
            var state = level.getBlockState(pos);
            // A position changed and then changed back counts as unchanged, gets no notification
            // and is left out of the result.
            if (state == entry.getValue())
                continue;
            changed.add(pos);
            // Sends one notification per net change, from the state before the operation to the
            // current state.
            level.markAndNotifyBlock(pos, level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4),
                    entry.getValue(), state,
                    Block.UPDATE_CLIENTS | 16, 0);
        }
        return new Result(true, List.copyOf(changed), Component.empty());
    }

    /**
     * Checks loaded chunk, build rights, spectator mode, interaction, shields and protected
     * states. Then it checks that the block still holds the expected state, and optionally posts a
     * break event.
     */
    public static boolean permitted(ServerLevel level, ServerPlayer player, BlockPos pos,
            BlockState state, boolean breakEvent) {
        if (!FireWorld.loaded(level, pos) || !player.getAbilities().mayBuild || player.isSpectator()
                || !level.mayInteract(player, pos) || !player.mayInteract(level, pos)
                || !ProtectionShields.permits(level, pos, player) || protectedState(level, pos, state)) {
            return false;
        }
        if (level.getBlockState(pos) != state)
            return false;
        if (breakEvent && !state.isAir()) {
            var event = NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player));
            if (event.isCanceled())
                return false;
        }
        // Checked again because a break-event handler may have changed the block.
        return level.getBlockState(pos) == state;
    }

    /**
     * Block entities, game-master blocks, wither-immune blocks, obsidian, ores, unbreakable blocks
     * and blocks that EarthPrisonBlock.allowsSpellBlast rejects at level 0 are all refused.
     */
    static boolean protectedState(ServerLevel level, BlockPos pos, BlockState state) {
        return state.hasBlockEntity() || state.getBlock() instanceof GameMasterBlock
                || state.is(BlockTags.WITHER_IMMUNE) || state.is(Blocks.OBSIDIAN)
                || state.is(Blocks.CRYING_OBSIDIAN) || state.is(Blocks.ANCIENT_DEBRIS) || ore(state)
                || state.getDestroySpeed(level, pos) < 0f
                || !EarthPrisonBlock.allowsSpellBlast(state, 0);
    }

    /**
     * Combines the common c:ores tag with the vanilla ore tags and the nether ores, so ores
     * outside either list are still caught.
     */
    static boolean ore(BlockState state) {
        return state.is(ORES) || state.is(BlockTags.COAL_ORES) || state.is(BlockTags.COPPER_ORES)
                || state.is(BlockTags.IRON_ORES) || state.is(BlockTags.GOLD_ORES)
                || state.is(BlockTags.REDSTONE_ORES) || state.is(BlockTags.LAPIS_ORES)
                || state.is(BlockTags.DIAMOND_ORES) || state.is(BlockTags.EMERALD_ORES)
                || state.is(Blocks.NETHER_QUARTZ_ORE) || state.is(Blocks.NETHER_GOLD_ORE)
                || state.is(Blocks.ANCIENT_DEBRIS);
    }

}
