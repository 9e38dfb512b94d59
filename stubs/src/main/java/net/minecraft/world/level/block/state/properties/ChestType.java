// Stand-in for Minecraft's ChestType: the values of a block-state property.
package net.minecraft.world.level.block.state.properties;

public enum ChestType {
    SINGLE,
    LEFT,
    RIGHT
}
