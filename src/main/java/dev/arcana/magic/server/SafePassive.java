package dev.arcana.magic.server;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Wraps a spell's passive hooks so that a failure in any of them is reported instead of escaping. A failing
 * {@code enable}, {@code tick}, {@code second} or {@code changedDimension} also ends the passive with a message.
 */
final class SafePassive implements PassiveHooks
{
	/**
	 * Spell id, used both to look up the catalog entry and as the fallback feature name and
	 * message text.
	 */
	private final String spell;
	private final PassiveHooks hooks;

	SafePassive(String spell, PassiveHooks hooks) { this.spell = spell; this.hooks = hooks; }

	/** The feature name the guard knows this passive by: the spell's name, or its id when the catalog lacks it. */
	static String feature(String spell)
	{
		MagicCatalog.Spell entry = MagicCatalog.INSTANCE.spell(spell);
		return entry == null ? spell : entry.name();
	}

	@Override public void enable(ServerPlayer player, MagicCatalog.Spell spell)
	{
		try
		{
			// Checked before the hook runs, so a feature switched off through the guard ends the
			// passive on its next enable instead of running it.
			if (!Guard.enter(feature(this.spell))) { stop(player, "arcana.passive.switched_off"); return; }
			hooks.enable(player, spell);
		}
		catch (Throwable failure) { broke(player, failure); }
	}

	@Override public boolean tick(ServerPlayer player)
	{
		try
		{
			// Same check each tick; returning false tells the caller the passive did not survive
			// this tick.
			if (!Guard.enter(feature(this.spell))) { stop(player, "arcana.passive.switched_off"); return false; }
			return hooks.tick(player);
		}
		catch (Throwable failure) { broke(player, failure); return false; }
	}

	@Override public boolean survivesRiding(ServerPlayer player)
	{
		// A failure here is only reported; returning false lets the caller end the passive through
		// its own path rather than stopping it twice.
		try { return hooks.survivesRiding(player); }
		catch (Throwable failure) { Guard.caught(feature(spell), failure, player); return false; }
	}

	@Override public boolean second(ServerPlayer player, MagicCatalog.Spell spell)
	{
		try { return hooks.second(player, spell); }
		catch (Throwable failure) { broke(player, failure); return false; }
	}

	@Override public boolean survivesDimensionChange(ServerPlayer player)
	{
		try { return hooks.survivesDimensionChange(player); }
		catch (Throwable failure) { Guard.caught(feature(spell), failure, player); return false; }
	}

	@Override public void changedDimension(ServerPlayer player)
	{
		try { hooks.changedDimension(player); }
		catch (Throwable failure) { broke(player, failure); }
	}

	@Override public void disable(ServerPlayer player, boolean recoil, boolean quiet)
	{
		// A failing disable is only reported, never stopped again, because the passive is already
		// being ended.
		try { hooks.disable(player, recoil, quiet); }
		catch (Throwable failure) { Guard.caught(feature(spell), failure, player); }
	}

	/** Falls back to a plain release sentence when the hook fails. */
	@Override public String released(MagicCatalog.Spell spell, boolean recoil)
	{
		try { return hooks.released(spell, recoil); }
		catch (Throwable failure) { Guard.caught(feature(this.spell), failure); return spell.name() + " released."; }
	}

	/** Same as {@link #released}, as translatable text. */
	@Override public Component releasedText(MagicCatalog.Spell spell, boolean recoil)
	{
		try { return hooks.releasedText(spell, recoil); }
		catch (Throwable failure) { Guard.caught(feature(this.spell), failure); return ArcanaText.tr("arcana.passive.released", ArcanaText.spell(spell)); }
	}

	/** Reports the failure and ends the passive. */
	private void broke(ServerPlayer player, Throwable failure)
	{
		// Reported before stopping so the failure is recorded even if stopping throws.
		Guard.caught(feature(spell), failure, player);
		stop(player, "arcana.passive.broke");
	}

	private void stop(ServerPlayer player, String whyKey)
	{
		try
		{
			MagicCatalog.Spell entry = MagicCatalog.INSTANCE.spell(spell);
			// With no catalog entry the raw id is shown as literal text; false is passed through
			// unchanged to the end call.
			MagicServer.INSTANCE.endPassiveWith(player, spell, false, ArcanaText.tr(whyKey, entry == null ? Component.literal(spell) : ArcanaText.spell(entry)));
		}
		catch (Throwable lost) { Guard.recovered("Magic", lost, player); }
	}
}
