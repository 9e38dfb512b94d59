// Stand-in for net.minecraft.world.level.block.state.properties.ChestType, which can't be had here.
package net.minecraft.world.level.block.state.properties;

public class ChestType {
}
