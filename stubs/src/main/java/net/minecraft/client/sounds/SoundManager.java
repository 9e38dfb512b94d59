// Stand-in for Minecraft's SoundManager: which sounds are playing; nothing is heard, but sounds start (through NeoForge's sound events), tick and stop.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;
import net.neoforged.neoforge.common.NeoForge;

public class SoundManager {
    private final Set<SoundInstance> playing = new LinkedHashSet<>();

    /** Starts a sound: NeoForge's PlaySoundEvent may swap or drop it; once it plays, PlaySoundSourceEvent is posted. */
    public void play(SoundInstance requested) {
        if (!requested.canPlaySound()) return;
        requested.resolve();
        SoundInstance sound = NeoForge.EVENT_BUS.post(new PlaySoundEvent(requested)).getSound();
        if (sound == null) return;
        if (sound != requested) sound.resolve();
        if (sound.getVolume() <= 0 && !sound.canStartSilent()) return;
        synchronized (this) {
            playing.add(sound);
        }
        NeoForge.EVENT_BUS.post(new PlaySoundSourceEvent(sound));
    }

    public synchronized boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    public synchronized void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    /** Stops sounds by event (null: any) and category (null: any). */
    public synchronized void stop(ResourceLocation location, SoundSource source) {
        playing.removeIf(s -> (location == null || s.getLocation().equals(location)) && (source == null || s.getSource() == source));
    }

    public synchronized void stop() {
        playing.clear();
    }

    /** Ticks the tickable sounds; stopped ones and sounds that do not loop end. */
    public void tick(boolean paused) {
        if (paused) return;
        List<SoundInstance> now;
        synchronized (this) {
            now = new ArrayList<>(playing);
        }
        for (SoundInstance sound : now) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) stop(sound);
            } else if (!sound.isLooping()) {
                stop(sound);
            }
        }
    }
}
