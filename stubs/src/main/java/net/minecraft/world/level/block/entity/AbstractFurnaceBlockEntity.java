// Stand-in for Minecraft's AbstractFurnaceBlockEntity: input, fuel and result slots; burns fuel to cook the input by its recipe.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Unlike Minecraft's furnace, this one keeps no record of used recipes, so it gives no experience,
 * and it has no per-face slots for hoppers.
 */
public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    public static final int SLOT_INPUT = 0;
    public static final int SLOT_FUEL = 1;
    public static final int SLOT_RESULT = 2;
    protected NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    private final RecipeType<? extends AbstractCookingRecipe> recipeType;
    private int litTime;
    private int litDuration;
    private int cookingProgress;
    private int cookingTotalTime;

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, RecipeType<? extends AbstractCookingRecipe> recipeType) {
        super(type, pos, state);
        this.recipeType = recipeType;
    }

    private boolean isLit() {
        return litTime > 0;
    }

    // One tick: burning goes down; with fuel and a cookable input the input cooks, and when done its result is added.
    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
        boolean wasLit = furnace.isLit();
        boolean changed = false;
        if (furnace.isLit()) furnace.litTime--;
        ItemStack input = furnace.items.get(SLOT_INPUT);
        ItemStack fuel = furnace.items.get(SLOT_FUEL);
        RecipeHolder<? extends AbstractCookingRecipe> recipe = input.isEmpty() ? null : recipeFor(furnace, level, input);
        if (recipe != null && furnace.canBurn(level, recipe)) {
            int burnTime = fuel.getBurnTime(furnace.recipeType);
            if (!furnace.isLit() && burnTime > 0) {
                furnace.litTime = furnace.litDuration = burnTime;
                ItemStack remainder = fuel.getItem().getCraftingRemainingItem() == null ? ItemStack.EMPTY : new ItemStack(fuel.getItem().getCraftingRemainingItem());
                fuel.shrink(1);
                if (fuel.isEmpty() && !remainder.isEmpty()) furnace.items.set(SLOT_FUEL, remainder);
                changed = true;
            }
            if (furnace.isLit()) {
                // Minecraft sets the total cook time when the input slot changes and after each
                // finished item; here it is reread from the recipe on every lit tick.
                furnace.cookingTotalTime = recipe.value().getCookingTime();
                if (++furnace.cookingProgress >= furnace.cookingTotalTime) {
                    furnace.cookingProgress = 0;
                    furnace.burn(level, recipe);
                }
                changed = true;
            }
        } else if (furnace.cookingProgress > 0) {
            furnace.cookingProgress = Math.max(0, furnace.cookingProgress - 2);
        }
        if (wasLit != furnace.isLit() && state.hasProperty(BlockStateProperties.LIT)) {
            level.setBlock(pos, state.setValue(BlockStateProperties.LIT, furnace.isLit()), 3);
        }
        if (changed) furnace.setChanged();
    }

    @SuppressWarnings("unchecked")
    private static RecipeHolder<? extends AbstractCookingRecipe> recipeFor(AbstractFurnaceBlockEntity furnace, ServerLevel level, ItemStack input) {
        return level.getRecipeManager().getRecipeFor((RecipeType<AbstractCookingRecipe>) furnace.recipeType, new SingleRecipeInput(input), level).orElse(null);
    }

    private boolean canBurn(ServerLevel level, RecipeHolder<? extends AbstractCookingRecipe> recipe) {
        ItemStack result = recipe.value().assemble(new SingleRecipeInput(items.get(SLOT_INPUT)), level.registryAccess());
        ItemStack out = items.get(SLOT_RESULT);
        if (result.isEmpty()) return false;
        if (out.isEmpty()) return true;
        return ItemStack.isSameItemSameComponents(out, result) && out.getCount() + result.getCount() <= out.getMaxStackSize();
    }

    private void burn(ServerLevel level, RecipeHolder<? extends AbstractCookingRecipe> recipe) {
        ItemStack input = items.get(SLOT_INPUT);
        ItemStack result = recipe.value().assemble(new SingleRecipeInput(input), level.registryAccess());
        ItemStack out = items.get(SLOT_RESULT);
        if (out.isEmpty()) items.set(SLOT_RESULT, result.copy());
        else out.grow(result.getCount());
        // Minecraft's burn also turns an empty bucket in the fuel slot into a water bucket when a
        // wet sponge is dried; this stub only adds the result and takes one input.
        input.shrink(1);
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
        litTime = tag.getShort("BurnTime");
        cookingProgress = tag.getShort("CookTime");
        cookingTotalTime = tag.getShort("CookTimeTotal");
        litDuration = tag.getShort("BurnTimeTotal");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putShort("BurnTime", (short) litTime);
        tag.putShort("CookTime", (short) cookingProgress);
        tag.putShort("CookTimeTotal", (short) cookingTotalTime);
        tag.putShort("BurnTimeTotal", (short) litDuration);
        ContainerHelper.saveAllItems(tag, items, registries);
    }
}
