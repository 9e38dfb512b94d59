/*
 * Player render layer that draws glowing boot shells around each leg when the player's tracked
 * presence has a non-negative boots value. Eligibility comes from FallMagicClient.state, and the
 * player-animation library's first-person pass is skipped. Each leg is drawn inside a pushed pose
 * aligned to its leg model part. When the animation library is active, that pose is also bent to
 * match the leg bone.
 */
package dev.arcana.magic.fallmagic.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.zigythebird.playeranim.accessors.IAnimatedPlayer;
import com.zigythebird.playeranim.animation.PlayerAnimManager;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import dev.arcana.magic.fallmagic.FallMagicVisuals;
import dev.arcana.util.GuardClient;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.joml.Matrix4f;

final class ImpactBootsLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    ImpactBootsLayer(PlayerRenderer renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
            float swing, float amount, float partial, float age, float yaw, float pitch) {
        FallMagicVisuals.Presence state = FallMagicClient.state(player);
        if (state == null || state.boots() < 0 || FirstPersonMode.isFirstPersonPass()) {
            return;
        }
        // bootDrawn feeds the per-tick draw count shown by FallMagicClient.debug.
        GuardClient.draw("Impact Boots (mesh)", pose, () -> {
            boot(pose, buffers, player, getParentModel().leftLeg, "left_leg", partial);
            boot(pose, buffers, player, getParentModel().rightLeg, "right_leg", partial);
            FallMagicClient.bootDrawn();
        });
    }

    private static void boot(PoseStack pose, MultiBufferSource buffers, AbstractClientPlayer player,
            ModelPart part, String name, float partial) {
        // A hidden leg part gets no boot.
        if (!part.visible) {
            return;
        }
        // popPose sits in finally, so the pose stack stays balanced even if drawing throws.
        pose.pushPose();
        try {
            part.translateAndRotate(pose);
            // The bend applies only when a mod with id bendable_cuboids is loaded and the player
            // exposes the animation accessor.
            if (ModList.get().isLoaded("bendable_cuboids") && player instanceof IAnimatedPlayer animated) {
                PlayerAnimManager manager = animated.playerAnimLib$getAnimManager();
                if (manager.isActive()) {
                    PlayerAnimBone bone = new PlayerAnimBone(name);
                    bone.setToInitialPose();
                    manager.get3DTransform(bone);
                    // The bend rotates about y 0.375, the midpoint between the part origin and the
                    // 0.75 level where the boxes end.
                    pose.translate(0.0, 0.375, 0.0);
                    pose.mulPose(Axis.XP.rotation(bone.getBend()));
                    pose.translate(0.0, -0.375, 0.0);
                }
            }
            VertexConsumer v = buffers.getBuffer(FallMagicMesh.GLOW);
            Matrix4f matrix = pose.last().pose();
            // Padding grows from 0.025 to 0.07 when the feet slot holds an item, so the shell
            // encloses worn boots.
            double pad = player.getItemBySlot(EquipmentSlot.FEET).isEmpty() ? 0.025 : 0.07;
            double clock = FallMagicClient.clock(partial);
            // Pulse ranges over 0–1 with a period of 2π/0.12, about 52 ticks; it bobs the ring by
            // up to 0.035.
            double pulse = 0.5 + 0.5 * Math.sin(clock * 0.12);
            // The shell spans the ±0.125 leg width plus padding from y 0.47 downward. The second,
            // fainter box reaches forward to -0.2 in z, forming a toe.
            FallMagicMesh.box(v, matrix, -0.125 - pad, 0.47, -0.125 - pad,
                    0.125 + pad, 0.75 + pad, 0.125 + pad, 0.62F);
            FallMagicMesh.box(v, matrix, -0.125 - pad, 0.66, -0.200 - pad,
                    0.125 + pad, 0.75 + pad, 0.125 + pad, 0.42F);
            FallMagicMesh.ring(v, matrix, new Vec3(0, 0.48 - pulse * 0.035, 0), 0.19 + pad, 0.013,
                    clock * 0.015, 0x66F5A5, 0.55F, true);
            // These two crossing lines form an X just in front of the shell's -z face.
            FallMagicMesh.line(v, matrix, new Vec3(-0.055, 0.54, -0.127 - pad),
                    new Vec3(0.055, 0.64, -0.127 - pad), 0.018, 0xC6FFDC, 0.90F);
            FallMagicMesh.line(v, matrix, new Vec3(0.055, 0.54, -0.127 - pad),
                    new Vec3(-0.055, 0.64, -0.127 - pad), 0.018, 0x82FFAE, 0.80F);
        } finally {
            pose.popPose();
        }
    }
}
