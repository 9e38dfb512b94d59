/*
 * Shows the destinations from a server-sent menu as a paged list, a details panel for the selected
 * one, and an open button, and sends open and close requests tagged with the menu's session
 * through WorldGateClient.send. All widgets are built in init, and every change of selection,
 * page, menu or pending request calls rebuild, which clears the widgets and runs init again.
 * pending holds an open request until the next menu arrives through receive. closing makes sure a
 * close request is sent at most once.
 */
package dev.arcana.magic.arts.client.gate;

import dev.arcana.magic.arts.gate.WorldGate;
import dev.arcana.magic.arts.gate.WorldGatePackets;
import dev.arcana.magic.client.ArcanaAudio;
import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.util.GuardClient;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The Gate of Worlds menu: a paged list of destinations on the left, the
 * chosen one's details and the open button on the right.
 */
public final class WorldGateScreen extends Screen {
    public static final String FEATURE = "Gate of Worlds (menu)";

    /**
     * Vertical pitch of each list row in pixels; row buttons are 20 tall, which leaves a 2 pixel
     * gap.
     */
    private static final int ROW = 22;

    private WorldGatePackets.Menu menu;
    private String selected = "";
    /**
     * Dimension of an open request still awaiting a reply; while it is non-empty the open button
     * is disabled and the status line shows it, and only receive clears it.
     */
    private String pending = "";
    private int x;
    private int y;
    private int w;
    private int h;
    private int listX;
    private int listY;
    private int listW;
    private int listRows;
    private int detailX;
    private int detailW;
    private int page;
    /**
     * Set by closeQuietly and onClose, so onClose sends its close request only when neither has
     * run before.
     */
    private boolean closing;
    /**
     * Construction time in nanoseconds, which drives the fade-in veil in render.
     */
    private final long opened = System.nanoTime();

    WorldGateScreen(WorldGatePackets.Menu menu) {
        super(Component.translatable("arcana.screen.world_gate.title"));
        this.menu = menu;
        ArcanaAudio.ui("menu_open");
    }

    UUID session() {
        return menu.session();
    }

    /**
     * Clearing pending and rebuilding re-validates the selection and the page against the new
     * rows.
     */
    void receive(WorldGatePackets.Menu menu) {
        this.menu = menu;
        this.pending = "";
        rebuild();
    }

    /** Closes the screen without sending a close request to the server. */
    void closeQuietly() {
        // Set before the screen is replaced, so an onClose that runs afterwards sends nothing.
        closing = true;
        Minecraft.getInstance().setScreen(null);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        if (!closing) {
            WorldGateClient.send(menu.session(), "close", "");
        }
        closing = true;
        ArcanaAudio.ui("menu_close");
        super.onClose();
    }

    /**
     * Left empty because render paints its own translucent fill over the whole screen.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
    }

    @Nullable
    private WorldGatePackets.Row row(String dimension) {
        for (WorldGatePackets.Row row : menu.rows()) {
            if (row.dimension().equals(dimension)) {
                return row;
            }
        }
        return null;
    }

    @Override
    protected void init() {
        // The panel is capped at 460 by 290 and kept at least 12 pixels from each edge, so a width
        // of 400 gives w = 376 and x = 12.
        w = Math.min(460, width - 24);
        h = Math.min(290, height - 24);
        x = (width - w) / 2;
        y = (height - h) / 2;
        listX = x + 16;
        listY = y + 56;
        // The list takes two fifths of the inner width, clamped to 130..190, so w = 460 gives (428
        // * 2) / 5 = 171, and the details column takes the rest.
        listW = Math.max(130, Math.min(190, ((w - 32) * 2) / 5));
        detailX = listX + listW + 12;
        detailW = x + w - 16 - detailX;
        // With h = 290 the usable height is 290 - 116 = 174, and 174 / 22 gives 7 rows; there is
        // always at least one row.
        listRows = Math.max(1, (y + h - 60 - listY) / ROW);

        List<WorldGatePackets.Row> rows = menu.rows();
        // A selection survives while its row exists; otherwise the first row without a problem is
        // chosen, then the first row, and it stays empty if there are no rows.
        if (row(selected) == null) {
            selected = "";
            for (WorldGatePackets.Row row : rows) {
                if (row.problem().isEmpty()) {
                    selected = row.dimension();
                    break;
                }
            }
            if (selected.isEmpty() && !rows.isEmpty()) {
                selected = rows.getFirst().dimension();
            }
        }

        add("gate.close", Component.literal("X"), x + w - 30, y + 12, 18, 18, () -> false, this::onClose);

        // Ceiling division, so 15 rows at 7 per page give 3 pages. The clamp pulls page back into
        // range when a new menu has fewer rows.
        int pages = Math.max(1, (rows.size() + listRows - 1) / listRows);
        page = Math.clamp(page, 0, pages - 1);
        for (int i = 0; i < listRows; i++) {
            // Absolute index into rows, which also keeps the button ids unique across pages.
            int index = page * listRows + i;
            if (index >= rows.size()) {
                break;
            }
            WorldGatePackets.Row row = rows.get(index);
            String dimension = row.dimension();
            Component name = WorldGateClient.nameText(dimension);
            Component label = row.here()
                    ? Component.translatable("arcana.screen.world_gate.row.here", name)
                    : name;
            ArcanaButton button = add("gate.row." + index, label,
                    listX, listY + i * ROW, listW, 20,
                    () -> selected.equals(dimension), () -> {
                        selected = dimension;
                        rebuild();
                    });
            MutableComponent tip = Component.empty().append(name)
                    .append("\n").append(WorldGateClient.source(dimension))
                    .append("\n").append(lastStood(row));
            if (!row.problem().isEmpty()) {
                tip.append("\n").append(row.problemText());
            }
            button.setTooltip(Tooltip.create(tip));
        }
        // Paging buttons appear only when there is more than one page, and each is disabled at its
        // end.
        if (pages > 1) {
            add("gate.previous", Component.literal("<"),
                    listX, y + h - 52, 24, 20, () -> false, () -> {
                        page--;
                        rebuild();
                    }).active = page > 0;
            add("gate.next", Component.literal(">"),
                    listX + listW - 24, y + h - 52, 24, 20, () -> false, () -> {
                        page++;
                        rebuild();
                    }).active = page < pages - 1;
        }

        WorldGatePackets.Row chosen = row(selected);
        // The label switches to the reaching text while a request is pending.
        ArcanaButton open = add("gate.open",
                Component.translatable(pending.isEmpty()
                        ? "arcana.screen.world_gate.open"
                        : "arcana.screen.world_gate.reaching"),
                detailX, y + h - 52, detailW, 20, () -> false, this::openGate);
        Component refusal = refusal(chosen);
        // Enabled only when there is no refusal and nothing is pending; the tooltip then explains
        // the refusal or describes the action.
        open.active = refusal == null && pending.isEmpty();
        open.setTooltip(Tooltip.create(refusal != null
                ? refusal
                : Component.translatable("arcana.screen.world_gate.open.tooltip")));
    }

    private static Component lastStood(WorldGatePackets.Row row) {
        return Component.translatable("arcana.screen.world_gate.last_stood",
                String.valueOf(row.x()), String.valueOf(row.y()), String.valueOf(row.z()));
    }

    @Nullable
    private Component refusal(@Nullable WorldGatePackets.Row row) {
        // Checks run in order: no row, the row's own problem, cooldown, then not enough magicule;
        // the first match is returned.
        if (row == null) {
            return Component.translatable("arcana.screen.world_gate.refusal.no_worlds");
        }
        if (!row.problem().isEmpty()) {
            return row.problemText();
        }
        if (menu.cooldown() > 0) {
            // Divides by 20 rounding up, so 21 shows 2 and 20 shows 1.
            return Component.translatable("arcana.screen.world_gate.refusal.cooldown",
                    String.valueOf((menu.cooldown() + 19) / 20));
        }
        if (menu.magicule() < menu.cost()) {
            return Component.translatable("arcana.screen.world_gate.refusal.unpaid",
                    String.valueOf(menu.cost()), String.valueOf(menu.magicule()));
        }
        return null;
    }

    private void openGate() {
        // Guards against an empty selection and a second send while a reply is outstanding.
        if (selected.isEmpty() || !pending.isEmpty()) {
            return;
        }
        // pending is set before sending, and the rebuild that follows shows the reaching label and
        // disables the button.
        pending = selected;
        WorldGateClient.send(menu.session(), "open", selected);
        rebuild();
    }

    private ArcanaButton add(String id, Component label, int bx, int by, int bw, int bh,
                             BooleanSupplier on, Runnable action) {
        return addRenderableWidget(new ArcanaButton(id, label, bx, by, bw, bh, "", on, action));
    }

    private void rebuild() {
        // minecraft is still null before the screen's first init, so a menu received earlier is
        // only stored and gets laid out by that first init.
        if (minecraft != null) {
            clearWidgets();
            init();
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // Drawing order: dim fill, frame, the guarded body text, widgets, and finally the veil on
        // top.
        g.fill(0, 0, width, height, 0xA8090710);
        ArcanaDraw.bookFrame(g, x, y, w, h);
        GuardClient.draw(FEATURE, g.pose(), () -> body(g));
        super.render(g, mx, my, partial);
        // Opening progress runs from 0 to 1 over 240 ms.
        double opening = Math.clamp((System.nanoTime() - opened) / 240_000_000.0, 0.0, 1.0);
        if (opening < 1.0) {
            // Quadratic fade of the veil's alpha: at progress 0.5 it is 210 * 0.25 = 52, which is
            // shifted into the alpha byte of the colour.
            int veil = (int) (210.0 * Math.pow(1.0 - opening, 2.0));
            g.fill(x + 3, y + 40, x + w - 3, y + h - 3, (veil << 24) | 0x12101c);
        }
    }

    private void body(GuiGraphics g) {
        g.drawCenteredString(font, Component.translatable("arcana.screen.world_gate.heading"),
                x + w / 2, y + 18, 0xFFDBC18A);
        g.drawCenteredString(font, Component.translatable("arcana.screen.world_gate.subtitle"),
                x + w / 2, y + 32, 0xFF99929F);
        g.fill(listX, y + 46, x + w - 16, y + 47, 0xFF38303F);

        WorldGatePackets.Row row = row(selected);
        if (row == null) {
            ArcanaDraw.wrap(g, Component.translatable("arcana.screen.world_gate.empty"),
                    listX, listY + 4, w - 32, 0xFF99929F, 3);
        } else {
            // Forces full alpha onto the dimension's colour for the 3 pixel strip.
            int rgb = 0xFF000000 | WorldGate.color(row.dimension());
            g.fill(detailX, listY, detailX + 3, listY + 28, rgb);
            ArcanaDraw.text(g, ArcanaDraw.fit(WorldGateClient.nameText(row.dimension()), detailW - 10),
                    detailX + 9, listY + 2, 0xFFE4DDD3);
            ArcanaDraw.small(g, ArcanaDraw.fit(WorldGateClient.source(row.dimension()), detailW - 10),
                    detailX + 9, listY + 16, 0xFFB29AE8);

            int line = listY + 38;
            ArcanaDraw.small(g, ArcanaDraw.fit(lastStood(row), detailW), detailX, line, 0xFF99929F);
            ArcanaDraw.small(g,
                    ArcanaDraw.fit(Component.translatable("arcana.screen.world_gate.cost",
                            String.valueOf(menu.cost()), String.valueOf(menu.magicule())), detailW),
                    detailX, line + 13, menu.magicule() >= menu.cost() ? 0xFFDBC18A : 0xFFD58996);
            if (menu.cooldown() > 0) {
                ArcanaDraw.small(g,
                        Component.translatable("arcana.screen.world_gate.cooldown",
                                String.valueOf((menu.cooldown() + 19) / 20)),
                        detailX, line + 26, 0xFFD58996);
            }
            // The note starts below the cost line, or below the cooldown line when that line is
            // drawn.
            int text = line + (menu.cooldown() > 0 ? 42 : 30);
            int floor = y + h - 58;
            // A row's problem replaces the tier note, and tier 2 or higher counts as maximum.
            Component note = !row.problem().isEmpty()
                    ? row.problemText()
                    : Component.translatable(menu.tier() >= 2
                            ? "arcana.screen.world_gate.note.maximum"
                            : menu.tier() >= 1
                                    ? "arcana.screen.world_gate.note.master"
                                    : "arcana.screen.world_gate.note.basic");
            // The note is drawn only if at least one 11 pixel line fits above floor, and the lines
            // are capped to the space left.
            if (text + 11 < floor) {
                ArcanaDraw.wrap(g, note, detailX, text, detailW,
                        row.problem().isEmpty() ? 0xFF99929F : 0xFFD58996,
                        Math.max(1, (floor - text) / 11));
            }
        }

        // A pending request's text takes precedence over the server status, and a blank status
        // draws nothing.
        Component status = !pending.isEmpty()
                ? Component.translatable("arcana.world_gate.reaching", WorldGateClient.nameText(pending))
                : menu.status().isBlank() ? null : menu.statusText();
        if (status != null) {
            ArcanaDraw.small(g, ArcanaDraw.fit(status, w - 40), listX, y + h - 22, 0xFFDBC18A);
        }
    }
}
