package dev.arcana.magic.arts.nightsight;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.PassiveHooks;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Nightsight. A toggled spell that keeps the caster in night vision while it is enabled.
 *
 * The gift is the night-vision effect: ambient and without particles, topped up whenever it runs low, and removed
 * when the spell is released.
 */
public final class Nightsight {
	public static final String SPELL = "arcana:nightsight", FEATURE = "Nightsight";
	public static final int STYLE = 0x02C7;

	/** Duration of each grant, in ticks. */
	private static final int LASTS = 440,
			/** Refresh once no more than this remains. */
			TOP_UP = 300,
			/** Short fade left behind on release. */
			GUTTER = 30;

	public static final PassiveHooks HOOKS = new PassiveHooks() {
		@Override
		public void enable(ServerPlayer p, MagicCatalog.Spell spell) {
			see(p);
		}

		@Override
		public boolean tick(ServerPlayer p) {
			// Stops when the feature is switched off; otherwise refreshes once a second.
			if (Guard.off("Nightsight")) {
				return false;
			}
			if (p.tickCount % 20 == 0) {
				see(p);
			}
			return true;
		}

		@Override
		public void disable(ServerPlayer p, boolean recoil, boolean quiet) {
			var m = p.getEffect(MobEffects.NIGHT_VISION);
			// Drop only the sight Nightsight granted, never the caster's own.
			if (m != null && ours(m)) {
				p.removeEffect(MobEffects.NIGHT_VISION);
				if (!quiet) {
					// The gutter rule: the light lingers briefly rather than snapping off, so the caster is
					// not left blinking in the dark the instant the spell is released.
					p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, GUTTER, 0, true, false, false));
				}
			}
		}

		@Override
		public Component releasedText(MagicCatalog.Spell spell, boolean recoil) {
			return ArcanaText.tr("arcana.nightsight.released");
		}
	};

	public static final Art ART = Art.toggle(SPELL, STYLE, HOOKS);

	private Nightsight() {
	}

	/** Whether this effect looks like one Nightsight granted. */
	private static boolean ours(MobEffectInstance m) {
		// Heuristic match: ambient, level I, finite and no longer than LASTS. A caster's own
		// effect with the same shape is indistinguishable.
		return m.isAmbient() && m.getAmplifier() == 0 && !m.isInfiniteDuration() && m.getDuration() <= LASTS;
	}

	/**
	 * Top the sight up, but only while it is low or absent. Infinite, longer or stronger night vision is the caster's
	 * own and is left alone.
	 */
	private static void see(ServerPlayer p) {
		var m = p.getEffect(MobEffects.NIGHT_VISION);
		// The 300-tick top-up threshold against a 440-tick grant leaves at least 140 ticks of
		// margin above the night-vision flicker.
		if (m != null && (m.isInfiniteDuration() || m.getDuration() > TOP_UP || m.getAmplifier() > 0)) {
			return;
		}
		p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, LASTS, 0, true, false, true));
	}
}
