package dev.arcana.magic.server;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.airbubble.AirBubble;
import dev.arcana.magic.antimagic.AntiMagicVersions;
import dev.arcana.magic.arts.unique.PastCasting;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.playersummon.PlayerSummoning;
import dev.arcana.magic.pocket.PocketRifts;
import dev.arcana.magic.realms.DimensionalRecall;
import dev.arcana.magic.rebirth.RebirthInsight;
import dev.arcana.magic.rifttravel.RiftTravel;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.ArgRefusal;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A spell's ascension tiers for a player: the tier reached, what it does to the spell's costs, forms and scrolls. */
public final class SpellEvolution
{
	/** Guard feature name for form changes. */
	public static final String FORM_FEATURE = "Mastery forms";

	/** The tier a cast uses: a Past Casting tier if one applies, else the lower of the ascension and the combo tier. */
	public static int tier(ServerPlayer player, String id)
	{
		// A Past Casting tier overrides both ascension and combo limits.
		int past = PastCasting.tier(player, id);
		if (past >= 0) return past;
		MagicProfile profile = MagicServer.INSTANCE.profile(player);
		// Example: ascension 2 with combo tier 1 casts at tier 1.
		return Math.min(profile.ascensions.getOrDefault(id, 0), ComboContext.tier(player, id, profile.form(id)));
	}

	/** The highest tier unlocked for the spell. */
	public static int unlocked(ServerPlayer player, String id)
	{
		int past = PastCasting.tier(player, id);
		if (past >= 0) return past;
		return MagicServer.INSTANCE.profile(player).ascensions.getOrDefault(id, 0);
	}

	/** The tier's upgrade figures, or the base figures when the spell has none for it. */
	public static MagicCatalog.Upgrade upgrade(MagicCatalog.Spell spell, int tier)
	{
		// Tier one reads master figures; any tier other than 0 and 2 is treated as master.
		if (spell == null || spell.ascension() == null || tier == 0) return MagicCatalog.Upgrade.BASE;
		MagicCatalog.Upgrade value = tier == 2 ? spell.ascension().maximum() : spell.ascension().master();
		return value == null ? MagicCatalog.Upgrade.BASE : value;
	}

	public static MagicCatalog.Upgrade upgrade(ServerPlayer player, String id)
	{
		return upgrade(MagicCatalog.INSTANCE.spell(id), tier(player, id));
	}

	/** The mana a cast costs this player. */
	public static int mana(ServerPlayer player, MagicCatalog.Spell spell)
	{
		// An anti-magic version of the spell sets its own price.
		MagicCatalog.Spell black = AntiMagicVersions.priced(player, spell.id());
		// Rounded up, so a fractional cost of 4.2 becomes 5.
		if (black != null) return (int) Math.ceil(black.manaCost());
		// Fixed-price spells skip upgrade scaling but still pass through the output cost
		// adjustment.
		return SpellOutput.cost(player, spell.id(), fullMana(player, spell));
	}

	private static int fullMana(ServerPlayer player, MagicCatalog.Spell spell)
	{
		if (spell.id().equals("arcana:dimensional_recall")) return DimensionalRecall.cost(tier(player, spell.id()));
		if (spell.id().equals("arcana:summon_player")) return PlayerSummoning.price(player);
		if (spell.id().equals("arcana:rift_travel")) return RiftTravel.price(player);
		// Furnace Nudge and Milk Touch cost five percent less per mastery level.
		double reduction = spell.id().equals("arcana:furnace_nudge") || spell.id().equals("arcana:milk_touch")
			? 1 - SpellMastery.level(player, spell.id()) * 0.05 : 1;
		// Example: 40 mana at mastery level 2 costs ceil(40 times 0.9) = 36, before upgrade
		// scaling.
		return (int) Math.ceil(spell.manaCost() * upgrade(player, spell.id()).mana() * reduction);
	}

	/**
	 * The mana an ability costs, priced as the spell it comes from. Returns {@code base} untouched for an ability with no
	 * spell behind it.
	 */
	public static int abilityMana(ServerPlayer player, String id, int base)
	{
		MagicCatalog.Spell spell = MagicCatalog.INSTANCE.forAbility(id);
		return spell == null ? base : mana(player, spell);
	}

	/** What holding the spell costs each second. */
	public static int upkeep(ServerPlayer player, MagicCatalog.Spell spell)
	{
		MagicCatalog.Spell black = AntiMagicVersions.priced(player, spell.id());
		if (black != null) return (int) Math.ceil(black.upkeepPerSecond());
		return SpellOutput.cost(player, spell.id(), fullUpkeep(player, spell));
	}

	private static int fullUpkeep(ServerPlayer player, MagicCatalog.Spell spell)
	{
		if (spell.id().equals("arcana:air_bubble"))
			return AirBubble.upkeep(SpellMastery.level(player, spell.id()), tier(player, spell.id()));
		return (int) Math.ceil(spell.upkeepPerSecond() * upgrade(player, spell.id()).upkeep());
	}

	public static String name(int tier) { return tier == 2 ? "Maximum" : tier == 1 ? "Master" : "Practiced"; }

	/** The name of a form; tier zero is named by whether the spell is fully mastered. */
	public static String formName(int tier, boolean mastered)
	{
		return tier == 2 ? "Maximum" : tier == 1 ? "Master" : mastered ? "Full Mastery" : "Base";
	}

	public static Component nameText(int tier) { return ArcanaText.tr(tier == 2 ? "arcana.mastery.tier.maximum" : tier == 1 ? "arcana.mastery.tier.master" : "arcana.mastery.tier.practiced"); }

	public static Component formNameText(int tier, boolean mastered)
	{
		return tier == 1 || tier == 2 ? nameText(tier) : ArcanaText.tr(mastered ? "arcana.mastery.form.full_mastery" : "arcana.mastery.form.base");
	}

	public static Component scrollText(int tier)
	{
		return BuiltInRegistries.ITEM.get(MagicContent.id(scroll(tier))).getDescription();
	}

	// -- forms -----------------------------------------------------------------------------------------
	//
	// A form is stored only when it is not the top unlocked one.

	/** Switches the spell to the form whose tier number is given in {@code text}. */
	public static void chooseForm(ServerPlayer player, String id, String text)
	{
		MagicProfile profile = MagicServer.INSTANCE.profile(player);
		MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(id);
		if (spell == null || !profile.spells.contains(id))
			throw Refusal.of("arcana.mastery.learn_first");
		int form;
		try { form = Integer.parseInt(text.trim()); }
		catch (NumberFormatException bad) { throw ArgRefusal.of("arcana.mastery.form.choose"); }
		if (form < 0 || form > 2)
			throw ArgRefusal.of("arcana.mastery.form.choose");
		int top = unlocked(player, id);
		// 10000 is full mastery; it only changes how tier zero is named.
		boolean mastered = profile.mastery.getOrDefault(id, 0) >= 10000;
		if (form > top)
			throw Refusal.of("arcana.mastery.form.locked", ArcanaText.spell(spell), nameText(form));
		if (profile.form(id) == form)
		{
			// Choosing the current form only informs and is not refused.
			MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.mastery.form.already", ArcanaText.spell(spell), formNameText(form, mastered)));
			return;
		}
		// The form cannot change while the spell is held or anything is being cast.
		if (profile.passives.contains(id) || profile.toggles.contains(id) || profile.arrowEnchantments.contains(id))
			throw Refusal.of("arcana.mastery.form.release_first", ArcanaText.spell(spell));
		if (MagicServer.INSTANCE.channelling(player) || AbilityManager.INSTANCE.isActive(player.getUUID()))
			throw Refusal.of("arcana.mastery.form.finish_casting", ArcanaText.spell(spell));
		if (id.equals("arcana:pocket_dimension") && PocketRifts.isInside(player))
			throw Refusal.of("arcana.mastery.form.leave_pocket", ArcanaText.spell(spell));
		// If the change fails, the previous form is put back.
		Integer previous = profile.forms.get(id);
		boolean changed = Guard.run(FORM_FEATURE, player, () -> {
			// The top form is removed rather than stored, keeping the rule that only lower forms
			// are saved.
			if (form == top) profile.forms.remove(id); else profile.forms.put(id, form);
			profile.save(player);
			MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.mastery.form.changed", ArcanaText.spell(spell), formNameText(form, mastered)));
		});
		if (!changed)
		{
			// Restores the in-memory choice; the save inside the failed block may already have
			// run.
			if (previous == null) profile.forms.remove(id); else profile.forms.put(id, previous);
			throw Refusal.of("arcana.mastery.form.unavailable");
		}
	}

	/**
	 * Any tier other than 2 maps to the master scroll.
	 */
	public static String scroll(int tier) { return tier == 2 ? "maximum_scroll" : "master_scroll"; }

	public static int scrollCount(ServerPlayer player, int tier)
	{
		return player.getInventory().countItem(BuiltInRegistries.ITEM.get(MagicContent.id(scroll(tier))));
	}

	/** Uses a scroll to ascend. Master needs full mastery; Maximum also needs field practice. */
	public static void ascend(ServerPlayer player, String id, int tier)
	{
		MagicProfile profile = MagicServer.INSTANCE.profile(player);
		MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(id);
		if (tier < 1 || tier > 2 || spell == null || !profile.spells.contains(id))
			throw Refusal.of("arcana.mastery.learn_first");
		if (spell.ascension() == null || (tier == 1 ? spell.ascension().master() : spell.ascension().maximum()) == null)
			throw Refusal.of("arcana.mastery.scroll.not_accepted");
		// Tiers unlock strictly in order: master needs tier 0, maximum needs tier 1.
		if (unlocked(player, id) != tier - 1)
			throw Refusal.of(tier == 1 ? "arcana.mastery.scroll.already_ascended" : "arcana.mastery.scroll.master_first");
		if (tier == 1 && profile.mastery.getOrDefault(id, 0) < 10000)
			throw Refusal.of("arcana.mastery.scroll.practice_first");
		// Field practice is tracked under the master-prefixed key and needs at least 100.
		if (tier == 2
			&& profile.growth.practice.getOrDefault("master:" + id, 0) < 100)
			throw Refusal.of("arcana.mastery.scroll.field_practice");

		Item item = BuiltInRegistries.ITEM.get(MagicContent.id(scroll(tier)));
		// Takes one scroll from the first matching slot only, then stops.
		for (int i = 0; i < player.getInventory().getContainerSize(); i++)
		{
			ItemStack stack = player.getInventory().getItem(i);
			if (stack.is(item))
			{
				stack.shrink(1);
				player.getInventory().setChanged();
				profile.ascensions.put(id, tier);
				// The new tier starts at its top form.
				profile.forms.remove(id);
				profile.save(player);
				MagicServer.notice(player, "LEARNED", ArcanaText.tr("arcana.mastery.scroll.reached", ArcanaText.spell(spell), nameText(tier)));
				MagicServer.INSTANCE.presence(player);
				RebirthInsight.ascended(player, id, tier);
				return;
			}
		}
		// Reached only when no slot holds the scroll; nothing was changed.
		throw Refusal.of("arcana.mastery.scroll.keep", item.getDescription());
	}
}
