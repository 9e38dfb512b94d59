package dev.arcana.magic.team.client;

import dev.arcana.magic.team.AlliancePackets;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * The client's copy of one player's view of Teams' alliances. {@link AlliesScreen}
 * draws it and reports clicks, nothing more. The server decides whether a click may do
 * anything: the worst a stale copy does is invite an answer and have the server refuse it.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class AllianceClient {

    /**
     * Null until the first state arrives and again after logout.
     */
    private static AlliancePackets.State state;

    /** When {@link #state()}'s notice stops being worth showing. */
    private static long noticeUntil;

    private AllianceClient() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Registers the receiver on the main thread via enqueueWork.
        event.enqueueWork(() -> AlliancePackets.receiver(AllianceClient::receive));
    }

    /** A copy meant for this server means nothing on another. */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        state = null;
        noticeUntil = 0;
    }

    private static void receive(AlliancePackets.State next) {
        // The six-second timer starts only for a non-blank notice that differs from the one held;
        // receiving the same notice again does not extend it.
        if (!next.notice().isBlank()
            && (state == null || !next.notice().equals(state.notice()))) {
            noticeUntil = System.currentTimeMillis() + 6000;
        }

        state = next;
        if (Minecraft.getInstance().screen instanceof AlliesScreen screen) {
            screen.changed();
        }
    }

    public static AlliancePackets.State state() {
        return state;
    }

    public static String notice() {
        return state != null && System.currentTimeMillis() < noticeUntil ? state.notice() : "";
    }

    public static void open(Screen parent) {
        Minecraft.getInstance().setScreen(new AlliesScreen(parent));
        // The zero UUID names no team; a refresh needs no target.
        request("refresh", new UUID(0, 0), 0);
    }

    public static void request(String action, UUID team, int trust) {
        AlliancePackets.request(new AlliancePackets.Request(action, team, trust));
    }
}
