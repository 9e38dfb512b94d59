// Stand-in for net.neoforged.neoforge.common.loot.LootModifier, which can't be had here.
package net.neoforged.neoforge.common.loot;

public class LootModifier {
}
