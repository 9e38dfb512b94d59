/*
 * Draws the foci a player has stowed, using the per-entity state held by WandStowClient, as a
 * layer on the player renderer. The staff is drawn across the back, following the body part, and
 * the wand at the leg on the main-arm side. Each item is drawn inside its own push/pop: first the
 * model part's transform, then place to rotate, scale and position it, then draw. draw sets
 * WandRenderer.stowed for the length of the item render, so WandRenderer holds the parts still and
 * folds its rings.
 */
package dev.arcana.magic.wands.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;

import dev.arcana.magic.wands.WandPackets;
import dev.arcana.util.GuardClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws a player's stowed foci from the synced state the server sends: the
 * staff across the back, the wand at the leg.
 */
final class StowedFocusLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    StowedFocusLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffer, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float age, float netYaw,
                       float headPitch) {
        // Nothing is drawn during the first-person pass, and nothing is drawn when no entry exists
        // for this entity.
        if (player.isInvisible() || player.isSleeping() || FirstPersonMode.isFirstPersonPass()) return;
        WandPackets.Stowed stowed = WandStowClient.get(player.getId());
        if (stowed == null) return;

        GuardClient.draw("Wands (effects)", pose, () -> {
            PlayerModel<AbstractClientPlayer> model = getParentModel();
            // side is +1 for a right-handed player and -1 otherwise, and it mirrors every offset
            // and turn. For the staff, side 1 gives x 3.2 and a Z turn of 180-45=135 degrees,
            // while side -1 gives x -3.2 and 225 degrees.
            int side = player.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
            ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);

            // ---- the staff across the back ------------------------------
            if (!stowed.staff().isEmpty() && !chest.is(Items.ELYTRA)) {
                // The staff is skipped while an elytra is worn.
                pose.pushPose();
                // Working in the body part's space makes the staff follow the body's animation.
                model.body.translateAndRotate(pose);
                // Pushed further out past chest armour and a shown cape.
                float back = 2.75F + (chest.isEmpty() ? 0F : 0.9F)
                        + (cape(player) ? 1.2F : 0F);
                // The back offset grows with what is worn. With chest armour and a shown cape it
                // is 2.75+0.9+1.2=4.85 pixels, and with neither it is 2.75.
                place(pose, new Vector3f(3.2F * side, 8.75F, back),
                        -15F, Axis.ZP.rotationDegrees(180 - side * 45), 0.42F);
                draw(player, stowed.staff(), pose, buffer, light);
                pose.popPose();
            }

            // ---- the wand at the leg ------------------------------------
            if (!stowed.wand().isEmpty()) {
                pose.pushPose();
                // The wand goes on the leg of the main-arm side.
                ModelPart leg = side > 0 ? model.rightLeg : model.leftLeg;
                leg.translateAndRotate(pose);
                // Pushed further out over leg armour.
                float out = 2.6F + (player.getItemBySlot(EquipmentSlot.LEGS).isEmpty() ? 0F : 0.5F);
                // The x offset is negated so the wand sits on the outside of the leg. For a
                // right-handed player in leggings, out is 3.1 and x is -3.1.
                place(pose, new Vector3f(-out * side, 2.4F, 0.4F),
                        -2.5F, Axis.YP.rotationDegrees(90 * side), 0.21F);
                draw(player, stowed.wand(), pose, buffer, light);
                pose.popPose();
            }
        });
    }

    /**
     * Rotates and scales the item, then moves it so that the point {@code top}
     * pixels up its length lands at {@code at} (in part pixels).
     */
    private static void place(PoseStack pose, Vector3f at, float top, Quaternionf turn, float scale) {
        // centre is the offset from the item's middle pixel (8) to the top point, after scaling
        // and turning. For the staff, (-15-8)*0.42 = -9.66 pixels along the turned Y axis.
        // Subtracting it from at, and dividing by 16 to turn pixels into blocks, makes that point
        // land at at once the later rotation and scale apply.
        Vector3f centre = turn.transform(new Vector3f(0, (top - 8F) * scale, 0));
        pose.translate((at.x - centre.x) / 16F, (at.y - centre.y) / 16F,
                (at.z - centre.z) / 16F);
        pose.mulPose(turn);
        pose.scale(scale, scale, scale);
    }

    private static void draw(AbstractClientPlayer player, ItemStack stack, PoseStack pose,
                             MultiBufferSource buffer, int light) {
        // The finally block clears the flag even when rendering throws. Without it, later held
        // wands would render still and folded.
        WandRenderer.stowed = true;
        try {
            Minecraft.getInstance().getItemRenderer().renderStatic(player, stack,
                    ItemDisplayContext.NONE, false, pose, buffer,
                    player.level(), light, OverlayTexture.NO_OVERLAY, player.getId());
        } finally {
            WandRenderer.stowed = false;
        }
    }

    /** Whether the player shows a cape. */
    private static boolean cape(AbstractClientPlayer player) {
        // Both conditions must hold: the player has the cape part switched on, and the skin has a
        // cape texture.
        return player.isModelPartShown(PlayerModelPart.CAPE) && player.getSkin().capeTexture() != null;
    }
}
