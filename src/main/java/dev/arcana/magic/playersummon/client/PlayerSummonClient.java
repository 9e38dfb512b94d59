/*
 * Tracks summon rituals and player emergences reported by the server on the client and draws their
 * effects. Packet receivers registered at setup send roster updates to the summon screen and put
 * ritual and emergence updates into two insertion-ordered maps, each entry stamped with a local
 * tick counter. The tick handler advances that counter and expires entries, the input handler
 * freezes emerging players, riseModel shifts their models, and the render handler draws seals,
 * rune bands and light columns from the same maps. Most entry points call current() first, so a
 * change of level clears both maps and the counters before anything reads them.
 */
package dev.arcana.magic.playersummon.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.arcana.magic.playersummon.PlayerSummonBalance;
import dev.arcana.magic.playersummon.PlayerSummonPackets;
import dev.arcana.util.GuardClient;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class PlayerSummonClient {
    /**
     * Pairs the last ritual packet with the local tick it arrived on, so elapsed plus (ticks -
     * tick) estimates the ritual's age between server updates.
     */
    private record Seen(PlayerSummonPackets.Ritual value, long tick) {}
    /**
     * Keyed by ritual id. A LinkedHashMap keeps first-insertion order even when a key is
     * overwritten, so eviction at the cap removes the earliest-added ritual, not the least
     * recently updated one.
     */
    private static final Map<UUID, Seen> rituals = new LinkedHashMap<>();
    private record Rising(PlayerSummonPackets.Emergence value, long tick) {}
    /**
     * Keyed by the emerging player's UUID and capped at 48 entries in emerge().
     */
    private static final Map<UUID, Rising> rising = new LinkedHashMap<>();
    /**
     * Three render types, each drawn and flushed in its own pass in draw().
     */
    private static final RenderType SEAL = material("buff_ring");
    private static final RenderType RUNES = material("buff_runes");
    private static final RenderType GLOW = material("wind_trail");
    /**
     * The level the maps belong to, compared by reference in current().
     */
    private static ClientLevel level;
    /**
     * Local tick counter; it advances only while a level exists and the game is not paused.
     */
    private static long ticks;
    /**
     * Counts ritual updates that enter phase 1; it is only reported through debug().
     */
    private static long arrivals;
    private static long riseDraws;
    /**
     * Number of rituals drawn in the last frame, for debug().
     */
    private static int drawn;
    private PlayerSummonClient() {}

    /**
     * Builds a translucent, emissive quad type with no culling that writes color but not depth,
     * textured from arcana:textures/arcane/<texture>.png; the texture name also keeps each type's
     * name distinct.
     */
    private static RenderType material(String texture) {
        return RenderType.create("arcana_player_summon_" + texture,
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 4096, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(
                                ResourceLocation.parse("arcana:textures/arcane/" + texture + ".png"), false, false))
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setOverlayState(RenderStateShard.OVERLAY).createCompositeState(false));
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent e) {
        // Registration goes through enqueueWork; the three method references handle roster, ritual
        // and emergence packets.
        e.enqueueWork(() -> PlayerSummonPackets.receivers(
                PlayerSummonClient::roster, PlayerSummonClient::ritual, PlayerSummonClient::emerge));
    }

    private static void roster(PlayerSummonPackets.Roster value) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // An open flag replaces the current screen; other roster updates reach only an already
        // open summon screen and are otherwise dropped.
        if (value.open()) mc.setScreen(new PlayerSummonScreen(value));
        else if (mc.screen instanceof PlayerSummonScreen screen) screen.receive(value);
    }

    /**
     * Any change of level instance, including to or from null, drops all tracked rituals and
     * emergences and zeroes the counters, so ticks from one world never age entries in another.
     */
    private static void current() {
        var next = Minecraft.getInstance().level;
        if (level != next) {
            rituals.clear();
            rising.clear();
            level = next;
            riseDraws = arrivals = ticks = drawn = 0;
        }
    }

    private static void emerge(PlayerSummonPackets.Emergence value) {
        current();
        // Packets for another dimension, or those arriving before a level exists, are ignored.
        if (level == null || !level.dimension().location().equals(value.dimension())) return;
        // An emergence that has already run its 40 ticks is dropped.
        if (value.elapsed() >= 40) {
            rising.remove(value.player());
            return;
        }
        // When 48 players are tracked, a new player evicts the earliest-inserted entry; an update
        // for a player already tracked never evicts anyone.
        if (rising.size() >= 48 && !rising.containsKey(value.player())) {
            rising.remove(rising.keySet().iterator().next());
        }
        // Restamping resets the age baseline: elapsed 10 received at ticks 500 reads as 30 at
        // ticks 520.
        rising.put(value.player(), new Rising(value, ticks));
    }

    private static void ritual(PlayerSummonPackets.Ritual value) {
        current();
        if (level == null || !level.dimension().location().equals(value.dimension())) return;
        Seen old = rituals.get(value.id());
        // A late phase-0 update does not replace a ritual that has already moved on.
        if (old != null && old.value.phase() > 0 && value.phase() == 0 && value.elapsed() > 10) return;
        // Counts whenever the stored phase was not already 1, so repeated phase-1 updates count
        // once.
        if (value.phase() == 1 && (old == null || old.value.phase() != 1)) arrivals++;
        if (rituals.size() >= 32 && !rituals.containsKey(value.id())) {
            rituals.remove(rituals.keySet().iterator().next());
        }
        rituals.put(value.id(), new Seen(value, ticks));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        rituals.clear();
        rising.clear();
        level = null;
        drawn = 0;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        current();
        // While paused, ticks stays fixed, so ages, fades and expiry all stall.
        if (level == null || Minecraft.getInstance().isPaused()) return;
        ticks++;
        // Each ritual lives a set time after its last update: 35 ticks in phase 0, 52 in phase 1
        // and 12 otherwise, so a phase-0 ritual needs a fresh packet at least every 35 ticks to
        // stay visible.
        rituals.values().removeIf(v -> ticks - v.tick > (v.value.phase() == 0 ? 35 : v.value.phase() == 1 ? 52 : 12));
        // An emergence ends at 40 ticks of total age: one received with elapsed 25 at ticks 100 is
        // removed at ticks 115.
        rising.values().removeIf(v -> v.value.elapsed() + ticks - v.tick >= 40);
    }

    // A player who is still emerging gets no movement input.
    @SubscribeEvent
    public static void input(MovementInputUpdateEvent e) {
        // Only entities whose UUID has a live emergence entry are affected.
        if (!rising.containsKey(e.getEntity().getUUID())) return;
        Input input = e.getInput();
        input.forwardImpulse = 0.0F;
        input.leftImpulse = 0.0F;
        input.jumping = false;
        input.shiftKeyDown = false;
    }

    /**
     * Shifts the entity's model by the emergence offset while it stands near its emergence site.
     */
    public static void riseModel(LivingEntity entity, PoseStack pose, float partial) {
        // Calls current() so entries from a previous level are never applied to this entity.
        current();
        Rising rise = rising.get(entity.getUUID());
        if (rise == null) return;
        // Only within three blocks of the emergence position.
        if (entity.position().distanceToSqr(rise.value.position()) > 9.0) return;
        // Age in ticks plus the partial tick gives smooth motion between ticks; the offset is
        // computed from that age and the entity's bounding-box height.
        double lift = PlayerSummonBalance.riseOffset(
                rise.value.elapsed() + ticks - rise.tick + partial, entity.getBbHeight());
        pose.translate(0.0, lift, 0.0);
        riseDraws++;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        // The event fires for several stages; drawing happens once, after particles.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        GuardClient.draw("Summon Player (effects)", e.getPoseStack(), () -> draw(e));
    }

    private static void draw(RenderLevelStageEvent e) {
        current();
        // Reset before the early return, so frames with nothing to draw report zero.
        drawn = 0;
        if (level == null || rituals.isEmpty() && rising.isEmpty()) return;
        var mc = Minecraft.getInstance();
        Vec3 camera = e.getCamera().getPosition();
        Matrix4f m = e.getPoseStack().last().pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Fractional time used for every animation, with rotations and ages measured in ticks.
        double now = ticks + e.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Only rituals within 128 blocks, nearest first, at most 12.
        List<Seen> visible = rituals.values().stream()
                .filter(v -> v.value.center().distanceToSqr(camera) < 128 * 128.0)
                .sorted(Comparator.comparingDouble(v -> v.value.center().distanceToSqr(camera)))
                .limit(12).toList();
        // Each pass binds one render type and is flushed by endBatch before the next, so all seal
        // discs are drawn, then all rune bands, then all columns.
        for (int pass = 0; pass < 3; pass++) {
            var type = pass == 0 ? SEAL : pass == 1 ? RUNES : GLOW;
            VertexConsumer v = buffers.getBuffer(type);
            for (var seen : visible) {
                var s = seen.value;
                double age = now - seen.tick;
                // progress is the fraction of the ritual's duration; circleIn reaches 1 after 18
                // ticks of total age.
                double progress = Math.clamp((s.elapsed() + age) / s.duration(), 0, 1);
                double circleIn = Math.min(1.0, (s.elapsed() + age) / 18.0);
                // Phase 0 stays fully visible. Phase 1 holds until age 40 and then falls to zero
                // at 52 (age 46 gives 0.5). Other phases fade out linearly over 12 ticks.
                double fade = s.phase() == 0 ? 1 : s.phase() == 1 ? Math.clamp((52 - age) / 12.0, 0, 1)
                        : Math.max(0.0, 1 - age / 12.0);
                // Cubic ease-out from 20% to 100% of the radius: circleIn 0.5 gives 1 - 0.125 =
                // 0.875, so grow is 0.2 + 0.7 = 0.9.
                double grow = 0.20 + 0.80 * (1 - Math.pow(1 - circleIn, 3));
                double rise = s.radius() * grow * (s.phase() == 2 ? fade : 1);
                // Positions are made relative to the camera because the pose matrix is in camera
                // space; the small lift keeps the seal just above the ground.
                Vec3 seal = s.center().subtract(camera).add(0, 0.035, 0);
                float strength = (float) (fade * 0.80);
                int white = 0xB694FF;
                if (pass == 0) {
                    plane(v, m, seal, rise, now * 0.014, white, strength);
                    plane(v, m, seal.add(0, 0.05, 0), rise * 0.63, -now * 0.023, s.color(), strength * 0.8f);
                    // Draws tier + 1 stacked discs with alternating spin, each 0.13 smaller in
                    // radius factor; tier 2 gives factors 0.76, 0.63 and 0.50.
                    for (int i = 0; i < (1 + s.tier()); i++) {
                        double lift = 0.18 + i * 0.22 + Math.sin(now * 0.045 + i) * 0.04;
                        plane(v, m, seal.add(0, lift, 0), rise * (0.76 - i * 0.13),
                                now * (i % 2 == 0 ? 0.018 : -0.018) + i, white, strength * 0.65f);
                    }
                } else if (pass == 1) {
                    band(v, m, seal.add(0, 0.075, 0), rise * 0.78, rise * 0.94, -now * 0.010, 0xDBC9FF, strength * 0.9f);
                } else {
                    // Tier 0 has 8 columns, and each tier adds 4; column height scales from 0.2 at
                    // the start to 3.0 at full progress.
                    int columns = 8 + s.tier() * 4;
                    double columnProgress = 0.2 + progress * 2.8;
                    for (int i = 0; i < columns; i++) {
                        double a = i * Math.PI * 2.0 / columns + now * 0.006;
                        double offset = rise * 0.80;
                        Vec3 foot = seal.add(Math.cos(a) * offset, 0, Math.sin(a) * offset);
                        Vec3 top = foot.add(0, columnProgress * (0.70 + 0.30 * Math.sin(now * 0.06 + i)), 0);
                        ribbon(v, m, foot, top, 0.035, white, strength * 0.65f);
                        if (s.phase() == 1) {
                            // Phase-1 sparks drift outward with age and arc upward, peaking 1.5
                            // high at age 26.
                            double burst = age * 0.030;
                            Vec3 escape = foot.add(Math.cos(a) * burst, Math.sin(Math.min(1.0, age / 52.0) * Math.PI) * 1.5,
                                    Math.sin(a) * burst);
                            ribbon(v, m, escape, escape.add(0, 0.35, 0), 0.06, 0xEAE2FF, strength);
                        }
                    }
                    if (s.phase() == 1) {
                        // In phase 1 a cylinder widens with age while its height drops from 3
                        // toward a floor of 0.05 at age 52; the 24 segments of π/12 close the full
                        // circle.
                        double opening = rise * (0.20 + age / 52.0);
                        double height = Math.max(0.05, 3.0 * (1 - age / 52.0));
                        for (int i = 0; i < 24; i++) {
                            double a0 = i * Math.PI / 12.0;
                            double a1 = (i + 1) * Math.PI / 12.0;
                            quad(v, m,
                                    seal.add(Math.cos(a0) * opening, 0, Math.sin(a0) * opening),
                                    seal.add(Math.cos(a1) * opening, 0, Math.sin(a1) * opening),
                                    seal.add(Math.cos(a1) * opening, height, Math.sin(a1) * opening),
                                    seal.add(Math.cos(a0) * opening, height, Math.sin(a0) * opening),
                                    white, strength * 0.15f, false);
                        }
                    }
                }
            }
            buffers.endBatch(type);
        }
        // Counts only the rituals that passed the distance filter and the limit of 12.
        drawn = visible.size();
        VertexConsumer v = buffers.getBuffer(SEAL);
        for (var rise : rising.values()) {
            if (rise.value.position().distanceToSqr(camera) > 128 * 128.0) continue;
            // Emergence progress runs over 40 ticks; the top disc rises 1.9 blocks, shrinks and
            // fades out as it does.
            double progress = Math.clamp((rise.value.elapsed() + now - rise.tick) / 40.0, 0, 1);
            Vec3 pos = rise.value.position().subtract(camera).add(0, 0.045, 0);
            // The pulse peaks at progress 0.5, at a size of 1.18.
            double pulse = 1.05 + 0.13 * Math.sin(progress * Math.PI);
            plane(v, m, pos, pulse, now * 0.025, 0xD6BDFF, 0.9f);
            plane(v, m, pos.add(0, 0.07, 0), pulse * 0.77, -now * 0.04, rise.value.color(), 0.85f);
            plane(v, m, pos.add(0, 0.20, 0), pulse * 0.95, now * 0.017, 0xDBC195, 0.45f);
            plane(v, m, pos.add(0, 0.10 + progress * 1.9, 0), 0.7 - progress * 0.2, -now * 0.04,
                    rise.value.color(), (float) (0.7 * (1 - progress)));
        }
        buffers.endBatch(SEAL);
        v = buffers.getBuffer(RUNES);
        for (var rise : rising.values()) {
            if (rise.value.position().distanceToSqr(camera) >= 128 * 128.0) continue;
            Vec3 pos = rise.value.position().subtract(camera).add(0, 0.09, 0);
            band(v, m, pos, 0.72, 0.93, -now * 0.022, 0xEDDFFF, 0.9f);
        }
        buffers.endBatch(RUNES);
    }

    private static void band(VertexConsumer v, Matrix4f m, Vec3 center, double inner, double outer,
                             double angle, int rgb, float alpha) {
        // The texture repeats once every eight segments around the ring.
        int rowsPerTurn = 8;
        // Picks the row count so segments are roughly as long as the band is wide. For inner 0.72
        // and outer 0.93, π·1.65 ≈ 5.18 divided by 8·0.21 = 1.68 gives 3 rows, or 24 segments. The
        // width is floored at 0.05 and there are at least 2 rows.
        int rows = Math.max(2, (int) Math.round(Math.PI * (inner + outer)
                / (rowsPerTurn * Math.max(0.05, outer - inner))));
        int steps = rows * rowsPerTurn;
        for (int i = 0; i < steps; i++) {
            double a0 = angle + i * Math.PI * 2.0 / steps;
            double a1 = angle + (i + 1) * Math.PI * 2.0 / steps;
            // The u coordinate steps through the texture across each run of eight segments; v is 1
            // on the inner edge and 0 on the outer.
            float u0 = (i % rowsPerTurn) / (float) rowsPerTurn;
            float u1 = (i % rowsPerTurn + 1) / (float) rowsPerTurn;
            vertex(v, m, center.add(Math.cos(a0) * inner, 0, Math.sin(a0) * inner), rgb, alpha, u0, 1);
            vertex(v, m, center.add(Math.cos(a1) * inner, 0, Math.sin(a1) * inner), rgb, alpha, u1, 1);
            vertex(v, m, center.add(Math.cos(a1) * outer, 0, Math.sin(a1) * outer), rgb, alpha, u1, 0);
            vertex(v, m, center.add(Math.cos(a0) * outer, 0, Math.sin(a0) * outer), rgb, alpha, u0, 0);
        }
    }

    /**
     * Splits rgb as 0xRRGGBB into channels and scales alpha to 0–255 with clamping; light and an
     * upward normal are fixed for every vertex.
     */
    private static void vertex(VertexConsumer v, Matrix4f m, Vec3 pos, int rgb, float alpha, float u, float x) {
        v.addVertex(m, (float) pos.x, (float) pos.y, (float) pos.z)
                .setColor(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, Math.clamp((int) (alpha * 255), 0, 255))
                .setUv(u, x)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880)
                .setNormal(0, 1, 0);
    }

    /**
     * With texture false, every corner samples the texture's center texel, so ribbons and the
     * cylinder get a flat tint instead of the image.
     */
    private static void quad(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int rgb, float alpha, boolean texture) {
        vertex(v, m, a, rgb, alpha, texture ? 0 : 0.5f, texture ? 0 : 0.5f);
        vertex(v, m, b, rgb, alpha, texture ? 1 : 0.5f, texture ? 0 : 0.5f);
        vertex(v, m, c, rgb, alpha, texture ? 1 : 0.5f, texture ? 1 : 0.5f);
        vertex(v, m, d, rgb, alpha, texture ? 0 : 0.5f, texture ? 1 : 0.5f);
    }

    /**
     * The corners lie at center ± (c ± s), a square rotated by angle in the XZ plane whose
     * half-side equals radius, so its corners sit at radius·√2.
     */
    private static void plane(VertexConsumer v, Matrix4f m, Vec3 center, double radius,
                              double angle, int rgb, float alpha) {
        double c = Math.cos(angle) * radius;
        double s = Math.sin(angle) * radius;
        quad(v, m, center.add(-c - s, 0, -s + c), center.add(c - s, 0, s + c),
                center.add(c + s, 0, s - c), center.add(-c + s, 0, -s - c), rgb, alpha, true);
    }

    private static void ribbon(VertexConsumer v, Matrix4f m, Vec3 foot, Vec3 top, double width,
                               int rgb, float alpha) {
        // Finds the horizontal angle from foot toward the camera at the origin; side is
        // perpendicular to it, so the flat ribbon faces the viewer.
        double y = Math.atan2(-foot.z, -foot.x);
        Vec3 side = new Vec3(-Math.sin(y) * width, 0, Math.cos(y) * width);
        quad(v, m, foot.subtract(side), foot.add(side), top.add(side), top.subtract(side), rgb, alpha, false);
    }

    /**
     * Builds a snapshot of counts, emergence ages and offsets, and ritual centers. Offsets use a
     * fixed height of 1.8 and no partial tick. Target circles list only rituals whose id matches a
     * player loaded in the level, and the selection is included only when the summon screen is
     * open.
     */
    public static java.util.Map<String, Object> debug() {
        var out = new java.util.LinkedHashMap<String, Object>();
        out.put("rituals", rituals.size());
        out.put("drawn", drawn);
        out.put("arrivals", arrivals);
        var rises = new java.util.LinkedHashMap<String, Object>();
        rising.forEach((id, r) -> rises.put(id.toString(), java.util.Map.of(
                "elapsed", r.value.elapsed() + ticks - r.tick,
                "offset", PlayerSummonBalance.riseOffset(r.value.elapsed() + ticks - r.tick, 1.8),
                "position", java.util.List.of(r.value.position().x, r.value.position().y, r.value.position().z))));
        out.put("emerging", rises);
        out.put("riseDraws", riseDraws);
        out.put("targetCircles", rituals.values().stream()
                .filter(r -> level != null && level.getPlayerByUUID(r.value.id()) != null)
                .map(r -> java.util.Map.of(
                        "player", r.value.id().toString(),
                        "phase", r.value.phase(),
                        "position", java.util.List.of(r.value.center().x, r.value.center().y, r.value.center().z)))
                .toList());
        if (Minecraft.getInstance().screen instanceof PlayerSummonScreen screen) {
            out.put("selection", screen.debug());
        }
        return out;
    }
}
