/*
 * Shows a client panel for one shield core and sends the player's actions to the server. Each tick
 * it checks that the player is still within ten blocks and that the core's block entity is present
 * and ready, and closes the panel if not. Otherwise it enables and relabels the buttons from the
 * entity's fuel, capacity and lowered flag and from the player's own magicule. Rendering reads the
 * entity again every frame to draw its state, the integrity and fuel bars and the status lines,
 * and fades the contents in, timed from construction. Each button sends a ShieldPackets request
 * with the packed core position and an action byte: 0 to feed, 1 to offer, 2 to take down and 3 to
 * toggle.
 */
package dev.arcana.magic.client;

import dev.arcana.magic.shield.ShieldCoreBlockEntity;
import dev.arcana.magic.shield.ShieldPackets;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Panel opened on a shield core: shows its state, integrity and fuel, and
 * lets allies feed it and the owner lower, raise or take it down.
 */
public final class ShieldCoreScreen extends Screen {
    /**
     * Looks up the block entity in each tick and frame, and is sent as a packed long in every
     * request.
     */
    private final BlockPos core;
    /**
     * Both flags are fixed when the screen is built and tick never queries them again.
     */
    private final boolean ally;
    private final boolean owner;

    /**
     * The four feed buttons come first and the offer button fifth; tick depends on this order to
     * apply the fuel check only to the first four.
     */
    private final List<ArcanaButton> tending = new ArrayList<>();
    private ArcanaButton takeDown;
    private ArcanaButton toggle;

    /**
     * Start time of the fade-in and of the seal's rotation clock.
     */
    private final long opened = System.nanoTime();

    /**
     * The panel rectangle, recomputed on every init.
     */
    private int x;
    private int y;
    private int w;
    private int h;

    /**
     * The open sound plays here, and the close sound plays in onClose.
     */
    public ShieldCoreScreen(BlockPos core, boolean ally, boolean owner) {
        super(Component.translatable("arcana.screen.shield_core.title"));
        this.core = core;
        this.ally = ally;
        this.owner = owner;
        ArcanaAudio.ui("menu_open");
    }

    /**
     * The game keeps running, so tick can still close the panel when the player walks away.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Returns null unless there is a level and a ready ShieldCoreBlockEntity at the core; tick
     * closes on null and render then skips the contents.
     */
    private ShieldCoreBlockEntity entity() {
        var mc = minecraft;
        return mc != null && mc.level != null && mc.level.getBlockEntity(core) instanceof ShieldCoreBlockEntity e && e.ready()
                ? e : null;
    }

    @Override
    protected void init() {
        // The panel is at most 320 by 250 with a 12-pixel margin on each side. A 400 by 300 window
        // gives w 320, h 250, x 40 and y 25; a 300-wide window gives w 276 and x 12.
        this.w = Math.min(320, width - 24);
        this.h = Math.min(250, height - 24);
        this.x = (width - w) / 2;
        this.y = (height - h) / 2;
        // Screen clears its widgets before calling init again after a resize, so tending must be
        // emptied too or it would hold discarded buttons.
        tending.clear();

        addRenderableWidget(new ArcanaButton("close", "X", x + w - 30, y + 12, 18, 18, "", () -> false, this::onClose));
        if (owner) {
            // Passes this screen to the settings screen as its parent.
            addRenderableWidget(new ArcanaButton("shield.manage",
                    Component.translatable("arcana.screen.shield_core.manage"), x + w - 98, y + 12, 62, 18, "", () -> false,
                    () -> minecraft.setScreen(new ShieldSettingsScreen(this, core))));
        }

        // Feeding buttons; a negative amount asks to feed everything held.
        int[] feeds = {10, 50, 250, -1};
        // Four buttons with three 6-pixel gaps inside 16-pixel margins. For w 320 each is 67 wide,
        // placed at x+16, x+89, x+162 and x+235.
        int buttonWidth = (w - 32 - 18) / 4;
        for (int i = 0; i < feeds.length; i++) {
            int amount = feeds[i];
            // The amount -1 is sent unchanged and gets the feed_all label and the id suffix "all".
            tending.add(addRenderableWidget(new ArcanaButton("shield.feed." + (amount < 0 ? "all" : amount),
                    amount < 0 ? Component.translatable("arcana.screen.shield_core.feed_all")
                            : Component.literal("+" + amount),
                    x + 16 + i * (buttonWidth + 6), y + h - 58, buttonWidth, 20, i == 0 ? "magicule" : "", () -> false,
                    () -> ShieldPackets.request(core.asLong(), (byte) 0, amount))));
        }

        // Bottom row: offer, and for the owner also toggle and take down, a third of the width each.
        var offer = new ArcanaButton("shield.offer",
                Component.translatable(owner ? "arcana.screen.shield_core.offer"
                        : "arcana.screen.shield_core.offer_from_pack"),
                x + 16, y + h - 32, owner ? (w - 32 - 12) / 3 : w - 32, 20, "", () -> false,
                () -> ShieldPackets.request(core.asLong(), (byte) 1, 0));
        // For the owner each bottom button is (w-44)/3 wide, which is 92 for w 320.
        offer.setTooltip(Tooltip.create(Component.translatable("arcana.screen.shield_core.offer.tip")));
        tending.add(addRenderableWidget(offer));
        // Takes the second third of the row, so for w 320 it starts at x+114 and the take-down
        // button at x+212.
        toggle = owner ? addRenderableWidget(new ArcanaButton("shield.toggle",
                Component.translatable("arcana.screen.shield_core.lower"),
                x + 16 + (w - 32 - 12) / 3 + 6, y + h - 32, (w - 32 - 12) / 3, 20, "", () -> false,
                () -> ShieldPackets.request(core.asLong(), (byte) 3, 0))) : null;
        if (toggle != null) {
            toggle.setTooltip(Tooltip.create(Component.translatable("arcana.screen.shield_core.toggle.tip")));
        }
        takeDown = owner ? addRenderableWidget(new ArcanaButton("shield.dismantle",
                Component.translatable("arcana.screen.shield_core.take_down"),
                x + 16 + 2 * ((w - 32 - 12) / 3 + 6), y + h - 32, (w - 32 - 12) / 3, 20, "", () -> false,
                () -> ShieldPackets.request(core.asLong(), (byte) 2, 0))) : null;
        // Sets the button states and labels before the first frame, and closes at once if the core
        // is already gone or out of reach.
        tick();
    }

    @Override
    public void tick() {
        var mc = minecraft;
        var e = entity();
        // Compares squared distance to the block centre against 100, a reach of ten blocks.
        if (mc == null || mc.player == null || e == null
                || mc.player.distanceToSqr(Vec3.atCenterOf(core)) > 10.0 * 10.0) {
            onClose();
            return;
        }
        double mine = MagicClient.INSTANCE.number("magicule");
        // Within half a unit of capacity counts as full: with capacity 500, fuel 499.6 leaves no
        // room.
        boolean room = e.fuel() < e.capacity() - 0.5;
        // All tending buttons first follow the ally flag, which leaves the offer button depending
        // only on that flag.
        for (var button : tending) {
            button.active = ally;
        }
        // The feed buttons also need room in the core and at least one magicule held.
        for (int i = 0; i < 4 && i < tending.size(); i++) {
            tending.get(i).active = ally && room && mine >= 1;
        }
        // The toggle names what pressing it would do next.
        if (toggle != null) {
            toggle.setMessage(Component.translatable(e.lowered() ? "arcana.screen.shield_core.raise" : "arcana.screen.shield_core.lower"));
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        // Dim the world behind the panel.
        g.fill(0, 0, width, height, 0xA8090710);
        ArcanaDraw.bookFrame(g, x, y, w, h);

        var e = entity();
        // Seconds since the screen opened; the seal turns at 0.35 of this when the shield is lit
        // and 0.08 when not.
        double clock = (System.nanoTime() - opened) / 1e9;
        if (e != null) {
            draw(g, e, clock);
        }

        // Widgets are drawn after the panel contents, and the fade below is drawn after the
        // widgets, so it covers the buttons too.
        super.render(g, mx, my, partialTick);

        // Fade the panel contents in over the first fraction of a second.
        double t = Math.clamp((System.nanoTime() - opened) / 240e6, 0, 1);
        if (t < 1) {
            // Alpha falls quadratically from 0xD2. At 120 ms t is 0.5 and the alpha is 52.
            g.fill(x + 3, y + 40, x + w - 3, y + h - 3, (int) (0xD2 * Math.pow(1 - t, 2)) << 24 | 0x12101C);
        }
    }

    private void draw(GuiGraphics g, ShieldCoreBlockEntity e, double clock) {
        boolean lit = e.lit();
        // An unlit shield is grey; otherwise red below 20% integrity, amber below 50% and blue
        // above. Integrity 60 of 200 is 30%, which gives amber.
        int stateColor = !lit ? 0xFF99929F
                : e.integrity() < e.maxIntegrity() * 0.2 ? 0xFFD58996
                : e.integrity() < e.maxIntegrity() * 0.5 ? 0xFFFFC27A
                : 0xFF9FD8FF;

        ArcanaDraw.seal(g, x + w - 58, y + 58, 30, lit ? 0x809FD8FF : 0x40808090, clock * (lit ? 0.35 : 0.08));
        ArcanaDraw.icon(g, "protection_shield", x + 16, y + 14, 20, 0xFFFFFFFF);
        ArcanaDraw.text(g, ArcanaDraw.fit(e.name().isBlank() ? Component.translatable("arcana.screen.shield_core.title") : ArcanaText.user(e.name()), w - 130), x + 42, y + 15, 0xFFDBC18A);
        ArcanaDraw.text(g, ArcanaDraw.fit(e.ownerName().isBlank() ? Component.translatable("arcana.screen.shield_core.raised_by_someone")
                : Component.translatable("arcana.screen.shield_core.raised_by", ArcanaText.user(e.ownerName())), w - 130), x + 42, y + 27, 0xFF99929F);

        // An unlit shield that is not lowered reads shattered when reason() is 2 and fallen for
        // any other value.
        Component condition = Component.translatable(lit ? "arcana.screen.shield_core.state.standing"
                : e.lowered() ? "arcana.screen.shield_core.state.lowered"
                : e.reason() == 2 ? "arcana.screen.shield_core.state.shattered" : "arcana.screen.shield_core.state.fallen");
        ArcanaDraw.text(g, ArcanaDraw.fit(condition, w - 100), x + 16, y + 44, stateColor);

        int barWidth = w - 110;
        ArcanaDraw.text(g, Component.translatable("arcana.screen.shield_core.integrity"), x + 16, y + 60, 0xFFE4DDD3);
        // Right-aligned to the bar's end. Integrity is rounded up, so 0.3 shows as 1 rather than
        // 0.
        ArcanaDraw.text(g, (int) Math.ceil(e.integrity()) + " / " + (int) e.maxIntegrity(),
                x + 16 + barWidth - font.width((int) Math.ceil(e.integrity()) + " / " + (int) e.maxIntegrity()), y + 60, 0xFF99929F);
        // Forces full alpha onto the state colour for the bar.
        ArcanaDraw.bar(g, x + 16, y + 71, barWidth, 5, e.integrity() / e.maxIntegrity(), 0xFF000000 | stateColor & 0xFFFFFF);

        ArcanaDraw.text(g, Component.translatable("arcana.screen.shield_core.magicule"), x + 16, y + 80, 0xFFE4DDD3);
        String fuelText = (int) e.fuel() + " / " + (int) e.capacity();
        ArcanaDraw.text(g, fuelText, x + 16 + barWidth - font.width(fuelText), y + 80, 0xFF99929F);
        ArcanaDraw.bar(g, x + 16, y + 91, barWidth, 5, e.fuel() / e.capacity(), 0xFFB29AE8);

        // Upkeep counts only while the shield is lit.
        double net = e.inflow() - (lit ? e.upkeep() : 0);
        List<Component> lines = new ArrayList<>();
        List<Integer> colours = new ArrayList<>();
        // The last argument is twice the radius, truncated: radius 12.5 gives 25.
        lines.add(Component.translatable("arcana.screen.shield_core.size", e.size(), 5, (int) (e.radius() * 2)));
        colours.add(0xFFE4DDD3);
        // With no pylons only the upkeep is shown; otherwise the pylon count and inflow are added.
        lines.add(e.pylonCount() == 0 ? Component.translatable("arcana.screen.shield_core.burns", number(e.upkeep()))
                : ArcanaText.plural("arcana.screen.shield_core.burns_beams", e.pylonCount(), number(e.upkeep()), number(e.inflow())));
        colours.add(0xFF99929F);
        lines.add(outlook(e, net, lit));
        // Red when a lit shield drains to empty in under 600 seconds. Fuel 300 at a net of -1
        // lasts 300 seconds, so the line is red.
        colours.add(lit && net < 0 && e.fuel() / -net < 600 ? 0xFFD58996 : 0xFFE4DDD3);
        lines.add(ally ? Component.translatable("arcana.screen.shield_core.yours",
                (int) MagicClient.INSTANCE.number("magicule"), (int) MagicClient.INSTANCE.number("maxMagicule"))
                : Component.translatable("arcana.screen.shield_core.no_access"));
        colours.add(ally ? 0xFFB29AE8 : 0xFF99929F);

        // This line is only added when there is at least one anchor.
        if (e.anchorCount() > 0) {
            lines.add(Component.translatable("arcana.screen.shield_core.anchors",
                    e.anchorCount(), 8, Math.round(5.0 * e.anchorCount())));
            colours.add(0xFFC59BFF);
        }

        int rowTop = y + 102;
        int bottom = y + h - 62;
        // Rows are 11 pixels high. For h 250 there are 86 pixels, which gives 7 rows; at least one
        // row is always kept.
        int rows = Math.max(1, (bottom - rowTop) / 11);
        // A current notice takes the last row below the status lines.
        var mc = MagicClient.INSTANCE;
        boolean hasNotice = mc.noticeUntil > mc.tick && !mc.notice.isBlank();
        // An active notice takes one row, so with a single row only the notice is drawn. Status
        // lines beyond the row limit are dropped from the end.
        int shown = Math.min(lines.size(), hasNotice ? Math.max(0, rows - 1) : rows);
        for (int i = 0; i < shown; i++) {
            ArcanaDraw.text(g, ArcanaDraw.fit(lines.get(i), w - 32), x + 16, rowTop + i * 11, colours.get(i));
        }
        if (hasNotice) {
            ArcanaDraw.text(g, ArcanaDraw.fit(mc.notice, w - 32), x + 16, rowTop + shown * 11,
                    mc.noticeKind.equals("ERROR") ? 0xFFD58996 : 0xFFDBC18A);
        }
    }

    /**
     * Checks in order: lowered, unlit, full, filling, steady, and finally time left.
     */
    private static Component outlook(ShieldCoreBlockEntity e, double net, boolean lit) {
        if (e.lowered()) {
            return Component.translatable(e.pylonCount() > 0 ? "arcana.screen.shield_core.outlook.lowered_beams"
                    : "arcana.screen.shield_core.outlook.lowered");
        }
        if (!lit) {
            // An unlit core shows the 10% ignition level until it is reached: 50 for capacity 500.
            double ignition = e.capacity() * 0.1;
            return e.fuel() < ignition ? Component.translatable("arcana.screen.shield_core.outlook.stands_at", (int) Math.ceil(ignition))
                    : Component.translatable("arcana.screen.shield_core.outlook.knitting");
        }
        // Needs net >= 0, so a full shield that is draining shows its time left instead.
        if (e.fuel() >= e.capacity() - 0.5 && net >= 0) {
            return Component.translatable("arcana.screen.shield_core.outlook.full");
        }
        if (net > 0.001) {
            return Component.translatable("arcana.screen.shield_core.outlook.filling");
        }
        // A net rate within ±0.001 counts as steady.
        if (net >= -0.001) {
            return Component.translatable("arcana.screen.shield_core.outlook.steady");
        }
        return Component.translatable("arcana.screen.shield_core.outlook.lasts", duration(e.fuel() / -net));
    }

    /**
     * Truncates to whole units. 125 s gives 2 minutes, 3725 s gives 1 hour 2 minutes, and 3600 s
     * gives hours only.
     */
    private static Component duration(double seconds) {
        long s = (long) seconds;
        if (s < 60) {
            return ArcanaText.plural("arcana.screen.shield_core.duration.seconds", s);
        }
        if (s < 3600) {
            return ArcanaText.plural("arcana.screen.shield_core.duration.minutes", s / 60);
        }
        long h = s / 3600;
        long m = s % 3600 / 60;
        var hours = ArcanaText.plural("arcana.screen.shield_core.duration.hours", h);
        return m > 0 ? Component.translatable("arcana.screen.shield_core.duration.hours_minutes", hours,
                ArcanaText.plural("arcana.screen.shield_core.duration.minutes", m)) : hours;
    }

    private static String number(double value) {
        // Whole values print with no decimal part; others print with one decimal, rounded half up,
        // so 0.75 gives "0.8". Locale.ROOT keeps the point as the separator.
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Empty because super.render, called after the panel is drawn, would otherwise paint the
     * default background over it.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partialTick) {
        // The dimming is drawn in render.
    }

    /**
     * Both the close button and tick's auto-close come through here, so each of them plays the
     * close sound.
     */
    @Override
    public void onClose() {
        ArcanaAudio.ui("menu_close");
        super.onClose();
    }
}
