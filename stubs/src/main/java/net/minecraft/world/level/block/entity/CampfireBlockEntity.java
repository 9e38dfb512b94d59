// Stand-in for Minecraft's CampfireBlockEntity: up to four items cooking on a lit campfire, each with its own time.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class CampfireBlockEntity extends BlockEntity {
    private final NonNullList<ItemStack> items = NonNullList.withSize(4, ItemStack.EMPTY);
    private final int[] cookingProgress = new int[4];
    private final int[] cookingTime = new int[4];

    public CampfireBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CAMPFIRE, pos, state);
    }

    public NonNullList<ItemStack> getItems() {
        return items;
    }

    // One tick of cooking: each item with a campfire recipe counts up; a done item drops as its result.
    public static void cookTick(ServerLevel level, BlockPos pos, BlockState state, CampfireBlockEntity campfire) {
        boolean changed = false;
        for (int i = 0; i < campfire.items.size(); i++) {
            ItemStack stack = campfire.items.get(i);
            if (stack.isEmpty()) continue;
            changed = true;
            campfire.cookingProgress[i]++;
            if (campfire.cookingProgress[i] >= campfire.cookingTime[i]) {
                SingleRecipeInput input = new SingleRecipeInput(stack);
                ItemStack result = level.getRecipeManager().getRecipeFor(RecipeType.CAMPFIRE_COOKING, input, level)
                        .map(holder -> holder.value().assemble(input, level.registryAccess())).orElse(stack);
                campfire.items.set(i, ItemStack.EMPTY);
                // Minecraft drops the result with Containers.dropItemStack and also sends a
                // block-change game event; this stub uses popResource and sends no event.
                Block.popResource(level, pos, result);
                // This stub overrides neither getUpdateTag nor getUpdatePacket, so clients get an
                // empty tag and no packet, while Minecraft sends them the items on the fire.
                level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
            }
        }
        if (changed) campfire.setChanged();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items.clear();
        ContainerHelper.loadAllItems(tag, items, registries);
        int[] progress = tag.getIntArray("CookingTimes");
        System.arraycopy(progress, 0, cookingProgress, 0, Math.min(4, progress.length));
        int[] total = tag.getIntArray("CookingTotalTimes");
        System.arraycopy(total, 0, cookingTime, 0, Math.min(4, total.length));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, true, registries);
        tag.putIntArray("CookingTimes", cookingProgress);
        tag.putIntArray("CookingTotalTimes", cookingTime);
    }
}
