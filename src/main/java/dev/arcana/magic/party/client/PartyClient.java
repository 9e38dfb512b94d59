/*
 * This is the client side of the party UI. It holds the latest State the server pushed, a timed
 * notice, and the open key. setup installs receive as the packet consumer. receive stores the
 * state, shows any non-blank notice for six seconds, and tells an open PartyScreen. request
 * resends the current page offsets with each action, so the reply keeps the same pages. logout
 * clears everything.
 */
package dev.arcana.magic.party.client;

import dev.arcana.magic.party.PartyPackets;

import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class PartyClient {
    public static final KeyMapping OPEN = new KeyMapping("key.arcana.party", GLFW.GLFW_KEY_P, "key.categories.arcana");
    /**
     * This stays null until the first State arrives and again after logout, so every reader
     * null-checks it.
     */
    private static PartyPackets.State state;
    private static String notice = "";
    /**
     * Holds wall-clock milliseconds, compared in notice().
     */
    private static long noticeUntil;

    static {
        OPEN.setKeyConflictContext(KeyConflictContext.IN_GAME);
    }

    private PartyClient() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // The work is queued so the receiver is installed on the main thread after parallel setup.
        event.enqueueWork(() -> PartyPackets.clientReceiver(PartyClient::receive));
    }

    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent event) {
        event.register(OPEN);
    }

    @SubscribeEvent
    public static void layers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("arcana", "party"), PartyHud::render);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // All queued presses are drained. The first one opens the screen, which makes screen
        // non-null, so the rest do nothing.
        while (OPEN.consumeClick()) {
            if (minecraft.player != null && minecraft.screen == null) open(null);
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        state = null;
        notice = "";
        noticeUntil = 0;
        PartyPortrait.clear();
    }

    private static void receive(PartyPackets.State next) {
        state = next;
        // A blank notice leaves an earlier one still showing.
        if (!next.notice().isBlank()) {
            notice = next.notice();
            noticeUntil = System.currentTimeMillis() + 6000;
        }
        if (Minecraft.getInstance().screen instanceof PartyScreen screen) screen.changed();
    }

    public static PartyPackets.State state() {
        return state;
    }

    public static String notice() {
        // A notice received at time t shows until t+6000 ms, then reads as empty.
        return System.currentTimeMillis() < noticeUntil ? notice : "";
    }

    public static boolean leader() {
        Minecraft mc = Minecraft.getInstance();
        // This returns false with no state, no party or no player.
        return state != null && state.hasParty() && mc.player != null && state.leader().equals(mc.player.getUUID());
    }

    public static void open(Screen parent) {
        Minecraft.getInstance().setScreen(new PartyScreen(parent));
        // The refresh uses the page offsets of the last known state.
        refresh();
    }

    public static void refresh() {
        request("refresh", PartyPackets.NONE);
    }

    public static void request(String action, UUID target) {
        PartyPackets.State value = state;
        // With no state yet, all three pages default to 0.
        PartyPackets.request(action, target, value == null ? 0 : value.page(),
                value == null ? 0 : value.companionPage(), value == null ? 0 : value.candidatePage());
    }

    /** Requests a refresh at the given page offsets, clamped to zero. */
    public static void page(int members, int companions, int candidates) {
        // These explicit pages replace the ones in the stored state.
        PartyPackets.request("refresh", PartyPackets.NONE, Math.max(0, members),
                Math.max(0, companions), Math.max(0, candidates));
    }
}
