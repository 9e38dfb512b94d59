/*
 * Static render hooks that let non-player humanoid mobs be posed by the same layered animation
 * stacks used for players. Every public hook returns early for client players and leaves them
 * untouched. reset puts each vanilla part back to its initial pose with unit scale. body applies
 * the animated "body" bone to the pose stack. apply runs each limb through the entity's layers and
 * writes the result back into the model. Bones come from one shared name-keyed cache, so each call
 * overwrites the values left by the previous one.
 */
package dev.arcana.animation.pal;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zigythebird.playeranim.util.RenderUtil;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class HumanoidAnimationHooks {
    /**
     * One bone object per bone name, shared by every entity and frame; callers reset or overwrite
     * its values before reading it.
     */
    private static final Map<String, PlayerAnimBone> BONES = new HashMap<>();

    private HumanoidAnimationHooks() {
    }

    /**
     * Undoes what apply wrote into the model parts, so a pose set for one draw does not carry over
     * to the next draw that uses the same model; the PlayerModel overlay parts are reset too.
     */
    public static void reset(LivingEntity entity, HumanoidModel<?> model) {
        if (entity instanceof AbstractClientPlayer) return;
        reset(model.head);
        reset(model.hat);
        reset(model.body);
        reset(model.rightArm);
        reset(model.leftArm);
        reset(model.rightLeg);
        reset(model.leftLeg);
        if (model instanceof PlayerModel<?> player) {
            reset(player.jacket);
            reset(player.rightSleeve);
            reset(player.leftSleeve);
            reset(player.rightPants);
            reset(player.leftPants);
        }
    }

    /**
     * resetPose restores the part from its initial pose, and the three scales are forced back to 1
     * explicitly here.
     */
    private static void reset(ModelPart part) {
        part.resetPose();
        part.zScale = 1f;
        part.yScale = 1f;
        part.xScale = 1f;
    }

    /**
     * Returns false without touching the pose when the entity is a player or has no active
     * humanoid stack; otherwise it evaluates the layers at this partial tick and applies the body
     * bone's scale, translation and rotation.
     */
    public static boolean body(LivingEntity entity, float partial, PoseStack pose) {
        if (entity instanceof AbstractClientPlayer) return false;
        var state = PalAnimationService.INSTANCE.humanoid(entity);
        if (state == null || !state.layers.isActive()) return false;
        state.data.setPartialTick(partial);
        state.layers.setupAnim(state.data);
        var bone = BONES.computeIfAbsent("body", PlayerAnimBone::new);
        // Starts from the rest pose so the transform is not stacked on last call's values.
        bone.setToInitialPose();
        bone = state.layers.get3DTransform(bone);
        pose.scale(bone.scaleX, bone.scaleY, bone.scaleZ);
        // Pixels become blocks by dividing by 16, with X negated, e.g. positionX 8 gives -0.5; the
        // extra 0.75 lifts the origin to the rotation pivot.
        pose.translate(-bone.positionX / 16f, bone.positionY / 16f + 0.75, bone.positionZ / 16f);
        bone.rotX = -bone.rotX;
        bone.rotY = -bone.rotY;
        RenderUtil.rotateMatrixAroundBone(pose, bone);
        // Moves back down by the same 0.75, so the rotation above happened around a point 0.75
        // blocks above the original origin.
        pose.translate(0, -0.75, 0);
        return true;
    }

    /**
     * Does not call setupAnim itself; it reads whatever layer state was last computed, for example
     * by body.
     */
    public static boolean apply(LivingEntity entity, HumanoidModel<?> model) {
        if (entity instanceof AbstractClientPlayer) return false;
        var layers = PalAnimationService.INSTANCE.layerFor(entity);
        if (layers == null || !layers.isActive()) return false;
        part(layers, model.head, "head");
        part(layers, model.body, "torso");
        part(layers, model.rightArm, "right_arm");
        part(layers, model.leftArm, "left_arm");
        part(layers, model.rightLeg, "right_leg");
        part(layers, model.leftLeg, "left_leg");
        // Overlay parts copy their base part after animation so they follow it exactly.
        model.hat.copyFrom(model.head);
        if (model instanceof PlayerModel<?> player) {
            player.jacket.copyFrom(model.body);
            player.rightSleeve.copyFrom(model.rightArm);
            player.leftSleeve.copyFrom(model.leftArm);
            player.rightPants.copyFrom(model.rightLeg);
            player.leftPants.copyFrom(model.leftLeg);
        }
        return true;
    }

    /**
     * Loads the vanilla part into the cached bone, passes it through the layers, and writes the
     * result back relative to the part's initial pose.
     */
    private static void part(PalAnimationLayers layers, ModelPart part, String name) {
        var bone = BONES.computeIfAbsent(name, PlayerAnimBone::new);
        RenderUtil.copyVanillaPart(part, bone);
        bone = layers.get3DTransform(bone);
        RenderUtil.translatePartToBone(part, bone, part.getInitialPose());
    }
}
