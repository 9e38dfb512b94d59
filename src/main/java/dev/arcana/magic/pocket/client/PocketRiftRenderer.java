/*
 * Draws a pocket rift entity as a stack of camera-independent quads in the entity's local space,
 * all emitted through the static quad and vertex helpers. A core sheet uses a depth-writing
 * translucent material, while the edge, ring and star layers use additive materials that write
 * only colour. Shape, opacity and spin come from the entity's visual progress, mode and scale plus
 * its tick age. The core and edge layers scroll through an 8-frame vertical texture strip.
 */
package dev.arcana.magic.pocket.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import dev.arcana.magic.pocket.PocketRift;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public final class PocketRiftRenderer extends EntityRenderer<PocketRift> {
    /**
     * Returned by getTextureLocation; render itself draws through the RenderType constants below.
     */
    private static final ResourceLocation CORE = texture("pocket_core");
    private static final RenderType CORE_MATERIAL = material("pocket_core", false);
    private static final RenderType EDGE = material("pocket_edge", true);
    private static final RenderType RING = material("pocket_ring", true);
    private static final RenderType STAR = material("pocket_star", true);

    public PocketRiftRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius suppresses the entity shadow.
        shadowRadius = 0F;
    }

    @Override
    public ResourceLocation getTextureLocation(PocketRift rift) {
        return CORE;
    }

    @Override
    public void render(PocketRift rift, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Clamping keeps the easing curves below within 0..1 even if visualProgress overshoots.
        float progress = Math.clamp(rift.visualProgress(partial), 0F, 1F);
        // Skips nearly closed rifts and any rift more than 64 blocks (the square root of 4096)
        // from the camera.
        if (progress <= 0.005F || rift.distanceToSqr(entityRenderDispatcher.camera.getPosition()) > 4096D) return;
        // Only mode 0 takes the entity's visual scale and shrinks to 0.48 of its bounding box;
        // other modes use scale 1 and the full box.
        boolean opening = rift.visualMode() == 0;
        float age = rift.tickCount + partial;
        float scale = opening ? rift.visualScale() : 1F;
        float width = rift.getBbWidth() * (opening ? 0.48F * scale : 1F);
        float height = rift.getBbHeight() * (opening ? 0.48F * scale : 1F);
        // Smoothstep easing, for example 0.25 becomes 0.15625 and 0.5 stays 0.5.
        float eased = progress * progress * (3F - 2F * progress);
        // The 0.035 floor keeps a thin slit visible at the start instead of a zero-width quad.
        float horizontal = 0.035F + 0.965F * eased;
        // Height grows faster than width, for example progress 0.25 already gives half height.
        float vertical = (float) Math.sqrt(progress);
        // Reaches full opacity once progress passes one third.
        float alpha = Math.min(1F, progress * 3F);
        // Advances one frame every 3 ticks and wraps after 8, for example age 10 gives frame 3 and
        // V range 0.375..0.5.
        int frame = (int) (age / 3F) % 8;
        float v0 = frame / 8F;
        float v1 = (frame + 1) / 8F;
        pose.pushPose();
        // Moves the origin to the middle of the bounding box so the quads, which are centred on
        // their x and y, sit around it.
        pose.translate(0D, rift.getBbHeight() * 0.5D, 0D);
        pose.mulPose(Axis.YP.rotationDegrees(-rift.getYRot()));
        // Squashing here affects every layer below, including rings and stars.
        pose.scale(horizontal, vertical, 1F);
        Matrix4f matrix = pose.last().pose();

        quad(buffers.getBuffer(CORE_MATERIAL), matrix, 0F, 0F, 0F,
                width, height, 0F, v0, 1F, v1, 0xFFFFFF, alpha);
        VertexConsumer edge = buffers.getBuffer(EDGE);
        // Two edge sheets sit slightly in front of and behind the core plane.
        quad(edge, matrix, 0F, 0F, -0.016F, width, height, 0F, v0, 1F, v1, 0xFFFFFF, alpha);
        quad(edge, matrix, 0F, 0F, 0.016F, width, height, 0F, v0, 1F, v1, 0xFFFFFF, alpha);
        // Pulse swings between 1.023 and 1.047, so the tinted halo always extends a little past
        // the edge sheets.
        float pulse = 1.035F + 0.012F * (float) Math.sin(age * 0.16D);
        quad(edge, matrix, 0F, 0F, -0.011F, width * pulse, height * pulse, 0F, v0, 1F, v1, 0xAB74FF, alpha * 0.38F);
        quad(edge, matrix, 0F, 0F, 0.011F, width * pulse, height * pulse, 0F, v0, 1F, v1, 0xAB74FF, alpha * 0.38F);
        VertexConsumer ring = buffers.getBuffer(RING);
        // Runs twice, with side -1 and side 1, giving one ring on each side of the core.
        for (int side = -1; side <= 1; side += 2) {
            pose.pushPose();
            pose.translate(0D, 0D, side * 0.06D * scale);
            pose.scale(width, height, 1F);
            // Applied after the width and height scale, so the rotation happens in unit space and
            // the ring is then stretched to the rift's proportions.
            pose.mulPose(Axis.ZP.rotationDegrees(age * (opening ? 1.25F : 0.35F)));
            // Rings use the whole texture rather than an animation frame.
            quad(ring, pose.last().pose(), 0F, 0F, 0F, 1.22F, 1.22F, 0F, 0F, 1F, 1F, 0xFFFFFF, alpha * 0.72F);
            pose.popPose();
        }

        VertexConsumer star = buffers.getBuffer(STAR);
        int count = opening ? 10 : 18;
        for (int i = 0; i < count; i++) {
            // Stars start evenly spaced around the ellipse, and even and odd indices drift in
            // opposite directions.
            float a = (float) (Math.PI * 2D * i / count) + age * (i % 2 == 0 ? 0.012F : -0.009F);
            // Radial factor stays between 0.885 and 0.995, so stars wobble just inside the rim.
            float radial = 0.94F + 0.055F * (float) Math.sin(age * 0.05D + i * 2.4D);
            float sx = (float) Math.cos(a) * width * 0.5F * radial;
            float sy = (float) Math.sin(a) * height * 0.5F * radial;
            float sz = (float) Math.sin(age * 0.045D + i * 1.9D) * 0.24F * scale;
            float size = ((opening ? 0.028F : 0.038F) + 0.013F * (float) Math.sin(age * 0.12D + i)) * scale;
            int tint = i % 3 == 0 ? 0xF3D59B : (i % 3 == 1 ? 0xA28BFF : 0x86E9F3);
            // Uses the outer matrix, so the ring transforms do not apply to the stars.
            quad(star, matrix, sx, sy, sz, size, size, 0F, 0F, 1F, 1F, tint, alpha * 0.85F);
        }
        // Balances the pushPose at the start of the transform block.
        pose.popPose();
    }

    /**
     * Builds a PNG path under textures/arcane in the arcana namespace.
     */
    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/" + name + ".png");
    }

    /**
     * Additive materials blend with lightning transparency and write colour only, so they never
     * hide what lies behind them. The core material uses translucent blending and writes depth.
     * Culling is off, so both faces show.
     */
    private static RenderType material(String name, boolean additive) {
        return RenderType.create("arcana_" + name, DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 1536, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(texture(name), false, false))
                        .setTransparencyState(additive
                                ? RenderStateShard.LIGHTNING_TRANSPARENCY : RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(additive
                                ? RenderStateShard.COLOR_WRITE : RenderStateShard.COLOR_DEPTH_WRITE)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .createCompositeState(false));
    }

    /**
     * Emits one axis-aligned rectangle centred on (x, y) at depth z. Vertices go top-left,
     * bottom-left, bottom-right, top-right, with t0 at the top and t1 at the bottom. For example,
     * width 0.96 at x 0 spans -0.48 to 0.48.
     */
    private static void quad(VertexConsumer v, Matrix4f matrix, float x, float y, float z,
                             float width, float height, float u0, float t0, float u1, float t1,
                             int rgb, float alpha) {
        float left = x - width * 0.5F;
        float right = x + width * 0.5F;
        float bottom = y - height * 0.5F;
        float top = y + height * 0.5F;
        vertex(v, matrix, left, top, z, u0, t0, rgb, alpha);
        vertex(v, matrix, left, bottom, z, u0, t1, rgb, alpha);
        vertex(v, matrix, right, bottom, z, u1, t1, rgb, alpha);
        vertex(v, matrix, right, top, z, u1, t0, rgb, alpha);
    }

    /**
     * Unpacks the 0xRRGGBB value into channels and turns alpha into a 0..255 byte. Full-bright
     * light keeps the rift unaffected by world lighting, and the normal is fixed at +Z.
     */
    private static void vertex(VertexConsumer v, Matrix4f matrix, float x, float y, float z,
                               float u, float t, int rgb, float alpha) {
        v.addVertex(matrix, x, y, z)
                .setColor((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255,
                        Math.clamp((int) (alpha * 255F), 0, 255))
                .setUv(u, t)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(0F, 0F, 1F);
    }
}
