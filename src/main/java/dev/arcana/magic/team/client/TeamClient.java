package dev.arcana.magic.team.client;

import dev.arcana.magic.team.TeamPackets;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * The client copy of the teams screen's state. It is not where membership is believed:
 * the server's copy is, and the screen drawn from this is a cache of it.
 *
 * It persists nowhere and is cleared on logout; until the server has answered,
 * {@link #state()} is null.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class TeamClient {

    /**
     * Null until the server answers and again after logout.
     */
    private static TeamPackets.State state;

    /** When {@link #state()}'s notice stops being worth showing. */
    private static long noticeUntil;

    private TeamClient() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Registers the receiver on the main thread via enqueueWork.
        event.enqueueWork(() -> TeamPackets.receiver(TeamClient::receive));
    }

    /** A state meant for this server means nothing on another. */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        state = null;
        noticeUntil = 0;
    }

    private static void receive(TeamPackets.State next) {
        // A new notice is shown for a few seconds, then let go.
        if (!next.notice().isBlank() && (state == null || !next.notice().equals(state.notice()))) {
            noticeUntil = System.currentTimeMillis() + 6000;
        }
        state = next;
        if (Minecraft.getInstance().screen instanceof TeamScreen screen) {
            screen.changed();
        }
    }

    public static TeamPackets.State state() {
        return state;
    }

    public static String notice() {
        return state != null && System.currentTimeMillis() < noticeUntil ? state.notice() : "";
    }

    public static boolean leader() {
        LocalPlayer player = Minecraft.getInstance().player;
        // Leadership is judged from the cached state, so it can be stale; the server still
        // decides.
        return player != null && state != null && state.hasTeam() && state.leader().equals(player.getUUID());
    }

    /** Open the team screen and ask the server for a fresh state. */
    public static void open(Screen parent) {
        Minecraft.getInstance().setScreen(new TeamScreen(parent));
        // The screen opens straight away, drawing its waiting state until the reply arrives.
        request("refresh", TeamPackets.NONE);
    }

    public static void request(String action, UUID target) {
        // Repeats the pages currently held, so the reply keeps the user on the same pages.
        send(action, target, "", 0, state == null ? 0 : state.page(), state == null ? 0 : state.candidatePage());
    }

    public static void save(String name, int color) {
        // Edit or create is chosen from the cached state; pages are reset to 0.
        send(state != null && state.hasTeam() ? "edit" : "create", TeamPackets.NONE,
            name, color, 0, 0);
    }

    /** Ask for other pages of the member and candidate lists. */
    public static void page(int members, int candidates) {
        send("refresh", TeamPackets.NONE, "", 0, members, candidates);
    }

    private static void send(String action, UUID target, String name, int color, int page, int candidates) {
        TeamPackets.request(new TeamPackets.Request(action, target, name, color, page, candidates));
    }
}
