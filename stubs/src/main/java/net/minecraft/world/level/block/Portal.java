// Stand-in for Minecraft's Portal: marks blocks that carry entities to another level.
package net.minecraft.world.level.block;

public interface Portal {
}
