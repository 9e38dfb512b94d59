/*
 * Holds the ids for the water walk and water breathing effects and for the speed modifier, along
 * with formulas that turn a level and tier into an effect amplifier, a speed boost and a breathing
 * duration. It also listens for breathe events so that an entity with the breathing effect and its
 * eyes in water can breathe without using air.
 */
package dev.arcana.magic.waterutility;

import dev.arcana.magic.buffs.BuffEffects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;

@EventBusSubscriber(modid = "arcana")
public final class WaterUtility {
    public static final String WALK = "arcana:water_walk",
            BREATHING = "arcana:water_breathing";
    public static final ResourceLocation SPEED = ResourceLocation.fromNamespaceAndPath("arcana", "water_walk_speed");

    private WaterUtility() {
    }

    public static int strength(int level, int tier) {
        // Level 0..10 fills the low range and each tier adds 16, so one amplifier carries both
        // values. For example, level 4 at tier 1 gives 20, and speed reads the tier back by these
        // thresholds.
        return Math.clamp(level, 0, 10) + 16 * Math.clamp(tier, 0, 2);
    }

    public static double speed(int amplifier) {
        // An amplifier of 32 or more gives +100%, 16..31 gives +65%, and anything lower gives
        // nothing.
        return amplifier >= 32 ? 1.0 : amplifier >= 16 ? 0.65 : 0.0;
    }

    public static int breathingTicks(int level, int tier) {
        // Tier 0 scales with level from 120 s at level 0 to 300 s at level 10; tier 1 gives 1800 s
        // and tier 2 gives 3600 s. Multiplying by 20 converts seconds to ticks, so 300 s becomes
        // 6000.
        int seconds = tier >= 2 ? 3600 : tier == 1 ? 1800 : 120 + 18 * Math.clamp(level, 0, 10);
        return seconds * 20;
    }

    public static boolean breathing(LivingEntity entity) {
        return entity.hasEffect(BuffEffects.effect(BREATHING));
    }

    @SubscribeEvent
    public static void breathe(LivingBreatheEvent event) {
        LivingEntity entity = event.getEntity();
        if (!entity.isEyeInFluid(FluidTags.WATER) || !breathing(entity)) return;
        event.setCanBreathe(true); event.setConsumeAirAmount(0);
        // A larger refill amount already set is kept, and air still recovers by at least 4 per
        // breathe event while underwater.
        event.setRefillAirAmount(Math.max(event.getRefillAirAmount(), 4));
    }
}
