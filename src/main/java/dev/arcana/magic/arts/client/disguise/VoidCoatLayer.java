/*
 * Paints the void coat over a player model, part by part, as DisguiseClient reports the coat's
 * sweep reaching each part. render returns early for invisible players or zero coverage. Otherwise
 * it asks covers for each of the five parts and draws the matching model pieces into one end
 * portal buffer. covers is true when coverage is above 0 and at least that part's per-player
 * threshold.
 */
package dev.arcana.magic.arts.client.disguise;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.util.GuardClient;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;

/** Draws the void coat, in the end portal render type, over each part of a player model that
 * the disguise currently covers. */
public final class VoidCoatLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public VoidCoatLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float swing, float amount, float partial, float age, float yaw, float pitch) {
        if (player.isInvisible()) {
            return;  // nothing to coat on an invisible player
        }
        // coverage is 0 when this client tracks no state for the UUID, so a player never disguised
        // skips the layer entirely.
        if (DisguiseClient.coverage(player.getUUID()) <= 0) {
            return;  // not coated at all
        }
        GuardClient.draw(DisguiseClient.EFFECTS, pose, () -> {
            PlayerModel<AbstractClientPlayer> model = getParentModel();
            // All parts share this one buffer; the coat takes the shape of the model pieces and
            // has no texture of its own.
            VertexConsumer buffer = buffers.getBuffer(RenderType.endPortal());
            if (DisguiseClient.covers(player, DisguiseClient.Part.HEAD)) {
                draw(model.head, pose, buffer, light);
            }
            if (DisguiseClient.covers(player, DisguiseClient.Part.BODY)) {
                draw(model.body, pose, buffer, light);
            }
            if (DisguiseClient.covers(player, DisguiseClient.Part.RIGHT_ARM)) {
                draw(model.rightArm, pose, buffer, light);
            }
            if (DisguiseClient.covers(player, DisguiseClient.Part.LEFT_ARM)) {
                draw(model.leftArm, pose, buffer, light);
            }
            // Both legs share the LEGS threshold, so they coat together. Its base point is 0.04,
            // jittered by less than 0.05 either way and clamped to 0.01..0.09, so legs coat first.
            if (DisguiseClient.covers(player, DisguiseClient.Part.LEGS)) {
                draw(model.rightLeg, pose, buffer, light);
                draw(model.leftLeg, pose, buffer, light);
            }
        });
    }

    /** Renders one part even while it is hidden, then restores its visibility. */
    private static void draw(ModelPart part, PoseStack pose,
                             VertexConsumer buffer, int light) {
        // The model belongs to the parent renderer, so the flag must be put back, or a part hidden
        // for this frame would stay shown in the base pass of later frames.
        boolean visible = part.visible;
        part.visible = true;
        part.render(pose, buffer, light, OverlayTexture.NO_OVERLAY);
        part.visible = visible;
    }
}
