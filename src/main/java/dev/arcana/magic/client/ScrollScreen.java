/*
 * Screen where the player picks a known spell and applies a Master (tier 1) or Maximum (tier 2)
 * scroll by sending an ASCEND action. init rebuilds every widget from the shared MagicClient
 * state: the filtered, paged candidate list, the selection and the apply button. Typing only sets
 * a flag and tick does the rebuild, while serverChanged rebuilds only when a fingerprint of the
 * relevant state differs from the one taken at the end of the last init. render draws the selected
 * spell's details, a short opening fade and any error notice.
 */
package dev.arcana.magic.client;

import com.google.gson.JsonObject;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.progression.SpellTypes;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/// Lets the player apply a Master or Maximum Scroll to one of their eligible spells.
public final class ScrollScreen extends Screen {
    /**
     * Shared client copy of the player's magic state, read live by every check here.
     */
    private final MagicClient data = MagicClient.INSTANCE;
    /// 1 for a Master Scroll, 2 for a Maximum Scroll.
    private final int tier;
    /**
     * Opening time in nanoseconds for the 240 ms fade-in in render.
     */
    private final long opened = System.nanoTime();
    /**
     * Panel bounds computed in init, plus the list page, which survives rebuilds.
     */
    private int x, y, w, h, page;
    /**
     * selected is a spell id or empty for none; fingerprint is the snapshot from the last init.
     */
    private String selected = "", fingerprint = "", search = "";
    private EditBox searchBox;
    private boolean searchChanged;

    public ScrollScreen(int tier) {
        super(Component.translatable(tier == 2
            ? "arcana.screen.scroll.title.maximum" : "arcana.screen.scroll.title.master"));
        this.tier = tier;
        ArcanaAudio.ui("menu_open");
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /// Field practice recorded for the selected spell.
    private int fieldPractice() {
        JsonObject field = data.state().getAsJsonObject("fieldPractice");
        // Stored under "master:" plus the spell id; a missing entry counts as 0.
        return field != null && field.has("master:" + selected) ? field.get("master:" + selected).getAsInt() : 0;
    }

    /// Known spells with an upgrade for this tier that sit exactly one tier below it, filtered by the search.
    private List<MagicCatalog.Spell> candidates() {
        // A spell qualifies when known, its ascension defines this tier's upgrade and its mastery
        // tier is tier - 1; a Maximum Scroll lists only spells at tier 1.
        return data.catalog().spells().stream()
            .filter(s -> data.has("spells", s.id()) && s.ascension() != null
                && (tier == 1 ? s.ascension().master() : s.ascension().maximum()) != null
                && data.mastery(s.id(), "tier") == tier - 1)
            .filter(s -> SpellTypes.matches(s, search))
            .toList();
    }

    private String fingerprint() {
        // Joins the string forms of the state entries this screen uses plus each candidate's
        // readiness, so a change in any of them gives a different string.
        return data.state().get("fieldPractice") + "/" + data.state().get("ascensions") + "/"
            + data.state().get("masterScrolls") + "/" + data.state().get("maximumScrolls") + "/"
            + data.list("spells") + "/" + candidates().stream().map(s -> data.mastery(s.id(), "progress") >= 1).toList();
    }

    public void serverChanged() {
        // Unchanged state skips the rebuild, leaving the search box and layout undisturbed.
        if (!fingerprint.equals(fingerprint())) {
            refreshSearch();
        }
    }

    @Override
    public void tick() {
        // Edits between ticks cause at most one rebuild per tick.
        if (searchChanged) {
            refreshSearch();
        }
    }

    private void refreshSearch() {
        // rebuildWidgets replaces the search box, so its focus and cursor are captured first and
        // restored on the new box.
        boolean focused = searchBox != null && searchBox.isFocused();
        int cursor = searchBox == null ? 0 : searchBox.getCursorPosition();
        searchChanged = false;
        rebuildWidgets();
        if (focused) {
            setFocused(searchBox);
            searchBox.setCursorPosition(cursor);
            // Putting the highlight at the cursor leaves no text selected.
            searchBox.setHighlightPos(cursor);
        }
    }

    @Override
    protected void init() {
        // The panel is at most 430 by 264, keeps 12 and 10 pixel margins on small windows, and is
        // centred.
        w = Math.min(430, width - 24);
        h = Math.min(264, height - 20);
        x = (width - w) / 2;
        y = (height - h) / 2;

        var list = candidates();
        // At full height (264 - 120) / 27 gives 5 rows, so 12 candidates make 3 pages.
        int rows = Math.max(1, (h - 120) / 27);
        int pages = Math.max(1, (list.size() + rows - 1) / rows);
        // Clamped because filtering or a state change can shrink the list below the stored page.
        page = Math.clamp(page, 0, pages - 1);
        /// Keep the selection on a listed spell.
        if (list.stream().noneMatch(s -> s.id().equals(selected))) {
            selected = list.isEmpty() ? "" : list.getFirst().id();
        }

        addRenderableWidget(new ArcanaButton("close", "X", x + w - 28, y + 11, 18, 18, "",
            () -> false, this::onClose));
        searchBox = addRenderableWidget(new EditBox(font, x + 14, y + 47, 128, 20,
            Component.translatable("arcana.screen.scroll.search")));
        searchBox.setHint(Component.translatable("arcana.screen.scroll.search_hint"));
        searchBox.setMaxLength(64);
        searchBox.setValue(search);
        // Each edit returns to the first page; the rebuild is left to tick.
        searchBox.setResponder(value -> {
            search = value;
            page = 0;
            searchChanged = true;
        });
        int row = 0;
        for (var spell : list.stream().skip((long) page * rows).limit(rows).toList()) {
            // The widget name uses the id after its first colon, or the whole id when it has none.
            addRenderableWidget(new ArcanaButton(
                "ascend.spell." + spell.id().substring(spell.id().indexOf(':') + 1), spell.name(),
                x + 14, y + 74 + row++ * 27, 128, 24, spell.icon(),
                () -> selected.equals(spell.id()), () -> {
                    // Rebuilding makes the highlight and apply button follow the new selection.
                    selected = spell.id();
                    rebuildWidgets();
                }));
        }
        if (pages > 1) {
            var previous = addRenderableWidget(new ArcanaButton("ascend.previous", "<", x + 14,
                y + h - 33, 24, 20, "", () -> false, () -> {
                    page--;
                    rebuildWidgets();
                }));
            // The arrows are disabled at the first and last page.
            previous.active = page > 0;
            var next = addRenderableWidget(new ArcanaButton("ascend.next", ">", x + 118, y + h - 33,
                24, 20, "", () -> false, () -> {
                    page++;
                    rebuildWidgets();
                }));
            next.active = page < pages - 1;
        }

        /// Apply is enabled only when the spell is ready and a matching scroll is available.
        var spell = data.spell(selected);
        if (spell != null) {
            // A Maximum Scroll needs 100 field practice; a Master Scroll needs mastery progress of
            // at least 1.
            boolean ready = tier == 2 ? fieldPractice() >= 100 : data.mastery(selected, "progress") >= 1;
            var apply = addRenderableWidget(new ArcanaButton("ascend.apply",
                Component.translatable("arcana.screen.scroll.apply"), x + 156, y + h - 35, w - 170, 22,
                "", () -> false, () -> data.send(MagicPackets.Action.ASCEND, selected, tier, "")));
            // Shown but disabled when not ready or when no scroll of this tier is held.
            apply.active = ready && data.number(tier == 1 ? "masterScrolls" : "maximumScrolls") > 0;
        }
        // Taken after building, so serverChanged compares against what is now displayed.
        fingerprint = fingerprint();
    }

    /**
     * Left empty so Screen.render does not draw the default background; render fills its own
     * backdrop.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xA8090710);
        ArcanaDraw.bookFrame(g, x, y, w, h);
        int color = tier == 1 ? 0xFFFFCD62 : 0xFFBD7EFF;
        ArcanaDraw.text(g, title, x + 16, y + 18, color);
        /// Divider under the title.
        g.fill(x + 14, y + 37, x + w - 14, y + 38, 0xFF38303F);
        var spell = data.spell(selected);
        if (spell == null) {
            // With no selection the message tells an empty search result apart from having no
            // eligible spells.
            ArcanaDraw.wrap(g, Component.translatable(!search.isBlank() ? "arcana.screen.scroll.no_match"
                : tier == 1 ? "arcana.screen.scroll.none.master" : "arcana.screen.scroll.none.maximum"), x + 156,
                y + 58, w - 170, 0xFF99929F, 4);
        } else {
            int dx = x + 156, dw = w - 170;
            var upgrade = tier == 1 ? spell.ascension().master() : spell.ascension().maximum();
            ArcanaDraw.text(g, ArcanaDraw.fit(spell.name(), dw), dx, y + 49, 0xFFE4DDD3);
            ArcanaDraw.wrap(g, upgrade.description(), dx, y + 67, dw, 0xFF99929F, Math.max(2, (h - 150) / 11));
            // Costs are rounded up after scaling: a base of 30 with a multiplier of 1.25 shows 38.
            String mana = String.valueOf((int) Math.ceil(spell.manaCost() * upgrade.mana()));
            ArcanaDraw.small(g, spell.upkeepPerSecond() > 0
                ? Component.translatable("arcana.screen.scroll.cost_upkeep", mana,
                    String.valueOf((int) Math.ceil(spell.upkeepPerSecond() * upgrade.upkeep())))
                : Component.translatable("arcana.screen.scroll.cost", mana), dx, y + h - 82, color);

            double progress = data.mastery(selected, "progress");
            ArcanaDraw.bar(g, dx, y + h - 65, dw, 3, progress, progress >= 1 ? 0xFF55BAFF : 0xFFB29AE8);
            // Shows whichever requirement for this tier is still unmet, otherwise the consumes
            // message.
            ArcanaDraw.small(g, tier == 1 && progress < 1
                ? Component.translatable("arcana.screen.scroll.practice", String.valueOf((int) (progress * 100)))
                : tier == 2 && fieldPractice() < 100
                    ? Component.translatable("arcana.screen.scroll.field_practice", String.valueOf(fieldPractice()))
                    : Component.translatable("arcana.screen.scroll.consumes"), dx, y + h - 56, 0xFF99929F);
        }
        super.render(g, mouseX, mouseY, partialTick);
        /// Darken the page briefly while the screen opens, drawn over the widgets.
        double opening = Math.clamp((System.nanoTime() - opened) / 240_000_000.0, 0, 1);
        if (opening < 1) {
            g.fill(x + 3, y + 40, x + w - 3, y + h - 3,
                (int) (210 * Math.pow(1 - opening, 2)) << 24 | 0x12101C);
        }
        // A current error notice appears as a tooltip below the cursor, kept at least 20 pixels
        // above the bottom edge.
        if (data.noticeUntil > data.tick && data.noticeKind.equals("ERROR")) {
            g.renderTooltip(font, Component.literal(data.notice), mouseX,
                Math.min(height - 20, mouseY + 14));
        }
    }

    @Override
    public void onClose() {
        ArcanaAudio.ui("menu_close");
        super.onClose();
    }
}
