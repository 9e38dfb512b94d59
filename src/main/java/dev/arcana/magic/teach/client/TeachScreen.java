/*
 * Shows up to five other non-spectator players within 8 blocks of the local player, nearest first,
 * each with a button that sends a TeachPackets.Offer for this screen's spell to that player's
 * UUID. init sizes and centres the frame, takes a snapshot of the nearby players and lays out one
 * button row for each. render then draws the names and distances at the same row offsets from that
 * snapshot. Each tick recomputes the nearby UUID list and rebuilds the widgets, which reruns init,
 * whenever it differs. Closing returns to the screen that opened this one.
 */
package dev.arcana.magic.teach.client;

import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.teach.TeachPackets;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Lists the players near enough to be taught a spell, nearest first, with a button
 * to offer the spell to each.
 */
public final class TeachScreen extends Screen {
    /** Most players listed at once. */
    private static final int MOST = 5;

    private final Screen parent;
    private final String spell;
    private final List<ArcanaButton> offers = new ArrayList<>();
    /**
     * UUIDs in the order they were laid out, kept only so tick can tell when the list changes.
     */
    private List<UUID> shown = List.of();
    private List<Player> players = List.of();
    /**
     * Frame bounds computed in init and read by render, so both place rows from the same origin.
     */
    private int x, y, w, h;

    public TeachScreen(Screen parent, String spell) {
        super(Component.translatable("arcana.screen.teach.title"));
        this.parent = parent;
        this.spell = spell;
    }

    /** Who stands close enough to be taught, nearest first. */
    private List<Player> nearby() {
        Minecraft mc = minecraft;
        // Before the screen is attached to a client, or outside a world, nobody is listed.
        if (mc == null || mc.level == null || mc.player == null) return List.of();
        LocalPlayer me = mc.player;
        // Sorting happens before the limit, so the five nearest are kept. For example, with seven
        // players in range, the two farthest are left off.
        return mc.level.players().stream()
            .filter(p -> p != me && !p.isSpectator() && p.distanceTo(me) <= 8.0)
            .sorted(Comparator.comparingDouble(p -> p.distanceTo(me)))
            .limit(MOST)
            .map(p -> (Player) p)
            .toList();
    }

    @Override
    protected void init() {
        // The frame is at most 340 by 220, with an 8-pixel margin on small windows; a window 300
        // wide gives w 284 and x 8.
        w = Math.min(340, width - 16);
        h = Math.min(220, height - 16);
        x = (width - w) / 2;
        y = (height - h) / 2;
        // The button list is cleared here because init runs again on every rebuild, and it would
        // otherwise keep stale rows.
        offers.clear();

        players = nearby();
        shown = players.stream().map(Player::getUUID).toList();

        MagicCatalog.Spell known = MagicClient.INSTANCE.spell(spell);
        for (int i = 0; i < players.size(); i++) {
            Player player = players.get(i);
            // Each button keeps its own player's UUID, so a click sends to that player even if the
            // list has since moved on.
            UUID id = player.getUUID();
            // Rows are 28 pixels apart from y+58, the same formula render uses for the name and
            // distance text.
            int buttonY = y + 58 + i * 28;
            ArcanaButton offer = addRenderableWidget(new ArcanaButton(
                "teach.offer." + i, Component.translatable("arcana.screen.teach.teach"),
                x + w - 14 - 64, buttonY, 64, 20, "", () -> false,
                () -> PacketDistributor.sendToServer(new TeachPackets.Offer(spell, id))));
            MutableComponent who = ArcanaText.user(player.getGameProfile().getName());
            // Name the spell in the tooltip when it is known.
            offer.setTooltip(Tooltip.create(known == null
                ? Component.translatable("arcana.screen.teach.offer_unknown.tip", who)
                : Component.translatable("arcana.screen.teach.offer.tip",
                    Component.literal(known.name()), who)));
            offers.add(offer);
        }

        addRenderableWidget(new ArcanaButton("back", Component.translatable("arcana.screen.teach.back"),
            x + w - 82, y + h - 34, 70, 24, "", () -> false, this::onClose));
    }

    @Override
    public void tick() {
        // People walk about. Re-derive the list every tick so the buttons never offer
        // to teach someone who left, or omit someone just arrived.
        List<UUID> now = nearby().stream().map(Player::getUUID).toList();
        // List equality also compares order, so a change in who is nearest rebuilds the rows too.
        if (!now.equals(shown)) rebuildWidgets();
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The world keeps running while this is open, which is why the nearby list can change.
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The backdrop is drawn in render.
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        MagicClient s = MagicClient.INSTANCE;
        MagicCatalog.Spell known = s.spell(spell);
        // This full-screen fill stands in for the default background, which renderBackground
        // leaves empty.
        g.fill(0, 0, width, height, -1475803376);
        ArcanaDraw.bookFrame(g, x, y, w, h);

        ArcanaDraw.text(g, ArcanaDraw.fit(known == null
            ? Component.translatable("arcana.screen.teach.heading_unknown")
            : Component.translatable("arcana.screen.teach.heading",
                Component.literal(known.name().toUpperCase(Locale.ROOT))), w - 28),
            x + 14, y + 14, -2375286);
        ArcanaDraw.text(g, ArcanaDraw.fit(Component.translatable("arcana.screen.teach.range", 8), w - 28),
            x + 14, y + 30, -6712673);
        ArcanaDraw.text(g, ArcanaDraw.fit(Component.translatable("arcana.screen.teach.practise"), w - 28),
            x + 14, y + 42, -6712673);

        LocalPlayer me = minecraft == null ? null : minecraft.player;
        // The name column leaves room for the 64-wide button and an 8-pixel gap.
        int nameWidth = w - 28 - 64 - 8;
        for (int i = 0; i < players.size(); i++) {
            Player player = players.get(i);
            int rowY = y + 58 + i * 28;
            ArcanaDraw.text(g, ArcanaDraw.fit(player.getGameProfile().getName(), nameWidth),
                x + 14, rowY + 2, -1778221);
            if (me != null) {
                // Distance is rounded up, so a player 3.2 blocks away reads as 4.
                int distance = (int) Math.ceil(player.distanceTo(me));
                ArcanaDraw.text(g, Component.translatable("arcana.screen.teach.distance", distance),
                    x + 14, rowY + 12, -6712673);
            }
        }
        if (players.isEmpty()) {
            // The notice sits where the first row would start.
            ArcanaDraw.text(g, ArcanaDraw.fit(Component.translatable("arcana.screen.teach.no_one"), w - 28),
                x + 14, y + 62, -6712673);
        }

        // Show the current notice, if any.
        if (s.noticeUntil > s.tick && !s.notice.isBlank()) {
            // An ERROR notice gets its own colour, and every other kind shares the heading colour.
            int color = s.noticeKind.equals("ERROR") ? -2782826 : -2375286;
            ArcanaDraw.wrap(g, s.noticeShown(), x + 14, y + h - 30, w - 110, color, 2);
        }

        // Widgets are drawn last, over the frame and text.
        super.render(g, mouseX, mouseY, partialTick);
    }
}
