// Stand-in for Minecraft's LootTable: its pools; rolling it gathers what each pool gives, then NeoForge's global loot modifiers.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable();
    private final List<LootPool> pools = new ArrayList<>();

    // NeoForge: tables are open to LootTableLoadEvent handlers.
    public void addPool(LootPool pool) {
        if (this == EMPTY) throw new IllegalStateException("The empty loot table takes no pools");
        pools.add(pool);
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootContext context) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        for (LootPool pool : pools) pool.addRandomItems(out::add, context);
        return net.neoforged.neoforge.common.CommonHooks.modifyLoot(out, context);
    }
}
