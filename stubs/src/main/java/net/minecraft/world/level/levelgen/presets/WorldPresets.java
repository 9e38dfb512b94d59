// Stand-in for Minecraft's WorldPresets: the keys of the vanilla world presets.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class WorldPresets {
    /**
     * Only two keys; Minecraft also defines amplified and others.
     */
    public static final ResourceKey<WorldPreset> NORMAL = ResourceKey.create(Registries.WORLD_PRESET, ResourceLocation.withDefaultNamespace("normal"));
    public static final ResourceKey<WorldPreset> FLAT = ResourceKey.create(Registries.WORLD_PRESET, ResourceLocation.withDefaultNamespace("flat"));

    private WorldPresets() {
    }
}
