package dev.arcana.magic.fire.client;

import dev.arcana.magic.server.MagicSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/** Distance-attenuated local playback for fire sounds. */
public final class FireSounds {
    private FireSounds() {}

    /**
     * Plays a local sound at the source, or, when the source is farther than eight blocks, at the point
     * eight blocks from the listener toward it. Returns for a missing world, player, source or sound, a
     * non-positive range, or a source outside the audible range.
     */
    public static void local(
            Vec3 source,
            String sound,
            float volume,
            float pitch,
            double maxAudible
    ) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null
                || mc.player == null
                || source == null
                || sound == null
                || maxAudible <= 0d
        ) return;
        SoundEvent event = MagicSounds.sound(sound);
        if (event == null) return;
        Vec3 listener = mc.gameRenderer.getMainCamera().getPosition();
        Vec3 offset = source.subtract(listener);
        double distance = offset.length();
        // A NaN or infinite distance would poison the scale and attenuation below.
        if (!Double.isFinite(distance) || distance > maxAudible) return;
        final double nearFull = 8d;
        // Far sources are pulled onto the listener's line toward them; a source 20 blocks away
        // plays at 8/20 of the offset.
        Vec3 at = distance < nearFull ? source : listener.add(offset.scale(nearFull / distance));
        // Volume falls linearly from full at the listener to 20% at the edge; at 24 of 32 blocks
        // the factor is 0.2 + 0.8 × 0.25 = 0.4.
        double attenuation = 0.2d + 0.8d * (1d - distance / maxAudible);
        level.playLocalSound(
                at.x, at.y, at.z, event,
                SoundSource.PLAYERS, (float) (volume * attenuation), pitch,
                false);
    }
}
