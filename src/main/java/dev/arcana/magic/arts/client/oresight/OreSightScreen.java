/*
 * Shows a paged grid of toggle buttons, one per ore kind, built from a JSON row list the server
 * sends, plus rare, all, none and back buttons along the bottom. open clears loaded, shows the
 * screen and sends an "open" request. receive parses the reply into the static rows and calls
 * rebuildWidgets on any open instance, which reruns init. Toggle and bulk buttons only send a
 * Request, so what the buttons show changes only when the next Menu arrives. init lays out widgets
 * and records swatch positions, which render then paints above the widgets.
 */
package dev.arcana.magic.arts.client.oresight;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.arcana.magic.arts.oresight.OreKinds;
import dev.arcana.magic.arts.oresight.OreSightPackets;
import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Ore Sight Lens menu — which ore kinds the lens reveals.
 *
 * <p>The screen changes nothing itself: every click sends a request to the
 * server, and the screen rebuilds from the row list the server sends back.
 */
public final class OreSightScreen extends Screen {

    /** One row: the kind, its label, its swatch colour, whether it is revealed. */
    private record Row(String id, Component label, int color, boolean selected) {}

    /** The rows as the server last sent them — empty until the first answer. */
    private static List<Row> rows = List.of();
    /**
     * Static like rows, so it outlives any one screen; while false, render shows the reading note
     * even if rows from an earlier answer are still drawn.
     */
    private static boolean loaded;

    /**
     * Screen that onClose returns to.
     */
    private final Screen parent;

    /** Bounds of the panel. */
    private int x;
    private int y;
    private int w;
    private int h;
    /** Current page of rows. */
    private int page;
    /** Swatches to draw, each as {x, y, rgb}. */
    private final List<int[]> swatches = new ArrayList<>();

    /**
     * Private, so open is the only way in and the request is always sent alongside.
     */
    private OreSightScreen(Screen parent) {
        super(Component.translatable("arcana.screen.ore_sight.title"));
        this.parent = parent;
    }

    /** Opens the screen and asks the server for the current rows. */
    public static void open(Screen parent) {
        // Cleared before the request goes out, so the note reads as loading until receive runs.
        loaded = false;
        Minecraft.getInstance().setScreen(new OreSightScreen(parent));
        PacketDistributor.sendToServer(new OreSightPackets.Request("open", ""), new CustomPacketPayload[0]);
    }

    /** Takes the server's row list and rebuilds the open screen, if any. */
    static void receive(OreSightPackets.Menu menu) {
        // Each entry must carry id, color and selected; a missing one makes row.get return null
        // and the call on it throw, before rows is replaced.
        ArrayList<Row> read = new ArrayList<>();
        for (JsonElement element : JsonParser.parseString(menu.json()).getAsJsonObject().getAsJsonArray("rows")) {
            JsonObject row = element.getAsJsonObject();
            String id = row.get("id").getAsString();
            read.add(new Row(id, label(id, row.get("label")), row.get("color").getAsInt(),
                row.get("selected").getAsBoolean()));
        }
        // Assigned only after the whole array has parsed, as an unmodifiable list.
        rows = List.copyOf(read);
        loaded = true;
        // If another screen is showing, the new rows simply wait for the next init.
        if (Minecraft.getInstance().screen instanceof OreSightScreen screen) {
            screen.rebuildWidgets();
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the menu is open.
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // no default background; render draws its own tint
    }

    @Override
    public void onClose() {
        // Goes back to the screen it was opened from instead of closing every screen.
        minecraft.setScreen(parent);
    }

    private static void send(String action, String kind) {
        PacketDistributor.sendToServer(new OreSightPackets.Request(action, kind), new CustomPacketPayload[0]);
    }

    /** Two columns where the panel is wide enough, one where it is not. */
    private int columns() {
        // w is at most 330 and width minus 20, so two columns need a window at least 320 wide.
        return w >= 300 ? 2 : 1;
    }

    private int perPage(int rowHeight) {
        // 104 pixels are kept for header and footer; with h 250 and rows 22 high, 146 / 22 = 6
        // rows, times 2 columns = 12 per page; never below one row.
        return Math.max(1, (h - 104) / rowHeight) * columns();
    }

    @Override
    protected void init() {
        // For a 400 by 300 window this gives w 330, h 250, x 35, y 25.
        w = Math.min(330, width - 20);
        h = Math.min(250, height - 12);
        x = (width - w) / 2;
        y = (height - h) / 2;
        swatches.clear();
        int rowHeight = 22;
        int columns = columns();
        int per = perPage(rowHeight);
        // Ceiling division: 13 rows at 12 per page gives 2 pages; zero rows still counts as one
        // page.
        int pages = Math.max(1, (rows.size() + per - 1) / per);
        // Rows may shrink after a receive or the window may resize, so the kept page is pulled
        // back into range.
        page = Math.clamp(page, 0, pages - 1);
        // With w 330 and two columns: (330 - 28 - 6) / 2 = 148 each.
        int colWidth = (w - 28 - 6 * (columns - 1)) / columns;
        int shown = 0;
        for (int i = page * per; i < Math.min(rows.size(), (page + 1) * per); i++) {
            Row row = rows.get(i);
            // Fills left to right, then down: with two columns, shown 3 lands in column 1 of row
            // 1.
            int cx = x + 14 + shown % columns * (colWidth + 6);
            int cy = y + 44 + shown / columns * rowHeight;
            Component label = row.label();
            // The record is immutable, so row::selected reports the state from the last answer;
            // clicking only asks the server to toggle.
            ArcanaButton button = addRenderableWidget(new ArcanaButton(
                "ore_sight.kind." + row.id().replace(':', '.').replace('/', '.'), label,
                cx, cy, colWidth, rowHeight - 3, "",
                row::selected, () -> send("toggle", row.id())));
            button.setTooltip(Tooltip.create(Component.translatable(
                row.selected() ? "arcana.screen.ore_sight.kind.revealed" : "arcana.screen.ore_sight.kind.hidden",
                label)));
            // A 10-pixel square 17 pixels in from the button's right edge; (22 - 3) / 2 - 5 = 4
            // puts it at cy + 4, centred on the 19-high button.
            swatches.add(new int[]{cx + colWidth - 17, cy + (rowHeight - 3) / 2 - 5, row.color()});
            shown++;
        }
        int by = y + h - 50;
        // With w 330, bw is 71, and four buttons plus three 6-pixel gaps span exactly w - 28.
        int bw = (w - 28 - 18) / 4;
        addRenderableWidget(new ArcanaButton("ore_sight.rare", Component.translatable("arcana.screen.ore_sight.rare"),
            x + 14, by, bw, 19, "", () -> false, () -> send("rare", "")))
            .setTooltip(Tooltip.create(Component.translatable("arcana.screen.ore_sight.rare.tooltip")));
        addRenderableWidget(new ArcanaButton("ore_sight.all", Component.translatable("arcana.screen.ore_sight.all"),
            x + 14 + bw + 6, by, bw, 19, "", () -> false, () -> send("all", "")));
        addRenderableWidget(new ArcanaButton("ore_sight.none", Component.translatable("arcana.screen.ore_sight.none"),
            x + 14 + 2 * (bw + 6), by, bw, 19, "", () -> false, () -> send("none", "")));
        addRenderableWidget(new ArcanaButton("ore_sight.back", Component.translatable("arcana.screen.ore_sight.back"),
            x + 14 + 3 * (bw + 6), by, bw, 19, "", () -> false, this::onClose));
        // Paging stays local: the arrows change page and rebuild without asking the server.
        if (pages > 1) {
            ArcanaButton previous = addRenderableWidget(new ArcanaButton("ore_sight.previous", Component.literal("<"),
                x + w - 64, y + 10, 22, 18, "", () -> false, () -> {
                page--;
                rebuildWidgets();
            }));
            // Disabled on the first page; next is disabled on the last.
            previous.active = page > 0;
            ArcanaButton next = addRenderableWidget(new ArcanaButton("ore_sight.next", Component.literal(">"),
                x + w - 38, y + 10, 22, 18, "", () -> false, () -> {
                page++;
                rebuildWidgets();
            }));
            next.active = page < pages - 1;
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Tints the whole window itself, since renderBackground draws nothing.
        g.fill(0, 0, width, height, 0x85090710);
        ArcanaDraw.bookFrame(g, x, y, w, h);
        ArcanaDraw.text(g, Component.translatable("arcana.screen.ore_sight.title"), x + 14, y + 12, 0xFFDBC18A);
        ArcanaDraw.small(g, Component.translatable("arcana.screen.ore_sight.subtitle"), x + 14, y + 28, 0xFF99929F);
        // Widgets draw here, so the swatch loop after it lands on top of the buttons.
        super.render(g, mouseX, mouseY, partialTick);
        // colour swatches, drawn after the buttons
        for (int[] s : swatches) {
            int sx = s[0];
            int sy = s[1];
            // Forces full alpha, since the row colour is combined as plain RGB.
            int c = 0xFF000000 | s[2];
            // Nested squares: dark 10-pixel border, darker ring, 6-pixel colour, then a 2-pixel
            // white highlight at top left.
            g.fill(sx, sy, sx + 10, sy + 10, 0xFF100D18);
            g.fill(sx + 1, sy + 1, sx + 9, sy + 9, darker(c));
            g.fill(sx + 2, sy + 2, sx + 8, sy + 8, c);
            g.fill(sx + 2, sy + 2, sx + 4, sy + 4, 0xFFFFFFFF);
        }
        // Counts every row, not just the current page.
        int chosen = (int) rows.stream().filter(Row::selected).count();
        Component note = !loaded
            ? Component.translatable("arcana.screen.ore_sight.reading")
            : chosen == 0 ? Component.translatable("arcana.screen.ore_sight.nothing_chosen")
            : Component.translatable("arcana.screen.ore_sight.chosen", String.valueOf(chosen), String.valueOf(rows.size()));
        ArcanaDraw.wrap(g, note, x + 14, y + h - 26, w - 28, 0xFF99929F, 2);
    }

    /** Builds a row's label from its JSON form, falling back to the kind's default name. */
    private static Component label(String id, JsonElement label) {
        // A missing or null label uses the kind's default text.
        if (label == null || label.isJsonNull()) {
            return OreKinds.labelText(id);
        }
        if (label.isJsonPrimitive()) {
            String english = label.getAsString();
            // the default English label uses the translatable text; anything else is shown as written
            return english.equals(OreKinds.label(id)) ? OreKinds.labelText(id) : Component.literal(english);
        }
        ClientLevel level = Minecraft.getInstance().level;
        // Any other JSON form is read as rich text; with no level loaded, empty registries are
        // used.
        HolderLookup.Provider registries = level != null ? level.registryAccess() : RegistryAccess.EMPTY;
        return ArcanaText.read(label, registries);
    }

    /** Darkens each colour channel to three fifths. */
    private static int darker(int argb) {
        // Example: 0xFF8040 gives 255·3/5 = 153, 128·3/5 = 76, 64·3/5 = 38, so 0xFF994C26; integer
        // division rounds down and alpha is always forced opaque.
        int r = (argb >> 16 & 0xFF) * 3 / 5;
        int gr = (argb >> 8 & 0xFF) * 3 / 5;
        int b = (argb & 0xFF) * 3 / 5;
        return 0xFF000000 | r << 16 | gr << 8 | b;
    }
}
