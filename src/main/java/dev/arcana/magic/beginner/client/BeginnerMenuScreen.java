/*
 * Client-side options screen for one spell, driven entirely by JSON state sent from the server.
 * open records the parent screen and spell, then sends a request. receive either builds the screen
 * when the reply's spell matches that pending request, or swaps new state into an already open
 * screen for the same spell. init builds widgets from the state's rows, page and tier. Every
 * button sends a Request carrying the state's token, and the server's next reply refreshes the
 * screen. render reads title, hint and notice from the current state on every frame.
 */
package dev.arcana.magic.beginner.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.arcana.magic.beginner.BeginnerMenus;
import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.text.ArcanaText;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Parchment options screen holding server-authored state between refreshes. */
public final class BeginnerMenuScreen extends Screen {
    /**
     * The static pair pendingParent and pending is shared by open, receive and clear. An empty
     * pending means no open request is awaited.
     */
    private static Screen pendingParent;
    private static String pending = "";
    private final Screen parent;
    /**
     * Replaced wholesale by receive whenever a reply arrives for the spell this screen shows.
     */
    private JsonObject state;
    private int x, y, w, h;
    private EditBox amount;

    private BeginnerMenuScreen(Screen parent, JsonObject state) {
        super(title(state));
        this.parent = parent;
        this.state = state;
    }

    /**
     * Decodes a JSON text field using the loaded level's registries, or RegistryAccess.EMPTY when
     * no level is loaded.
     */
    private static Component read(JsonObject s, String key) {
        ClientLevel level = Minecraft.getInstance().level;
        return ArcanaText.read(s.get(key), level == null ? RegistryAccess.EMPTY : level.registryAccess());
    }

    /**
     * Uses the catalog spell's name when a catalog entry matches the state's spell id; otherwise
     * it falls back to the server-sent title field.
     */
    private static Component title(JsonObject s) {
        String id = s.get("spell").getAsString();
        for (MagicCatalog.Spell spell : MagicClient.INSTANCE.englishCatalog().spells())
                if (spell.id().equals(id)) return ArcanaText.spell(spell);
        return read(s, "title");
    }

    /** Requests authoritative state; the screen opens once the reply arrives. */
    public static void open(Screen parent, String spell) {
        pendingParent = parent;
        pending = spell;
        MagicClient.INSTANCE.send(MagicPackets.Action.VARIANT, spell, 0, "options");
    }

    /** Accepts the reply, opening once or refreshing while it remains open. */
    public static void receive(String json) {
        JsonObject state = JsonParser.parseString(json).getAsJsonObject();
        Minecraft mc = Minecraft.getInstance();
        // JsonElement equality compares the spell values, so only a screen showing the same spell
        // is refreshed in place.
        if (mc.screen instanceof BeginnerMenuScreen screen && screen.state.get("spell").equals(state.get("spell"))) {
            // Only these fields decide which widgets exist. Other fields such as notice, bank and
            // hint are read during render, so replacing state is enough for them without a
            // rebuild.
            boolean layoutChanged = !screen.state.get("rows").equals(state.get("rows"))
                    || !screen.state.get("page").equals(state.get("page"))
                    || !screen.state.get("pages").equals(state.get("pages"))
                    || !screen.state.get("tier").equals(state.get("tier"));
            screen.state = state;
            if (layoutChanged) screen.rebuildWidgets();
        } else if (pending.equals(state.get("spell").getAsString())) {
            mc.setScreen(new BeginnerMenuScreen(pendingParent, state));
            pending = "";
            pendingParent = null;
        }
    }

    /** Forgets any pending open request. */
    public static void clear() {
        pending = "";
        pendingParent = null;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
        // The backdrop is drawn in render instead.
    }

    /**
     * The token from the current state identifies this menu session to the server.
     */
    private void request(String action, String key, int value) {
        PacketDistributor.sendToServer(new BeginnerMenus.Request(
                UUID.fromString(state.get("token").getAsString()), action, key, value));
    }

    @Override
    public void onClose() {
        // The server is told the menu closed before control returns to the parent screen.
        request("close", "", 0);
        minecraft.setScreen(parent);
    }

    private void button(String id, String text, int xx, int yy, int ww,
                        Runnable action, boolean selected, boolean enabled) {
        button(id, Component.literal(text), xx, yy, ww, action, selected, enabled);
    }

    private void button(String id, Component text, int xx, int yy, int ww,
                        Runnable action, boolean selected, boolean enabled) {
        ArcanaButton b = addRenderableWidget(new ArcanaButton(
                id, text, xx, yy, ww, 20, "", () -> selected, action));
        b.active = enabled;
    }

    @Override
    protected void init() {
        // Keeps the typed amount across rebuilds. The very first build starts at "10".
        String entered = amount == null ? "10" : amount.getValue();
        w = Math.min(354, width - 16);
        h = Math.min(288, height - 12);
        x = (width - w) / 2;
        y = (height - h) / 2;
        // Row height shrinks on short windows. For example, h = 288 gives (288 - 125) / 7 = 23,
        // and h = 200 gives 75 / 7 = 10.
        int step = Math.min(23, (h - 125) / 7);
        int index = 0;
        for (JsonElement entry : state.getAsJsonArray("rows")) {
            JsonObject row = entry.getAsJsonObject();
            String key = row.get("key").getAsString();
            // The row's selected state and enabled flag come from the row object captured at build
            // time; a click sends that row's key with the choose action.
            ArcanaButton b = addRenderableWidget(new ArcanaButton("beginner.row." + index,
                    read(row, "label"), x + 12, y + 47 + index++ * step, w - 24, step - 2, "",
                    () -> row.get("selected").getAsBoolean(),
                    () -> request("choose", key, 0)));
            b.active = row.get("enabled").getAsBoolean();
        }
        int page = state.get("page").getAsInt(), pages = state.get("pages").getAsInt();
        int bottom = y + h - 66;
        // Previous is enabled only above page 0. Next is enabled while page + 1 < pages, so page 0
        // of 3 allows next, and page 2 of 3 does not.
        button("beginner.previous", "<", x + 12, bottom, 24,
                () -> request("page", "", page - 1), false, page > 0);
        button("beginner.next", ">", x + 42, bottom, 24,
                () -> request("page", "", page + 1), false, page + 1 < pages);
        // The gather layout needs the experience_gather spell and a level of at least 2, read from
        // unlocked when present and from tier otherwise.
        boolean xp = state.get("spell").getAsString().equals("arcana:experience_gather")
                && state.get(state.has("unlocked") ? "unlocked" : "tier").getAsInt() >= 2;
        if (xp) {
            button("beginner.cast", Component.translatable("arcana.screen.beginner.gather"),
                    x + w - 74, y + 7, 62, () -> request("cast", "", 0), false, true);
            amount = addRenderableWidget(new EditBox(font, x + 76, bottom + 1, 48, 18,
                    Component.translatable("arcana.screen.beginner.amount")));
            amount.setMaxLength(7);
            // Only digits are accepted and at most 7 of them, so any entry fits in an int. An
            // empty field makes parseInt throw, which is caught, so no release is sent.
            amount.setFilter(s -> s.matches("[0-9]*"));
            amount.setValue(entered);
            button("beginner.release", Component.translatable("arcana.screen.beginner.release"),
                    x + 132, bottom, w - 225, () -> {
                        try { request("release", "", Integer.parseInt(amount.getValue())); }
                        catch (NumberFormatException ignored) {}
                    }, false, true);
        } else {
            button("beginner.cast", Component.translatable("arcana.screen.beginner.cast"),
                    x + 76, bottom, w - 169, () -> request("cast", "", 0), false, true);
        }
        button("beginner.back", Component.translatable("arcana.screen.beginner.back"),
                x + w - 84, bottom, 72, this::onClose, false, true);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // The dimmed backdrop is drawn here because renderBackground draws nothing.
        g.fill(0, 0, width, height, 0x88090710);
        ArcanaDraw.bookFrame(g, x, y, w, h);
        ArcanaDraw.text(g, title(state), x + 12, y + 12, 0xFFDBC18A);
        ArcanaDraw.wrap(g, read(state, "hint"), x + 12, y + 27, w - 24, 0xFF99929F, 2);
        super.render(g, mx, my, partial);
        Component note = read(state, "notice");
        // When no notice is sent, the gather spell shows its stored bank amount, and other spells
        // show a one-based page count, so page 0 of 3 reads as 1 of 3.
        if (ArcanaText.blank(note))
                note = state.get("spell").getAsString().equals("arcana:experience_gather")
                    ? Component.translatable("arcana.screen.beginner.stored", state.get("bank").getAsInt())
                    : Component.translatable("arcana.screen.beginner.page", state.get("page").getAsInt() + 1,
                    state.get("pages").getAsInt());
        ArcanaDraw.wrap(g, note, x + 12, y + h - 38, w - 24, 0xFF99929F, 3);
    }
}
