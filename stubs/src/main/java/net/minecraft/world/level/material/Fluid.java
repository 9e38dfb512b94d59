// Stand-in for Minecraft's Fluid: a kind of fluid (empty, water, lava; still or flowing), its tags and its states.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Fluid {
    private final FluidState defaultState = new FluidState(this, 8, false);

    public final FluidState defaultFluidState() {
        return defaultState;
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }

    public boolean is(TagKey<Fluid> tag) {
        return builtInRegistryHolder().is(tag);
    }

    public Holder<Fluid> builtInRegistryHolder() {
        return BuiltInRegistries.FLUID.wrapAsHolder(this);
    }

    protected boolean isEmpty() {
        return false;
    }

    protected abstract boolean isSource(FluidState state);

    protected abstract BlockState createLegacyBlock(FluidState state);

    protected float getHeight(FluidState state) {
        return state.getAmount() / 9.0F;
    }
}
