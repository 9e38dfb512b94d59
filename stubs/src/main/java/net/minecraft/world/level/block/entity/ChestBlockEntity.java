// Stand-in for net.minecraft.world.level.block.entity.ChestBlockEntity, which can't be had here.
package net.minecraft.world.level.block.entity;

public class ChestBlockEntity {
}
