/*
 * Lets the local player give Insight to up to five other non-spectator players within 8 blocks,
 * nearest first. init lays out a row per player with one button per entry in AMOUNTS; pressing one
 * sends a GIVE_INSIGHT action with that player's UUID and the amount as text. tick rebuilds the
 * layout whenever the nearby list changes and enables the give buttons only while the knowledge
 * value is at least 1. render draws the panel, header, held amount, player rows and any active
 * notice before the widgets. Closing returns to the screen that opened this one.
 */
package dev.arcana.magic.client;

import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.stats.InsightGifts;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** Picker for the nearest players to receive Insight. */
public final class GiveInsightScreen extends Screen {
    /**
     * The -1 entry is labelled "all", gets the give-all tooltip without fee figures, and is sent
     * to the server as "-1".
     */
    private static final int[] AMOUNTS = {20, 100, 1000, -1}; // -1 = all

    /**
     * Caps the number of player rows and is also passed into the fee tooltip text.
     */
    private static final int MOST = 5;

    /** Tooltip text for one give button. */
    private static Component effectHover(String name, int amount, int actual, int fee) {
        if (amount < 0) return Component.translatable("arcana.screen.give_insight.give_all", ArcanaText.user(name));
        // With a fee, the tooltip shows the requested amount, what the recipient actually gets,
        // the fee and MOST.
        if (fee > 0) {
            return Component.translatable("arcana.screen.give_insight.give_fee", ArcanaText.num(amount),
                    ArcanaText.user(name), ArcanaText.num(actual), ArcanaText.num(fee), String.valueOf(MOST));
        }
        return Component.translatable("arcana.screen.give_insight.give", String.valueOf(amount), ArcanaText.user(name));
    }

    private final Screen parent;
    private final List<ArcanaButton> gifts = new ArrayList<>();
    /**
     * UUIDs of the listed players in display order; tick compares against this to detect changes.
     */
    private List<UUID> shown = List.of();
    private List<Player> players = List.of();
    /**
     * Panel bounds, set in init and reused by render so rows line up with the buttons.
     */
    private int x, y, w, h;

    public GiveInsightScreen(Screen parent) {
        super(Component.translatable("arcana.screen.give_insight.title"));
        this.parent = parent;
    }

    private List<Player> nearby() {
        Minecraft mc = minecraft;
        // minecraft is null until the screen is initialised, so this yields an empty list rather
        // than failing.
        if (mc == null || mc.level == null || mc.player == null) return List.of();
        LocalPlayer me = mc.player;
        return mc.level.players().stream()
                .filter(p -> p != me && !p.isSpectator() && p.distanceTo(me) <= 8.0D)
                .sorted(Comparator.comparingDouble(p -> p.distanceTo(me)))
                .limit(MOST)
                .map(p -> (Player) p)
                .toList();
    }

    @Override
    protected void init() {
        // The panel is at most 340 by 220 and keeps an 8 pixel margin on each side in smaller
        // windows.
        w = Math.min(340, width - 16);
        h = Math.min(220, height - 16);
        x = (width - w) / 2;
        y = (height - h) / 2;
        // init runs again on every rebuild, so the old button list is emptied to keep tick from
        // toggling stale buttons.
        gifts.clear();

        players = nearby();
        shown = players.stream().map(Player::getUUID).toList();

        // Each button is (w - 150) / 4 wide, capped at 44; at full width that is 47, so 44.
        int bw = Math.min(44, (w - 150) / AMOUNTS.length);
        int gap = 4;
        for (int i = 0; i < players.size(); i++) {
            Player player = players.get(i);
            String id = player.getUUID().toString();
            String name = player.getGameProfile().getName();
            int row = y + 46 + i * 28;
            for (int k = 0; k < AMOUNTS.length; k++) {
                int amount = AMOUNTS[k];
                // Buttons are right-aligned: with bw 44 and gap 4 the last starts at x+w-58 and
                // ends at x+w-14, and the first starts at x+w-202.
                int bx = x + w - 14 - (AMOUNTS.length - k) * (bw + gap) + gap;
                String label = amount < 0 ? "all" : String.valueOf(amount);
                var button = addRenderableWidget(new ArcanaButton("insight.give." + i + "." + label,
                        amount < 0 ? Component.translatable("arcana.screen.give_insight.all")
                                : Component.literal(String.valueOf(amount)),
                        bx, row, bw, 20, "", () -> false,
                        () -> MagicClient.INSTANCE.send(MagicPackets.Action.GIVE_INSIGHT, id, 0, String.valueOf(amount))));
                // The fee is computed here only for the tooltip; for the "all" button it is not
                // shown.
                int fee = InsightGifts.fee(amount);
                int actual = amount - fee;
                button.setTooltip(Tooltip.create(
                        effectHover(name, amount, actual, fee)));
                gifts.add(button);
            }
        }
        addRenderableWidget(new ArcanaButton("back", Component.translatable("arcana.screen.give_insight.back"), x + w - 82, y + h - 34, 70, 24, "", () -> false, this::onClose));
    }

    @Override
    public void tick() {
        // Comparing ordered UUID lists means a player arriving, leaving or changing rank triggers
        // a full rebuild.
        if (!nearby().stream().map(Player::getUUID).toList().equals(shown)) rebuildWidgets();
        // Every give button is disabled while less than 1 knowledge is held.
        boolean any = MagicClient.INSTANCE.number("knowledge") >= 1.0D;
        for (ArcanaButton button : gifts) button.active = any;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Left empty because render paints its own translucent full-screen overlay before the frame.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        MagicClient data = MagicClient.INSTANCE;
        g.fill(0, 0, width, height, 0xA8090710);
        ArcanaDraw.bookFrame(g, x, y, w, h);
        ArcanaDraw.text(g, Component.translatable("arcana.screen.give_insight.heading"), x + 14, y + 14, 0xFFDBC18A);
        Component held = Component.translatable("arcana.screen.give_insight.held", String.valueOf((int) data.number("knowledge")));
        ArcanaDraw.text(g, held, x + w - 14 - font.width(held), y + 14, 0xFFB29AE8);
        ArcanaDraw.text(g, Component.translatable("arcana.screen.give_insight.range", String.valueOf((int) 8.0D)), x + 14, y + 30, 0xFF99929F);

        LocalPlayer me = minecraft == null ? null : minecraft.player;
        // Recomputed with the same formula as init; at full width the name column is 340 - 28 -
        // 192 - 8 = 112 pixels.
        int bw = Math.min(44, (w - 150) / AMOUNTS.length);
        // Names are clipped so they cannot run under the give buttons.
        int nameWidth = w - 28 - AMOUNTS.length * (bw + 4) - 8;
        for (int i = 0; i < players.size(); i++) {
            Player player = players.get(i);
            int row = y + 46 + i * 28;
            ArcanaDraw.text(g, ArcanaDraw.fit(player.getGameProfile().getName(), nameWidth), x + 14, row + 2, 0xFFE4DDD3);
            // Distance is rounded up to whole blocks, so 2.1 shows as 3.
            if (me != null) ArcanaDraw.text(g, Component.translatable("arcana.screen.give_insight.distance", String.valueOf((int) Math.ceil(player.distanceTo(me)))), x + 14, row + 12, 0xFF99929F);
        }
        if (players.isEmpty()) {
            ArcanaDraw.text(g, ArcanaDraw.fit(Component.translatable("arcana.screen.give_insight.empty"), w - 28), x + 14, y + 50, 0xFF99929F);
        }
        // A notice shows only while its expiry is after the current tick and its text is not
        // blank; ERROR notices are drawn red, others gold.
        boolean notice = data.noticeUntil > data.tick && !data.notice.isBlank();
        if (notice) ArcanaDraw.text(g, ArcanaDraw.fit(data.notice, w - 110), x + 14, y + h - 26, data.noticeKind.equals("ERROR") ? 0xFFD58996 : 0xFFDBC18A);
        // Widgets are drawn last so the buttons appear above the panel.
        super.render(g, mx, my, partial);
    }
}
