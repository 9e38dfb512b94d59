// Stand-in for net.neoforged.neoforge.common.loot.IGlobalLootModifier, which can't be had here.
package net.neoforged.neoforge.common.loot;

public class IGlobalLootModifier {
}
