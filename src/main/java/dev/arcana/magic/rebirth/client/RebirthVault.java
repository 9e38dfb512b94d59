/*
 * Holds the client's view of the rebirth vault, all in static fields shared by every caller. At
 * client setup, refresh is handed to RebirthClient.onVault; each call rebuilds an immutable ledger
 * of entries from the JSON state that RebirthClient holds. Logging out wipes the ledger. The
 * scalar accessors read the current state on every call and see an empty object when none exists.
 * Screens call request to ask for the vault, and compare version with an earlier reading to notice
 * a refresh or clear.
 */
package dev.arcana.magic.rebirth.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.arcana.magic.rebirth.RebirthUi;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Client-side copy of the rebirth vault state and the ledger of remembered
 * constructs read from it.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class RebirthVault {

    public static final String FEATURE = "Rebirth (vault)";

    /** One remembered construct. */
    public record Entry(String id, String name, String rank, String icon, int xp, int level,
            int tier, int cost, int returns, boolean owned, boolean anchored) {
    }

    /**
     * Starts as an empty immutable list and is only ever replaced whole, so callers never see it
     * change under them.
     */
    private static List<Entry> ledger = List.of();
    private static boolean answered;

    /** Bumps on every refresh, so a screen knows when to rebuild itself. */
    private static int version;

    /**
     * Time in milliseconds of the last request that went through; zero lets the next request go
     * through at once.
     */
    private static long askedAt;

    private RebirthVault() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork runs the registration later on the main thread rather than on the setup
        // event's thread.
        event.enqueueWork(() -> {
            RebirthClient.screens(RebirthUi::openRebirth, RebirthUi::openUnique);
            RebirthClient.onVault(RebirthVault::refresh);
        });
    }

    /** Forget the vault when leaving the world. */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Guard.always wraps the clear so a failure there is handled by Guard inside the logout
        // handler.
        Guard.always(FEATURE, RebirthVault::clear);
    }

    public static List<Entry> ledger() {
        return ledger;
    }

    /** True once a non-empty vault state has been received. */
    public static boolean answered() {
        return answered;
    }

    public static int version() {
        return version;
    }

    public static boolean sovereign() {
        return RebirthUi.flag(state(), "sovereign");
    }

    public static int recalls() {
        return (int) RebirthUi.number(state(), "recalls");
    }

    public static int anchorSlots() {
        return (int) RebirthUi.number(state(), "anchorSlots");
    }

    public static int knowledge() {
        return (int) RebirthUi.number(state(), "knowledge");
    }

    public static long lifeStarted() {
        return (long) RebirthUi.number(state(), "lifeStarted");
    }

    public static List<String> anchors() {
        return RebirthUi.list(state(), "anchors");
    }

    /** The remembered entry for one construct, or null when it is not remembered. */
    public static Entry entry(String id) {
        // Linear scan in ledger order; if two rows share an id, the first one wins.
        for (Entry entry : ledger) {
            if (entry.id().equals(id)) {
                return entry;
            }
        }
        return null;
    }

    /** Ask for the vault, at most once every 250 ms. */
    public static void request() {
        // Example: with askedAt at 1000, a call at 1200 is dropped because 200 < 250, while a call
        // at 1250 sends and moves askedAt to 1250.
        long now = System.currentTimeMillis();
        if (now - askedAt < 250) {
            return;
        }
        askedAt = now;
        RebirthClient.requestVault();
    }

    /** Rebuild the ledger from the latest vault state. */
    public static void refresh() {
        // Runs under Guard, so a failure while reading can leave ledger, answered and version as
        // they were.
        Guard.run(FEATURE, () -> {
            JsonObject state = state();
            ledger = read(state);
            answered = !state.entrySet().isEmpty();
            version++;
        });
    }

    private static JsonObject state() {
        JsonObject state = RebirthClient.vault();
        if (state == null) {
            // A fresh empty object means callers never need a null check and read nothing from a
            // missing vault.
            return new JsonObject();
        }
        return state;
    }

    private static List<Entry> read(JsonObject state) {
        if (!state.has("ledger") || !state.get("ledger").isJsonArray()) {
            return List.of();
        }
        List<Entry> out = new ArrayList<>();
        for (JsonElement element : state.getAsJsonArray("ledger")) {
            // Rows that are not objects, or that have a blank id, are skipped rather than failing
            // the whole ledger.
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject row = element.getAsJsonObject();
            String id = string(row, "id");
            String name = string(row, "name");
            if (id.isBlank()) {
                continue;
            }
            // A blank name falls back to the id, so a row {"id":"x","name":""} shows as "x".
            out.add(new Entry(id,
                    name.isBlank() ? id : name,
                    string(row, "rank"),
                    string(row, "icon"),
                    (int) RebirthUi.number(row, "xp"),
                    (int) RebirthUi.number(row, "level"),
                    (int) RebirthUi.number(row, "tier"),
                    (int) RebirthUi.number(row, "cost"),
                    (int) RebirthUi.number(row, "returns"),
                    RebirthUi.flag(row, "owned"),
                    RebirthUi.flag(row, "anchored")));
        }
        // Returns an unmodifiable copy, so the shared ledger can't be edited through ledger().
        return List.copyOf(out);
    }

    private static String string(JsonObject row, String key) {
        try {
            // Missing keys, non-primitive values and primitives whose getAsString throws all
            // become "".
            return row.has(key) && row.get(key).isJsonPrimitive() ? row.get(key).getAsString() : "";
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Resetting askedAt lets the first request in the next world go out at once, and bumping
     * version tells open screens to rebuild.
     */
    public static void clear() {
        ledger = List.of();
        answered = false;
        askedAt = 0;
        version++;
    }

    /** A snapshot of the vault for debugging. */
    public static Map<String, Object> debug() {
        // LinkedHashMap keeps the keys in insertion order, so the snapshot always lists them in
        // the same sequence.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("answered", answered);
        out.put("version", version);
        out.put("entries", ledger.size());
        out.put("recalls", recalls());
        out.put("anchors", anchors());
        out.put("anchorSlots", anchorSlots());
        out.put("sovereign", sovereign());
        return out;
    }
}
