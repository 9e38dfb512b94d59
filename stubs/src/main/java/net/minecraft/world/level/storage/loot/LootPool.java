// Stand-in for Minecraft's LootPool: rolls a number of times, when its conditions pass, each roll giving one of its entries.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

/**
 * Unlike Minecraft's pool, this stub has no item functions and no luck-based bonus rolls.
 */
public class LootPool {
    private final String name;
    private final NumberProvider rolls;
    private final List<LootItemCondition> conditions;
    private final List<LootPoolEntryContainer> entries;

    LootPool(String name, NumberProvider rolls, List<LootItemCondition> conditions, List<LootPoolEntryContainer> entries) {
        this.name = name;
        this.rolls = rolls;
        this.conditions = List.copyOf(conditions);
        this.entries = List.copyOf(entries);
    }

    public static Builder lootPool() {
        return new Builder();
    }

    public void addRandomItems(Consumer<ItemStack> output, LootContext context) {
        for (LootItemCondition condition : conditions) if (!condition.test(context)) return;
        if (entries.isEmpty()) return;
        int count = rolls.getInt(context);
        // Each roll picks an entry uniformly; vanilla weighs entries by weight and quality and
        // skips those whose own conditions fail.
        for (int i = 0; i < count; i++) entries.get(context.getRandom().nextInt(entries.size())).createItemStack(output, context);
    }

    public static class Builder {
        private String name;
        private NumberProvider rolls = ConstantValue.exactly(1.0F);
        private final List<LootItemCondition> conditions = new ArrayList<>();
        private final List<LootPoolEntryContainer> entries = new ArrayList<>();

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder setRolls(NumberProvider rolls) {
            this.rolls = rolls;
            return this;
        }

        public Builder when(LootItemCondition.Builder condition) {
            conditions.add(condition.build());
            return this;
        }

        public Builder add(LootPoolEntryContainer.Builder<?> entry) {
            entries.add(entry.build());
            return this;
        }

        public LootPool build() {
            return new LootPool(name, rolls, conditions, entries);
        }
    }
}
