// Stand-in for NeoForge's PlaySoundSourceEvent: a sound has started playing on the client.
package net.neoforged.neoforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.neoforged.bus.api.Event;

public class PlaySoundSourceEvent extends Event {
    private final SoundInstance sound;

    public PlaySoundSourceEvent(SoundInstance sound) {
        this.sound = sound;
    }

    public SoundInstance getSound() {
        return sound;
    }
}
