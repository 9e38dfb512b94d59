/*
 * Client screen that lists a server-supplied, paged roster of summonable players, lets the user
 * pick up to the roster's limit and sends summon requests back. A roster arrives through the
 * constructor or receive, and init builds the widgets from it and from the current selection. Row
 * clicks change the selection and rebuild the widgets. tick polls the server on a timer or after a
 * search pause, and render draws faces, names and costs over the widgets. Every request carries
 * the roster's session and the current search text.
 */
package dev.arcana.magic.playersummon.client;

import dev.arcana.magic.client.ArcanaAudio;
import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.playersummon.PlayerSummonPackets;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** The book-framed summoning roster, showing four players per page. */
public final class PlayerSummonScreen extends Screen {
    private PlayerSummonPackets.Roster roster;
    /**
     * Insertion order matters: when the limit shrinks, receive drops the earliest picks first.
     * Entries can belong to players on other pages.
     */
    private final LinkedHashMap<UUID, PlayerSummonPackets.Candidate> selected = new LinkedHashMap<>();
    private EditBox search;
    /**
     * Survives widget rebuilds because init writes it back into the new search box, and it is sent
     * with every request.
     */
    private String filter = "";
    private int x;
    private int y;
    private int w;
    private int h;
    private int tick;
    /**
     * Tick at which a debounced search is due, or -1 when none is pending.
     */
    private int searchDue = -1;
    /**
     * Time of the last page change, used by render to fade the list area in.
     */
    private long transition = System.nanoTime();

    public PlayerSummonScreen(final PlayerSummonPackets.Roster roster) {
        super(Component.translatable("arcana.screen.player_summon.title"));
        this.roster = roster;
        ArcanaAudio.ui("menu_open");
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(final GuiGraphics graphics, final int mouseX, final int mouseY,
            final float partialTick) {
    }

    @Override
    public void onClose() {
        send("close", roster.page(), List.of());
        ArcanaAudio.ui("menu_close");
        super.onClose();
    }

    /**
     * Builds every outgoing request from the current session and filter, so callers only choose
     * the action, page and ids.
     */
    private void send(final String action, final int page, final List<UUID> ids) {
        PacketDistributor.sendToServer(
                new PlayerSummonPackets.Request(action, roster.session(), page, filter, ids));
    }

    public UUID session() {
        return roster.session();
    }

    /**
     * Rosters for another session are ignored. Selected players on the new page get fresh data or
     * are dropped if no longer available; selected players on other pages are kept as they were.
     * Example: with A, B, C selected and the limit falling to 2, A is removed.
     */
    public void receive(final PlayerSummonPackets.Roster next) {
        if (!session().equals(next.session())) {
            return;
        }
        roster = next;
        for (final var value : next.players()) {
            if (selected.containsKey(value.id())) {
                if (!value.available()) {
                    selected.remove(value.id());
                } else {
                    selected.put(value.id(), value);
                }
            }
        }
        while (selected.size() > next.limit()) {
            selected.remove(selected.keySet().iterator().next());
        }
        // rebuildWidgets replaces the search box, so focus is captured first and restored after,
        // letting the user keep typing.
        final boolean typing = search != null && search.isFocused();
        rebuildWidgets();
        if (typing) {
            setFocused(search);
        }
    }

    private ArcanaButton button(final String id, final String name, final int bx, final int by,
            final int bw, final int bh, final Runnable action) {
        return button(id, Component.literal(name), bx, by, bw, bh, action);
    }

    private ArcanaButton button(final String id, final Component name, final int bx, final int by,
            final int bw, final int bh, final Runnable action) {
        return addRenderableWidget(
                new ArcanaButton("player_summon." + id, name, bx, by, bw, bh, "", () -> false, action));
    }

    @Override
    protected void init() {
        // Example: a 300-wide window gives w = 276 and x = 12; a large window caps it at 338.
        w = Math.min(338, width - 24);
        h = Math.min(268, height - 16);
        x = (width - w) / 2;
        y = (height - h) / 2;
        button("close", "X", x + w - 28, y + 10, 18, 18, this::onClose);
        search = new EditBox(font, x + 14, y + 35, w - 74, 18,
                Component.translatable("arcana.screen.player_summon.search"));
        search.setMaxLength(16);
        search.setHint(Component.translatable("arcana.screen.player_summon.search_hint"));
        search.setValue(filter);
        // Each keystroke pushes the search six ticks ahead, so only a pause in typing sends a
        // request.
        search.setResponder(text -> {
            filter = text;
            searchDue = tick + 6;
        });
        addRenderableWidget(search);
        button("refresh", "↻", x + w - 52, y + 35, 24, 18, () -> send("page", roster.page(), List.of()));
        final int top = y + 60;
        // Example: h = 268 gives 158 / 4 = 39, clamped to 32; h = 200 gives 22, raised to 23.
        // render repeats this formula, so the two must stay equal.
        final int rowHeight = Math.max(23, Math.min(32, (h - 110) / 4));
        for (int i = 0; i < roster.players().size(); i++) {
            final var value = roster.players().get(i);
            final int at = top + i * rowHeight;
            final var row = addRenderableWidget(new ArcanaButton("player_summon.player." + value.id(), "",
                    x + 14, at, w - 28, rowHeight - 3, "", () -> selected.containsKey(value.id()), () -> {
                        // Clicking a selected row deselects it. Otherwise, with a limit of 1 the
                        // click replaces the pick; above that it adds only while under the limit.
                        // The rebuild refreshes the cast label and its active state.
                        if (selected.remove(value.id()) == null) {
                            if (roster.limit() == 1) {
                                selected.clear();
                            }
                            if (selected.size() < roster.limit()) {
                                selected.put(value.id(), value);
                            }
                        }
                        rebuildWidgets();
                    }));
            row.active = value.available();
            final Component why = !value.available() ? value.unavailableReasonText()
                    : Component.translatable(value.anchored()
                    ? value.bypass() ? "arcana.screen.player_summon.bypass" : "arcana.screen.player_summon.anchored"
                    : "arcana.screen.player_summon.direct");
            row.setTooltip(Tooltip.create(Component.translatable("arcana.screen.player_summon.row_tip",
                    value.ep(), (value.ticks() + 19) / 20, value.blocks(), why)));
        }
        button("previous", "<", x + 14, y + h - 46, 20, 16, () -> {
            send("page", Math.max(0, roster.page() - 1), List.of());
            transition = System.nanoTime();
        }).active = roster.page() > 0;
        button("next", ">", x + w - 34, y + h - 46, 20, 16, () -> {
            send("page", roster.page() + 1, List.of());
            transition = System.nanoTime();
        }).active = (roster.page() + 1) * 4 < roster.total();
        button("cast", roster.limit() > 1 ? Component.translatable("arcana.screen.player_summon.cast_count",
                selected.size(), roster.limit()) : Component.translatable("arcana.screen.player_summon.cast"),
                x + w - 134, y + h - 25, 120, 18, () -> {
                    // Sends every selected id, including picks from other pages. It closes through
                    // setScreen(null) rather than onClose, so no close request or close sound
                    // follows a cast.
                    send("cast", roster.page(), List.copyOf(selected.keySet()));
                    minecraft.setScreen(null);
                }).active = !selected.isEmpty();
    }

    @Override
    public void tick() {
        tick++;
        // A due search always restarts at page 0. Otherwise the current page is refreshed every 40
        // ticks, but not while a search is pending.
        if (searchDue >= 0 && tick >= searchDue) {
            searchDue = -1;
            send("page", 0, List.of());
        } else if (tick % 40 == 0 && searchDue < 0) {
            send("page", roster.page(), List.of());
        }
    }

    private String fit(final String value, final int width) {
        // Keeps room for the ellipsis, so the shortened text plus the ellipsis still fits the
        // width.
        return font.width(value) <= width ? value
                : font.plainSubstrByWidth(value, Math.max(0, width - font.width("…"))) + "…";
    }

    @Override
    public void render(final GuiGraphics g, final int mouseX, final int mouseY, final float partialTick) {
        // The dimming is drawn here because renderBackground is left empty.
        g.fill(0, 0, width, height, 0x95090710);
        ArcanaDraw.bookFrame(g, x, y, w, h);
        ArcanaDraw.text(g, title, x + 14, y + 14, 0xFFDBC18A);
        // Widgets are drawn first so the row faces, names and marks below appear on top of the row
        // buttons.
        super.render(g, mouseX, mouseY, partialTick);
        final int rowHeight = Math.max(23, Math.min(32, (h - 110) / 4));
        for (int i = 0; i < roster.players().size(); i++) {
            final var value = roster.players().get(i);
            final int at = y + 60 + i * rowHeight;
            // Uses the skin from the connection's player info when the player is known, else the
            // default skin chosen from the UUID.
            final var info = minecraft.getConnection() == null ? null
                    : minecraft.getConnection().getPlayerInfo(value.id());
            PlayerFaceRenderer.draw(g,
                    info == null ? DefaultPlayerSkin.get(value.id()) : info.getSkin(), x + 19, at + 4,
                    Math.min(22, rowHeight - 10));
            ArcanaDraw.text(g, fit(value.name(), w - 154), x + 48, at + 5,
                    value.available() ? 0xFFE4DDD3 : 0xFF99929F);
            // Anchored players without bypass show a request label instead of a cost.
            final Component hint = value.anchored() && !value.bypass()
                    ? Component.translatable("arcana.screen.player_summon.request")
                    : Component.translatable("arcana.screen.player_summon.cost", value.cost());
            ArcanaDraw.small(g, hint, x + w - 108, at + 7,
                    selected.containsKey(value.id()) ? 0xFFB29AE8 : 0xFF99929F);
            if (selected.containsKey(value.id())) {
                ArcanaDraw.text(g, "✓", x + w - 31, at + 5, 0xFFDBC18A);
            }
        }
        if (roster.total() == 0) {
            ArcanaDraw.text(g, Component.translatable("arcana.screen.player_summon.empty"), x + 28, y + 88,
                    0xFF99929F);
        }
        // Page count rounds up: a total of 5 gives 8 / 4 = 2 pages; a total of 0 still shows 1.
        ArcanaDraw.small(g, (roster.page() + 1) + " / " + Math.max(1, (roster.total() + 3) / 4),
                x + w / 2 - 12, y + h - 41, 0xFF99929F);
        // The cost is summed over every selected player, not just those on this page.
        ArcanaDraw.small(g, selected.isEmpty() ? Component.translatable("arcana.screen.player_summon.choose")
                : Component.translatable("arcana.screen.player_summon.cost",
                selected.values().stream().mapToInt(PlayerSummonPackets.Candidate::cost).sum()),
                x + 14, y + h - 20, 0xFFB29AE8);
        // Fades over 200 ms: the overlay alpha goes from 100 to 0, so 50 at 100 ms.
        final double fade = Math.clamp((System.nanoTime() - transition) / 200_000_000.0, 0.0, 1.0);
        if (fade < 1.0) {
            g.fill(x + 3, y + 56, x + w - 3, y + h - 3, ((int) (100 * (1.0 - fade)) << 24) | 0x0012101C);
        }
    }

    public Map<String, Object> debug() {
        return Map.of("session", session().toString(), "page", roster.page(), "total", roster.total(),
                "limit", roster.limit(), "players", roster.players(), "selected", List.copyOf(selected.keySet()));
    }
}
