package dev.arcana.magic.rifttravel.client;

import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.rifttravel.RiftTravelPackets;
import dev.arcana.util.Guard;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Receives rift travel menus and paces the requests sent to the server.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class RiftTravelMenuClient {
    /** Ticks between requests. */
    private static final int SPACING = 2;

    /** Most requests kept waiting; the oldest is dropped beyond this. */
    private static final int QUEUE = 8;

    /** Ticks after the wheel closes during which a refusal is still shown. */
    private static final int DEPARTURE = 60;

    private static final ArrayDeque<RiftTravelPackets.Request> outbox = new ArrayDeque<>();
    private static long clock;
    /**
     * Starts one spacing in the past, so the very first request goes out at once.
     */
    private static long sentAt = -SPACING;

    /** When the wheel was let go, and the notice showing at that moment. */
    private static long departedAt;
    /**
     * The notice deadline at departure; if it has changed since, a newer notice is showing and is
     * left alone.
     */
    private static long departedNotice;

    /** The wheel this client let go of, so a later refusal can still be explained. */
    private static UUID departed;

    private static int received;
    private static int sent;
    private static int dropped;

    private RiftTravelMenuClient() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork sets up the receiver on the main thread rather than during parallel setup.
        event.enqueueWork(() -> RiftTravelPackets.menuReceiver(RiftTravelMenuClient::menu));
    }

    private static void menu(RiftTravelPackets.Menu value) {
        Guard.run("Rift Travel (screen)", () -> accept(value));
    }

    private static void accept(RiftTravelPackets.Menu value) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        received++;

        // A menu for the wheel that is open goes straight to it.
        if (mc.screen instanceof RiftTravelScreen screen) {
            screen.receive(value);
        } else if (value.open()) {
            departed = null;
            mc.setScreen(new RiftTravelScreen(value));
        } else {
            // Nobody is holding the wheel. Only the cast that was just released
            // may show its status, and only shortly after it was let go.
            MagicClient data = MagicClient.INSTANCE;
            // The session must match the one let go, and the menu must arrive within DEPARTURE
            // (60) ticks of it.
            if (departed != null && departed.equals(value.session())
                    && clock - departedAt <= DEPARTURE) {
                // Only if no newer notice replaced the one showing at departure.
                if (!value.status().isBlank() && data.noticeUntil == departedNotice) {
                    data.show(value.statusText(), "INFO", 120);
                }
                departed = null;
            }
        }
    }

    /**
     * Sends at once when nothing is waiting and the spacing has passed, otherwise
     * queues. A refresh is skipped while anything is already queued.
     */
    static void send(RiftTravelPackets.Request request) {
        // A refresh behind queued requests adds nothing, so it is dropped instead of taking a
        // queue slot.
        if (request.action().equals("refresh") && !outbox.isEmpty()) return;

        // Sending at once only when the queue is empty keeps requests in order behind any already
        // waiting.
        if (outbox.isEmpty() && clock - sentAt >= SPACING) {
            deliver(request);
            return;
        }
        if (outbox.size() >= QUEUE) {
            outbox.pollFirst();    // the oldest request is the one dropped
            dropped++;
        }
        outbox.addLast(request);
    }

    /** Called when the wheel closes, so a refusal that follows can still be shown. */
    static void depart(UUID session) {
        departed = session;
        departedAt = clock;
        departedNotice = MagicClient.INSTANCE.noticeUntil;
    }

    /** Requests still waiting to be sent. */
    static int waiting() {
        return outbox.size();
    }

    private static void deliver(RiftTravelPackets.Request request) {
        // sentAt moves even without a connection, so a dropped request still takes its place in
        // the spacing.
        sentAt = clock;
        // No connection: drop the request.
        if (Minecraft.getInstance().getConnection() == null) return;
        PacketDistributor.sendToServer(request);
        sent++;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.run("Rift Travel (screen)", () -> {
            clock++;
            // At most one request each SPACING ticks is sent from the queue.
            if (!outbox.isEmpty() && clock - sentAt >= SPACING) deliver(outbox.pollFirst());
            // Expires the departure so a late menu for that session is ignored.
            if (departed != null && clock - departedAt > DEPARTURE) departed = null;
        });
    }

    /**
     * Clears queued requests and wheel state on logout.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        Guard.always("Rift Travel (screen)", () -> {
            outbox.clear();
            departed = null;
            RiftTravelScreen.forget();
        });
    }

    /** Diagnostic counters. */
    static Map<String, Object> debug() {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("received", received);
        result.put("sent", sent);
        result.put("waiting", outbox.size());
        result.put("dropped", dropped);
        result.put("departed", departed == null ? "" : departed.toString());
        return result;
    }
}
