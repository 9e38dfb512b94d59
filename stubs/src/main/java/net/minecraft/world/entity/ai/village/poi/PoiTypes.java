// Stand-in for Minecraft's PoiTypes: which block states are points of interest (beds, work sites, hives, portals) for villagers and bees.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Set;

import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class PoiTypes {
    /**
     * Minecraft also counts beehives, bells and the other job-site blocks.
     */
    private static final Set<Block> POI_BLOCKS = Set.of(Blocks.BARREL, Blocks.LECTERN, Blocks.BEE_NEST, Blocks.LIGHTNING_ROD, Blocks.NETHER_PORTAL);

    public static boolean hasPoi(BlockState state) { return state.getBlock() instanceof BedBlock || POI_BLOCKS.contains(state.getBlock()); }
}
