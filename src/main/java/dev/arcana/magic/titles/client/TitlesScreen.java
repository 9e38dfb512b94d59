/*
 * Shows the titles a player can pick, one button per row across pages, with a live preview of how
 * their name will look. All data comes from the "titles" object in the client's mirrored state.
 * Eye titles appear as fixed, always-selected rows and earned entries follow, and picking one
 * sends a TITLE action with its id. Nothing changes locally: tick rebuilds the widgets whenever
 * the state text changes, and the highlight reads the state on every call. The open page is kept
 * in a static field and restored when the screen is next created.
 */
package dev.arcana.magic.titles.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.progression.RankProgression;
import dev.arcana.magic.titles.EyeTitles;
import dev.arcana.magic.titles.TitleStyle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class TitlesScreen extends Screen {
    private final Screen parent;
    private int x;
    private int y;
    private int w;
    private int h;
    private int page;
    /**
     * Shared across instances so reopening the screen returns to the page last shown; init and
     * onClose both write it.
     */
    private static int lastPage;
    private int pageSize;
    /**
     * Text of the titles state when the widgets were last built; tick compares against it to
     * detect updates.
     */
    private String revision = "";

    public TitlesScreen(Screen parent) {
        super(Component.translatable("arcana.screen.titles.title"));
        this.parent = parent;
        page = lastPage;
    }

    /**
     * Falls back to an empty object when the state has no titles section, so every reader below
     * sees missing keys rather than null.
     */
    private JsonObject state() {
        JsonObject state = MagicClient.INSTANCE.state().getAsJsonObject("titles");
        return state == null ? new JsonObject() : state;
    }

    /**
     * Converts the eye titles into entries for the preview; these are the titles that override any
     * chosen one in render.
     */
    private List<EyeTitles.Entry> eyes() {
        List<EyeTitles.Entry> rows = new ArrayList<>();
        JsonObject data = state();
        if (data.has("eyes")) {
            for (JsonElement element : data.getAsJsonArray("eyes")) {
                JsonObject eye = element.getAsJsonObject();
                rows.add(new EyeTitles.Entry(
                        eye.get("id").getAsString(),
                        eye.get("name").getAsString(),
                        eye.get("requirement").getAsString(),
                        eye.get("color").getAsInt(),
                        eye.get("bold").getAsBoolean()));
            }
        }
        return rows;
    }

    /**
     * Builds the list the pages are cut from: every eye title first, then only those earned
     * entries whose unlocked flag is true.
     */
    private List<JsonObject> entries() {
        List<JsonObject> rows = new ArrayList<>();
        JsonObject data = state();
        if (data.has("eyes")) {
            for (JsonElement element : data.getAsJsonArray("eyes")) {
                // Copied because the added properties would otherwise be written into the shared
                // state object, which would also change the text that tick compares.
                JsonObject row = element.getAsJsonObject().deepCopy();
                // The prefix separates eye ids from earned-title ids in the selection check and in
                // the button names.
                row.addProperty("id", "eye/" + row.get("id").getAsString());
                row.addProperty("unlocked", true);
                row.addProperty("automatic", true);
                rows.add(row);
            }
        }
        if (data.has("entries")) {
            for (JsonElement element : data.getAsJsonArray("entries")) {
                JsonObject row = element.getAsJsonObject();
                if (row.get("unlocked").getAsBoolean()) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private String selected() {
        JsonObject data = state();
        // An empty string means no title is chosen; the clear button treats any blank value as
        // that state.
        return data.has("selected") ? data.get("selected").getAsString() : "";
    }

    private boolean enabled() {
        JsonObject data = state();
        // A missing flag counts as enabled.
        return !data.has("enabled") || data.get("enabled").getAsBoolean();
    }

    @Override
    protected void init() {
        // The panel is at most 430 by 280, keeps 8 pixels clear on each side of smaller windows,
        // and is centred below.
        w = Math.min(430, width - 16);
        h = Math.min(280, height - 16);
        x = (width - w) / 2;
        y = (height - h) / 2;
        // Rows fill the height left after 82 pixels of header and the footer, 25 pixels each; for
        // h = 280 that is (280 - 126) / 25 = 6 rows, and never fewer than 1.
        pageSize = Math.max(1, (h - 126) / 25);
        List<JsonObject> entries = entries();
        // Ceiling division: 13 entries at 6 per page give 3 pages, and an empty list still has one
        // page.
        int pages = Math.max(1, (entries.size() + pageSize - 1) / pageSize);
        // Clamped because the entry count can shrink between rebuilds, which would leave the
        // remembered page past the end.
        page = Math.clamp(page, 0, pages - 1);
        lastPage = page;
        revision = state().toString();
        // init runs again on page turns and state changes, so the old widgets are removed before
        // the rows are added again.
        clearWidgets();
        // Entry i goes to slot i - page * pageSize; with pageSize 6 and page 1, entries 6 to 11
        // land in slots 0 to 5.
        for (int i = page * pageSize; i < Math.min(entries.size(), (page + 1) * pageSize); i++) {
            JsonObject row = entries.get(i);
            String id = row.get("id").getAsString();
            boolean automatic = row.has("automatic") && row.get("automatic").getAsBoolean();
            Component name = TitleStyle.title(row.get("name").getAsString());
            // The selection supplier reads the state on each call, so an automatic row always
            // shows as selected and an earned row only while its id matches the current selection.
            ArcanaButton button = addRenderableWidget(new ArcanaButton(
                    "title." + id,
                    automatic
                            ? Component.translatable("arcana.screen.titles.forced", name)
                            : name,
                    x + 14, y + 82 + (i - page * pageSize) * 25, w - 28, 22,
                    "",
                    () -> automatic || selected().equals(id),
                    () -> MagicClient.INSTANCE.send(MagicPackets.Action.TITLE, id)));
            // Eye titles cannot be picked or removed from here.
            button.active = !automatic;
            button.setTooltip(Tooltip.create(Component.translatable(
                    automatic
                            ? "arcana.screen.titles.automatic.tip"
                            : "arcana.screen.titles.earned.tip",
                    TitleStyle.requirement(id, row.get("requirement").getAsString()))));
        }
        // Sending an empty id asks for no title; the button shows as selected while nothing is
        // chosen.
        addRenderableWidget(new ArcanaButton("title.clear", Component.translatable("arcana.screen.titles.clear"), x + 14, y + h - 32, 82, 22, "",
                () -> selected().isBlank(),
                () -> MagicClient.INSTANCE.send(MagicPackets.Action.TITLE, "")));
        ArcanaButton previous = addRenderableWidget(new ArcanaButton(
                "page.previous", "<", x + 104, y + h - 32, 24, 22, "", () -> false,
                () -> { page--; init(); }));
        // Page buttons change page and rebuild; their active flags keep page inside 0 to pages -
        // 1.
        previous.active = page > 0;
        ArcanaButton next = addRenderableWidget(new ArcanaButton(
                "page.next", ">", x + 168, y + h - 32, 24, 22, "", () -> false,
                () -> { page++; init(); }));
        next.active = page + 1 < pages;
        addRenderableWidget(new ArcanaButton("back", Component.translatable("arcana.screen.titles.back"), x + w - 76, y + h - 32, 62, 22, "", () -> false,
                this::onClose));
    }

    @Override
    public void tick() {
        // Compares the whole state text each tick, so any change such as a new selection or unlock
        // rebuilds the rows and the page count.
        if (!revision.equals(state().toString())) init();
    }

    @Override
    public void onClose() {
        lastPage = page;
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Left empty so no default screen background is drawn; render paints its own translucent fill
     * instead.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        g.fill(0, 0, width, height, 0xA8090710);
        ArcanaDraw.bookFrame(g, x, y, w, h);
        ArcanaDraw.text(g, Component.translatable("arcana.screen.titles.heading"), x + 14, y + 14, 0xFFDBC18A);
        ArcanaDraw.text(g,
                Component.translatable("arcana.screen.titles.choose"),
                x + 14, y + 30, 0xFF99929F);
        List<JsonObject> rows = entries();
        // The row whose id matches the current selection, or null when none does.
        JsonObject chosen = rows.stream().filter(row -> row.get("id").getAsString().equals(selected())).findFirst().orElse(null);
        List<EyeTitles.Entry> forced = eyes();
        // Any eye title takes over the preview, so the chosen title is ignored while eyes are
        // present.
        if (!forced.isEmpty()) chosen = null;
        // Built from the client's rank index, the chosen title's name and colour (white when
        // none), the eye titles and the player's own name.
        MutableComponent preview = TitleStyle.name(
                RankProgression.rank((int) MagicClient.INSTANCE.number("rankIndex")),
                chosen == null ? "" : chosen.get("name").getAsString(),
                chosen == null ? 0xFFFFFF : chosen.get("color").getAsInt(),
                forced,
                Component.literal(minecraft.player.getGameProfile().getName()));
        // Clips the preview to its band so a long styled name stays out of the status line and the
        // panel edge.
        g.enableScissor(x + 14, y + 43, x + w - 14, y + 58);
        g.drawString(font, preview, x + 14, y + 46, 0xFFE4DDD3, false);
        g.disableScissor();
        // Hidden takes precedence over the eye notice, and the text turns gold only when titles
        // are hidden.
        ArcanaDraw.text(g, Component.translatable(
                        !enabled() ? "arcana.screen.titles.hidden"
                                : forced.isEmpty() ? "arcana.screen.titles.shown"
                                : "arcana.screen.titles.eye_forced"), x + 14, y + 65,
                enabled() ? 0xFF99929F : 0xFFDBC18A);
        // Page count uses the same ceiling division as init, applied to the rows fetched for this
        // frame.
        ArcanaDraw.text(g, (page + 1) + "/" + Math.max(1, (rows.size() + pageSize - 1) / pageSize), x + 133, y + h - 25, 0xFF99929F);
        super.render(g, mx, my, partial);
    }
}
