// Stand-in for net.neoforged.neoforge.common.DeferredSpawnEggItem, which can't be had here.
package net.neoforged.neoforge.common;

public class DeferredSpawnEggItem {
}
