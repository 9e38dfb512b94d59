// Stand-in for Minecraft's ReloadableServerRegistries: the data-pack contents the server reloads (here its loot tables, by key).
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {
    }

    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> lootTables = new HashMap<>();

        // The table under that key; the empty table when there is none.
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootTables.getOrDefault(key, LootTable.EMPTY);
        }

        public void putLootTable(ResourceKey<LootTable> key, LootTable table) {
            lootTables.put(key, table);
        }
    }
}
