// Stand-in for Minecraft's LootItemCondition: a test a loot pool (or a loot modifier) makes of the roll's context; read from JSON by its
// "condition" type.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemCondition extends Predicate<LootContext> {
    // The condition types the stand-in reads, by their id.
    Map<String, MapCodec<? extends LootItemCondition>> TYPES = Map.of("minecraft:random_chance", LootItemRandomChanceCondition.CODEC);

    Codec<LootItemCondition> DIRECT_CODEC = Codec.STRING
            .comapFlatMap(id -> TYPES.containsKey(id) ? DataResult.success(id) : DataResult.error(() -> "Unknown loot condition type " + id), id -> id)
            .dispatch("condition", LootItemCondition::typeId, TYPES::get);

    // The id its "condition" field is written with.
    String typeId();

    @FunctionalInterface
    interface Builder {
        LootItemCondition build();
    }
}
