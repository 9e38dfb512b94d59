/*
 * Shows a full-screen radar map of the scouter's signals. Each frame, render rebuilds the entry
 * list from ScouterClient.signals and the creatures in ScouterHud.near, sorted by horizontal
 * distance. It then chooses a range and draws the scope, which records where each blip landed.
 * Last comes either a scrollable list or the details of one selected entry. The layout fields,
 * blip positions and hovered id written during rendering are what the mouse handlers read, so
 * clicks act on the last drawn frame. Closing only stamps a time; render fades everything out and
 * closes the screen itself 220 ms later.
 */
package dev.arcana.magic.scouter.client;

import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.scouter.Scouter;
import dev.arcana.magic.scouter.ScouterPackets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** The scouter's map mode: a radar scope with range rings, the player's own position at the
 *  centre and every known signal as a blip, next to a list of signals or the details of the
 *  selected one. */
final class ScouterMapScreen extends Screen {

    /**
     * Scope radii in world units, ascending; zoom and autoZoom both choose an index into this
     * array.
     */
    private static final double[] RANGES = {128, 512, 2048, 5000, 10000};

    /**
     * Start time of every intro animation: fades, ring reveal, sweep angle, blip delays and the
     * selection spin.
     */
    private final long opened = Util.getMillis();
    /**
     * -1 while the screen is open; otherwise the time the fade-out began.
     */
    private long closing = -1;
    private int zoom = -1; // -1 = automatic range fitting the farthest signal
    /**
     * Index of the first list row shown; the lower bound is kept here, the upper bound is clamped
     * in list each frame.
     */
    private int scroll;
    /**
     * selected persists across frames until cleared; hovered is recomputed by every scope pass.
     */
    private UUID selected, hovered;
    /**
     * Layout written by render each frame and read back by the mouse handlers, so hit tests use
     * the most recent frame's geometry.
     */
    private float scopeX, scopeY, scopeR, listX, listY, listW, rowH;
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Screen x,y of each blip drawn in the last frame, in entry order (nearest first), which makes
     * the nearer blip win ties in the click test.
     */
    private final Map<UUID, float[]> blips = new LinkedHashMap<>();
    /**
     * Number of blips actually drawn last frame; only reported by debug.
     */
    private int drawnBlips;

    /**
     * One map row; entries from server signals carry the signal and a null entity, creatures seen
     * only nearby carry the entity and a null signal.
     */
    private record Entry(UUID id, String name, int ep, int color, boolean player, Vec3 at, ScouterPackets.Signal signal, LivingEntity entity) {}

    ScouterMapScreen() {
        super(Component.translatable("screen.arcana.scouter_map"));
    }

    @Override
    public boolean isPauseScreen() {
        // False keeps a single-player world running while the map is open.
        return false;
    }

    /**
     * Left empty to suppress the default dimmed background; render paints its own translucent
     * backdrop.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
    }

    // Closing starts a short fade-out; render closes the screen once it has finished.
    @Override
    public void onClose() {
        // The guard keeps the first timestamp, so repeated close requests do not restart the fade.
        if (closing < 0) closing = Util.getMillis();
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // The power and map keys close the map through the fading onClose and consume the key
        // press.
        if (ScouterClient.POWER.matches(key, scan) || ScouterClient.MAP.matches(key, scan)) {
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        // Over the list with no details open, the wheel scrolls one row per notch regardless of
        // its magnitude; wheel up lowers the index.
        if (x >= listX && selected == null) {
            scroll = Math.max(0, scroll - (int) Math.signum(dy));
            return true;
        }
        // The wheel left of the list zooms the scope.
        int current = zoom < 0 ? autoZoom() : zoom;
        // Wheel up zooms in: with automatic level 2 (2048), one notch up gives index 1 (512). From
        // then on the zoom stays manual, clamped to 0..4.
        zoom = Math.clamp(current - (int) Math.signum(dy), 0, RANGES.length - 1);
        return true;
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Only the left button selects; other buttons fall through to the default handling.
        if (button != 0) return super.mouseClicked(x, y, button);
        UUID hit = null;
        // Pick radius of 7 pixels; the nearest blip inside it wins.
        double best = 7;
        for (Map.Entry<UUID, float[]> blip : blips.entrySet()) {
            double d = Math.hypot(x - blip.getValue()[0], y - blip.getValue()[1]);
            if (d < best) {
                best = d;
                hit = blip.getKey();
            }
        }
        if (hit != null) {
            // Clicking the already selected blip deselects it.
            selected = hit.equals(selected) ? null : hit;
            ScouterClient.beep(1.8f, 0.3f);
            return true;
        }
        // While details are shown, any click in the right column returns to the list.
        if (selected != null && x >= listX) {
            selected = null;
            return true;
        }
        if (selected == null && x >= listX && y >= listY) {
            // Row from the vertical offset plus the scroll: with listY 44, rowH 14 and y 75, (31 /
            // 14) gives 2, so row 2 + scroll.
            int row = (int) ((y - listY) / rowH) + scroll;
            if (row >= 0 && row < entries.size()) {
                selected = entries.get(row).id();
                ScouterClient.beep(1.8f, 0.3f);
                return true;
            }
        }
        return super.mouseClicked(x, y, button);
    }

    /**
     * Picks the smallest range whose 95% still covers the farthest entry. Farthest at 500 fails
     * 121.6 and 486.4 but fits 1945.6, giving index 2. With no entries the result is 0; anything
     * past 9500 gives the last index.
     */
    private int autoZoom() {
        double far = 0;
        for (Entry e : entries) far = Math.max(far, horizontal(e.at()));
        for (int i = 0; i < RANGES.length; i++) {
            if (far <= RANGES[i] * 0.95) return i;
        }
        return RANGES.length - 1;
    }

    /**
     * Distance in the x–z plane only, ignoring height; it needs minecraft.player to be set.
     */
    private double horizontal(Vec3 at) {
        LocalPlayer p = minecraft.player;
        return Math.hypot(at.x - p.getX(), at.z - p.getZ());
    }

    /**
     * Rebuilt from scratch every frame, so the list follows the signal map and the nearby
     * creatures live.
     */
    private void collect(long now) {
        entries.clear();
        for (ScouterPackets.Signal s : ScouterClient.signals.values()) {
            Vec3 at = ScouterClient.position(s, now);
            // Players use their soul colour mixed 25% toward white with the alpha byte masked off;
            // other signals are amber.
            entries.add(new Entry(s.uuid(), s.player() ? s.name() : ScouterHud.creatureName(s), s.ep(),
                    s.player() ? ScouterDraw.mix(s.soulColor(), 0xFFFFFF, 0.25) & 0xFFFFFF : 0xFFC93C, s.player(), at, s, null));
        }
        // Nearby creatures the server sent no signal for are still listed, so the map
        // shows everything the scouter can see.
        for (LivingEntity e : ScouterHud.near) {
            // Players and creatures that already have a signal are skipped, so a signalled
            // creature is not listed a second time from the nearby set.
            if (e instanceof Player || ScouterClient.signals.containsKey(e.getUUID())) continue;
            entries.add(new Entry(e.getUUID(), e.getDisplayName().getString(), ScouterHud.ep(e),
                    0x1E9E50, false, e.position(), null, e));
        }
        // Nearest first; this order sets the list rows, the blip draw order and the tie-breaking
        // of clicks.
        entries.sort(Comparator.comparingDouble(en -> horizontal(en.at())));
        // A selection whose target has disappeared is dropped, which switches the right column
        // back to the list.
        if (selected != null && entries.stream().noneMatch(en -> en.id().equals(selected))) selected = null;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        long now = Util.getMillis();
        // The fade-out lasts 220 ms, matching the closing branch of open below; only then is the
        // screen actually removed.
        if (closing >= 0 && now - closing >= 220) {
            minecraft.setScreen(null);
            return;
        }
        // Every position is relative to the local player, so nothing is drawn without one.
        if (minecraft.player == null) return;
        // open runs 0 to 1 over 260 ms after opening and back to 0 over 220 ms after closing; it
        // multiplies nearly every alpha on the screen.
        double open = closing < 0 ? ScouterDraw.smooth((now - opened) / 260.0)
                : 1 - ScouterDraw.smooth((now - closing) / 220.0);
        collect(now);
        float w = width, h = height;

        // --- Background with scanlines ---
        ScouterDraw.rect(g, false, 0, 0, w, h, ScouterDraw.argb(0x020E08, 0.93 * open), ScouterDraw.argb(0x03150C, 0.95 * open));
        // Dark scanlines 0.6 pixels tall, one every 3 pixels.
        for (float y = 1; y < h; y += 3) ScouterDraw.rect(g, false, 0, y, w, y + 0.6f, ScouterDraw.argb(0x000000, 0.12 * open));

        float ts = ScouterDraw.textScale();
        float line = 9 * ts + 2;
        // Left: the scope. Right: the navigation column.
        scopeR = Math.max(40, Math.min(h - 58, w * 0.56f) / 2);
        scopeX = 18 + scopeR;
        scopeY = h / 2 + 6;
        listX = scopeX + scopeR + 22;
        listW = w - listX - 12;
        listY = 44;
        rowH = line + 3;

        // While the HUD is off but its crack effect is still fading, the status line and right
        // column show the resealing state instead of data.
        boolean resealing = ScouterHud.crackAlpha(now) > 0 && ScouterHud.phase == ScouterHud.Phase.OFF;
        // Header: glyphs + title, status line, close hint.
        ScouterDraw.glyphs(g, 7702, 5, 14, 10, 5, 0x43FF7E, 0.9 * open, ScouterDraw.smooth((now - opened) / 400.0));
        ScouterDraw.text(g, Component.translatable("arcana.screen.scouter_map.heading"),
                14 + ScouterDraw.glyphWidth(5, 5) + 6, 9, ts, 0xC4FFD8, open);
        int level = zoom < 0 ? autoZoom() : zoom;
        // Status: resealing first; then a "searching" text blinking every 400 ms while scanAt is
        // negative; otherwise the entry count padded to two digits and the current range.
        Component status = resealing ? Component.translatable("arcana.screen.scouter_map.resealing")
                : ScouterClient.scanAt < 0 ? (now / 400 % 2 == 0 ? Component.translatable("arcana.scouter.searching") : Component.empty())
                : Component.translatable(zoom < 0 ? "arcana.screen.scouter_map.status_auto" : "arcana.screen.scouter_map.status",
                    String.format(Locale.ROOT, "%02d", entries.size()), ScouterDraw.distance(RANGES[level]));
        ScouterDraw.text(g, status, 14, 9 + line, ts, resealing ? 0xFF4A3A : 0x43FF7E, 0.9 * open);
        Component hint = Component.translatable("arcana.screen.scouter_map.hint");
        ScouterDraw.text(g, hint, w - ScouterHud.widthOf(hint, ts) - 12, h - line - 4, ts, 0x1E9E50, 0.9 * open);

        scope(g, now, open, RANGES[level], mouseX, mouseY, ts);

        if (resealing) {
            ScouterDraw.text(g, Component.translatable("arcana.screen.scouter_map.resealing_note"), listX, listY, ts, 0xC4FFD8, open);
        } else if (selected != null) {
            details(g, now, open, ts, line);
        } else {
            list(g, now, open, ts, mouseX, mouseY);
        }
        // Flushes the batched drawing at the end of the frame.
        g.flush();
    }

    /** The scope circle: rings with distances, compass cross, the rotating sweep, the player's
     *  own position in the centre, every signal as a blip with its label, and rim markers for
     *  signals beyond the range. */
    private void scope(GuiGraphics g, long now, double open, double range, int mouseX, int mouseY, float ts) {
        float cx = scopeX, cy = scopeY, r = scopeR;
        // The scope's own reveal runs over 520 ms, slower than the screen fade.
        double reveal = ScouterDraw.smooth((now - opened) / 520.0) * open;
        ScouterDraw.disc(g, false, cx, cy, r + 4, ScouterDraw.argb(0x000000, 0.35 * open), ScouterDraw.argb(0x000000, 0.15 * open), 48);
        for (int ring = 1; ring <= 4; ring++) {
            // Rings sweep in one after another: ring n starts when reveal passes 0.15(n-1) / 1.6,
            // and ring 4 completes at reveal of about 0.91. Its distance label fades in with it.
            double own = Math.clamp(reveal * 1.6 - (ring - 1) * 0.15, 0, 1);
            ScouterDraw.arc(g, false, cx, cy, r * ring / 4, -Math.PI / 2, -Math.PI / 2 + Math.PI * 2 * own,
                    ring == 4 ? 1.2f : 0.6f, ScouterDraw.argb(0x43FF7E, (ring == 4 ? 0.75 : 0.32) * open), 64);
            ScouterDraw.text(g, ScouterDraw.distance(range * ring / 4), cx + 3, cy - r * ring / 4 + 2, ts * 0.8f, 0x1E9E50, 0.8 * open * own);
        }
        // Cross: points of the compass, north up.
        ScouterDraw.beam(g, cx - r, cy, cx + r, cy, 0.5f, 0x43FF7E, 0.18 * open);
        ScouterDraw.beam(g, cx, cy - r, cx, cy + r, 0.5f, 0x43FF7E, 0.18 * open);
        Component[] compass = {Component.translatable("arcana.bearing.short.n"), Component.translatable("arcana.bearing.short.e"),
                Component.translatable("arcana.bearing.short.s"), Component.translatable("arcana.bearing.short.w")};
        for (int i = 0; i < 4; i++) {
            // sin for x and -cos for y put index 0 (north) at the top and index 1 (east) on the
            // right, clockwise.
            double a = i * Math.PI / 2;
            ScouterDraw.text(g, compass[i], cx + (float) Math.sin(a) * (r + 9) - 2.5f, cy - (float) Math.cos(a) * (r + 9) - 3.5f,
                    ts, i == 0 ? 0xC4FFD8 : 0x43FF7E, 0.9 * open);
        }
        // The sweep: wedge blades with fade, rotating.
        double sweep = ((now - opened) % 3000) / 3000.0 * Math.PI * 2;
        for (int i = 0; i < 16; i++) {
            // Sixteen wedges of 0.05 rad each trail the beam, their alpha falling from 0.2 toward
            // zero over 0.8 rad.
            double a = sweep - i * 0.05, b = sweep - (i + 1) * 0.05;
            int c = ScouterDraw.argb(0x43FF7E, 0.2 * (1 - i / 16.0) * open);
            ScouterDraw.quad(g, true, cx, cy, cx + (float) Math.sin(a) * r, cy - (float) Math.cos(a) * r,
                    cx + (float) Math.sin(b) * r, cy - (float) Math.cos(b) * r, cx, cy, c, c, c, c);
        }
        // The player's own position: an arrow pointing along the view direction.
        LocalPlayer p = minecraft.player;
        // Minecraft yaw 0 faces south (+z); adding 180 degrees turns it into the scope's
        // convention, where 0 is north. Yaw 0 thus gives fx 0 and fy 1, pointing down the screen.
        double facing = Math.toRadians(p.getYRot() + 180);
        float fx = (float) Math.sin(facing), fy = -(float) Math.cos(facing);
        // Two strokes from the back corners to a tip 6 pixels ahead form the arrowhead.
        ScouterDraw.beam(g, cx - fx * 3 + fy * 3, cy - fy * 3 - fx * 3, cx + fx * 6, cy + fy * 6, 1f, 0xC4FFD8, open);
        ScouterDraw.beam(g, cx - fx * 3 - fy * 3, cy - fy * 3 + fx * 3, cx + fx * 6, cy + fy * 6, 1f, 0xC4FFD8, open);

        // Reset each frame so hover, clicks and the debug count only cover blips drawn in this
        // frame.
        hovered = null;
        drawnBlips = 0;
        blips.clear();
        double best = 7;
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            double dx = e.at().x - p.getX(), dz = e.at().z - p.getZ();
            double d = Math.hypot(dx, dz);
            boolean outside = d > range;
            // Blips inside the range sit at their true scale, e.g. 256 away at range 512 gives k
            // 0.5, halfway to the rim.
            double k = outside ? 1 : d / range; // outsiders sit on the rim
            // North (-z) gives angle 0 and east (+x) gives π/2, matching the sweep and compass.
            double angle = Math.atan2(dx, -dz); // atan2(sin, cos): 0 = north
            float x = cx + (float) (Math.sin(angle) * r * k);
            float y = cy - (float) (Math.cos(angle) * r * k);
            // Every blip fades in after its own delay, derived from its id.
            double delay = 120 + ScouterDraw.hash(e.id().getLeastSignificantBits(), 7) * 420;
            double surfaced = ScouterDraw.smooth((now - opened - delay) / 260.0) * open;
            // Blips still waiting to surface are skipped entirely: not drawn, not clickable, not
            // hoverable and not counted.
            if (surfaced <= 0) continue;
            // Phosphor brightness: fresh where the sweep beam just passed, decays behind it.
            double lag = ((sweep - angle) % (Math.PI * 2) + Math.PI * 2) % (Math.PI * 2);
            double lit = 0.5 + 0.5 * Math.exp(-lag * 1.2);
            // Size grows with the log of the Ep, floored at 10: Ep 10 gives 1.65, and Ep 10000
            // gives 3.0.
            float size = (float) (1.2 + Math.log10(Math.max(10, e.ep())) * 0.45);
            boolean chosen = e.id().equals(selected);
            if (outside) {
                // Beyond the range: a chevron on the rim pointing outward.
                float ox = (float) Math.sin(angle), oy = -(float) Math.cos(angle);
                // Chevron tip 4 pixels outward, arms 3 pixels to either side.
                ScouterDraw.beam(g, x + ox * 4, y + oy * 4, x - oy * 3, y + ox * 3, 0.8f, e.color(), surfaced);
                ScouterDraw.beam(g, x + ox * 4, y + oy * 4, x + oy * 3, y - ox * 3, 0.8f, e.color(), surfaced);
            } else {
                // Plain shape: a glow around a solid square.
                ScouterDraw.disc(g, true, x, y, size * 3, ScouterDraw.argb(e.color(), 0.4 * lit * surfaced),
                        ScouterDraw.argb(e.color(), 0.0), 12);
                ScouterDraw.rect(g, false, x - size / 2, y - size / 2, x + size / 2, y + size / 2,
                        ScouterDraw.argb(e.color(), lit * surfaced));
            }
            if (Scouter.overwhelms(e.ep(), ScouterHud.ownEp())) {
                // The danger ring pulses with sin(now / 120).
                ScouterDraw.arc(g, false, x, y, size + 3, 0, Math.PI * 2, 0.7f, ScouterDraw.argb(0xFF4A3A, (0.5 + 0.5 * Math.sin(now / 120.0)) * surfaced), 12);
            }
            if (e.signal() != null && e.signal().has(8)) {
                ScouterDraw.arc(g, false, x, y, size + 1.5f, 0, Math.PI * 2, 0.6f, ScouterDraw.argb(0x86EEFF, surfaced), 12);
            }
            // Rim chevrons are recorded too, so signals beyond the range stay clickable.
            blips.put(e.id(), new float[] {x, y});
            double mouse = Math.hypot(mouseX - x, mouseY - y);
            // The nearest drawn blip within 7 pixels of the cursor becomes the hovered one.
            if (mouse < best) {
                best = mouse;
                hovered = e.id();
            }
            if (chosen) {
                // Selected: rotating bracket ticks around the blip.
                double spin = (now - opened) / 700.0;
                for (int q = 0; q < 4; q++) {
                    ScouterDraw.arc(g, true, x, y, size + 5, spin + q * Math.PI / 2,
                            spin + q * Math.PI / 2 + 0.8, 0.8f, ScouterDraw.argb(0xC4FFD8, surfaced), 6);
                }
            }
            // Labels: players always, creatures from 5000 Ep upward.
            if (e.player() || e.ep() >= 5000) {
                String label = e.player() ? e.name() : ScouterDraw.grouped(e.ep());
                ScouterDraw.text(g, label, x + size + 3, y - 4, ts * 0.8f, e.player() ? 0xC4FFD8 : 0xFFC93C, 0.85 * surfaced);
                if (e.player()) {
                    ScouterDraw.digits(g, ScouterDraw.grouped(e.ep()), x + size + 3, y + 2.5f, 4.5f, 0x43FF7E, 0.9 * surfaced);
                }
            }
            drawnBlips++;
        }
        if (hovered != null) {
            for (Entry e : entries) {
                if (!e.id().equals(hovered)) continue;
                Component tip = Component.translatable("arcana.screen.scouter_map.tip",
                        e.name(), ScouterDraw.grouped(e.ep()), ScouterDraw.distance(horizontal(e.at())));
                float tw = ScouterHud.widthOf(tip, ts);
                // The tooltip background is sized to the measured text width.
                ScouterDraw.rect(g, false, mouseX + 8, mouseY - 12, mouseX + 12 + tw, mouseY - 1, ScouterDraw.argb(0x02140A, 0.85 * open));
                ScouterDraw.text(g, tip, mouseX + 10, mouseY - 10, ts, 0xC4FFD8, open);
            }
        }
    }

    private void list(GuiGraphics g, long now, double open, float ts, int mouseX, int mouseY) {
        // Nearest signal first.
        ScouterDraw.text(g, Component.translatable("arcana.screen.scouter_map.signals"), listX, listY - 12, ts, 0x43FF7E, open);
        // Rows that fit between listY and 24 pixels above the bottom, at least one: height 480 and
        // rowH 14 give 29.
        int visible = Math.max(1, (int) ((height - listY - 24) / rowH));
        // The upper bound lives here, so scrolling stops at the last full page and pulls back when
        // entries shrink.
        scroll = Math.clamp(scroll, 0, Math.max(0, entries.size() - visible));
        for (int i = 0; i < visible && i + scroll < entries.size(); i++) {
            Entry e = entries.get(i + scroll);
            float y = listY + i * rowH;
            // The list types itself in, one row after the other.
            double typed = ScouterDraw.smooth((now - opened - 160 - i * 40) / 220.0) * open;
            if (typed <= 0) break;
            // The row highlight checks only the left edge and the row's height band.
            boolean over = mouseX >= listX && mouseY >= y && mouseY < y + rowH;
            ScouterDraw.rect(g, false, listX - 2, y - 1, listX + listW, y + rowH - 2,
                        ScouterDraw.argb(over ? 0x0E3A20 : 0x02140A, (over ? 0.8 : 0.45) * typed));
            ScouterDraw.text(g, e.name(), listX + 2, y + 1, ts, e.player() ? 0xC4FFD8 : 0xFFC93C, typed);
            String ep = ScouterDraw.grouped(e.ep());
            float digitH = 9 * ts * 0.8f;
            ScouterDraw.digits(g, ep, listX + listW * 0.52f, y + 1, digitH,
                    Scouter.overwhelms(e.ep(), ScouterHud.ownEp()) ? 0xFF4A3A : 0x43FF7E, typed);
            LocalPlayer p = minecraft.player;
            Component where = Component.translatable("arcana.screen.scouter_map.where", ScouterDraw.distance(horizontal(e.at())),
                    ScouterDraw.bearingText(Math.toDegrees(Math.atan2(-(e.at().x - p.getX()), e.at().z - p.getZ()))));
            ScouterDraw.text(g, where, listX + listW - ScouterHud.widthOf(where, ts) - 2, y + 1, ts, 0x1E9E50, typed);
        }
        // The empty notice blinks, visible every other 400 ms.
        if (entries.isEmpty() && now / 400 % 2 == 0) {
            ScouterDraw.text(g, Component.translatable("arcana.screen.scouter_map.empty"), listX, listY, ts, 0x1E9E50, open);
        }
    }

    private void details(GuiGraphics g, long now, double open, float ts, float line) {
        Entry e = null;
        for (Entry en : entries) if (en.id().equals(selected)) e = en;
        // The selection was checked in collect, but the lookup still returns quietly if nothing
        // matches.
        if (e == null) return;
        ScouterPackets.Signal s = e.signal();
        LocalPlayer p = minecraft.player;
        float x = listX, y = listY - 12, half = listW / 2;
        ScouterDraw.text(g, Component.translatable("arcana.screen.scouter_map.back"), x, y, ts, 0x1E9E50, open);
        y += line + 2;
        ScouterDraw.text(g, e.name(), x, y, ts * 1.2f, 0xC4FFD8, open);
        y += line * 1.2f;
        // A title line only appears for players with a non-blank title.
        if (s != null && s.player() && !s.title().isBlank()) {
            ScouterDraw.text(g, ScouterHud.titleText(s.title()), x, y, ts, 0x1E9E50, open);
            y += line;
        }
        // Ep readout with the ratio to the player's own Ep, and a flashing warning when the
        // signal overwhelms it.
        ScouterDraw.glyphs(g, 5105, 2, x, y + 5, 5, 0x43FF7E, open, 1.0);
        ScouterDraw.digits(g, ScouterDraw.grouped(e.ep()), x + ScouterDraw.glyphWidth(2, 5) + 4, y, 12,
                Scouter.overwhelms(e.ep(), ScouterHud.ownEp()) ? 0xFF4A3A : 0x43FF7E, open);
        // Floored at 1 so the ratio below can't divide by zero.
        double own = Math.max(1, MagicClient.INSTANCE.number("ep"));
        // Example: target Ep 3000 against own Ep 1200 gives 2.5.
        double ratio = e.ep() / own;
        String times = ScouterHud.ratioText(ratio);
        // Colour bands: below 0.8 green, 0.8 to 1.25 pale, above that red if the target
        // overwhelms, else amber.
        ScouterDraw.text(g, times, x + listW - ScouterDraw.width(times, ts) - 2, y + 3, ts,
                ratio < 0.8 ? 0x43FF7E : ratio <= 1.25 ? 0xC4FFD8 : Scouter.overwhelms(e.ep(), ScouterHud.ownEp()) ? 0xFF4A3A : 0xFFC93C, open);
        y += 16;
        if (Scouter.overwhelms(e.ep(), ScouterHud.ownEp())) {
            ScouterDraw.text(g, Component.translatable("arcana.screen.scouter_map.burst_warning"),
                    x, y, ts, now / 300 % 2 == 0 ? 0xFF4A3A : 0xFFC93C, open);
            y += line;
        }

        // The stat matrix: labels on the left, values in light green, one column per half.
        ArrayList<Component[]> rows = new ArrayList<>();
        if (s != null && s.player()) {
            rows.add(new Component[] {Component.translatable("arcana.screen.scouter_map.label.rank"), ScouterHud.rankText(s.rank()),
                    Component.translatable("arcana.screen.scouter_map.label.soul"), ScouterHud.soulText(s.soul())});
            // The magicule bar is drawn in place rather than as a row; its fill divides by at
            // least 1.
            bar(g, x, y, Component.translatable("arcana.screen.scouter_map.label.magicule"),
                    ScouterDraw.grouped(s.magicule()) + " / " + ScouterDraw.grouped(s.maxMagicule()),
                    s.magicule() / (double) Math.max(1, s.maxMagicule()), 0xB692FF, ts, open);
            y += line + 5;
        }
        // Live entity health wins, then the signal's; with neither, 0 of 1 draws an empty bar.
        float health = e.entity() != null ? e.entity().getHealth() : s != null ? s.health() : 0;
        float max = e.entity() != null ? e.entity().getMaxHealth() : s != null ? s.maxHealth() : 1;
        bar(g, x, y, Component.translatable("arcana.screen.scouter_map.label.health"),
                Math.round(health) + " / " + Math.round(max), health / Math.max(1, max), 0xFF6A5E, ts, open);
        y += line + 5;
        double dx = e.at().x - p.getX(), dz = e.at().z - p.getZ();
        // Same horizontal distance and yaw-style bearing as the list; altitude is signed with an
        // explicit plus.
        rows.add(new Component[] {Component.translatable("arcana.screen.scouter_map.label.distance"),
                Component.translatable("arcana.screen.scouter_map.where", ScouterDraw.distance(Math.sqrt(dx * dx + dz * dz)),
                        ScouterDraw.bearingText(Math.toDegrees(Math.atan2(-dx, dz)))),
                Component.translatable("arcana.screen.scouter_map.label.altitude"),
                Component.literal((e.at().y >= p.getY() ? "+" : "-") + Math.round(Math.abs(e.at().y - p.getY())))});
        rows.add(new Component[] {Component.translatable("arcana.screen.scouter_map.label.at"),
                Component.literal(Math.round(e.at().x) + " " + Math.round(e.at().y) + " " + Math.round(e.at().z)), null, null});
        // Measuring the rebirths label even for creatures keeps the value column in the same place
        // for players and creatures.
        Component rebirths = Component.translatable("arcana.screen.scouter_map.label.rebirths");
        if (s != null && s.player()) {
            rows.add(new Component[] {rebirths, Component.literal(String.valueOf(s.rebirths())),
                    Component.translatable("arcana.screen.scouter_map.label.transcend"), Component.literal(String.valueOf(s.transcends()))});
            List<String> status = ScouterHud.statusWords(s, s.has(32), true);
            rows.add(new Component[] {Component.translatable("arcana.screen.scouter_map.label.status"),
                    status.isEmpty() ? Component.translatable("arcana.screen.scouter_map.idle") : Component.literal(String.join("  ", status)), null, null});
        }
        float labelW = ScouterHud.widthOf(rebirths, ts);
        for (Component[] row : rows) labelW = Math.max(labelW, ScouterHud.widthOf(row[0], ts));
        labelW += 6;
        for (Component[] row : rows) {
            ScouterDraw.text(g, row[0], x, y, ts, 0x1E9E50, open);
            ScouterDraw.text(g, row[1], x + labelW, y, ts, 0xC4FFD8, open);
            if (row[2] != null) {
                ScouterDraw.text(g, row[2], x + half, y, ts, 0x1E9E50, open);
                // The second pair starts at the column's midpoint, its value just after its own
                // label.
                ScouterDraw.text(g, row[3], x + half + ScouterHud.widthOf(row[2], ts) + 5, y, ts, 0xC4FFD8, open);
            }
            y += line;
        }
        // Only player signals carry ranks, rebirths and spell slots.
        if (s == null || !s.player()) return;

        // The player's equipped spell slots.
        y += 3;
        ScouterDraw.text(g, Component.translatable("arcana.screen.scouter_map.equipped"), x, y, ts, 0x43FF7E, open);
        y += line;
        if (s.slots().isEmpty()) {
            ScouterDraw.text(g, Component.translatable("arcana.scouter.none"), x + 4, y, ts, 0x1E9E50, open);
            return;
        }
        // Switches to a second column once the first reaches the bottom of the screen.
        int column = 0;
        float columnY = y;
        for (ScouterPackets.Slot slot : s.slots()) {
            // Flag bit 1 marks the active slot, drawn with ">"; bit 2 is passed to slotText as the
            // on state.
            boolean chosen = (slot.flags() & 1) != 0;
            boolean on = (slot.flags() & 2) != 0;
            float cx = x + column * half;
            ScouterDraw.text(g, (chosen ? ">" : " ") + (slot.index() + 1), cx, y, ts, chosen ? 0xC4FFD8 : 0x1E9E50, open);
            // Indented by the width of ">12" so one- and two-digit slot numbers keep the spell
            // names aligned.
            ScouterDraw.text(g, ScouterHud.slotText(ScouterHud.spellName(slot.spell()), slot.tier(), on),
                    cx + ScouterDraw.width(">12", ts) + 4, y, ts, chosen ? 0xC4FFD8 : ScouterDraw.mix(0x43FF7E, 0xC4FFD8, 0.35), open);
            y += line;
            // On passing 30 pixels above the bottom, the list moves once to a second column
            // starting at columnY; further slots just continue down that column.
            if (y > height - 30 && column == 0) {
                column = 1;
                y = columnY;
            }
        }
    }

    private void bar(GuiGraphics g, float x, float y, Component label, String value, double fill, int color, float ts, double open) {
        // Label on the left, value right-aligned, and a 2.5 pixel track beneath with its fill
        // clamped to 0..1.
        ScouterDraw.text(g, label, x, y, ts, 0x1E9E50, open);
        ScouterDraw.text(g, value, x + listW - ScouterDraw.width(value, ts) - 2, y, ts, 0xC4FFD8, open);
        float top = y + 9 * ts + 1;
        ScouterDraw.rect(g, false, x, top, x + listW - 2, top + 2.5f, ScouterDraw.argb(0x02140A, 0.8 * open));
        ScouterDraw.rect(g, false, x, top, x + (listW - 2) * (float) Math.clamp(fill, 0, 1), top + 2.5f,
                ScouterDraw.argb(color, 0.9 * open));
    }

    /** Debug snapshot of the map state. */
    Map<String, Object> debug() {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("entries", entries.size());
        d.put("blips", drawnBlips);
        // Shows "auto" with the fitted range, or the manually chosen range.
        d.put("zoom", zoom < 0 ? "auto " + RANGES[autoZoom()] : RANGES[zoom]);
        d.put("selected", selected == null ? "" : selected.toString());
        // Screen positions of the drawn blips, by name.
        Map<String, Object> at = new LinkedHashMap<>();
        for (Map.Entry<UUID, float[]> blip : blips.entrySet()) {
            for (Entry e : entries) if (e.id().equals(blip.getKey())) {
                // Keyed by display name, so entries sharing a name collapse to the last one
                // written.
                at.put(e.name(), List.of(blip.getValue()[0], blip.getValue()[1]));
            }
        }
        d.put("blipAt", at);
        return d;
    }
}
