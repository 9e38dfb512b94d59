// Stand-in for Minecraft's BlockParticleOption: a particle showing a block state.
package net.minecraft.core.particles;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;
    private BlockPos pos;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    public ParticleType<BlockParticleOption> getType() { return type; }

    /** The block position the particle's look is taken from (when set). */
    public BlockParticleOption setPos(BlockPos pos) {
        this.pos = pos;
        return this;
    }
}
