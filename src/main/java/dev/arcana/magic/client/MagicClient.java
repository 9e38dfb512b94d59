/*
 * Client-side holder for one player's magic state: it keeps the server's JSON state snapshot and
 * spell catalog, answers queries about slots, mastery, cooldowns and notices, and turns key
 * presses into cast requests. Snapshot packets merge into `state`, and catalog packets replace the
 * catalog and reset every derived cache. `catalog()` builds its result in layers: a translation
 * for the current language, then combo spells appended from the state, each layer cached until its
 * inputs change. `tick()` must run once per client tick; it drives key handling, the notice expiry
 * clock and the cast begin, hold and end sequence sent to the server.
 */
package dev.arcana.magic.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import dev.arcana.animation.api.AnimationOptions;
import dev.arcana.animation.pal.PalAnimationService;
import dev.arcana.magic.combo.ComboLibrary;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.fire.FireSpells;
import dev.arcana.magic.longtalk.client.TalkMessages;
import dev.arcana.magic.longtalk.client.TalkScreen;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.progression.SpellBooks;
import dev.arcana.magic.server.WardenMount;
import dev.arcana.magic.server.WildShape;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.client.CatalogLocalizer;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class MagicClient {
    public static final MagicClient INSTANCE = new MagicClient();

    /**
     * Last merged server snapshot. It starts as an empty object, so queries before the first
     * snapshot return their defaults.
     */
    private JsonObject state = new JsonObject();
    /**
     * Raw catalog JSON kept for re-translation when the client language changes.
     */
    private JsonObject catalogJson;
    private MagicCatalog.Data catalog = new MagicCatalog.Data(List.of(), List.of(), List.of(), List.of());
    /**
     * Translated catalog, valid only while `localLanguage` is the same `Language` instance
     * (compared by identity).
     */
    private MagicCatalog.Data localCatalog;
    /**
     * The translated base that `combinedCatalog` was built from; if `localized()` returns a
     * different object, the combo layer is rebuilt.
     */
    private MagicCatalog.Data combinedBase;
    private Language localLanguage;
    private MagicCatalog.Data combinedCatalog;
    private MagicCatalog.Data englishCombined;
    public String notice = "";
    public String noticeKind = "INFO";
    public Component noticeText = Component.empty();
    public long noticeUntil;
    public long tick;
    /**
     * Key whose press started the current cast; null when no cast is held.
     */
    private KeyMapping held;
    /**
     * Pressed state from the previous tick for each key polled in `tick()`; index
     * `ArcanaKeys.SLOTS.length` stands for the cast key, the rest for slot keys.
     */
    private final boolean[] previous = new boolean[12 + 1];

    public JsonObject state() {
        return state;
    }

    public MagicCatalog.Data catalog() {
        // Combo spells are added only when the state has a "combos" entry; otherwise the
        // translated catalog is returned unchanged.
        MagicCatalog.Data base = localized();
        if (!state.has("combos")) return base;
        if (combinedCatalog == null || combinedBase != base) {
            combinedCatalog = withCombos(base);
            combinedBase = base;
        }
        return combinedCatalog;
    }

    /// Untranslated catalog as received from the server, extended with combo spells when the state lists any.
    public MagicCatalog.Data englishCatalog() {
        // This cache is not tied to the language; only snapshot, catalog and `clear()` discard it.
        if (!state.has("combos")) return catalog;
        if (englishCombined == null) englishCombined = withCombos(catalog);
        return englishCombined;
    }

    private MagicCatalog.Data localized() {
        Language language = Language.getInstance();
        // A language switch installs a new `Language` instance, which fails this identity check
        // and forces a fresh translation.
        if (localCatalog != null && localLanguage == language) return localCatalog;
        MagicCatalog.Data english = catalog;
        JsonObject source = catalogJson;
        // One-element array so the lambdas below can assign the result.
        MagicCatalog.Data[] result = { english };
        if (source != null) {
            // The first lambda parses the localized JSON; the second puts the English data back,
            // so `result[0]` holds the untranslated catalog when localizing is not done.
            Guard.rule("Catalog text (client)",
                    () -> result[0] = MagicCatalog.JSON.fromJson(CatalogLocalizer.localize(source),
                            MagicCatalog.Data.class),
                    () -> result[0] = english);
        }
        localCatalog = result[0];
        localLanguage = language;
        return localCatalog;
    }

    private MagicCatalog.Data withCombos(MagicCatalog.Data base) {
        // Combos are appended after the base spells in the order the state lists them.
        ArrayList<MagicCatalog.Spell> spells = new ArrayList<>(base.spells());
        for (JsonElement row : state.getAsJsonArray("combos")) {
            ComboLibrary.Entry entry = MagicCatalog.JSON.fromJson(row, ComboLibrary.Entry.class);
            MagicCatalog.Spell spell = entry.spell();
            // A price quote in "comboQuotes" rebuilds the spell with the quoted cost; the fields
            // after chant ticks are reset to zero, null, false, null and an empty list instead of
            // being copied.
            if (state.has("comboQuotes") && state.getAsJsonObject("comboQuotes").has(spell.id())) {
                int cost = state.getAsJsonObject("comboQuotes").getAsJsonObject(spell.id())
                        .get("cost").getAsInt();
                spell = new MagicCatalog.Spell(spell.id(), spell.name(), spell.description(), spell.rank(),
                        spell.kind(), spell.ability(), spell.incantation(), cost, spell.chantTicks(),
                        0d, spell.icon(), null, false, null, List.of());
            }
            spells.add(spell);
        }
        // Tomes, skills and research pass through from the base unchanged.
        return new MagicCatalog.Data(List.copyOf(spells), base.tomes(), base.skills(), base.research());
    }

    public MagicCatalog.Spell spell(String id) {
        // Linear search over the combined catalog; returns null when no spell has this id.
        return catalog().spells().stream().filter(v -> v.id().equals(id)).findFirst().orElse(null);
    }

    public MagicCatalog.Tome tome(String id) {
        return SpellBooks.find(catalog(), id);
    }

    public String text(String key) {
        // Missing keys read as "", 0 or false in these accessors, so callers need no presence
        // checks.
        return state.has(key) ? state.get(key).getAsString() : "";
    }

    public double number(String key) {
        return state.has(key) ? state.get(key).getAsDouble() : 0d;
    }

    public double allSeeingEyeRange() {
        // A server value is forced into range, for example 5 becomes 16; when the key is absent
        // the default is 50,000.
        return state.has("allSeeingEyeRange") ? 
                Math.clamp(number("allSeeingEyeRange"), 16d, 30_000_000d) : 50_000d;
    }

    public double flightSpeedMultiplier() {
        return state.has("flightSpeedMultiplier") ?
            Math.clamp(number("flightSpeedMultiplier"), 0.05d, 1d) : 1d;
    }

    public boolean flag(String key) {
        return state.has(key) && state.get(key).getAsBoolean();
    }

    public List<String> list(String key) {
        ArrayList<String> result = new ArrayList<>();
        if (state.has(key)) for (JsonElement v : state.getAsJsonArray(key)) result.add(v.getAsString());
        return result;
    }

    public boolean has(String key, String id) {
        return list(key).contains(id);
    }

    public boolean canSeeAuras() {
        // The skill must be both learned and switched on.
        return has("skills", "arcana:aura_sight")
                && has("enabledSkills", "arcana:aura_sight");
    }

    public int level(String id) {
        return state.has("research") && state.getAsJsonObject("research").has(id)
                ? state.getAsJsonObject("research").get(id).getAsInt() : 0;
    }

    public double mastery(String id, String field) {
        return state.has("mastery") && state.getAsJsonObject("mastery").has(id)
                && state.getAsJsonObject("mastery").getAsJsonObject(id).has(field)
                ? state.getAsJsonObject("mastery").getAsJsonObject(id).get(field).getAsDouble() : 0d;
    }

    public int studies(String id) {
        return state.has("studies") && state.getAsJsonObject("studies").has(id)
                ? state.getAsJsonObject("studies").get(id).getAsInt() : 0;
    }

    public int masteryColor(String id) {
        // Checked in order: tier 2, then tier 1, then progress of at least 1, else the default
        // color; each is an opaque ARGB value.
        return mastery(id, "tier") == 2 ? 0xFFBD7EFF : mastery(id, "tier") == 1 ? 0xFFFFCD62 : mastery(id, "progress") >= 1 ? 0xFF55BAFF : 0xFF8071AD;
    }

    public int unlocked(String id) {
        // The double tier is truncated, then clamped, so 2.7 gives 2 and -1 gives 0.
        return Math.clamp((int) mastery(id, "tier"), 0, 2);
    }

    public int tier(String id) {
        int top = unlocked(id);
        JsonObject forms = state.has("forms") && state.get("forms").isJsonObject()
                ? state.getAsJsonObject("forms") : null;
        // A "forms" entry picks a tier at or below the unlocked one: with tier 1 unlocked, a
        // stored 2 gives 1. Without an entry, the highest unlocked tier is used.
        return forms != null && forms.has(id) ? Math.clamp(forms.get(id).getAsInt(), 0, top) : top;
    }

    public String description(MagicCatalog.Spell spell) {
        int tier = tier(spell.id());
        if (tier == 0 || spell.ascension() == null) return spell.description();
        // Tier 2 uses the maximum upgrade and tier 1 the master upgrade; a missing upgrade falls
        // back to the base text.
        MagicCatalog.Upgrade upgrade = tier == 2 ? spell.ascension().maximum() : spell.ascension().master();
        return upgrade == null ? spell.description() : upgrade.description();
    }

    public long cooldown(String id) {
        return state.has("cooldowns") && state.getAsJsonObject("cooldowns").has(id)
                ? state.getAsJsonObject("cooldowns").get(id).getAsLong() : 0L;
    }

    public String words(MagicCatalog.Spell spell) {
        return state.has("incantations") && state.getAsJsonObject("incantations").has(spell.id())
                ? state.getAsJsonObject("incantations").get(spell.id()).getAsString() : spell.incantation();
    }

    public String releaseWords() {
        String words = text("releaseChant");
        return words.isBlank() ? "Let my working rest." : words;
    }

    public int selected() {
        // While a wand is wielded, its own selection is clamped to its bar. For an empty bar the
        // upper bound is max(0, -1) = 0, so the result is 0.
        if (wielding()) return Math.clamp(wand().has("selected") ? wand().get("selected").getAsInt() : 0L,
                0, Math.max(0, bar().size() - 1));
        // Without a wand the stored selection is clamped to the twelve slots 0..11.
        return Math.clamp((int) number("selected"), 0, 11);
    }

    public JsonObject wand() {
        // An empty wand object counts as no wand.
        return state.has("wand") && state.get("wand").isJsonObject()
                && state.getAsJsonObject("wand").size() > 0 ? state.getAsJsonObject("wand") : null;
    }

    public boolean wielding() {
        JsonObject wand = wand();
        return wand != null && wand.has("usable") && wand.get("usable").getAsBoolean();
    }

    /** The slots shown on the bar; those of the wand while a usable one is wielded. */
    public List<String> bar() {
        if (!wielding()) return list("slots");
        ArrayList<String> result = new ArrayList<>();
        for (JsonElement v : wand().getAsJsonArray("slots")) result.add(v.getAsString());
        return result;
    }

    private static JsonObject merged(JsonObject before, JsonObject received) {
        // A partial update needs an earlier state to build on; otherwise the received object
        // replaces the state outright.
        if (received.has("~partial") && before != null) {
            JsonObject next = new JsonObject();
            // Copies into a new object, so `before` is left unchanged for `Revelations.observe`.
            for (Map.Entry<String, JsonElement> entry : before.entrySet()) next.add(entry.getKey(), entry.getValue());
            if (received.has("~removed")) {
                // Removals run before the overlay, so a key that is both removed and sent ends up
                // with the sent value.
                for (JsonElement key : received.getAsJsonArray("~removed")) next.remove(key.getAsString());
            }
            for (Map.Entry<String, JsonElement> entry : received.entrySet()) {
                if (!entry.getKey().equals("~partial") && !entry.getKey().equals("~removed")) {
                    next.add(entry.getKey(), entry.getValue());
                }
            }
            return next;
        }
        // Strip the marker keys so they never appear as state entries.
        received.remove("~partial");
        received.remove("~removed");
        return received;
    }

    public void snapshot(MagicPackets.Snapshot packet) {
        // Combo layers depend on "combos" and "comboQuotes" in the state, so they are dropped; the
        // translated base stays because the catalog did not change.
        combinedCatalog = null;
        englishCombined = null;
        JsonObject before = state;
        state = merged(before, JsonParser.parseString(packet.json()).getAsJsonObject());
        // Gets the old and new state objects so it can compare them.
        Revelations.observe(before, state);
        WorldMagicClient.update();
        // Each open screen of these types is told that the state changed.
        if (Minecraft.getInstance().screen instanceof ArcanaScreen screen) screen.serverChanged();
        if (Minecraft.getInstance().screen instanceof TomeScreen screen) screen.serverChanged();
        if (Minecraft.getInstance().screen instanceof ScrollScreen screen) screen.serverChanged();
    }

    public void catalog(MagicPackets.Catalog packet) {
        JsonObject json = JsonParser.parseString(packet.json()).getAsJsonObject();
        // Both parses finish before any field is assigned, so an exception here leaves the old
        // catalog and caches as they were.
        MagicCatalog.Data english = MagicCatalog.JSON.fromJson(json, MagicCatalog.Data.class);
        catalogJson = json;
        catalog = english;
        // Every layer derived from the old catalog is discarded.
        localCatalog = null;
        localLanguage = null;
        combinedCatalog = null;
        combinedBase = null;
        englishCombined = null;
        if (Minecraft.getInstance().screen instanceof ArcanaScreen screen) screen.refresh();
        if (Minecraft.getInstance().screen instanceof TomeScreen screen) screen.refresh();
    }

    public void notice(MagicPackets.Notice packet) {
        // Control kinds open or update screens, or send chat, and return early; any other kind is
        // shown as a notice.
        if (packet.kind().equals("TALK_MESSAGE")) {
            TalkMessages.receive(packet.text());
            return;
        }
        if (packet.kind().equals("TALK_OPEN")) {
            Minecraft.getInstance().setScreen(new TalkScreen(packet.text()));
            return;
        }
        if (packet.kind().equals("TALK_SENT") || packet.kind().equals("TALK_END")) {
            if (Minecraft.getInstance().screen instanceof TalkScreen screen) {
                screen.notice(packet.kind(), packet.text());
            }
            return;
        }
        if (packet.kind().equals("MASTERY")) {
            // MASTERY and SCROLL carry an integer in the text; `Integer.parseInt` throws if it is
            // not one.
            Minecraft.getInstance().setScreen(new MasteryScreen(Integer.parseInt(packet.text())));
            return;
        }
        if (packet.kind().equals("SKILLS")) {
            Minecraft.getInstance().setScreen(new ArcanaScreen("skills", ""));
            return;
        }
        if (packet.kind().equals("BOOK")) {
            Minecraft.getInstance().setScreen(new TomeScreen(packet.text()));
            return;
        }
        if (packet.kind().equals("SCROLL")) {
            Minecraft.getInstance().setScreen(new ScrollScreen(Integer.parseInt(packet.text())));
            return;
        }
        if (packet.kind().equals("CHANT")) {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            if (connection != null) connection.sendChat(packet.text());
            return;
        }
        // Other kinds stay visible for 120 ticks; only ERROR and LEARNED also play a sound.
        show(packet.message(), packet.kind(), 120);
        if (packet.kind().equals("ERROR")) ArcanaAudio.ui("error");
        else if (packet.kind().equals("LEARNED")) ArcanaAudio.ui("learned");
    }

    public void show(Component text, String kind, int ticks) {
        noticeText = text == null ? Component.empty() : text;
        notice = noticeText.getString();
        // Remembers the text `show()` set so `fromShow()` can tell when the public `notice` field
        // was later overwritten directly.
        shownAs = notice;
        noticeKind = kind;
        // Expiry is measured on this class's own tick counter, for example tick 500 plus 120 gives
        // 620.
        noticeUntil = tick + ticks;
    }

    private String shownAs = "";

    private boolean fromShow() {
        // Also accepts a match with the component's current string, so a notice whose rendered
        // text differs from `shownAs` still counts as shown.
        return notice.equals(shownAs) || notice.equals(noticeText.getString());
    }

    /** The shown component, or the plain notice text when the field was set directly. */
    public Component noticeShown() {
        return fromShow() ? noticeText : Component.literal(notice);
    }

    /** The notice in English when it came from show(), otherwise the plain notice text. */
    public String noticeEnglish() {
        return fromShow() ? ArcanaText.english(noticeText) : notice;
    }

    public void pulse(MagicPackets.Pulse packet) {
        // World effects run for every pulse; the list below only controls the hand gesture.
        ArcanaWorldEffects.INSTANCE.pulse(packet);
        if ("arcana:absorbing_aura".equals(packet.spell())
                || "arcana:deflecting_aura".equals(packet.spell())
                || "arcana:wind_flight".equals(packet.spell())
                || "arcana:shadow_flight".equals(packet.spell())
                || "arcana:guiding_light".equals(packet.spell())
                || "arcana:wild_shape".equals(packet.spell())
                || "arcana:water_bubble".equals(packet.spell())
                || "arcana:flame_smelter".equals(packet.spell())
                || "arcana:earth_drill".equals(packet.spell())
                || FireSpells.ownsPulse(packet.spell())) {
            // These pulses play no invocation gesture.
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        // The gesture plays only for pulses that belong to the local player.
        if (player != null && player.getUUID().equals(packet.player())) {
            try {
                PalAnimationService.INSTANCE.play(player, "arcana:passive_invocation",
                        AnimationOptions.builder().layer("arcana:passive_gesture")
                                .priority(800).blendIn(3).blendOut(5).firstPerson(true).thirdPerson(false).build());
            } catch (IllegalArgumentException | IllegalStateException error) {
                // A failed animation is logged and skipped, so the pulse still completes.
                LogUtils.getLogger().warn("[Arcana] Passive gesture unavailable", error);
            }
        }
    }

    public void send(MagicPackets.Action action, String id, int slot, String text) {
        // Without a connection the request is silently dropped.
        if (Minecraft.getInstance().getConnection() != null)
            PacketDistributor.sendToServer(new MagicPackets.Request(action, id, slot, text));
    }

    public void send(MagicPackets.Action action, String id) {
        send(action, id, 0, "");
    }

    private boolean occupied(int index) {
        List<String> slots = bar();
        // A slot counts only if it is in range and not blank; outside a wand its spell must also
        // be in the learned "spells" list.
        return index >= 0 && index < slots.size() && !slots.get(index).isBlank()
                && (wielding() || has("spells", slots.get(index)));
    }

    public void select(int index) {
        // Wraps any index into 0..11, for example -1 gives 11 and 12 gives 0.
        index = Math.floorMod(index, 12);
        if (!occupied(index)) return;
        if (index != selected()) ArcanaAudio.ui("slot_select");
        // Updates the local copy at once so the bar reacts before the server replies.
        if (wielding()) wand().addProperty("selected", index);
        else state.addProperty("selected", index);
        send(MagicPackets.Action.SELECT_SLOT, "", index, "");
    }

    private void cycle(int direction) {
        // Tries every other slot in the given direction; from slot 3 going back it checks 2, 1, 0,
        // 11 and on. Offset 12 lands on the current slot, so a lone occupied slot is reselected.
        for (int offset = 1; offset <= 12; offset++) {
            int index = Math.floorMod(selected() + offset * direction, 12);
            if (occupied(index)) {
                select(index);
                return;
            }
        }
    }

    public void tick() {
        tick++;
        Minecraft client = Minecraft.getInstance();
        // Without a world, any held cast and all edge flags are reset, so a key still down on
        // rejoin reads as a fresh press.
        if (client.player == null || client.level == null) {
            held = null;
            Arrays.fill(previous, false);
            return;
        }
        // Menu and action keys are read only when no screen is open.
        if (client.screen == null) {
            if (ArcanaKeys.MENU.consumeClick()) {
                send(MagicPackets.Action.SYNC, "");
                client.setScreen(new ArcanaScreen("home", ""));
            }
            if (ArcanaKeys.PREVIOUS.consumeClick()) cycle(-1);
            if (ArcanaKeys.NEXT.consumeClick()) cycle(1);
            if (ArcanaKeys.SONIC.consumeClick()) {
                if (client.player.getVehicle() instanceof WardenMount) {
                    send(MagicPackets.Action.SONIC_BOOM, "");
                } else if (WildShape.shaped(client.player)) {
                    WildShapeClient.INSTANCE.key();
                }
            }
            if (ArcanaKeys.AURA.consumeClick()) send(MagicPackets.Action.SKILL_TOGGLE, "arcana:aura_sight");
            if (ArcanaKeys.CANCEL.consumeClick()) {
                send(MagicPackets.Action.CANCEL, "");
                held = null;
            }
        }
        // Opening a screen or releasing the key ends the cast, and CAST_END is sent exactly once
        // because `held` is cleared.
        if (held != null && (client.screen != null || !held.isDown())) {
            send(MagicPackets.Action.CAST_END, "");
            held = null;
        }
        for (int i = 0; i < previous.length; i++) {
            KeyMapping key = i == ArcanaKeys.SLOTS.length ? ArcanaKeys.CAST : ArcanaKeys.SLOTS[i];
            boolean down = key.isDown();
            // Drains queued clicks so they do not pile up while presses are detected by comparing
            // `isDown()` with `previous`.
            while (key.consumeClick()) {
                // drop queued clicks; presses are detected from isDown()
            }
            // Only a new press starts a cast, and only when no screen is open and no other cast is
            // held.
            if (down && !previous[i] && client.screen == null && held == null) {
                // The cast key fires the selected slot; a slot key fires its own slot.
                int slot = i == ArcanaKeys.SLOTS.length ? selected() : i;
                if (occupied(slot)) {
                    // During a flight landing the flight spells cannot start; the edge flag is
                    // still updated so the press is not retried next tick.
                    if (FlightClient.INSTANCE.landing()
                            && ("arcana:wind_flight".equals(bar().get(slot))
                            || "arcana:shadow_flight".equals(bar().get(slot)))) {
                        previous[i] = down;
                        continue;
                    }
                    select(slot);
                    held = key;
                    send(MagicPackets.Action.CAST_BEGIN, "", slot, "");
                }
            }
            previous[i] = down;
        }
        // While held, CAST_HOLD goes out every third tick.
        if (held != null && tick % 3L == 0L) send(MagicPackets.Action.CAST_HOLD, "");
        ArcanaWorldEffects.INSTANCE.tick();
    }

    public String holdLabel() {
        // Shows the held key; otherwise the selected slot's key, or the cast key when that slot
        // key is unbound.
        return held == null ? ArcanaKeys.label(ArcanaKeys.SLOTS[selected()].isUnbound()
                ? ArcanaKeys.CAST : ArcanaKeys.SLOTS[selected()]) : ArcanaKeys.label(held);
    }

    /**
     * Returns the client to its starting values; `noticeKind`, `noticeUntil` and `tick` are left
     * as they are.
     */
    public void clear() {
        TalkMessages.clear();
        combinedCatalog = null;
        combinedBase = null;
        englishCombined = null;
        catalogJson = null;
        localCatalog = null;
        localLanguage = null;
        held = null;
        Arrays.fill(previous, false);
        state = new JsonObject();
        catalog = new MagicCatalog.Data(List.of(), List.of(), List.of(), List.of());
        notice = "";
        noticeText = Component.empty();
        ArcanaScreen.clearNavigation();
        TomeScreen.clearGuidePage();
        ArcanaWorldEffects.INSTANCE.clear();
    }
}
