// Stand-in for Minecraft's GameMasterBlock: marks blocks only operators may use or break (command blocks, structure blocks).
package net.minecraft.world.level.block;

public interface GameMasterBlock {
}
