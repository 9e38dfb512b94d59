package dev.arcana.magic.nimbus.client;

import dev.arcana.magic.nimbus.Nimbus;
import dev.arcana.magic.nimbus.NimbusContent;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Positional loop that follows the nimbus. Volume tracks flight speed (and
 * fades out when the nimbus is removed), so gliding fast hums, hanging still is quiet.
 */
final class NimbusSound extends AbstractTickableSoundInstance {

    /**
     * Kept separate from volume so the eased level keeps running between ticks and the fade-out
     * starts from the last heard value.
     */
    private final Nimbus nimbus;
    private float level;

    NimbusSound(Nimbus nimbus) {
        super(NimbusContent.LOOP, SoundSource.NEUTRAL, RandomSource.create(nimbus.getId()));
        this.nimbus = nimbus;
        this.looping = true;
        this.delay = 0;
        // Starts near silent; tick eases it up toward the speed target, so the loop swells in
        // rather than popping.
        this.volume = 0.01F;
        this.attenuation = SoundInstance.Attenuation.LINEAR;
        this.x = nimbus.getX();
        this.y = nimbus.getY();
        this.z = nimbus.getZ();
    }

    @Override
    public void tick() {
        if (nimbus.isRemoved()) {
            // Let it fade out, then end.
            level -= 0.1F;
            volume = Math.max(0F, level);
            if (level <= 0F) {
                stop();
            }
            return;
        }

        x = nimbus.getX();
        y = nimbus.getY() + 0.4;
        z = nimbus.getZ();

        double speed = nimbus.position().subtract(nimbus.xo, nimbus.yo, nimbus.zo).length();
        float target = nimbus.state() == 0 // idle hovering — quieter, just present
            ? 0.35F
            : (float) Mth.clamp(0.45 + speed * 0.18, 0.45, 1.25);
        // Eases a fifth of the way toward the target each tick, so speed changes glide instead of
        // jumping.
        level += (target - level) * 0.2F; // ease volume in/out
        volume = level;
        // A touch higher pitch when flying quick, lower when drifting.
        pitch = (float) Mth.clamp(0.92 + speed * 0.045, 0.92, 1.35);
    }

    /** Start even though it's too quiet to hear from afar. */
    @Override
    public boolean canStartSilent() {
        return true;
    }
}
