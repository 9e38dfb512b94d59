package dev.arcana.magic.antimagic.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * World positions of a living body's drawn model parts, captured while the
 * model is rendered, with an estimate from the body's position and rotation
 * when no recent capture exists.
 */
public final class FormAnchors {
    // Anchor indices into the captured points.
    public static final int HAND_R = 0;
    public static final int ELBOW_R = 1;
    public static final int SHOULDER_R = 2;
    public static final int HAND_L = 3;
    public static final int ELBOW_L = 4;
    public static final int SHOULDER_L = 5;
    public static final int HEAD = 6;
    public static final int EYE_R = 7;
    public static final int EYE_L = 8;
    public static final int CHEST = 9;
    public static final int PELVIS = 10;
    public static final int BACK = 11;
    public static final int KNEE_R = 12;
    public static final int FOOT_R = 13;
    public static final int KNEE_L = 14;
    public static final int FOOT_L = 15;
    public static final int COUNT = 16;

    // Model-unit offsets from the limb's rotation pivot to the sampled spot.
    private static final float[][] LOCAL = {
            {-1, 10, 0}, {-1, 4, 0}, {-1, 0, 0},
            {1, 10, 0}, {1, 4, 0}, {1, 0, 0},
            {0, -4, 0}, {-2, -3.5f, -4.7f}, {2, -3.5f, -4.7f}, {0, 3, -1}, {0, 11, 0},
            {0, 4, 2.6f}, {0, 6, 0}, {0, 12, 0}, {0, 6, 0}, {0, 12, 0}
    };

    private record Taken(Vec3[] points, double at) { }

    /**
     * Keyed by entity id and never pruned except by clear; entries go stale by time rather than
     * being removed.
     */
    private static final Map<Integer, Taken> TAKEN = new HashMap<>();

    private FormAnchors() { }

    static void clear() {
        TAKEN.clear();
    }

    static void take(LivingEntity entity, PlayerModel<?> model, PoseStack pose, float partial) {
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        Vec3[] points = new Vec3[COUNT];
        for (int i = 0; i < COUNT; i++) {
            ModelPart part = switch (i) {
                case HAND_R, ELBOW_R, SHOULDER_R -> model.rightArm;
                case HAND_L, ELBOW_L, SHOULDER_L -> model.leftArm;
                case HEAD, EYE_R, EYE_L -> model.head;
                case KNEE_R, FOOT_R -> model.rightLeg;
                case KNEE_L, FOOT_L -> model.leftLeg;
                default -> model.body;
            };
            // The posed local point moves with the part's whole transform; push
            // it by the matrix itself instead of rebuilding it from the angles.
            pose.pushPose();
            // Applies the part's pivot and rotation on top of the pose already on the stack, so
            // the result is camera-relative as drawn.
            part.translateAndRotate(pose);
            Vector3f out = pose.last().pose().transformPosition(
                    new Vector3f(LOCAL[i][0] / 16f, LOCAL[i][1] / 16f, LOCAL[i][2] / 16f));
            pose.popPose();
            // Camera-relative back to world coordinates.
            points[i] = new Vec3(out.x + camera.x, out.y + camera.y, out.z + camera.z);
        }
        // Stored with partial-tick time so freshness is judged in the same units at lookup.
        TAKEN.put(entity.getId(), new Taken(points, (double) entity.level().getGameTime() + partial));
    }

    /**
     * The anchor's world position: the captured one if it was taken within the
     * last two ticks, otherwise an estimate.
     */
    public static Vec3 at(LivingEntity entity, int point, float partial) {
        double now = (double) entity.level().getGameTime() + partial;
        Taken taken = TAKEN.get(entity.getId());
        // A capture from the future, as after a world change resetting game time, is treated as
        // stale.
        if (taken != null && now - taken.at >= 0 && now - taken.at < 2) {
            return taken.points[point];
        }
        return estimate(entity, point, partial);
    }

    /** Whether the body was captured from the drawn model within the last two ticks. */
    public static boolean drawn(LivingEntity entity, float partial) {
        Taken taken = TAKEN.get(entity.getId());
        double now = (double) entity.level().getGameTime() + partial;
        return taken != null && now - taken.at >= 0 && now - taken.at < 2;
    }

    private static Vec3 estimate(LivingEntity entity, int point, float partial) {
        Vec3 out = entity.getPosition(partial);
        double yaw = Math.toRadians(Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot));
        double forwardX = -Math.sin(yaw), forwardZ = Math.cos(yaw);
        double rightX = -forwardZ, rightZ = forwardX;
        // Body proportions scale with height against the standard 1.8-block player.
        double scale = entity.getBbHeight() / 1.8;
        // Model units → blocks at the entity's scale; model Z is +back.
        float[] local = LOCAL[point];
        double sideways, down, depth;
        switch (point) {
            case HAND_R, ELBOW_R, SHOULDER_R -> {
                // -5 and 22 are the arm pivot in model units; model Y runs down from 24 at the
                // top, so down here is height above the feet.
                sideways = -5 + local[0];
                down = 22 - local[1];
                depth = local[2];
            }
            case HAND_L, ELBOW_L, SHOULDER_L -> {
                sideways = 5 + local[0];
                down = 22 - local[1];
                depth = local[2];
            }
            case HEAD, EYE_R, EYE_L -> {
                sideways = local[0];
                down = 24 - local[1];
                depth = local[2];
            }
            case KNEE_R, FOOT_R -> {
                sideways = -1.9 + local[0];
                down = 12 - local[1];
                depth = local[2];
            }
            case KNEE_L, FOOT_L -> {
                sideways = 1.9 + local[0];
                down = 12 - local[1];
                depth = local[2];
            }
            default -> {
                sideways = local[0];
                down = 24 - local[1];
                depth = local[2];
            }
        }
        // Sideways is negated because model +X is the body's left, and depth because model Z is
        // +back; for the right hand, -5 + -1 = -6 becomes 0.375 blocks to the right at scale 1.
        sideways = -sideways / 16.0 * scale;
        down = down / 16.0 * scale;
        depth = -depth / 16.0 * scale;
        return out.add(rightX * sideways + forwardX * depth, down,
                rightZ * sideways + forwardZ * depth);
    }
}
