/*
 * Draws a realm gate entity in three layers under one shared pose: a two-sided lens mesh on the
 * cell material, then three rim strands and nine spiralling streams on the glow material. Each
 * frame it reads the gate's envelope, age and a per-gate phase, and picks colours from heavenly()
 * and kind(). It then lifts, turns and scales the pose by the envelope before building any
 * geometry. lens and stream compute points, tube wraps a segment in quads, and quad sends four
 * vertices through RebirthGeometry.vertex. The static handler binds this renderer to
 * RealmContent.GATE on the client.
 */
package dev.arcana.magic.realms.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.arcana.magic.realms.RealmContent;
import dev.arcana.magic.realms.RealmGate;
import dev.arcana.magic.rebirth.client.RebirthGeometry;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Matrix4f;

/**
 * Draws a realm gate as a two-sided cellular lens with a filament rim and
 * spiralling streams.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class RealmGateRenderer extends EntityRenderer<RealmGate> {
    public RealmGateRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius means no ground shadow is drawn under the gate.
        shadowRadius = 0F;
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(RealmContent.GATE, RealmGateRenderer::new);
    }

    @Override
    public ResourceLocation getTextureLocation(RealmGate gate) {
        return ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/shield_cells.png");
    }

    @Override
    public void render(RealmGate gate, float yaw, float partialTick,
                       PoseStack poses, MultiBufferSource buffers, int light) {
        double face = RebirthGeometry.smooth(gate.envelope(partialTick));
        // Near-closed gates are skipped before any pose is pushed, so the early return needs no
        // popPose.
        if (face < 0.002) return;
        double age = gate.age(partialTick);
        // Keeps the low 16 bits of the UUID and scales them into 0 to 65.535, giving each gate its
        // own fixed animation offset from frame to frame.
        double phase = (gate.getUUID().getLeastSignificantBits() & 0xFFFFL) * 0.001;
        // Kind 2 shrinks the whole gate to 60% and switches the streams to the tighter inward
        // spiral in stream.
        boolean ret = gate.kind() == 2;
        int core = gate.heavenly() ? 0xFFD88C
                : gate.kind() == 1 ? 0xF98CBF : 0x8EEBDD;
        int light2 = gate.heavenly() ? 0xFFFFE7
                : gate.kind() == 1 ? 0x85EFFF : 0xD9BAFF;
        // Alpha reaches full opacity at half envelope, for example face 0.25 gives 0.5.
        float alpha = (float) Math.min(1.0, face * 2.0);

        poses.pushPose();
        poses.translate(0.0, 1.70, 0.0);
        poses.mulPose(Axis.YP.rotationDegrees(-gate.getYRot()));
        double scale = ret ? 0.60 : 1.0;
        // Width follows face but height follows sqrt(face), so the gate opens tall before wide:
        // face 0.25 gives width 0.25 and height 0.5, each times 0.6 for kind 2.
        poses.scale((float) (face * scale), (float) (Math.sqrt(face) * scale), (float) scale);
        // Taken after every transform, so all later vertices use this frame, and it stays valid
        // only until popPose.
        Matrix4f matrix = poses.last().pose();

        VertexConsumer cells = buffers.getBuffer(RebirthGeometry.material("shield_cells"));
        // The signs -1 and 1 push the front and back lens surfaces out in opposite depth
        // directions.
        int[] sides = {-1, 1};
        for (int side : sides) {
            // Columns are radial rings from the centre (y 0) to the edge (y 1), and the 48 rows
            // each span 2π/48, or 7.5 degrees.
            int columns = 7, rows = 48;
            for (int ring = 0; ring < columns; ring++) {
                for (int segment = 0; segment < rows; segment++) {
                    double y0 = ring / (double) columns;
                    double y1 = (ring + 1) / (double) columns;
                    double a0 = Math.PI * segment / (rows / 2.0);
                    double a1 = Math.PI * (segment + 1) / (rows / 2.0);
                    Vec3 v0 = lens(y0, a0, side, age, phase);
                    Vec3 v1 = lens(y1, a0, side, age, phase);
                    Vec3 v2 = lens(y1, a1, side, age, phase);
                    Vec3 v3 = lens(y0, a1, side, age, phase);
                    // The u coordinate scrolls with age at 0.006 per tick, and each cell quad
                    // spans 0.35 of the texture width.
                    quad(cells, matrix, v0, v1, v2, v3, core, alpha * 0.20f, (float) (age * 0.006), 0.35f);
                }
            }
        }

        // The rim: three concentric strands of tubes, each swaying in depth
        // with its own angular harmonic.
        VertexConsumer filaments = buffers.getBuffer(RebirthGeometry.glow("shield_beam"));
        for (int strand = 0; strand < 3; strand++) {
            int samples = 80;
            for (int index = 0; index < samples; index++) {
                double a = Math.PI * index / (samples / 2.0);
                double b = Math.PI * (index + 1) / (samples / 2.0);
                // sway at angle a and pull at angle b use the same formula, so neighbouring tubes
                // meet at the same depth.
                double sway = 0.12 * Math.sin(a * (2 + strand) + age * (0.027 + strand * 0.004)
                        + phase + strand * 2.37);
                double pull = 0.12 * Math.sin(b * (2 + strand) + age * (0.027 + strand * 0.004)
                        + phase + strand * 2.37);
                // Each outer strand sits 8.5% wider than the one inside it, and all three breathe
                // by 1.5% together.
                double scaleXy = 1.0 + strand * 0.085 + 0.015 * Math.sin(age * 0.041 + phase);
                tube(filaments, matrix,
                        new Vec3(Math.cos(a) * scaleXy, Math.sin(a) * 1.53 * scaleXy, sway),
                        new Vec3(Math.cos(b) * scaleXy, Math.sin(b) * 1.53 * scaleXy, pull),
                        strand == 0 ? 0.065 : 0.028, strand == 0 ? core : light2,
                        alpha * (strand == 0 ? 0.84f : 0.50f), (float) (index / (double) samples
                                + age * (0.004 + strand * 0.001)), 6);
            }
        }
        // Start angles step by about 137.5 degrees, which spreads the nine streams around the ring
        // without lining them up.
        for (int stream = 0; stream < 9; stream++) {
            double offset = phase + stream * 2.399963;
            // Speeds cycle through four values: 0.022, 0.029, 0.036 and 0.043.
            double speed = 0.022 + (stream % 4) * 0.007;
            double t0 = (age * speed + offset) % (2 * Math.PI);
            int length = 13;
            for (int index = 0; index < length; index++) {
                double u = index / (double) length;
                double w = (index + 1) / (double) length;
                Vec3 p0 = stream(t0, u, offset, ret);
                Vec3 p1 = stream(t0, w, offset, ret);
                // Radius and alpha both follow sin(uπ), so each stream is thin and faint at its
                // ends and thickest in the middle, about 0.027.
                double radius = 0.011 + 0.016 * Math.sin(u * Math.PI);
                // Streams 0, 3 and 6 take the light colour, and the rest take the core colour.
                tube(filaments, matrix, p0, p1, radius, stream % 3 == 0 ? light2 : core,
                        alpha * (float) Math.sin(u * Math.PI) * 0.80f, (float) u, 4);
            }
        }

        poses.popPose();
    }

    /**
     * y is the radial fraction from 0 to 1. Inner rings swirl faster because of the (1 - y)
     * factor. Depth runs from 0.295 at the centre to 0.035 at the rim, plus a three-lobed ripple
     * that grows towards the edge. Height is stretched by 1.53 to match the rim oval.
     */
    private static Vec3 lens(double y, double angle, int side, double age, double phase) {
        double swirl = angle + age * 0.011 * (1.0 - y) + phase;
        return new Vec3(Math.cos(swirl) * y, Math.sin(swirl) * y * 1.53,
                side * (0.035 + 0.26 * (1.0 - y * y))
                        + 0.025 * Math.sin(angle * 3.0 + age * 0.049 + phase) * y);
    }

    /**
     * As progress runs from 0 to 1, the angle advances 2.4 rad and the radius shrinks from 1.30 to
     * 0.90. For kind 2 it advances 5.0 rad and shrinks from 1.20 to 0.08, spiralling almost into
     * the centre. Depth eases from 0.22 towards a 0.20 wobble.
     */
    private static Vec3 stream(double start, double progress, double phase, boolean ret) {
        double angle = start + progress * (ret ? 5.0 : 2.4);
        double radius = (ret ? 1.20 : 1.30) - progress * (ret ? 1.12 : 0.40);
        return new Vec3(Math.cos(angle) * radius,
                Math.sin(angle) * radius * 1.53,
                Math.sin(angle * 1.3 + phase) * 0.20 + (1.0 - progress) * 0.22);
    }

    /** Polygonal tube from {@code a} to {@code b} with the given number of sides. */
    private static void tube(VertexConsumer out, Matrix4f matrix, Vec3 a, Vec3 b,
                             double radius, int color, float alpha, float u, int sides) {
        Vec3 direction = b.subtract(a).normalize();
        // side is perpendicular to both the segment and Z. When the segment runs nearly along Z
        // the cross product nearly vanishes, so the X axis is used instead.
        Vec3 side = direction.cross(new Vec3(0.0, 0.0, 1.0));
        if (side.lengthSqr() < 1.0e-3) side = new Vec3(1.0, 0.0, 0.0);
        side = side.normalize();
        // Completes a perpendicular frame, so the polygon cross-section lies square to the
        // segment.
        Vec3 normal = direction.cross(side).normalize();
        for (int index = 0; index < sides; index++) {
            double p0 = Math.PI * 2.0 * index / sides;
            double p1 = Math.PI * 2.0 * (index + 1) / sides;
            Vec3 n0 = side.scale(Math.cos(p0) * radius).add(normal.scale(Math.sin(p0) * radius));
            Vec3 n1 = side.scale(Math.cos(p1) * radius).add(normal.scale(Math.sin(p1) * radius));
            // Each face joins the same offset at both ends, so the tube keeps one radius along its
            // length.
            quad(out, matrix, a.add(n0), b.add(n0), b.add(n1), a.add(n1), color, alpha, u, 0.09f);
        }
    }

    /**
     * Vertices a and b take v 0 and c and d take v 1, with u spanning u to u + width, so the
     * caller must pass the corners in winding order.
     */
    private static void quad(VertexConsumer out, Matrix4f matrix, Vec3 a, Vec3 b,
                             Vec3 c, Vec3 d, int color, float alpha, float u, float width) {
        RebirthGeometry.vertex(out, matrix, a.x, a.y, a.z, u, 0, color, alpha);
        RebirthGeometry.vertex(out, matrix, b.x, b.y, b.z, u + width, 0, color, alpha);
        RebirthGeometry.vertex(out, matrix, c.x, c.y, c.z, u + width, 1, color, alpha);
        RebirthGeometry.vertex(out, matrix, d.x, d.y, d.z, u, 1, color, alpha);
    }
}
