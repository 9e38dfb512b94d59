// Stand-in for Minecraft's ReloadableServerRegistries: the data-pack contents the server reloads (here its loot tables, by key).
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.LootTableLoadEvent;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {
    }

    // The loot tables: the data pack's (data/<ns>/loot_table/<path>.json), and, made when first asked for, the tables whose
    // files aren't here (vanilla's): empty, but a block's drops that block. Each goes through NeoForge's LootTableLoadEvent
    // once (cancelled: empty).
    public static class Holder {
        private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(ReloadableServerRegistries.class);
        private final Map<ResourceKey<LootTable>, LootTable> lootTables = new HashMap<>();
        private HolderLookup.Provider registries;

        public void load(ResourceManager resources, HolderLookup.Provider registries) {
            this.registries = registries;
            resources.listResources("loot_table", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
                String path = file.getPath();
                ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE,
                        ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path.substring("loot_table/".length(), path.length() - ".json".length())));
                try (java.io.Reader reader = resource.openAsReader()) {
                    putLootTable(key, loaded(key, LootTable.read(com.google.gson.JsonParser.parseReader(reader).getAsJsonObject())));
                } catch (java.io.IOException | RuntimeException e) {
                    LOGGER.error("Couldn't parse loot table {}", key.location(), e);
                }
            });
        }

        public LootTable getLootTable(ResourceKey<LootTable> key) {
            if (key == null || key.equals(BuiltInLootTables.EMPTY)) return LootTable.EMPTY;
            LootTable table = lootTables.get(key);
            // Minecraft gives LootTable.EMPTY for a key with no loaded table; this stub instead
            // makes one and keeps it, with a pool that drops the block itself for a blocks/ key
            // whose block has an item.
            if (table == null) {
                table = new LootTable();
                String path = key.location().getPath();
                if (path.startsWith("blocks/")) {
                    var block = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.fromNamespaceAndPath(key.location().getNamespace(), path.substring("blocks/".length())));
                    if (block.isPresent() && block.get().asItem() != net.minecraft.world.item.Items.AIR) {
                        table.addPool(LootPool.lootPool().add(net.minecraft.world.level.storage.loot.entries.LootItem.lootTableItem(block.get())).build());
                    }
                }
                table = loaded(key, table);
                lootTables.put(key, table);
            }
            return table;
        }

        private LootTable loaded(ResourceKey<LootTable> key, LootTable table) {
            LootTableLoadEvent event = NeoForge.EVENT_BUS.post(new LootTableLoadEvent(registries, key.location(), table));
            return event.isCanceled() || event.getTable() == null ? LootTable.EMPTY : event.getTable();
        }

        public void putLootTable(ResourceKey<LootTable> key, LootTable table) {
            lootTables.put(key, table);
        }
    }
}
