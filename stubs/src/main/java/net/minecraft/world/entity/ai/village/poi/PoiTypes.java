// Stand-in for Minecraft's PoiTypes: which block states are points of interest (beds and the like) for villagers.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;

public class PoiTypes {
    public static boolean hasPoi(BlockState state) { return state.getBlock() instanceof BedBlock; }
}
