package dev.arcana.magic.worldutility.client;

import dev.arcana.magic.worldutility.WorldUtilityVisuals;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * The sky of a day or night ritual: while the server moves the clock, the client's time of day
 * follows the eased transition from the old day time to the new one, frame by frame.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class WorldUtilitySkyClient {
    /** The last sky state heard per dimension. */
    private static final Map<ResourceLocation, WorldUtilityVisuals.Sky> SKIES = new HashMap<>();
    /**
     * Counts frames whose time of day was overridden; it is only read by debug() and never reset.
     */
    private static int overridden;

    private WorldUtilitySkyClient() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork runs the registration on the main thread, not in parallel setup.
        event.enqueueWork(() -> WorldUtilityVisuals.clientSkyReceiver(WorldUtilitySkyClient::sky));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Cleared on logout so a transition heard on one server never carries into the next world.
        Guard.always("World Utility (effects)", SKIES::clear);
    }

    /**
     * Phase 2 drops the entry; any other phase replaces the last state heard for that dimension.
     */
    private static void sky(WorldUtilityVisuals.Sky value) {
        // A finished ritual hands the sky back to the level's own clock.
        if (value.phase() == 2) SKIES.remove(value.dimension());
        else SKIES.put(value.dimension(), value);
    }

    /**
     * The time of day (the sky's 0..1 cycle) during a transition in this level's dimension, eased
     * between the two day times; NaN when no transition is under way.
     */
    public static float timeOfDay(ClientLevel level, float partialTick) {
        WorldUtilityVisuals.Sky sky = SKIES.get(level.dimension().location());
        // Only phase 1 overrides the sky; other phases and unknown dimensions give NaN.
        if (sky == null || sky.phase() != 1) return Float.NaN;
        // partialTick moves the sky between ticks, so frames within one tick differ.
        double elapsed = level.getGameTime() - sky.transitionStart() + partialTick;
        // max(1, ...) avoids dividing by zero or a negative length; progress is held in 0..1.
        double progress = Math.clamp(elapsed / Math.max(1, sky.transitionTicks()), 0.0, 1.0);
        // Smoothstep easing: 0.25 becomes 0.15625, 0.5 stays 0.5, and both ends stay put.
        progress = progress * progress * (3.0 - 2.0 * progress);
        // With fromDay 1000, toDay 13000 and progress 0.5, day is 7000. A lower toDay moves the
        // day backwards the same way.
        long day = sky.fromDay() + Math.round((sky.toDay() - sky.fromDay()) * progress);
        overridden++;
        return level.dimensionType().timeOfDay(day);
    }

    public static Map<String, Object> debug() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("skies", SKIES.size());
        out.put("transitions", SKIES.values().stream().filter(s -> s.phase() == 1).count());
        // Total over the whole session, not per dimension.
        out.put("overriddenFrames", overridden);
        return out;
    }
}
