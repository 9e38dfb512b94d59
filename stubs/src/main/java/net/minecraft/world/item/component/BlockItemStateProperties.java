// Stand-in for Minecraft's BlockItemStateProperties: block-state property values a block item places with.
package net.minecraft.world.item.component;

import java.util.Map;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public record BlockItemStateProperties(Map<String, String> properties) {
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());

    /** The state with these property values set (names or values the block lacks are skipped). */
    public BlockState apply(BlockState state) {
        StateDefinition<Block, BlockState> definition = state.getBlock().getStateDefinition();
        for (Map.Entry<String, String> e : properties.entrySet()) {
            Property<?> property = definition.getProperty(e.getKey());
            if (property != null) state = NbtUtils.setValue(state, property, e.getValue());
        }
        return state;
    }
}
