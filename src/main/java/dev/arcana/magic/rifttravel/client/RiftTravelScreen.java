/*
 * Shows the rift marks of one server menu session as a paged list of numbered slots, with a detail
 * panel for the selected slot. From this panel the player can save the current spot, import typed
 * coordinates, rename, clear, travel, cycle the follow mode and invade pockets. Every action
 * leaves through send as a Request. The server's next Menu arrives through receive and accept,
 * which rebuilds the slot list, drops confirmations whose slot changed and settles edits still in
 * flight. build lays out widgets from the window size and records a structure signature, so later
 * state changes either rebuild the widgets or only refresh labels and tooltips through update. The
 * selected slot and import text are kept in a static Memory across reopenings on the same
 * connection.
 */
package dev.arcana.magic.rifttravel.client;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;

import dev.arcana.magic.client.ArcanaAudio;
import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.rifttravel.RiftCoordinates;
import dev.arcana.magic.rifttravel.RiftTravelBalance;
import dev.arcana.magic.rifttravel.RiftTravelData;
import dev.arcana.magic.rifttravel.RiftTravelPackets;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.resources.ResourceLocation;

public final class RiftTravelScreen extends Screen {
    public static final String FEATURE = "Rift Travel (screen)";
    /**
     * Slot rows per list page; pages(), pageOf, shown() and the row height in build all divide by
     * it.
     */
    private static final int PAGE = 8;
    /**
     * Ticks between refresh requests while the server keeps answering; tick doubles the gap up to
     * REFRESH_MAX when no menu came since the last request, so the gaps run 40, 80, 160, 320, 640,
     * then 1200.
     */
    private static final int REFRESH = 40;
    private static final int REFRESH_MAX = 1200;
    /**
     * Ticks a Sent import or rename waits for a matching menu before it is dropped, both in settle
     * and in tick.
     */
    private static final int SETTLE = 100;
    /**
     * Ticks during which a follow mode picked here wins over the mode in incoming menus.
     */
    private static final int FOLLOW_HOLD = 30;
    private static final int MASTER = -12958;
    private static final int GREY = -9738889;
    private static final int VOID = -16317427;
    private static final int RIM = -3557633;
    private static final String COORDINATE_HINT = "arcana.screen.rift_travel.box.hint_coordinates";
    private static final String NAME_HINT = "arcana.screen.rift_travel.box.hint_name";
    /**
     * Shared by all instances: written in removed, read once by the constructor and only applied
     * when the connection identity matches; forget clears it.
     */
    private static Memory remembered;

    /**
     * IMPORT means the box holds coordinates; RENAME means it holds a name for the selected mark,
     * entered through arm and left through disarm.
     */
    private enum Context { IMPORT, RENAME }
    /**
     * index runs 0 to 23; a null row is an empty slot. usable requires the mark to be in this
     * world and unsealed; it ignores distance and cost, which travelBlock checks.
     */
    private record Slot(int index, RiftTravelPackets.Row row) {
        boolean empty() { return row == null; }
        boolean sealed() { return row != null && row.sealed(); }
        boolean usable() { return row != null && row.here() && !row.sealed(); }

        /**
         * A mark with a blank name shows the auto name derived from its index.
         */
        Component nameText() {
            return row == null ? Component.translatable("arcana.screen.rift_travel.slot.empty")
                    : (row.name().isBlank() ? RiftTravelData.autoNameText(index) : row.nameText());
        }
    }

    /**
     * An action waiting for confirmation. mark is describe(slot) at ask time, so confirm and
     * accept can tell whether the slot changed. For invade, slot is -1 and text is the pocket
     * owner's UUID string.
     */
    private record Pending(String action, int slot, String text, String mark) { }
    /**
     * An import or rename already sent, with the box text and tick at sending, kept so settle can
     * clear the box once a menu shows the result.
     */
    private record Sent(String action, int slot, String text, int at) { }
    private record Memory(int connection, int selected, String text) { }
    private record Line(Component text, int color) { }

    private RiftTravelPackets.Menu menu;
    private List<Slot> slots;
    private int selected = -1;
    private int page;
    /**
     * Screen-local tick counter; receivedAt, lastRequest, followHold and Sent.at are all measured
     * against it.
     */
    private int ticks;
    private int receivedAt;
    private int lastRequest;
    private int refreshEvery = REFRESH;
    /**
     * Tick until which follow keeps the locally chosen value even if a menu reports another.
     */
    private int followHold;
    private int x, y, w, h;
    private int bodyY, bodyBottom;
    private int listX, listY, listW, rowH;
    private int detailX, detailW;
    private int boxY, feedbackY, actionsY, travelY;
    private Context context = Context.IMPORT;
    /**
     * Set by arm; mouseClicked puts focus back on the box after the click is dispatched, since the
     * clicked button would otherwise keep it.
     */
    private boolean focusBox;
    private String text = "";
    /**
     * Text that arm placed in the box; while the box still equals it, choose swaps in the next
     * slot's name and disarm empties the box, while edited text is left alone.
     */
    private String prefill;
    private String follow;
    /**
     * Signature from structure() at the last build; render and refit rebuild when it no longer
     * matches.
     */
    private String structure = "";
    /**
     * Text that parsed was computed for; accept nulls it to force a reparse, because the bounds
     * check reads the menu's height limits.
     */
    private String parsedText;
    private Component status = Component.empty();
    private RiftCoordinates.Parsed parsed;
    private Pending pending;
    private Sent sent;
    private boolean awaiting;
    private boolean dirty;
    private final long opened = System.nanoTime();
    /**
     * Notice expiry seen when the screen opened; footerLine only shows error notices that expire
     * later, so an older notice does not carry into this screen.
     */
    private final long noticeFloor;
    private long statusAt = Long.MIN_VALUE;
    /**
     * Starts a second before opening, so the 200 ms page-turn fade in render is already over on
     * the first frame.
     */
    private long turned = opened - 1_000_000_000L;
    private EditBox box;
    private ArcanaButton travel;
    private ArcanaButton save;
    private ArcanaButton load;
    private ArcanaButton rename;
    private ArcanaButton clear;
    private ArcanaButton confirm;
    private ArcanaButton cancel;
    private ArcanaButton followers;
    private ArcanaButton previous;
    private ArcanaButton next;
    private ArcanaButton invade;
    /**
     * Index into menu.invasions(); invasion() and turnTarget wrap it with floorMod, so it stays
     * valid when the list shrinks.
     */
    private int target;
    private final List<ArcanaButton> rows = new ArrayList<>();
    /**
     * Last tooltip value given to each button, so the per-frame update does not create an
     * identical Tooltip again.
     */
    private final Map<ArcanaButton, Component> tips = new HashMap<>();

    /**
     * Builds slots and takes follow from the menu, restores memory from an earlier screen, chooses
     * a selection and page, and shows the menu's status as fresh.
     */
    public RiftTravelScreen(RiftTravelPackets.Menu menu) {
        super(Component.translatable("arcana.screen.rift_travel.title"));
        this.menu = menu;
        this.slots = slots(menu);
        this.follow = menu.follow();
        this.noticeFloor = MagicClient.INSTANCE.noticeUntil;
        Memory memory = remembered;
        // Text is cut to 128 characters, the EditBox's maximum length set in build.
        if (memory != null && memory.connection() == connection()) {
            selected = memory.selected();
            text = memory.text().length() > 128
                    ? memory.text().substring(0, 128) : memory.text();
        }
        Slot chosen = find(selected);
        // A remembered slot that is gone, or that is usable but under 8 blocks away and so cannot
        // be travelled to, is replaced by firstChoice.
        if (chosen == null || (chosen.usable() && chosen.row().distance() < 8)) selected = firstChoice();
        page = pageOf(selected);
        take(menu.statusText(), true);
        ArcanaAudio.ui("menu_open");
    }

    static void forget() { remembered = null; }

    /**
     * Identifies the current connection by the packet listener's identity hash, or 0 with no
     * connection, so memory from another connection is ignored.
     */
    private static int connection() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection == null ? 0 : System.identityHashCode(connection);
    }

    public UUID session() { return menu.session(); }

    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Left empty because render paints its own full-screen dim fill and frame.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTicks) { }

    /**
     * Keeps the first row per index whose dimension is not blank, then lists indices 0 to 23:
     * every index below capacity, and higher ones only when they hold a mark. Rows with other
     * indices are dropped. Example: capacity 4 with marks at 2 and 10 gives slots 0, 1, 2, 3 and
     * 10, the last holding a mark above capacity.
     */
    private static List<Slot> slots(RiftTravelPackets.Menu menu) {
        TreeMap<Integer, RiftTravelPackets.Row> marks = new TreeMap<>();
        for (RiftTravelPackets.Row row : menu.rows()) {
            if (!row.dimension().isBlank()) marks.putIfAbsent(row.index(), row);
        }
        ArrayList<Slot> result = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            RiftTravelPackets.Row row = marks.get(i);
            if (i < menu.capacity() || row != null) result.add(new Slot(i, row));
        }
        return List.copyOf(result);
    }

    /**
     * Linear search by slot index, not list position; returns null when the index is not listed,
     * including -1.
     */
    private Slot find(int index) {
        for (Slot slot : slots) if (slot.index() == index) return slot;
        return null;
    }

    private Slot current() { return find(selected); }

    /**
     * Prefers the first usable mark at least 8 blocks away, then the first empty slot, then the
     * first slot at all, and -1 when there are no slots.
     */
    private int firstChoice() {
        for (Slot slot : slots) {
            if (slot.usable() && slot.row().distance() >= 8) return slot.index();
        }
        for (Slot slot : slots) if (slot.empty()) return slot.index();
        return slots.isEmpty() ? -1 : slots.getFirst().index();
    }

    /**
     * Ceiling division with a floor of one page; 13 slots give (13 + 7) / 8 = 2 pages, and 0 slots
     * still give 1.
     */
    private int pages() { return Math.max(1, (slots.size() + PAGE - 1) / PAGE); }

    /**
     * Pages follow list position, not slot index: in the 0, 1, 2, 3, 10 example, slot 10 sits at
     * position 4 and so on page 0. An unknown index maps to page 0.
     */
    private int pageOf(int index) {
        for (int i = 0; i < slots.size(); i++) if (slots.get(i).index() == index) return i / PAGE;
        return 0;
    }

    /**
     * from is clamped, so a page past the end yields an empty list rather than an exception.
     */
    private List<Slot> shown() {
        int from = Math.min(slots.size(), page * PAGE);
        return slots.subList(from, Math.min(slots.size(), from + PAGE));
    }

    /**
     * Fingerprint of every field a confirmation depends on; an empty slot gives "", so a slot that
     * empties or refills compares unequal.
     */
    private static String describe(Slot slot) {
        if (slot.empty()) return "";
        RiftTravelPackets.Row row = slot.row();
        return row.name() + "|" + row.dimension() + "|" + row.x() + "|" + row.y() + "|" + row.z()
                + "|" + row.surface() + "|" + row.sealed();
    }

    @Override
    protected void init() {
        Guard.run(FEATURE, this::build);
    }

    /**
     * Recomputes the whole layout from the window size and recreates every widget; rows and tips
     * are cleared first because each build adds fresh buttons.
     */
    private void build() {
        rows.clear();
        tips.clear();
        // The panel is at most 440 by 300 and keeps 10 and 6 pixel margins on smaller windows.
        w = Math.min(440, width - 20);
        h = Math.min(300, height - 12);
        x = (width - w) / 2;
        y = (height - h) / 2;

        bodyY = y + 48;
        bodyBottom = y + h - 26;
        listX = x + 14;
        // The list takes 47 % of the inner width, clamped to 120 to 206; with w = 440 that is (412
        // * 0.47) = 193.
        listW = Math.clamp((int) ((w - 28) * 0.47), 120, 206);
        listY = bodyY + 16;
        // Splits the list height over the page; with h = 300 the list spans 274 - 64 = 210 pixels,
        // so rowH = 26, which marks treats as tall enough for two text lines.
        rowH = Math.clamp((bodyBottom - listY) / PAGE, 16, 28);
        detailX = listX + listW + 12;
        detailW = Math.max(60, x + w - 14 - detailX);
        // The right column is stacked upward from the travel button: the two action rows sit 48
        // pixels above it, feedback 24 above those and the box 21 above the feedback.
        travelY = bodyBottom - 20;
        actionsY = travelY - 48;
        feedbackY = actionsY - 24;
        boxY = feedbackY - 21;

        // The page count may have shrunk since the last build, for example after marks beyond
        // capacity were cleared.
        page = Math.clamp(page, 0, pages() - 1);
        button("close", Component.literal("X"), x + w - 30, y + 10, 18, 18, () -> false, this::onClose);
        // Only offered when the menu lingers; a left click cycles forward, a right click backward.
        followers = menu.lingers()
                ? button("follow", Component.empty(), x + w - 142, y + 10, 106, 18, () -> false, () -> cycle(1))
                        .onRightClick(() -> Guard.run(FEATURE, () -> cycle(-1)))
                : null;
        invade = null;
        if (!menu.invasions().isEmpty()) {
            // Beside the master tag, in whatever the corner leaves free: it
            // must never reach the followers button whatever the title width.
            int heading = font.width(getTitle()) + font.width(" ")
                    + font.width(Component.translatable("arcana.screen.rift_travel.master"));
            int right = followers != null ? x + w - 148 : x + w - 36;
            // The invade button is at most 124 and at least 60 wide and is right-aligned to the
            // followers button or the close button. With w = 440 and followers shown, right is x +
            // 292; a 100-pixel heading leaves 292 - 140 = 152, so the width is 124.
            int width = Math.min(124, Math.max(60, right - (x + 40 + heading)));
            invade = button("invade", Component.empty(), right - width, y + 10, width, 18,
                    () -> pending != null && pending.action().equals("invade"), this::invade)
                    .onRightClick(() -> Guard.run(FEATURE, () -> turnTarget(1)));
        }

        // One button per shown slot, each lit while its slot is selected.
        List<Slot> shown = shown();
        for (int i = 0; i < shown.size(); i++) {
            int index = shown.get(i).index();
            rows.add(button("row." + index, Component.empty(), listX, listY + i * rowH, listW, rowH - 2,
                    () -> selected == index, () -> choose(index)));
        }
        next = null;
        previous = null;
        if (pages() > 1) {
            previous = button("page.prev", Component.literal("<"), listX + listW - 58, bodyY, 18, 13,
                    () -> false, () -> turn(-1));
            next = button("page.next", Component.literal(">"), listX + listW - 18, bodyY, 18, 13,
                    () -> false, () -> turn(1));
        }

        // The box is recreated on every build and refilled from text, so typed text survives
        // rebuilds; rebuild restores its focus and cursor.
        box = new EditBox(font, detailX, boxY, detailW, 18,
                Component.translatable("arcana.screen.rift_travel.box.label"));
        box.setMaxLength(128);
        box.setValue(text);
        box.setHint(Component.translatable(context == Context.RENAME ? NAME_HINT : COORDINATE_HINT));
        box.setResponder(this::typed);
        addRenderableWidget(box);

        int half = (detailW - 6) / 2;
        cancel = null;
        confirm = null;
        clear = null;
        rename = null;
        load = null;
        save = null;
        // While a confirmation is pending, confirm and cancel replace save, import, rename and
        // clear in the second action row.
        if (pending != null) {
            confirm = button("confirm", confirmLabel(pending.action()), detailX, actionsY + 24,
                    half, 20, () -> true, this::confirm);
            cancel = button("cancel", Component.translatable("arcana.screen.rift_travel.button.cancel"),
                    detailX + half + 6, actionsY + 24, detailW - half - 6, 20, () -> false, this::cancelPending);
        } else {
            save = button("save", Component.translatable("arcana.screen.rift_travel.button.save"),
                    detailX, actionsY, half, 20, () -> false, this::save);
            load = button("import", Component.translatable("arcana.screen.rift_travel.button.import"),
                    detailX + half + 6, actionsY, detailW - half - 6, 20, () -> false, this::load);
            rename = button("rename", Component.translatable("arcana.screen.rift_travel.button.rename"),
                    detailX, actionsY + 24, half, 20, () -> context == Context.RENAME, this::rename);
            clear = button("clear", Component.translatable("arcana.screen.rift_travel.button.clear"),
                    detailX + half + 6, actionsY + 24, detailW - half - 6, 20, () -> false, this::clearMark);
        }
        travel = button("travel", Component.translatable("arcana.screen.rift_travel.button.travel"),
                detailX, travelY, detailW, 20, () -> false, this::travel);

        // Stores the signature of what was just built and clears dirty, then fills labels and
        // tooltips for the new widgets.
        structure = structure();
        dirty = false;
        update();
    }

    /**
     * Any action other than save, import or invade, which in practice is clear, gets the forget
     * label.
     */
    private static Component confirmLabel(String action) {
        return switch (action) {
            case "save" -> Component.translatable("arcana.screen.rift_travel.button.confirm_save");
            case "import" -> Component.translatable("arcana.screen.rift_travel.button.confirm_import");
            case "invade" -> Component.translatable("arcana.screen.rift_travel.button.confirm_invade");
            default -> Component.translatable("arcana.screen.rift_travel.button.confirm_clear");
        };
    }

    /**
     * Every button's action runs through Guard.run under this screen's feature name, and its id
     * gets the rift_travel prefix.
     */
    private ArcanaButton button(String id, Component label, int bx, int by, int bw, int bh,
            BooleanSupplier on, Runnable action) {
        return addRenderableWidget(new ArcanaButton("rift_travel." + id, label, bx, by, bw, bh, "",
                on, () -> Guard.run(FEATURE, action)));
    }

    /**
     * Encodes every input that changes which widgets exist or where they sit: size, page, page
     * count, shown indices, pending action, naming, lingering and whether there are invasions. An
     * example is 854x480/0/2/0,1,2,3,4,5,6,7,/-/true/false/true.
     */
    private String structure() {
        StringBuilder builder = new StringBuilder()
                .append(width).append('x').append(height).append('/').append(page).append('/').append(pages()).append('/');
        for (Slot slot : shown()) builder.append(slot.index()).append(',');
        return builder.append('/').append(pending == null ? "-" : pending.action())
                .append('/').append(menu.naming()).append('/').append(menu.lingers())
                .append('/').append(menu.invasions().isEmpty()).toString();
    }

    /**
     * rebuildWidgets clears the widgets and runs init again, which creates a new EditBox, so focus
     * and cursor are carried over with the cursor clamped to the current text length.
     */
    private void rebuild() {
        if (minecraft == null) return;
        boolean focused = box != null && box.isFocused();
        int cursor = box == null ? text.length() : box.getCursorPosition();
        rebuildWidgets();
        if (focused && box != null) {
            setFocused(box);
            box.moveCursorTo(Math.min(cursor, text.length()), false);
        }
    }

    /**
     * Rebuilds only when the widget structure changed; otherwise it refreshes labels and tooltips
     * in place.
     */
    private void refit() {
        if (!structure().equals(structure)) rebuild();
        else update();
    }

    @Override
    public void setFocused(GuiEventListener listener) {
        // Only this screen's own widgets may take the focus.
        super.setFocused(listener != null && !children().contains(listener) ? null : listener);
    }

    /**
     * Runs every frame from render and after each state change, setting active flags, labels and
     * tooltips from the selected slot, the parse result, cooldown and magicule. label and tip skip
     * unchanged values, so calling it often is cheap.
     */
    private void update() {
        Slot slot = current();
        Component block = travelBlock(slot);
        if (travel != null) {
            travel.active = block == null;
            long cooldown = cooldown();
            // The plain label shows when nothing usable is selected, seconds left while cooling
            // down, and the magicule cost otherwise.
            label(travel, slot == null || !slot.usable()
                    ? Component.translatable("arcana.screen.rift_travel.button.travel")
                    : cooldown > 0 ? Component.translatable("arcana.screen.rift_travel.button.travel_in", seconds(cooldown))
                            : Component.translatable("arcana.screen.rift_travel.button.travel_cost",
                                    String.valueOf(slot.row().cost())));
            // When block is null, travelBlock has already ruled out a null or empty slot, so
            // slot.row() is present in the else branch.
            tip(travel, block != null ? block : Component.translatable("arcana.screen.rift_travel.tip.travel",
                    slot.nameText(), blocks(slot.row().distance())));
        }
        if (save != null) {
            // Saving into any unsealed slot is allowed; over a filled slot it goes through a
            // confirmation, so the tooltip warns more strongly when the mark has a custom name.
            save.active = slot != null && !slot.sealed();
            tip(save, slot == null ? Component.translatable("arcana.screen.rift_travel.tip.choose_first")
                    : slot.sealed() ? Component.translatable("arcana.screen.rift_travel.tip.sealed")
                    : slot.empty() ? Component.translatable("arcana.screen.rift_travel.tip.save_empty",
                            String.valueOf(slot.index() + 1))
                    : Component.translatable(slot.row().custom()
                            ? "arcana.screen.rift_travel.tip.save_replace_named"
                            : "arcana.screen.rift_travel.tip.save_replace", slot.nameText()));
        }
        RiftCoordinates.Parsed check = parsed();
        if (load != null) {
            // Import also needs a parse that passed both the syntax check and the height bounds in
            // parsed().
            load.active = slot != null && !slot.sealed() && check.ok();
            tip(load, slot == null ? Component.translatable("arcana.screen.rift_travel.tip.choose_first")
                    : slot.sealed() ? Component.translatable("arcana.screen.rift_travel.tip.sealed")
                    : text.isBlank() ? Component.translatable("arcana.screen.rift_travel.tip.import_type_first")
                    : !check.ok() ? check.errorText()
                    : slot.empty() ? Component.translatable("arcana.screen.rift_travel.tip.import_empty",
                            preview(check.point()), String.valueOf(slot.index() + 1))
                    : Component.translatable("arcana.screen.rift_travel.tip.import_replace",
                            slot.nameText(), preview(check.point())));
        }
        if (rename != null) {
            rename.active = menu.naming() && slot != null && !slot.empty();
            String name = RiftTravelData.sanitizeName(text);
            // The tooltip states what the next press will do: open naming when the box is blank in
            // import mode, restore the auto name when the text sanitizes to nothing, or apply the
            // sanitized name.
            tip(rename, !menu.naming() ? Component.translatable("arcana.screen.rift_travel.tip.rename_master")
                    : slot == null || slot.empty() ? Component.translatable("arcana.screen.rift_travel.tip.rename_choose")
                    : context == Context.IMPORT && text.isBlank()
                    ? Component.translatable("arcana.screen.rift_travel.tip.rename_start")
                    : name.isEmpty() ? Component.translatable("arcana.screen.rift_travel.tip.rename_restore",
                            RiftTravelData.autoNameText(slot.index()))
                    : Component.translatable("arcana.screen.rift_travel.tip.rename_named",
                            ArcanaText.user(name)));
        }
        if (clear != null) {
            clear.active = slot != null && !slot.empty();
            tip(clear, slot == null || slot.empty()
                    ? Component.translatable("arcana.screen.rift_travel.tip.clear_nothing")
                    : Component.translatable("arcana.screen.rift_travel.tip.clear_forget", slot.nameText()));
        }
        if (confirm != null && pending != null) tip(confirm, question());
        if (cancel != null) tip(cancel, Component.translatable("arcana.screen.rift_travel.tip.cancel"));
        if (followers != null) {
            label(followers, followersLabel(follow));
            // The menu's tier is normalised by RiftTravelBalance; linger ticks are shown as whole
            // seconds at 20 ticks each.
            int tier = RiftTravelBalance.tier(menu.tier());
            tip(followers, Component.translatable("arcana.screen.rift_travel.tip.followers",
                    String.valueOf(RiftTravelBalance.lingerTicks(tier) / 20),
                    String.valueOf(RiftTravelBalance.followers(tier))));
        }
        if (invade != null) {
            RiftTravelPackets.Invasion pocket = invasion();
            Component barred = invadeBlock(pocket);
            // The pocket name is fitted to the button width minus 10 pixels; with no pocket the
            // tooltip is removed.
            label(invade, pocket == null ? Component.translatable("arcana.screen.rift_travel.button.invade")
                    : fit(Component.translatable("arcana.screen.rift_travel.button.invade_named",
                            ArcanaText.user(pocket.name())), invade.getWidth() - 10));
            tip(invade, pocket == null ? null : invadeTip(pocket, barred));
        }
        if (previous != null) previous.active = page > 0;
        if (next != null) next.active = page < pages() - 1;
        List<Slot> shown = shown();
        // Bounded by both lists because rows only changes on rebuild while shown() follows the
        // current slots.
        for (int i = 0; i < rows.size() && i < shown.size(); i++) tip(rows.get(i), rowTip(shown.get(i)));
    }

    /**
     * True when the client's current tier of the rift travel form is below its unlocked tier; this
     * only chooses which sealed message variant to show.
     */
    private static boolean formSealed() {
        MagicClient data = MagicClient.INSTANCE;
        return data.tier("arcana:rift_travel") < data.unlocked("arcana:rift_travel");
    }

    /**
     * Returns the first reason travel is refused, checked in a fixed order, or null when travel
     * may proceed; travel() and hint() rely on null meaning allowed.
     */
    private Component travelBlock(Slot slot) {
        if (slot == null || slot.empty()) return Component.translatable("arcana.screen.rift_travel.block.choose");
        RiftTravelPackets.Row row = slot.row();
        if (row.sealed()) return Component.translatable(formSealed()
                ? "arcana.screen.rift_travel.block.sealed_form"
                : "arcana.screen.rift_travel.block.sealed");
        if (!row.here()) return Component.translatable("arcana.screen.rift_travel.block.other_world",
                phrase(row.dimension()));
        // 8 blocks is the same minimum distance used by the constructor and firstChoice.
        if (row.distance() < 8) return Component.translatable(
                "arcana.screen.rift_travel.block.too_close", String.valueOf(8));
        long cooldown = cooldown();
        if (cooldown > 0) return Component.translatable("arcana.screen.rift_travel.block.cooldown", seconds(cooldown));
        if (magicule() < row.cost()) return Component.translatable("arcana.screen.rift_travel.block.unpaid",
                String.valueOf(row.cost()), String.valueOf((int) Math.floor(magicule())));
        if (pending != null) return Component.translatable("arcana.screen.rift_travel.block.pending");
        return null;
    }

    /**
     * Requires pending to be non-null. The invade question looks the pocket up again by owner, so
     * a pocket gone from the latest menu reads as out of reach.
     */
    private Component question() {
        if (pending.action().equals("invade")) {
            RiftTravelPackets.Invasion pocket = invasion(pending.text());
            return pocket == null
                    ? Component.translatable("arcana.screen.rift_travel.status.out_of_reach")
                    : Component.translatable("arcana.screen.rift_travel.question.invade",
                            ArcanaText.user(pocket.name()), blocks(pocket.distance()), String.valueOf(pocket.cost()));
        }
        Slot slot = find(pending.slot());
        return switch (pending.action()) {
            case "save" -> slot == null
                    ? Component.translatable("arcana.screen.rift_travel.question.save_unknown")
                    : Component.translatable("arcana.screen.rift_travel.question.save_known", slot.nameText());
            case "import" -> {
                // Import confirmations preview the stored text; if it no longer parses, the raw
                // text is shown instead.
                RiftCoordinates.Point point = RiftCoordinates.syntax(pending.text()).point();
                Component where = point == null ? ArcanaText.user(pending.text()) : preview(point);
                yield slot == null
                        ? Component.translatable("arcana.screen.rift_travel.question.import_unknown", where)
                        : Component.translatable("arcana.screen.rift_travel.question.import_known", slot.nameText(), where);
            }
            default -> slot == null
                    ? Component.translatable("arcana.screen.rift_travel.question.forget_unknown")
                    : Component.translatable("arcana.screen.rift_travel.question.forget_known", slot.nameText());
        };
    }

    /**
     * Tooltip for a list row; the where part always names the dimension and coordinates, and the
     * rest depends on sealed, elsewhere or here.
     */
    private Component rowTip(Slot slot) {
        if (slot.empty()) return Component.translatable("arcana.screen.rift_travel.row.empty",
                String.valueOf(slot.index() + 1));
        RiftTravelPackets.Row row = slot.row();
        Component where = Component.translatable("arcana.screen.rift_travel.row.where",
                dimension(row.dimension()), coordinates(row));
        if (row.sealed()) return Component.translatable(formSealed()
                ? "arcana.screen.rift_travel.row.sealed_form"
                : "arcana.screen.rift_travel.row.sealed", slot.nameText(), where);
        if (!row.here()) return Component.translatable("arcana.screen.rift_travel.row.elsewhere",
                slot.nameText(), where, phrase(row.dimension()));
        return Component.translatable("arcana.screen.rift_travel.row.here",
                slot.nameText(), where, blocks(row.distance()), String.valueOf(row.cost()));
    }

    /**
     * Adds the block reason as a second line when there is one and, when several pockets exist,
     * wraps it with the 1-based position among them, such as 2 of 3, so right click can be
     * discovered.
     */
    private Component invadeTip(RiftTravelPackets.Invasion pocket, Component barred) {
        Component tip = Component.translatable("arcana.screen.rift_travel.tip.invade",
                ArcanaText.user(pocket.name()), blocks(pocket.distance()), String.valueOf(pocket.cost()));
        if (barred != null) tip = Component.translatable("arcana.screen.rift_travel.lines", tip, barred);
        if (menu.invasions().size() > 1) {
            tip = Component.translatable("arcana.screen.rift_travel.tip.invade_next",
                    tip, String.valueOf(target + 1), String.valueOf(menu.invasions().size()));
        }
        return tip;
    }

    /**
     * The containsKey check lets the first null value still be applied; a null or blank value
     * removes the tooltip.
     */
    private void tip(ArcanaButton button, Component value) {
        if (button == null || tips.containsKey(button) && Objects.equals(value, tips.get(button))) return;
        tips.put(button, value);
        button.setTooltip(value == null || value.getString().isBlank() ? null : Tooltip.create(value));
    }

    private static void label(ArcanaButton button, Component value) {
        if (button != null && !Objects.equals(button.getMessage(), value)) button.setMessage(value);
    }

    /**
     * Picking another slot drops a confirmation meant for a different slot. In rename mode an
     * empty slot leaves naming, and an untouched prefill is swapped for the new slot's name while
     * edited text stays.
     */
    private void choose(int index) {
        if (index == selected) return;
        selected = index;
        if (pending != null && pending.slot() != index) pending = null;
        Slot slot = current();
        if (context == Context.RENAME) {
            if (slot == null || slot.empty()) disarm();
            else if (prefill != null && text.equals(prefill)) {
                prefill = slot.row().custom() ? slot.row().name() : "";
                setText(prefill);
            }
        }
        refit();
    }

    /**
     * Clamped to the valid pages; it restarts the list fade and rebuilds because row buttons exist
     * only for the shown page.
     */
    private void turn(int direction) {
        int to = Math.clamp(page + direction, 0, pages() - 1);
        if (to == page) return;
        page = to;
        turned = System.nanoTime();
        rebuild();
    }

    /**
     * An empty slot is saved at once; a filled one is overwritten only after confirmation.
     */
    private void save() {
        Slot slot = current();
        if (slot == null || slot.sealed()) return;
        if (!slot.empty()) ask("save", slot, "");
        else send("save", slot.index(), "");
    }

    /**
     * The request carries trimmed text, while Sent keeps the untrimmed box text so settle can
     * compare it with the box and clear it.
     */
    private void load() {
        Slot slot = current();
        if (slot == null || slot.sealed() || !parsed().ok()) return;
        if (!slot.empty()) ask("import", slot, text.trim());
        else {
            send("import", slot.index(), text.trim());
            sent = new Sent("import", slot.index(), text, ticks);
        }
    }

    /**
     * A first press in import mode with a blank box only enters naming. Later presses send the box
     * text as-is; text that sanitizes to nothing is settled once the mark no longer has a custom
     * name.
     */
    private void rename() {
        Slot slot = current();
        if (slot == null || slot.empty() || !menu.naming()) return;
        if (context == Context.IMPORT && text.isBlank()) {
            arm(slot);
            return;
        }
        send("rename", slot.index(), text);
        sent = new Sent("rename", slot.index(), text, ticks);
    }

    /**
     * Clearing always asks first, even though it needs no text.
     */
    private void clearMark() {
        Slot slot = current();
        if (slot != null && !slot.empty()) ask("clear", slot, "");
    }

    /**
     * Snapshots the slot through describe so confirm and accept can cancel the question if the
     * server changes the slot first; rebuild swaps in confirm and cancel.
     */
    private void ask(String action, Slot slot, String value) {
        pending = new Pending(action, slot.index(), value, describe(slot));
        rebuild();
    }

    /**
     * pending is cleared before anything else, so the rebuild brings back the normal buttons.
     * Invasions are checked again against the current menu and cooldown, and on success the screen
     * departs the session and closes. Other actions are sent only if the slot still matches the
     * fingerprint taken when asking.
     */
    private void confirm() {
        Pending asked = pending;
        pending = null;
        if (asked != null && asked.action().equals("invade")) {
            RiftTravelPackets.Invasion pocket = invasion(asked.text());
            Component block = pocket == null ? Component.translatable("arcana.screen.rift_travel.status.out_of_reach")
                    : invadeBlock(pocket);
            if (block == null && minecraft != null) {
                RiftTravelMenuClient.depart(menu.session());
                send("invade", -1, asked.text());
                minecraft.setScreen(null);
            } else {
                // block is null here only when minecraft is null, which gets the generic failure
                // status.
                local(block == null ? Component.translatable("arcana.screen.rift_travel.status.failed") : block);
                rebuild();
            }
            return;
        }
        Slot slot = asked == null ? null : find(asked.slot());
        if (slot == null || !describe(slot).equals(asked.mark())) {
            if (asked != null) local(Component.translatable("arcana.screen.rift_travel.status.changed"));
        } else {
            send(asked.action(), asked.slot(), asked.text());
            // Only imports are tracked in sent here; saves and clears are not settled against
            // later menus.
            if (asked.action().equals("import")) sent = new Sent("import", asked.slot(), text, ticks);
        }
        rebuild();
    }

    private void cancelPending() {
        pending = null;
        rebuild();
    }

    /**
     * travelBlock is checked again at click time, and it refuses a null slot, so slot is non-null
     * past the guard; departure is recorded before the request goes out and the screen closes.
     */
    private void travel() {
        Slot slot = current();
        if (minecraft == null || travelBlock(slot) != null) return;
        RiftTravelMenuClient.depart(menu.session());
        send("travel", slot.index(), "");
        minecraft.setScreen(null);
    }

    /**
     * Wraps target into range because a newer menu may list fewer pockets.
     */
    private RiftTravelPackets.Invasion invasion() {
        List<RiftTravelPackets.Invasion> list = menu.invasions();
        if (list.isEmpty()) return null;
        target = Math.floorMod(target, list.size());
        return list.get(target);
    }

    /**
     * Matches by the owner UUID's string form, the same form stored in Pending.text.
     */
    private RiftTravelPackets.Invasion invasion(String owner) {
        for (RiftTravelPackets.Invasion pocket : menu.invasions()) {
            if (pocket.owner().toString().equals(owner)) return pocket;
        }
        return null;
    }

    private Component invadeBlock(RiftTravelPackets.Invasion pocket) {
        if (pocket == null) return Component.translatable("arcana.screen.rift_travel.block.no_pocket");
        long cooldown = cooldown();
        if (cooldown > 0) return Component.translatable("arcana.screen.rift_travel.block.cooldown", seconds(cooldown));
        if (magicule() < pocket.cost()) return Component.translatable("arcana.screen.rift_travel.block.unpaid",
                String.valueOf(pocket.cost()), String.valueOf((int) Math.floor(magicule())));
        return null;
    }

    /**
     * A second press on the same target confirms; a blocked target only shows the reason in the
     * footer and nothing is sent.
     */
    private void invade() {
        RiftTravelPackets.Invasion pocket = invasion();
        if (pocket == null) return;
        if (pending != null && pending.action().equals("invade")
                && pending.text().equals(pocket.owner().toString())) {
            confirm();
            return;
        }
        Component block = invadeBlock(pocket);
        if (block != null) local(block);
        else {
            pending = new Pending("invade", -1, pocket.owner().toString(), "");
            rebuild();
        }
    }

    /**
     * Right click on the invade button; it does nothing with fewer than two pockets and drops a
     * pending invade so the confirmation never names a different pocket than the button.
     */
    private void turnTarget(int direction) {
        if (menu.invasions().size() < 2) return;
        target = Math.floorMod(target + direction, menu.invasions().size());
        if (pending != null && pending.action().equals("invade")) pending = null;
        refit();
    }

    /**
     * Steps through the Follow values with wraparound in either direction, sends the choice and
     * holds it for FOLLOW_HOLD ticks so menus still carrying the old mode do not flip the label
     * back; only update runs, since the structure is unchanged.
     */
    private void cycle(int direction) {
        RiftTravelData.Follow[] values = RiftTravelData.Follow.values();
        follow = values[Math.floorMod(RiftTravelData.Follow.of(follow).ordinal() + direction, values.length)].id();
        followHold = ticks + FOLLOW_HOLD;
        send("follow", -1, follow);
        update();
    }

    /**
     * Enters naming with the mark's custom name, or an empty box, and selects all of it by putting
     * the cursor at the end and the highlight at 0. focusBox makes mouseClicked restore focus to
     * the box after the button click.
     */
    private void arm(Slot slot) {
        context = Context.RENAME;
        prefill = slot.row().custom() ? slot.row().name() : "";
        setText(prefill);
        if (box != null) {
            box.setHint(Component.translatable(NAME_HINT));
            setFocused(box);
            focusBox = true;
            box.moveCursorToEnd(false);
            box.setHighlightPos(0);
        }
        update();
    }

    /**
     * Empties the box only when it still holds the untouched prefill, so a name the player typed
     * survives leaving naming.
     */
    private void disarm() {
        if (prefill != null && text.equals(prefill)) setText("");
        context = Context.IMPORT;
        prefill = null;
        if (box != null) box.setHint(Component.translatable(COORDINATE_HINT));
        update();
    }

    /**
     * Only pushes into the box when it differs, so setting text from code does not go round
     * through the responder for nothing.
     */
    private void setText(String value) {
        text = value;
        if (box != null && !box.getValue().equals(value)) box.setValue(value);
    }

    /**
     * Any edit drops a pending import because it was confirmed for the old text; dirty defers the
     * rebuild to the next tick or frame instead of rebuilding inside the box's own callback.
     */
    private void typed(String value) {
        if (value.equals(text)) return;
        text = value;
        if (pending != null && pending.action().equals("import")) {
            pending = null;
            dirty = true;
        }
    }

    /**
     * Only non-refresh actions mark a reply as awaited, so the next status counts as fresh; every
     * request, refresh included, restarts the refresh interval.
     */
    private void send(String action, int slot, String value) {
        if (!action.equals("refresh")) awaiting = true;
        lastRequest = ticks;
        RiftTravelMenuClient.send(new RiftTravelPackets.Request(menu.session(), action, slot, value));
    }

    public void receive(RiftTravelPackets.Menu nextMenu) {
        Guard.run(FEATURE, () -> accept(nextMenu));
    }

    /**
     * A menu for another session is taken only when it is open, replacing the session; otherwise
     * it is ignored.
     */
    private void accept(RiftTravelPackets.Menu nextMenu) {
        boolean same = nextMenu.session().equals(menu.session());
        if (!same && !nextMenu.open()) return;
        menu = nextMenu;
        slots = slots(nextMenu);
        receivedAt = ticks;
        // A follow mode just picked here is kept for a short while, until the
        // server's answer matches it or the hold runs out.
        if (ticks >= followHold || nextMenu.follow().equals(follow)) {
            follow = nextMenu.follow();
            followHold = 0;
        }
        parsedText = null;
        // A status counts as fresh after a user action or for a new session, so repeating the same
        // text still restarts its footer time.
        take(nextMenu.statusText(), awaiting || !same);
        awaiting = false;
        if (!menu.naming() && context == Context.RENAME) disarm();
        // If the selected slot disappeared, the selection falls back to firstChoice and the page
        // jumps to it; otherwise the page is only clamped.
        if (find(selected) == null) {
            selected = firstChoice();
            page = pageOf(selected);
        }
        page = Math.clamp(page, 0, pages() - 1);
        // Confirmations are dropped when their pocket left the list or their slot no longer
        // matches its fingerprint, with a footer message saying so.
        if (pending != null && pending.action().equals("invade")) {
            if (invasion(pending.text()) == null) {
                pending = null;
                local(Component.translatable("arcana.screen.rift_travel.status.out_of_reach"));
            }
        } else if (pending != null) {
            Slot slot = find(pending.slot());
            if (slot == null || !describe(slot).equals(pending.mark())) {
                pending = null;
                local(Component.translatable("arcana.screen.rift_travel.status.changed"));
            }
        }
        settle();
        refit();
    }

    /**
     * An import counts as done when the slot has a mark with the same surface flag within one
     * block on x and z, and on y unless it is a surface point, in the typed dimension if one was
     * given. Example: sent "100 64 -20", row 100, 65, -20, is done. A rename is done when the
     * mark's custom name equals the sanitized text.
     */
    private void settle() {
        if (sent == null) return;
        Slot slot = find(sent.slot());
        boolean done = false;
        if (slot != null && !slot.empty()) {
            RiftTravelPackets.Row row = slot.row();
            if (sent.action().equals("import")) {
                RiftCoordinates.Point point = RiftCoordinates.syntax(sent.text()).point();
                done = point != null && row.surface() == point.surface()
                        && Math.abs(row.x() - point.x()) <= 1
                        && Math.abs(row.z() - point.z()) <= 1
                        && (point.surface() || Math.abs(row.y() - point.y()) <= 1)
                        && (point.dimension() == null || point.dimension().equals(row.dimension()));
            } else {
                String name = RiftTravelData.sanitizeName(sent.text());
                done = name.isEmpty() ? !row.custom() : row.custom() && row.name().equals(name);
            }
        }
        if (done) {
            // The box is cleared only if it still holds the sent text, so anything typed since
            // stays; an unsettled Sent waits for later menus until SETTLE ticks pass.
            if (text.equals(sent.text())) setText("");
            if (sent.action().equals("rename")) disarm();
            sent = null;
        } else if (ticks - sent.at() > SETTLE) sent = null;
    }

    /**
     * Blank values are ignored. A repeated, non-fresh status keeps its old stamp, so periodic
     * refreshes do not keep the footer message alive past its 200 ticks.
     */
    private void take(Component value, boolean fresh) {
        if (value == null || value.getString().isBlank()) return;
        if (fresh || !Objects.equals(value, status)) {
            status = value;
            statusAt = MagicClient.INSTANCE.tick;
        }
    }

    private void local(Component value) {
        status = value;
        statusAt = MagicClient.INSTANCE.tick;
    }

    /**
     * Prefers the live value in the client's magic state and falls back to the menu's snapshot
     * when the state lacks it.
     */
    private double magicule() {
        MagicClient data = MagicClient.INSTANCE;
        return data.state().has("magicule") ? data.number("magicule") : menu.magicule();
    }

    /**
     * Uses the live client cooldown when its state has an entry for rift travel. Otherwise it
     * counts the menu's value down by ticks since receipt: 100 received at tick 50 and read at
     * tick 80 gives 70 ticks, shown by seconds() as 4.
     */
    private long cooldown() {
        JsonObject state = MagicClient.INSTANCE.state();
        if (state.has("cooldowns") && state.get("cooldowns").isJsonObject()
                && state.getAsJsonObject("cooldowns").has("arcana:rift_travel")) {
            return Math.max(0L, MagicClient.INSTANCE.cooldown("arcana:rift_travel"));
        }
        return Math.max(0, menu.cooldown() - (ticks - receivedAt));
    }

    /**
     * Cached per text. Points in another dimension skip the height bounds check because the menu's
     * limits describe this world only; a bounds error turns the result into a failed Parsed.
     */
    private RiftCoordinates.Parsed parsed() {
        if (parsed == null || !text.equals(parsedText)) {
            parsedText = text;
            RiftCoordinates.Parsed result = RiftCoordinates.syntax(text);
            if (result.ok() && (result.point().dimension() == null
                    || result.point().dimension().equals(menu.dimension()))) {
                Component error = RiftCoordinates.boundsText(result.point(),
                        menu.minY(), menu.maxY(), menu.ceiling(), menu.logicalTop());
                if (error != null) result = new RiftCoordinates.Parsed(null, error);
            }
            parsed = result;
        }
        return parsed;
    }

    /**
     * Debug helper: blank text has no error, and an ok parse gives "".
     */
    private String textError() {
        if (text.isBlank()) return "";
        RiftCoordinates.Parsed check = parsed();
        return check.ok() ? "" : check.error();
    }

    /**
     * In naming mode the line previews the sanitized name and falls back to the slot's auto name
     * for blank or invalid text. In import mode it shows a prompt, a coordinate preview or the
     * parse error.
     */
    private Line feedback() {
        Slot slot = current();
        if (context == Context.RENAME) {
            Component own = slot == null ? Component.empty()
                    : RiftTravelData.autoNameText(slot.index());
            if (text.isBlank()) return new Line(
                    Component.translatable("arcana.screen.rift_travel.feedback.rename_empty", own), -6712673);
            String name = RiftTravelData.sanitizeName(text);
            if (name.isEmpty()) return new Line(
                    Component.translatable("arcana.screen.rift_travel.feedback.rename_invalid", own), -6712673);
            // The check collapses whitespace runs and trims, then compares with 24 characters to
            // choose the cut variant of the message.
            boolean cut = text.trim().replaceAll("\\s+", " ").length() > 24;
            return new Line(cut ? Component.translatable("arcana.screen.rift_travel.feedback.name_cut",
                    ArcanaText.user(name), String.valueOf(24))
                    : Component.translatable("arcana.screen.rift_travel.feedback.name", ArcanaText.user(name)), -5072152);
        }
        if (text.isBlank()) return new Line(Component.translatable("arcana.screen.rift_travel.feedback.type"), -6712673);
        RiftCoordinates.Parsed check = parsed();
        if (check.ok()) return new Line(Component.translatable("arcana.screen.rift_travel.feedback.preview",
                preview(check.point())), -5072152);
        // When naming is allowed and a mark is selected, text with no digit, '~' or '^' that still
        // sanitizes to a name gets a hint about renaming instead of the raw parse error.
        if (menu.naming() && slot != null && !slot.empty()
                && text.chars().noneMatch(Character::isDigit) && text.indexOf('~') < 0 && text.indexOf('^') < 0) {
            String name = RiftTravelData.sanitizeName(text);
            if (!name.isEmpty()) return new Line(Component.translatable(
                    "arcana.screen.rift_travel.feedback.maybe_name", ArcanaText.user(name)), -6712673);
        }
        return new Line(check.errorText(), -2782826);
    }

    /**
     * Surface points show as "x ~ z", others as "x y z"; a point in another dimension adds that
     * world's "in" phrase.
     */
    private Component preview(RiftCoordinates.Point point) {
        String at = point.surface()
                ? number(point.x()) + " ~ " + number(point.z())
                : number(point.x()) + " " + number(point.y()) + " " + number(point.z());
        if (point.dimension() != null && !point.dimension().equals(menu.dimension())) {
            return Component.translatable(point.surface() ? "arcana.screen.rift_travel.preview.elsewhere_surface"
                    : "arcana.screen.rift_travel.preview.elsewhere", at, phrase(point.dimension()));
        }
        return point.surface() ? Component.translatable("arcana.screen.rift_travel.preview.surface", at)
                : Component.literal(at);
    }

    /**
     * Whole numbers below 1e15 print as integers; others get three decimals with trailing zeros
     * and dot removed, so 12.5 becomes "12.500" and then "12.5", and 0.0004 becomes "0.000" and
     * then "0".
     */
    private static String number(double value) {
        if (value == Math.rint(value) && Math.abs(value) < 1e15) return Long.toString((long) value);
        String s = String.format(Locale.ROOT, "%.3f", value);
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * Each tick applies a rebuild deferred by typed and, once the interval has passed, sends a
     * refresh. The interval resets to REFRESH if a menu arrived since the last request and
     * otherwise doubles, so silence gives 40, 80, 160 and so on, capped at 1200.
     */
    @Override
    public void tick() {
        Guard.run(FEATURE, () -> {
            ticks++;
            if (dirty) rebuild();
            if (ticks - lastRequest >= refreshEvery) {
                refreshEvery = receivedAt >= lastRequest ? REFRESH : Math.min(REFRESH_MAX, refreshEvery * 2);
                send("refresh", -1, "");
            }
            // Expires Sent here as well as in settle, so it also ends when no menus arrive.
            if (sent != null && ticks - sent.at() > SETTLE) sent = null;
        });
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // A one-element array carries the result out of the lambda; a false result passes the key
        // to the base screen.
        boolean[] handled = new boolean[1];
        Guard.run(FEATURE, () -> handled[0] = key(key));
        return handled[0] || super.keyPressed(key, scan, modifiers);
    }

    /**
     * Escape steps back one level, first a pending question and then naming, and only returns
     * false, which lets the base screen close, when neither is active. Enter is handled only while
     * the box has focus.
     */
    private boolean key(int key) {
        if (key == InputConstants.KEY_ESCAPE) {
            if (pending != null) {
                cancelPending();
                return true;
            }
            if (context == Context.RENAME) {
                disarm();
                return true;
            }
            return false;
        }
        if (key != InputConstants.KEY_RETURN && key != InputConstants.KEY_NUMPADENTER
                || box == null || !box.isFocused()) return false;
        Slot slot = current();
        if (pending != null) {
            // With a non-import question pending, Enter is consumed without acting, so it cannot
            // confirm a save, clear or invade by accident.
            if (pending.action().equals("import")) confirm();
        } else if (context == Context.RENAME) rename();
        else if (slot == null || slot.sealed() || !parsed().ok()) ArcanaAudio.ui("error");
        else load();
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Reset before dispatch so only an arm triggered by this click moves focus back to the
        // box.
        focusBox = false;
        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        if (focusBox && box != null) {
            setFocused(box);
            focusBox = false;
        }
        return handled;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling only turns pages when the pointer is over the list area; wheel up goes to the
        // previous page.
        if (pages() > 1 && scrollY != 0 && mouseX >= listX && mouseX < listX + listW
                && mouseY >= listY && mouseY < bodyBottom) {
            Guard.run(FEATURE, () -> turn(scrollY > 0 ? -1 : 1));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Tells the server the session is closing before the base close runs.
     */
    @Override
    public void onClose() {
        Guard.run(FEATURE, () -> send("close", -1, ""));
        ArcanaAudio.ui("menu_close");
        super.onClose();
    }

    @Override
    public void removed() {
        // Text is remembered only in import mode, so an unfinished name is not restored later as
        // coordinates.
        remembered = new Memory(connection(), selected, context == Context.IMPORT ? text : "");
        super.removed();
    }

    /**
     * Order matters: layout is rebuilt first, then dim, frame and panel text, then the widgets,
     * then the mark rows on top of the row buttons, then the fade overlays. The opening fade lasts
     * 240 ms with alpha 210 * (1 - t)²; at 120 ms t = 0.5 gives 52. The page fade lasts 200 ms
     * with alpha 110 * (1 - t).
     */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        Guard.run(FEATURE, () -> {
            if (dirty || !structure().equals(structure)) rebuild();
        });
        g.fill(0, 0, width, height, -1794570480);
        ArcanaDraw.bookFrame(g, x, y, w, h);
        GuardClient.draw(FEATURE, g.pose(), () -> {
            update();
            header(g);
            caption(g);
            details(g);
            lower(g);
            footer(g);
        });
        super.render(g, mouseX, mouseY, partialTicks);
        GuardClient.draw(FEATURE, g.pose(), () -> marks(g));
        double opening = Math.clamp((System.nanoTime() - opened) / 240_000_000.0, 0, 1);
        if (opening < 1.0) g.fill(x + 3, y + 44, x + w - 3, y + h - 3,
                (int) (210 * Math.pow(1.0 - opening, 2)) << 24 | 0x12101C);
        double turning = Math.clamp((System.nanoTime() - turned) / 200_000_000.0, 0, 1);
        if (turning < 1.0) g.fill(listX, listY, listX + listW, bodyBottom,
                (int) (110 * (1.0 - turning)) << 24 | 0x12101C);
    }

    /**
     * The master tag appears from tier 1 and sits after the title. The ready or cooldown text is
     * right-aligned, with the purse and a separator to its left, and the world line is fitted into
     * whatever width remains.
     */
    private void header(GuiGraphics g) {
        ArcanaDraw.icon(g, "rift_travel", x + 13, y + 11, 16, -2375286);
        ArcanaDraw.text(g, getTitle(), x + 34, y + 15, -2375286);
        if (menu.tier() >= 1) ArcanaDraw.small(g, Component.translatable(
                "arcana.screen.rift_travel.master"), x + 40 + font.width(getTitle()), y + 15, MASTER);

        long cooldown = cooldown();
        Component purse = Component.translatable("arcana.screen.rift_travel.magicule",
                String.valueOf((int) Math.floor(magicule())));
        Component rest = cooldown > 0
                ? Component.translatable("arcana.screen.rift_travel.header.cooldown", seconds(cooldown))
                : Component.translatable("arcana.screen.rift_travel.header.ready");
        int restX = x + w - 16 - font.width(rest);
        int purseX = restX - font.width("  ·  ") - font.width(purse);
        ArcanaDraw.small(g, rest, restX, y + 30, cooldown > 0 ? -2375286 : -1778221);
        ArcanaDraw.small(g, "  ·  ", restX - font.width("  ·  "), y + 30, -6712673);
        ArcanaDraw.small(g, purse, purseX, y + 30, -5072152);
        ArcanaDraw.small(g, fit(Component.translatable("arcana.screen.rift_travel.header.in",
                phrase(menu.dimension())), Math.max(0, purseX - 8 - (x + 34))), x + 34, y + 30, -6712673);
        g.fill(x + 14, y + 42, x + w - 14, y + 43, -13094849);
    }

    /**
     * Counts only marks with an index below capacity, so marks kept beyond capacity do not inflate
     * the used count; the caption leaves 64 pixels for the pager when there is more than one page.
     */
    private void caption(GuiGraphics g) {
        int used = 0;
        for (Slot slot : slots) if (!slot.empty() && slot.index() < menu.capacity()) used++;
        Component caption = Component.translatable("arcana.screen.rift_travel.caption",
                String.valueOf(used), String.valueOf(menu.capacity()));
        int room = pages() > 1 ? listW - 64 : listW;
        ArcanaDraw.small(g, fit(caption, room), listX + 1, bodyY + 3, -6712673);
        if (pages() > 1) {
            String at = (page + 1) + "/" + pages();
            // Centres the page counter in the gap between the two 18-pixel page buttons at listW -
            // 58 and listW - 18.
            ArcanaDraw.small(g, at, listX + listW - 29 - font.width(at) / 2, bodyY + 3, -1778221);
        }
    }

    /**
     * Draws top-down from bodyY and stops at limit, 5 pixels above the box; say and paragraph drop
     * lines that would cross it.
     */
    private void details(GuiGraphics g) {
        Slot slot = current();
        int top = bodyY;
        int limit = boxY - 5;
        if (slot == null) {
            ArcanaDraw.wrap(g, Component.translatable(slots.isEmpty()
                    ? "arcana.screen.rift_travel.details.no_marks"
                    : "arcana.screen.rift_travel.details.choose"), detailX, top + 2, detailW, -6712673, 2);
            return;
        }
        RiftTravelPackets.Row row = slot.row();
        // The seam glyph is 21 pixels tall beside the name and subtitle.
        seam(g, detailX + 3, top + 1, 21, slot);
        int tx = detailX + 12;
        int tw = detailW - 12;
        ArcanaDraw.text(g, fit(slot.nameText(), tw), tx, top + 2, slot.usable() ? -1778221 : -6712673);
        String number = String.valueOf(slot.index() + 1);
        Component under = slot.empty()
                ? Component.translatable("arcana.screen.rift_travel.details.slot", number)
                : Component.translatable(slot.sealed()
                        ? "arcana.screen.rift_travel.details.slot_sealed"
                        : "arcana.screen.rift_travel.details.slot_world", number, dimension(row.dimension()));
        ArcanaDraw.small(g, fit(under, tw), tx, top + 13, slot.usable() ? -5072152 : GREY);

        int line = top + 29;
        if (slot.empty()) {
            paragraph(g, Component.translatable("arcana.screen.rift_travel.details.empty"), line, limit, -6712673);
            return;
        }
        // say returns the next baseline, so each following line stacks under whatever was actually
        // drawn.
        line = say(g, row.surface()
                ? Component.translatable("arcana.screen.rift_travel.details.coordinates_surface",
                        String.valueOf(row.x()), String.valueOf(row.z()))
                : Component.translatable("arcana.screen.rift_travel.details.coordinates",
                        String.valueOf(row.x()), String.valueOf(row.y()), String.valueOf(row.z())),
                line, limit, -1778221);
        if (row.sealed()) {
            paragraph(g, Component.translatable("arcana.screen.rift_travel.details.sealed"), line, limit, -6712673);
            return;
        }
        if (!row.here()) {
            paragraph(g, Component.translatable("arcana.screen.rift_travel.details.elsewhere",
                    phrase(row.dimension())), line, limit, GREY);
            return;
        }

        line = say(g, Component.translatable("arcana.screen.rift_travel.details.away",
                blocks(row.distance())), line, limit, -6712673);
        line = say(g, Component.translatable("arcana.screen.rift_travel.magicule", String.valueOf(row.cost())),
                line, limit, magicule() >= row.cost() ? -5072152 : -2782826);
        // Only one closing paragraph is drawn: the too-close note wins over the surface note.
        if (row.distance() < 8) paragraph(g,
                Component.translatable("arcana.screen.rift_travel.details.too_close"), line + 2, limit, -6712673);
        else if (row.surface()) paragraph(g,
                Component.translatable("arcana.screen.rift_travel.details.surface"), line + 2, limit, -6712673);
    }

    /**
     * The pending question is drawn in the first action row, which is free because build moves
     * confirm and cancel into the second row.
     */
    private void lower(GuiGraphics g) {
        Line line = feedback();
        ArcanaDraw.wrap(g, line.text(), detailX, feedbackY, detailW, line.color(), 2);
        if (pending != null) ArcanaDraw.wrap(g, question(), detailX, actionsY + 1, detailW, -2375286, 2);
    }

    private void footer(GuiGraphics g) {
        Line line = footerLine();
        ArcanaDraw.small(g, fit(line.text(), w - 28), x + 14, y + h - 19, line.color());
    }

    /**
     * A live error notice that ends after the screen opened wins unless a fresh status is newer,
     * comparing noticeUntil minus 120 ticks with the status stamp. A status stays fresh for 200
     * ticks, and after that the context hint shows.
     */
    private Line footerLine() {
        MagicClient data = MagicClient.INSTANCE;
        boolean error = data.noticeKind.equals("ERROR")
                && data.noticeUntil > noticeFloor && data.noticeUntil > data.tick && !data.notice.isBlank();
        boolean fresh = !status.getString().isBlank() && data.tick - statusAt < 200;
        if (error && (!fresh || data.noticeUntil - 120L >= statusAt)) return new Line(data.noticeShown(), -2782826);
        if (fresh) return new Line(status, -5072152);
        return new Line(hint(), -6712673);
    }

    /**
     * The hint follows the screen state: confirm or cancel while asking, save a first mark when
     * none exist, pick a mark when travel is blocked, and otherwise travel to the selected mark.
     */
    private Component hint() {
        if (pending != null) return Component.translatable("arcana.screen.rift_travel.footer.confirm");
        boolean none = true;
        for (Slot slot : slots) if (!slot.empty()) {
            none = false;
            break;
        }
        if (none) return Component.translatable("arcana.screen.rift_travel.footer.first");
        Slot slot = current();
        if (slot == null || travelBlock(slot) != null) return Component.translatable("arcana.screen.rift_travel.footer.choose");
        return Component.translatable("arcana.screen.rift_travel.footer.travel", slot.nameText());
    }

    /**
     * Rows switch to two text lines when the button height rowH - 2 is at least 23. Numbers are
     * right-aligned to the width of "24", the widest index. Filled rows that are not usable get a
     * shaded background.
     */
    private void marks(GuiGraphics g) {
        List<Slot> shown = shown();
        int rh = rowH - 2;
        int digits = font.width("24");
        boolean twoLines = rh >= 23;
        for (int i = 0; i < shown.size(); i++) {
            Slot slot = shown.get(i);
            int ry = listY + i * rowH;
            int top = twoLines ? ry + 3 : ry + (rh - 8) / 2;
            int nameX = listX + 10 + digits;
            int right = listX + listW - 6;
            boolean usable = slot.usable();
            boolean picked = slot.index() == selected;
            if (!slot.empty() && !usable) g.fill(listX + 1, ry + 1, listX + listW - 1, ry + rh - 1, 1343361052);

            String number = Integer.toString(slot.index() + 1);
            ArcanaDraw.small(g, number, listX + 6 + digits - font.width(number), top,
                    picked ? -2375286 : -9545149);
            Component tag = tag(slot, twoLines);
            int tagWidth = tag == null ? 0 : font.width(tag) + 6;
            // The name is fitted into the space left of the tag, so a long name is cut with an
            // ellipsis rather than running under the distance or world tag.
            ArcanaDraw.text(g, fit(slot.nameText(), right - tagWidth - nameX), nameX, top,
                    usable ? -1778221 : -6712673);
            if (tag != null) ArcanaDraw.small(g, tag, right - font.width(tag), top,
                    usable ? -5072152 : GREY);
            if (twoLines) ArcanaDraw.small(g, fit(where(slot), right - nameX), nameX, ry + 13,
                    usable ? -6712673 : GREY);
        }

        int below = listY + shown.size() * rowH + 4;
        // The practice note only appears under a partly filled last page at tier 0 with capacity
        // below 8, and only when at least 20 pixels remain below the rows.
        if (page == pages() - 1 && shown.size() < PAGE
                && menu.tier() == 0 && menu.capacity() < 8 && bodyBottom - below >= 20) {
            ArcanaDraw.wrap(g, Component.translatable("arcana.screen.rift_travel.marks.practice"),
                    listX + 2, below, listW - 4, GREY, 2);
        }
    }

    private Component tag(Slot slot, boolean twoLines) {
        if (slot.empty()) return null;
        if (slot.sealed()) return Component.translatable("arcana.screen.rift_travel.tag.sealed");
        // In two-line rows the world already appears in the second line, so the tag is dropped
        // there.
        if (!slot.row().here()) return twoLines ? null : dimension(slot.row().dimension());
        return shortBlocks(slot.row().distance());
    }

    private Component where(Slot slot) {
        if (slot.empty()) return Component.translatable("arcana.screen.rift_travel.where.empty");
        RiftTravelPackets.Row row = slot.row();
        if (row.sealed()) return Component.translatable("arcana.screen.rift_travel.where.sealed");
        if (!row.here()) return Component.translatable("arcana.screen.rift_travel.where.elsewhere",
                phrase(row.dimension()), coordinates(row));
        return Component.translatable("arcana.screen.rift_travel.where.here",
                dimension(row.dimension()), coordinates(row));
    }

    /**
     * Empty slots get a dotted line, one pixel every two. Filled slots get a crack whose
     * half-width follows 1.6 * sin(π * up^0.6086), rounded, which is 0 at both ends and up to 2 in
     * the middle. Its centre is jittered by up to one pixel from noise seeded by the slot index,
     * so each slot keeps a stable shape.
     */
    private void seam(GuiGraphics g, int sx, int sy, int length, Slot slot) {
        if (slot.empty()) {
            for (int i = 0; i < length; i += 2) g.fill(sx, sy + i, sx + 1, sy + i + 1, -13094849);
            return;
        }
        // Usable slots pulse between 0.44 and 1.0 opacity, offset per index so rows do not pulse
        // together; other slots stay at 0.55.
        double breath = slot.usable()
                ? 0.72 + 0.28 * Math.sin(((System.nanoTime() - opened) / 1e9) * 2.1 + slot.index())
                : 0.55;
        int rim = alpha(slot.usable() ? RIM : GREY, breath);
        long seed = 25214903917L + slot.index() * -0x61C8864680B583EBL;
        for (int i = 0; i < length; i++) {
            double up = 1.0 - (double) i / (length - 1);
            int half = (int) Math.round(1.6 * Math.sin(Math.PI * Math.pow(up, 0.6086)));
            int cx = sx + (int) Math.round(0.8 * noise(seed, i));
            if (half > 0) g.fill(cx - half + 1, sy + i, cx + half, sy + i + 1, VOID);
            g.fill(cx - half, sy + i, cx - half + 1, sy + i + 1, rim);
            if (half > 0) g.fill(cx + half, sy + i, cx + half + 1, sy + i + 1, rim);
        }
    }

    /**
     * Skips a line that would not fit 9 pixels above limit and returns the unchanged baseline;
     * otherwise advances by 11 pixels.
     */
    private int say(GuiGraphics g, Component value, int line, int limit, int color) {
        if (line + 9 > limit) return line;
        ArcanaDraw.small(g, fit(value, detailW), detailX, line, color);
        return line + 11;
    }

    /**
     * Wraps into as many 11-pixel lines as fit, so 30 pixels of room gives 2; with no room nothing
     * is drawn.
     */
    private void paragraph(GuiGraphics g, Component value, int line, int limit, int color) {
        int lines = (limit - line) / 11;
        if (lines > 0) ArcanaDraw.wrap(g, value, detailX, line, detailW, color, lines);
    }

    /**
     * Too-wide text is cut to fit with an ellipsis and becomes a plain literal, so styling and
     * translation of the cut text are lost.
     */
    private Component fit(Component value, int width) {
        if (value == null || width <= 0) return Component.empty();
        if (font.width(value) <= width) return value;
        return Component.literal(font.plainSubstrByWidth(value.getString(),
                Math.max(0, width - font.width("…"))) + "…");
    }

    /**
     * Replaces the colour's alpha byte with the clamped amount scaled to 255; 0.55 gives 140.
     */
    private static int alpha(int color, double amount) {
        return (int) Math.round(255 * Math.clamp(amount, 0, 1)) << 24 | (color & 0xFFFFFF);
    }

    /**
     * Mixes seed and i into 64 bits and keeps the top 53 as a double in [-1, 1), the same for the
     * same inputs on every frame.
     */
    private static double noise(long seed, int i) {
        long v = seed + i * -0x61C8864680B583EBL;
        v = (v ^ (v >>> 30)) * -0x40A7B892E31B1A47L;
        v = (v ^ (v >>> 27)) * -0x6B2FB644ECCEEE15L;
        v ^= v >>> 31;
        return (v >>> 11) * 0x1.0p-53 * 2.0 - 1.0;
    }

    /**
     * The three vanilla worlds use fixed keys. Others use the path after the namespace and after
     * its last slash, split on '_', '-' and '.', with each word capitalised, so
     * "mod:worlds/deep_dark" becomes "Deep Dark". If the standard dimension key's English text
     * equals that name, the key is used so other languages translate it. When no words remain, the
     * raw id shows.
     */
    static Component dimension(String id) {
        if (id == null || id.isBlank()) return Component.translatable("arcana.screen.rift_travel.world.unknown");
        return switch (id) {
            case "minecraft:overworld" -> Component.translatable("arcana.screen.rift_travel.world.overworld");
            case "minecraft:the_nether" -> Component.translatable("arcana.screen.rift_travel.world.the_nether");
            case "minecraft:the_end" -> Component.translatable("arcana.screen.rift_travel.world.the_end");
            default -> {
                String path = id.substring(id.indexOf(':') + 1);
                path = path.substring(path.lastIndexOf('/') + 1);
                StringBuilder words = new StringBuilder();
                for (String word : path.split("[_\\-.]+")) {
                    if (word.isEmpty()) continue;
                    if (!words.isEmpty()) words.append(' ');
                    words.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
                }
                String name = words.isEmpty() ? id : words.toString();
                ResourceLocation location = ResourceLocation.tryParse(id);
                if (location != null) {
                    String key = "dimension." + location.getNamespace() + "." + location.getPath().replace('/', '.');
                    if (name.equals(ArcanaText.englishOf(key))) yield Component.translatable(key);
                }
                yield Component.literal(name);
            }
        };
    }

    /**
     * Vanilla worlds use fixed "in" phrases. A derived literal "Overworld" reuses the overworld
     * phrase, and a name starting with "The " moves the article into a template that receives the
     * rest; translated names are returned as they are.
     */
    static Component phrase(String id) {
        if (id != null) {
            switch (id) {
                case "minecraft:overworld" -> {
                    return Component.translatable("arcana.screen.rift_travel.world_in.overworld");
                }
                case "minecraft:the_nether" -> {
                    return Component.translatable("arcana.screen.rift_travel.world_in.the_nether");
                }
                case "minecraft:the_end" -> {
                    return Component.translatable("arcana.screen.rift_travel.world_in.the_end");
                }
                default -> { }
            }
        }
        Component name = dimension(id);
        if (name.getContents() instanceof PlainTextContents plain) {
            if (plain.text().equals("Overworld")) return Component.translatable(
                    "arcana.screen.rift_travel.world_in.overworld");
            if (plain.text().startsWith("The ")) return Component.translatable(
                    "arcana.screen.rift_travel.world_in.article", Component.literal(plain.text().substring(4)));
        }
        return name;
    }

    private static String coordinates(RiftTravelPackets.Row row) {
        return row.surface() ? row.x() + " ~ " + row.z() : row.x() + " " + row.y() + " " + row.z();
    }

    /**
     * Negative distances show as 0 blocks.
     */
    private static Component blocks(int distance) {
        return ArcanaText.plural("arcana.screen.rift_travel.blocks", Math.max(0, distance));
    }

    /**
     * Compact distance for row tags: 25,400 shows as 25 thousand and 2,500,000 as 2.5 million;
     * below 10,000 the full count is used.
     */
    private static Component shortBlocks(int distance) {
        if (distance < 10_000) return blocks(distance);
        if (distance < 1_000_000) return Component.translatable("arcana.screen.rift_travel.blocks_thousands",
                String.valueOf(distance / 1000));
        return Component.translatable("arcana.screen.rift_travel.blocks_millions",
                String.format(Locale.ROOT, "%.1f", distance / 1_000_000.0));
    }

    /**
     * Rounds ticks up to whole seconds, so 1 to 20 ticks show 1 and 21 shows 2.
     */
    private static String seconds(long ticks) {
        return String.valueOf((ticks + 19) / 20);
    }

    /**
     * Every follow mode other than ALLIES and NONE, including unknown ids mapped by Follow.of,
     * gets the anyone label.
     */
    private static Component followersLabel(String id) {
        return switch (RiftTravelData.Follow.of(id)) {
            case ALLIES -> Component.translatable("arcana.screen.rift_travel.button.followers_allies");
            case NONE -> Component.translatable("arcana.screen.rift_travel.button.followers_none");
            default -> Component.translatable("arcana.screen.rift_travel.button.followers_anyone");
        };
    }

    /**
     * Builds an ordered snapshot of the screen state, slots, pockets and request log, with texts
     * rendered in English. It reads live widget flags and cached tooltips, so it reflects the last
     * update.
     */
    public Map<String, Object> debug() {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("session", menu.session().toString());
        result.put("capacity", menu.capacity());
        result.put("tier", menu.tier());
        result.put("mastery", menu.mastery());
        result.put("naming", menu.naming());
        result.put("lingers", menu.lingers());
        result.put("dimension", menu.dimension());
        result.put("page", page);
        result.put("pages", pages());
        result.put("selected", selected);
        result.put("pending", pending == null ? "" : pending.action() + " " + pending.slot());
        result.put("context", context.name().toLowerCase(Locale.ROOT));
        result.put("text", text);
        result.put("textError", textError());
        result.put("preview", !text.isBlank() && parsed().ok() ? ArcanaText.english(preview(parsed().point())) : "");
        result.put("follow", follow);
        result.put("status", ArcanaText.english(status));
        result.put("footer", ArcanaText.english(footerLine().text()));
        result.put("magicule", (int) Math.floor(magicule()));
        result.put("cooldown", cooldown());
        Component block = travelBlock(current());
        result.put("travel", Map.of("active", travel != null && travel.active,
                "reason", block == null ? "" : ArcanaText.english(block)));
        result.put("rename", rename == null ? Map.of()
                : Map.of("active", rename.active, "tip", ArcanaText.english(tips.get(rename))));

        ArrayList<Map<String, Object>> list = new ArrayList<>();
        for (Slot slot : slots) {
            LinkedHashMap<String, Object> entry = new LinkedHashMap<>();
            RiftTravelPackets.Row row = slot.row();
            entry.put("index", slot.index());
            entry.put("name", slot.empty() ? "" : ArcanaText.english(slot.nameText()));
            entry.put("empty", slot.empty());
            entry.put("custom", row != null && row.custom());
            entry.put("dimension", row == null ? "" : row.dimension());
            entry.put("coordinates", row == null ? "" : coordinates(row));
            entry.put("here", row != null && row.here());
            entry.put("sealed", slot.sealed());
            entry.put("distance", row == null ? -1 : row.distance());
            entry.put("cost", row == null ? -1 : row.cost());
            list.add(entry);
        }
        result.put("rows", list);
        ArrayList<Map<String, Object>> pockets = new ArrayList<>();
        for (RiftTravelPackets.Invasion pocket : menu.invasions()) {
            pockets.add(Map.of("owner", pocket.owner().toString(), "name", pocket.name(),
                    "distance", pocket.distance(), "cost", pocket.cost()));
        }
        result.put("invasions", pockets);
        // The invade entry is an empty map when the button is not shown.
        result.put("invade", invade == null ? Map.of()
                : Map.of("active", invade.active, "label", ArcanaText.english(invade.getMessage()),
                        "target", target, "tip", ArcanaText.english(tips.get(invade))));
        result.put("requests", RiftTravelMenuClient.debug());
        return result;
    }
}
