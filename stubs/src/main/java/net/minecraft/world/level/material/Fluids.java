// Stand-in for Minecraft's Fluids: the fluid kinds, registered under their vanilla ids.
package net.minecraft.world.level.material;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new EmptyFluid());
    /**
     * Minecraft uses separate water and lava fluid classes; here one class is parameterised.
     */
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new FlowingFluid(false, () -> Fluids.WATER, () -> Fluids.FLOWING_WATER, () -> Blocks.WATER));
    public static final FlowingFluid WATER = register("water", new FlowingFluid(true, () -> Fluids.WATER, () -> Fluids.FLOWING_WATER, () -> Blocks.WATER));
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", new FlowingFluid(false, () -> Fluids.LAVA, () -> Fluids.FLOWING_LAVA, () -> Blocks.LAVA));
    public static final FlowingFluid LAVA = register("lava", new FlowingFluid(true, () -> Fluids.LAVA, () -> Fluids.FLOWING_LAVA, () -> Blocks.LAVA));

    static {
        // Tags are bound here in code; Minecraft loads fluid tags from data packs instead.
        MappedRegistry<Fluid> registry = (MappedRegistry<Fluid>) BuiltInRegistries.FLUID;
        registry.bindTag(net.minecraft.tags.FluidTags.WATER, java.util.List.of(registry.wrapAsHolder(WATER), registry.wrapAsHolder(FLOWING_WATER)));
        registry.bindTag(net.minecraft.tags.FluidTags.LAVA, java.util.List.of(registry.wrapAsHolder(LAVA), registry.wrapAsHolder(FLOWING_LAVA)));
    }

    private Fluids() {
    }

    private static <T extends Fluid> T register(String name, T fluid) {
        ((MappedRegistry<Fluid>) BuiltInRegistries.FLUID).registerValue(ResourceKey.create(Registries.FLUID, ResourceLocation.withDefaultNamespace(name)), fluid);
        return fluid;
    }
}
