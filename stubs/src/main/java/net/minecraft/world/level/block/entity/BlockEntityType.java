// Stand-in for net.minecraft.world.level.block.entity.BlockEntityType, which can't be had here.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T> {
    public static class Builder {
    }
}
