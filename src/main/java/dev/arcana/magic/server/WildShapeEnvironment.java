/*
 * While the current form is aquatic and the player's eyes are in water, the breathing handler lets
 * the player breathe, uses no air and refills air to the maximum. While the form is fireproof, it
 * cancels fire-tagged damage and puts out the flames.
 */
package dev.arcana.magic.server;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Underwater breathing and fire immunity of Wild Shape forms. */
@EventBusSubscriber(modid = "arcana")
public final class WildShapeEnvironment {
    @SubscribeEvent
    public static void breathe(LivingBreatheEvent e) {
        if (e.getEntity() instanceof Player p && WildShape.current(p).aquatic() && p.isEyeInFluid(FluidTags.WATER)) {
            e.setCanBreathe(true);
            e.setConsumeAirAmount(0);
            e.setRefillAirAmount(p.getMaxAirSupply());
        }
    }

    @SubscribeEvent
    public static void fire(LivingIncomingDamageEvent e) {
        if (e.getEntity() instanceof Player p && WildShape.current(p).fireproof()
                && e.getSource().is(DamageTypeTags.IS_FIRE)) {
            e.setCanceled(true);
            // Clearing the fire stops the burning state right away instead of letting it run out
            // while every hit is cancelled.
            p.clearFire();
        }
    }
}
