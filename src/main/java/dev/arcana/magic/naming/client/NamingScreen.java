/*
 * Client screen that shows a state synced through NamingClient in three tabs: nearby entries,
 * owned entries and incoming requests. init builds every widget from that state and the screen's
 * own fields, and each button sends a string action to NamingClient.request with the selected id,
 * the draft text and the current page. Selection, scroll offset, draft name and the two mode flags
 * live in fields, so they survive the clear-and-init rebuilds. changed() compares a string
 * fingerprint of the state and rebuilds only when it differs, while render reads the state fresh
 * every frame.
 */
package dev.arcana.magic.naming.client;

import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.naming.NamingPackets;
import dev.arcana.text.ArcanaText;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import static dev.arcana.magic.naming.NamingPackets.NONE;

public final class NamingScreen extends Screen {
    private final Screen parent;
    // tab: 0 = nearby, 1 = owned, 2 = requests
    private int x, y, w, h, bx, bw, top, rows, offset, tab;
    /**
     * Id of the selected row, or the token of the selected offer on the requests tab; NONE means
     * nothing is selected.
     */
    private UUID selected = NONE;
    /**
     * Keeps the name box text across rebuilds, because init creates a new EditBox each time.
     */
    private String draft = "";
    /**
     * State fingerprint taken at the end of the last init, compared in changed().
     */
    private String fingerprint = "";
    private EditBox name;
    /**
     * Arms a two-step release: the first click only relabels the button, the second sends the
     * request.
     */
    private boolean confirmRelease;
    /**
     * Swaps the owned tab's action buttons for a name box that sends a "mutual" request.
     */
    private boolean mobMutual;

    public NamingScreen(Screen parent) {
        super(Component.translatable("arcana.screen.naming.title"));
        this.parent = parent;
        var s = NamingClient.state();
        // Opens on requests if any offers are pending, else on owned if total is above zero, else
        // on nearby; for example no offers and total 3 gives tab 1.
        this.tab = s != null && !s.offers().isEmpty() ? 2 : s != null && s.total() > 0 ? 1 : 0;
    }

    /**
     * Keeps the game running while the screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Left empty so only the overlay filled in render is drawn behind the panel.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float partial) {}
    /**
     * Returns to the screen this one was opened from instead of closing to the game.
     */
    @Override public void onClose() { minecraft.setScreen(parent); }

    @Override public void tick() {
        // Asks for a refresh of the current page once every 20 player ticks; the reply reaches the
        // screen through changed().
        if (minecraft.player != null && minecraft.player.tickCount % 20 == 0) {
            NamingClient.request("refresh", NONE, "", page());
        }
    }

    /**
     * Falls back to page 0 before any state has arrived.
     */
    private int page() { var s = NamingClient.state(); return s == null ? 0 : s.page(); }

    private ArcanaButton button(String id, Component label, int px, int py, int width, Runnable action) {
        // Registering through addRenderableWidget makes the button drawn and clickable, and
        // clearWidgets removes it again on rebuild.
        return addRenderableWidget(new ArcanaButton("naming." + id, label, px, py, width, 20, "", () -> false, action));
    }

    private void rebuild() {
        // minecraft is null until the screen has been initialised, so an early call does nothing.
        if (minecraft != null) { clearWidgets(); init(); }
    }

    /**
     * Concatenates page, both lists, the offer tokens, owner and allowMutual; the notice is left
     * out because render reads it directly each frame.
     */
    private String fingerprint() {
        var s = NamingClient.state();
        return s == null ? "" :
                s.page() + "/" + s.owned() + "/" + s.nearby() + "/" +
                        s.offers().stream().map(o -> o.token().toString()).toList() + "/" +
                        s.owner() + "/" + s.allowMutual();
    }

    // Rebuilds the widgets only when the synced state actually changed, keeping the name box focus.
    public void changed() {
        if (!fingerprint.equals(fingerprint())) {
            // Focus must be read before the rebuild, because init replaces name with a new box.
            var focused = name != null && name.isFocused();
            rebuild();
            // name can be null after the rebuild when the current tab shows no name box.
            if (focused && name != null) setFocused(name);
        }
    }

    @Override protected void init() {
        // Cleared first so that a tab without a name box leaves no stale reference for changed().
        name = null;
        // The panel is capped at 494 by 332 and keeps a 10-pixel margin on smaller windows.
        w = Math.min(494, width - 20); h = Math.min(332, height - 20);
        x = (width - w) / 2; y = (height - h) / 2;
        bx = x + 12; bw = w - 24; top = y + 74;
        // Rows fill the height left after the fixed header and footer, which take more room on the
        // requests tab; with h 332 that is 157/24 = 6 rows on the list tabs and 127/24 = 5 on
        // requests, never fewer than one.
        rows = Math.max(1, (h - (tab == 2 ? 205 : 175)) / 24);

        var s = NamingClient.state();
        button("back", Component.translatable("arcana.screen.naming.back"), bx, y + 10, 74, this::onClose);

        // Three equal tab widths inside the content column, separated by two 4-pixel gaps.
        var tw = (bw - 8) / 3;
        var labels = new Component[] {
                Component.translatable("arcana.screen.naming.tab.nearby"),
                s != null ? Component.translatable("arcana.screen.naming.tab.owned.count", ArcanaText.num(s.total()))
                        : Component.translatable("arcana.screen.naming.tab.owned"),
                s != null && !s.offers().isEmpty()
                        ? Component.translatable("arcana.screen.naming.tab.requests.count", ArcanaText.num(s.offers().size()))
                        : Component.translatable("arcana.screen.naming.tab.requests")
        };
        for (var i = 0; i < 3; i++) {
            // Copies i because the lambdas below need an effectively final value.
            var next = i;
            // A tab button is highlighted while it is the current tab; clicking it resets scroll,
            // selection and both mode flags before rebuilding.
            addRenderableWidget(new ArcanaButton("naming.tab." + i, labels[i], bx + i * (tw + 4), y + 38, tw, 22, "",
                    () -> tab == next, () -> { tab = next; offset = 0; selected = NONE; mobMutual = false;
                confirmRelease = false; rebuild(); }));
        }
        // Without state only Back and the tabs exist; the empty fingerprint then differs as soon
        // as state arrives, so changed() rebuilds.
        if (s == null) { fingerprint = fingerprint(); return; }
        if (tab == 2) { offers(s); fingerprint = fingerprint(); return; }

        var list = tab == 0 ? s.nearby() : s.owned();
        // Clamps so the last page stays full: with 10 entries and 6 rows the offset can reach 4 at
        // most.
        offset = Math.clamp(offset, 0, Math.max(0, list.size() - rows));
        // Falls back to the first entry when the previous selection is no longer in the list, or
        // to NONE when the list is empty.
        if (list.stream().noneMatch(r -> r.id().equals(selected)))
            selected = list.isEmpty() ? NONE : list.getFirst().id();
        var visible = list.stream().skip(offset).limit(rows).toList();
        for (var i = 0; i < visible.size(); i++) {
            var row = visible.get(i);
            // Nearby rows show either a player label or a name with its chance; owned rows show
            // staying, a plain name when available, or the offline label.
            var label = tab == 0 ? row.player()
                    ? Component.translatable("arcana.screen.naming.row.player", row.nameText())
                    : Component.translatable("arcana.screen.naming.row.chance", row.nameText(), String.valueOf(row.chance()))
                    : row.stay() ? Component.translatable("arcana.screen.naming.row.staying", row.nameText())
                    : row.available() ? row.nameText()
                    : Component.translatable("arcana.screen.naming.row.offline", row.nameText());
            var b = addRenderableWidget(new ArcanaButton("naming.target." + row.id(), label, bx, top + i * 24,
                    bw, 22, "", () -> row.id().equals(selected), () -> {
                selected = row.id(); confirmRelease = false; mobMutual = false; rebuild(); }));
            b.setTooltip(Tooltip.create(row.detailText()));
        }
        paging(list.size(), s.total());

        // Null when the list is empty, which leaves every action button below inactive.
        var row = list.stream().filter(r -> r.id().equals(selected)).findFirst().orElse(null);
        var bottom = y + h - 69;
        // The name box appears on the nearby tab, or on the owned tab while mobMutual is set.
        if (tab == 0 || mobMutual) {
            name = addRenderableWidget(new EditBox(font, bx, bottom, bw - 104, 20,
                    Component.translatable(mobMutual ? "arcana.screen.naming.name.mutual" : "arcana.screen.naming.name.given")));
            name.setMaxLength(32);
            name.setValue(draft);
            name.setHint(Component.translatable(mobMutual ? "arcana.screen.naming.name.mutual.hint" : "arcana.screen.naming.name.given.hint"));
            // Writes draft on every edit, so the setValue above restores it after a rebuild.
            name.setResponder(v -> draft = v);
            button("offer", Component.translatable(mobMutual
                    ? "arcana.screen.naming.mutual" : "arcana.screen.naming.offer"), bx + bw - 98, bottom, 98,
                    () -> NamingClient.request(mobMutual ? "mutual" : "offer", selected, draft, page())).active =
                    row != null && (mobMutual || row.available());
            if (mobMutual) button("cancel", Component.translatable("arcana.screen.naming.cancel"), bx, bottom + 25, 65,
                    () -> { mobMutual = false; rebuild(); });
        } else {
            var bw3 = (bw - 8) / 3;
            button("summon", Component.translatable("arcana.screen.naming.summon"), bx, bottom, bw3,
                    () -> NamingClient.request("summon", selected, "", page())).active =
                    row != null && row.available();
            // The label follows the row's current stay flag, so the same button toggles both ways.
            button("stay", Component.translatable(row != null && row.stay()
                            ? "arcana.screen.naming.stay.allow" : "arcana.screen.naming.stay.restrict"), bx + bw3 + 4,
                    bottom, bw3, () -> NamingClient.request("stay", selected, "", page())).active =
                    row != null && (row.available() || row.stay());
            button("release", Component.translatable(confirmRelease
                            ? "arcana.screen.naming.release.confirm" : "arcana.screen.naming.release"),
                    bx + (bw3 + 4) * 2, bottom, bw3, () -> {
                        // After sending, the flag is cleared without a rebuild; the label changes
                        // on the next rebuild, for example when changed() sees new state.
                        if (confirmRelease) { NamingClient.request("release", selected, "", page()); confirmRelease = false; }
                        else { confirmRelease = true; rebuild(); } }).active = row != null;
            button("mutual", Component.translatable(row != null && row.player()
                    ? row.allowMutual() ? "arcana.screen.naming.mutual.revoke" : "arcana.screen.naming.mutual.allow"
                    : "arcana.screen.naming.mutual"), bx, bottom + 25, bw - bw3 - 4, () -> {
                // Player rows toggle "allow" directly; other rows switch to mutual mode with an
                // empty draft.
                if (row != null && row.player())
                    NamingClient.request("allow", selected, "", page());
                else { mobMutual = true; draft = ""; rebuild(); } }).active = row != null;
            // When the row's collar flag is false, the label and tooltip offer to show it.
            var hidden = row != null && !row.collar();
            var collar = button("collar", Component.translatable(hidden
                    ? "arcana.screen.naming.collar.show" : "arcana.screen.naming.collar.hide"), bx + bw - bw3,
                    bottom + 25, bw3, () -> NamingClient.request("collar", selected, "", page()));
            collar.active = row != null;
            collar.setTooltip(Tooltip.create(Component.translatable(hidden
                    ? "arcana.screen.naming.collar.show.tooltip" : "arcana.screen.naming.collar.hide.tooltip")));
        }
        fingerprint = fingerprint();
    }

    /**
     * The arrows first scroll locally by one screen of rows; only on the owned tab, at the list's
     * edge, do they ask for the neighbouring page. Next stays active there while (page + 1) * 8 <
     * total, so with total 20 it works on page 1 (16 < 20) but not on page 2 (24).
     */
    private void paging(int size, int total) {
        int py = y + h - 96;
        button("previous", Component.literal("<"), bx, py, 24, () -> {
            if (offset > 0) offset = Math.max(0, offset - rows);
            else if (tab == 1) NamingClient.request("refresh", NONE, "", page() - 1);
            // Rebuilds at once; when the requested page arrives the fingerprint changes and
            // changed() rebuilds again.
            rebuild(); }).active = offset > 0 || tab == 1 && page() > 0;
        button("next", Component.literal(">"), bx + bw - 24, py, 24, () -> {
            if (offset + rows < size) offset += rows;
            else if (tab == 1) { offset = 0; NamingClient.request("refresh", NONE, "", page() + 1); }
            rebuild(); }).active = offset + rows < size || tab == 1 && (page() + 1) * 8 < total;
    }

    private void offers(NamingPackets.State s) {
        // Offers are selected by token, falling back to the first offer or to NONE.
        if (s.offers().stream().noneMatch(o -> o.token().equals(selected)))
            selected = s.offers().isEmpty() ? NONE : s.offers().getFirst().token();
        // Unlike the list tabs, the offset may reach the last offer, so the final screen can show
        // fewer rows.
        offset = Math.clamp(offset, 0, Math.max(0, s.offers().size() - 1));
        var visible = s.offers().stream().skip(offset).limit(rows).toList();
        for (var i = 0; i < visible.size(); i++) {
            var o = visible.get(i);
            addRenderableWidget(new ArcanaButton("naming.request." + o.token(),
                    Component.translatable("arcana.screen.naming.request.row", o.ownerText(), ArcanaText.user(o.name())),
                    bx, top + i * 24, bw, 22, "", () -> selected.equals(o.token()),
                    () -> { selected = o.token(); rebuild(); }));
        }
        // Accept and decline sit lower than the list tabs' action row, below the wrapped offer
        // text drawn in render.
        var bottom = y + h - 44;
        button("accept", Component.translatable("arcana.screen.naming.accept"), bx, bottom, (bw - 6) / 2,
                () -> NamingClient.request("accept", selected, "", page())).active = !selected.equals(NONE);
        button("decline", Component.translatable("arcana.screen.naming.decline"), bx + (bw + 6) / 2, bottom,
                (bw - 6) / 2, () -> NamingClient.request("decline", selected, "", page())).active = !selected.equals(NONE);
        // Offer arrows appear only when there are more offers than rows, just below the last row.
        if (s.offers().size() > rows) {
            button("requests.previous", Component.literal("<"), bx, top + rows * 24 + 3, 24,
                    () -> { offset = Math.max(0, offset - rows); rebuild(); }).active = offset > 0;
            button("requests.next", Component.literal(">"), bx + bw - 24, top + rows * 24 + 3, 24,
                    () -> { offset += rows; rebuild(); }).active = offset + rows < s.offers().size();
        }
    }

    @Override public void render(GuiGraphics g, int mx, int my, float partial) {
        // Translucent overlay in place of the default background.
        g.fill(0, 0, width, height, 0x79080610);
        ArcanaDraw.bookFrame(g, x, y, w, h);
        g.drawCenteredString(font, title, x + w / 2, y + 16, 0xffe4ddd3);
        var s = NamingClient.state();
        if (s != null) {
            if (tab == 2) {
                // Text for the selected offer is wrapped to the column width, capped at five lines
                // and bottom-aligned: three lines start at y + h - 81 and the last sits at y + h -
                // 61.
                var offer = s.offers().stream().filter(o -> o.token().equals(selected)).findFirst().orElse(null);
                if (offer != null) {
                    var text = Component.translatable(offer.mutual()
                            ? "arcana.screen.naming.offer.text.mutual" : "arcana.screen.naming.offer.text",
                            ArcanaText.user(offer.name()), offer.ownerText());
                    var lines = font.split(text, bw);
                    var py = y + h - 51 - Math.min(5, lines.size()) * 10;
                    for (var line : lines.stream().limit(5).toList()) {
                        g.drawString(font, line, bx, py, 0xffe4ddd3, false);
                        py += 10;
                    }
                } else ArcanaDraw.text(g, Component.translatable("arcana.screen.naming.empty.requests"), bx, top, 0xff99929f);
            } else {
                var list = tab == 0 ? s.nearby() : s.owned();
                if (list.isEmpty()) ArcanaDraw.text(g, Component.translatable(tab == 0
                        ? "arcana.screen.naming.empty.nearby" : "arcana.screen.naming.empty.owned"), bx, top, 0xff99929f);
                // The nearby footer shows mutual-mode help, an unowned message, or the owner, with
                // or without mutual allowed.
                if (tab == 0) ArcanaDraw.text(g, ArcanaDraw.fit(mobMutual
                                ? Component.translatable("arcana.screen.naming.footer.mutual")
                                : s.owner().isBlank() ? Component.translatable("arcana.screen.naming.footer.unowned")
                                : Component.translatable(s.allowMutual()
                                ? "arcana.screen.naming.footer.owned.mutual" : "arcana.screen.naming.footer.owned",
                                s.ownerText()), bw), bx, y + h - 38, 0xff99929f);
                // Pages are zero-based in state but shown one-based on the owned tab.
                g.drawCenteredString(font, tab == 1 ? Component.translatable("arcana.screen.naming.page", ArcanaText.num(page() + 1))
                        : Component.translatable("arcana.screen.naming.within"), x + w / 2, y + h - 90, 0xff99929f);
            }
            // A notice is drawn only when not blank, at the bottom of the panel.
            if (!s.notice().isBlank())
                ArcanaDraw.text(g, ArcanaDraw.fit(s.noticeText(), bw), bx, y + h - 15, 0xffdbc18a);
        }
        // Widgets are drawn last, on top of the frame and text.
        super.render(g, mx, my, partial);
    }
}
