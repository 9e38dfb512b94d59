/*
 * Builds the rebirth card screen, which has three modes: a shelf of unique cards, and recall and
 * anchor pages that list the rebirth vault's ledger. Every layout change goes through rebuild,
 * which clears the widgets and reruns init; init measures the panel and adds the buttons for the
 * current mode. render compares the vault version and a state fingerprint with the values recorded
 * at the last build, and rebuilds when either differs. The body text is drawn through GuardClient
 * before the widgets. Button actions send packets or call RebirthUi, then ask RebirthVault for
 * fresh data; the screen redraws once that data arrives.
 */
package dev.arcana.magic.rebirth.client;

import com.google.gson.JsonObject;

import dev.arcana.magic.client.ArcanaAudio;
import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.progression.SpellTypes;
import dev.arcana.magic.rebirth.RebirthUi;
import dev.arcana.magic.rebirth.RebirthUnique;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.GuardClient;

import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The rebirth card screen: the shelf of unique cards, plus the recall and anchor pages over the
 * rebirth vault's ledger.
 */
public final class UniqueScreen extends Screen {

    /** Feature name the guarded body draw reports under. */
    public static final String FEATURE = "Rebirth (unique)";

    /** Accent colour for transcended and anchored states. */
    private static final int BRIGHT = 0xFFF6E7B8;

    /**
     * Screen restored by onClose; when it is null the first button reads "close" instead of
     * "back".
     */
    private final Screen parent;

    /** What the screen is showing. */
    private enum Mode { CARDS, RECALL, ANCHOR }

    /**
     * Shared client-side magic state, read again on every build and every frame.
     */
    private final MagicClient data = MagicClient.INSTANCE;
    /**
     * Kept across rebuilds because init reads it; only open() changes it.
     */
    private Mode mode = Mode.CARDS;
    /** Card shown on the card page, by id; "" while the shelf is empty. */
    private String selected = "";
    /** Highlighted ledger entry (recall preview / anchor target), by id; "" while nothing matches. */
    private String picked = "";
    /** Current ledger search text. */
    private String search = "";
    /**
     * Exists only on the ledger pages; init nulls it first so the card page never keeps an old
     * box.
     */
    private EditBox searchBox;
    /** Set by the search box; tick() rebuilds the page. */
    private boolean searchChanged;

    /**
     * Panel and column geometry, recomputed by every init and shared by widget placement and the
     * draw methods.
     */
    private int x;
    private int y;
    private int w;
    private int h;
    private int bodyX;
    private int bodyY;
    private int bodyW;
    private int listW;
    private int detailX;
    private int detailW;
    /** Rows per page, shared by the shelf and the ledger list. */
    private int listRows;
    /** Page of the ledger list. */
    private int page;
    /** Page of the card shelf. */
    private int cardPage;

    /**
     * Snapshot of the fingerprint from the last build; render rebuilds when the live fingerprint
     * no longer matches it.
     */
    private String fingerprint = "";
    /**
     * Vault version seen at the last build, or -1 until the first init stores one.
     */
    private int vault = -1;
    /** When the screen was opened; drives the fade-in overlay in render. */
    private final long opened = System.nanoTime();

    /**
     * Asks for the vault straight away, so the ledger may already be loaded when the recall or
     * anchor page is opened.
     */
    public UniqueScreen(Screen parent) {
        super(Component.translatable("arcana.screen.unique.title"));
        this.parent = parent;
        ArcanaAudio.ui("menu_open");
        RebirthVault.request();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the screen.
        return false;
    }

    @Override
    public void onClose() {
        ArcanaAudio.ui("menu_close");
        Minecraft.getInstance().setScreen(parent);
    }

    /** No vanilla background; render draws its own dimming. */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    @Override
    protected void init() {
        // Clears the old reference before the widgets are rebuilt; ledgerWidgets creates a new box
        // when the mode needs one.
        searchBox = null;
        // The panel is at most 524 by 324 and keeps a 12-pixel margin on smaller windows, e.g. a
        // window 400 wide gives w = 376 and x = 12.
        w = Math.min(524, width - 24);
        h = Math.min(324, height - 24);
        x = (width - w) / 2;
        y = (height - h) / 2;
        bodyX = x + 16;
        bodyY = y + 58;
        bodyW = w - 32;
        // The list takes a third of the body, held between 112 and 158 pixels, e.g. bodyW 492
        // gives 164, which is clamped to 158.
        listW = Math.max(112, Math.min(158, bodyW / 3));
        detailX = bodyX + listW + 12;
        detailW = bodyW - listW - 12;
        // Rows at a 26-pixel pitch that fit above y+h-84; the ledger pages lose one row to the
        // search box. With h = 324 this gives 182/26 = 7 rows on the card page and 156/26 = 6 on
        // the ledger pages.
        listRows = Math.max(1, (y + h - 84 - bodyY - (mode == Mode.CARDS ? 0 : 26)) / 26);

        List<String> shown = UniqueCards.shown(data);
        // Falls back to the first card when the selected id is no longer on the shelf, or to ""
        // when the shelf is empty.
        if (shown.stream().noneMatch(id -> id.equals(selected))) selected = shown.isEmpty() ? "" : shown.getFirst();

        add("unique.back",
                Component.translatable(parent == null ? "arcana.screen.unique.close" : "arcana.screen.unique.back"),
                x + 13, y + 12, 92, 20, "", () -> false, this::onClose);
        add("close", "X", x + w - 30, y + 12, 18, 18, "", () -> false, this::onClose);

        switch (mode) {
            case CARDS -> cardWidgets(shown);
            case RECALL, ANCHOR -> ledgerWidgets();
        }

        if (RebirthUi.ready(data)) {
            // Shown only when RebirthUi reports the player ready; from tier 2 the label reads
            // "transcend".
            add("unique.rebirth",
                    Component.translatable(RebirthUi.tier(data) >= 2
                            ? "arcana.screen.unique.transcend" : "arcana.screen.unique.rebirth"),
                    x + w - 92, y + h - 28, 76, 20, "", () -> false, () -> RebirthUi.openRebirth(this));
        }
        // Recorded after the widgets are built, so it includes any fallback init just made to
        // selected or picked.
        fingerprint = fingerprint();
        vault = RebirthVault.version();
    }

    private ArcanaButton add(String id, String label, int bx, int by, int bw, int bh, String glyph, BooleanSupplier on,
            Runnable action) {
        return add(id, Component.literal(label), bx, by, bw, bh, glyph, on, action);
    }

    private ArcanaButton add(String id, Component label, int bx, int by, int bw, int bh, String glyph,
            BooleanSupplier on, Runnable action) {
        return addRenderableWidget(new ArcanaButton(id, label, bx, by, bw, bh, glyph, on, action));
    }

    // ---------- the card page ----------

    private void cardWidgets(List<String> shown) {
        // Page the shelf by the rows that fit
        int pages = Math.max(1, (shown.size() + listRows - 1) / listRows);
        // Ceiling division gives the page count, e.g. 9 cards at 7 rows make 2 pages; the clamp
        // catches a shelf that shrank since the last build.
        cardPage = Math.clamp(cardPage, 0, pages - 1);
        if (pages > 1) {
            // The arrows are disabled at either end, and each one changes the page and rebuilds.
            add("unique.previous", "<", bodyX, y + h - 50, 24, 20, "",
                    () -> false, () -> { cardPage--; rebuild(); }).active = cardPage > 0;
            add("unique.next", ">", bodyX + listW - 24, y + h - 50, 24, 20, "",
                    () -> false, () -> { cardPage++; rebuild(); }).active = cardPage < pages - 1;
        }
        // From here on, shown holds only the current page, so the row index i is relative to that
        // page.
        shown = shown.stream().skip((long) cardPage * listRows).limit(listRows).toList();

        // The shelf — held cards show their names; the rest show as sealed.
        for (int i = 0; i < shown.size(); i++) {
            String id = shown.get(i);
            UniqueCards.Card card = UniqueCards.of(id, data);
            boolean held = RebirthUi.holds(data, id);
            Component cardName = UniqueCards.nameText(id, data);
            // The widget id uses the card id with its namespace removed.
            ArcanaButton row = add("unique." + shortId(id),
                    held ? cardName : Component.translatable("arcana.screen.unique.sealed"),
                    bodyX, bodyY + i * 26, listW, 24, card.icon(),
                    () -> selected.equals(id), () -> { selected = id; rebuild(); });
            // Held cards name the card; a sealed tier-2 card shows the transcend requirement, with
            // 100000 passed for both values; other sealed cards get the plain locked tip.
            row.setTooltip(Tooltip.create(held
                    ? Component.translatable("arcana.screen.unique.card.tip", cardName)
                    : card.tier() == 2
                            ? Component.translatable("arcana.screen.unique.card.locked_transcend_tip",
                                    cardName, RebirthUi.count(100000.0), RebirthUi.count(100000.0))
                            : Component.translatable("arcana.screen.unique.card.locked_tip", cardName)));
        }

        boolean memory = RebirthUi.holds(data, "arcana:soul_memory");
        boolean sovereign = RebirthUi.holds(data, "arcana:sovereign_soul");
        // The recall and anchor buttons appear only for their cards; when both do, they split the
        // detail width, e.g. detailW 322 gives (322-6)/2 = 158 each, with the second at left +
        // 164.
        int buttons = (memory ? 1 : 0) + (sovereign ? 1 : 0);
        if (buttons > 0) {
            int width = buttons == 1 ? detailW : (detailW - 6) / 2;
            int left = detailX;
            if (memory) {
                ArcanaButton recall = add("unique.recall", Component.translatable("arcana.screen.unique.recall"),
                        left, y + h - 50, width, 22, "", () -> false, () -> open(Mode.RECALL));
                recall.setTooltip(Tooltip.create(ArcanaText.plural("arcana.screen.unique.recall.tip",
                        (int) RebirthUi.number(RebirthUi.state(data), "recalls"))));
                left += width + 6;
            }
            if (sovereign) {
                ArcanaButton anchor = add("unique.anchor", Component.translatable("arcana.screen.unique.anchor"),
                        left, y + h - 50, width, 22, "", () -> false, () -> open(Mode.ANCHOR));
                anchor.setTooltip(Tooltip.create(Component.translatable("arcana.screen.unique.anchor.tip",
                        RebirthVault.anchors().size(), RebirthVault.anchorSlots())));
            }
        }
        // Slot buttons appear only for a unique spell the player already has in "spells".
        if (RebirthUnique.isUniqueSpell(selected) && data.has("spells", selected)) slotWidgets(selected);
    }

    /** Assign the selected unique spell to one of the six slots; shift-click clears the slot instead. */
    private void slotWidgets(String spell) {
        // Six buttons with five 5-pixel gaps share the width less 25, e.g. detailW 322 gives 297/6
        // = 49 each.
        int sw = (detailW - 25) / 6;
        List<String> slots = data.list("slots");
        for (int slot = 0; slot < 6; slot++) {
            final int index = slot;
            // The slot list can be shorter than six; a missing slot is read as "". The button
            // shows "-" whenever the spell lookup returns null.
            String id = index < slots.size() ? slots.get(index) : "";
            MagicCatalog.Spell assigned = data.spell(id);
            // The second supplier is true when this slot already holds the selected spell.
            ArcanaButton equip = add("equip." + index, assigned == null ? "-" : Integer.toString(slot + 1),
                    detailX + slot * (sw + 5), y + h - 76, sw, 22,
                    assigned == null ? "" : assigned.icon(), () -> id.equals(spell),
                    () -> {
                        // No rebuild happens here; "slots" is part of the fingerprint, so render
                        // rebuilds once the client state changes.
                        if (hasShiftDown()) data.send(MagicPackets.Action.CLEAR_SLOT, "", index, "");
                        else data.send(MagicPackets.Action.ASSIGN, spell, index, "");
                    });
            equip.setTooltip(Tooltip.create(Component.translatable("arcana.screen.unique.equip.tip",
                    UniqueCards.nameText(spell, data))));
        }
    }

    // ---------- the ledger pages ----------

    private void ledgerWidgets() {
        // A new box is made on every build; restoring the stored text keeps the query when the
        // widgets are rebuilt.
        searchBox = addRenderableWidget(new EditBox(font, bodyX, bodyY, listW, 20, Component.translatable("arcana.screen.unique.search")));
        searchBox.setHint(Component.translatable("arcana.screen.unique.search_hint"));
        searchBox.setMaxLength(64);
        searchBox.setValue(search);
        // A new query starts at the first page; the rebuild waits for tick().
        searchBox.setResponder(value -> { search = value; page = 0; searchChanged = true; });

        List<RebirthVault.Entry> entries = filteredLedger();
        int pages = Math.max(1, (entries.size() + listRows - 1) / listRows);
        page = Math.clamp(page, 0, pages - 1);
        // The fallback is the first entry of the whole filtered list, not of the current page, so
        // the picked entry can sit on another page.
        if (entries.stream().noneMatch(e -> e.id().equals(picked))) picked = entries.isEmpty() ? "" : entries.getFirst().id();
        List<RebirthVault.Entry> shown = entries.stream().skip((long) page * listRows).limit(listRows).toList();

        for (int i = 0; i < shown.size(); i++) {
            RebirthVault.Entry entry = shown.get(i);
            Component name = spellName(entry);
            // Rows start 26 pixels down to leave room for the search box.
            ArcanaButton row = add("ledger." + shortId(entry.id()), name, bodyX, bodyY + 26 + i * 26, listW, 24,
                    entry.icon(), () -> picked.equals(entry.id()),
                    () -> { picked = entry.id(); rebuild(); });
            // The tooltip shows the name, the rank, a practice line chosen by tier (2 maximum, 1
            // master, 0 practice with the level), and "known" or the insight cost.
            row.setTooltip(Tooltip.create(Component.translatable("arcana.screen.unique.ledger.tip", name,
                    rankText(entry.rank()),
                    Component.translatable(entry.tier() == 2
                                    ? "arcana.screen.unique.ledger.practice_maximum"
                                    : entry.tier() > 0
                                    ? "arcana.screen.unique.ledger.practice_master"
                                    : "arcana.screen.unique.ledger.practice", entry.level()),
                    entry.owned() ? Component.translatable("arcana.screen.unique.ledger.known")
                            : Component.translatable("arcana.screen.unique.ledger.cost", RebirthUi.count(entry.cost())))));
        }
        if (pages > 1) {
            add("ledger.previous", "<", bodyX, y + h - 50, 24, 20, "",
                    () -> false, () -> { page--; rebuild(); }).active = page > 0;
            add("ledger.next", ">", bodyX + listW - 24, y + h - 50, 24, 20, "",
                    () -> false, () -> { page++; rebuild(); }).active = page < pages - 1;
        }
        // Returns to the card page through open(), which also resets the ledger page.
        add("ledger.back", Component.translatable("arcana.screen.unique.ledger.back"), detailX, y + h - 50, 82, 20, "",
                () -> false, () -> open(Mode.CARDS));

        // This can be null; both action widgets handle a null entry.
        RebirthVault.Entry entry = RebirthVault.entry(picked);
        if (mode == Mode.RECALL) recallWidget(entry);
        else anchorWidget(entry);
    }

    private void recallWidget(RebirthVault.Entry entry) {
        int charges = (int) RebirthUi.number(RebirthUi.state(data), "recalls");
        int insight = (int) data.number("knowledge");
        // First reason the recall cannot go ahead, or null when it can.
        Component refusal = entry == null ? Component.translatable("arcana.screen.unique.ledger.empty_soul")
                : entry.owned() ? Component.translatable("arcana.screen.unique.recall.refusal.known", spellName(entry))
                : charges <= 0 ? Component.translatable("arcana.screen.unique.recall.refusal.no_charges")
                : insight < entry.cost() ? Component.translatable("arcana.screen.unique.recall.refusal.short",
                        RebirthUi.count(entry.cost()), RebirthUi.count(insight)) : null;
        ArcanaButton button = add("ledger.recall",
                entry == null ? Component.translatable("arcana.screen.unique.recall.button")
                        : Component.translatable("arcana.screen.unique.recall.button_cost", RebirthUi.count(entry.cost())),
                detailX + 88, y + h - 50, detailW - 88, 20, "",
                () -> false, () -> {
                    // After a recall the vault is requested again; its version change makes render
                    // rebuild the ledger.
                    if (entry != null) {
                        RebirthUi.recall(entry.id());
                        RebirthVault.request();
                    }
                });
        // The button is active only when nothing refuses, so the ready tooltip reads
        // entry.returns() only when the entry is non-null.
        button.active = refusal == null;
        button.setTooltip(Tooltip.create(refusal != null ? refusal
                : Component.translatable("arcana.screen.unique.recall.ready_tip", entry.returns(), charges)));
    }

    private void anchorWidget(RebirthVault.Entry entry) {
        List<String> anchors = RebirthVault.anchors();
        int slots = RebirthVault.anchorSlots();
        boolean anchored = entry != null && entry.anchored();
        // Anchored entries can always be released; new anchors need a free slot.
        Component refusal = entry == null ? Component.translatable("arcana.screen.unique.ledger.empty_soul")
                : anchored ? null
                : anchors.size() >= slots ? ArcanaText.plural("arcana.rebirth.anchor.refusal.full", slots)
                : null;
        ArcanaButton button = add("ledger.anchor",
                Component.translatable(anchored ? "arcana.screen.unique.ledger.release" : "arcana.screen.unique.anchor"),
                detailX + 88, y + h - 50, detailW - 88, 20, "",
                () -> anchored, () -> {
                    if (entry == null) return;
                    if (anchored) RebirthUi.unanchor(entry.id());
                    else RebirthUi.anchor(entry.id());
                    RebirthVault.request();
                });
        button.active = refusal == null;
        button.setTooltip(Tooltip.create(refusal != null ? refusal
                : Component.translatable(anchored ? "arcana.screen.unique.ledger.release_tip" : "arcana.screen.unique.ledger.anchor_tip")));
    }

    /**
     * Changing mode returns the ledger to page 0 but keeps the search text; the ledger pages
     * request fresh vault data.
     */
    private void open(Mode next) {
        mode = next;
        page = 0;
        if (next != Mode.CARDS) RebirthVault.request();
        rebuild();
    }

    /** The ledger filtered by the search: catalog spells match through SpellTypes; unknown ids match their name, id and rank. */
    private List<RebirthVault.Entry> filteredLedger() {
        // The query is trimmed and lower-cased; for an empty query, contains("") keeps every entry
        // that is not in the catalog.
        String query = search.strip().toLowerCase(Locale.ROOT);
        return RebirthVault.ledger().stream()
                .filter(entry -> {
                    MagicCatalog.Spell spell = data.spell(entry.id());
                    return spell != null
                            ? SpellTypes.matches(spell, query)
                            : (entry.name() + " " + entry.id() + " " + entry.rank()).toLowerCase(Locale.ROOT).contains(query);
                })
                .toList();
    }

    // ---------- frame ----------

    @Override
    public void tick() {
        // A search keystroke rebuilds the page.
        if (searchChanged) rebuild();
    }

    /** Rebuilds the widgets while keeping the search box's focus and caret. */
    private void rebuild() {
        // Nothing to rebuild before the screen has been attached to the client.
        if (minecraft == null) return;
        // Focus and caret are read before clearWidgets drops the old box, and then applied to the
        // new one; setting the highlight to the caret leaves no text selected.
        boolean focused = searchBox != null && searchBox.isFocused();
        int cursor = searchBox == null ? 0 : searchBox.getCursorPosition();
        searchChanged = false;
        clearWidgets();
        init();
        if (focused && searchBox != null) {
            setFocused(searchBox);
            searchBox.setCursorPosition(cursor);
            searchBox.setHighlightPos(cursor);
        }
    }

    private String fingerprint() {
        JsonObject state = RebirthUi.state(data);
        // Joins everything the widgets depend on; knowledge is truncated to an int, so fractional
        // changes do not trigger a rebuild. cardPage is left out because its buttons rebuild
        // directly.
        return mode + "/" + selected + "/" + picked + "/" + page
                + "/" + state + "/" + data.list("slots") + "/" + (int) data.number("knowledge");
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // A rebuild happens when the vault version changes or any fingerprinted value changes,
        // e.g. knowledge rising past a recall cost.
        if (vault != RebirthVault.version() || !fingerprint.equals(fingerprint())) rebuild();
        g.fill(0, 0, width, height, -1475803376);
        ArcanaDraw.bookFrame(g, x, y, w, h);
        // The body is drawn first, under FEATURE, and super.render then draws the widgets over it.
        GuardClient.draw(FEATURE, g.pose(), () -> body(g));
        super.render(g, mouseX, mouseY, partialTick);
        // Fade in from dark over the first quarter second after opening.
        double t = Math.clamp((System.nanoTime() - opened) / 2.4e8, 0, 1);
        // The alpha falls as 210·(1−t)², e.g. 52 at t = 0.5; it is shifted into the top byte over
        // a dark colour.
        if (t < 1) g.fill(x + 3, y + 40, x + w - 3, y + h - 3, ((int) (210 * Math.pow(1 - t, 2))) << 24 | 0x12101C);
    }

    private void body(GuiGraphics g) {
        JsonObject state = RebirthUi.state(data);
        int cycles = (int) RebirthUi.number(state, "count");
        int transcends = (int) RebirthUi.number(state, "transcends");
        // ORing in a full alpha byte makes the stored soul colour opaque.
        int soul = 0xFF000000 | (int) data.number("soulColor");

        g.drawCenteredString(font, Component.translatable("arcana.screen.unique.heading"), x + w / 2, y + 18,
                transcends > 0 ? BRIGHT : -2375286);
        header(g, RebirthUi.headerText(data), cycles, transcends, soul);
        g.fill(bodyX, y + 46, x + w - 16, y + 47, -13094849);

        switch (mode) {
            case CARDS -> cards(g);
            case RECALL, ANCHOR -> ledger(g);
        }

        Component rebirths = ArcanaText.plural("arcana.screen.unique.rebirths", cycles);
        Component recalls = ArcanaText.plural("arcana.screen.unique.recalls_left",
                (int) RebirthUi.number(state, "recalls"));
        Component strip = transcends > 0
                ? Component.translatable("arcana.screen.unique.strip_transcended",
                        RebirthUi.lifeText(cycles), rebirths,
                        ArcanaText.plural("arcana.screen.unique.transcendences", transcends), recalls)
                : Component.translatable("arcana.screen.unique.strip",
                        RebirthUi.lifeText(cycles), rebirths, recalls);
        // Width w-120 keeps the strip left of the rebirth button, which starts at x+w-92.
        ArcanaDraw.small(g, ArcanaDraw.fit(strip, w - 120), bodyX, y + h - 22, -6712673);
    }

    private void header(GuiGraphics g, Component line, int cycles, int transcends, int soul) {
        int stars = 5;
        int starSize = 8;
        // Total width of the seal, text and five stars, used to centre the whole row.
        int width = 22 + font.width(line) + 6 + stars * (starSize + 2);
        int left = x + (w - width) / 2;
        ArcanaDraw.seal(g, left + 9, y + 35, 9, soul, System.nanoTime() / 1e9 * 0.10);
        ArcanaDraw.small(g, line, left + 22, y + 31, transcends > 0 ? BRIGHT : -2375286);
        int starX = left + 22 + font.width(line) + 6;
        for (int i = 0; i < stars; i++) {
            // The first min(5, cycles) stars are lit, bright once the player has transcended; the
            // rest are drawn dim.
            star(g, starX + i * (starSize + 2) + starSize / 2, y + 35,
                    i < Math.min(stars, cycles) ? (transcends > 0 ? BRIGHT : -2375286) : -12963003);
        }
    }

    private static void star(GuiGraphics g, int cx, int cy, int color) {
        // Two crossing bars make a plus shape, 3 by 7 and 7 by 3, centred on cx, cy.
        g.fill(cx - 1, cy - 3, cx + 2, cy + 4, color);
        g.fill(cx - 3, cy - 1, cx + 4, cy + 2, color);
    }

    // ---------- the card page ----------

    private void cards(GuiGraphics g) {
        if (selected.isBlank()) {
            ArcanaDraw.wrap(g, Component.translatable("arcana.screen.unique.nothing"), detailX, bodyY + 4, detailW, -6712673, 2);
            return;
        }
        UniqueCards.Card card = UniqueCards.of(selected, data);
        boolean held = RebirthUi.holds(data, selected);

        ArcanaDraw.icon(g, card.icon(), detailX, bodyY, 32, -2375286);
        // A sealed card shows a placeholder instead of its name.
        ArcanaDraw.text(g, ArcanaDraw.fit(held ? UniqueCards.nameText(selected, data) : Component.literal("??????"), detailW - 40),
                detailX + 40, bodyY + 3, held ? -1778221 : -6712673);
        ArcanaDraw.small(g, ArcanaDraw.fit(Component.translatable(held ? "arcana.screen.unique.tagline" : "arcana.screen.unique.not_yours"), detailW - 40),
                detailX + 40, bodyY + 18, card.tier() == 2 ? BRIGHT : -5072152);

        int bottom = ArcanaDraw.wrap(g, UniqueCards.descriptionText(selected, data), detailX, bodyY + 40, detailW, -6712673, 3);

        // The text floor is higher when the mastery bar and slot buttons take the bottom of the
        // panel (104 instead of 66).
        int floor = y + h - (RebirthUnique.isUniqueSpell(selected) && data.has("spells", selected) ? 104 : 66);
        for (Component facet : UniqueCards.facetTexts(selected, data)) {
            // Facets stop at the floor; each wrap is limited to the lines that fit at 11 pixels
            // per line, e.g. 30 pixels left gives 2 lines.
            if (bottom + 4 >= floor) break;
            bottom = ArcanaDraw.wrap(g, facet, detailX, bottom + 4, detailW,
                    held ? -1778221 : -9738889, Math.max(1, (floor - bottom - 4) / 11));
        }
        // Provenance is drawn only for held cards, and only if space remains.
        if (held && bottom + 4 < floor) {
            ArcanaDraw.small(g, ArcanaDraw.fit(UniqueCards.provenanceText(selected, data), detailW),
                    detailX, bottom + 4, -9545149);
        }

        if (RebirthUnique.isUniqueSpell(selected) && data.has("spells", selected)) {
            // Drawn at y+h-100, above the slot buttons at y+h-76.
            mastery(g, selected, y + h - 100);
        }
        if (UniqueCards.sealed(data)) teaser(g);
    }

    private void mastery(GuiGraphics g, String spell, int top) {
        int tier = (int) data.mastery(spell, "tier");
        int color = data.masteryColor(spell);
        double progress = data.mastery(spell, "progress");
        // Master and maximum tiers fill the bar; below that the progress fraction is shown as a
        // percentage with one decimal.
        Component label = tier == 2 ? Component.translatable("arcana.screen.unique.mastery.maximum")
                : tier == 1 ? Component.translatable("arcana.screen.unique.mastery.master")
                : Component.translatable("arcana.screen.unique.mastery.practice", ArcanaText.dec(100 * progress, 1));
        ArcanaDraw.small(g, label, detailX, top, color);
        ArcanaDraw.bar(g, detailX, top + 12, detailW, 3, tier > 0 ? 1 : progress, color);
    }

    /** Panel under the shelf for a still-sealed card: names the requirement and shows progress toward it. */
    private void teaser(GuiGraphics g) {
        // The panel starts under the last shelf row of the first page.
        int top = bodyY + Math.min(listRows, UniqueCards.shown(data).size()) * 26 + 10;
        // The panel is at most 104 pixels tall, stays above y+h-56, and is skipped when under 40
        // pixels are free.
        int floor = Math.min(y + h - 56, top + 104);
        if (floor - top < 40) return;
        ArcanaDraw.frame(g, bodyX, top, listW, floor - top, -300674786, -13094849);
        ArcanaDraw.seal(g, bodyX + listW / 2, top + 20, 13, 1712656665, System.nanoTime() / 1e9 * 0.04);
        ArcanaDraw.small(g, ArcanaDraw.fit(Component.translatable("arcana.screen.unique.teaser.title"), listW - 12), bodyX + 6, top + 34, -6712673);
        int bottom = ArcanaDraw.wrap(g, Component.translatable("arcana.screen.unique.teaser.requires",
                RebirthUi.count(100000.0), RebirthUi.count(100000.0)), bodyX + 6, top + 46, listW - 12, -9545149,
                Math.max(1, (floor - top - 64) / 11));
        double insight = data.number("knowledge");
        double ep = data.number("ep");
        // The bar shows the weaker of the two resources against 100000, e.g. insight 50000 and ep
        // 20000 give 0.2.
        ArcanaDraw.bar(g, bodyX + 6, Math.min(bottom + 3, floor - 14), listW - 12, 3,
                Math.min(insight / 100000.0, ep / 100000.0), BRIGHT);
        ArcanaDraw.small(g, ArcanaDraw.fit(Component.translatable("arcana.screen.unique.teaser.progress",
                RebirthUi.count(ep), RebirthUi.count(insight)), listW - 12),
                bodyX + 6, Math.min(bottom + 9, floor - 10), -6712673);
    }

    // ---------- the ledger ----------

    private void ledger(GuiGraphics g) {
        List<RebirthVault.Entry> entries = filteredLedger();
        if (entries.isEmpty()) {
            // An active search gives "no match"; otherwise the message depends on whether the
            // vault has answered yet.
            ArcanaDraw.wrap(g, Component.translatable(!search.isBlank()
                            ? "arcana.screen.unique.ledger.no_match"
                            : RebirthVault.answered() ? "arcana.screen.unique.ledger.empty"
                            : "arcana.screen.unique.ledger.reading"),
                    detailX, bodyY + 4, detailW, -6712673, 4);
            return;
        }
        RebirthVault.Entry entry = RebirthVault.entry(picked);
        // With no entry there is no detail to draw.
        if (entry == null) return;

        ArcanaDraw.icon(g, entry.icon(), detailX, bodyY, 32, -2375286);
        ArcanaDraw.text(g, ArcanaDraw.fit(spellName(entry), detailW - 40), detailX + 40, bodyY + 3, -1778221);
        Component rank = rankText(entry.rank());
        ArcanaDraw.small(g, entry.anchored()
                        ? Component.translatable("arcana.screen.unique.ledger.rank_anchored", rank)
                        : entry.owned() ? Component.translatable("arcana.screen.unique.ledger.rank_known", rank) : rank,
                detailX + 40, bodyY + 18, entry.anchored() ? BRIGHT : -5072152);

        int top = bodyY + 44;
        ArcanaDraw.small(g, Component.translatable("arcana.screen.unique.ledger.remembered",
                entry.level(), 10), detailX, top, -1778221);
        // The bar fills by remembered level out of 10.
        ArcanaDraw.bar(g, detailX, top + 12, detailW, 3, entry.level() / 10.0, -5072152);
        if (entry.tier() > 0) {
            ArcanaDraw.small(g, Component.translatable(entry.tier() == 2
                            ? "arcana.screen.unique.ledger.ascended_maximum"
                            : "arcana.screen.unique.ledger.ascended_master"),
                    detailX, top + 20, -2375286);
        }

        if (mode == Mode.RECALL) {
            // The returns line changes wording when the vault reports the sovereign state.
            ArcanaDraw.small(g, Component.translatable(RebirthVault.sovereign()
                            ? "arcana.screen.unique.ledger.returns_ascension" : "arcana.screen.unique.ledger.returns",
                    entry.returns()), detailX, top + 36, -6712673);
            ArcanaDraw.small(g, Component.translatable("arcana.screen.unique.ledger.cost_hold",
                    RebirthUi.count(entry.cost()), RebirthUi.count(data.number("knowledge"))), detailX, top + 48, -2375286);
            ArcanaDraw.small(g, ArcanaText.plural("arcana.screen.unique.ledger.charges",
                            (int) RebirthUi.number(RebirthUi.state(data), "recalls")),
                    detailX, top + 60, -6712673);
        } else {
            ArcanaDraw.wrap(g, Component.translatable("arcana.screen.unique.ledger.anchor_explain"),
                    detailX, top + 36, detailW, -6712673, 2);
            ArcanaDraw.small(g, Component.translatable("arcana.screen.unique.ledger.anchored_count",
                    RebirthVault.anchors().size(), RebirthVault.anchorSlots()), detailX, top + 62, -2375286);
        }
    }

    // ---------- names ----------

    /** The entry's spell name from the catalog when the id is known, else the name carried by the entry. */
    private Component spellName(RebirthVault.Entry entry) {
        // A linear scan of the English catalog; when the id is unknown, the name stored in the
        // entry is used.
        for (MagicCatalog.Spell spell : data.englishCatalog().spells()) {
            if (spell.id().equals(entry.id())) return ArcanaText.spell(spell);
        }
        return Component.literal(entry.name());
    }

    /** The rank's translated label when the string matches a known rank, else the raw string. */
    private static Component rankText(String rank) {
        for (MagicCatalog.Rank value : MagicCatalog.Rank.values()) {
            if (value.label().equals(rank)) return ArcanaText.rank(value);
        }
        return Component.literal(rank);
    }

    /**
     * Removes everything up to the first colon; an id without a colon is returned whole, because
     * indexOf gives -1.
     */
    private static String shortId(String id) {
        return id.substring(id.indexOf(':') + 1);
    }
}
