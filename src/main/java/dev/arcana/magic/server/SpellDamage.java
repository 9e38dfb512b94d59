package dev.arcana.magic.server;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.eyes.NewEyePowers;
import dev.arcana.magic.shield.ShieldTerrain;
import dev.arcana.race.Vampires;
import dev.arcana.util.Guard;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Scales spell damage by the server's spell damage setting, and spell damage between players by the PvP spell damage
 * setting.
 */
@EventBusSubscriber(modid = "arcana")
public final class SpellDamage
{
	private SpellDamage() {}

	/** Damage types in the arcana namespace that are not counted as spell damage. */
	static final Set<String> NOT_SPELLS = Set.of("combat_log", "magicule_poisoning", "vacuum", "devourer_acid",
		"race_bleed", "race_constrict", "race_crystal", "race_needle", "vampire_bite",
		"eye_debt", "eye_execution_fire", "eye_fire", "sin_wrath_debt");

	/** Damage types dealt by a player's own powers; the PvP setting never scales them. */
	static final Set<String> POWERS = Set.of("eye_fire", "eye_execution_fire", "race_bleed", "race_constrict",
		"race_crystal", "race_needle", "vampire_bite");

	/** The entity currently being hit from inside {@link #power(Entity, Supplier)}. */
	private static final ThreadLocal<Entity> POWER = new ThreadLocal<>();

	/** Runs {@code blow} with {@code target} marked as hurt by the player's own hand, then unmarks it. */
	public static <T> T power(Entity target, Supplier<T> blow)
	{
		// Saved and restored so nested calls mark the inner target and then put the outer one
		// back.
		var before = POWER.get();
		POWER.set(target);
		try { return blow.get(); }
		finally { if (before == null) POWER.remove(); else POWER.set(before); }
	}

	/** True when this hit is a player's own power: marked through the thread, dealt by an eye beast, or of a power type. */
	public static boolean power(DamageSource source, Entity target)
	{
		// Compared by identity, so only the entity marked on this thread matches.
		if (target != null && POWER.get() == target) return true;
		if (source.getEntity() instanceof Mob beast && NewEyePowers.beast(beast)) return true;
		var key = source.typeHolder().unwrapKey().orElse(null);
		return key != null && "arcana".equals(key.location().getNamespace()) && POWERS.contains(key.location().getPath());
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void incoming(LivingIncomingDamageEvent event)
	{
		int percent = ArcanaRules.spellDamage();
		// At 100 or more nothing is scaled; above 100 never increases damage here.
		if (percent >= 100 || event.getEntity().level().isClientSide) return;
		Guard.run("Arcana server settings (spell damage)", () -> {
			if (!spell(event.getSource())) return;
			// Zero or less cancels the blow outright.
			if (percent <= 0) event.setCanceled(true); else event.setAmount(event.getAmount() * percent / 100.0F);
		});
	}

	/** Scales spell damage one player (or their summon) deals to another player. */
	@SubscribeEvent
	public static void pvp(LivingDamageEvent.Pre event)
	{
		double percent = ArcanaRules.pvpSpellDamage();
		// Only players are targets; a percent of 100 or more leaves PvP damage unchanged.
		if (percent >= 100 || !(event.getEntity() instanceof ServerPlayer target) || target.level().isClientSide) return;
		Guard.run("Arcana server settings (PvP spell damage)", () -> {
			DamageSource source = event.getSource();
			// Damage tagged to bypass invulnerability or resistance is left at full strength.
			if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
				|| source.is(DamageTypeTags.BYPASSES_RESISTANCE)) return;
			Entity by = source.getEntity();
			ServerPlayer attacker = player(by);
			// Self-inflicted hits and hits with no player behind them are not PvP.
			if (attacker == null || attacker == target) return;
			// A player's own power is never scaled.
			if (power(source, target)) return;
			boolean summoned = by instanceof Mob beast && SummonAction.owned(beast);
			// Anything a summon deals counts, even when it is not spell damage.
			if (!summoned && !spell(source)) return;
			// A landing god-rank spell keeps its full damage.
			if (god(Vampires.spellLanding())) return;
			// Example: 30 percent turns 10 damage into 3.
			event.setNewDamage((float) (event.getNewDamage() * percent / 100.0));
		});
	}

	/** The player behind a hit: the attacker itself, or the online owner of a summoned mob. */
	static ServerPlayer player(Entity by)
	{
		if (by instanceof ServerPlayer p) return p;
		// Returns null when the owner is offline, so an offline owner's summon is not scaled.
		if (by instanceof Mob beast && SummonAction.owned(beast) && beast.getServer() != null)
			return beast.getServer().getPlayerList().getPlayer(beast.getPersistentData().getUUID("arcana_owner"));
		return null;
	}

	private static boolean god(String spell)
	{
		MagicCatalog.Spell found = spell == null ? null : MagicCatalog.INSTANCE.spell(spell);
		return found != null && found.rank() == MagicCatalog.Rank.GOD;
	}

	/** Environmental damage types that never count as spell damage. */
	private static final Set<ResourceKey<DamageType>> WORLD = Set.of(
		DamageTypes.FALL,
		DamageTypes.DROWN,
		DamageTypes.STARVE,
		DamageTypes.IN_WALL,
		DamageTypes.CRAMMING,
		DamageTypes.FLY_INTO_WALL,
		DamageTypes.FELL_OUT_OF_WORLD,
		DamageTypes.DRY_OUT);

	public static boolean spell(DamageSource source)
	{
		var key = source.typeHolder().unwrapKey().orElse(null);
		// Every arcana type is a spell unless it is listed in NOT_SPELLS; the environment list is
		// never reached for them.
		if (key != null && "arcana".equals(key.location().getNamespace())) return !NOT_SPELLS.contains(key.location().getPath());
		if (key != null && WORLD.contains(key)) return false;
		// Any other type counts only when a spell blow is in progress.
		return ShieldTerrain.spellBlow();
	}
}
