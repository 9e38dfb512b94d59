/*
 * Shows the player's shields in a paged list and lets them take one down by pressing its button
 * twice. open clears the cached roster, shows the screen and sends request code 0 for the current
 * dimension. receive caches every roster in the static last field, then either rebuilds an open
 * list or opens a new one when the roster's open flag is set. init copies last into shown and
 * builds one button per visible row, tick rebuilds whenever last has been replaced, and render
 * draws the rows from shown. A confirmed press sends code 1 with the shield's dimension and packed
 * core position.
 */
package dev.arcana.magic.client;

import dev.arcana.magic.arts.client.gate.WorldGateClient;
import dev.arcana.magic.shield.ShieldBalance;
import dev.arcana.magic.shield.ShieldPackets;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Lists the player's shields as sent by the server, with a two-press button per row to take
 * a shield down.
 */
public final class ShieldListScreen extends Screen {

    /**
     * Height in pixels of one list row; init, tick and render all place row i of the page at y +
     * 54 + i * ROW, and row() draws its frame ROW - 4 tall.
     */
    private static final int ROW = 38;

    /**
     * Confirmation window of four seconds in System.nanoTime units; press checks the second press
     * against it, and tick clears the armed row once it passes.
     */
    private static final long ARMED_FOR = 4_000_000_000L;

    /** Most recently received roster; cleared whenever the list is opened. */
    private static ShieldPackets.Roster last;

    /**
     * Screen to return to on close; null when receive opened the list, in which case onClose falls
     * back to Screen's default close.
     */
    private final Screen parent;
    /**
     * Take-down buttons of the current page in row order, so rows.get(i) belongs to roster entry
     * page * perPage() + i; init clears and refills it on each rebuild.
     */
    private final List<ArcanaButton> rows = new ArrayList<>();

    /**
     * Roster the current widgets were built from; tick compares it by reference with last, so any
     * newly received roster triggers a rebuild, even one with equal contents.
     */
    private ShieldPackets.Roster shown;
    /** Core of the shield whose take-down is armed, or {@code Long.MIN_VALUE}. */
    private long armed = Long.MIN_VALUE;
    private long armedAt;
    /**
     * Zero-based page index that survives rebuilds; init clamps it into 0..pages-1, so a roster
     * that shrinks pulls the view back to its last page.
     */
    private int page;
    private int pages = 1;
    private int x, y, w, h;
    private final long opened = System.nanoTime();

    private ShieldListScreen(Screen parent) {
        super(Component.translatable("arcana.screen.shield_list.title"));
        this.parent = parent;
        ArcanaAudio.ui("menu_open");
    }

    /** Opens the list at once and asks the server for the roster. */
    public static void open(Screen parent) {
        // Dropping the cached roster makes the new screen show the reading text until a fresh
        // roster is stored, rather than a roster left over from an earlier opening.
        last = null;

        var minecraft = Minecraft.getInstance();

        // The screen is set before the request goes out, so receive finds this list showing and
        // rebuilds it instead of opening another.
        minecraft.setScreen(new ShieldListScreen(parent));

        var dimension = minecraft.level == null
            ? ResourceLocation.withDefaultNamespace("overworld")
            : minecraft.level.dimension().location();

        // Request code 0 names no shield, so the core argument is 0.
        ShieldPackets.roster((byte) 0, dimension, 0L);
    }

    /** Stores a fresh roster; refreshes an open list, or opens one when the roster asks for it. */
    public static void receive(ShieldPackets.Roster roster) {
        last = roster;

        var minecraft = Minecraft.getInstance();

        // rebuildWidgets re-runs init, which copies last into shown; the open list takes the new
        // roster and keeps its page and armed row.
        if (minecraft.screen instanceof ShieldListScreen open) {
            open.rebuildWidgets();
        } else if (roster.open()) {
            minecraft.setScreen(new ShieldListScreen(null));
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private int perPage() {
        // Counts the rows that fit between the header and the footer, never fewer than one; for h
        // = 250 this is (250 - 88) / 38 = 4.
        return Math.max(1, (h - 88) / ROW);
    }

    @Override
    protected void init() {
        w = Math.min(340, width - 16);
        h = Math.min(250, height - 16);
        x = (width - w) / 2;
        y = (height - h) / 2;
        rows.clear();

        // Snapshot for this build; tick and render read shown, not last, so they agree with the
        // buttons made below.
        shown = last;

        addRenderableWidget(
            new ArcanaButton("close", "X", x + w - 30, y + 12, 18, 18, "", () -> false, this::onClose)
        );

        if (shown == null) {
            return;
        }

        var kept = shown.kept();
        var per = perPage();

        // Ceiling division with a floor of one page; 9 shields at 4 per page give (9 + 3) / 4 = 3
        // pages.
        pages = Math.max(1, (kept.size() + per - 1) / per);
        page = Math.clamp(page, 0, pages - 1);

        // Only the current page's entries get buttons; each lambda captures its own Kept record,
        // so a press acts on that shield.
        for (int i = page * per; i < Math.min(kept.size(), (page + 1) * per); i++) {
            var shield = kept.get(i);
            var top = y + 54 + (i - page * per) * ROW;

            var button = addRenderableWidget(
                new ArcanaButton(
                    "shields.take_down." + i,
                    Component.translatable("arcana.screen.shield_list.take_down"),
                    x + w - 16 - 74,
                    top + 7,
                    74,
                    20,
                    "",
                    () -> false,
                    () -> press(shield)
                )
            );

            button.setTooltip(Tooltip.create(Component.translatable("arcana.screen.shield_list.take_down_tooltip")));

            rows.add(button);
        }

        // Page buttons exist only with more than one page, and each is disabled at its end of the
        // range, so page never steps outside it.
        if (pages > 1) {
            addRenderableWidget(
                new ArcanaButton("shields.previous", "<", x + 16, y + h - 32, 24, 20, "", () -> false, () -> {
                    page--;
                    rebuildWidgets();
                })
            ).active = page > 0;

            addRenderableWidget(
                new ArcanaButton("shields.next", ">", x + 46, y + h - 32, 24, 20, "", () -> false, () -> {
                    page++;
                    rebuildWidgets();
                })
            ).active = page < pages - 1;
        }

        // Sets the row labels to match the armed state; shown now equals last, so this call does
        // not rebuild again.
        tick();
    }

    /** First press arms the row, a second press in time takes the shield down; the button shows which. */
    private void press(ShieldPackets.Kept shield) {
        var now = System.nanoTime();

        // A second press counts only on the same core inside the window; pressing another row, or
        // the same row too late, re-arms instead.
        if (armed == shield.core() && now - armedAt <= ARMED_FOR) {
            // Disarming before the send keeps the row from staying in its confirm state after the
            // request has gone.
            armed = Long.MIN_VALUE;

            ShieldPackets.roster((byte) 1, shield.dimension(), shield.core());
        } else {
            armed = shield.core();
            armedAt = now;

            // Refreshes the labels at once, so the armed row shows the confirm text without
            // waiting for the next tick.
            tick();
        }
    }

    @Override
    public void tick() {
        // Returns straight after the rebuild because init ends by calling tick itself.
        if (shown != last) {
            rebuildWidgets();

            return;
        }

        // Expiry is checked every tick, so an armed row reverts to its normal label four seconds
        // after the first press, even without another press.
        if (armed != Long.MIN_VALUE && System.nanoTime() - armedAt > ARMED_FOR) {
            armed = Long.MIN_VALUE;
        }

        if (shown == null) {
            return;
        }

        var kept = shown.kept();
        var per = perPage();

        for (int i = 0; i < rows.size(); i++) {
            var index = page * per + i;

            if (index >= kept.size()) {
                break;
            }

            rows.get(i)
                .setMessage(
                    Component.translatable(
                        kept.get(index).core() == armed
                            ? "arcana.screen.shield_list.confirm"
                            : "arcana.screen.shield_list.take_down"
                    )
                );
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        g.fill(0, 0, width, height, 0xA8090710);

        ArcanaDraw.bookFrame(g, x, y, w, h);

        double clock = (System.nanoTime() - opened) / 1_000_000_000.0;

        ArcanaDraw.seal(g, x + w - 60, y + 28, 18, 0x509FD8FF, clock * 0.2);
        ArcanaDraw.icon(g, "protection_shield", x + 16, y + 14, 20, 0xFFFFFFFF);

        ArcanaDraw.text(g, title, x + 42, y + 15, 0xFFDBC18A);

        var count = shown == null
            ? Component.translatable("arcana.screen.shield_list.reading")
            : Component.translatable(
                "arcana.screen.shield_list.count",
                String.valueOf(shown.kept().size()),
                String.valueOf(shown.limit())
            );

        ArcanaDraw.text(g, ArcanaDraw.fit(count, w - 120), x + 42, y + 27, 0xFF99929F);

        if (shown != null) {
            var kept = shown.kept();

            if (kept.isEmpty()) {
                ArcanaDraw.wrap(g, Component.translatable("arcana.screen.shield_list.none"), x + 16, y + 58, w - 32, 0xFF99929F, 2);
            }

            var per = perPage();

            for (int i = page * per; i < Math.min(kept.size(), (page + 1) * per); i++) {
                row(g, kept.get(i), x + 16, y + 54 + (i - page * per) * ROW, mx, my);
            }
        }

        var data = MagicClient.INSTANCE;
        // The footer shows one message at most, in priority order: a live notice, then the armed
        // warning, then the hint when there are shields.
        var notice = data.noticeUntil > data.tick && !data.notice.isBlank();
        var foot = y + h - 30;
        // When the page buttons are present they span x + 16 to x + 70, so the footer text starts
        // to the right of them.
        var footLeft = shown != null && pages > 1 ? x + 80 : x + 16;
        var footWidth = (x + w - 16) - footLeft;

        if (notice) {
            ArcanaDraw.wrap(g, data.notice, footLeft, foot, footWidth, data.noticeKind.equals("ERROR") ? 0xFFD58996 : 0xFFDBC18A, 2);
        } else if (armed != Long.MIN_VALUE) {
            ArcanaDraw.wrap(g, Component.translatable("arcana.screen.shield_list.armed"), footLeft, foot, footWidth, 0xFFD58996, 2);
        } else if (shown != null && !shown.kept().isEmpty()) {
            ArcanaDraw.wrap(g, Component.translatable("arcana.screen.shield_list.hint"), footLeft, foot, footWidth, 0xFF99929F, 2);
        }

        super.render(g, mx, my, partial);

        // Fade-in over 240 ms: a dark veil whose alpha falls with the square of the remaining
        // fraction, so halfway gives 0xD2 * 0.25, about 52.
        var opening = Math.clamp((System.nanoTime() - opened) / 240_000_000.0, 0.0, 1.0);

        if (opening < 1.0) {
            g.fill(x + 3, y + 40, x + w - 3, y + h - 3, ((int) (0xD2 * Math.pow(1.0 - opening, 2.0))) << 24 | 0x0012101C);
        }
    }

    private void row(GuiGraphics g, ShieldPackets.Kept shield, int left, int top, int mx, int my) {
        // Text width left after the 74 pixel button, an 8 pixel gap and 32 pixels of margins; with
        // w = 340 it is 226.
        var width = w - 32 - 74 - 8;

        ArcanaDraw.frame(g, left - 4, top, w - 24, ROW - 4, 0x6A1B1827, shield.core() == armed ? 0xFFD58996 : 0xFF38303F);

        var pos = BlockPos.of(shield.core());

        var where = Component.translatable(
            "arcana.screen.shield_list.place",
            WorldGateClient.nameText(shield.dimension().toString()),
            String.valueOf(pos.getX()),
            String.valueOf(pos.getY()),
            String.valueOf(pos.getZ())
        );

        ArcanaDraw.text(
            g,
            ArcanaDraw.fit(
                shield.name().isEmpty()
                    ? where
                    : Component.translatable(
                        "arcana.screen.shield_list.named",
                        ArcanaText.user(shield.name()),
                        where
                    ),
                width
            ),
            left + 2,
            top + 4,
            0xFFE4DDD3
        );

        // A lit shield reads as standing; otherwise reason 2 picks shattered, 3 picks lowered, and
        // any other reason picks dry.
        var state = Component.translatable(
            shield.lit()
                ? "arcana.screen.shield_list.state.standing"
                : switch (shield.reason()) {
                    case 2 -> "arcana.screen.shield_list.state.shattered";
                    case 3 -> "arcana.screen.shield_list.state.lowered";
                    default -> "arcana.screen.shield_list.state.dry";
                }
        );

        // Grey when unlit, red below 0.2 integrity, amber below 0.5, blue otherwise; a lit shield
        // at 0.3 shows amber.
        var tone = !shield.lit()
            ? 0xFF99929F
            : shield.integrity() < 0.2f
            ? 0xFFD58996
            : shield.integrity() < 0.5f
            ? 0xFFFFC27A
            : 0xFF9FD8FF;

        var minecraft = this.minecraft;

        String far = null;

        // Distance is shown only for shields in the player's own dimension; otherwise far stays
        // null and the texts without a distance are used.
        if (minecraft != null && minecraft.player != null && minecraft.level != null
            && minecraft.level.dimension().location().equals(shield.dimension())) {
            far = String.valueOf((int) Math.sqrt(minecraft.player.distanceToSqr(pos.getCenter())));
        }

        var across = String.valueOf((int) (ShieldBalance.radius(shield.size()) * 2.0));

        var facts = shield.beams() > 0
            ? far == null
                ? ArcanaText.plural("arcana.screen.shield_list.facts.beams", shield.beams(), state, across)
                : ArcanaText.plural("arcana.screen.shield_list.facts.beams_away", shield.beams(), state, across, far)
            : far == null
                ? Component.translatable("arcana.screen.shield_list.facts", state, across)
                : Component.translatable("arcana.screen.shield_list.facts.away", state, across, far);

        ArcanaDraw.text(g, ArcanaDraw.fit(facts, width), left + 2, top + 15, tone);

        // The fuel and integrity bars share the text width with a 6 pixel gap; a width of 226
        // gives two bars of 110.
        var bar = (width - 6) / 2;

        ArcanaDraw.bar(g, left + 2, top + 26, bar, 3, shield.fuel(), 0xFFB29AE8);
        ArcanaDraw.bar(g, left + 2 + bar + 6, top + 26, bar, 3, shield.integrity(), 0xFF000000 | (tone & 0x00FFFFFF));

        // The hover area covers only the text part of the row, not the button column.
        if (mx >= left && mx < left + width && my >= top && my < top + ROW - 4) {
            setTooltipForNextRenderPass(
                shield.guests() > 0
                    ? ArcanaText.plural(
                        "arcana.screen.shield_list.tooltip.guests",
                        shield.guests(),
                        String.valueOf(Math.round(shield.fuel() * 100)),
                        String.valueOf(Math.round(shield.integrity() * 100))
                    )
                    : Component.translatable(
                        "arcana.screen.shield_list.tooltip",
                        String.valueOf(Math.round(shield.fuel() * 100)),
                        String.valueOf(Math.round(shield.integrity() * 100))
                    )
            );
        }
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {}

    @Override
    public void onClose() {
        ArcanaAudio.ui("menu_close");

        if (parent != null) {
            minecraft.setScreen(parent);
        } else {
            super.onClose();
        }
    }
}
