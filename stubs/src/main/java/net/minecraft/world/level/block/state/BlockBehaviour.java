// Stand-in for net.minecraft.world.level.block.state.BlockBehaviour, which can't be had here.
package net.minecraft.world.level.block.state;

public class BlockBehaviour {
    public static class Properties {
    }
}
