/*
 * Client screen for a spell's server-driven options menu, with a second mode that draws a top-down
 * map. open records which spell and parent screen are awaited and asks the server for the
 * "options" variant. receive parses the server's JSON reply and either refreshes an already open
 * screen for the same spell or opens a new one when the reply matches the awaited spell. init
 * builds the widgets from the current state. Every button and map key sends a SaintMenus.Request
 * carrying the state's token, and the server's next reply arrives through receive.
 */
package dev.arcana.magic.saint.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.saint.SaintMenus;
import dev.arcana.text.ArcanaText;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class SaintMenuScreen extends Screen {
    /**
     * Set by open and read by receive. Both are static because the screen object does not exist
     * until the first reply arrives. An empty pending spell means no menu is awaited.
     */
    private static Screen pendingParent;
    private static String pending = "";

    private final Screen parent;
    /**
     * Replaced as a whole by receive. Widgets and rendering read it each time, so after a swap
     * rebuildWidgets must run to show the new rows, page and enabled flags.
     */
    private JsonObject state;
    /**
     * Panel rectangle, recomputed by init whenever widgets are rebuilt or the window resizes.
     */
    private int x, y, w, h;
    /**
     * Kept only on the client and not reset by init, so it survives rebuildWidgets. The "map" row
     * turns it on and the map's back button turns it off.
     */
    private boolean map;

    private SaintMenuScreen(Screen parent, JsonObject state) {
        super(title(state));
        this.parent = parent;
        this.state = state;
    }

    /**
     * With no level loaded, the text is decoded against RegistryAccess.EMPTY instead of failing on
     * a null registry.
     */
    private static Component read(JsonObject state, String key) {
        ClientLevel level = Minecraft.getInstance().level;
        return ArcanaText.read(state.get(key), level == null ? RegistryAccess.EMPTY : level.registryAccess());
    }

    /**
     * Uses the catalog's display name when the English catalog lists the spell id. Only unknown
     * ids fall back to the server-sent "title" text.
     */
    private static Component title(JsonObject state) {
        String spell = state.get("spell").getAsString();
        for (MagicCatalog.Spell candidate : MagicClient.INSTANCE.englishCatalog().spells()) {
            if (candidate.id().equals(spell)) return ArcanaText.spell(candidate);
        }
        return read(state, "title");
    }

    public static void open(Screen parent, String spell) {
        pendingParent = parent;
        pending = spell;
        MagicClient.INSTANCE.send(MagicPackets.Action.VARIANT, spell, 0, "options");
    }

    /**
     * Example: while the screen for spell "a" is open, another reply for "a" only swaps state. A
     * reply for "b" is ignored unless open("b") is still pending, in which case a fresh screen
     * replaces whatever is shown.
     */
    public static void receive(String raw) {
        JsonObject next = JsonParser.parseString(raw).getAsJsonObject();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof SaintMenuScreen current
                && current.state.get("spell").equals(next.get("spell"))) {
            current.state = next;
            current.rebuildWidgets();
            return;
        }
        // Replies for spells nobody asked for, or arriving after clear, are dropped.
        if (!pending.equals(next.get("spell").getAsString())) return;
        minecraft.setScreen(new SaintMenuScreen(pendingParent, next));
        // Resets the pending request so a later reply for the same spell does not open a second
        // screen after this one closes.
        clear();
    }

    public static void clear() {
        pending = "";
        pendingParent = null;
    }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void renderBackground(GuiGraphics graphics, int mx, int my, float partial) {}

    /**
     * The token is parsed from the current state on every call. page is meaningful only for "page"
     * actions, so the other actions pass 0.
     */
    private void request(String action, String id, int page) {
        PacketDistributor.sendToServer(new SaintMenus.Request(
                UUID.fromString(state.get("token").getAsString()), action, id, page));
    }

    /**
     * Tells the server the menu is closed before returning to the screen that was open when open
     * was called.
     */
    @Override public void onClose() {
        request("close", "", 0);
        minecraft.setScreen(parent);
    }

    private void button(String id, Component title, int buttonX, int buttonY, int width,
            Runnable action, boolean selected, boolean active) {
        // The selected supplier returns a fixed value, and every helper button is 20 pixels tall.
        ArcanaButton button = addRenderableWidget(new ArcanaButton(
                id, title, buttonX, buttonY, width, 20, "", () -> selected, action));
        button.active = active;
    }

    @Override protected void init() {
        // Map mode uses a larger panel, clamped to the window. Example: a window 300 wide gives w
        // = min(370, 284) = 284 and x = 8.
        w = Math.min(map ? 440 : 370, width - 16);
        h = Math.min(map ? 330 : 288, height - 12);
        x = (width - w) / 2;
        y = (height - h) / 2;
        if (map) {
            button("saint.map.back", Component.translatable("arcana.screen.saint_menu.options"), x + 12, y + h - 30, 70,
                    () -> { map = false; rebuildWidgets(); }, false, true);
            button("saint.map.center", Component.translatable("arcana.screen.saint_menu.center"), x + 88, y + h - 30, 60,
                    () -> request("pan", "center", 0), false, true);
            button("saint.map.lower", Component.translatable("arcana.screen.saint_menu.deeper"), x + w - 150, y + h - 30, 65,
                    () -> request("pan", "lower", 0), false, true);
            button("saint.map.higher", Component.translatable("arcana.screen.saint_menu.higher"), x + w - 79, y + h - 30, 65,
                    () -> request("pan", "higher", 0), false, true);
            return;
        }
        // Row pitch is at most 23 pixels and shrinks to fit seven rows in the space left under the
        // hint. Example: h = 288 gives (288 - 125) / 7 = 23, and h = 200 gives 10.
        int spacing = Math.min(23, (h - 125) / 7);
        int row = 0;
        for (JsonElement raw : state.getAsJsonArray("rows")) {
            JsonObject value = raw.getAsJsonObject();
            String id = value.get("key").getAsString();
            // row++ advances both the widget id and the vertical slot, so rows appear in the order
            // the array lists them.
            ArcanaButton button = addRenderableWidget(new ArcanaButton(
                    "saint.row." + row, read(value, "label"), x + 12, y + 47 + row++ * spacing, w - 24,
                    spacing - 2, "", () -> value.get("selected").getAsBoolean(), () -> {
                        // Choosing the map row switches the view locally and still sends "choose",
                        // so the server can reply with map data.
                        if (id.equals("map")) { map = true; rebuildWidgets(); }
                        request("choose", id, 0);
                    }));
            button.active = value.get("enabled").getAsBoolean();
        }
        int page = state.get("page").getAsInt(), pages = state.get("pages").getAsInt();
        int buttonY = y + h - 66;
        button("saint.previous", Component.literal("<"), x + 12, buttonY, 24,
                () -> request("page", "", page - 1), false, page > 0);
        button("saint.next", Component.literal(">"), x + 42, buttonY, 24,
                () -> request("page", "", page + 1), false, page + 1 < pages);
        // Stretches the cast button across the gap between the page arrows and the back button.
        button("saint.cast", Component.translatable("arcana.screen.saint_menu.cast"), x + 76, buttonY, w - 169,
                () -> request("cast", "", 0), false, true);
        button("saint.back", Component.translatable("arcana.screen.saint_menu.back"), x + w - 84, buttonY, 72,
                this::onClose, false, true);
    }

    @Override public boolean keyPressed(int key, int scan, int mods) {
        if (map) {
            // Arrow and page keys are matched by their GLFW key codes and only in map mode. Any
            // other key, such as Escape, falls through to the default handling.
            String action = switch (key) {
                case 262 -> "right"; case 263 -> "left"; case 264 -> "down";
                case 265 -> "up"; case 266 -> "higher"; case 267 -> "lower"; default -> "";
            };
            if (!action.isEmpty()) { request("pan", action, 0); return true; }
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override public void render(GuiGraphics g, int mx, int my, float partial) {
        g.fill(0, 0, width, height, 0x99090710);
        ArcanaDraw.bookFrame(g, x, y, w, h);
        ArcanaDraw.text(g, title(state), x + 12, y + 12, 0xffdbc18a);
        ArcanaDraw.wrap(g, read(state, "hint"), x + 12, y + 27, w - 24, 0xff99929f, 2);
        if (map) {
            int top = y + 53, bottom = y + h - 58;
            g.fill(x + 12, top, x + w - 12, bottom, 0xff090f1a);
            // Fits 192 map units across the smaller of the viewport's width and height. Example: w
            // = 440 and h = 330 give min(412, 215) / 192, about 1.12 pixels per unit.
            double scale = Math.min(w - 28, bottom - top - 4) / 192.0D;
            double cx = x + w * 0.5D, cy = (top + bottom) * 0.5D;
            int baseX = state.get("mapX").getAsInt(), baseZ = state.get("mapZ").getAsInt();
            // Clips cells and the player marker to the inside of the dark map area, so cells far
            // from the centre are cut off instead of overdrawn.
            g.enableScissor(x + 13, top + 1, x + w - 13, bottom - 1);
            for (JsonElement item : state.getAsJsonArray("cells")) {
                JsonArray cell = item.getAsJsonArray();
                // Each cell is [x, z, landmark] and is placed relative to mapX and mapZ, so the
                // base point sits at the panel centre.
                int px = (int) (cx + (cell.get(0).getAsInt() - baseX) * scale);
                int py = (int) (cy + (cell.get(1).getAsInt() - baseZ) * scale);
                // At least 2 pixels. At scale 1.12, ceil(3.36) gives 4.
                int size = Math.max(2, (int) Math.ceil(3.0D * scale));
                // Alpha is forced opaque, so landmarkColor only needs to supply RGB.
                g.fill(px, py, px + size, py + size, 0xff000000 | SaintClient.landmarkColor(cell.get(2).getAsInt()));
            }
            int px = (int) (cx + (state.get("playerX").getAsDouble() - baseX) * scale);
            int py = (int) (cy + (state.get("playerZ").getAsDouble() - baseZ) * scale);
            // The player is a 5×5 white square centred on its scaled position.
            g.fill(px - 2, py - 2, px + 3, py + 3, 0xffffffff);
            g.disableScissor();
            ArcanaDraw.text(g, Component.translatable("arcana.screen.saint_menu.map_legend",
                    String.valueOf(state.get("mapY").getAsInt())), x + 14, bottom + 5, 0xff99929f);
        } else {
            Component notice = read(state, "notice");
            // An empty server notice is replaced by a default translated note.
            if (notice.getString().isEmpty()) notice = Component.translatable("arcana.screen.saint_menu.dim_note");
            ArcanaDraw.wrap(g, notice, x + 12, y + h - 38, w - 24, 0xff99929f, 3);
        }
        // Widgets are drawn last so they sit on top of the panel and text.
        super.render(g, mx, my, partial);
    }
}
