// Stand-in for net.minecraft.world.level.storage.loot.LootContext, which can't be had here.
package net.minecraft.world.level.storage.loot;

public class LootContext {
}
