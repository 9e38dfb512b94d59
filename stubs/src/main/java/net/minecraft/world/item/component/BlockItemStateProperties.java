// Stand-in for Minecraft's BlockItemStateProperties: block-state property values a block item places with.
package net.minecraft.world.item.component;

import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;

public record BlockItemStateProperties(Map<String, String> properties) {
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());

    public boolean isEmpty() { return properties.isEmpty(); }

    /** The state with these property values set (names or values the block lacks are skipped). */
    public BlockState apply(BlockState state) {
        // TODO(data): set each named property once BlockState exposes its properties (getProperties/setValue by name)
        return state;
    }
}
