/*
 * Lets a player holding the aura passive, or in the demon-eye absorbing state, swallow hostile
 * projectiles, ray hits and Black Hole fields and turn their threat into mana. Each public entry
 * point validates its inputs, checks attunement admission when the aura is active, and then calls
 * the shared absorb helper. That helper gains mana, plays visuals, syncs the profile and, on the
 * aura path, plays a sound and records a combat trace. Mana may rise above the maximum, so a
 * server tick handler checks each player every 20 overworld ticks, poisons anyone over the limit
 * and vents part of the excess. The passive hooks keep the presence visual and the per-second
 * upkeep running.
 */
package dev.arcana.magic.absorbingaura;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.dev.control.CombatTrace;
import dev.arcana.magic.antimagic.AntiMagic;
import dev.arcana.magic.arrows.ArrowEnchantments;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.deflectingaura.AuraActivations;
import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.deflectingaura.AuraAttunement;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.deflectingaura.DeflectingAuraBalance;
import dev.arcana.magic.deflectingaura.DeflectingAuraVisuals;
import dev.arcana.magic.eyes.DemonEyeExpansion;
import dev.arcana.magic.eyes.NewEyePowers;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.PassiveHooks;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.DragonFireball;
import net.minecraft.world.entity.projectile.Fireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.entity.projectile.windcharge.AbstractWindCharge;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Server-authoritative Absorbing Aura absorption and overflow vent. */
@EventBusSubscriber(modid = "arcana")
public final class AbsorbingAura {
	public static final String SPELL = "arcana:absorbing_aura";
	public static final TagKey<EntityType<?>> ABSORBABLE = TagKey.create(Registries.ENTITY_TYPE,
			ResourceLocation.fromNamespaceAndPath("arcana", "absorbable_projectiles"));
	/**
	 * Persistent-data key that stores the overworld game time of the player's last overflow check.
	 */
	private static final String OVERFLOW_TICK = "arcana_overflow_tick";

	private AbsorbingAura() {}

	public static final PassiveHooks HOOKS = new PassiveHooks() {
		@Override
		public void changedDimension(ServerPlayer player) {
			DeflectingAuraVisuals.presence(player, true, true);
		}
		@Override
		public void enable(ServerPlayer player, MagicCatalog.Spell spell) {
			DeflectingAuraVisuals.presence(player, true, true);
			MagicSounds.at(player, "absorbing_aura_on");
		}
		@Override
		public boolean tick(ServerPlayer player) {
			// The tick reports false if either the Absorbing Aura guard or the Deflecting Aura
			// guard is off.
			if (Guard.off("Absorbing Aura") || Guard.off("Deflecting Aura")) return false;
			// Refreshes the presence visual every 40 ticks.
			if (player.tickCount % 40 == 0) DeflectingAuraVisuals.presence(player, true, true);
			return true;
		}
		@Override
		public boolean second(ServerPlayer player, MagicCatalog.Spell spell) {
			// The base per-second cost is multiplied by the evolution upgrade's upkeep factor,
			// then passed through the balance rule together with the player's cost for one unit of
			// mana.
			double upkeep = spell.upkeepPerSecond() * SpellEvolution.upgrade(player, SPELL).upkeep();
			return ManaPool.spendQuoted(player, DeflectingAuraBalance.upkeep(upkeep, ManaPool.cost(player, 1.0)));
		}
		@Override
		public void disable(ServerPlayer player, boolean wasting, boolean quiet) {
			DeflectingAuraVisuals.presence(player, false, true);
			if (!quiet) MagicSounds.at(player, "absorbing_aura_off");
		}
		@Override
		public Component releasedText(MagicCatalog.Spell spell, boolean wasting) {
			return ArcanaText.tr("arcana.absorbing_aura.released");
		}
	};

	public static boolean active(ServerPlayer player) {
		// The demon-eye state is not part of this check, so callers test it separately where it
		// applies.
		return player.isAlive() && !player.isSpectator()
				&& MagicServer.INSTANCE.profile(player).passives.contains(SPELL);
	}

	public static boolean canAbsorb(ServerPlayer player, Entity source) {
		// Either source of absorption qualifies, but the attacker must also be hostile and must
		// not bypass this spell.
		return (active(player) || DemonEyeExpansion.absorbing(player))
				&& DeflectingAura.hostile(player, source) && !DeflectingAura.bypassed(player, source, SPELL);
	}

	public static boolean accepts(Projectile projectile) {
		// Because && binds tighter than ||, the last clause needs both a non-null owner and that
		// owner being an owned summon.
		return projectile != null && (projectile.getType().is(ABSORBABLE)
				|| ArrowEnchantments.enchanted(projectile)
				|| projectile.getOwner() != null && SummonAction.owned(projectile.getOwner()));
	}

	public static boolean accepts(ServerPlayer player, Projectile projectile) {
		if (!accepts(projectile)) return false;
		if (active(player)) return true;
		// With only the demon-eye state, a second whitelist applies on top of the tag check. It
		// covers arcana-registered types, enchanted arrows, shots from owned summons, and the
		// listed vanilla projectile classes.
		return DemonEyeExpansion.absorbing(player) && (BuiltInRegistries.ENTITY_TYPE.getKey(projectile.getType())
				.getNamespace().equals("arcana")
				|| ArrowEnchantments.enchanted(projectile)
				|| projectile instanceof ThrownPotion
				|| projectile instanceof Fireball || projectile instanceof DragonFireball
				|| projectile instanceof WitherSkull || projectile instanceof ShulkerBullet
				|| projectile instanceof AbstractWindCharge
				|| projectile.getOwner() != null && SummonAction.owned(projectile.getOwner()));
	}

	/** Removes the projectile and converts its threat into mana. */
	public static boolean absorbProjectile(ServerPlayer player, Projectile projectile, Vec3 impact,
			double damage) {
		// A projectile flagged as accurate is refused before any other check.
		if (NewEyePowers.accurate(projectile)) return false;
		Entity source = DeflectingAura.combatOwner(projectile);
		// Rejects removed projectiles, non-finite or negative damage, non-finite vectors, and
		// nearly still projectiles. A squared speed below 1e-8 would leave normalize without a
		// usable direction.
		if (projectile.isRemoved() || !accepts(player, projectile)
				|| !canAbsorb(player, source) || !finite(impact)
				|| !finite(projectile.getDeltaMovement())
				|| projectile.getDeltaMovement().lengthSqr() < 1.0e-8
				|| !Double.isFinite(damage) || damage < 0.0) return false;
		AuraAttack attack = AuraAttack.of(projectile);
		// Admission only applies when the aura itself is active. Demon-eye-only absorption skips
		// it, and skips the bookkeeping below.
		if (active(player) && !AuraAttunement.admit(player, SPELL, attack)) {
			return false;
		}
		// The visual seed mixes projectile and player UUID bits with game time, so hits from
		// different projectiles or ticks vary.
		long mix = projectile.getUUID().getMostSignificantBits()
				^ player.getUUID().getLeastSignificantBits() ^ player.level().getGameTime();
		// The direction is read before discard removes the projectile.
		Vec3 incoming = projectile.getDeltaMovement().normalize();
		projectile.discard();
		absorb(player, impact, incoming, damage, mix, projectile.getUUID().toString());
		if (active(player)) {
			AuraAttunement.stopped(player, SPELL, attack, damage, source);
			AuraActivations.absorbed(player, attack, source);
		}
		return true;
	}

	/** Absorbs a ray hit as mana recovery. */
	public static boolean absorbRay(ServerPlayer player, Entity source, Vec3 incoming,
			Vec3 impact, double quote) {
		return absorbRay(player, source, incoming, impact, quote, AuraAttack.UNKNOWN);
	}

	/** Absorbs a ray hit as mana recovery. */
	public static boolean absorbRay(ServerPlayer player, Entity source, Vec3 incoming,
			Vec3 impact, double quote, AuraAttack attack) {
		// Field-kind attacks skip the accuracy check. Any other kind whose source is accurate is
		// refused.
		if (attack.kind() != AuraAttack.Kind.FIELD && NewEyePowers.accurate(source)) return false;
		if (!canAbsorb(player, source) || !finite(impact) || !finite(incoming)
				|| incoming.lengthSqr() < 1.0e-8 || !Double.isFinite(quote) || quote < 0.0) return false;
		if (active(player) && !AuraAttunement.admit(player, SPELL, attack)) {
			return false;
		}
		// With no projectile UUID in the mix, two ray hits on one player in the same tick share a
		// seed.
		long seed = player.getUUID().getLeastSignificantBits() ^ player.level().getGameTime();
		absorb(player, impact, incoming.normalize(), quote, seed, "ray");
		if (active(player)) {
			AuraAttunement.stopped(player, SPELL, attack, quote, source);
			AuraActivations.absorbed(player, attack, source);
		}
		return true;
	}

	/** Absorbs a Black Hole field as mana recovery. */
	public static boolean absorbField(ServerPlayer player, Vec3 source, Vec3 incoming, double quote) {
		return absorbField(player, source, incoming, quote,
				AuraAttack.field(null));
	}

	/** Absorbs a Black Hole field as mana recovery. */
	public static boolean absorbField(ServerPlayer player, Vec3 source, Vec3 incoming, double quote,
			AuraAttack attack) {
		// Unlike projectiles and rays, fields need the aura itself to be active. The demon-eye
		// state alone never absorbs them, and no hostility or bypass check is made.
		if (!active(player) || !finite(source) || !finite(incoming) || incoming.lengthSqr() < 1.0e-8
				|| !Double.isFinite(quote) || quote < 0.0) return false;
		if (!AuraAttunement.admit(player, SPELL, attack)) return false;
		absorb(player, source, incoming.normalize(), quote,
				player.getUUID().getLeastSignificantBits() ^ player.level().getGameTime(), "black_hole");
		// A field has no entity source here, so null is passed to both bookkeeping calls.
		AuraAttunement.stopped(player, SPELL, attack, quote, null);
		AuraActivations.absorbed(player, attack, null);
		return true;
	}

	private static void absorb(ServerPlayer player, Vec3 impact, Vec3 incoming, double quote,
			long seed, String type) {
		// Demon-eye-only path: a flat five mana per threat point, with no mastery or tier scaling,
		// overflow poison, sound or trace. For example, a threat of 3 restores 15.
		if (DemonEyeExpansion.absorbing(player)
				&& !MagicServer.INSTANCE.profile(player).passives.contains(SPELL)) {
			ManaPool.restore(player, Math.max(0.0, quote) * 5.0);
			DeflectingAuraVisuals.hit(player, impact, incoming, seed, true);
			MagicServer.INSTANCE.sync(player, false);
			return;
		}
		// The reading taken before absorbing gives the recovered delta for the trace.
		double before = ManaPool.refresh(player);
		// For a threat of 10, mastery 4 and tier 1: (6 + 6) × 1.1 × 1.15 = 15.18, which falls
		// inside the 4–64 clamp.
		double recovery = AbsorbingAuraBalance.recovery(quote,
				SpellMastery.level(player, SPELL), SpellEvolution.tier(player, SPELL));
		double after = ManaPool.absorb(player, recovery);
		// Exceeding the maximum poisons the player at once, unless they are an anti-mage. Venting
		// is left to the tick handler.
		if (after > ManaPool.maximum(player) && !AntiMagic.antiMage(player)) poison(player);
		DeflectingAuraVisuals.hit(player, impact, incoming, seed, true);
		MagicSounds.at(player.serverLevel(), impact, "absorbing_aura_hit", 0.7F,
				1.05F + 0.06F * SpellEvolution.tier(player, SPELL));
		SpellMastery.combat(player, SPELL);
		MagicServer.INSTANCE.sync(player, false);
		// Overflow is the amount above the maximum, or 0 when there is none.
		CombatTrace.record(Map.of("kind", "aura_absorb", "defender", player.getUUID().toString(),
				"projectile", type, "tick", player.level().getGameTime(), "threat", quote,
				"recovered", after - before, "mana", after,
				"overflow", Math.max(0.0, after - ManaPool.maximum(player))));
	}

	@SubscribeEvent
	public static void overflow(ServerTickEvent.Post event) {
		// Runs after every server tick for each online player, with each check wrapped in
		// Guard.always under its own label.
		for (ServerPlayer player : event.getServer().getPlayerList().getPlayers())
			Guard.always("Absorbing Aura (overflow)", player, () -> overflow(player));
	}

	private static void overflow(ServerPlayer player) {
		if (!player.isAlive() || player.isSpectator() || AntiMagic.antiMage(player)) return;
		// Every player is measured against overworld time, whatever dimension they are in.
		long now = player.server.overworld().getGameTime();
		CompoundTag tag = player.getPersistentData();
		// The first check only stores a baseline, so the first real check comes 20 ticks later.
		if (!tag.contains(OVERFLOW_TICK)) {
			tag.putLong(OVERFLOW_TICK, now);
			return;
		}
		long previous = tag.getLong(OVERFLOW_TICK);
		// If the stored time is ahead of now, the baseline is reset instead of waiting for the
		// clock to catch up.
		if (now < previous) {
			tag.putLong(OVERFLOW_TICK, now);
			return;
		}
		// With previous = 100, a check at now = 119 returns, while one at now = 120 proceeds and
		// stores 120.
		if (now - previous < 20L) return;
		tag.putLong(OVERFLOW_TICK, now);
		double maximum = ManaPool.maximum(player);
		// Only players above their maximum are poisoned and vented. With a maximum of 500, each
		// pulse vents 5.
		if (ManaPool.refresh(player) <= maximum) return;
		poison(player);
		ManaPool.ventOverflow(player, AbsorbingAuraBalance.vent(maximum));
		MagicServer.INSTANCE.sync(player, false);
	}

	private static void poison(ServerPlayer player) {
		MobEffectInstance current = player.getEffect(MobEffects.POISON);
		// Re-applies the 45-tick, level-0 poison only when none is active or 10 ticks or fewer
		// remain, so repeated pulses refresh it rather than reset it each time. It is not ambient,
		// shows no particles and shows its icon.
		if (current == null || current.getDuration() <= 10)
			player.addEffect(new MobEffectInstance(MobEffects.POISON, 45, 0, false, false, true));
	}

	private static boolean finite(Vec3 value) {
		// The squared length is checked too, because finite components can still overflow when
		// squared (for example, 1e200).
		return value != null && Double.isFinite(value.x) && Double.isFinite(value.y)
				&& Double.isFinite(value.z) && Double.isFinite(value.lengthSqr());
	}
}
