/*
 * Plays the boss's scripted sound cues. arrival and chant each play a fixed pair, while fall and
 * withdraw take a scene tick and play only on specific ticks, staying silent otherwise. Every cue
 * goes through play, in the hostile category, for all nearby listeners.
 */
package dev.arcana.magic.lucifer;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Звуковое сопровождение сцен Люцифера.
 */
final class LuciferSounds {

	private LuciferSounds() {}

	/** Звук идёт на высоте 2.5 блока над ногами босса. */
	private static void play(Lucifer boss, SoundEvent sound, float volume, float pitch) {
		// The fixed 2.5 height does not follow the boss's scale, unlike the phase-two helper that
		// uses half the hitbox height.
		boss.level().playSound(null, boss.getX(), boss.getY() + 2.5, boss.getZ(),
				sound, SoundSource.HOSTILE, volume, pitch);
	}

	/** Появление. */
	static void arrival(Lucifer boss) {
		play(boss, SoundEvents.WITHER_SPAWN, 3, 0.55f);
		play(boss, SoundEvents.BEACON_ACTIVATE, 4, 0.5f);
	}

	/** Заклинание-призыв. */
	static void chant(Lucifer boss) {
		play(boss, SoundEvents.EVOKER_PREPARE_SUMMON, 3, 0.45f);
		play(boss, SoundEvents.SOUL_ESCAPE.value(), 3, 0.5f);
	}

	/** Падение: звуки по тикам сцены. */
	static void fall(Lucifer boss, int tick) {
		switch (tick) {
			case 0 -> {
				play(boss, SoundEvents.GHAST_SCREAM, 4, 0.45f);
				play(boss, SoundEvents.PORTAL_TRIGGER, 3, 0.5f);
			}
			// звон цепей, с каждым разом чуть выше
			case 6, 10, 15, 19, 24 -> play(boss, SoundEvents.CHAIN_PLACE, 3, 0.5f + tick * 0.01f);
			case 30 -> {
				play(boss, SoundEvents.ANVIL_LAND, 2.5f, 0.45f);
				play(boss, SoundEvents.CHAIN_BREAK, 3, 0.4f);
			}
			case 51 -> {
				play(boss, SoundEvents.GHAST_SCREAM, 4, 0.38f);
				play(boss, SoundEvents.WARDEN_SONIC_BOOM, 2, 0.5f);
			}
			case 70, 84 -> play(boss, SoundEvents.LAVA_POP, 3, 0.5f);
			case 96 -> {
				play(boss, SoundEvents.GENERIC_EXPLODE.value(), 2, 0.5f);
				play(boss, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 4, 0.6f);
			}
			// Ticks without a case are silent, so fall can be called on every tick of the scene.
			default -> {}
		}
	}

	/** Уход: взмах крыльев в начале и телепорт на 42-м тике. */
	static void withdraw(Lucifer boss, int age) {
		// Only ages 0 and 42 make a sound.
		if (age == 0) {
			play(boss, SoundEvents.ENDER_DRAGON_FLAP, 3, 0.5f);
			play(boss, SoundEvents.WITHER_AMBIENT, 2.5f, 0.45f);
		} else if (age == 42) {
			play(boss, SoundEvents.ENDERMAN_TELEPORT, 3, 0.4f);
			play(boss, SoundEvents.PORTAL_TRAVEL, 0.6f, 1.6f);
		}
	}
}
