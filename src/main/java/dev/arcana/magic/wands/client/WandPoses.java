package dev.arcana.magic.wands.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.arcana.magic.wands.WandItem;
import dev.arcana.magic.wands.Wands;
import dev.arcana.util.Guard;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Held poses. In third person the main arm is raised to carry the wand or
 * staff; in first person the hand transform is replaced, with a gentle idle
 * sway on top.
 */
public final class WandPoses {
    public static final String FEATURE = "Wands (poses)";

    private WandPoses() {
    }

    /** Raises the main arm while a wand is held, unless another pose applies. */
    public static void pose(HumanoidModel<?> model, LivingEntity entity, float limbSwing,
                            float limbSwingAmount, float ageInTicks) {
        Guard.run(FEATURE, () -> {
            ItemStack stack = entity.getMainHandItem();
            // Only the main hand is checked; an off-hand wand raises no arm.
            if (!(stack.getItem() instanceof WandItem wand)) return;
            // Never over something else's animation.
            if (model.attackTime > 0 || entity.isUsingItem() || entity.isFallFlying()
                    || entity.isVisuallySwimming() || entity.isSleeping()) return;

            boolean right = entity.getMainArm() == HumanoidArm.RIGHT;
            float side = right ? 1 : -1;
            ModelPart arm = right ? model.rightArm : model.leftArm;

            // Walk coupling: the held arm follows the stride gently.
            float stride = Mth.cos(limbSwing * 0.6662F + (right ? Mth.PI : 0)) * limbSwingAmount;
            // Crouching tilts the arm forward by an extra 0.4 radians.
            float crouch = model.crouching ? 0.4F : 0;
            float breathe = Mth.sin(ageInTicks * 0.067F) * 0.04F;
            float shift = Mth.cos(ageInTicks * 0.09F) * 0.04F;

            // A staff is carried lower and straighter than a wand, with a wider outward angle and
            // no inward turn.
            if (wand.kind == Wands.Kind.STAFF) {
                arm.xRot = -0.45F + stride * 0.25F + crouch + breathe;
                arm.yRot = 0;
                arm.zRot = (0.16F + shift) * side;
            } else {
                arm.xRot = -0.55F + stride * 0.3F + crouch + breathe;
                arm.yRot = -0.1F * side;
                arm.zRot = (0.08F + shift) * side;
            }
        });
    }

    /**
     * First-person hand transform for a wand: the swing bump, the hand
     * position, the swing rotations, then a subtle idle sway.
     */
    public static boolean firstPerson(PoseStack pose, LocalPlayer player, HumanoidArm arm,
                                      ItemStack stack, float partialTick, float equipProcess, float swingProcess) {
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;
        // The square root front-loads the swing: halfway through, sqrt(0.5) gives about 0.71, so
        // slash is already near sin(0.71 * PI), about 0.79.
        float slash = Mth.sin(Mth.sqrt(swingProcess) * Mth.PI);
        // This translate runs first so the swing bump happens in screen space, before the hand
        // position and rotations.
        pose.translate(side * -0.4F * slash, 0.2F * Mth.sin(Mth.sqrt(swingProcess) * (Mth.TWO_PI)),
                -0.2F * Mth.sin(swingProcess * Mth.PI));
        // Rising equipProcess drops the hand by up to 0.6, which is the lower-and-raise motion
        // when switching items.
        pose.translate(side * 0.56F, -0.52F + equipProcess * -0.6F, -0.72F);
        float bias = Mth.sin(swingProcess * swingProcess * Mth.PI);
        pose.mulPose(Axis.YP.rotationDegrees(side * (45 + bias * -20)));
        pose.mulPose(Axis.ZP.rotationDegrees(side * slash * -20));
        pose.mulPose(Axis.XP.rotationDegrees(slash * -80));
        // Undoes the base 45 degree yaw from above, so at rest the only net turn is the swing
        // tilt.
        pose.mulPose(Axis.YP.rotationDegrees(side * -45));
        // Idle sway, skipped while the feature is switched off.
        if (!Guard.off(FEATURE)) {
            // Partial tick is added so the sway stays smooth between ticks.
            float t = player.tickCount + partialTick;
            pose.translate(side * Mth.sin(t * 0.05F) * 0.006F, Mth.sin(t * 0.083F) * 0.008F, 0);
            pose.mulPose(Axis.ZP.rotationDegrees(side * Mth.sin(t * 0.047F) * 1.4F));
            pose.mulPose(Axis.XP.rotationDegrees(Mth.sin(t * 0.061F) * 1.1F));
        }
        // True: this transform replaces the default hand transform.
        return true;
    }
}
