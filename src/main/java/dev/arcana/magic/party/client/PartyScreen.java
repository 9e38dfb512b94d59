/*
 * Builds the party menu, a framed panel with four tabs for members, inviting players, received
 * invites and companions, all drawn from the state snapshot returned by PartyClient.state(), which
 * may be null until data arrives. Layout and widgets are created only in init, and any change of
 * tab, selection, confirmation or page clears every widget and runs init again. Lists come from
 * the server in pages of 16 entries, or 32 for companions, and the screen scrolls through each
 * page locally with an offset before asking PartyClient for the next or previous server page. A
 * pending page request sets a waiting flag that holds off further paging until changed() is
 * called, and the row widgets look up live state through suppliers so they can update without a
 * rebuild.
 */
package dev.arcana.magic.party.client;

import dev.arcana.magic.client.ArcanaAudio;
import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.party.PartyPackets;
import dev.arcana.magic.team.client.TeamClient;
import dev.arcana.magic.team.client.TeamScreen;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

public final class PartyScreen extends Screen {
    /**
     * Screen to return to on close; it may be null, and it also decides the back label and what
     * the teams button does.
     */
    private final Screen parent;

    private enum Tab { MEMBERS, INVITE, REQUESTS, COMPANIONS }

    /**
     * Current tab; it survives rebuilds because init reads it to decide which list to build.
     */
    private Tab tab = Tab.MEMBERS;
    /**
     * UUID of the highlighted member row, or PartyPackets.NONE when nothing is selected; the kick
     * button acts on it.
     */
    private UUID selected = PartyPackets.NONE;
    /**
     * Panel geometry set in init: x, y, w and h are the frame, bodyX, bodyY and bodyW are the list
     * area, rows is how many list rows fit, and offset is the first shown index within the current
     * server page.
     */
    private int x, y, w, h, bodyX, bodyY, bodyW, rows, offset;
    /**
     * State digest from the last init, compared in changed() to tell whether the party data shown
     * has moved.
     */
    private String fingerprint = "";
    /**
     * Text typed in the search box, kept here so it is restored when the box is recreated on
     * rebuild.
     */
    private String filter = "";
    /**
     * confirmDisband marks the first click of the two-step disband; waiting is true between a page
     * request and the next changed() call.
     */
    private boolean confirmDisband, waiting;
    /**
     * Only set while the invite tab is built; rebuild sets it back to null.
     */
    private EditBox search;
    /**
     * Clock time the fade overlay in render counts from; animate() resets it.
     */
    private long transition = System.nanoTime();

    public PartyScreen(Screen parent) {
        super(Component.translatable("arcana.screen.party.title"));
        this.parent = parent;
        ArcanaAudio.ui("menu_open");
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the menu instead of pausing it.
        return false;
    }

    @Override
    public void onClose() {
        ArcanaAudio.ui("menu_close");
        // Passing a null parent to setScreen closes the menu back to the game.
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public void removed() {
        var state = PartyClient.state();
        // Leaving the screen on a later member or companion page asks the server for page 0 of
        // both, keeping the candidate page as it is; the connection check avoids sending anything
        // while disconnected.
        if (Minecraft.getInstance().getConnection() != null && state != null && (state.page() != 0 || state.companionPage() != 0))
            PartyClient.page(0, 0, state.candidatePage());
    }

    /**
     * Left empty so the default backdrop is not drawn; render paints its own dimming fill instead.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
    }

    @Override
    protected void init() {
        // The panel is capped at 430 by 350 with at least 12 pixels of margin per side, e.g. a 320
        // wide window gives w 296 and x 12.
        w = Math.min(430, width - 24);
        h = Math.min(350, height - 24);
        x = (width - w) / 2;
        y = (height - h) / 2;
        bodyX = x + 14;
        bodyW = w - 28;
        // The body starts below the heading and the tab strip, which runs from y + 40 to y + 62.
        bodyY = y + 71;
        rows = PartyLayout.rows(h);
        var state = PartyClient.state();
        // The back label depends on where the screen was opened from: close with no parent, back
        // to teams from a TeamScreen, otherwise back to the arcana menu.
        button("back", Component.translatable(parent == null
            ? "arcana.screen.party.close"
            : parent instanceof TeamScreen
            ? "arcana.screen.party.back.teams"
            : "arcana.screen.party.back.arcana"), x + 12, y + 12, 72, 20,
            this::onClose);
        button("teams", Component.translatable("arcana.screen.party.teams"), x + w - 99, y + 12, 62, 20,
            () -> {
                // Opened from the team screen, closing returns there instead of stacking another
                // team screen on top of this one.
                if (parent instanceof TeamScreen) onClose();
                else TeamClient.open(this);
            });
        button("close", Component.literal("X"), x + w - 30, y + 12, 18, 18, this::onClose);
        // Four tabs share the body width with three 4 pixel gaps, e.g. bodyW 402 gives tabW 97 and
        // a last tab covering bodyX + 303 to bodyX + 400.
        int tabW = (bodyW - 12) / 4;
        tab(Component.translatable("arcana.screen.party.tab.members"), Tab.MEMBERS, bodyX, tabW);
        tab(Component.translatable("arcana.screen.party.tab.invite"), Tab.INVITE, bodyX + tabW + 4, tabW);
        // The invites tab label includes the number of pending invites when there are any.
        tab(state != null && !state.invites().isEmpty()
            ? Component.translatable("arcana.screen.party.tab.invites.count", ArcanaText.num(state.invites().size()))
            : Component.translatable("arcana.screen.party.tab.invites"), Tab.REQUESTS, bodyX + (tabW + 4) * 2, tabW);
        tab(Component.translatable("arcana.screen.party.tab.companions"), Tab.COMPANIONS, bodyX + (tabW + 4) * 3, tabW);
        // Only the active tab builds its widgets, and each builder handles a null state itself.
        switch (tab) {
            case MEMBERS -> members(state);
            case INVITE -> candidates(state);
            case REQUESTS -> invites(state);
            case COMPANIONS -> companions(state);
        }
        // Saved last, so the digest matches exactly the state this layout was built from.
        fingerprint = fingerprint();
    }

    private ArcanaButton button(String id, Component title, int bx, int by, int bw, int bh, Runnable run) {
        // The id gets a party prefix; the widget is returned so callers can set active and a
        // tooltip on it.
        return addRenderableWidget(new ArcanaButton("party." + id, title, bx, by, bw, bh, "", () -> false, run));
    }

    /**
     * The width parameter hides the screen's width field inside this method, so it is the tab's
     * own width.
     */
    private void tab(Component label, Tab value, int bx, int width) {
        // The second supplier reports whether this tab is the current one, and it is checked
        // against the live field, not a copy.
        addRenderableWidget(new ArcanaButton("tab.party." + value, label, bx, y + 40, width, 22, "",
            () -> tab == value, () -> {
                tab = value;
                // Switching tabs starts the new list at its first row and drops any half-finished
                // disband confirmation.
                offset = 0;
                confirmDisband = false;
                animate();
                rebuild();
            }));
    }

    private void animate() {
        // Resetting the clock makes render replay the fade overlay from full strength.
        transition = System.nanoTime();
    }

    private void rebuild() {
        // minecraft is only set once the screen is shown, so a rebuild before then does nothing.
        if (minecraft != null) {
            clearWidgets();
            // The old search box is gone after clearWidgets, so the reference is dropped before
            // init builds a new one, if the tab needs it.
            search = null;
            init();
        }
    }

    /**
     * Entry point for outside code when party state has changed; it rebuilds only when needed so
     * the layout is not recreated for every update.
     */
    public void changed() {
        var wasWaiting = waiting;
        // Cleared before the check, so a pending page request always forces one rebuild when its
        // answer arrives, even if the digest is unchanged.
        waiting = false;
        if (wasWaiting || !fingerprint.equals(fingerprint())) {
            // Focus is captured before the rebuild replaces the search box, then moved to the new
            // box so typing is not interrupted.
            boolean typing = search != null && search.isFocused();
            confirmDisband = false;
            rebuild();
            if (typing && search != null) setFocused(search);
        }
    }

    /**
     * The digest covers party, leader, pages, totals and the ids in each list, but not values such
     * as health or names, so those changes skip the rebuild and reach the rows through their
     * suppliers; a null state gives the empty string.
     */
    private String fingerprint() {
        var s = PartyClient.state();
        if (s == null) return "";
        return s.party() + "/" + s.leader() + "/" + s.page() + "/" + s.totalMembers()
            + "/" + s.members().stream().map(v -> v.id().toString()).toList()
            + "/" + s.companionPage() + "/" + s.totalCompanions()
            + "/" + s.companions().stream().map(v -> v.id().toString()).toList()
            + "/" + s.candidatePage() + "/" + s.totalCandidates() + "/" + s.candidates()
            + "/" + s.invites().stream().map(v -> v.party().toString()).toList();
    }

    private void members(PartyPackets.State s) {
        if (s == null) return;
        // Without a party the members tab only offers a create button near the bottom of the
        // panel.
        if (!s.hasParty()) {
            button("create", Component.translatable("arcana.screen.party.create"), bodyX, y + h - 48, bodyW, 22,
                () -> PartyClient.request("create", PartyPackets.NONE));
            return;
        }
        // The offset is clamped to the new list size so a shrunk page cannot leave the window past
        // its end.
        offset = clampOffset(offset, s.members().size());
        var values = s.members().stream().skip(offset).limit(rows).toList();
        // A selection that is no longer in the visible window is dropped, so kick cannot act on a
        // member that is not shown.
        if (values.stream().noneMatch(value -> value.id().equals(selected))) selected = PartyPackets.NONE;
        for (int index = 0; index < values.size(); index++) {
            var id = values.get(index).id();
            var fallback = values.get(index);
            // Rows are 48 pixels apart while each MemberRow is 44 tall, leaving a 4 pixel gap.
            int top = bodyY + index * 48;
            // The row reads the live member by id on every frame and keeps the snapshot entry for
            // when it is missing; clicking selects it and rebuilds to update the buttons.
            addRenderableWidget(new MemberRow(bodyX, top, bodyW, () -> member(id, fallback), () -> {
                selected = id;
                confirmDisband = false;
                rebuild();
            }));
        }
        // The start index adds the server page to the local offset, e.g. page 1 with offset 5
        // starts at 21; next is allowed while rows remain on this page or later server pages
        // exist.
        paging(s.page() * 16 + offset, values.size(), s.totalMembers(), offset > 0 || s.page() > 0, offset + rows < s.members().size() || (s.page() + 1) * 16 < s.totalMembers());
        int gap = 5;
        // Three equal buttons with two 5 pixel gaps between them fill the body width.
        int bw = (bodyW - gap * 2) / 3;
        int by = y + h - 47;
        var kick = button("kick", Component.translatable("arcana.screen.party.kick"), bodyX, by, bw, 22, () -> {
            PartyClient.request("kick", selected);
            // The selection is cleared right after sending, since the member is expected to leave
            // the list.
            selected = PartyPackets.NONE;
        });
        // Kick needs leadership, a selection and a known local player, and never targets the local
        // player.
        kick.active = PartyClient.leader()
            && !selected.equals(PartyPackets.NONE)
            && minecraft.player != null
            && !selected.equals(minecraft.player.getUUID());
        kick.setTooltip(Tooltip.create(Component.translatable("arcana.screen.party.kick.tooltip")));
        button("leave", Component.translatable("arcana.screen.party.leave"), bodyX + bw + gap, by, bw, 22,
            () -> minecraft.setScreen(new LeavePartyScreen(this, s.party())));
        var disband = button("disband", Component.translatable(confirmDisband
            ? "arcana.screen.party.disband.confirm"
            : "arcana.screen.party.disband"), bodyX + (bw + gap) * 2, by, bw, 22, () -> {
            // The first click only arms the confirmation and rebuilds to swap label and tooltip;
            // the request goes out on the second click, and the flag is also cleared by tab
            // changes, selection, paging and changed().
            if (confirmDisband) {
                PartyClient.request("disband", PartyPackets.NONE);
                confirmDisband = false;
            } else {
                confirmDisband = true;
                rebuild();
            }
        });
        // Only the party leader can use disband.
        disband.active = PartyClient.leader();
        disband.setTooltip(Tooltip.create(Component.translatable(confirmDisband
            ? "arcana.screen.party.disband.confirm.tooltip"
            : "arcana.screen.party.disband.tooltip")));
    }

    /**
     * The current member with this id, or the fallback when there is no state or the member is not
     * in the current page.
     */
    private PartyPackets.Member member(UUID id, PartyPackets.Member fallback) {
        var s = PartyClient.state();
        return s == null ? fallback : s.members().stream()
            .filter(v -> v.id().equals(id)).findFirst().orElse(fallback);
    }

    private void candidates(PartyPackets.State s) {
        // The search box is built even with a null state so typing still works while data is
        // loading; it leaves 76 pixels on the right for the invite button.
        search = new EditBox(font, bodyX, bodyY, bodyW - 76, 20,
            Component.translatable("arcana.screen.party.search"));
        // 16 characters is the longest a player name can be.
        search.setMaxLength(16);
        search.setHint(Component.translatable("arcana.screen.party.search"));
        search.setValue(filter);
        // Any edit stores the filter and puts the text back to the normal color after a failed
        // lookup in inviteTyped changed it.
        search.setResponder(text -> {
            filter = text;
            search.setTextColor(0xFFE4DDD3);
        });
        addRenderableWidget(search);
        var inviteByName = button("invite.name", Component.translatable("arcana.screen.party.invite"),
            bodyX + bodyW - 70, bodyY, 70, 20, this::inviteTyped);
        // Inviting by name is allowed when not in a party, since that would form one, or when
        // leading one.
        inviteByName.active = s != null && (!s.hasParty() || PartyClient.leader());
        inviteByName.setTooltip(Tooltip.create(Component.translatable("arcana.screen.party.invite.tooltip")));
        if (s == null) return;
        // The search row takes the first row's space, so one fewer candidate row fits, with at
        // least one shown.
        int count = Math.max(1, rows - 1);
        offset = clampOffset(offset, s.candidates().size());
        var values = s.candidates().stream().skip(offset).limit(count).toList();
        for (int index = 0; index < values.size(); index++) {
            var value = values.get(index);
            // Candidate rows start 28 pixels below the body top and are spaced 42 apart, each 38
            // tall.
            int top = bodyY + 28 + index * 42;
            addRenderableWidget(new CandidateRow(bodyX, top, bodyW - 76, value));
            var invite = button("invite." + value.id(), Component.translatable("arcana.screen.party.invite"),
                bodyX + bodyW - 70, top + 7, 70, 24, () -> PartyClient.request("invite", value.id()));
            // A busy candidate keeps a disabled button, and only then gets a tooltip saying so.
            invite.active = value.available() && (!s.hasParty() || PartyClient.leader());
            if (!value.available())
                invite.setTooltip(Tooltip.create(Component.translatable("arcana.screen.party.invite.busy")));
        }
        // Same paging rule as members, using the candidate page and the reduced row count.
        paging(s.candidatePage() * 16 + offset, values.size(), s.totalCandidates(), offset > 0 || s.candidatePage() > 0, offset + count < s.candidates().size() || (s.candidatePage() + 1) * 16 < s.totalCandidates());
    }

    private void inviteTyped() {
        var mc = Minecraft.getInstance();
        var connection = mc.getConnection();
        // Nothing happens offline or with a blank filter.
        if (connection == null || filter.isBlank()) return;
        // The trimmed filter is matched without regard to case against the online player list; the
        // first match is invited by UUID, otherwise the search text is tinted until the next edit.
        connection.getOnlinePlayers().stream()
            .filter(info -> info.getProfile().getName().equalsIgnoreCase(filter.trim()))
            .findFirst()
            .ifPresentOrElse(info -> PartyClient.request("invite", info.getProfile().getId()),
                () -> { if (search != null) search.setTextColor(0xFFD58996); });
    }

    /**
     * Only the buttons are built here; the invite text and portraits are drawn in render using the
     * same offset, rows and 48 pixel spacing.
     */
    private void invites(PartyPackets.State s) {
        if (s == null) return;
        offset = clampOffset(offset, s.invites().size());
        var values = s.invites().stream().skip(offset).limit(rows).toList();
        for (int index = 0; index < values.size(); index++) {
            var invite = values.get(index);
            int top = bodyY + index * 48;
            var accept = button("accept." + invite.party(), Component.translatable("arcana.screen.party.join"),
                bodyX + bodyW - 108, top + 10, 52, 22, () -> PartyClient.request("accept", invite.party()));
            // Accepting is disabled while already in a party, but declining always stays
            // available.
            accept.active = !s.hasParty();
            button("decline." + invite.party(), Component.translatable("arcana.screen.party.decline"),
                bodyX + bodyW - 50, top + 10, 50, 22, () -> PartyClient.request("decline", invite.party()));
        }
        // Invites are not paged by the server, so the local list is the whole total and only the
        // offset limits next and previous.
        paging(offset, values.size(), s.invites().size(), offset > 0, offset + rows < s.invites().size());
    }

    private void companions(PartyPackets.State s) {
        // Companions belong to the party, so nothing is listed without one.
        if (s == null || !s.hasParty()) return;
        offset = clampOffset(offset, s.companions().size());
        var values = s.companions().stream().skip(offset).limit(rows).toList();
        for (int index = 0; index < values.size(); index++) {
            var value = values.get(index);
            var id = value.id();
            int top = bodyY + index * 48;
            // Like member rows, the supplier looks up the live companion by id and falls back to
            // the snapshot.
            addRenderableWidget(new CompanionRow(bodyX, top, bodyW, () -> {
                var current = PartyClient.state();
                return current == null ? value : current.companions().stream()
                    .filter(v -> v.id().equals(id)).findFirst().orElse(value);
            }));
        }
        // Companion pages hold 32 entries, so page 2 with offset 4 starts at index 68.
        paging(s.companionPage() * 32 + offset, values.size(), s.totalCompanions(), offset > 0 || s.companionPage() > 0, offset + rows < s.companions().size() || (s.companionPage() + 1) * 32 < s.totalCompanions());
    }

    private int clampOffset(int value, int size) {
        return PartyLayout.offset(value, size);
    }

    private void paging(int start, int count, int total, boolean previous, boolean next) {
        // With nothing to page through, the arrows are not created at all.
        if (total <= 0) return;
        int by = y + h - 72;
        // Both arrows are disabled while a page request is pending.
        button("previous", Component.literal("<"), bodyX, by, 23, 18, () -> page(-1)).active = previous && !waiting;
        button("next", Component.literal(">"), bodyX + bodyW - 23, by, 23, 18, () -> page(1)).active = next && !waiting;
    }

    private void page(int direction) {
        var s = PartyClient.state();
        // Ignores input until the previous request has been answered.
        if (s == null || waiting) return;
        selected = PartyPackets.NONE;
        confirmDisband = false;
        // Must match the row count used when the tab was built, or steps would skip or repeat
        // rows.
        int count = tab == Tab.INVITE ? Math.max(1, rows - 1) : rows;
        var listSize = switch (tab) {
            case MEMBERS -> s.members().size();
            case INVITE -> s.candidates().size();
            case REQUESTS -> s.invites().size();
            case COMPANIONS -> s.companions().size();
        };
        var serverPage = switch (tab) {
            case MEMBERS -> s.page();
            case INVITE -> s.candidatePage();
            case COMPANIONS -> s.companionPage();
            default -> 0;
        };
        var total = switch (tab) {
            case MEMBERS -> s.totalMembers();
            case INVITE -> s.totalCandidates();
            case REQUESTS -> s.invites().size();
            case COMPANIONS -> s.totalCompanions();
        };
        var pageSize = tab == Tab.COMPANIONS ? 32 : 16;
        // Stepping back from the first row moves to the end of the previous server page, using the
        // last offset PartyLayout gives for that page size; on page 0 nothing happens, which also
        // covers the invites tab.
        if (direction < 0 && offset == 0) {
            if (serverPage == 0) return;
            offset = PartyLayout.lastOffset(pageSize, count);
            requestPage(serverPage - 1);
            return;
        }

        // Stepping forward past the last local row asks for the next server page only when more
        // entries exist beyond it, and invites never do.
        if (direction > 0 && offset + count >= listSize) {
            if (tab != Tab.REQUESTS && (serverPage + 1) * pageSize < total) {
                offset = 0;
                requestPage(serverPage + 1);
            }
            return;
        }

        // Otherwise the window moves by one screen of rows, clamped to the list, e.g. 5 rows over
        // 16 entries step 0, 5, 10, 15, and from 15 the next step requests the next server page.
        offset = Math.max(0, Math.min(offset + direction * count, Math.max(0, listSize - 1)));
        animate();
        rebuild();
    }

    private void requestPage(int page) {
        var s = PartyClient.state();
        // Set before sending so page() and the arrows ignore input until changed() arrives; the
        // page label switches to the dots at once.
        waiting = true;
        confirmDisband = false;
        switch (tab) {
            // PartyClient.page takes member, companion and candidate pages, and only the paged one
            // changes, except that a new member page resets companions to page 0.
            case MEMBERS -> PartyClient.page(page, 0, s.candidatePage());
            case INVITE -> PartyClient.page(s.page(), s.companionPage(), page);
            case COMPANIONS -> PartyClient.page(s.page(), page, s.candidatePage());
            default -> {}
        }
        animate();
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        // Only scrolling over the list area, above the bottom button strip, pages; scrolling up
        // goes back and down goes forward.
        if (mx >= bodyX && mx <= bodyX + bodyW && my >= bodyY && my < y + h - 53) {
            page(vertical > 0 ? -1 : 1);
            return true;
        }
        return super.mouseScrolled(mx, my, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // The menu's open key closes it again, unless the search box is focused so typing that
        // letter is not swallowed.
        if ((search == null || !search.isFocused()) && PartyClient.OPEN.matches(key, scan)) {
            onClose();
            return true;
        }
        // 257 and 335 are the GLFW codes for Enter and keypad Enter, which submit the typed name.
        if (search != null && search.isFocused() && (key == 257 || key == 335)) {
            inviteTyped();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Drawn here in place of the default backdrop that renderBackground skips.
        g.fill(0, 0, width, height, 0xA8090710);
        ArcanaDraw.bookFrame(g, x, y, w, h);
        g.drawCenteredString(font, Component.translatable("arcana.screen.party.heading"), x + w / 2, y + 18,
            0xFFDBC18A);
        g.fill(bodyX, y + 35, bodyX + bodyW, y + 36, 0xFF38303F);
        var s = PartyClient.state();
        // With no state yet, a gathering message takes the place of every list.
        if (s == null) ArcanaDraw.text(g, Component.translatable("arcana.screen.party.gathering"), bodyX,
            bodyY + 15, 0xFF99929F);
        else {
            if (tab == Tab.MEMBERS && !s.hasParty()) {
                int centerX = x + w / 2;
                // The seal is placed lower on taller panels but never closer than 24 pixels to the
                // body top.
                int centerY = bodyY + Math.max(24, (h - 160) / 2);
                ArcanaDraw.seal(g, centerX, centerY, 24, 0x806D588F,
                    System.nanoTime() / 1E09 * .08);
                g.drawCenteredString(font, Component.translatable("arcana.screen.party.empty.members"),
                    centerX, centerY + 34, 0xFFE4DDD3);
            }
            if (tab == Tab.REQUESTS) {
                // Must use the same window as invites() so the text lines up with the accept and
                // decline buttons.
                var values = s.invites().stream().skip(offset).limit(rows).toList();
                for (int index = 0; index < values.size(); index++) {
                    var invite = values.get(index);
                    int top = bodyY + index * 48;
                    PartyPortrait.head(g, invite.inviter(), bodyX + 3, top + 8, 24);
                    ArcanaDraw.text(g, ArcanaDraw.fit(invite.name(), bodyW - 145), bodyX + 34, top + 7,
                        0xFFE4DDD3);
                    ArcanaDraw.small(g, Component.translatable("arcana.screen.party.invite.expires",
                        ArcanaText.num(invite.secondsRemaining())), bodyX + 34, top + 22, 0xFF99929F);
                }

                if (s.invites().isEmpty())
                    ArcanaDraw.text(g, Component.translatable("arcana.screen.party.empty.invites"), bodyX,
                        bodyY + 12, 0xFF99929F);
            }
            if (tab == Tab.INVITE && s.candidates().isEmpty())
                ArcanaDraw.text(g, Component.translatable("arcana.screen.party.empty.candidates"), bodyX,
                    bodyY + 39, 0xFF99929F);
            if (tab == Tab.INVITE && s.hasParty() && !PartyClient.leader())
                ArcanaDraw.small(g, Component.translatable("arcana.screen.party.invite.leader_only"), bodyX,
                    y + h - 43, 0xFF99929F);
            if (tab == Tab.COMPANIONS && s.companions().isEmpty())
                ArcanaDraw.wrap(g, Component.translatable("arcana.screen.party.empty.companions"), bodyX,
                    bodyY + 12, bodyW, 0xFF99929F, 3);
            // With more than 16 members, the footer shows which range of the members list the
            // companions come from, e.g. page 1 of 40 members gives 17 to 32 of 40.
            if (tab == Tab.COMPANIONS && s.hasParty() && s.totalMembers() > 16) {
                ArcanaDraw.small(g, Component.translatable("arcana.screen.party.companions.range",
                    ArcanaText.num(s.page() * 16 + 1),
                    ArcanaText.num(Math.min(s.totalMembers(), (s.page() + 1) * 16)),
                    ArcanaText.num(s.totalMembers())), bodyX, y + h - 44, 0xFF99929F);
                ArcanaDraw.small(g, Component.translatable("arcana.screen.party.companions.browse"),
                    bodyX, y + h - 31, 0xFF99929F);
            }
            drawPageLabel(g, s);
        }

        // Widgets draw after the tab text and before the notice and fade, so the overlay covers
        // them too.
        super.render(g, mouseX, mouseY, partial);
        var notice = PartyClient.notice();
        if (!notice.isBlank()) ArcanaDraw.small(g, ArcanaDraw.fit(notice, bodyW), bodyX,
            y + h - 16, 0xFFDBC18A);
        // The fade runs from 0 to 1 over 200 ms, and the alpha falls with its square, e.g. at 100
        // ms it is 180 times 0.25, giving 45, shifted into the top byte of the color.
        double opening = Math.clamp((System.nanoTime() - transition) / 200_000_000.0, 0, 1);
        if (opening < 1) {
            int alpha = (int) (180 * Math.pow(1 - opening, 2));
            g.fill(x + 3, y + 38, x + w - 3, y + h - 3, alpha << 24 | 0x12101C);
        }
    }

    private void drawPageLabel(GuiGraphics g, PartyPackets.State s) {
        // While a page request is pending, dots take the place of the range.
        if (waiting) {
            g.drawCenteredString(font, "...", x + w / 2, y + h - 67, 0xFF99929F);
            return;
        }
        var serverPage = switch (tab) {
            case MEMBERS -> s.page();
            case INVITE -> s.candidatePage();
            case COMPANIONS -> s.companionPage();
            default -> 0;
        };
        var total = switch (tab) {
            case MEMBERS -> s.totalMembers();
            case INVITE -> s.totalCandidates();
            case REQUESTS -> s.invites().size();
            case COMPANIONS -> s.totalCompanions();
        };
        var count = switch (tab) {
            case MEMBERS -> s.members().size();
            case INVITE -> s.candidates().size();
            case REQUESTS -> s.invites().size();
            case COMPANIONS -> s.companions().size();
        };
        int rowCount = tab == Tab.INVITE ? Math.max(1, rows - 1) : rows;
        // Zero-based index of the first visible entry across all server pages.
        int start = serverPage * (tab == Tab.COMPANIONS
            ? 32 : 16) + offset;
        if (total <= 0) return;
        // The range ends at the last row actually shown, e.g. 12 entries with offset 10 and 5 rows
        // give start 10 and end 12, passed as 11, 12 and the total.
        g.drawCenteredString(font, Component.translatable("arcana.screen.party.range",
                ArcanaText.num(start + 1), ArcanaText.num(Math.min(total, start + Math.min(rowCount, count - offset))), ArcanaText.num(total)),
            x + w / 2, y + h - 67, 0xFF99929F);
    }

    /**
     * Not static so it can read the screen's selected field for its highlight.
     */
    private final class MemberRow extends Button {
        private final Supplier<PartyPackets.Member> value;

        MemberRow(int x, int y, int width, Supplier<PartyPackets.Member> value, Runnable click) {
            // The narration label uses the name from the snapshot taken when the row was built.
            super(x, y, width, 44, Component.literal(value.get().name()), b -> click.run(), DEFAULT_NARRATION);
            this.value = value;
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
            var member = value.get();
            var s = PartyClient.state();
            PartyPortrait.member(g, member, s == null ? PartyPackets.NONE : s.leader(), getX(), getY(), width,
                selected.equals(member.id()) || isHoveredOrFocused());
            // The tooltip is rebuilt every frame while hovered so health and companions stay
            // current.
            if (isHovered()) {
                var lines = new ArrayList<Component>();
                lines.add(s != null && s.leader().equals(member.id())
                    ? Component.translatable("arcana.screen.party.member.leader", ArcanaText.user(member.name()))
                    : ArcanaText.user(member.name()));
                if (member.online())
                    lines.add(Component.translatable("arcana.screen.party.member.health",
                        ArcanaText.num(Math.round(member.health())), ArcanaText.num(Math.round(member.maxHealth()))));
                for (var pet : member.companionPreview())
                    lines.add(Component.translatable(pet.summon()
                        ? "arcana.screen.party.member.familiar" : "arcana.screen.party.member.pet",
                        pet.nameText()));
                // When the preview shows fewer companions than the member has, a line with the
                // full count is added.
                if (member.companionCount() > member.companionPreview().size())
                    lines.add(Component.translatable("arcana.screen.party.member.more", ArcanaText.num(member.companionCount())));
                var tip = Component.empty();
                // Lines are joined with newlines into one component for the tooltip.
                for (int i = 0; i < lines.size(); i++) {
                    if (i > 0) tip.append("\n");
                    tip.append(lines.get(i));
                }
                setTooltip(Tooltip.create(tip));
            }
        }

        @Override
        public void playDownSound(SoundManager manager) {
            // Plays the mod's own selection sound instead of the default button click.
            ArcanaAudio.ui("slot_select");
        }
    }

    /**
     * Display-only row for one candidate; the invite button next to it is a separate widget.
     */
    private static final class CandidateRow extends Button {
        private final PartyPackets.Candidate value;

        CandidateRow(int x, int y, int width, PartyPackets.Candidate value) {
            super(x, y, width, 38, Component.literal(value.name()), b -> {}, DEFAULT_NARRATION);
            this.value = value;
            // Inactive, so it takes no clicks and the click handler above stays empty.
            active = false;
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
            PartyPortrait.head(g, value.id(), getX() + 3, getY() + 7, 24);
            ArcanaDraw.text(g, ArcanaDraw.fit(value.name(), width - 36), getX() + 34, getY() + 8,
                0xFFE4DDD3);
            ArcanaDraw.small(g, Component.translatable(value.available()
                ? "arcana.screen.party.candidate.online"
                : "arcana.screen.party.candidate.busy"), getX() + 34, getY() + 22, 0xFF99929F);
        }
    }

    private static final class CompanionRow extends Button {
        private final Supplier<PartyPackets.Companion> value;

        CompanionRow(int x, int y, int width, Supplier<PartyPackets.Companion> value) {
            super(x, y, width, 44, Component.literal(value.get().name()), b -> {}, DEFAULT_NARRATION);
            this.value = value;
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
            var pet = value.get();
            ArcanaDraw.frame(g, getX(), getY(), width, 44, 0xEB12101C,
                isHoveredOrFocused() ? 0xFF6E5A43 : 0xFF38303F);
            PartyPortrait.companion(g, pet, getX() + 6, getY() + 9, 24);
            var s = PartyClient.state();
            // The owner's name is only found if the owner is in the current member page, otherwise
            // it is empty.
            var owner = s == null ? "" : s.members().stream()
                .filter(member -> member.id().equals(pet.owner()))
                .map(PartyPackets.Member::name).findFirst().orElse("");
            ArcanaDraw.text(g, ArcanaDraw.fit(pet.nameText(), width - 48), getX() + 39, getY() + 6, 0xFFE4DDD3);
            ArcanaDraw.small(g, ArcanaDraw.fit(Component.translatable(pet.summon()
                ? pet.loaded() ? "arcana.screen.party.companion.familiar" : "arcana.screen.party.companion.familiar.away"
                : pet.loaded() ? "arcana.screen.party.companion.pet" : "arcana.screen.party.companion.pet.away",
                ArcanaText.user(owner)), width - 48), getX() + 39, getY() + 19, 0xFF99929F);
            // The bar is only drawn for companions that are loaded; a max health below 1 is
            // treated as 1, so a zero max never divides by zero.
            if (pet.loaded()) ArcanaDraw.bar(g, getX() + 39, getY() + 33, width - 49, 2,
                pet.health() / Math.max(1.0F, pet.maxHealth()), 0xFFB886A0);
        }
    }
}
