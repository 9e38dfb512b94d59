package dev.arcana.magic.arts.client.lodestar;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.arcana.magic.arts.lodestar.LodestarPackets;
import dev.arcana.magic.client.hud.HudElements;
import dev.arcana.magic.client.hud.HudLayout;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** The Lodestar Seal HUD: a star marker with its range over each tracked mark, an edge
 *  bearing for marks off screen, a list of marks in other dimensions, and an outline on
 *  nearby durable-tier bodies. Pure client. */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class LodestarHud {

    static final int STAR = 0xffe3a0, PALE = 0xfff6dd, DEEP = 0x111428, NIGHT = 0x20264a, GLOW = 0xffd36b;

    private static final Matrix4f PROJECTION = new Matrix4f(), VIEW = new Matrix4f();
    /**
     * Insertion order fixes the order of rows in the off-world list.
     */
    private static final Map<UUID, Track> TRACKS = new LinkedHashMap<>();
    private static Vec3 camera = Vec3.ZERO;
    private static boolean hasFrame;
    private static long previous;
    private static int drawn, listed;

    private static final class Track {
        LodestarPackets.Mark mark;
        // Interpolated from the last shown position to the latest received one over 0.5s.
        Vec3 from, to;
        long updated, ended;
        /** Entrance progress, easing from 0 toward 1. */
        float appearance;

        Track(LodestarPackets.Mark mark, long now) {
            this.mark = mark;
            this.from = this.to = new Vec3(mark.x(), mark.y(), mark.z());
            this.updated = now;
        }

        Vec3 position(long now) {
            double t = Mth.clamp((now - updated) / 500.0, 0, 1);
            return from.lerp(to, t);
        }
    }

    private LodestarHud() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> LodestarPackets.client(LodestarHud::receive));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        TRACKS.clear();
        hasFrame = false;
        // Clearing previous makes the first frame after rejoining use a default frame time and not
        // a long gap.
        previous = 0;
    }

    private static void receive(LodestarPackets.Marks marks) {
        long now = Util.getMillis();
        java.util.Set<UUID> seen = new HashSet<>();
        for (LodestarPackets.Mark m : marks.marks()) {
            seen.add(m.target());
            Track t = TRACKS.get(m.target());
            if (t == null) {
                TRACKS.put(m.target(), new Track(m, now));
            } else {
                // The glide restarts from where the mark is shown now, so a fresh update never
                // jumps it back.
                t.from = t.position(now);
                t.to = new Vec3(m.x(), m.y(), m.z());
                // A long hop between updates is a teleport or a dimension change, not
                // motion to glide through.
                if (t.from.distanceToSqr(t.to) > 64 * 64 || !t.mark.dimension().equals(m.dimension())) {
                    t.from = t.to;
                }
                t.mark = m;
                t.updated = now;
                // A mark that reappears cancels its fade-out.
                t.ended = 0;
            }
        }
        // Marks missing from this update start fading out.
        for (Track t : TRACKS.values()) {
            // Only a mark not already ending gets a start time, so a fade is never restarted.
            if (!seen.contains(t.mark.target()) && t.ended == 0) t.ended = now;
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        long now = Util.getMillis();
        for (Track t : TRACKS.values()) {
            // No update for 3s: start fading out.
            if (t.ended == 0 && now - t.updated > 3000) t.ended = now;
        }
        // Tracks are dropped 500ms after ending, just after exit() reaches zero at 450ms.
        TRACKS.values().removeIf(t -> t.ended != 0 && now - t.ended > 500);
    }

    /** Captures the drawn frame's matrices and camera, for placing markers in the HUD pass. */
    @SubscribeEvent
    public static void frame(RenderLevelStageEvent event) {
        // Only the AFTER_LEVEL stage's matrices are captured, so markers project with the finished
        // frame's camera.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        PROJECTION.set(event.getProjectionMatrix());
        VIEW.set(event.getModelViewMatrix());
        camera = event.getCamera().getPosition();
        hasFrame = true;
    }

    @SubscribeEvent
    public static void draw(RenderGuiEvent.Post event) {
        Guard.run("Lodestar Seal (effects)", () -> render(event));
    }

    private static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        listed = 0;
        drawn = 0;
        // Counters reset before every early return, so debug() reflects this frame even when
        // nothing draws.
        if (TRACKS.isEmpty() || !hasFrame || mc.level == null || mc.player == null)
            return;
        if (mc.options.hideGui) return;
        // When a screen blocks the HUD, still draw over chat.
        if (HudLayout.screenBlocks() && !(mc.screen instanceof ChatScreen))
            return;
        GuiGraphics g = event.getGuiGraphics();
        long now = Util.getMillis();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Wall time between frames, capped at 0.1s.
        float dt = previous == 0 ? 1f / 60f : Mth.clamp((now - previous) / 1000f, 0f, 0.1f);
        previous = now;
        String here = mc.level.dimension().location().toString();
        boolean markers = HudLayout.shown(HudElements.LODESTAR_MARKERS);
        // Off-world list box, computed once per frame when first needed.
        float[] list = null;
        for (Track t : TRACKS.values()) {
            t.appearance = approach(t.appearance, 1f, dt, 9f);
            float alpha = t.appearance * exit(t, now);
            // Pulse a mark that is about to run out.
            if (t.ended == 0 && t.mark.remaining() < 600) {
                alpha *= (float) (0.6 + 0.4 * Math.cos(now / 160.0));
            }
            // Too faint to see: skip it.
            if (alpha < 0.02f) continue;
            if (!t.mark.dimension().equals(here)) {
                // The box is built only when an off-world mark exists and is shared by every row.
                if (list == null) list = listBox(g, here);
                try (HudLayout.Scope hud = HudLayout.at(g, HudElements.LODESTAR_LIST,
                        list[0], list[1], list[2], list[3])) {
                    if (!hud.shown()) continue;
                    // The row number advances only for rows that actually draw.
                    elsewhere(g, t, listed++, alpha);
                }
                continue;
            }
            if (!markers) continue;
            Vec3 at = t.position(now);
            double height = 1.8;
            Entity body = entity(mc, t.mark.target());
            if (body != null) {
                // A loaded body's interpolated position takes the place of the packet position,
                // which only updates with packets.
                at = body.getPosition(partial);
                height = body.getBbHeight();
            }
            // Range is measured from the player's eyes to the body's upper middle.
            double distance = mc.player.getEyePosition(partial)
                    .distanceTo(at.add(0, height * 0.6, 0));
            // The star sits just over the body's head.
            Point screen = project(at.add(0, height + 1.05, 0), g.guiWidth(), g.guiHeight());
            marker(g, screen, t, distance, alpha);
            drawn++;
        }
    }

    // ---- placement --------------------------------------------------------

    private static Entity entity(Minecraft mc, UUID id) {
        // Players are looked up directly before the slower scan of all rendered entities.
        Player player = mc.level.getPlayerByUUID(id);
        if (player != null) return player;
        for (Entity e : mc.level.entitiesForRendering()) {
            if (id.equals(e.getUUID())) return e;
        }
        return null;
    }

    /** A world point on screen, or the direction to its edge when it is behind the camera
     *  or outside the frustum. Positions are clamped away from the screen edges; behind the
     *  camera the point is mirrored first so the bearing points the right way. */
    private static Point project(Vec3 world, int width, int height) {
        Vec3 rel = world.subtract(camera);
        Vector4f clip = new Vector4f((float) rel.x, (float) rel.y, (float) rel.z, 1f);
        VIEW.transform(clip);
        PROJECTION.transform(clip);
        // Flooring |w| avoids dividing by zero at the camera plane; the sign follows w.
        float w = (clip.w <= 0 ? -1f : 1f) * Math.max(0.001f, Math.abs(clip.w));
        float ndcX = clip.x / w, ndcY = -clip.y / w;
        boolean behind = clip.w <= 0;
        // Near or past the screen edge, or behind the camera.
        boolean edge = behind || Math.abs(ndcX) > 0.92f || Math.abs(ndcY) > 0.84f;
        // Behind the camera the projection is inverted, so the point is mirrored to give the true
        // direction.
        if (behind) { ndcX = -ndcX; ndcY = -ndcY; }
        if (edge) {
            // Behind the camera the point can land exactly at the centre: pick a side there
            // rather than normalizing a zero direction.
            if (Math.abs(ndcX) + Math.abs(ndcY) < 0.01f) ndcY = 1f;
            // Scaling by the larger overshoot puts the point on the edge rectangle of 0.92 by 0.84
            // while keeping its direction.
            float scale = Math.max(Math.abs(ndcX) / 0.92f, Math.abs(ndcY) / 0.84f);
            ndcX /= scale;
            ndcY /= scale;
        }
        float len = (float) Math.max(1e-4, Math.hypot(ndcX, ndcY));
        // The bottom margin of 50 keeps markers off the hotbar area.
        return new Point(
                Mth.clamp((ndcX + 1f) * width / 2f, 10f, width - 10),
                Mth.clamp((ndcY + 1f) * height / 2f, 14f, height - 50),
                edge,
                ndcX / len,
                ndcY / len);
    }

    private static void marker(GuiGraphics g, Point p, Track t, double distance, float alpha) {
        Font font = Minecraft.getInstance().font;
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(p.x, p.y, 0f);
        // Grow into place with the entrance.
        float rise = 0.85f + 0.15f * t.appearance;
        pose.scale(rise, rise, 1f);
        star(g, 0, 0, alpha);
        if (p.edge) {
            // At the screen edge, a short chevron points toward the mark.
            int ax = Math.round(p.dx * 9f), ay = Math.round(p.dy * 9f);
            for (int i = 0; i < 3; i++) {
                int px = ax + Math.round(p.dx * i), py = ay + Math.round(p.dy * i);
                // The first cell is a dark backing; cells shrink from 5 to 1 pixels as they step
                // outward.
                g.fill(px - (2 - i), py - (2 - i), px + (3 - i), py + (3 - i), color(i == 0 ? DEEP : STAR, alpha * (i == 0 ? 0.7f : 0.95f)));
            }
        }
        // Text is drawn at three-quarter scale inside the same pose as the star.
        pose.scale(0.75f, 0.75f, 1f);
        String name = font.plainSubstrByWidth(t.mark.name(), 140);
        Component range = Component.translatable(
                t.mark.live() ? "arcana.hud.lodestar.distance" : "arcana.hud.lodestar.distance.last_seen",
                String.valueOf(Math.round(distance)));
        int nw = font.width(name), rw = font.width(range);
        // Skip text too faint to see.
        if (alpha * 255 >= 5) {
            // Name above the star and range below, each on a dark backdrop.
            g.fill(-nw / 2 - 3, -22, nw / 2 + 3, -11, color(DEEP, alpha * 0.55f));
            g.drawString(font, name, -nw / 2, -20, color(PALE, alpha), false);
            g.fill(-rw / 2 - 3, 10, rw / 2 + 3, 21, color(DEEP, alpha * 0.55f));
            g.drawString(font, range, -rw / 2, 12, color(STAR, alpha), false);
        }
        pose.popPose();
    }

    private static void elsewhere(GuiGraphics g, Track t, int row, float alpha) {
        Font font = Minecraft.getInstance().font;
        Component line = elsewhereText(t);
        int w = font.width(line);
        // Rows start at 32% of screen height and step 14 pixels, matching listBox.
        int x = g.guiWidth() - w - 22, y = (int) (g.guiHeight() * 0.32) + row * 14;
        g.fill(x - 14, y - 3, g.guiWidth() - 4, y + 11, color(DEEP, alpha * 0.6f));
        star(g, x - 7, y + 4, alpha * 0.9f);
        if (alpha * 255 >= 5)
            g.drawString(font, line, x, y, color(PALE, alpha), false);
    }

    /** The off-world list's box across the rows {@link #elsewhere} would draw this frame:
     *  right-aligned, sized to the widest row, and at least one row tall. */
    private static float[] listBox(GuiGraphics g, String here) {
        Font font = Minecraft.getInstance().font;
        int rows = 0, width = 0;
        for (Track t : TRACKS.values()) {
            if (t.mark.dimension().equals(here)) continue;
            rows++;
            width = Math.max(width, font.width(elsewhereText(t)));
        }
        // The box spans the same x and y as the rows elsewhere() draws, with one row's height when
        // empty.
        return new float[] {g.guiWidth() - width - 36, (int) (g.guiHeight() * 0.32) - 3,
                width + 32, Math.max(1, rows) * 14};
    }

    /** An off-world mark's row text: its clipped name and its dimension. */
    private static Component elsewhereText(Track t) {
        Font font = Minecraft.getInstance().font;
        String name = font.plainSubstrByWidth(t.mark.name(), 110);
        return Component.translatable("arcana.hud.lodestar.elsewhere", name, worldText(t.mark.dimension()));
    }

    /** A dimension's display name; ids that do not parse fall back to {@link #world}. */
    static Component worldText(String dimension) {
        ResourceLocation id = ResourceLocation.tryParse(dimension);
        if (id == null) return Component.literal(world(dimension));
        return ArcanaText.dimension(ResourceKey.create(Registries.DIMENSION, id));
    }

    /** "minecraft:the_nether" -> "The Nether": a read, not an identifier. */
    static String world(String dimension) {
        // Drops the namespace and any path folders, then turns underscores into spaces.
        String path = dimension.contains(":") ? dimension.substring(dimension.indexOf(':') + 1) : dimension;
        path = path.substring(path.lastIndexOf('/') + 1).replace('_', ' ');
        StringBuilder out = new StringBuilder();
        for (String word : path.split(" "))
            if (!word.isEmpty())
                out.append(out.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        return out.toString();
    }

    /** A four-point star in flat color: a dark halo for shape against any background,
     *  then the point, then the core. */
    private static void star(GuiGraphics g, int cx, int cy, float alpha) {
        for (int i = -5; i <= 5; i++) {
            // Arm half-width is 2 near the centre, 1 further out and 0 at the tips.
            int width = Math.abs(i) <= 1 ? 2 : Math.abs(i) <= 3 ? 1 : 0;
            g.fill(cx - width - 1, cy + i, cx + width + 2, cy + i + 1, color(DEEP, alpha * 0.8f));
            g.fill(cx + i, cy - width - 1, cx + i + 1, cy + width + 2, color(DEEP, alpha * 0.8f));
        }
        for (int i = -4; i <= 4; i++) {
            int width = Math.abs(i) <= 1 ? 1 : 0;
            g.fill(cx - width, cy + i, cx + width + 1, cy + i + 1, color(STAR, alpha));
            g.fill(cx + i, cy - width, cx + i + 1, cy + width + 1, color(STAR, alpha));
        }
        g.fill(cx, cy, cx + 1, cy + 1, color(PALE, alpha));
    }

    /** Outline color for a tracked body whose mark is live at tier 2 or higher and that is
     *  within 48 blocks of the player, or -1. */
    public static int outline(Entity e) {
        if (TRACKS.isEmpty() || e == null) return -1;
        Track t = TRACKS.get(e.getUUID());
        Minecraft mc = Minecraft.getInstance();
        if (t == null || t.ended != 0 || t.mark.tier() < 2 || mc.player == null
                || e == mc.player) return -1;
        // 48 blocks squared against the squared distance.
        return e.distanceToSqr(mc.player) <= 48 * 48 ? GLOW : -1;
    }

    private static int color(int rgb, float alpha) {
        // Alpha is rounded and clamped to 0..255 and placed in the top byte over the RGB.
        return (Mth.clamp(Math.round(alpha * 255), 0, 255) << 24) | (rgb & 0xffffff);
    }

    /** How much of a mark still shows: fully up until it ends, then a smooth fade to
     *  nothing over 450ms. */
    private static float exit(Track t, long now) {
        float p = t.ended == 0 ? 1f : 1 - Mth.clamp((now - t.ended) / 450f, 0f, 1f);
        // Smoothstep on the remaining fraction, so the fade eases at both ends.
        return p * p * (3 - 2 * p);
    }

    private static float approach(float value, float target, float dt, float speed) {
        // Frame-rate independent easing: the closing fraction is 1 - e^(-dt*speed); at 60 fps with
        // speed 9 about 14% of the gap closes per frame.
        return Mth.lerp((float) (1 - Math.exp(-dt * speed)), value, target);
    }

    /** Debug snapshot of the tracked marks and the last frame's draw counts. */
    public static Map<String, Object> debug() {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("tracks", TRACKS.values().stream()
                .map(t -> Map.<String, Object>of(
                        "name", t.mark.name(),
                        "dimension", t.mark.dimension(),
                        "live", t.mark.live(),
                        "remaining", t.mark.remaining(),
                        "tier", t.mark.tier(),
                        "ending", t.ended != 0)).toList());
        out.put("drawn", drawn);
        out.put("listed", listed);
        return out;
    }

    private record Point(float x, float y, boolean edge, float dx, float dy) {}
}
