/*
 * Chooses and rechecks the blocks that decay_floor may break. choose enumerates every column
 * inside the circle two layers deep, orders positions nearest the floor first (the higher block
 * first on ties), and keeps up to 320 that pass permitted. permitted checks the caster's build
 * rights and protections, rejects block kinds that are protected, fluid, non-colliding or
 * unbreakable, guards the block above, and confirms the state is unchanged. With claims set it
 * also posts a break event that other mods can cancel.
 */
package dev.arcana.magic.radiation;

import dev.arcana.magic.earthprison.EarthPrisonBlock;
import dev.arcana.magic.fire.FireWorld;
import dev.arcana.magic.shield.ProtectionShields;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Conservative terrain policy: dissolve only ordinary survivable floor terrain for the caster. */
final class RadiationTerrain {

    private RadiationTerrain() {
    }

    /**
     * Returns false as soon as any rule fails; state is the expected block, not necessarily what
     * is there now.
     */
    static boolean permitted(final ServerLevel level, final ServerPlayer owner, final BlockPos pos,
            final BlockState state, final boolean claims) {
        if (!FireWorld.loaded(level, pos) || !owner.getAbilities().mayBuild || owner.isSpectator()
                || !level.mayInteract(owner, pos) || !owner.mayInteract(level, pos)
                || !ProtectionShields.permits(level, pos, owner)) return false;
        if (state.isAir() || state.hasBlockEntity() || state.getBlock() instanceof GameMasterBlock
                || !state.getFluidState().isEmpty() || state.is(Blocks.OBSIDIAN) || state.is(Blocks.CRYING_OBSIDIAN)
                || state.is(Blocks.ANCIENT_DEBRIS) || state.is(BlockTags.WITHER_IMMUNE)
                || state.getDestroySpeed(level, pos) < 0.0F || state.getCollisionShape(level, pos).isEmpty()
                || !state.canEntityDestroy(level, pos, owner)) return false;
        if (!EarthPrisonBlock.allowsSpellBlast(state, 0)) return false;
        // The block above is checked only when loaded, so breaking never undermines a block
        // entity, game-master block or unbreakable block resting on top.
        final BlockPos above = pos.above();
        if (FireWorld.loaded(level, above)) {
            final BlockState supported = level.getBlockState(above);
            if (supported.hasBlockEntity() || supported.getBlock() instanceof GameMasterBlock
                    || (!supported.isAir() && supported.getDestroySpeed(level, above) < 0.0F)) return false;
        }
        // Fails if the block changed since it was planned, so decay never breaks something it did
        // not choose.
        if (level.getBlockState(pos) != state) return false;
        // With claims set, other mods may veto the break through a break event.
        return !claims || !NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, owner)).isCanceled()
                && level.getBlockState(pos) == state;
    }

    static Map<BlockPos, BlockState> choose(final ServerLevel level, final ServerPlayer owner,
            final BlockPos floor, final double radius) {
        final ArrayList<BlockPos> positions = new ArrayList<>();
        // For radius 2.5 the bound is 3, so x and z run from -3 to 3 and inside decides which
        // columns count.
        final int bound = (int) Math.ceil(radius);
        for (int x = -bound; x <= bound; x++) for (int z = -bound; z <= bound; z++) {
            if (!RadiationBalance.inside(x, z, radius)) continue;
            // Each column contributes the floor block and the one directly under it.
            for (int depth = 0; depth < 2; depth++) positions.add(floor.offset(x, -depth, z));
        }
        positions.sort(Comparator.<BlockPos>comparingDouble(pos -> pos.distSqr(floor))
                .thenComparing(Comparator.comparingInt(Vec3i::getY).reversed()));
        final LinkedHashMap<BlockPos, BlockState> chosen = new LinkedHashMap<>();
        for (final BlockPos pos : positions) {
            if (!FireWorld.loaded(level, pos)) continue;
            final BlockState state = level.getBlockState(pos);
            if (permitted(level, owner, pos, state, true)) chosen.put(pos.immutable(), state);
            // The cap is tested after each insert, so at most 320 blocks are chosen.
            if (chosen.size() >= 320) break;
        }
        return chosen;
    }
}
