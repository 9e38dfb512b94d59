// Stand-in for Minecraft's FluidState: a fluid at an amount (1..8), falling or not.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FluidState {
    private final Fluid fluid;
    private final int amount;
    private final boolean falling;

    FluidState(Fluid fluid, int amount, boolean falling) {
        this.fluid = fluid;
        this.amount = amount;
        this.falling = falling;
    }

    public Fluid getType() {
        return fluid;
    }

    public boolean isEmpty() {
        return fluid.isEmpty();
    }

    public boolean isSource() {
        return fluid.isSource(this);
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public boolean isFalling() {
        return falling;
    }

    public boolean is(TagKey<Fluid> tag) {
        return fluid.is(tag);
    }

    public float getOwnHeight() {
        return fluid.getHeight(this);
    }

    // The fluid's surface height in its cell: full when the same fluid lies above.
    public float getHeight(BlockGetter level, BlockPos pos) {
        // An empty state under empty fluid gets 1.0 here; Minecraft gives empty fluid height 0.
        return fluid.isSame(level.getFluidState(pos.above()).getType()) ? 1.0F : getOwnHeight();
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        if (isEmpty()) return Shapes.empty();
        return Shapes.box(0.0, 0.0, 0.0, 1.0, getHeight(level, pos), 1.0);
    }

    public BlockState createLegacyBlock() {
        return fluid.createLegacyBlock(this);
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by value here; Minecraft reuses one instance per state and compares
        // identity.
        return o instanceof FluidState f && f.fluid == fluid && f.getAmount() == getAmount() && f.falling == falling;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(fluid, getAmount(), falling);
    }
}
