/*
 * Builds the aura's translucent, emissive geometry as textured quads written straight into a
 * vertex consumer. shell draws an eight-sided bevelled box from two outline loops, with film
 * faces, corner brackets, rune panels, a moving scan band and an impact ring; line and ring build
 * thin strokes and segmented circles. Every quad goes through face, which picks a horizontal band
 * of the texture by frame and writes four full-bright vertices in the caller's pose space. mix
 * blends the player's colour toward each stance's palette.
 */
package dev.arcana.magic.deflectingaura.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Translucent, emissive assets for a readable magical membrane. */
final class DeflectingAuraGeometry {
    // Runes and edges share the film material; vertex color provides the palette.
    static final RenderType FILM = material("deflecting_aura_surface");
    /**
     * Same material setup, reading its own absorbing texture.
     */
    static final RenderType ABSORPTION = material("absorbing_aura_surface");
    static final RenderType RUNE = FILM;
    static final RenderType EDGE = FILM;

    private DeflectingAuraGeometry() {
    }

    /**
     * The name sets both the render type name and the texture path textures/arcane/<name>.png.
     * Writing colour only leaves the depth buffer untouched, so overlapping translucent layers do
     * not hide each other, and with culling off faces show from both sides.
     */
    private static RenderType material(String name) {
        return RenderType.create("arcana_" + name, DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 2048, false, true, RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(
                                ResourceLocation.fromNamespaceAndPath(
                                        "arcana", "textures/arcane/" + name + ".png"),
                                false, false))
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .createCompositeState(false));
    }

    static Vec3[] outline(double minX, double minZ, double maxX, double maxZ, double y) {
        // Corner cut is 12% of the shorter side, capped at 0.027: a 0.6-wide box gets 0.027, a
        // 0.1-wide box 0.012.
        double bevel = Math.min(0.027, Math.min(maxX - minX, maxZ - minZ) * 0.12);
        // Eight points walk around the box, two per side, so each pair i and i+1 forms either a
        // side edge or a bevelled corner.
        return new Vec3[] {
                new Vec3(minX + bevel, y, minZ), new Vec3(maxX - bevel, y, minZ),
                new Vec3(maxX, y, minZ + bevel), new Vec3(maxX, y, maxZ - bevel),
                new Vec3(maxX - bevel, y, maxZ), new Vec3(minX + bevel, y, maxZ),
                new Vec3(minX, y, maxZ - bevel), new Vec3(minX, y, minZ + bevel),
        };
    }

    /** Draws a bevelled box shell with edges, runes, a travelling scan band and an impact ring. */
    static void shell(VertexConsumer film, VertexConsumer edge, VertexConsumer rune, Matrix4f m,
                      double minX, double minY, double minZ, double maxX, double maxY,
                      double maxZ, double clock, int rgb, float alpha, float hit,
                      boolean geometry, boolean absorbing) {
        Vec3[] low = outline(minX, minZ, maxX, maxZ, minY);
        Vec3[] high = outline(minX, minZ, maxX, maxZ, maxY);
        int glass = mix(rgb, absorbing ? 0x8A36DB : 0x19C9E8, absorbing ? 0.72F : 0.50F);
        int glow = mix(rgb, absorbing ? 0xED83FF : 0x39E7FF, absorbing ? 0.90F : 0.82F);
        int core = absorbing ? 0xFFE8FF : 0xDDFFFF;
        // Hits strengthen the faces and lines: at hit 1 plates rise from 0.23 to 0.41 of alpha and
        // linework to full alpha.
        float plate = alpha * (0.23F + hit * 0.18F);
        float linework = alpha * (0.78F + hit * 0.22F);
        for (int i = 0; i < 8; i++) {
            int n = (i + 1) % 8;
            // Alternate sides drop to 75% opacity so the facets read as separate plates.
            face(film, m, low[i], low[n], high[n], high[i], glass, plate * (i % 2 == 0 ? 1.0F : 0.75F),
                    0);
            Vec3 bottomCenter = new Vec3((minX + maxX) / 2, minY, (minZ + maxZ) / 2);
            Vec3 topCenter = new Vec3((minX + maxX) / 2, maxY, (minZ + maxZ) / 2);
            // Top and bottom caps are fan triangles, made as quads with the centre repeated.
            face(film, m, bottomCenter, low[n], low[i], bottomCenter, glass, plate * 0.45F,
                    0);
            face(film, m, topCenter, high[i], high[n], topCenter, glow, plate * 0.60F,
                    0);
            line(edge, m, low[i], low[n], 0.0025, glow, linework * 0.22F);
            line(edge, m, high[i], high[n], 0.0025, glow, linework * 0.22F);
            // Even-numbered points get corner brackets, short strokes 20% up and 24% along the
            // edge, and, when geometry is on, a rune panel from the frame 1 band covering 19% to
            // 80% of the height.
            if (i % 2 == 0) {
                line(edge, m, low[i], low[i].lerp(high[i], 0.20), 0.005, glow, linework);
                line(edge, m, high[i], high[i].lerp(low[i], 0.20), 0.005, glow, linework);
                line(edge, m, low[i], low[i].lerp(low[n], 0.24), 0.005, glow, linework);
                line(edge, m, high[i], high[i].lerp(high[n], 0.24), 0.005, glow, linework);
                if (geometry) {
                    face(rune, m, low[i].lerp(high[i], 0.19), low[n].lerp(high[n], 0.19),
                            low[n].lerp(high[n], 0.80), low[i].lerp(high[i], 0.80), glow,
                            alpha * (0.78F + hit * 0.22F), 1);
                }
            }
        }

        if (geometry) {
            // Cycles from 0 to 1 about every 55.6 ticks; deflecting runs one band from bottom to
            // top, absorbing runs two from the bottom and the top toward the middle, each stopping
            // at 48% of the way.
            double position = (clock * 0.018) % 1.0;
            int waves = absorbing ? 2 : 1;
            for (int wave = 0; wave < waves; wave++) {
                double progress = absorbing
                        ? (wave == 0 ? position * 0.48 : 1.0 - position * 0.48)
                        : position;
                double waveY = minY + (maxY - minY) * progress;
                Vec3[] loop = outline(minX - 0.001, minZ - 0.001, maxX + 0.001,
                        maxZ + 0.001, waveY);
                // Advances one step roughly every 22 ticks, reversed for absorbing; floorMod keeps
                // it within 0 to 7 for negative clocks.
                int rotation = Math.floorMod((int) (clock * (absorbing ? -0.045 : 0.045)), 8);
                for (int i = 0; i < 8; i++) {
                    // Of every four segments, arc 0 draws from 30% to the end, arc 1 from the
                    // start to 70%, and arcs 2 and 3 are skipped, giving rotating dashes.
                    int arc = (i + rotation) % 4;
                    if (arc <= 1) {
                        Vec3 from = loop[i].lerp(loop[(i + 1) % 8], arc == 0 ? 0.30 : 0.0);
                        Vec3 to = loop[i].lerp(loop[(i + 1) % 8], arc == 1 ? 0.70 : 1.0);
                        // Sine of the cycle position fades the band in at the start of each pass
                        // and out at the end.
                        float pulse = (float) Math.sin(position * Math.PI);
                        line(edge, m, from, to, 0.006, glow, alpha * 0.76F * pulse);
                        line(edge, m, from, from.lerp(to, 0.35), 0.0025, core, alpha * 0.80F * pulse);
                    }
                }
            }
        }

        if (hit > 0.0F) {
            // Deflecting impact loops start at the top when hit is 1 and sink as hit fades;
            // absorbing loops stay at mid height.
            double impactY = minY + (maxY - minY) * (absorbing ? 0.5 : 1.0F - hit);
            Vec3[] pulse = outline(minX - 0.006, minZ - 0.006, maxX + 0.006,
                    maxZ + 0.006, impactY);
            for (int i = 0; i < 8; i++) {
                line(edge, m, pulse[i], pulse[(i + 1) % 8], 0.009, core, hit * alpha);
            }
        }
    }

    static void line(VertexConsumer v, Matrix4f m, Vec3 from, Vec3 to, double thickness,
                     int rgb, float alpha) {
        // Draws two crossed quads along the axis so the stroke stays visible from any angle;
        // thickness is the half-width, and segments shorter than 0.0001 are skipped.
        Vec3 axis = to.subtract(from);
        if (axis.lengthSqr() < 1.0E-8) {
            return;
        }
        Vec3 side = axis.cross(Math.abs(axis.y / axis.length()) > 0.9
                ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0)).normalize().scale(thickness);
        face(v, m, from.subtract(side), to.subtract(side), to.add(side),
                from.add(side), rgb, alpha);
        Vec3 second = axis.normalize().cross(side);
        // The second quad is at 72% alpha, which softens its overlap with the first.
        face(v, m, from.subtract(second), to.subtract(second), to.add(second),
                from.add(second), rgb, alpha * 0.72F);
    }

    static void ring(VertexConsumer v, Matrix4f m, Vec3 center, Vec3 normal, double radius,
                     double thickness, int rgb, float alpha, double phase) {
        // Builds two axes perpendicular to the normal, with the same near-vertical helper switch
        // as in line.
        Vec3 a = normal.cross(Math.abs(normal.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 b = normal.cross(a).normalize();
        for (int i = 0; i < 16; i++) {
            // Leave every fifth plate open, shifted by the phase.
            if ((i + Math.floorMod((int) (phase * 8.0), 16)) % 5 == 0) {
                continue;
            }
            // Each segment spans a sixteenth of the circle, 22.5 degrees, starting at phase
            // radians.
            double first = i * Math.PI / 8 + phase;
            double second = (i + 1) * Math.PI / 8 + phase;
            Vec3 r1 = a.scale(Math.cos(first)).add(b.scale(Math.sin(first)));
            Vec3 r2 = a.scale(Math.cos(second)).add(b.scale(Math.sin(second)));
            face(v, m, center.add(r1.scale(radius - thickness)),
                    center.add(r1.scale(radius + thickness)),
                    center.add(r2.scale(radius + thickness)),
                    center.add(r2.scale(radius - thickness)), rgb, alpha);
        }
    }

    static void face(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                     int rgb, float alpha) {
        // Band 2 serves lines, rings and caps; band 0 is film plates and band 1 rune panels.
        face(v, m, a, b, c, d, rgb, alpha, 2);
    }

    private static void face(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             int rgb, float alpha, int frame) {
        // Each frame is a 32-pixel band of a 96-pixel-tall texture; the small inset keeps sampling inside it.
        float minV = (frame * 32 + 0.1F) / 96.0F;
        float maxV = (frame * 32 + 31.9F) / 96.0F;
        // a and b take the bottom of the band and c and d its top, with u running from 0 to 1
        // across the quad.
        vertex(v, m, a, 0.0f, maxV, rgb, alpha);
        vertex(v, m, b, 1.0f, maxV, rgb, alpha);
        vertex(v, m, c, 1.0f, minV, rgb, alpha);
        vertex(v, m, d, 0.0f, minV, rgb, alpha);
    }

    static int mix(int a, int b, float amount) {
        // Blends each channel linearly and truncates, dropping any alpha bits: amount 0 returns a,
        // 1 returns b, and black with white at 0.5 gives 0x7F7F7F.
        return ((int) ((a >> 16 & 255) * (1.0F - amount) + (b >> 16 & 255) * amount) << 16)
                | ((int) ((a >> 8 & 255) * (1.0F - amount) + (b >> 8 & 255) * amount) << 8)
                | (int) ((a & 255) * (1.0F - amount) + (b & 255) * amount);
    }

    private static void vertex(VertexConsumer v, Matrix4f m, Vec3 p, float u, float texV,
                               int rgb, float alpha) {
        // Alpha above 1 or below 0 is clamped to 0 to 255; full light and a fixed upward normal
        // make every face equally bright whatever its facing.
        v.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setColor((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255,
                        Mth.clamp((int) (alpha * 255.0F), 0, 255))
                .setUv(u, texV).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0x00F000F0).setNormal(0.0F, 1.0F, 0.0F);
    }
}
