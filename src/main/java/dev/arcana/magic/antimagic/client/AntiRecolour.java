package dev.arcana.magic.antimagic.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;

/**
 * A vertex consumer that recolours everything pushed through it into the
 * anti-magic palette: dark tones for bodies, red lights for glow passes.
 * All other vertex data is passed through unchanged.
 */
public final class AntiRecolour implements VertexConsumer {
    private static final AntiRecolour INSTANCE = new AntiRecolour();
    private VertexConsumer inner;
    private boolean light;

    private AntiRecolour() {}

    /** A recolouring wrapper with its own state, independent of the shared instance. */
    public static VertexConsumer of(VertexConsumer buffer, boolean light) {
        AntiRecolour wrapper = new AntiRecolour();
        wrapper.inner = buffer;
        wrapper.light = light;
        return wrapper;
    }

    /**
     * The buffer a style pushes through: the buffer itself for styles 1401 to
     * 1420 and for owners that are not anti, otherwise the shared recolouring
     * wrapper. Passes 13 and up are recoloured as lights.
     */
    public static VertexConsumer wrap(VertexConsumer buffer, int pass, ArtsFrame frame) {
        int style = frame.style();
        // Styles 1401 to 1420 and owners that are not anti keep their own colours.
        if (style >= 1401 && style <= 1420) return buffer;
        if (!AntiMagicFormClient.anti(frame.owner)) return buffer;
        // The shared instance is reused and overwritten on every call, so a wrapper returned
        // earlier changes target once wrap runs again; of() gives one that keeps its own state.
        INSTANCE.inner = buffer;
        INSTANCE.light = pass >= 13;
        return INSTANCE;
    }

    /** Maps a source colour onto the palette: a dark tone from its luminance for
     *  bodies, a red scaled by brightness and whiteness for lights. */
    static int colour(int r, int g, int b, boolean light) {
        // Weighted luminance in 0..1; e.g. pure white gives 1.0 and a body colour of rgb(44, 12,
        // 20).
        double lum = (0.30 * r + 0.59 * g + 0.11 * b) / 255;
        double peak = Math.max(r, Math.max(g, b)) / 255.0;
        double white = Math.min(r, Math.min(g, b)) / 255.0;
        if (light) {
            // Heat is high only for bright, near-white sources; white light gives rgb(255, 150,
            // 120) after clamping, pure red gives rgb(224, 0, 0) scaled by peak 1 with heat 0 plus
            // offsets, i.e. rgb(224, 40, 58).
            double heat = white * peak;
            return rgb((0xE0 + 31 * heat) * peak, (40 + 110 * heat) * peak, (58 + 62 * heat) * peak);
        }
        return rgb(10 + 34 * lum, 5 + 7 * lum, 8 + 12 * lum);
    }

    private static int rgb(double r, double g, double b) {
        // Each channel is rounded and clamped to 0..255 before packing, since the light formula
        // can exceed 255.
        return Math.clamp(Math.round(r), 0, 255) << 16
                | Math.clamp(Math.round(g), 0, 255) << 8
                | Math.clamp(Math.round(b), 0, 255);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        inner.addVertex(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int alpha) {
        int c = colour(r, g, b, light);
        // Lights are drawn a little more transparent, bodies more opaque (capped at 255).
        int alphaOut = light ? Math.round(alpha * 0.80f) : Math.min(255, Math.round(alpha * 1.80f));
        inner.setColor(c >> 16 & 0xFF, c >> 8 & 0xFF, c & 0xFF, alphaOut);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        inner.setUv(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        inner.setUv1(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        inner.setUv2(u, v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        inner.setNormal(x, y, z);
        return this;
    }
}
