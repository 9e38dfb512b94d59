// Stand-in for Minecraft's ExplosionDamageCalculator: which blocks an explosion may break and how hard they resist.
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class ExplosionDamageCalculator {
    public Optional<Float> getBlockExplosionResistance(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, FluidState fluid) {
        if (state.isAir() && fluid.isEmpty()) return Optional.empty();
        // Any non-empty fluid resists 100 here; the game asks the fluid state, and water and lava
        // give 100 there.
        return Optional.of(Math.max(state.getBlock().getExplosionResistance(state, level, pos, explosion), fluid.isEmpty() ? 0.0F : 100.0F));
    }

    public boolean shouldBlockExplode(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, float power) {
        return true;
    }

    public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
        return true;
    }
}
