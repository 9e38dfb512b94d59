package dev.arcana.magic.scouter;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.item.Item;

/** The Scouter feature: headwear that reads the power of whatever it is pointed at. */
public final class Scouter
{
	public static final String FEATURE = "Scouter";

	/**
	 * Units are not shown here.
	 */
	public static final int RANGE = 10000;

	/** A reading this many times the wearer's own power overloads the lenses. */
	public static final int OVERLOAD_RATIO = 30;

	/** How long the lenses stay broken after an overload, in ticks. */
	public static final int BROKEN_TICKS = 200;

	public static final int SCAN_TICKS = 20;

	public static final int STRONG_EP = 5000;

	public static final int OFF = 0, ON = 1, BROKEN = 2;

	public static final String CHARGE = "arcana:magicule_charge";

	static Item item;

	private Scouter()
	{
	}

	public static Item item()
	{
		return item;
	}

	/**
	 * A non-positive own power counts as 1, so any reading of 30 or more overwhelms it; the long
	 * cast keeps the product from overflowing int.
	 */
	public static boolean overwhelms(long reading, long own)
	{
		return reading >= (long) OVERLOAD_RATIO * Math.max(1, own);
	}

	/**
	 * False before the item is registered or for a null entity.
	 */
	public static boolean worn(LivingEntity entity)
	{
		return entity != null && item != null
				&& entity.getItemBySlot(EquipmentSlot.HEAD).is(item);
	}

	/** True while a living wither is still in its invulnerable opening charge. */
	public static boolean charging(WitherBoss wither)
	{
		// Undefined for a null wither, unlike worn.
		return wither.isAlive() && wither.getInvulnerableTicks() > 0;
	}
}
