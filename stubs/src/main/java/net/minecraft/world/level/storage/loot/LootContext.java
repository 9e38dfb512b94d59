// Stand-in for Minecraft's LootContext: what a loot roll knows (the level, its randomness, the parameters, which table is rolled).
package net.minecraft.world.level.storage.loot;

import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootContext {
    private final ServerLevel level;
    private final RandomSource random;
    private final Map<LootContextParam<?>, Object> params;
    private ResourceLocation queriedLootTableId;

    public LootContext(ServerLevel level, RandomSource random, Map<LootContextParam<?>, Object> params, ResourceLocation queriedLootTableId) {
        this.level = level;
        this.random = random;
        this.params = Map.copyOf(params);
        this.queriedLootTableId = queriedLootTableId;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public RandomSource getRandom() {
        return random;
    }

    @SuppressWarnings("unchecked")
    public <T> T getParamOrNull(LootContextParam<T> param) {
        return (T) params.get(param);
    }

    // NeoForge: the id of the table being rolled (set by whoever rolls it).
    public ResourceLocation getQueriedLootTableId() {
        return queriedLootTableId;
    }

}
