// Stand-in for Minecraft's BrewingStandBlockEntity: five slots (three bottles, ingredient, fuel) and the brewing countdown.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class BrewingStandBlockEntity extends BaseContainerBlockEntity {
    private NonNullList<ItemStack> items = NonNullList.withSize(5, ItemStack.EMPTY);
    private int brewTime;

    public BrewingStandBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BREWING_STAND, pos, state);
    }

    // One tick: a running brew counts down; with nothing left to brew it stops.
    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, BrewingStandBlockEntity stand) {
        // Minecraft's stand also burns blaze powder fuel, starts a 400-tick brew, stops when the
        // ingredient changes and brews the bottles when time runs out; here a brew only counts
        // down.
        if (stand.brewTime <= 0) return;
        if (stand.items.get(3).isEmpty()) stand.brewTime = 0;
        else stand.brewTime--;
        stand.setChanged();
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        brewTime = tag.getShort("BrewTime");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putShort("BrewTime", (short) brewTime);
        ContainerHelper.saveAllItems(tag, items, registries);
    }
}
