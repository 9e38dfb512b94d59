// Stand-in for net.minecraft.world.level.storage.loot.parameters.LootContextParams, which can't be had here.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParams {
}
