package dev.arcana.magic.arts.client.advanced;

import dev.arcana.magic.arts.advanced.FrostlineRoadPackets;
import dev.arcana.util.Guard;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Rides the Frostline Road Art from the client: the leap fires on the press of the vanilla
 * jump key, only while riding a vehicle that the road steered within the last few ticks.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class FrostlineRoadPilot {

    /** Game tick the road last steered the player. */
    private static long steering = Long.MIN_VALUE / 2;
    private static boolean wasDown;

    private FrostlineRoadPilot() {
    }

    /**
     * Called with the game tick whenever the road steers the player.
     */
    static void seen(long tick) {
        steering = tick;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            // Resets the edge state so a key held across a world change doesn't count as a fresh
            // press.
            wasDown = false;
            return;
        }
        boolean down = mc.options.keyJump.isDown();
        // Only the frame the key goes down counts, so holding jump sends one leap.
        boolean pressed = down && !wasDown;
        wasDown = down;
        if (!pressed || mc.player.getVehicle() == null) return;
        // Steering older than 5 ticks means the vehicle has left the road.
        if (mc.level.getGameTime() - steering > 5) return; // not on the road
        Guard.run("Arcana Arts: Frostline Road",
                () -> PacketDistributor.sendToServer(FrostlineRoadPackets.Leap.INSTANCE));
    }
}
