// Stand-in for Minecraft's RecipeType: names a kind of recipe.
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<SmeltingRecipe> SMELTING = simple("smelting");
    RecipeType<BlastingRecipe> BLASTING = simple("blasting");
    RecipeType<SmokingRecipe> SMOKING = simple("smoking");
    RecipeType<CampfireCookingRecipe> CAMPFIRE_COOKING = simple("campfire_cooking");

    /**
     * The type made here is put in no registry, unlike Minecraft's recipe types.
     */
    static <T extends Recipe<?>> RecipeType<T> simple(String name) {
        return new RecipeType<>() {
            @Override public String toString() { return name; }
        };
    }
}
