// Stand-in for GeckoLib's RenderUtil: the pose-stack steps that place a bone (pivot, offset, rotation, scale) and the default render types.
package software.bernie.geckolib.util;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;

public final class RenderUtil {
    private RenderUtil() {}

    public static void push(PoseStack poseStack) {
        poseStack.pushPose();
    }

    public static void pop(PoseStack poseStack) {
        poseStack.popPose();
    }

    public static void scale(PoseStack poseStack, float x, float y, float z) {
        poseStack.scale(x, y, z);
    }

    public static void translate(PoseStack poseStack, float x, float y, float z) {
        poseStack.translate(x, y, z);
    }

    public static void rotateY(PoseStack poseStack, float degrees) {
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(degrees)));
    }

    public static void rotateZ(PoseStack poseStack, float degrees) {
        poseStack.mulPose(new Quaternionf().rotationZ((float) Math.toRadians(degrees)));
    }

    public static Matrix4f pose(PoseStack poseStack) {
        return poseStack.last().pose();
    }

    public static Vector3f normal(PoseStack poseStack, Vector3f normal) {
        return poseStack.last().normal().transform(new Vector3f(normal));
    }

    /** Moves the pose to the bone's pivot (pixels), applies its offset, rotation (Z, Y, X) and scale, and moves back. */
    public static void prepMatrixForBone(PoseStack poseStack, GeoBone bone) {
        poseStack.translate(-bone.getPosX() / 16f, bone.getPosY() / 16f, bone.getPosZ() / 16f);
        poseStack.translate(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
        if (bone.getRotZ() != 0) poseStack.mulPose(new Quaternionf().rotationZ(bone.getRotZ()));
        if (bone.getRotY() != 0) poseStack.mulPose(new Quaternionf().rotationY(bone.getRotY()));
        if (bone.getRotX() != 0) poseStack.mulPose(new Quaternionf().rotationX(bone.getRotX()));
        poseStack.scale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
        poseStack.translate(-bone.getPivotX() / 16f, -bone.getPivotY() / 16f, -bone.getPivotZ() / 16f);
    }

    /** The full-bright render type of a texture's _glowmask variant (name.png → name_glowmask.png). */
    public static RenderType glowmask(ResourceLocation texture) {
        String path = texture.getPath();
        int dot = path.lastIndexOf('.');
        return RenderType.eyes(texture.withPath(dot < 0 ? path + "_glowmask" : path.substring(0, dot) + "_glowmask" + path.substring(dot)));
    }
}
