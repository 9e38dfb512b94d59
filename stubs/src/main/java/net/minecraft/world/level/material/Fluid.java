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

    // Ticks between a fluid's spread steps: water every 5, lava every 30 (10 where lava is ultra warm).
    public int getTickDelay(net.minecraft.world.level.LevelReader level) {
        if (isEmpty()) return 0;
        if (is(net.minecraft.tags.FluidTags.LAVA)) return level.dimensionType().ultraWarm() ? 10 : 30;
        return 5;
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
