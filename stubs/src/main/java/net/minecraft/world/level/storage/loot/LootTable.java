// Stand-in for net.minecraft.world.level.storage.loot.LootTable, which can't be had here.
package net.minecraft.world.level.storage.loot;

public class LootTable {
}
