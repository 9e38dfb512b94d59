package dev.arcana.magic.rebirth.genesis.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.rebirth.client.RebirthGeometry;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Render helpers for the Genesis effects: the black sun and its reveal,
 * marks, rings, runes, light columns, the ground sigil and rising motes.
 */
public final class GenesisGeometry {

    /** Colour of the black sun's disc. */
    public static final int DARK = 0x050308;
    /** Violet halo colour. */
    public static final int VIOLET = 0x7A5CC4;
    /**
     * Gold used for rings, rays, column bodies and older motes.
     */
    public static final int GOLD = 0xFFD98A;
    /** Bright core colour. */
    public static final int WHITE = 0xFFF6E2;

    private GenesisGeometry() {}

    public static String sun() { return RebirthGeometry.art("genesis_sun", "light_orb"); }

    public static String corona() { return RebirthGeometry.art("genesis_corona", "light_orb"); }

    public static String lance() { return RebirthGeometry.art("genesis_lance", "shield_beam"); }

    public static String dawn() { return RebirthGeometry.art("genesis_dawn", "sigil"); }

    /**
     * The column art falls back to the lance art, which in turn falls back to the shield beam.
     */
    public static String columnArt() { return RebirthGeometry.art("genesis_column", lance()); }

    /**
     * The black sun: a dark star body with a violet and a gold corona ring,
     * both scaled by {@code lit}.
     */
    public static void blackSun(
        MultiBufferSource.BufferSource buffers,
        Matrix4f matrix, Quaternionf billboard,
        double x, double y, double z, double radius,
        double lit, double roll, float alpha
    ) {
        RebirthGeometry.star(buffers, matrix, billboard, x, y, z,
            radius, lit, roll, DARK, VIOLET, alpha, true);
        VertexConsumer halo = buffers.getBuffer(RebirthGeometry.glow(corona()));
        RebirthGeometry.rolled(halo, matrix, billboard, x, y, z,
            radius * 1.45, roll * 0.6, VIOLET, alpha * (float) (0.55 * lit));
        RebirthGeometry.rolled(halo, matrix, billboard, x, y, z,
            radius * 1.1, -roll, GOLD, alpha * (float) (0.4 * lit));
        // Both halo rings share one buffer and are flushed together.
        buffers.endBatch(RebirthGeometry.glow(corona()));
    }

    /**
     * A mark at a point: a glow halo with a sun disc drawn over it.
     */
    public static void mark(
        MultiBufferSource.BufferSource buffers,
        Matrix4f matrix, Quaternionf billboard,
        double x, double y, double z, double radius, double roll,
        int color, int glow, float alpha
    ) {
        if (alpha <= 0.004f || radius <= 0) return;
        VertexConsumer light = buffers.getBuffer(RebirthGeometry.glow(corona()));
        RebirthGeometry.rolled(light, matrix, billboard, x, y, z, radius * 1.5, roll,
            glow, alpha * 0.5f);
        // The glow batch is flushed before the disc so the disc draws over the halo.
        buffers.endBatch(RebirthGeometry.glow(corona()));
        VertexConsumer disc = buffers.getBuffer(RebirthGeometry.material(sun()));
        RebirthGeometry.billboard(disc, matrix, billboard, x, y, z, radius, color, alpha);
        buffers.endBatch(RebirthGeometry.material(sun()));
    }

    /** The reveal: a white star body with gold rays. */
    public static void bloom(
        MultiBufferSource.BufferSource buffers,
        Matrix4f matrix, Quaternionf billboard,
        double x, double y, double z, double radius, double sswell, double roll,
        float alpha
    ) {
        RebirthGeometry.star(buffers, matrix, billboard, x, y, z, radius,
            sswell, roll, WHITE, GOLD, alpha, false);
    }

    /**
     * A flat glowing band around {@code radius}, {@code slant} wide to each
     * side.
     */
    public static void sweep(
        MultiBufferSource.BufferSource buffers, Matrix4f matrix,
        double x, double y, double z, double radius, double slant, int color, float alpha
    ) {
        VertexConsumer band = buffers.getBuffer(RebirthGeometry.glow(RebirthGeometry.ring()));
        // The inner edge is held at 0.5 or more so a band thinner than its slant never inverts.
        RebirthGeometry.band(band, matrix, x, y, z,
            Math.max(0.5, radius - slant), radius + slant, 72, color, alpha);
    }

    /** A rune plate facing the camera. */
    public static void rune(
        MultiBufferSource.BufferSource buffers,
        Matrix4f matrix, Quaternionf billboard,
        double x, double y, double z, double size, double roll, int color, float alpha
    ) {
        VertexConsumer plates = buffers.getBuffer(RebirthGeometry.material(RebirthGeometry.plate()));
        RebirthGeometry.rolled(plates, matrix, billboard, x, y, z, size, roll, color, alpha);
    }

    /**
     * A vertical beam of three nested columns — a wide violet glow, a gold
     * body and a white core.
     */
    public static void pillar(
        MultiBufferSource.BufferSource buffers,
        Matrix4f matrix, Quaternionf billboard,
        double x, double z, double y0, double y1,
        double radius, float scroll, float alpha
    ) {
        VertexConsumer beam = buffers.getBuffer(RebirthGeometry.glow(lance()));
        RebirthGeometry.column(beam, matrix, billboard,
            x, z, y0, y1, radius * 2.2, scroll, scroll + 1, VIOLET,
            alpha * 0.2f, alpha * 0.05f);
        RebirthGeometry.column(beam, matrix, billboard,
            x, z, y0, y1, radius, scroll, scroll + 1, GOLD,
            alpha * 0.7f, alpha * 0.25f);
        RebirthGeometry.column(beam, matrix, billboard,
            x, z, y0, y1, radius * 0.35, scroll, scroll + 1, WHITE,
            alpha, alpha * 0.5f);
    }

    /** A ground sigil of two counter-turning flat layers. */
    public static void decal(
        MultiBufferSource.BufferSource buffers, Matrix4f matrix,
        double x, double y, double z, double radius, double roll, float alpha
    ) {
        VertexConsumer light = buffers.getBuffer(RebirthGeometry.glow(dawn()));
        RebirthGeometry.flat(light, matrix, x, y, z, radius, roll, WHITE, alpha);
        RebirthGeometry.flat(light, matrix, x, y + 0.02, z, radius * 0.62,
            -roll * 0.7, GOLD, alpha * 0.6f);
        buffers.endBatch(RebirthGeometry.glow(dawn()));
    }

    /**
     * The dawn field on the ground: a sigil grown to {@code reach} times the
     * radius, turned by {@code roll}, with a gold ring at its edge.
     */
    public static void field(
        MultiBufferSource.BufferSource buffers, Matrix4f matrix,
        double x, double y, double z, double radius, double reach, double roll, float alpha
    ) {
        // Reach is clamped so the sigil never grows past the field's radius.
        double grown = radius * Math.clamp(reach, 0, 1);
        if (alpha <= 0.004f || grown <= 0) return;
        VertexConsumer light = buffers.getBuffer(RebirthGeometry.glow(dawn()));
        RebirthGeometry.flat(light, matrix, x, y, z, grown, roll, WHITE, alpha * 0.72f);
        RebirthGeometry.flat(light, matrix, x, y + 0.02, z, grown * 0.58,
            -roll * 0.7, GOLD, alpha * 0.42f);
        buffers.endBatch(RebirthGeometry.glow(dawn()));
        VertexConsumer band = buffers.getBuffer(RebirthGeometry.glow(RebirthGeometry.ring()));
        RebirthGeometry.band(band, matrix, x, y + 0.04, z,
            Math.max(0.5, grown - Math.max(0.8, radius * 0.03)), grown, 96, GOLD, alpha);
        buffers.endBatch(RebirthGeometry.glow(RebirthGeometry.ring()));
    }

    /**
     * The field's light column: three nested columns, a wide gold glow, a
     * gold body and a white core.
     */
    public static void column(
        MultiBufferSource.BufferSource buffers,
        Matrix4f matrix, Quaternionf billboard,
        double x, double z, double y0, double y1,
        double radius, float scroll, float alpha
    ) {
        // Empty or inverted spans and zero widths draw nothing.
        if (alpha <= 0.004f || y1 <= y0 || radius <= 0) return;
        VertexConsumer beam = buffers.getBuffer(RebirthGeometry.glow(columnArt()));

        float flare = alpha * 0.12f;

        RebirthGeometry.column(beam, matrix, billboard, x, z, y0, y1,
            radius * 2.4, scroll, scroll + 3, GOLD, alpha * 0.16f, 0);
        RebirthGeometry.column(beam, matrix, billboard, x, z, y0, y1,
            radius, scroll, scroll + 3, GOLD, alpha * 0.55f, flare);
        RebirthGeometry.column(beam, matrix, billboard, x, z, y0, y1,
            radius * 0.38, scroll, scroll + 3, WHITE, alpha, flare * 2);
        buffers.endBatch(RebirthGeometry.glow(columnArt()));
    }

    /**
     * Motes rising over the field. Placement is derived from the seed, so
     * they drift smoothly between frames instead of jumping.
     */
    public static void motes(
        MultiBufferSource.BufferSource buffers, Matrix4f matrix,
        Quaternionf billboard, double cx, double cy, double cz,
        double radius, int count, double ageTicks, long seed, float alpha
    ) {
        if (alpha <= 0.004f || count <= 0 || radius <= 0) return;
        VertexConsumer light = buffers.getBuffer(RebirthGeometry.glow("soul_mote"));
        for (int i = 0; i < count; i++) {
            // Each mote gets its own hash by stepping the seed by a fixed odd constant.
            long hash = scramble(seed + i * -0x61c8864680b583ebL);
            // sqrt: spread across the field evenly instead of piling at
            // the axis.
            double spread = Math.sqrt(unit(hash)) * radius;
            double rate = 0.5 + unit(Long.rotateLeft(hash, 13));
            double phase = unit(Long.rotateLeft(hash, 26));
            // Each mote cycles from 0 to 1 with its own rate and phase, then restarts at the
            // ground.
            double life = frac(ageTicks * 0.0016 * rate + phase);
            double angle = unit(Long.rotateLeft(hash, 39)) * Math.PI * 2
                + ageTicks * 0.0007 * (i % 2 == 0 ? 1 : -1);
            float fade = (float) (RebirthGeometry.arc(life) * alpha);
            if (fade <= 0.004f) continue;
            RebirthGeometry.frame(light, matrix, billboard,
                cx + Math.cos(angle) * spread, cy + 0.3 + life * 6.5,
                cz + Math.sin(angle) * spread, 0.13 + 0.09 * unit(Long.rotateLeft(hash, 6)),
                angle * 1.4, (int) (hash >> 58) & 3, 4,
                life > 0.55 ? GOLD : WHITE, fade);
        }
        buffers.endBatch(RebirthGeometry.glow("soul_mote"));
    }

    private static long scramble(long v) {
        v ^= v >>> 33; v *= -49064778989728563L;
        v ^= v >>> 33; v *= -4265267296055464877L;
        return v ^ (v >>> 33);
    }

    private static double unit(long v) {
        // The top 53 bits are scaled into [0, 1), the full precision of a double.
        return (v >>> 11) * 0x1.0p-53;
    }

    private static double frac(double v) {
        return v - Math.floor(v);
    }
}
