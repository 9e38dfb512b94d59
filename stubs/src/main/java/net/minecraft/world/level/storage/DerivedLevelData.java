// Stand-in for net.minecraft.world.level.storage.DerivedLevelData, which can't be had here.
package net.minecraft.world.level.storage;

public class DerivedLevelData {
}
