// Stand-in for net.minecraft.sounds.SoundSource, which can't be had here.
package net.minecraft.sounds;

public class SoundSource {
}
