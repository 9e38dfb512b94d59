// Stand-in for net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity, which can't be had here.
package net.minecraft.world.level.block.entity;

public class ShulkerBoxBlockEntity {
    public static class AnimationStatus {
    }
}
