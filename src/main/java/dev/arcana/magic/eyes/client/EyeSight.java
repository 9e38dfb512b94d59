package dev.arcana.magic.eyes.client;

import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Clairvoyance, read by the camera: while the spell runs the view is moved
 * out along the look direction, eased in and out, drifting slightly, and
 * stopped short of solid blocks.
 */
public final class EyeSight {
    /** The closest distance the wheel can set. */
    public static final double NEAR = 4.0;
    /** The farthest the view can reach. */
    public static final double FAR = 256.0;

    /** Taken off the render distance, so the view stays inside what is drawn. */
    private static final double FOG_MARGIN = 16.0;

    /** How far the view is wanted from the player, in blocks. Kept between casts. */
    private static double distance = 32.0;
    /** The eased distance: where the view actually is. */
    private static double shown;
    /** Last frame's time, for the ease. */
    private static long frame = Util.getMillis();
    /** When the spell started; the drift is a function of time since. */
    private static long since;
    /** Whether the spell was running last tick. */
    private static boolean was;
    /** Where the view was last placed. */
    private static Vec3 point;

    private EyeSight() {}

    /** Whether the local player is alive and seeing through clairvoyance. */
    public static boolean active() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.isAlive() && EyeClient.seeing("clairvoyance");
    }

    /** Whether the view is out away from the player. */
    public static boolean away() {
        return shown > 0.6 && point != null;
    }

    /** Where the view was last placed. */
    public static Vec3 point() {
        return point;
    }

    /** Where the view is wanted, in blocks. */
    public static double distance() {
        return distance;
    }

    /** The eased distance of the view. */
    public static double shown() {
        return shown;
    }

    /** How far the view may go: the render distance less a margin, within 16 and {@link #FAR}. */
    public static double reach() {
        Minecraft mc = Minecraft.getInstance();
        // Example: at 12 chunks the reach is 192 - 16 = 176 blocks.
        return Math.clamp(mc.options.getEffectiveRenderDistance() * 16.0 - FOG_MARGIN, 16.0, FAR);
    }

    /** Steps the wanted distance by one scroll: fine steps near, larger ones far, clamped to the range. */
    static void scroll(double clicks) {
        // Example: from 10 blocks a click moves 2, from 40 it moves 4, from 100 it moves 12.
        double step = distance < 16.0 ? 2.0 : distance < 64.0 ? 4.0 : 12.0;
        // The upper limit follows the current render distance, so lowering it also lowers how far
        // the view can be set.
        distance = Math.clamp(distance + Math.signum(clicks) * step, NEAR, reach());
    }

    /** Brings the view straight back to the player. */
    static void home() {
        shown = 0;
        point = null;
    }

    /** Once a tick. Restarts the drift clock when the spell begins. */
    static void tick() {
        boolean now = active();
        if (now && !was) {
            since = Util.getMillis();
        }
        // Once the spell ends, the point is kept until the view has nearly come home, so it is not
        // dropped mid-return.
        if (!now && shown <= 0.15) {
            point = null;
        }
        was = now;
    }

    /** Clears the view state. */
    static void reset() {
        shown = 0;
        was = false;
        point = null;
    }

    /**
     * Where the camera stands this frame, or null to leave it where it is.
     */
    public static Vec3 place(Camera camera, BlockGetter level, Entity entity, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        // Any other entity also resets the eased distance, so the view starts again from the
        // player.
        if (entity != mc.player || mc.player == null) {
            // Only the local player's view is moved.
            shown = 0;
            point = null;
            return null;
        }
        long moment = Util.getMillis();
        // The step is capped at 0.1 s so a long pause does not make the view jump in one frame.
        double elapsed = Math.clamp((moment - frame) / 1000.0, 0.0, 0.1);
        frame = moment;
        // Ease toward the target, coming back faster than going out.
        double target = active() ? Math.min(distance, reach()) : 0;
        // Frame-rate independent ease: rate 2.6 going out, 6.0 coming back.
        shown += (target - shown) * (1 - Math.exp(-elapsed * (target > shown ? 2.6 : 6.0)));
        // The exponential ease never reaches zero, so it snaps home below 0.15 blocks.
        if (target == 0 && shown < 0.15) {
            shown = 0;
        }
        if (shown <= 0) {
            point = null;
            return null;
        }

        Vec3 head = entity.getEyePosition(partialTick);
        Vector3f look = camera.getLookVector();
        Vector3f sky = camera.getUpVector();
        Vector3f right = camera.getLeftVector();

        // A slow drift, two sines per axis, growing with distance up to 80
        // blocks and faded in over the first 24.
        double age = (moment - since) / 1000.0;
        // The drift is scaled by up to 0.012 × 80 blocks and faded in until the view is 24 blocks
        // out.
        double reined = Math.min(1, shown / 24.0);
        double floatUp = (Math.sin(age * 1.13) * 0.6 + Math.sin(age * 2.71 + 1.3) * 0.25) * 0.012 * Math.min(shown, 80.0);
        double floatSide = (Math.sin(age * 0.87 + 2.1) * 0.6 + Math.sin(age * 2.09) * 0.3) * 0.012 * Math.min(shown, 80.0);
        Vec3 direction = new Vec3(look.x(), look.y(), look.z());
        Vec3 eye = head.add(direction.scale(shown))
                .add(sky.x() * floatUp * reined, sky.y() * floatUp * reined, sky.z() * floatUp * reined)
                .add(right.x() * floatSide * reined, right.y() * floatSide * reined, right.z() * floatSide * reined);

        point = open(level, head, eye);
        return point;
    }

    /** Walks from the target back toward the eye in quarter-block steps and
     *  returns the first point that is not inside a suffocating block. */
    private static Vec3 open(BlockGetter level, Vec3 head, Vec3 target) {
        Vec3 back = head.subtract(target);
        double length = back.length();
        // A target on the eye leaves nothing to walk back along.
        if (length < 1e-3) {
            return target;
        }
        Vec3 step = back.scale(0.25 / length);
        Vec3 standing = target;
        // At most about length / 0.25 checks, so the walk stops before passing the head.
        for (int i = 0; i < length / 0.25; i++) {
            BlockPos pos = BlockPos.containing(standing);
            if (!level.getBlockState(pos).isSuffocating(level, pos)) {
                return standing;
            }
            standing = standing.add(step);
        }
        // No open spot on the way back: stay at the eye.
        return head;
    }

    /** Debug values for the current state. */
    static Map<String, Object> debug() {
        return Map.of("active", active(), "distance", distance, "shown", Math.round(shown * 100.0) / 100.0);
    }
}
