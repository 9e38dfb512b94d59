// Stand-in for Minecraft's ButtonBlock: a button.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class ButtonBlock extends Block {
    public static final MapCodec<ButtonBlock> CODEC = simpleCodec(ButtonBlock::new);
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public ButtonBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(POWERED, false));
    }

    @Override
    protected MapCodec<? extends ButtonBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only POWERED; Minecraft's button also has FACING and FACE.
        builder.add(POWERED);
    }
}
