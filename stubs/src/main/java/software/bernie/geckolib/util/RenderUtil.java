// Stand-in for GeckoLib's RenderUtil: the pose-stack steps that place a bone (pivot, rotation, scale).
package software.bernie.geckolib.util;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;

public final class RenderUtil {
    /** OverlayTexture.NO_OVERLAY: u 0, v 10. */
    public static final int NO_OVERLAY = 10 << 16;

    private RenderUtil() {}

    public static void push(PoseStack poseStack) {
    }

    public static void pop(PoseStack poseStack) {
    }

    public static void scale(PoseStack poseStack, float x, float y, float z) {
    }

    public static void translate(PoseStack poseStack, float x, float y, float z) {
    }

    public static void rotateY(PoseStack poseStack, float degrees) {
    }

    public static void rotateZ(PoseStack poseStack, float degrees) {
    }

    public static Matrix4f pose(PoseStack poseStack) {
        return new Matrix4f();
    }

    public static Vector3f normal(PoseStack poseStack, Vector3f normal) {
        return new Vector3f(normal);
    }

    /** Moves the pose to the bone's pivot, applies its offset, rotation and scale, and moves back. */
    public static void prepMatrixForBone(PoseStack poseStack, GeoBone bone) {
    }

    public static RenderType cutoutNoCull(ResourceLocation texture) {
        return null;
    }

    /** The full-bright render type of a texture's _glowmask variant. */
    public static RenderType glowmask(ResourceLocation texture) {
        return null;
    }
}
