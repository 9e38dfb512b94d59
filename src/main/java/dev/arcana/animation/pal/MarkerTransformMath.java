/*
 * Builds a marker's matrix by appending its pixel offset and an animated bone transform to a
 * parent matrix.
 */
package dev.arcana.animation.pal;

import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import com.zigythebird.playeranimcore.math.Vec3f;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class MarkerTransformMath {
    private MarkerTransformMath() {
    }

    /**
     * Overwrites result with parent, translates by offset plus animated position divided by 16,
     * then rotates (same as rotateZ, rotateY, rotateX) and scales. Mirroring negates only the
     * offset X, e.g. offset 4, positionX 2 gives (-4 + 2) / 16 = -0.125, and animated Y is
     * subtracted.
     */
    public static Matrix4f append(
            Matrix4fc parent,
            PalMarkerRig.Marker marker,
            PlayerAnimBone animated,
            boolean mirrored,
            Matrix4f result
    ) {
        Vec3f offset = marker.offsetPixels();
        return result.set(parent)
                .translate(((mirrored ? -offset.x() : offset.x()) + animated.positionX) / 16f,
                        (offset.y() - animated.positionY) / 16f,
                        (offset.z() + animated.positionZ) / 16f)
                .rotateZYX(animated.rotZ, animated.rotY, animated.rotX)
                .scale(animated.scaleX, animated.scaleY, animated.scaleZ);
    }
}
