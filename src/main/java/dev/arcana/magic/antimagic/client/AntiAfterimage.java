package dev.arcana.magic.antimagic.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a black, red-rimmed afterimage of a player's model.
 */
public final class AntiAfterimage {
    private AntiAfterimage() {}

    /**
     * Render one afterimage of {@code player} at {@code at} heading {@code yaw}, {@code alpha} 0..1.
     * Skipped when the player's renderer is not a {@code PlayerRenderer}.
     */
    public static void draw(PoseStack pose, MultiBufferSource buffers, AbstractClientPlayer player,
                            Vec3 at, float yaw, float alpha) {
        // Afterimages with alpha at or below 0.01 would be invisible, so they are skipped before
        // any pose work.
        if (alpha <= 0.01F) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer renderer) {
            Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
            PlayerModel<AbstractClientPlayer> model = renderer.getModel();
            pose.pushPose();
            // Positions are made camera-relative, as the render pass expects.
            pose.translate(at.x - camera.x, at.y - camera.y, at.z - camera.z);
            // The living-entity convention: turn to the heading, flip Y-down, scale and lift to the model origin.
            pose.mulPose(Axis.YP.rotationDegrees(180.0F - yaw));
            pose.scale(-1.0F, -1.0F, 1.0F);
            // 0.9375 is the vanilla player model scale; together with the -1.501 lift it puts the
            // model's feet at the given spot.
            pose.scale(0.9375F, 0.9375F, 0.9375F);
            pose.translate(0.0, -1.501, 0.0);
            // The black fill, translucent and full-bright.
            model.renderToBuffer(pose,
                    buffers.getBuffer(RenderType.entityTranslucent(
                            AntiMagicFormClient.BLACK)),
                    15728880, OverlayTexture.NO_OVERLAY,
                    (int) (alpha * 230) << 24 | 0xFFFFFF);
            VertexConsumer rim = buffers.getBuffer(AntiMagicFormClient.OUTLINE);
            // The rim's top alpha is 220, slightly below the fill's 230.
            int color = (int) (alpha * 220) << 24 | 0xE0283A;
            // The hull from the same ModelPart cubes — part.visit reproduces their transform stack.
            for (ModelPart part : List.of(
                    model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg)) {
                // Hidden parts are skipped so the rim follows what the renderer would show.
                if (!part.visible) continue;
                part.visit(pose, (q, path, index, cube) -> AntiMagicFormClient.hull(q, cube, rim, 0.5F, color));
            }
            pose.popPose();
        }
    }
}
