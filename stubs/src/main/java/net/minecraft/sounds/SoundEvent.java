// Stand-in for net.minecraft.sounds.SoundEvent, which can't be had here.
package net.minecraft.sounds;

public class SoundEvent {
}
