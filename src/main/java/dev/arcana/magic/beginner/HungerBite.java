/*
 * Arms a one-shot bite for each player. arm() stores an expiry, hunger amount and tier, and the
 * next damaging player melee hit on a non-friendly target uses it up to feed the player. Bites are
 * also dropped on the player's death, by the tick sweep once expired, and on server stop. All
 * times use overworld game time, so they stay comparable across dimensions.
 */
package dev.arcana.magic.beginner;

import dev.arcana.magic.server.SummonAction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.food.FoodData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Once armed, the player's next damaging melee hit restores hunger. */
@EventBusSubscriber(modid = "arcana")
public final class HungerBite {
	private record Bite(long until, int hunger, int tier) {}
	private static final Map<UUID, Bite> BITES = new HashMap<>();
	private HungerBite() {}

	public static void arm(ServerPlayer player, int mastery, int tier) {
		// Lasts 200 ticks plus 40 per mastery level, so mastery 3 gives 320 ticks.
		BITES.put(player.getUUID(), new Bite(player.server.overworld().getGameTime() + 200 + mastery * 40,
				BeginnerBalance.hunger(mastery), tier));
	}

	/** Restores hunger, or saturation instead when already full at tier 1 and above; returns the amount gained. */
	public static int feed(ServerPlayer player, int amount, int tier) {
		FoodData food = player.getFoodData();
		if (tier >= 1 && food.getFoodLevel() == 20) {
			// Saturation gains half the amount, capped at 20, and the gain is rounded up: amount 5
			// at saturation 18 caps at 20 and returns 2.
			float before = food.getSaturationLevel(); food.setSaturation(Math.min(20f, before + amount * .5f));
			return (int) Math.ceil(food.getSaturationLevel() - before);
		}
		// Food 17 plus 6 caps at 20 and returns 3.
		int before = food.getFoodLevel(); food.setFoodLevel(Math.min(20, before + amount));
		return food.getFoodLevel() - before;
	}

	@SubscribeEvent public static void hit(LivingDamageEvent.Post event) {
		if (!(event.getSource().getDirectEntity() instanceof ServerPlayer player)
				|| !event.getSource().is(DamageTypes.PLAYER_ATTACK) || event.getNewDamage() <= 0
				|| SummonAction.friendly(player, event.getEntity())) return;
		// The bite is removed before the expiry check, so an expired bite is discarded by this hit
		// either way.
		var bite = BITES.remove(player.getUUID());
		if (bite == null || bite.until < player.server.overworld().getGameTime() || !player.isAlive()) return;
		// A tier 2 hit that kills an Enemy adds ceil(maxHealth / 10), clamped to 1–10; a 20-health
		// zombie adds 2.
		int bonus = bite.tier >= 2 && event.getEntity() instanceof Enemy && event.getEntity().isDeadOrDying()
				? Math.clamp((int) Math.ceil(event.getEntity().getMaxHealth() / 10f), 1, 10) : 0;
		feed(player, bite.hunger + bonus, bite.tier);
		BeginnerVisuals.send(player, 7, event.getEntity().position().add(0, event.getEntity().getBbHeight() * .55, 0),
				player.position().add(0, 1, 0), .8, bite.tier, 30, List.of(), false);
	}

	@SubscribeEvent public static void death(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) clear(player);
	}

	@SubscribeEvent public static void tick(ServerTickEvent.Post event) {
		// Sweeps expired bites so players who never land a hit do not keep entries.
		long now = event.getServer().overworld().getGameTime(); BITES.values().removeIf(bite -> bite.until < now);
	}

	public static void clear(ServerPlayer player) { BITES.remove(player.getUUID()); }
	@SubscribeEvent public static void stopped(ServerStoppedEvent event) { BITES.clear(); }
}
