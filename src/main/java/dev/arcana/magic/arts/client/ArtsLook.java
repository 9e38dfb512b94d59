package dev.arcana.magic.arts.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

/**
 * How one art draws itself.
 */
public interface ArtsLook {

    /** Bitmask of {@link ArtsGeometry#PASSES} this art draws into this frame. */
    int passes(ArtsFrame f);

    /**
     * Draws one pass, in camera-relative coordinates.
     */
    void draw(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f);

    /** Called once per client tick for each built frame. */
    default void tick(ArtsFrame f) {}

    /** Once per render frame, before passes are planned or drawn. */
    default void frame(ArtsFrame f) {}

    /** Ticks a lapsed effect takes to fade out. */
    default int fade() {
        // Used for phase 1 effects that lapse without a dismissal; dismissals use their own
        // duration instead.
        return 12;
    }
}
