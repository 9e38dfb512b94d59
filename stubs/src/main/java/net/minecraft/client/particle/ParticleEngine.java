// Stand-in for Minecraft's ParticleEngine: particles are not made or drawn here.
package net.minecraft.client.particle;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;

public class ParticleEngine {
    /** No particle is made: there is nothing to draw them. */
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        return null;
    }

    /**
     * Minecraft spawns cracking particles here.
     */
    public void crack(BlockPos pos, Direction side) {
    }
}
