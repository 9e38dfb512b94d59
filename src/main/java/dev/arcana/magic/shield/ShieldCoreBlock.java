/*
 * The block half of the shield core: it carries the LIT state, makes a ShieldCoreBlockEntity for
 * each placed core and ticks it on the server only. On the server, an empty-handed use calls
 * ShieldService.open, and an item that ShieldFuel accepts goes to ShieldService.offer; any other
 * item passes to the default interaction instead. When the core is replaced by a different block,
 * ProtectionShields.destroyed runs through Guard.always with the RECORDS argument, and only then
 * does the vanilla removal happen.
 */
package dev.arcana.magic.shield;

import com.mojang.serialization.MapCodec;

import dev.arcana.util.Guard;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The <em>Shield Core</em> block: the dome's heart. Its state lives in {@link ShieldCoreBlockEntity};
 * LIT shows whether the dome stands. Use opens the core's screen, and a fuel or mending item in hand
 * is offered to it.
 */
public final class ShieldCoreBlock extends BaseEntityBlock {
    /**
     * Built from the block properties alone; codec() returns it.
     */
    public static final MapCodec<ShieldCoreBlock> CODEC = simpleCodec(ShieldCoreBlock::new);
    /**
     * Starts false in the default state; the light level in settings reads it, giving 15 while lit
     * and 6 otherwise.
     */
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    public ShieldCoreBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        // LIT already exists in stateDefinition here because the Block constructor has called
        // createBlockStateDefinition.
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    /** Unbreakable by hand, no loot, glowing while lit, not pushable, no spawns. */
    static BlockBehaviour.Properties settings() {
        // A hardness of -1 keeps players from mining it, and the resistance of 3,600,000 stops
        // explosions; with noLootTable, breaking it in creative drops nothing.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_LIGHT_BLUE)
                .strength(-1.0F, 3_600_000.0F).noLootTable()
                .lightLevel(state -> state.getValue(LIT) ? 15 : 6)
                .sound(SoundType.AMETHYST)
                .pushReaction(PushReaction.BLOCK)
                .isValidSpawn((state, level, pos, type) -> Blocks.never(state, level, pos, type));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        // Without this, the LIT lookups in the constructor and in settings would fail.
        builder.add(LIT);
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
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new ShieldCoreBlockEntity(pos, state);
    }

    @Override
    public boolean canEntityDestroy(final BlockState state, final BlockGetter level, final BlockPos pos,
            final Entity entity) {
        // No entity can break the core, whichever kind it is.
        return false;
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
            final Player player, final BlockHitResult hit) {
        // The server decides whether the screen opens and tells the client.
        if (player instanceof ServerPlayer server) {
            // On the client nothing is sent from here; the screen appears only if the server opens
            // it.
            ShieldService.open(server, pos);
        }
        // Gives SUCCESS on the client so the arm swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(final ItemStack stack, final BlockState state, final Level level,
            final BlockPos pos, final Player player, final InteractionHand hand, final BlockHitResult hit) {
        // Only fuel and mending items are offered; anything else falls through to a plain use.
        if (!ShieldFuel.accepted(stack)) {
            // Vanilla then calls useWithoutItem when the hand is the main hand, so the screen can
            // still open with a non-fuel item held.
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (player instanceof ServerPlayer server) {
            // The stack itself is passed, so any use of the item happens inside offer.
            ShieldService.offer(server, pos, stack);
        }
        // Reported as handled on both sides even though only the server acted, so the item's own
        // use does not also run.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
            final BlockEntityType<T> type) {
        // The client gets no ticker. createTickerHelper also returns null unless the type is
        // CORE_ENTITY.
        return level.isClientSide ? null : createTickerHelper(type, ShieldContent.CORE_ENTITY,
                ShieldCoreBlockEntity::serverTick);
    }

    @Override
    protected void onRemove(final BlockState state, final Level level, final BlockPos pos,
            final BlockState newState, final boolean moved) {
        // A change of LIT alone keeps the dome; only a real replacement drops its record.
        if (!state.is(newState.getBlock()) && level instanceof final ServerLevel server) {
            // state.is(newState.getBlock()) is true when the only change is a property such as LIT
            // flipping, so the dome record is dropped only when the core block is actually gone.
            Guard.always(ProtectionShields.RECORDS, () -> ProtectionShields.destroyed(server, pos));
        }
        // Must still run: the vanilla removal takes away the block entity when the block changes.
        super.onRemove(state, level, pos, newState, moved);
    }
}
