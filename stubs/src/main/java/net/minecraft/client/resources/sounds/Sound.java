// Stand-in for Minecraft's Sound: the sample a sound event resolved to (here the event's own location; no sounds.json is read).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public class Sound {
    private final ResourceLocation location;

    public Sound(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return "Sound[" + location + "]";
    }
}
