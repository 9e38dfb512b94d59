// Stand-in for net.minecraft.client.resources.sounds.SoundInstance, which can't be had here.
package net.minecraft.client.resources.sounds;

public class SoundInstance {
    public static class Attenuation {
    }
}
