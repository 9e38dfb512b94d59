/*
 * Gives players who hold the Air Bubble passive underwater breathing on the server and drives the
 * bubble visuals. A player counts as active only while alive, not spectating, and with the spell
 * in their profile's passives. The breathe handler uses that check for water breathing. The hooks
 * object sends visual state through AirBubbleVisuals on enable, disable, every 20th tick and
 * dimension change. upkeep and refill turn mastery and evolution tier into numbers.
 */
package dev.arcana.magic.airbubble;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.PassiveHooks;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.text.ArcanaText;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;

/**
 * Air Bubble lets its holder breathe underwater while the passive is active, and keeps the
 * bubble visual in sync with tracking clients.
 */
@EventBusSubscriber(modid = "arcana")
public final class AirBubble {
    public static final String SPELL = "arcana:air_bubble";

    private AirBubble() {}

    public static boolean active(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) return false;
        if (!MagicServer.INSTANCE.profile(player).passives.contains(SPELL)) return false;
        return true;
    }

    /** Passive upkeep by mastery; any evolution tier lowers it to 1. */
    public static int upkeep(int mastery, int tier) {
        // Tier wins over mastery: tier 1 with mastery 0 gives 1, tier 0 with mastery 12 gives 2,
        // mastery 7 gives 3 and mastery 3 gives 4.
        if (tier > 0) return 1;
        if (mastery >= 10) return 2;
        if (mastery >= 5) return 3;
        return 4;
    }

    /** Tier 2 refills far more air per breath. */
    public static int refill(ServerPlayer player) {
        // Tiers 0 and 1 give 4, and tier 2 or higher gives 16.
        return SpellEvolution.tier(player, SPELL) >= 2 ? 16 : 4;
    }

    @SubscribeEvent
    public static void breathe(LivingBreatheEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Breathing is changed only while the eyes are in water, so breathing out of water is left
        // to the game.
        if (!player.isEyeInFluid(FluidTags.WATER) || !active(player)) return;
        event.setCanBreathe(true);
        event.setConsumeAirAmount(0);
        // Math.max keeps any larger refill already on the event rather than lowering it.
        event.setRefillAirAmount(Math.max(event.getRefillAirAmount(), refill(player)));
    }

    public static final PassiveHooks HOOKS = new PassiveHooks() {
        @Override public boolean survivesRiding(ServerPlayer p) { return true; }
        @Override public Component releasedText(MagicCatalog.Spell spell, boolean recoil) {
            return ArcanaText.tr("arcana.air_bubble.released");
        }
        @Override public void enable(ServerPlayer p, MagicCatalog.Spell spell) {
            AirBubbleVisuals.send(p, true);
        }
        @Override public void disable(ServerPlayer p, boolean recoil, boolean quiet) {
            // The inactive state is sent whatever the recoil and quiet flags say, so clients
            // always start fading the sphere.
            AirBubbleVisuals.send(p, false);
        }
        @Override public boolean tick(ServerPlayer p) {
            // Resend the state once a second so clients never hold a stale bubble.
            if (p.tickCount % 20 == 0) AirBubbleVisuals.send(p, true);
            return true;
        }
        @Override public void changedDimension(ServerPlayer p) {
            // A fresh active state is sent after a dimension change because clients drop views
            // whose dimension no longer matches.
            AirBubbleVisuals.send(p, true);
        }
    };
}
