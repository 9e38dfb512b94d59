/*
 * A paged progress screen for the Anti-Magic groups. It asks AntiMagicClient for progress when it
 * opens and again every 20 ticks, and rebuilds all its widgets whenever
 * AntiMagicClient.progressVersion changes, so the tab counts and the pager follow each new answer.
 * init lays out the frame, the back and close buttons, three group tabs and, only when the rows
 * overflow one page, previous and next buttons. render draws the body, then the widgets, then a
 * fading overlay, then the tooltip. tick closes the page once the player is no longer anti or the
 * progress reports a bond other than 1.
 */
package dev.arcana.magic.antimagic.client;

import dev.arcana.magic.antimagic.AntiMagicPackets;
import dev.arcana.magic.client.ArcanaAudio;
import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.GuardClient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** The Anti-Magic progress page: totals, and the rows of each group, paged. */
public final class AntiMagicPage extends Screen {
    /**
     * Passed to GuardClient.draw around both the body and the tooltip drawing.
     */
    public static final String FEATURE = "Anti-Magic (page)";
    private static final int CRIMSON = 0xFFE0283A;
    private static final int DARK = 0xFF6A1420;
    /**
     * Pixel height of one row slot; a row fills ROW - 3 pixels, leaving a 3-pixel gap, and the
     * same value drives perPage and the tooltip hit test.
     */
    private static final int ROW = 34;
    private static final List<String> GROUPS = List.of("form", "technique", "black");
    /**
     * LABELS gives a tab's plain name, used while its group has no rows; COUNTS gives the name
     * with learned and total counts.
     */
    private static final Map<String, String> LABELS = Map.of(
            "form", "arcana.screen.anti_magic_page.group.form",
            "technique", "arcana.screen.anti_magic_page.group.technique",
            "black", "arcana.screen.anti_magic_page.group.black");
    private static final Map<String, String> COUNTS = Map.of(
            "form", "arcana.screen.anti_magic_page.group.form.count",
            "technique", "arcana.screen.anti_magic_page.group.technique.count",
            "black", "arcana.screen.anti_magic_page.group.black.count");
    private final Screen parent;
    private final MagicClient data = MagicClient.INSTANCE;
    /**
     * Start time for the 240 ms fade-in overlay drawn in render.
     */
    private final long opened = System.nanoTime();
    private String group = "form";
    private int x, y, w, h, bodyX, bodyW, rowsTop, rowsBottom, page;
    /**
     * version is the progressVersion seen at the last init; render rebuilds whenever they differ.
     */
    private int version = -1, ticks;

    public AntiMagicPage(Screen parent) {
        super(Component.translatable("arcana.screen.anti_magic_page.title"));
        this.parent = parent;
        ArcanaAudio.ui("menu_open");
        // Requested at construction so the answer can arrive early; until it does, body shows the
        // reading text.
        AntiMagicClient.askProgress();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        ArcanaAudio.ui("menu_close");
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {}

    @Override
    protected void init() {
        // The panel is at most 524 by 324 and keeps a 12-pixel margin on smaller windows; for a
        // width of 400, w is 376 and x is 12.
        w = Math.min(524, width - 24);
        h = Math.min(324, height - 24);
        x = (width - w) / 2;
        y = (height - h) / 2;
        bodyX = x + 16;
        bodyW = w - 32;
        rowsTop = y + 82;
        rowsBottom = y + h - 30;
        // With no parent screen the button reads as close rather than back, though both call
        // onClose.
        add("antimagic.back", Component.translatable(
                parent == null ? "arcana.screen.anti_magic_page.close" : "arcana.screen.anti_magic_page.back"),
                x + 13, y + 12, 92, 20, () -> false, this::onClose);
        add("close", Component.literal("X"), x + w - 30, y + 12, 18, 18, () -> false, this::onClose);
        // Three tabs with two 6-pixel gaps fill the body width; for bodyW 492 each tab is 160
        // wide, starting at bodyX, bodyX + 166 and bodyX + 332.
        int tab = (bodyW - 12) / 3;
        for (int i = 0; i < GROUPS.size(); i++) {
            String id = GROUPS.get(i);
            add("antimagic.group." + id, label(id), bodyX + i * (tab + 6), y + 54, tab, 20,
                    () -> group.equals(id), () -> {
                        group = id;
                        page = 0;
                        rebuild();
                    });
        }
        int pages = pages();
        // The clamp keeps page in range when a progress update shrinks the row list; pages() is at
        // least 1, so the upper bound is never negative.
        page = Math.clamp(page, 0, Math.max(0, pages - 1));
        if (pages > 1) {
            add("antimagic.previous", Component.literal("<"), bodyX, y + h - 26, 24, 18, () -> false,
                    () -> {
                        page--;
                        rebuild();
                    }).active = page > 0;
            add("antimagic.next", Component.literal(">"), bodyX + bodyW - 24, y + h - 26, 24, 18,
                    () -> false, () -> {
                        page++;
                        rebuild();
                    }).active = page < pages - 1;
        }
        // Recorded after layout so render does not rebuild again until the progress changes.
        version = AntiMagicClient.progressVersion();
    }

    private ArcanaButton add(String id, Component label, int bx, int by, int bw, int bh,
                             BooleanSupplier on, Runnable action) {
        return addRenderableWidget(new ArcanaButton(id, label, bx, by, bw, bh, "", on, action));
    }

    private Component label(String id) {
        List<AntiMagicPackets.Row> rows = rows(id);
        if (rows.isEmpty()) return Component.translatable(LABELS.get(id));
        return Component.translatable(COUNTS.get(id),
                count(rows.stream().filter(AntiMagicPackets.Row::learned).count()), count(rows.size()));
    }

    private static List<AntiMagicPackets.Row> rows(String id) {
        AntiMagicPackets.Progress progress = AntiMagicClient.progress();
        if (progress == null) return List.of();
        // Rows of the start group are listed under the technique tab; && binds tighter than ||, so
        // the start check applies only there.
        return progress.rows().stream().filter(row -> row.group().equals(id)
                || id.equals("technique") && row.group().equals("start")).toList();
    }

    private int perPage() {
        // With h at 324, rowsTop is y + 82 and rowsBottom is y + 294, giving 212 / 34 = 6 rows per
        // page; a very short window still gets 1.
        return Math.max(1, (rowsBottom - rowsTop) / ROW);
    }

    private int pages() {
        // Ceiling division: 13 rows at 6 per page give (13 + 5) / 6 = 3 pages, and an empty group
        // still counts as one page.
        return Math.max(1, (rows(group).size() + perPage() - 1) / perPage());
    }

    private void rebuild() {
        // Skipped before the screen is initialised, since init needs the window size.
        if (minecraft == null) return;
        clearWidgets();
        init();
    }

    @Override
    public void tick() {
        // Re-requests progress every 20 ticks while the page stays open.
        if (++ticks % 20 == 0) AntiMagicClient.askProgress();
        AntiMagicPackets.Progress progress = AntiMagicClient.progress();
        // A null progress, meaning no answer yet, does not close the page; only a received bond
        // other than 1 or anti() being false does.
        if (!AntiMagicClient.anti() || progress != null && progress.bond() != 1) onClose();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Rebuilt before drawing so the tab counts and pager reflect the latest progress.
        if (version != AntiMagicClient.progressVersion()) rebuild();
        g.fill(0, 0, width, height, 0xA8090710);
        ArcanaDraw.bookFrame(g, x, y, w, h);
        GuardClient.draw(FEATURE, g.pose(), () -> body(g, mouseX, mouseY));
        super.render(g, mouseX, mouseY, partial);
        // Dark overlay over the body that fades out during the first 240 ms after opening.
        double opening = Math.clamp((System.nanoTime() - opened) / 240_000_000d, 0, 1);
        // The alpha is 210 times the square of the remaining fraction, shifted into the top byte;
        // at 120 ms opening is 0.5 and the alpha is 52, and the fill starts at y + 40, below the
        // heading.
        if (opening < 1) g.fill(x + 3, y + 40, x + w - 3, y + h - 3,
                (int) (210 * Math.pow(1 - opening, 2)) << 24 | 0x12101C);
        // Drawn last so the tooltip sits above the widgets and the overlay.
        GuardClient.draw(FEATURE, g.pose(), () -> tooltip(g, mouseX, mouseY));
    }

    private void body(GuiGraphics g, int mouseX, int mouseY) {
        g.drawCenteredString(font, Component.translatable("arcana.screen.anti_magic_page.heading"),
                x + w / 2, y + 18, CRIMSON);
        AntiMagicPackets.Progress progress = AntiMagicClient.progress();
        if (progress == null) {
            ArcanaDraw.wrap(g, Component.translatable("arcana.screen.anti_magic_page.reading"),
                    bodyX, rowsTop, bodyW, 0xFF99929F, 2);
            return;
        }
        // torn selects the plural form; held and depth are rounded to whole numbers before
        // formatting.
        Component totals = ArcanaText.plural("arcana.screen.anti_magic_page.totals", progress.torn(),
                count(Math.round(progress.held())), count(Math.round(progress.depth())),
                count(progress.unmade()), count(progress.eaten()));
        g.drawCenteredString(font, ArcanaDraw.fit(totals, bodyW), x + w / 2, y + 32, 0xFF99929F);
        g.fill(bodyX, y + 46, x + w - 16, y + 47, 0xFF38303F);
        List<AntiMagicPackets.Row> rows = rows(group);
        // The current page's slice: page 2 with 6 per page shows indices 12 to 17, cut short at
        // the list's end.
        int start = page * perPage();
        int end = Math.min(rows.size(), start + perPage());
        for (int i = start; i < end; i++) line(g, rows.get(i), rowsTop + (i - start) * ROW);
        if (pages() > 1)
            g.drawCenteredString(font, Component.translatable("arcana.screen.anti_magic_page.page",
                    count(page + 1), count(pages())), x + w / 2, y + h - 21, 0xFF99929F);
    }

    private void line(GuiGraphics g, AntiMagicPackets.Row row, int top) {
        // Learned rows get a lighter fill and a crimson 1-pixel stripe at the left edge; unlearned
        // rows get the dark stripe.
        g.fill(bodyX, top, bodyX + bodyW, top + ROW - 3, row.learned() ? 0x66231620 : 0x55120C14);
        g.fill(bodyX, top, bodyX + 1, top + ROW - 3, row.learned() ? CRIMSON : DARK);
        // The spell's icon when the row names a known spell, a drawn rune otherwise.
        MagicCatalog.Spell spell = row.id().isBlank() ? null : data.spell(row.id());
        if (spell != null)
            ArcanaDraw.icon(g, spell.icon(), bodyX + 5, top + 4, 16, 0xFFFFFFFF);
        else rune(g, bodyX + 5, top + 4);
        // The status width is measured first so the name is fitted beside it.
        Component status = status(row);
        int statusWidth = font.width(status);
        ArcanaDraw.text(g, ArcanaDraw.fit(row.nameText(),
                bodyW - 40 - statusWidth), bodyX + 26, top + 4,
                row.learned() ? 0xFFE4DDD3 : 0xFF99929F);
        // The status is right-aligned 6 pixels from the body's right edge, using the width
        // measured above.
        ArcanaDraw.text(g, status, bodyX + bodyW - 6 - statusWidth, top + 4,
                row.learned() ? 0xFFDBC18A : CRIMSON);
        ArcanaDraw.small(g, ArcanaDraw.fit(row.deedText(), bodyW - 32), bodyX + 26, top + 15, 0xFF99929F);
        // A note on an unlearned row takes the third line in place of the progress bar; the bar
        // appears only for multi-step rows and fills by have / need.
        if (!row.learned() && !row.note().isBlank())
            ArcanaDraw.small(g, ArcanaDraw.fit(row.noteText(), bodyW - 32), bodyX + 26, top + 25, 0xFF6E5A43);
        else if (!row.learned() && row.need() > 1) ArcanaDraw.bar(g, bodyX + 26, top + 26, bodyW - 32, 2,
                (double) row.have() / row.need(), CRIMSON);
    }

    /**
     * A 16-pixel square with a crimson border, a near-black inside and a dark vertical bar,
     * standing in for a missing spell icon.
     */
    private static void rune(GuiGraphics g, int left, int top) {
        g.fill(left, top, left + 16, top + 16, CRIMSON);
        g.fill(left + 1, top + 1, left + 15, top + 15, 0xFF050203);
        g.fill(left + 6, top + 4, left + 10, top + 12, DARK);
    }

    private static Component status(AntiMagicPackets.Row row) {
        if (row.learned()) return Component.translatable("arcana.screen.anti_magic_page.status.learned");
        // Single-step rows show not_yet instead of a have-of-need count.
        if (row.need() <= 1) return Component.translatable("arcana.screen.anti_magic_page.status.not_yet");
        return Component.translatable("arcana.screen.anti_magic_page.status.progress",
                count(row.have()), count(row.need()));
    }

    private void tooltip(GuiGraphics g, int mouseX, int mouseY) {
        // Only the body's columns and the area from the first row down are hit-tested.
        if (mouseX < bodyX || mouseX >= bodyX + bodyW || mouseY < rowsTop) return;
        // The slot under the mouse; mouseY = rowsTop + 70 gives index 2, and the 3-pixel gap
        // counts toward the row above it.
        int index = (mouseY - rowsTop) / ROW;
        List<AntiMagicPackets.Row> rows = rows(group);
        int at = page * perPage() + index;
        // Past the page's last slot, or past the final row on a short page, no tooltip is shown.
        if (index >= perPage() || at >= rows.size()) return;
        AntiMagicPackets.Row row = rows.get(at);
        MutableComponent text = Component.empty().append(row.nameText()).append("\n").append(row.deedText());
        if (!row.note().isBlank() && !row.learned()) text.append("\n").append(row.noteText());
        if (!row.learned() && row.need() > 1) text.append("\n").append(status(row));
        // The tooltip text is wrapped to lines of at most 240 pixels.
        g.renderTooltip(font, font.split(text, 240), mouseX, mouseY);
    }

    private static String count(long n) {
        // Every count on the page goes through ArcanaText.num, so numbers share one format.
        return ArcanaText.num(n);
    }

    /** The open page: which group and page, and the progress behind them. */
    public Map<String, Object> debug() {
        // A LinkedHashMap keeps the keys in the order they are put.
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        AntiMagicPackets.Progress progress = AntiMagicClient.progress();
        out.put("group", group);
        out.put("page", page);
        out.put("answered", progress != null);
        if (progress != null) {
            out.put("held", progress.held());
            out.put("depth", progress.depth());
            out.put("unmade", progress.unmade());
            out.put("eaten", progress.eaten());
            out.put("torn", progress.torn());
            // Map.of rejects null keys and values, so every row field listed here must be
            // non-null.
            out.put("rows", progress.rows().stream().map(row -> Map.of(
                    "id", row.id(), "name", row.name(), "group", row.group(),
                    // English status text, independent of the client's language.
                    "status", ArcanaText.english(status(row)), "have", row.have(), "need", row.need(),
                    "learned", row.learned(), "note", row.note())).toList());
        }
        return out;
    }
}
