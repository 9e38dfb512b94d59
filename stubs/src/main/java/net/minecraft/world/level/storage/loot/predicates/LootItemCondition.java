// Stand-in for Minecraft's LootItemCondition: a test a loot pool (or a loot modifier) makes of the roll's context.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;
import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemCondition extends Predicate<LootContext> {
    @FunctionalInterface
    interface Builder {
        LootItemCondition build();
    }
}
