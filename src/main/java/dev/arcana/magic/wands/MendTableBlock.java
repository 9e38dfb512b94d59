/*
 * A block that turns to face the player who placed it. When used with an empty hand on the server,
 * it opens a MendTableMenu bound to its own level and position. FACING is its only state property,
 * and the codec rebuilds it from its properties alone.
 */
package dev.arcana.magic.wands;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/** The Mend Table: faces the player who set it, and opens the {@link MendTableMenu} on use. */
public final class MendTableBlock extends HorizontalDirectionalBlock {
  /**
   * Built from the block properties only, with no extra fields.
   */
  public static final MapCodec<MendTableBlock> CODEC = simpleCodec(MendTableBlock::new);
  private static final Component TITLE = Component.translatable("container.arcana.mend_table");

  public MendTableBlock(BlockBehaviour.Properties properties) {
    super(properties);
    // FACING needs a value in the default state; NORTH is used until placement sets the real one.
    registerDefaultState(stateDefinition.any().setValue(FACING, net.minecraft.core.Direction.NORTH));
  }

  @Override
  protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
    return CODEC;
  }

  @Override
  protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    builder.add(FACING);
  }

  @Override
  public BlockState getStateForPlacement(BlockPlaceContext context) {
    // Turns the table back toward the placer. A player looking north places a table facing south.
    return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
  }

  @Override
  protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
      BlockHitResult hit) {
    // The client only reports success, and no menu is opened there.
    if (level.isClientSide) return InteractionResult.SUCCESS;
    // The server builds the menu with the real table position; the client gets the buffer constructor.
    player.openMenu(new SimpleMenuProvider((id, inventory, user) ->
        new MendTableMenu(id, inventory, ContainerLevelAccess.create(level, pos)), TITLE));
    // The server has opened the menu and consumes the interaction.
    return InteractionResult.CONSUME;
  }
}
