/*
 * Defines a block whose behaviour lives in its block entity, with a fixed three-tier shape. A
 * right-click on the client opens the turret screen through the ShieldTurrets.screen consumer with
 * the block position. On the server, a ticker runs ShieldTurretBlockEntity.serverTick. When the
 * block is replaced by a different block on the server, its entry keyed by the packed position is
 * removed from ShieldTurrets.records, and a visual in the turret's form is sent just above the
 * block.
 */
package dev.arcana.magic.shield;

import com.mojang.serialization.MapCodec;

import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.util.Guard;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The <em>Shield Turret</em> block. The mechanics live in {@link ShieldTurretBlockEntity}, the turret
 * records in {@link ShieldTurrets}.
 */
public final class ShieldTurretBlock extends BaseEntityBlock {
    /**
     * Rebuilds the block from its properties alone, matching the single-argument constructor.
     */
    public static final MapCodec<ShieldTurretBlock> CODEC = simpleCodec(ShieldTurretBlock::new);

    /**
     * Block.box works in sixteenths: a 12x3x12 base, a 6x4x6 stem from height 3 to 7, and a
     * 10x2x10 cap from 7 to 9, so the shape is 9/16 of a block tall.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(2, 0, 2, 14, 3, 14),
            Block.box(5, 3, 5, 11, 7, 11),
            Block.box(3, 7, 3, 13, 9, 13));

    public ShieldTurretBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Block properties: no loot table, high blast resistance, glowing, not pushable, no spawns. */
    static BlockBehaviour.Properties settings() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_LIGHT_BLUE)
                .strength(3.0F, 1200.0F).noLootTable().noOcclusion()
                .lightLevel(state -> 9)
                .sound(SoundType.AMETHYST_CLUSTER)
                .pushReaction(PushReaction.BLOCK)
                .isValidSpawn((state, level, pos, type) -> Blocks.never(state, level, pos, type))
                .isRedstoneConductor((state, level, pos) -> false);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(final BlockState state) {
        // BaseEntityBlock renders as INVISIBLE by default, so MODEL is needed for the block model
        // to be drawn.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new ShieldTurretBlockEntity(pos, state);
    }

    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level,
            final BlockPos pos, final CollisionContext context) {
        return SHAPE;
    }

    /**
     * Returns false for every entity, so no entity can destroy the block through this hook.
     */
    @Override
    public boolean canEntityDestroy(final BlockState state, final BlockGetter level, final BlockPos pos,
            final Entity entity) {
        return false;
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
            final Player player, final BlockHitResult hit) {
        if (level.isClientSide) {
            // Only the client opens the screen; the server does nothing here beyond returning the
            // result below.
            Guard.run("Shield Turret (screen)", () -> ShieldTurrets.screen.accept(pos));
        }
        // Yields SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
            final BlockEntityType<T> type) {
        // There is no ticker on the client. createTickerHelper also yields null unless the type is
        // TURRET_ENTITY, so only the turret's own block entity is ticked, and only on the server.
        return level.isClientSide ? null : createTickerHelper(type, ShieldTurretContent.TURRET_ENTITY,
                (tickLevel, pos, blockState, entity) -> ShieldTurretBlockEntity.serverTick(
                        tickLevel, pos, blockState, entity));
    }

    @Override
    protected void onRemove(final BlockState state, final Level level, final BlockPos pos,
            final BlockState newState, final boolean moved) {
        // A change to another state of the same block keeps the record. Only a real replacement or
        // removal on the server drops it.
        if (!state.is(newState.getBlock()) && level instanceof final ServerLevel server) {
            // Drop this turret's record, then play the removal visual in the turret's form.
            Guard.always("Shield Turret (records)", () ->
                    ShieldTurrets.records(server).remove(pos.asLong()));
            // Read before super.onRemove, which discards the block entity when the block changes.
            // Form 0 is used when no turret entity is present.
            final int form = level.getBlockEntity(pos) instanceof final ShieldTurretBlockEntity turret
                    ? turret.form() : 0;
            Guard.run("Shield Turret", () -> ArtsVisuals.make(server, 715)
                    .part(5).power(0, form)
                    .at(Vec3.atBottomCenterOf(pos).add(0, 0.86, 0))
                    .duration(16).send());
        }
        // Runs last so that the block entity is still readable above.
        super.onRemove(state, level, pos, newState, moved);
    }
}
