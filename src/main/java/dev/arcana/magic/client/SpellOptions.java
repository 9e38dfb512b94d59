/*
 * Reads per-spell variant data from the client's JSON state, where each spell's entry sits under
 * "variants" keyed by spell id and may hold "selected", "unlocked" and "recovering". The readers
 * share the entry lookup and fall back to the spell's first variant, or to zero, when data is
 * absent.
 */
package dev.arcana.magic.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.arcana.magic.data.MagicCatalog;

import java.util.Map;

/** Readers for the spell variant data in MagicClient.state(). */
final class SpellOptions {

    private SpellOptions() {}

    /**
     * Returns null when either "variants" or this spell's id is missing, which every caller treats
     * as "no data".
     */
    private static JsonObject entry(MagicClient data, MagicCatalog.Spell spell) {
        var state = data.state();
        return state.has("variants") && state.getAsJsonObject("variants").has(spell.id())
                ? state.getAsJsonObject("variants").getAsJsonObject(spell.id()) : null;
    }

    static MagicCatalog.Variant chosen(MagicClient data, MagicCatalog.Spell spell) {
        var entry = entry(data, spell);
        String id = entry != null && entry.has("selected") ? entry.get("selected").getAsString() : "";
        for (MagicCatalog.Variant variant : spell.variants()) {
            if (variant.id().equals(id)) {
                return variant;
            }
        }
        // Reached when no variant id matches. This assumes the spell has at least one variant,
        // since getFirst throws on an empty list.
        return spell.variants().getFirst();
    }

    /** Without unlock data only the first variant counts as unlocked. */
    static boolean unlocked(MagicClient data, MagicCatalog.Spell spell, String id) {
        var entry = entry(data, spell);
        if (entry == null || !entry.has("unlocked")) {
            return spell.variants().getFirst().id().equals(id);
        }
        // Once an "unlocked" array exists, only ids listed in it count, so the first variant is no
        // longer implied.
        for (JsonElement value : entry.getAsJsonArray("unlocked")) {
            if (value.getAsString().equals(id)) {
                return true;
            }
        }
        return false;
    }

    static long recovering(MagicClient data, MagicCatalog.Spell spell, String id) {
        var entry = entry(data, spell);
        if (entry == null || !entry.has("recovering")) {
            return 0;
        }
        var map = entry.getAsJsonObject("recovering");
        return map.has(id) ? map.get(id).getAsLong() : 0;
    }

    /** Changes when any variant selection or unlock list changes. */
    static String fingerprint(MagicClient data) {
        var state = data.state();
        if (!state.has("variants")) {
            return "";
        }
        var b = new StringBuilder();
        for (Map.Entry<String, JsonElement> e : state.getAsJsonObject("variants").entrySet()) {
            var v = e.getValue().getAsJsonObject();
            // Missing keys give null, which is appended as "null", so adding or removing a field
            // still changes the string.
            b.append(e.getKey()).append(v.get("selected")).append(v.get("unlocked"));
        }
        return b.toString();
    }
}
