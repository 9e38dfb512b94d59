/*
 * Plays a named mod sound through the client sound manager as an interface sound at full volume
 * and normal pitch.
 */
package dev.arcana.magic.client;

import dev.arcana.magic.server.MagicSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public final class ArcanaAudio {
    public static void ui(String sound) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(MagicSounds.sound(sound), 1F, 1F));
    }
}
