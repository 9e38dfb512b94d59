package dev.arcana.magic.shield;

import dev.arcana.util.Guard;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A support beam linked to one shield core. It drops itself as an item once that core no longer
 * claims it.
 */
public final class ShieldPylonBlockEntity extends BlockEntity {

    /**
     * Long.MIN_VALUE marks an unlinked pylon and is never used as a core position.
     */
    private long core = Long.MIN_VALUE;

    public ShieldPylonBlockEntity(BlockPos pos, BlockState state) {
        super(ShieldContent.PYLON_ENTITY, pos, state);
    }

    public long core() {
        return core;
    }

    /** Called by the core: a pylon never claims a core on its own. */
    void link(long core) {
        this.core = core;
        setChanged();
    }

    static void serverTick(Level level, BlockPos pos, BlockState state, ShieldPylonBlockEntity pylon) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        // Offset by position so beams do not all check on the same tick.
        if (Math.floorMod(level.getGameTime() + pos.asLong(), 40) != 0) {
            return;
        }
        // Guarded so one failing beam cannot take the level down with it.
        Guard.always("Protection Shield (beams)", () -> pylon.check(server));
    }

    /**
     * Waits while the linked core's chunk is unloaded. Otherwise, if there is no linked core, or it
     * is gone, or it no longer lists this pylon, the beam falls.
     */
    private void check(ServerLevel level) {
        var home = BlockPos.of(core);
        // An unloaded core cannot be judged, so the pylon waits rather than falling for a core
        // that is merely out of range.
        if (core != Long.MIN_VALUE && !level.isLoaded(home)) {
            return;
        }
        if (core != Long.MIN_VALUE
            && level.getBlockEntity(home) instanceof ShieldCoreBlockEntity owner
            && owner.hasPylon(worldPosition.asLong())) {
            return;
        }
        var at = worldPosition.getCenter();
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 0.3, at.z, 12, 0.2, 0.4, 0.2, 0.02);
        // The block is removed before the item drops, so one check drops at most one beam.
        level.removeBlock(worldPosition, false);
        Block.popResource(level, worldPosition, new ItemStack(ShieldTurretContent.SUPPORT_BEAM));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putLong("core", core);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // An older save without the key loads as unlinked and falls on its next check.
        core = tag.contains("core") ? tag.getLong("core") : Long.MIN_VALUE;
    }
}
