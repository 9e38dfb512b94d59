// Stand-in for Minecraft's ShulkerBoxBlockEntity: a shulker box's 27 slots and whether its lid is open, opening or closed.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * This stub neither saves nor loads its items, unlike Minecraft, and its lid status never leaves
 * CLOSED.
 */
public class ShulkerBoxBlockEntity extends RandomizableContainerBlockEntity {
    private NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
    private AnimationStatus animationStatus = AnimationStatus.CLOSED;

    public ShulkerBoxBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public AnimationStatus getAnimationStatus() {
        return animationStatus;
    }

    @Override
    public int getContainerSize() {
        return 27;
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    public enum AnimationStatus {
        CLOSED,
        OPENING,
        OPENED,
        CLOSING
    }
}
