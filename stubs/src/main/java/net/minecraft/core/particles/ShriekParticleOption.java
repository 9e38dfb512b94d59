// Stand-in for Minecraft's ShriekParticleOption: a sculk shriek ring appearing after a delay.
package net.minecraft.core.particles;

public class ShriekParticleOption implements ParticleOptions {
    /**
     * Stored but never read here; Minecraft's class exposes this delay through getDelay.
     */
    private final int delay;

    public ShriekParticleOption(int delay) { this.delay = delay; }

    public ParticleType<ShriekParticleOption> getType() { return ParticleTypes.SHRIEK; }
}
