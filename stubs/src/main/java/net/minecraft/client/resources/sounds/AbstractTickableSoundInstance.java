// Stand-in for net.minecraft.client.resources.sounds.AbstractTickableSoundInstance, which can't be had here.
package net.minecraft.client.resources.sounds;

public class AbstractTickableSoundInstance {
}
