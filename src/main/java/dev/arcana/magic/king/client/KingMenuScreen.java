/*
 * Shows a server-driven option menu for one spell, built entirely from a JSON state object. open
 * records the requested spell and parent screen, then asks the server for options. receive either
 * refreshes an already open menu for the same spell or opens a new one when the spell matches the
 * pending request. Every button sends a KingMenus.Request carrying the token from the current
 * state, and closing sends a close request before returning to the parent.
 */
package dev.arcana.magic.king.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.king.KingMenus;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.text.ArcanaText;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class KingMenuScreen extends Screen {
    /**
     * Set by open and consumed by receive. They are cleared once the screen opens, or from
     * KingClient.clear.
     */
    private static Screen pendingParent;
    private static String pending = "";
    private final Screen parent;
    /**
     * Replaced wholesale on each refresh, and widgets are rebuilt from it.
     */
    private JsonObject state;
    private int x;
    private int y;
    private int w;
    private int h;
    private Component hint = Component.empty();
    private Component notice = Component.empty();

    private KingMenuScreen(Screen parent, JsonObject state) {
        super(titleOf(state));
        this.parent = parent;
        this.state = state;
    }

    /**
     * Falls back to empty registries when no level is loaded, such as while in a menu outside a
     * world.
     */
    private static Component read(JsonElement element) {
        var level = Minecraft.getInstance().level;
        return ArcanaText.read(element, level != null
                ? level.registryAccess() : RegistryAccess.EMPTY);
    }

    /**
     * Prefers the client's spell name and uses the JSON title only when the spell is unknown to
     * the client.
     */
    private static Component titleOf(JsonObject state) {
        var spell = MagicClient.INSTANCE.spell(state.get("spell").getAsString());
        return spell != null ? Component.literal(spell.name())
                : read(state.get("title"));
    }

    public static void open(Screen parent, String spell) {
        pendingParent = parent;
        pending = spell;
        MagicClient.INSTANCE.send(MagicPackets.Action.VARIANT, spell, 0, "options");
    }

    /**
     * Updates for the open spell replace its state in place. Otherwise the payload opens a screen
     * only if it matches the pending spell, and any other payload is ignored.
     */
    public static void receive(String json) {
        var state = JsonParser.parseString(json).getAsJsonObject();
        var mc = Minecraft.getInstance();
        if (mc.screen instanceof KingMenuScreen screen
                && screen.state.get("spell").equals(state.get("spell"))) {
            screen.state = state;
            screen.rebuildWidgets();
        } else if (pending.equals(state.get("spell").getAsString())) {
            mc.setScreen(new KingMenuScreen(pendingParent, state));
            // Clearing here keeps a later payload for the same spell from opening a second screen
            // once this one has closed.
            clear();
        }
    }

    public static void clear() {
        pending = "";
        pendingParent = null;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Left empty because render paints its own dimming fill.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
    }

    /**
     * The token is parsed from the state on every request, so each request carries the token of
     * whichever state the server sent last.
     */
    private void request(String action, String key, int value) {
        PacketDistributor.sendToServer(new KingMenus.Request(
                UUID.fromString(state.get("token").getAsString()), action, key, value));
    }

    @Override
    public void onClose() {
        request("close", "", 0);
        // The close request is sent before switching screens, so the server hears about it even
        // though this screen goes away.
        minecraft.setScreen(parent);
    }

    private void button(String id, Component label, int left, int top, int width,
            Runnable run, boolean selected, boolean active) {
        var button = addRenderableWidget(new ArcanaButton(id, label, left, top,
                width, 20, "", () -> selected, run));
        button.active = active;
    }

    @Override
    protected void init() {
        // The panel is capped at 370 by 288 and keeps at least 8 pixels of margin sideways and 6
        // vertically, centred on screen.
        w = Math.min(370, width - 16);
        h = Math.min(288, height - 12);
        x = (width - w) / 2;
        y = (height - h) / 2;
        hint = read(state.get("hint"));
        notice = read(state.get("notice"));
        // The row pitch fits 7 rows in the space left by the header and bottom bar. For example,
        // with h 288, (288 - 125) / 7 = 23, which is exactly the cap.
        int gap = Math.min(23, (h - 125) / 7);
        int i = 0;
        for (var element : state.getAsJsonArray("rows")) {
            var row = element.getAsJsonObject();
            String key = row.get("key").getAsString();
            // The counter increments inside the y expression, so each row lands one gap lower.
            // Each button is gap - 2 tall to leave a 2-pixel space between rows.
            var button = addRenderableWidget(new ArcanaButton("king.row." + i,
                    read(row.get("label")), x + 12, y + 47 + i++ * gap, w - 24,
                    gap - 2, "", () -> row.get("selected").getAsBoolean(),
                    () -> request("choose", key, 0)));
            button.active = row.get("enabled").getAsBoolean();
        }
        // Paging requests send page ± 1 to the server. For example, with 3 pages and page 2, only
        // previous is enabled.
        int page = state.get("page").getAsInt();
        int pages = state.get("pages").getAsInt();
        int buttons = y + h - 66;
        button("king.previous", Component.literal("<"), x + 12, buttons, 24,
                () -> request("page", "", page - 1), false, page > 0);
        button("king.next", Component.literal(">"), x + 42, buttons, 24,
                () -> request("page", "", page + 1), false, page + 1 < pages);
        // The cast button fills the space between the page arrows and back. With w 370, it is 201
        // wide, ending 9 pixels before back at x + 286.
        button("king.cast", Component.translatable("arcana.screen.king.cast"),
                x + 76, buttons, w - 169, () -> request("cast", "", 0), false, true);
        button("king.back", Component.translatable("arcana.screen.king.back"),
                x + w - 84, buttons, 72, this::onClose, false, true);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // Dims the world behind the panel with a translucent fill, in place of the skipped default
        // background.
        graphics.fill(0, 0, width, height, 0x99090710);
        ArcanaDraw.bookFrame(graphics, x, y, w, h);
        ArcanaDraw.text(graphics, title, x + 12, y + 12, 0xffdbc18a);
        ArcanaDraw.wrap(graphics, hint, x + 12, y + 27, w - 24, 0xff99929f, 2);
        // A blank notice is replaced by a fixed translated note.
        ArcanaDraw.wrap(graphics, ArcanaText.blank(notice)
                ? Component.translatable("arcana.screen.king.note") : notice,
                x + 12, y + h - 38, w - 24, 0xff99929f, 3);
        // Called last so the widgets draw over the frame and text.
        super.render(graphics, mouseX, mouseY, partial);
    }
}
