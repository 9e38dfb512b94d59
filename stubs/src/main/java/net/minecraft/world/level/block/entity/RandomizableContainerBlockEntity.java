// Stand-in for Minecraft's RandomizableContainerBlockEntity: a container that may still hold an unrolled loot table, rolled when first opened.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    protected ResourceKey<LootTable> lootTable;
    protected long lootTableSeed;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void setLootTable(ResourceKey<LootTable> table, long seed) {
        this.lootTable = table;
        this.lootTableSeed = seed;
    }

    public void setLootTable(ResourceKey<LootTable> table) {
        this.lootTable = table;
    }

    public void setLootTableSeed(long seed) {
        this.lootTableSeed = seed;
    }

    // Rolls the pending loot table into the container, once.
    public void unpackLootTable(Player player) {
        // Minecraft also rolls the pending loot before any getItem, setItem, removeItem or isEmpty
        // call; this stub rolls it only when this method is called.
        if (lootTable == null || !(level instanceof ServerLevel server)) return;
        LootTable table = server.getServer().reloadableRegistries().getLootTable(lootTable);
        ResourceLocation id = lootTable.location();
        lootTable = null;
        java.util.Map<net.minecraft.world.level.storage.loot.parameters.LootContextParam<?>, Object> params = new java.util.HashMap<>();
        params.put(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, net.minecraft.world.phys.Vec3.atCenterOf(worldPosition));
        if (player != null) params.put(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, player);
        net.minecraft.util.RandomSource random = lootTableSeed == 0L ? server.random : net.minecraft.util.RandomSource.create(lootTableSeed);
        net.minecraft.world.level.storage.loot.LootContext context = new net.minecraft.world.level.storage.loot.LootContext(server, random, params, id);
        java.util.List<Integer> free = new java.util.ArrayList<>();
        for (int i = 0; i < getContainerSize(); i++) if (getItem(i).isEmpty()) free.add(i);
        java.util.Collections.shuffle(free, new java.util.Random(random.nextLong()));
        // Minecraft's LootTable.fill also splits stacks over the free slots, adds the player's
        // luck and fires the loot advancement trigger; none of that happens here.
        for (ItemStack stack : table.getRandomItems(context)) {
            if (free.isEmpty()) break;
            setItem(free.remove(free.size() - 1), stack);
        }
        setChanged();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("LootTable")) {
            lootTable = ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse(tag.getString("LootTable")));
            lootTableSeed = tag.getLong("LootTableSeed");
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (lootTable != null) {
            tag.putString("LootTable", lootTable.location().toString());
            if (lootTableSeed != 0L) tag.putLong("LootTableSeed", lootTableSeed);
        }
    }
}
