/*
 * A two-block bench whose halves keep each other alive. Placement first checks that the cell
 * beside the clicked one can be replaced, then setPlacedBy fills that cell with a twin that has
 * RIGHT set. From then on, each half checks its partner in updateShape and turns to air once the
 * partner stops matching. otherDirection is the single rule that links the two positions, and
 * complete() repeats the matching test, so use opens the ComboMenu only on an intact pair.
 */
package dev.arcana.magic.combo;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The spell-weaving bench: two halves side by side, facing the player who set it. The left half is
 * where it was placed; the right half stands to its side. Breaking either half takes the other.
 */
public final class ComboWorkbenchBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<ComboWorkbenchBlock> CODEC = simpleCodec(ComboWorkbenchBlock::new);
    /**
     * False on the half that was placed and true on the half added beside it, so an intact bench
     * holds one of each.
     */
    public static final BooleanProperty RIGHT = BooleanProperty.create("right");
    private static final Component TITLE = Component.translatable("container.arcana.spellweaving_bench");

    public ComboWorkbenchBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Facing is replaced at placement; RIGHT stays false, so the placed block is always the
        // left half.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(RIGHT, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or the setValue and getValue calls on them
        // throw.
        builder.add(FACING, RIGHT);
    }

    /** Where the partner half stands: to the left half's right, and back again. */
    public static Direction otherDirection(BlockState state) {
        // Each half looks toward the other: facing NORTH, the left half looks clockwise to EAST,
        // and the right half standing there looks counter-clockwise to WEST, back at it.
        Direction facing = state.getValue(FACING);
        return state.getValue(RIGHT) ? facing.getCounterClockWise() : facing.getClockWise();
    }

    /** Whether a bench half stands at pos with its matching partner beside it. */
    public static boolean complete(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof ComboWorkbenchBlock)) {
            return false;
        }
        // The neighbour must be this block with the same facing and the opposite RIGHT, so two
        // left halves side by side do not make a bench.
        BlockState other = level.getBlockState(pos.relative(otherDirection(state)));
        return other.is(state.getBlock()) && other.getValue(FACING) == state.getValue(FACING)
                && other.getValue(RIGHT) != state.getValue(RIGHT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front turns back toward the placing player, and this state is the left half that
        // otherDirection is worked from.
        BlockState state = defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        BlockPos other = context.getClickedPos().relative(otherDirection(state));
        Level level = context.getLevel();
        // The right half needs room too, or nothing is placed.
        return level.getBlockState(other).canBeReplaced(context) && level.getWorldBorder().isWithinBounds(other)
                ? state : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server places the right half, which copies facing from the placed state; it
        // then notifies and reshapes the left half's neighbours.
        if (!level.isClientSide) {
            level.setBlock(pos.relative(otherDirection(state)), state.setValue(RIGHT, true), Block.UPDATE_ALL);
            level.blockUpdated(pos, Blocks.AIR);
            state.updateNeighbourShapes(level, pos, Block.UPDATE_ALL);
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        // A half whose partner is gone goes too.
        if (direction == otherDirection(state)) {
            // Same test as complete(); a half that fails it becomes air, which in turn triggers
            // the same check in any other neighbouring half.
            return neighbor.is(this) && neighbor.getValue(FACING) == state.getValue(FACING)
                    && neighbor.getValue(RIGHT) != state.getValue(RIGHT) ? state : Blocks.AIR.defaultBlockState();
        }
        // Changes on the other sides fall back to the default shape update.
        return super.updateShape(state, direction, neighbor, level, pos, neighborPos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // In creative the partner is removed without drops (flag 32 suppresses them).
        if (!level.isClientSide && player.isCreative()) {
            BlockPos other = pos.relative(otherDirection(state));
            BlockState partner = level.getBlockState(other);
            // Facing is not compared here, only block and opposite side; the event is passed the
            // partner's state id so it shows that block.
            if (partner.is(this) && partner.getValue(RIGHT) != state.getValue(RIGHT)) {
                level.setBlock(other, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                level.levelEvent(player, 2001, other, Block.getId(partner));
            }
        }
        // The half the player broke goes through the normal break path.
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // The client claims success without checks; the server alone decides whether a menu opens.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        // An incomplete half opens nothing but still consumes the use.
        if (complete(level, pos)) {
            // The menu is given a level and position access for this half.
            player.openMenu(new SimpleMenuProvider((id, inventory, user) ->
                    new ComboMenu(id, inventory, ContainerLevelAccess.create(level, pos)), TITLE));
        }
        return InteractionResult.CONSUME;
    }
}
