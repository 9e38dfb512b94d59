// Stand-in for Minecraft's ClientboundSoundPacket: a sound to play at a position.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public record ClientboundSoundPacket(Holder<SoundEvent> sound, SoundSource source, double x, double y, double z, float volume, float pitch,
        long seed) implements Packet<ClientGamePacketListener> {
    public Holder<SoundEvent> getSound() {
        return sound;
    }

    public SoundSource getSource() {
        return source;
    }

    /**
     * Minecraft's packet stores each coordinate as whole eighths of a block, so its getters return
     * rounded values; this stub keeps the exact doubles.
     */
    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public long getSeed() {
        return seed;
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleSoundEvent(this);
    }
}
