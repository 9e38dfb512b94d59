// Stand-in for net.minecraft.client.resources.sounds.SimpleSoundInstance, which can't be had here.
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance {
}
