// Stand-in for net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent, which can't be had here.
package net.neoforged.neoforge.client.event.sound;

public class PlaySoundSourceEvent {
}
