package dev.arcana.magic.arts.purity;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.arts.lodestar.LodestarSeal;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.PassiveHooks;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * Toggle art that periodically washes harmful effects and lodestar seals off its caster.
 */
public final class Purity {

	/** Spell id bound to this art. */
	public static final String SPELL = "arcana:purity";

	/** Arcana feature label for diagnostics and repeated-failure handling. */
	public static final String FEATURE = "Purity";
	/** Particle style ID read by visual handlers. */
	public static final int STYLE = 712;

	/** Visual part used for the cleanse. */
	public static final int WASH = 1;

	/** Ticks between periodic washes. */
	public static final int EVERY = 20 * 5;
	/** Duration in ticks of the cleanse visual. */
	public static final int SHOWN = 30;

	/** Server hooks for the toggle. */
	public static final PassiveHooks HOOKS = new PassiveHooks() {
		/**
		 * Wash harmful effects immediately when the toggle is enabled.
		 * @param player Player being cleansed.
		 * @param spell Spell being enabled.
		 */
		@Override
		public void enable(ServerPlayer player, MagicCatalog.Spell spell) {
			// An immediate wash on enable means the caster does not wait for the next EVERY tick.
			Guard.run(FEATURE, player, () -> wash(player));
		}

		/** Repeat the cleansing while the toggle is held. */
		@Override
		public boolean tick(ServerPlayer player) {
			// Returning false once the feature is switched off in Guard stops this hook from
			// ticking.
			if (Guard.off(FEATURE))
				return false;
			// Washes happen on tick counts divisible by 100, so the first periodic wash may come
			// anywhere from 1 to 100 ticks after enabling.
			if (player.tickCount % EVERY == 0)
				Guard.run(FEATURE, player, () -> wash(player));
			return true;
		}

		/**
		 * Text shown when the toggle is released.
		 * @param spell Spell being released.
		 * @param recoil Whether the release was a recoil; not used here.
		 * @return Feedback text component.
		 */
		@Override
		public Component releasedText(MagicCatalog.Spell spell, boolean recoil) {
			return ArcanaText.tr("arcana.purity.released");
		}
	};

	/** Registered art toggle with its hooks. */
	public static final Art ART = Art.toggle(SPELL, STYLE, HOOKS);

	private Purity() {
	}

	/**
	 * Remove every harmful effect and lodestar seal at once and return how many were cleared.
	 * @param player Player being cleansed.
	 * @return Number of effects and seals removed.
	 */
	public static int wash(ServerPlayer player) {
		var harmful = new ArrayList<Holder<MobEffect>>();
		// Harmful effects are collected first and removed in a second pass, so the active-effect
		// collection is not modified while it is being iterated.
		for (MobEffectInstance effect : player.getActiveEffects())
			if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL)
				harmful.add(effect.getEffect());

		var cleared = 0;
		for (var effect : harmful)
			if (player.removeEffect(effect))
				cleared++;

		// Seals count toward the total, so a player carrying only seals still gets the visual and
		// sound.
		cleared += LodestarSeal.cleanse(player);
		// Nothing was cleared, so the method returns early without sending a visual or playing a
		// sound.
		if (cleared == 0)
			return 0;

		ArtsVisuals.make(player.serverLevel(), STYLE)
				.part(WASH).owner(player).target(player).at(player.position())
				.power(Math.min(10, cleared), 0).duration(SHOWN).send();
		player.level().playSound(null,
				player.getX(), player.getY() + 1.0, player.getZ(),
				SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.7F, 1.5F);
		player.level().playSound(null,
				player.getX(), player.getY() + 1.0, player.getZ(),
				SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.9F, 1.2F);
		return cleared;
	}
}
