/*
 * Shows a tome, or the built-in guide, as paged text with one action button whose meaning follows
 * synced client state. pages() wraps an optional requirements summary and the book's texts into
 * fixed-height folios. init() lays out the frame and buttons from that folio count, then
 * serverChanged() relabels the study button from MagicClient data; refresh() or serverChanged()
 * re-applies this when that data changes. The guide keeps its page in a static field across screen
 * instances. Clicks are sent to the server as packet actions.
 */
package dev.arcana.magic.client;

import dev.arcana.magic.combo.ComboRecipe;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.progression.AdventurersGuide;
import dev.arcana.magic.progression.ProgressionContent;
import dev.arcana.magic.progression.RankProgression;
import dev.arcana.magic.progression.SpellBooks;
import dev.arcana.magic.teach.client.TeachClient;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class TomeScreen extends Screen {
    private final String id;
    /**
     * Shared by every guide screen, so reopening the guide returns to the last page;
     * clearGuidePage() sends the next guide back to page 0.
     */
    private static int guidePage;

    private boolean guide() {
        return id.equals("arcana:adventurers_guide");
    }

    private MagicCatalog.Tome book() {
        return guide() ? AdventurersGuide.CONTENT : data.tome(id);
    }

    /**
     * A spell book is a duplicate when every spell it holds is already known and none is
     * apprenticed; this switches the study button from reading to salvaging for mastery.
     */
    private boolean duplicate(MagicCatalog.Tome tome) {
        return id.startsWith("arcana:spell_book/") && tome != null
                && tome.spells().stream().allMatch(spell -> data.has("spells", spell))
                && tome.spells().stream().noneMatch(TeachClient::apprenticed);
    }

    public static void clearGuidePage() {
        guidePage = 0;
    }

    private final MagicClient data = MagicClient.INSTANCE;
    private int x, y, w, h, page;
    private ArcanaButton study;

    public TomeScreen(String id) {
        super(Component.translatable("arcana.screen.tome_reader.title"));
        this.id = id;
        // The guide resumes at its remembered page; any other tome starts at page 0.
        if (guide()) page = guidePage;
        ArcanaAudio.ui("menu_open");
    }

    public void refresh() { rebuildWidgets(); }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        // The frame is at most 340 by 292 and keeps margins of 14 pixels at the sides and 10 at
        // top and bottom on small windows.
        w = Math.min(340, width - 28);
        h = Math.min(292, height - 20);
        x = (width - w) / 2;
        y = (height - h) / 2;
        MagicCatalog.Tome book = book();
        // With no tome for this id no widgets are added, and render draws only the frame.
        if (book == null) {
            return;
        }
        int count = pages(book).size();
        // pages() always returns at least one folio, so the upper bound never drops below the
        // lower one; the clamp pulls a remembered or stepped page back into range when the count
        // shrinks, for example on a smaller window.
        page = Math.clamp(page, 0, count - 1);
        // Paging only changes the local index and rebuilds, which re-runs init and so re-clamps
        // the page and re-evaluates the study button.
        addRenderableWidget(new ArcanaButton("page.previous", "<", x + 19, y + h - 32, 22, 20, "", () -> false, () -> {
            page--;
            rebuildWidgets();
        })).active = page > 0;
        addRenderableWidget(new ArcanaButton("page.next", ">", x + 46, y + h - 32, 22, 20, "", () -> false, () -> {
            page++;
            rebuildWidgets();
        })).active = page < count - 1;
        // The guide gets a grimoire link instead of a study button and saves its page before
        // switching screens, so study stays null for it; other tomes get the study button, which
        // re-checks duplicate() at click time to send either SALVAGE_BOOK or READ.
        if (guide()) addRenderableWidget(new ArcanaButton("guide.grimoire",
                Component.translatable("arcana.screen.tome_reader.grimoire"), x + w - 125, y + h - 32, 106, 20, "book", () -> false,
                () -> {
                    guidePage = page;
                    minecraft.setScreen(new ArcanaScreen("grimoire", ""));
                }));
        else study = addRenderableWidget(new ArcanaButton("book.study",
                Component.translatable("arcana.screen.tome_reader.study"), x + w - 125, y + h - 32, 106, 20, "book", () -> false,
                () -> data.send(duplicate(book()) ? MagicPackets.Action.SALVAGE_BOOK : MagicPackets.Action.READ, id)));
        // Runs last because it needs the study button created above.
        addRenderableWidget(new ArcanaButton("close", "X", x + w - 30, y + 12, 18, 18, "", () -> false, this::onClose));
        serverChanged();
    }

    /**
     * Sets only the study button's label, enabled state and tooltip; does nothing for the guide or
     * a missing tome.
     */
    public void serverChanged() {
        if (study == null) {
            return;
        }
        MagicCatalog.Tome book = book();
        if (book == null) {
            return;
        }
        boolean learned = data.has("books", id);
        boolean last = page == pages(book).size() - 1;
        boolean reading = data.text("reading").equals(id);
        // A null result means the requirements are met for the known books, defeated mobs and EP
        // passed in; ready is derived from that alone.
        Component requirement = MagicCatalog.studyRequirementText(data.catalog(), book, new HashSet<>(data.list("books")),
                new HashSet<>(data.list("defeatedMobs")), (int) data.number("ep"));
        boolean ready = requirement == null;
        boolean duplicate = duplicate(book);
        if (duplicate) {
            // Salvage looks only at the book's first spell: its mastery xp and the study limit for
            // the current rank give the gain a duplicate would add.
            MagicCatalog.Spell spell = data.spell(book.spells().getFirst());
            boolean combo = ComboRecipe.isCombo(spell.id());
            int xp = (int) data.mastery(spell.id(), "xp");
            int limit = RankProgression.studyLimit(RankProgression.rank((int) data.number("rankIndex")), spell);
            int gain = ProgressionContent.duplicateMastery(spell, xp, limit);
            // No gain while both the limit and xp are under 10000 reads as rank-capped; no gain
            // otherwise reads as mastery full. For example, gain 0 with limit 2500 and xp 2500 is
            // held, but gain 0 with limit 10000 is not.
            boolean held = gain <= 0 && limit < 10000 && xp < 10000;
            study.setMessage(combo ? Component.translatable("arcana.screen.tome_reader.study.understood")
                    : held ? Component.translatable("arcana.screen.tome_reader.study.rank_capped")
                    : gain <= 0
                    ? Component.translatable("arcana.screen.tome_reader.study.mastery_full")
                    : Component.translatable("arcana.screen.tome_reader.study.mastery_gain", gain));
            // Salvage needs a non-combo spell, a positive gain and the book in ownedBooks; the
            // hint follows the same order to explain a disabled button.
            study.active = !combo && gain > 0 && data.has("ownedBooks", id);
            Component hint = combo ? Component.translatable("arcana.screen.tome_reader.hint.combo")
                    : held ? Component.translatable("arcana.screen.tome_reader.hint.rank_capped",
                            Component.literal(spell.name()), String.valueOf(limit), ArcanaText.rank(spell.rank()))
                    : gain <= 0 ? Component.translatable("arcana.screen.tome_reader.hint.mastery_full")
                    : !data.has("ownedBooks", id) ? Component.translatable("arcana.screen.tome_reader.hint.keep_duplicate")
                    : Component.translatable("arcana.screen.tome_reader.hint.consume_duplicate", Component.literal(spell.name()), gain);
            study.setTooltip(Tooltip.create(hint));
            return;
        }
        // Label precedence: understood, then studying, then read on before the last folio, then
        // learn or requirements.
        study.setMessage(Component.translatable(learned ? "arcana.screen.tome_reader.study.understood"
                : reading ? "arcana.screen.tome_reader.study.studying"
                : !last ? "arcana.screen.tome_reader.study.read_on"
                : ready ? "arcana.screen.tome_reader.study.learn" : "arcana.screen.tome_reader.study.requirements"));
        // Learning also needs no study running for any book: reading must be blank, not just
        // different from this id.
        study.active = !learned && last && ready && data.has("ownedBooks", id) && data.text("reading").isBlank();
        // When requirements are unmet and EP is short, the requirement text is wrapped with
        // current and needed EP, such as 40 of 100; other shortfalls show the requirement text
        // alone.
        Component hint = learned ? Component.translatable("arcana.screen.tome_reader.hint.understood")
                : !data.has("ownedBooks", id) ? Component.translatable("arcana.screen.tome_reader.hint.keep")
                : !ready
                ? data.number("ep") < book.minimumEp()
                ? Component.translatable("arcana.screen.tome_reader.hint.requirement_ep", requirement,
                        (int) data.number("ep"), book.minimumEp()) : requirement
                : !last ? Component.translatable("arcana.screen.tome_reader.hint.read_to_end")
                : reading ? Component.translatable("arcana.screen.tome_reader.hint.keep_open")
                : book.spells().stream().anyMatch(TeachClient::apprenticed) ? Component.translatable("arcana.screen.tome_reader.hint.taught")
                : Component.translatable("arcana.screen.tome_reader.hint.ready");
        study.setTooltip(Tooltip.create(hint));
    }

    /**
     * Each folio holds (h - 106) / 12 lines, at least 3; with h 292 that is 15. Each text starts a
     * fresh folio, so a 20-line page splits into 15 and 5.
     */
    private List<List<FormattedCharSequence>> pages(MagicCatalog.Tome book) {
        int lines = Math.max(3, (h - 106) / 12);
        var result = new ArrayList<List<FormattedCharSequence>>();
        var contents = new ArrayList<Component>();
        List<String> defeats = MagicCatalog.requiredDefeats(data.catalog(), book);
        // The summary folio appears only when the book has required defeats, an EP minimum or
        // prerequisite books.
        if (!defeats.isEmpty() || book.minimumEp() > 0 || !book.requiresBooks().isEmpty()) {
            var requirements = Component.empty()
                    .append(Component.translatable("arcana.screen.tome_reader.requirements.heading")).append("\n\n");
            for (String mob : defeats) {
                // Each required mob is marked 1 or 0 by whether defeatedMobs holds it.
                requirements.append(Component.translatable("arcana.screen.tome_reader.requirements.defeat",
                        ArcanaText.mob(mob), data.has("defeatedMobs", mob) ? "1" : "0")).append("\n");
            }
            requirements.append("\n").append(Component.translatable("arcana.screen.tome_reader.requirements.victories")).append("\n\n");
            for (String prerequisite : book.requiresBooks()) {
                // A prerequisite with no tome in the catalog is shown by its raw id.
                MagicCatalog.Tome previous = data.tome(prerequisite);
                requirements.append(Component.translatable(data.has("books", prerequisite)
                        ? "arcana.screen.tome_reader.requirements.study_complete"
                        : "arcana.screen.tome_reader.requirements.study_required",
                        Component.literal(previous == null ? prerequisite : previous.name()))).append("\n");
            }
            if (book.minimumEp() > 0) {
                requirements.append(Component.translatable("arcana.screen.tome_reader.requirements.ep",
                        (int) data.number("ep"), book.minimumEp())).append("\n");
            }
            requirements.append("\n").append(ArcanaText.plural("arcana.screen.tome_reader.requirements.copies", book.copies()));
            contents.add(requirements);
        }
        contents.addAll(bookPages(book));
        for (Component content : contents) {
            // The wrap width leaves 22 pixels of margin on each side of the frame.
            List<FormattedCharSequence> wrapped = ArcanaDraw.lines(content, w - 44);
            for (int from = 0; from < wrapped.size(); from += lines) {
                result.add(wrapped.subList(from, Math.min(wrapped.size(), from + lines)));
            }
        }
        // An empty book still gets one blank folio, so callers can clamp against size - 1 and read
        // folio 0.
        if (result.isEmpty()) {
            result.add(List.of());
        }
        return result;
    }

    private List<Component> bookPages(MagicCatalog.Tome book) {
        if (guide()) {
            return AdventurersGuide.pageTexts();
        }
        // Authored page texts take precedence; the tome's raw page strings are the fallback when
        // this returns null.
        List<Component> written = SpellBooks.pageTexts(data.catalog(), id);
        return written != null ? written : book.pages().stream().<Component>map(Component::literal).toList();
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        g.fill(0, 0, width, height, 0xA8090710);
        ArcanaDraw.bookFrame(g, x, y, w, h);
        MagicCatalog.Tome book = book();
        if (book != null) {
            // Folios are rebuilt every frame so requirement marks and EP stay current; the clamp
            // covers a page count that changed since init.
            List<List<FormattedCharSequence>> folios = pages(book);
            page = Math.clamp(page, 0, folios.size() - 1);
            ArcanaDraw.text(g, ArcanaDraw.fit(guide() ? AdventurersGuide.titleText() : Component.literal(book.name()), w - 62),
                    x + 20, y + 17, 0xFFDBC18A);
            ArcanaDraw.text(g, Component.translatable("arcana.screen.tome_reader.folio", page + 1, folios.size()), x + 20, y + 32, 0xFFB29AE8);
            Component studied = guide() ? Component.translatable("arcana.screen.tome_reader.field_guide") : data.has("books", id)
                    ? Component.translatable("arcana.screen.tome_reader.understood")
                    : Component.translatable("arcana.screen.tome_reader.copies", data.studies(id), book.copies());
            // Right-aligned by subtracting 0.8 of the text's full-size width from the right
            // margin.
            ArcanaDraw.small(g, studied, x + w - 20 - (int) (font.width(studied) * 0.8), y + 33, 0xFF99929F);
            g.fill(x + 15, y + 51, x + w - 15, y + h - 44, 0xFFD5C59F);
            g.fill(x + 15, y + 51, x + 18, y + h - 44, 0xFFAA9570);
            // Lines step 12 pixels, the same height pages() divides by when sizing folios.
            int by = y + 60;
            for (FormattedCharSequence line : folios.get(page)) {
                g.drawString(font, line, x + 22, by, 0xFF393040, false);
                by += 12;
            }
            // The progress bar shows only while this tome is the one being read.
            if (data.text("reading").equals(id))
                ArcanaDraw.bar(g, x + 20, y + h - 40, w - 40, 3, data.number("readingProgress"), 0xFFB29AE8);
            // Only error notices appear here, and only until their end tick passes.
            if (data.noticeUntil > data.tick && data.noticeKind.equals("ERROR"))
                ArcanaDraw.text(g, ArcanaDraw.fit(data.notice, w - 38), x + 19, y + h - 56, 0xFF872E45);
        }
        super.render(g, mx, my, partial);
    }

    /**
     * Left empty because super.render, called after the book is drawn, would otherwise paint a
     * background over it; render does its own dimming.
     */
    @Override
    public void renderBackground(GuiGraphics g, int x, int y, float partial) {}

    @Override
    public void onClose() {
        if (guide()) {
            guidePage = page;
        }
        // STOP_READING is sent on every close, whether or not a study was started here.
        data.send(MagicPackets.Action.STOP_READING, ""); ArcanaAudio.ui("menu_close");
        super.onClose();
    }
}
