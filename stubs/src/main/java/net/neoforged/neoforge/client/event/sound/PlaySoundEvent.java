// Stand-in for net.neoforged.neoforge.client.event.sound.PlaySoundEvent, which can't be had here.
package net.neoforged.neoforge.client.event.sound;

public class PlaySoundEvent {
}
