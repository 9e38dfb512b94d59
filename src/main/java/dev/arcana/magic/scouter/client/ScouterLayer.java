/*
 * Draws glowing lens effects on a scouter wearer's head, outside the first-person pass. It reads
 * the wearer's client-side record (state, prior state, change time, reseal time) and turns the
 * milliseconds since the last change into three intensities: lit, cracks and flash. Only the
 * effects with a positive intensity are drawn, as quads in the head bone's space. Render types are
 * cached per texture. The crack pattern is seeded from the player and the change time, so it stays
 * the same from frame to frame.
 */
package dev.arcana.magic.scouter.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;

import dev.arcana.magic.scouter.Scouter;
import dev.arcana.util.GuardClient;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/** Draws the worn scouter's lens on the wearer's head: the glowing display
while it is lit, a flash when it breaks, and fading cracks until it reseals. */
final class ScouterLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private static final ResourceLocation DISPLAY = ResourceLocation.fromNamespaceAndPath("arcana",
            "textures/arcane/scouter_display.png");
    private static final ResourceLocation ORB = ResourceLocation.fromNamespaceAndPath("arcana",
            "textures/arcane/light_orb.png");
    /**
     * One render type per texture, created on first use by glow and reused on later frames.
     */
    private static final Map<ResourceLocation, RenderType> GLOW = new HashMap<>();

    private static RenderType glow(ResourceLocation texture) {
        // The name is built from the path, so the orb becomes
        // "arcana_scouter_lens_textures_arcane_light_orb". The blend is additive and only colour
        // is written, with no depth write, and back faces are not culled.
        return GLOW.computeIfAbsent(texture, t -> RenderType.create(
                "arcana_scouter_lens_" + t.getPath().replace('/', '_').replace(".png", ""),
                DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS,
                256,
                false,
                true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(t, false, false))
                        .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .createCompositeState(false)));
    }

    /**
     * Depth of the display in head-model pixels. Each other layer subtracts a small extra offset
     * so the layers do not z-fight with it.
     */
    private static final float FACE = -5.93F;
    /**
     * Counts completed lens draws. It only ever increases here.
     */
    static int draws;

    ScouterLayer(PlayerRenderer renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
            float swing, float amount, float partial, float age, float yaw, float pitch) {
        if (FirstPersonMode.isFirstPersonPass() || player.isInvisible() || !Scouter.worn(player)) {
            return;
        }
        ScouterClient.Wearer w = ScouterClient.wearers.get(player.getUUID());
        // A record whose entity id differs from this player's is treated as stale and skipped.
        if (w == null || w.entityId() != player.getId()) {
            return;
        }
        long now = Util.getMillis();
        // Milliseconds since the last state change. Every fade below is timed from this value.
        double t = now - w.changed();
        double lit = switch (w.state()) {
            // State 0 fades the glow out over 400 ms, but only when the previous state was 1.
            case 0 -> w.prior() == 1
                    ? 1 - ScouterDraw.smooth(t / 400.0)
                    : 0;
            // State 1 flickers for its first 450 ms: every third 55 ms slot drops to 0.2 while
            // smooth(t/350) ramps up. At t=60 the slot is 1, so lit = 0.2·smooth(0.17). After that
            // it breathes between 0.76 and 1.0.
            case 1 -> t < 450.0
                    ? ((int) (t / 55) % 3 == 1 ? 0.2 : 1)
                            * ScouterDraw.smooth(t / 350.0)
                    : 0.88 + 0.12 * Math.sin(t / 170);
            default -> 0;
        };
        // In state 2 the cracks fade as the reseal nears: with 1000 ms left, 0.9·0.5 = 0.45. After
        // leaving state 2, they drop from 0.9 to 0 over 400 ms.
        double cracks = w.state() == 2
                ? 0.9
                        * Math.clamp((w.resealAt() - now) / 2000.0, 0, 1)
                : w.prior() == 2
                        ? 0.9 * (1 - Math.clamp(t / 400.0, 0, 1))
                        : 0;
        // The flash decays linearly over 180 ms, so at t=90 it is 0.5.
        double flash = w.state() == 2 ? Math.max(0, 1 - t / 180.0) : 0;
        if (lit <= 0 && cracks <= 0 && flash <= 0) {
            return;
        }
        GuardClient.draw("Scouter (worn)", pose, () -> {
            // popped in finally so a failing draw leaves the pose stack balanced
            pose.pushPose();
            try {
                // Moves into the head bone so the quads follow the head's rotation.
                getParentModel().head.translateAndRotate(pose);
                PoseStack.Pose m = pose.last();
                if (lit > 0) {
                    // the display strip, scrolling vertically over time
                    float scroll = (float) (t / 1600 % 1);
                    MultiBufferSource glows = buffers;
                    quad(glows.getBuffer(glow(DISPLAY)), m, 4, -5, 0, -2, FACE,
                            0, scroll, 1, scroll + 0.7f, 0x43FF7E, 0.8 * lit);
                    // soft glow just in front of the display
                    quad(glows.getBuffer(glow(ORB)), m, 6.5f, -7.5f, -2.5f, 0.5f, FACE - 0.15f,
                            0, 0, 1, 1, 0x43FF7E, 0.33 * lit);
                }
                if (flash > 0) {
                    quad(buffers.getBuffer(glow(ORB)), m, 9, -9.5f, -5, 2.5f, FACE - 0.3f,
                            0, 0, 1, 1, 0xFFF6D0, 0.95 * flash);
                    quad(buffers.getBuffer(glow(DISPLAY)), m, 4, -5, 0, -2, FACE,
                            0, 0, 1, 1, 0xFFFFFF, flash);
                }
                if (cracks > 0) {
                    // Mixing the change time into the seed gives each break its own pattern while
                    // keeping one break steady across frames.
                    cracks(buffers.getBuffer(glow(ORB)), m,
                            player.getUUID().getLeastSignificantBits() ^ w.changed(), cracks);
                }
                draws++;
            } finally {
                pose.popPose();
            }
        });
    }

    private static void quad(VertexConsumer v, PoseStack.Pose m, float x0, float y0,
            float x1, float y1, float z, float u0, float v0, float u1, float v1,
            int rgb, double alpha) {
        // Alpha is clamped to 0–1, then scaled to a byte: 0.5 becomes 128.
        int a = (int) Math.round(Math.clamp(alpha, 0, 1) * 255);
        int r = rgb >> 16 & 0xFF;
        int g = rgb >> 8 & 0xFF;
        int b = rgb & 0xFF;
        vertex(v, m, x0, y0, z, u0, v0, r, g, b, a);
        vertex(v, m, x0, y1, z, u0, v1, r, g, b, a);
        vertex(v, m, x1, y1, z, u1, v1, r, g, b, a);
        vertex(v, m, x1, y0, z, u1, v0, r, g, b, a);
    }

    private static void vertex(VertexConsumer v, PoseStack.Pose m, float x, float y, float z,
            float u, float w, int r, int g, int b, int a) {
        // Dividing by 16 converts pixels to block units. 0xF000F0 is full brightness, so the lens
        // glows regardless of world light.
        v.addVertex(m, x / 16, y / 16, z / 16)
                .setColor(r, g, b, a).setUv(u, w)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(m, 0, 0, -1);
    }

    private static void cracks(VertexConsumer v, PoseStack.Pose m, long seed, double alpha) {
        float ix = 1.6f + (float) ScouterDraw.hash(seed, 1) * 1.2f;
        float iy = -3.9f + (float) ScouterDraw.hash(seed, 2) * 1.2f;
        // The hash sets the impact point's offset and the number of crack arms.
        int arms = 5 + (int) (ScouterDraw.hash(seed, 3) * 3);
        for (int i = 0; i < arms; i++) {
            // The arms are spread evenly around a circle, and each is jittered by (hash − 0.5)·0.7
            // radians.
            double angle = Math.PI * 2 * i / arms + (ScouterDraw.hash(seed, 10 + i) - 0.5) * 0.7;
            double length = 1.2 + ScouterDraw.hash(seed, 20 + i) * 1.6;
            float x = ix, y = iy;
            // Each arm is drawn as three bent segments, each one third of its length.
            for (int k = 0; k < 3; k++) {
                angle += (ScouterDraw.hash(seed, 30 + i * 4 + k) - 0.5) * 0.8;
                // The clamp keeps the cracks inside the display rectangle, which runs from 0 to 4
                // by −5 to −2.
                float nx = Math.clamp(x + (float) (Math.cos(angle) * length / 3), 0.05f, 3.95f);
                float ny = Math.clamp(y + (float) (Math.sin(angle) * length / 3), -4.95f, -2.05f);
                float dx = nx - x;
                float dy = ny - y;
                float len = (float) Math.sqrt(dx * dx + dy * dy);
                // A segment pinned against the clamp edge can collapse to zero length, and
                // normalising it would then divide by zero.
                if (len < 0.001f) {
                    break;
                }
                float px = -dy / len * 0.07f;
                float py = dx / len * 0.07f;
                // Alpha falls 20% per segment, up to 230: for k=2 at 0.9 it is round(0.9·0.6·230)
                // = 124.
                int a = (int) Math.round(Math.clamp(alpha * (1 - k * 0.2), 0, 1) * 230);
                // sample the bright centre of the orb texture so the lines glow
                vertex(v, m, x + px, y + py, FACE - 0.05f, 0.49f, 0.49f, 235, 255, 240, a);
                vertex(v, m, x - px, y - py, FACE - 0.05f, 0.51f, 0.49f, 235, 255, 240, a);
                vertex(v, m, nx - px, ny - py, FACE - 0.05f, 0.51f, 0.51f, 235, 255, 240, a);
                vertex(v, m, nx + px, ny + py, FACE - 0.05f, 0.49f, 0.51f, 235, 255, 240, a);
                x = nx;
                y = ny;
            }
        }
    }
}
