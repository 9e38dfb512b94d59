// Stand-in for Minecraft's BedPart: the values of a block-state property.
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD,
    FOOT
}
