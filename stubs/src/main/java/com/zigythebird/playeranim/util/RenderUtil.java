// Stand-in for the player animation library's RenderUtil: moves values between vanilla model parts and animation bones (offsets from the part's rest pose, x and y mirrored as in the animation files) and turns a pose by a bone.
package com.zigythebird.playeranim.util;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import org.joml.Quaternionf;

public final class RenderUtil {
    private RenderUtil() {}

    /** Seeds the bone with the part's current pose, as an offset from the part's rest pose. */
    public static void copyVanillaPart(ModelPart part, PlayerAnimBone bone) {
        PartPose rest = part.getInitialPose();
        bone.positionX = rest.x - part.x;
        bone.positionY = rest.y - part.y;
        bone.positionZ = part.z - rest.z;
        bone.rotX = rest.xRot - part.xRot;
        bone.rotY = rest.yRot - part.yRot;
        bone.rotZ = part.zRot - rest.zRot;
        bone.scaleX = part.xScale;
        bone.scaleY = part.yScale;
        bone.scaleZ = part.zScale;
    }

    /** Writes the bone back into the part, relative to the given rest pose. */
    public static void translatePartToBone(ModelPart part, PlayerAnimBone bone, PartPose rest) {
        part.x = rest.x - bone.positionX;
        part.y = rest.y - bone.positionY;
        part.z = rest.z + bone.positionZ;
        part.xRot = rest.xRot - bone.rotX;
        part.yRot = rest.yRot - bone.rotY;
        part.zRot = rest.zRot + bone.rotZ;
        part.xScale = bone.scaleX;
        part.yScale = bone.scaleY;
        part.zScale = bone.scaleZ;
    }

    /** Turns the pose by the bone's rotation, Z then Y then X. */
    public static void rotateMatrixAroundBone(PoseStack pose, PlayerAnimBone bone) {
        pose.mulPose(new Quaternionf().rotationZYX(bone.rotZ, bone.rotY, bone.rotX));
    }
}
