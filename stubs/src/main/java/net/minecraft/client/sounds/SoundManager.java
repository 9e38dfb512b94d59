// Stand-in for net.minecraft.client.sounds.SoundManager, which can't be had here.
package net.minecraft.client.sounds;

public class SoundManager {
}
