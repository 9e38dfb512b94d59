// Stand-in for Minecraft's RecipeManager: the loaded recipes by type and id (empty until recipes are put in).
package net.minecraft.world.item.crafting;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class RecipeManager {
    /**
     * Nothing here fills these maps, so every lookup comes back empty, unlike Minecraft, which
     * loads its recipes from data packs.
     */
    private final Map<ResourceLocation, RecipeHolder<?>> byId = new LinkedHashMap<>();
    private final Map<RecipeType<?>, List<RecipeHolder<?>>> byType = new HashMap<>();

    public RecipeManager() {}

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        if (input.isEmpty()) return Optional.empty();
        for (RecipeHolder<?> r : byType.getOrDefault(type, List.of())) {
            RecipeHolder<T> holder = (RecipeHolder<T>) r;
            if (holder.value().matches(input, level)) return Optional.of(holder);
        }
        return Optional.empty();
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }
}
