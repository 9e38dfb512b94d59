/*
 * Handles effect removal on a server player: when the removed effect is the leeched one, it looks
 * up the leech on that player and detaches it with the WASHED reason.
 */
package dev.arcana.magic.leech;

import dev.arcana.util.Guard;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

/** Detaches a player's leech when the leeched effect is removed from them. See {@link MagiculeLeech.Off}. */
@EventBusSubscriber(modid = "arcana")
public final class LeechRules {

    private LeechRules() {}

    @SubscribeEvent
    public static void washed(MobEffectEvent.Remove event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // A null effect returns before is() is called on it.
        if (event.getEffect() == null) return;
        Guard.run("Magicule Leech", player, () -> {
            if (!event.getEffect().is(LeechContent.leeched())) return;
            // A null result means no leech is on the player.
            MagiculeLeech leech = MagiculeLeech.on(player);
            if (leech != null) leech.detach(MagiculeLeech.Off.WASHED);
        });
    }
}
