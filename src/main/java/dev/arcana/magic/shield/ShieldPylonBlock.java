/*
 * The block half of a pylon: a thin post with a constant glow that creates a
 * ShieldPylonBlockEntity for each placed block, ticks it on the server only, and cannot be broken
 * by entities. When the block is replaced by a different one, ProtectionShields.pylonRemoved runs
 * through Guard.always with the RECORDS argument before the vanilla removal. It has no state
 * properties and no use handlers.
 */
package dev.arcana.magic.shield;

import com.mojang.serialization.MapCodec;

import dev.arcana.util.Guard;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The <em>Support Beam</em> pylon: feeds fuel to the core it is linked to. The link lives in
 * {@link ShieldPylonBlockEntity}; removing the block takes it off every dome that lists it.
 */
public final class ShieldPylonBlock extends BaseEntityBlock {
    /**
     * Built from the block properties alone; codec() returns it.
     */
    public static final MapCodec<ShieldPylonBlock> CODEC = simpleCodec(ShieldPylonBlock::new);

    /**
     * Block.box works in sixteenths of a block, so this is a 6 by 6 column centred in the cell and
     * a full block tall; the default collision shape reuses it.
     */
    private static final VoxelShape SHAPE = Block.box(5, 0, 5, 11, 16, 11);

    public ShieldPylonBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Sturdy, no loot table (the beam drops itself when unlinked), glowing, not pushable, no spawns. */
    static BlockBehaviour.Properties settings() {
        // Hardness 3 and resistance 1200 make it minable but blast-proof. noOcclusion keeps
        // neighbouring faces drawn around the narrow post, and the light level is 10 whatever the
        // state.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_LIGHT_BLUE)
                .strength(3.0F, 1200.0F).noLootTable().noOcclusion()
                .lightLevel(state -> 10)
                .sound(SoundType.AMETHYST_CLUSTER)
                .pushReaction(PushReaction.BLOCK)
                .isValidSpawn((state, level, pos, type) -> Blocks.never(state, level, pos, type));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(final BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level,
            final BlockPos pos, final CollisionContext context) {
        // The same column serves every state and every collision context.
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new ShieldPylonBlockEntity(pos, state);
    }

    @Override
    public boolean canEntityDestroy(final BlockState state, final BlockGetter level, final BlockPos pos,
            final Entity entity) {
        // No entity can break a pylon.
        return false;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
            final BlockEntityType<T> type) {
        // The client gets no ticker, and createTickerHelper returns null unless the type is
        // PYLON_ENTITY.
        return level.isClientSide ? null : createTickerHelper(type, ShieldContent.PYLON_ENTITY,
                ShieldPylonBlockEntity::serverTick);
    }

    @Override
    protected void onRemove(final BlockState state, final Level level, final BlockPos pos,
            final BlockState newState, final boolean moved) {
        // If the same block stays in place, the links are kept. Only a real replacement on the
        // server takes this pylon off the shield records.
        if (!state.is(newState.getBlock()) && level instanceof final ServerLevel server) {
            Guard.always(ProtectionShields.RECORDS, () -> ProtectionShields.pylonRemoved(server, pos));
        }
        // Must still run so the vanilla removal takes away the pylon's block entity.
        super.onRemove(state, level, pos, newState, moved);
    }
}
