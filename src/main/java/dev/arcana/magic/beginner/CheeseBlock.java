/*
 * Defines a block whose only state property is a boolean AGED flag, which is declared to the state
 * definition and starts as false.
 */
package dev.arcana.magic.beginner;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** Block with a boolean aging state. */
public final class CheeseBlock extends Block {
    public static final BooleanProperty AGED = BooleanProperty.create("aged");

    public CheeseBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The superclass constructor builds stateDefinition from createBlockStateDefinition, so
        // AGED exists by this point; newly placed blocks start unaged.
        registerDefaultState(stateDefinition.any().setValue(AGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGED);
    }
}
