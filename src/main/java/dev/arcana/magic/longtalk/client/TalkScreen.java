/*
 * Draws the talk window: a searchable, paged list of other online players, the selected player's
 * history from TalkMessages, and a message box that sends the session token and the target UUID to
 * the server. init computes the layout and rebuilds every widget from fields that persist across
 * rebuilds, and refresh triggers such a rebuild while keeping focus and cursor. tick watches for
 * roster changes, error notices and a local countdown that mirrors the server's DURATION. notice
 * applies the server's TALK_SENT and TALK_END replies for this token, and removed tells the server
 * to close the session.
 */
package dev.arcana.magic.longtalk.client;

import dev.arcana.magic.client.ArcanaAudio;
import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.longtalk.LongDistanceTalk;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.text.ArcanaText;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class TalkScreen extends Screen {

    /**
     * Holds the token received in TALK_OPEN; it is sent back with every send and with the close.
     */
    private final String session;

    /**
     * The countdown uses wall-clock nanoseconds from when the screen was built, not server ticks.
     */
    private final long opened = System.nanoTime();

    private String filter = "";

    /**
     * selected is the chosen player's UUID string, or empty when none is chosen; roster is the
     * listed UUIDs joined together and is compared every second to spot joins, leaves and renames.
     */
    private String draft = "",
            selected = "",
            roster = "";

    private Component sent = Component.empty();

    private EditBox searchBox, messageBox;

    private ArcanaButton sendButton;

    /**
     * changed defers a rebuild to the next tick after a search edit; pending blocks sending while
     * a reply is awaited; ended marks the session window as closed.
     */
    private boolean changed, pending, ended;

    private int x,
            y,
            w,
            h,
            listW,
            dx,
            dw,
            rows,
            page,
            ticks,
            messageScroll;

    public TalkScreen(String session) {
        super(Component.translatable("arcana.screen.talk.title"));
        this.session = session;
        ArcanaAudio.ui("menu_open");
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Lists everyone except the local player, filtered by a case-insensitive name substring (an
     * empty query matches all) and sorted by lowercase name.
     */
    private List<PlayerInfo> players() {
        if (minecraft == null || minecraft.getConnection() == null || minecraft.player == null)
            return List.of();
        String query = filter.strip().toLowerCase(Locale.ROOT);
        return minecraft.getConnection().getOnlinePlayers().stream()
                .filter(p -> !p.getProfile().getId().equals(minecraft.player.getUUID()))
                .filter(p -> p.getProfile().getName().toLowerCase(Locale.ROOT).contains(query))
                .sorted(Comparator.comparing(p -> p.getProfile().getName().toLowerCase(Locale.ROOT)))
                .toList();
    }

    @Override
    protected void init() {
        // Example for a 480x300 window: w 410, h 260, x 35, y 20, listW min(136, 123) = 123, dx
        // 184, dw 247, rows (260-114)/26 = 5.
        w = Math.min(410, width - 24);
        h = Math.min(260, height - 24);
        x = (width - w) / 2;
        y = (height - h) / 2;
        listW = Math.min(136, (w - 40) / 3);
        dx = x + listW + 26;
        dw = x + w - 14 - dx;
        rows = Math.max(1, (h - 114) / 26);
        List<PlayerInfo> players = players();
        // Clears the selection when that player has left or no longer matches the search.
        if (players.stream().noneMatch(p -> p.getProfile().getId().toString().equals(selected))) selected = "";
        // Ceiling division with at least one page, so 11 players at 5 rows give 3 pages, and no
        // players give 1.
        int pages = Math.max(1, (players.size() + rows - 1) / rows);
        page = Math.clamp(page, 0, pages - 1);
        searchBox = (EditBox) addRenderableWidget(new EditBox(font, x + 14, y + 52, listW, 20, Component.translatable("arcana.screen.talk.search")));
        searchBox.setHint(Component.translatable("arcana.screen.talk.search.hint"));
        searchBox.setMaxLength(64);
        searchBox.setValue(filter);
        // Only records the change here; the rebuild happens in tick, which avoids recreating the
        // box while its responder is running.
        searchBox.setResponder(value -> {
            filter = value;
            page = 0;
            changed = true;
        });
        int row = 0;
        // The cast to long keeps page * rows from overflowing before skip.
        for (PlayerInfo info : players.stream().skip((long) page * rows).limit(rows).toList()) {
            String id = info.getProfile().getId().toString();
            button("player." + id, ArcanaText.user(info.getProfile().getName()), x + 14, y + 78 + row++ * 26, listW, 24, () -> selected.equals(id), () -> {
                selected = id;
                sent = Component.empty();
                messageScroll = 0;
                refresh();
                setFocused(messageBox);
            });
        }
        if (pages > 1) {
            // The arrows are disabled at the edges, so page cannot move past the range that init
            // clamps.
            button("previous", Component.literal("<"), x + 14, y + h - 31, 22, 18, () -> false, () -> { page--; refresh(); }).active = page > 0;
            button("next", Component.literal(">"), x + listW - 8, y + h - 31, 22, 18, () -> false, () -> { page++; refresh(); }).active = page < pages - 1;
        }
        messageBox = (EditBox) addRenderableWidget(new EditBox(font, dx, y + h - 82, dw, 20, Component.translatable("arcana.screen.talk.message")));
        messageBox.setHint(Component.translatable("arcana.screen.talk.message.hint"));
        // Matches the server limit, although the server measures the text after stripping
        // whitespace.
        messageBox.setMaxLength(LongDistanceTalk.MAX_LENGTH);
        messageBox.setValue(draft);
        messageBox.setResponder(value -> draft = value);
        sendButton = button("send", Component.translatable("arcana.screen.talk.send", String.valueOf(LongDistanceTalk.MESSAGE_COST)), dx, y + h - 54, dw, 22, () -> false, this::send);
        button("close", Component.literal("X"), x + w - 29, y + 12, 18, 18, () -> false, this::onClose);
        roster = roster();
        updateButton();
    }

    private ArcanaButton button(String id, Component label, int bx, int by, int bw, int bh, BooleanSupplier on, Runnable action) {
        return (ArcanaButton) addRenderableWidget(new ArcanaButton("talk." + id, label, bx, by, bw, bh, "", on, action));
    }

    private String roster() {
        return players().stream().map(p -> p.getProfile().getId().toString()).reduce("", String::concat);
    }

    private void refresh() {
        // Focus and cursor must be captured first, because rebuildWidgets runs init again and
        // replaces both boxes; after that, the field variables point at the new boxes, whose text
        // comes back from filter and draft.
        boolean searching = searchBox != null && searchBox.isFocused();
        boolean writing = messageBox != null && messageBox.isFocused();
        int cursor = searching ? searchBox.getCursorPosition() : writing ? messageBox.getCursorPosition() : 0;
        changed = false;
        rebuildWidgets();
        EditBox field = searching ? searchBox : writing ? messageBox : null;
        if (field != null) {
            setFocused(field);
            field.setCursorPosition(cursor);
            field.setHighlightPos(cursor);
        }
    }

    private void updateButton() {
        // Sending needs a live session, no reply pending, a chosen player and non-blank text.
        sendButton.active = !ended && !pending && !selected.isBlank() && !draft.isBlank();
        messageBox.setEditable(!pending && !ended);
    }

    public Map<String, Object> debug() {
        return Map.of(
                "session", session,
                "selected", selected,
                "draft", draft,
                "pending", pending,
                "ended", ended,
                "search", filter,
                "history", TalkMessages.history(selected).stream().map(Component::getString).toList(),
                "messageScroll", messageScroll
        );
    }

    public void received(String other) {
        // messageScroll counts lines up from the newest, so 0 shows the latest.
        if (selected.equals(other)) messageScroll = 0;
    }

    private List<FormattedCharSequence> messageLines() {
        return TalkMessages.history(selected).stream().flatMap(message -> font.split(message, dw).stream()).toList();
    }

    private int messageRows() {
        // With h 260 this gives (260-190)/11 = 6 visible lines.
        return Math.max(1, (h - 190) / 11);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        // Only the wheel inside the message area scrolls history, one line per notch, with
        // positive values moving toward older lines; with 10 lines and 6 visible the range is 0 to
        // 4.
        if (mx >= dx && mx <= dx + dw && my >= y + 86 && my < y + h - 102) {
            messageScroll = Math.clamp(messageScroll + (int) Math.signum(vertical), 0,
                    Math.max(0, messageLines().size() - messageRows()));
            return true;
        }
        return super.mouseScrolled(mx, my, horizontal, vertical);
    }

    @Override
    public void tick() {
        // && binds before ||, so a rebuild happens when changed is set, or on every 20th tick when
        // the roster differs; ticks only advances while changed is false.
        if (changed || ++ticks % 20 == 0 && !roster.equals(roster())) refresh();
        // Any error notice still on screen clears pending, so the send button comes back after a
        // refused send.
        if (pending && MagicClient.INSTANCE.noticeUntil > MagicClient.INSTANCE.tick
                && MagicClient.INSTANCE.noticeKind.equals("ERROR")) pending = false;
        // Ends locally after DURATION / 20 = 300 seconds.
        if ((System.nanoTime() - opened) / 1_000_000_000L >= LongDistanceTalk.DURATION / 20) ended = true;
        updateButton();
    }

    private void send() {
        // Makes the Enter-key path obey the same conditions as the button.
        if (!sendButton.active) return;
        pending = true;
        updateButton();
        // Builds the address as "token/uuid", the two-part form the server's send splits on "/".
        MagicClient.INSTANCE.send(MagicPackets.Action.TALK_SEND, session + "/" + selected, 0, draft);
    }

    public void notice(String kind, String token) {
        // Ignores notices carrying another session's token.
        if (!session.equals(token)) return;
        if (kind.equals("TALK_SENT")) {
            sent = Component.translatable("arcana.screen.talk.sent");
            pending = false;
            draft = "";
            messageBox.setValue("");
        }
        if (kind.equals("TALK_END")) {
            ended = true;
            pending = false;
        }
        updateButton();
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Key codes 257 and 335 send the message only while the message box has focus.
        if ((key == 257 || key == 335) && messageBox.isFocused()) {
            send();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public void removed() {
        // Sends the close on every removal; the server drops the session only if this token still
        // matches.
        MagicClient.INSTANCE.send(MagicPackets.Action.TALK_CLOSE, session);
        super.removed();
    }

    @Override
    public void onClose() {
        ArcanaAudio.ui("menu_close");
        super.onClose();
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        g.fill(0, 0, width, height, 0xA8090710);
        ArcanaDraw.bookFrame(g, x, y, w, h);
        ArcanaDraw.icon(g, "long_distance_talk", x + 14, y + 10, 24, 0xFFDBC18A);
        ArcanaDraw.text(g, ArcanaDraw.fit(title, w - 88), x + 44, y + 17, 0xFFDBC18A);
        ArcanaDraw.small(g, Component.translatable("arcana.screen.talk.subtitle"), x + 14, y + 37, 0xFF99929F);
        Optional<PlayerInfo> target = players().stream().filter(p -> p.getProfile().getId().toString().equals(selected)).findFirst();
        ArcanaDraw.text(g, ArcanaDraw.fit(target.map(p -> Component.translatable("arcana.screen.talk.to", ArcanaText.user(p.getProfile().getName()))).orElse(Component.translatable("arcana.screen.talk.choose")), dw), dx, y + 55, 0xFFE4DDD3);
        Component hint = Component.translatable(ended ? "arcana.screen.talk.hint.ended" : target.isPresent() ? "arcana.screen.talk.hint.conversation" : players().isEmpty() ? "arcana.screen.talk.hint.no_match" : "arcana.screen.talk.hint.pick");
        ArcanaDraw.small(g, ArcanaDraw.fit(hint, dw), dx, y + 73, 0xFF99929F);
        List<FormattedCharSequence> lines = messageLines();
        int visible = messageRows();
        // Clamps again because the history or the wrap width may have changed since the last
        // scroll.
        messageScroll = Math.clamp(messageScroll, 0, Math.max(0, lines.size() - visible));
        int start = Math.max(0, lines.size() - visible - messageScroll);
        // Shows a reply prompt instead when the chosen conversation has no lines yet.
        if (lines.isEmpty() && target.isPresent()) {
            ArcanaDraw.wrap(g, Component.translatable("arcana.screen.talk.reply"), dx, y + 88, dw, 0xFF99929F, visible);
        } else {
            for (int i = 0; i < visible && start + i < lines.size(); i++) {
                g.drawString(font, lines.get(start + i), dx, y + 88 + i * 11, 0xFFE4DDD3, false);
            }
        }
        ArcanaDraw.small(g, sent, dx, y + h - 98, 0xFFB29AE8);
        Component footer = ended ? Component.translatable("arcana.screen.talk.footer.ended")
                : Component.translatable("arcana.screen.talk.footer.closes", ArcanaText.num(Math.max(0, LongDistanceTalk.DURATION / 20 - (System.nanoTime() - opened) / 1_000_000_000L)));
        ArcanaDraw.small(g, ArcanaDraw.fit(footer, dw), dx, y + h - 20, 0xFF99929F);
        // Widgets are drawn after the custom frame and text so they appear on top of it.
        super.render(g, mx, my, partial);
        MagicClient data = MagicClient.INSTANCE;
        // Shows the current error notice as a tooltip near the mouse, kept at least 20 pixels
        // above the bottom edge.
        if (data.noticeUntil > data.tick && data.noticeKind.equals("ERROR")) g.renderTooltip(font, data.noticeShown(), mx, Math.min(height - 20, my + 14));
    }
}
