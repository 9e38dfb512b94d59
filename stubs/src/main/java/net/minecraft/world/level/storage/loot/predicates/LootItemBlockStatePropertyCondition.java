// Stand-in for Minecraft's LootItemBlockStatePropertyCondition ("minecraft:block_state_property"): the broken block is the given
// block with the given property values (by their names).
package net.minecraft.world.level.storage.loot.predicates;

import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * Only exact value names are matched here, unlike Minecraft's property predicate, which also
 * accepts min/max ranges.
 */
public record LootItemBlockStatePropertyCondition(Block block, Map<String, String> properties) implements LootItemCondition {
    @Override
    public String typeId() {
        return "minecraft:block_state_property";
    }

    @Override
    public boolean test(LootContext context) {
        BlockState state = context.getParamOrNull(LootContextParams.BLOCK_STATE);
        if (state == null || !state.is(block)) return false;
        for (Map.Entry<String, String> want : properties.entrySet()) {
            Property<?> property = block.getStateDefinition().getProperty(want.getKey());
            if (property == null || !want.getValue().equals(valueName(property, state))) return false;
        }
        return true;
    }

    private static <T extends Comparable<T>> String valueName(Property<T> property, BlockState state) {
        return property.getName(state.getValue(property));
    }
}
