/*
 * Draws the alliance state held by AllianceClient and rebuilds its widgets whenever that state or
 * the view changes. init lays out the panel, the tab buttons and, for a player on a team, one page
 * of rows for the current tab, then records a fingerprint of the state it used. changed compares
 * that fingerprint with the latest state and calls rebuild, which clears every widget and runs
 * init again; tab, offset and confirming are fields, so they survive the rebuild. render
 * recomputes the same page from offset and rows so its labels line up with init's buttons, and
 * each click is forwarded through AllianceClient.request.
 */
package dev.arcana.magic.team.client;

import dev.arcana.magic.client.ArcanaAudio;
import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.team.AlliancePackets;
import dev.arcana.magic.team.TeamAlliances;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The alliances screen: allies with their trust levels, incoming offers, and other teams
 * to propose to.
 *
 * Everything here is the server's word held loosely: the screen is redrawn from
 * {@link AllianceClient}, and every click is a request the server may refuse.
 */
public final class AlliesScreen extends Screen {

    /**
     * The screen restored by onClose.
     */
    private final Screen parent;

    private enum Tab { ALLIES, OFFERS, TEAMS }

    /**
     * Kept across rebuilds; only a tab button changes it.
     */
    private Tab tab = Tab.ALLIES;

    /**
     * Panel geometry set by init: x, y, w and h are the book frame, and bx, by and bw are the
     * content column inside it.
     */
    private int x;
    private int y;
    private int w;
    private int h;
    private int bx;
    private int by;
    private int bw;

    /** Rows the current tab can show, recomputed when the window is. */
    private int rows;
    /**
     * Index of the first row shown on the current tab; page clamps it at each build, and only a
     * tab switch resets it to 0.
     */
    private int offset;

    /** Which ally's end button is waiting for a second click. */
    private UUID confirming;

    /**
     * The fingerprint taken at the last build; empty until init first runs.
     */
    private String fingerprint = "";
    /**
     * Start time of the fade drawn at the end of render, restarted on each tab switch.
     */
    private long transition = System.nanoTime();

    public AlliesScreen(Screen parent) {
        super(Component.translatable("arcana.screen.allies.title"));
        this.parent = parent;
        ArcanaAudio.ui("menu_open");
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** The backdrop is drawn in {@link #render} instead. */
    @Override
    public void renderBackground(net.minecraft.client.gui.GuiGraphics g, int mx, int my, float partial) {}

    @Override
    public void onClose() {
        ArcanaAudio.ui("menu_close");
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    protected void init() {
        // The panel is at most 460 by 350 and keeps a 12 pixel margin on smaller windows; at
        // height 350 the row count is (350 - 176) / 34 = 5.
        w = Math.min(460, width - 24);
        h = Math.min(350, height - 24);
        x = (width - w) / 2;
        y = (height - h) / 2;
        bx = x + 14;
        bw = w - 28;
        by = y + 70;

        // Rows that fit above the arrows and the legend.
        rows = Math.max(1, (h - 176) / 34);

        // Read once per build; while it is null only the back and tab buttons exist.
        AlliancePackets.State s = AllianceClient.state();

        button("back", Component.translatable("arcana.screen.allies.back"),
            x + 12, y + 12, 72, 20, this::onClose);

        // Three tabs share bw with two 4 pixel gaps, so bw 432 gives tabs 141 wide.
        int tw = (bw - 8) / 3;
        for (Tab value : Tab.values()) {
            Component label = switch (value) {
                // A count appears in the label only when the list is non-empty.
                case ALLIES -> s != null && !s.allies().isEmpty()
                    ? Component.translatable("arcana.screen.allies.tab.allies_count", s.allies().size())
                    : Component.translatable("arcana.screen.allies.tab.allies");
                case OFFERS -> s != null && !s.offers().isEmpty()
                    ? Component.translatable("arcana.screen.allies.tab.offers_count", s.offers().size())
                    : Component.translatable("arcana.screen.allies.tab.offers");
                case TEAMS -> Component.translatable("arcana.screen.allies.tab.teams");
            };
            addRenderableWidget(new dev.arcana.magic.client.ArcanaButton(
                "tab.allies." + value, label, bx + value.ordinal() * (tw + 4),
                y + 40, tw, 22, "",
                () -> tab == value,
                () -> {
                    tab = value;
                    // Clearing offset and confirming keeps the last tab's position and pending end
                    // confirmation from carrying over.
                    offset = 0;
                    confirming = null;
                    transition = System.nanoTime();
                    rebuild();
                }));
        }

        // Rows are built only for a player on a team; otherwise render draws the no-team message.
        if (s != null && s.team()) {
            switch (tab) {
                case ALLIES -> allies(s);
                case OFFERS -> offers(s);
                case TEAMS -> teams(s);
            }
        }

        // Taken after the widgets are built, so changed compares the newest state with the one
        // these widgets show.
        fingerprint = fingerprint();
    }

    /**
     * Ids gain the "allies." prefix and the selected supplier is always false; the widget is
     * returned so callers can set active.
     */
    private ArcanaButton button(String id, Component label, int px, int py, int width, int height, Runnable action) {
        return (ArcanaButton) addRenderableWidget(new ArcanaButton("allies." + id, label, px, py, width, height, "", () -> false, action));
    }

    /**
     * Nothing is rebuilt until minecraft is set, which also keeps changed from running init before
     * the screen has been shown.
     */
    private void rebuild() {
        if (minecraft != null) {
            clearWidgets();
            init();
        }
    }

    /** What the widgets depend on: the screen rebuilds only when this changes. */
    private String fingerprint() {
        AlliancePackets.State s = AllianceClient.state();
        // Offers count only by team id, so a change in their remaining seconds alone triggers no
        // rebuild; render reads the seconds afresh each frame, and the notice is left out too.
        return s == null ? "" : s.team() + "/" + s.leader() + "/" + s.allies()
            + "/" + s.offers().stream().map(AlliancePackets.Offer::team).toList()
            + "/" + s.others();
    }

    /**
     * AllianceClient calls this on every received state while this screen is open.
     */
    public void changed() {
        if (!fingerprint.equals(fingerprint())) {
            rebuild();
        }
    }

    /** The page the user is on, bounds-checked: a tab emptied under them must not
     * leave them staring at nothing. */
    private <T> List<T> page(List<T> values) {
        // An offset of 10 on a list that shrank to 4 becomes 3, leaving the last item visible; an
        // empty list gives 0.
        offset = Math.min(offset, Math.max(0, values.size() - 1));
        return values.stream().skip(offset).limit(rows).toList();
    }

    private void allies(AlliancePackets.State s) {
        List<AlliancePackets.Ally> values = page(s.allies());
        int endWidth = 52;
        for (int i = 0; i < values.size(); i++) {
            AlliancePackets.Ally ally = values.get(i);
            // Rows are 34 pixels apart, starting 20 below the column header.
            int top = by + 20 + i * 34;

            // The trust we give this ally, one button per level.
            int px = bx + bw - endWidth - 6 - trustRow();
            // The trust buttons run left to right and end 6 pixels before the end button.
            for (TeamAlliances.Trust level : TeamAlliances.Trust.values()) {
                int trustWidth = trustWidth(level);
                ArcanaButton b = (ArcanaButton) addRenderableWidget(new ArcanaButton(
                    "allies.trust." + ally.team() + "." + level.ordinal(),
                    level.labelText(), px, top, trustWidth, 22, "",
                    () -> ally.ours() == level.ordinal(),
                        () -> AllianceClient.request("trust", ally.team(), level.ordinal())));
                // Non-leaders see the buttons disabled; the server still judges any request that
                // is sent.
                b.active = s.leader();
                px += trustWidth + 3;
            }

            // sure is fixed when the button is built: the first click stores the ally and rebuilds
            // with the confirm label, and only that rebuilt button sends "end". Clicking another
            // ally's end button moves the confirmation there.
            boolean sure = ally.team().equals(confirming);
            button("end." + ally.team(),
                Component.translatable(sure ? "arcana.screen.allies.end_confirm"
                    : "arcana.screen.allies.end"),
                bx + bw - endWidth, top, endWidth, 22,
                () -> {
                    if (sure) {
                        AllianceClient.request("end", ally.team(), 0);
                    } else {
                        confirming = ally.team();
                        rebuild();
                    }
                }).active = s.leader();
        }
        // Arrows use the full list size, not the page size.
        arrows(s.allies().size());
    }

    private int trustWidth(TeamAlliances.Trust level) {
        // Label width plus 20 pixels of padding.
        return font.width(level.labelText()) + 20;
    }

    private int trustRow() {
        // Each level adds its width and a 3 pixel gap, trailing gap included, matching the px
        // steps in allies.
        int sum = 0;
        for (TeamAlliances.Trust level : TeamAlliances.Trust.values()) {
            sum += trustWidth(level) + 3;
        }
        return sum;
    }

    private void offers(AlliancePackets.State s) {
        List<AlliancePackets.Offer> values = page(s.offers());
        for (int i = 0; i < values.size(); i++) {
            AlliancePackets.Offer offer = values.get(i);
            int top = by + 20 + i * 34;
            // Accept sits 108 from the right edge and decline 52, leaving a 4 pixel gap between
            // the two 52 wide buttons.
            button("accept." + offer.team(), Component.translatable("arcana.screen.allies.accept"),
                bx + bw - 108, top, 52, 22,
                () -> AllianceClient.request("accept", offer.team(), 0)).active = s.leader();
            button("decline." + offer.team(), Component.translatable("arcana.screen.allies.decline"),
                bx + bw - 52, top, 52, 22,
                () -> AllianceClient.request("decline", offer.team(), 0)).active = s.leader();
        }
        arrows(s.offers().size());
    }

    private void teams(AlliancePackets.State s) {
        List<AlliancePackets.Other> values = page(s.others());
        for (int i = 0; i < values.size(); i++) {
            AlliancePackets.Other other = values.get(i);
            int top = by + 20 + i * 34;
            // Once asked the button shows the asked label and stays disabled even for a leader.
            button("ask." + other.team(),
                Component.translatable(other.asked()
                    ? "arcana.screen.allies.asked" : "arcana.screen.allies.ask"),
                bx + bw - 96, top, 96, 22,
                () -> AllianceClient.request("propose", other.team(), 0)).active = s.leader() && !other.asked();
        }
        arrows(s.others().size());
    }

    /** Previous/next, only when there is somewhere to turn. */
    private void arrows(int total) {
        if (total <= rows) {
            return;
        }
        button("previous", Component.literal("<"), bx, y + h - 78, 24, 18,
            () -> {
                // Previous never goes below 0.
                offset = Math.max(0, offset - rows);
                rebuild();
            }).active = offset > 0;
        button("next", Component.literal(">"), bx + bw - 24, y + h - 78, 24, 18,
            () -> {
                // Next is clamped to the last item; with rows 5 and 12 items, offset 5 moves to
                // 10, after which next is disabled since 15 is not below 12.
                offset = Math.min(total - 1, offset + rows);
                rebuild();
            }).active = offset + rows < total;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        AlliancePackets.State s = AllianceClient.state();
        if (s == null) {
            return super.mouseScrolled(mx, my, horizontal, vertical);
        }
        int total = switch (tab) {
            case ALLIES -> s.allies().size();
            case OFFERS -> s.offers().size();
            case TEAMS -> s.others().size();
        };
        if (total > rows) {
            // Scrolling up moves back one page and down moves forward one, clamped to 0 through
            // the last item; the event is consumed only when the tab has more than one page.
            offset = Math.clamp(offset + (vertical > 0 ? -rows : rows), 0, Math.max(0, total - 1));
            rebuild();
            return true;
        }
        return super.mouseScrolled(mx, my, horizontal, vertical);
    }

    @Override
    public void render(net.minecraft.client.gui.GuiGraphics g, int mx, int my, float partial) {
        // The dimmed backdrop that renderBackground leaves out.
        g.fill(0, 0, width, height, 0xA8090710);
        ArcanaDraw.bookFrame(g, x, y, w, h);
        g.drawCenteredString(font, Component.translatable("arcana.screen.allies.heading"), x + w / 2, y + 18, 0xFFDBC18A);
        g.fill(bx, y + 35, bx + bw, y + 36, 0xFF38303F);

        AlliancePackets.State s = AllianceClient.state();
        if (s == null) {
            ArcanaDraw.text(g, Component.translatable("arcana.screen.allies.gathering"), bx, by + 12, 0xFF99929F);
        } else if (!s.team()) {
            g.drawCenteredString(font, Component.translatable("arcana.screen.allies.no_team"),
                x + w / 2, by + 30, 0xFFE4DDD3);
            g.drawCenteredString(font, Component.translatable("arcana.screen.allies.no_team_hint"),
                x + w / 2, by + 48, 0xFF99929F);
        } else {
            switch (tab) {
                case ALLIES -> {
                    if (s.allies().isEmpty()) {
                        ArcanaDraw.text(g, Component.translatable("arcana.screen.allies.none"), bx, by + 20, 0xFF99929F);
                    }
                    ArcanaDraw.text(g, Component.translatable("arcana.screen.allies.trust_header"), bx, by + 2, 0xFF99929F);
                    // Same skip and limit as page, using the offset the last build clamped.
                    List<AlliancePackets.Ally> values = s.allies().stream().skip(offset).limit(rows).toList();
                    // The label leaves room for the trust buttons and the end button.
                    int labelWidth = bw - trustRow() - 52 - 18;
                    for (int i = 0; i < values.size(); i++) {
                        AlliancePackets.Ally ally = values.get(i);
                        int top = by + 20 + i * 34;
                        // OR-ing in 0xFF000000 makes the team colour opaque.
                        g.fill(bx, top + 6, bx + 5, top + 12, 0xFF000000 | ally.color());
                        ArcanaDraw.text(g, ArcanaDraw.fit(ally.name(), labelWidth), bx + 12, top + 2, 0xFFE4DDD3);
                        ArcanaDraw.text(g, ArcanaDraw.fit(Component.translatable(
                            "arcana.screen.allies.they_give",
                            TeamAlliances.Trust.of(ally.theirs()).labelText()), labelWidth), bx + 12, top + 14, 0xFF99929F);
                    }
                }
                case OFFERS -> {
                    if (s.offers().isEmpty()) {
                        ArcanaDraw.text(g, Component.translatable("arcana.screen.allies.no_offers"), bx, by + 20, 0xFF99929F);
                    }
                    List<AlliancePackets.Offer> values = s.offers().stream().skip(offset).limit(rows).toList();
                    for (int i = 0; i < values.size(); i++) {
                        AlliancePackets.Offer offer = values.get(i);
                        int top = by + 20 + i * 34;
                        g.fill(bx, top + 6, bx + 5, top + 12, 0xFF000000 | offer.color());
                        // Width 130 is kept clear for the accept and decline buttons, which take
                        // 108 of it.
                        ArcanaDraw.text(g, ArcanaDraw.fit(offer.name(), bw - 130), bx + 12, top + 2, 0xFFE4DDD3);
                        ArcanaDraw.text(g, Component.translatable(
                            "arcana.screen.allies.offer_time", offer.seconds()), bx + 12, top + 14, 0xFF99929F);
                    }
                }
                case TEAMS -> {
                    if (s.others().isEmpty()) {
                        ArcanaDraw.text(g, Component.translatable("arcana.screen.allies.no_teams"), bx, by + 20, 0xFF99929F);
                    }
                    List<AlliancePackets.Other> values = s.others().stream().skip(offset).limit(rows).toList();
                    for (int i = 0; i < values.size(); i++) {
                        AlliancePackets.Other other = values.get(i);
                        int top = by + 20 + i * 34;
                        g.fill(bx, top + 8, bx + 5, top + 14, 0xFF000000 | other.color());
                        // Width 120 is kept clear for the 96 wide ask button.
                        ArcanaDraw.text(g, ArcanaDraw.fit(other.name(), bw - 120), bx + 12, top + 7, 0xFFE4DDD3);
                    }
                }
            }
        }

        // The legend, each line fitted to the full width.
        if (s != null && s.team()) {
            int line = y + h - 54;
            ArcanaDraw.text(g, ArcanaDraw.fit(Component.translatable("arcana.screen.allies.legend.1"), bw), bx, line, 0xFF99929F);
            ArcanaDraw.text(g, ArcanaDraw.fit(Component.translatable("arcana.screen.allies.legend.2"), bw), bx, line + 11, 0xFF99929F);
            if (!s.leader()) {
                ArcanaDraw.text(g, Component.translatable("arcana.screen.allies.leader_only"),
                    bx, line + 24, 0xFF99929F);
            }
        }

        // Widgets are drawn over the panel and text, below the notice and the fade.
        super.render(g, mx, my, partial);

        // Last, above the buttons: the answer to the last click.
        String notice = AllianceClient.notice();
        if (!notice.isBlank()) {
            ArcanaDraw.text(g, ArcanaDraw.fit(notice, bw), bx, y + h - 16, 0xFFDBC18A);
        }

        // Progress from 0 to 1 over the 180 ms after transition.
        double opening = Math.clamp((System.nanoTime() - transition) / 180_000_000.0, 0, 1);
        if (opening < 1) {
            // The overlay's alpha falls with the square of the remaining time: halfway through,
            // 0x96 times 0.25 is 37, then shifted into the alpha byte of the dark colour.
            g.fill(x + 3, y + 38, x + w - 3, y + h - 3, (int) (0x96 * Math.pow(1 - opening, 2)) << 24 | 0x12101C);
        }
    }
}
