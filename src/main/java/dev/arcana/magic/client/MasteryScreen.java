/*
 * Non-pausing screen for using a mastery book: the player picks one known spell whose mastery xp
 * is still below 10,000, and Apply sends a MASTERY_BOOK action carrying that spell and the book's
 * grade. The list is filtered by a search box and split into pages sized to fit the panel height.
 * Selecting, paging and searching all rebuild every widget through init(), which re-derives the
 * list, the selection and the page. Search edits are only flagged by the box's responder and
 * rebuilt on the next tick. render draws the details panel: current xp, the gain this grade would
 * give, and the cap set by the player's rank.
 */
package dev.arcana.magic.client;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.text.ArcanaText;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class MasteryScreen extends Screen {
    private final int grade;
    private final MagicClient data = MagicClient.INSTANCE;
    private String selected = "";
    private String search = "";
    private EditBox searchBox;
    private boolean searchChanged;

    public MasteryScreen(int grade) {
        super(Component.translatable("arcana.screen.mastery.title"));
        // Clamped to 0..2 because grade indexes ProgressionContent.MASTERY in render and is sent
        // to the server as-is.
        this.grade = Math.clamp(grade, 0, 2);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        // The responder only raises this flag, so one rebuild happens per tick, however many edits
        // came in.
        if (!searchChanged) {
            return;
        }
        // rebuildWidgets replaces searchBox with a new instance, so focus and cursor are captured
        // first and restored on the new box afterwards.
        var focused = searchBox.isFocused();
        var cursor = searchBox.getCursorPosition();
        searchChanged = false;
        rebuildWidgets();
        if (!focused) {
            return;
        }
        setFocused(searchBox);
        searchBox.setCursorPosition(cursor);
        // Setting the highlight to the cursor leaves no text selected after the rebuild.
        searchBox.setHighlightPos(cursor);
    }

    /**
     * Keeps spells in the player's "spells" list whose mastery xp is under 10,000 (not yet fully
     * mastered), then applies the search text.
     */
    private List<MagicCatalog.Spell> spells() {
        return data.catalog().spells().stream()
                .filter(spell -> data.has("spells", spell.id()) && data.mastery(spell.id(), "xp") < 10_000D)
                .filter(spell -> dev.arcana.magic.progression.SpellTypes.matches(spell, search)).toList();
    }

    private int page;
    private int x, y, w, h;

    @Override
    protected void init() {
        w = Math.min(430, width - 24);
        h = Math.min(280, height - 24);
        x = (width - w) / 2;
        y = (height - h) / 2;
        var all = spells();
        // If the old selection was filtered out, the first visible spell is selected, or nothing
        // when the list is empty.
        if (all.stream().noneMatch(spell -> spell.id().equals(selected))) selected = all.isEmpty() ? "" : all.getFirst().id();
        // Rows fit into the height left after the header and footer: with h = 280, (280 - 116) /
        // 26 = 6 rows, and never fewer than 1.
        int rows = Math.max(1, (h - 116) / 26);
        // Ceiling division: 13 spells at 6 rows gives (13 + 5) / 6 = 3 pages; an empty list still
        // counts as 1 page.
        int pages = Math.max(1, (all.size() + rows - 1) / rows);
        // Clamping keeps the page in range after a search or selection shrinks the list.
        page = Math.clamp(page, 0, pages - 1);
        searchBox = addRenderableWidget(new EditBox(font, x + 14, y + 47, 138, 20, Component.translatable("arcana.screen.mastery.search")));
        searchBox.setHint(Component.translatable("arcana.screen.mastery.search_hint"));
        searchBox.setMaxLength(64);
        searchBox.setValue(search);
        // Any edit resets to the first page, because the old page may not exist in the new result.
        searchBox.setResponder(value -> {
            search = value;
            page = 0;
            searchChanged = true;
        });
        int row = 0;
        // Only the current page's slice becomes buttons, each 26 pixels below the previous one.
        for (var spell : all.stream().skip((long) page * rows).limit(rows).toList()) {
            var suffix = spell.id().split(":")[1];
            addRenderableWidget(new ArcanaButton("mastery.spell." + suffix, spell.name(),
                    x + 14, y + 74 + row++ * 26, 138, 24, spell.icon(), () -> selected.equals(spell.id()),
                    () -> {
                        selected = spell.id();
                        rebuildWidgets();
                    }));
        }
        addRenderableWidget(new ArcanaButton("close", "X", x + w - 29, y + 12, 18, 18, "",
                () -> false, this::onClose));
        // The arrow buttons exist only when there is more than one page, and each is disabled at
        // its end of the range.
        if (pages > 1) {
            addRenderableWidget(new ArcanaButton("mastery.previous", "<", x + 14, y + h - 33, 24, 20,
                    "", () -> false, () -> {
                page--;
                rebuildWidgets();
            })).active = page > 0;
            addRenderableWidget(new ArcanaButton("mastery.next", ">", x + 128, y + h - 33, 24, 20,
                    "", () -> false, () -> {
                page++;
                rebuildWidgets();
            })).active = page < pages - 1;
        }
        // Apply is disabled while nothing is selected, so a blank id is never sent.
        addRenderableWidget(new ArcanaButton("mastery.apply", Component.translatable("arcana.screen.mastery.apply"),
                x + 166, y + h - 35, w - 182, 22, "", () -> false,
                () -> {
                    data.send(MagicPackets.Action.MASTERY_BOOK, selected, grade, "");
                    onClose();
                })).active = !selected.isBlank();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Dims the whole screen itself; renderBackground is overridden to draw nothing, so this
        // fill is the only backdrop.
        g.fill(0, 0, width, height, 0xA8090710);
        ArcanaDraw.bookFrame(g, x, y, w, h);
        ArcanaDraw.text(g, Component.translatable("arcana.screen.mastery.heading"), x + 16, y + 18, 0xFFDBC18A);
        var spell = data.spell(selected);
        int dx = x + 166, dw = w - 182;
        if (spell == null) {
            ArcanaDraw.wrap(g, Component.translatable(search.isBlank() ? "arcana.screen.mastery.none" : "arcana.screen.mastery.no_match"),
                    dx, y + 55, dw, 0xFF99929F, 7);
        } else {
            // The study limit depends on both the player's current rank and the spell.
            var current = dev.arcana.magic.progression.RankProgression.rank((int) data.number("rankIndex"));
            int capacity = dev.arcana.magic.progression.RankProgression.studyLimit(current, spell);
            ArcanaDraw.text(g, ArcanaDraw.fit(spell.name(), dw), dx, y + 51, 0xFFE4DDD3);
            int old = (int) data.mastery(selected, "xp");
            // Gain is the grade's mastery amount capped by the room left under the study limit and
            // never negative: if MASTERY[grade] were 500, capacity 3000 and old 2800, gain would
            // be 200.
            int gain = Math.max(0, Math.min(dev.arcana.magic.progression.ProgressionContent.MASTERY[grade], capacity - old));
            // A capacity under 10,000 means the rank blocks full mastery, so the capped message
            // also shows the limit and the spell's rank.
            ArcanaDraw.wrap(g, capacity < 10_000
                            ? Component.translatable("arcana.screen.mastery.details_rank_capped", String.valueOf(old), String.valueOf(gain), String.valueOf(capacity), ArcanaText.rank(spell.rank()))
                            : Component.translatable("arcana.screen.mastery.details", String.valueOf(old), String.valueOf(gain)),
                    dx, y + 74, dw, 0xFF99929F, 11);
        }
        // Widgets are drawn last, on top of the frame and text.
        super.render(g, mouseX, mouseY, partial);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
    }
}
