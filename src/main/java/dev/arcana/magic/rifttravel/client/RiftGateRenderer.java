package dev.arcana.magic.rifttravel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.rifttravel.RiftGate;
import dev.arcana.magic.rifttravel.RiftGeometry;
import dev.arcana.magic.rifttravel.RiftTravelBalance;
import dev.arcana.util.GuardClient;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws a rift gate: the void interior (membrane and throat), the rim light,
 * the lips, and the transient effects (filaments, cracks, sparks, ash, motes
 * and flashes).
 *
 * <p>All geometry is built in the gate's own frame ({@code a} across the
 * gate, {@code b} into the room), relative to the entity, and projected to
 * pose space by hand in {@link #vertex}. The camera is tracked in the same
 * frame so strips and sprites can be faced toward it.
 */
public final class RiftGateRenderer extends EntityRenderer<RiftGate> {

    /**
     * Label for the guarded effects draw.
     */
    static final String EFFECTS = "Rift Travel (effects)";

    // RGB, not RGBA.
    static final int VIOLET = 0xB58CFF;
    /** Core colour of a master gate's rim, and of crack lines. */
    static final int GOLD = 0xFFD9A8;
    static final int WHITE = 0xFFFFFF;
    /** Lip petals at the root. */
    private static final int FLAP_ROOT = 0x3B3050;
    /** Lip petals at the tip. */
    private static final int FLAP_TIP = 0x221A2E;
    /** Drifting ash. */
    private static final int ASH = 0x2E2838;
    /**
     * Packed light with block and sky light both at the maximum, so glow geometry ignores world
     * lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    /** Most rim segments any gate is drawn with. */
    private static final int MAX = 64;
    /**
     * Throat ring count; TX, TY, TZ and TC hold one row per ring.
     */
    private static final int RINGS = 9;

    /** Per-gate state kept between frames, by entity id. */
    private static final Map<Integer, RiftMesh.Memory> MEMORY = new HashMap<>();

    // Scratch buffers, allocated once and reused every frame.
    private static final double[] RX = new double[MAX];
    private static final double[] RY = new double[MAX];
    /** Per-segment zip factor of the rim. */
    private static final double[] ZIP = new double[MAX];
    private static final double[] PROFILE = new double[MAX];
    private static final double[][] MX = new double[3][MAX];
    private static final double[][] MY = new double[3][MAX];
    private static final double[][] MZ = new double[3][MAX];
    private static final double[][] TX = new double[RINGS][MAX];
    private static final double[][] TY = new double[RINGS][MAX];
    private static final double[][] TZ = new double[RINGS][MAX];
    private static final double[][] TC = new double[RINGS][3];
    /** The camera-facing side direction of the rim strip at each segment. */
    private static final double[] SX = new double[MAX];
    private static final double[] SY = new double[MAX];
    private static final double[] SZ = new double[MAX];
    /** Near-camera fade per segment, computed with the side directions. */
    private static final double[] NEAR = new double[MAX];
    /** Scratch polyline for the effect lines (catenaries, cracks, sparks, mote trails). */
    private static final double[] LINE_X = new double[16];
    private static final double[] LINE_Y = new double[16];
    private static final double[] LINE_Z = new double[16];

    /** Gate frame: {@code a} across the gate, {@code b} into the room. */
    private static double ax;
    private static double az;
    private static double bx;
    private static double bz;
    /** Camera in the same frame, relative to the entity. */
    private static double ex;
    private static double ey;
    private static double ez;
    /** Per-render arguments, captured once for the vertex helpers. */
    private static Matrix4f matrix;
    private static int light;

    /** Counters for the current frame, settled into the last-frame values by {@link #frame}. */
    static int drawnThisFrame;
    static int quadsThisFrame;
    static int segmentsDrawn;
    static int drawn;
    static int quads;
    static int segments;

    public RiftGateRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
        this.shadowStrength = 0f;
    }

    @Override
    public ResourceLocation getTextureLocation(RiftGate gate) {
        return RiftVoidMaterial.voidTexture();
    }

    @Override
    public void render(RiftGate gate, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        GuardClient.draw("Rift Travel (effects)", pose, () -> {
            RiftMesh.View rift = RiftMesh.View.of(gate, partial);
            Vec3 cam = this.entityRenderDispatcher.camera.getPosition();
            RiftMesh.Memory memory = MEMORY.computeIfAbsent(gate.getId(),
                    id -> new RiftMesh.Memory());

            draw(rift, memory, pose.last().pose(), buffers,
                    cam.x - rift.x(), cam.y - rift.y(), cam.z - rift.z(), light);
        });
    }

    /**
     * Returns the removed memory, or null if the id had none.
     */
    static RiftMesh.Memory forget(int id) {
        return MEMORY.remove(id);
    }

    static void clear() {
        MEMORY.clear();
    }

    /** Settles the per-frame counters. */
    static void frame() {
        drawn = drawnThisFrame;
        quads = quadsThisFrame;
        segments = segmentsDrawn;
        quadsThisFrame = 0;
        drawnThisFrame = 0;
        // Entries are otherwise only dropped through forget or clear, so the map is emptied
        // wholesale once it holds more than 64 gates. Any gate still on screen rebuilds its memory
        // on its next render through computeIfAbsent.
        if (MEMORY.size() > 64) MEMORY.clear();
    }

    static void draw(RiftMesh.View v, RiftMesh.Memory memory, Matrix4f m,
                     MultiBufferSource buffers, double eyeX, double eyeY, double eyeZ, int packedLight) {
        measureRoom(v, memory);

        double swallow = RiftPassageClient.swallow(v.id());
        RiftMesh.Shape s = RiftMesh.shape(v, memory, swallow,
                RiftPassageClient.swallowsOut(v.id()));
        double dist = Math.sqrt(eyeX * eyeX + eyeY * eyeY + eyeZ * eyeZ);

        Vec3 facing = RiftGeometry.facing(v.yaw());
        // Exit gates flip the b axis, so "into the room" always points away from the side the gate
        // opens onto.
        double sign = v.exit() ? -1.0 : 1.0;
        bx = facing.x * sign;
        bz = facing.z * sign;
        // across the gate, horizontal, so the frame never rolls
        ax = bz;
        az = -bx;

        // Stored once so the private vertex helpers need no argument walls.
        matrix = m;
        light = packedLight;

        // Dot products of the camera offset with a and b: the camera expressed in the gate frame,
        // with y shared with the world.
        ex = eyeX * ax + eyeZ * az;
        ey = eyeY;
        ez = eyeX * bx + eyeZ * bz;

        // Whole-gate fade between 96 and 128 blocks.
        double farFade = 1.0 - smooth((dist - 96) / 32.0);
        // Below this threshold nothing is drawn and no counters are touched.
        if (farFade <= 0.003) return;

        // Beyond 48 blocks this gives 32 segments for a master gate and 24 otherwise. The count
        // never exceeds MAX, which sizes every scratch buffer.
        int segments = v.master() ? MAX : 48;
        if (dist > 48) segments /= 2;

        // The body needs visible presence and either some opening or some bulge. Without it, only
        // the effects that do not read the rim buffers can be drawn.
        boolean body = s.presence > 0.003 && (s.open > 0.0005 || s.bulge > 0.002);
        drawnThisFrame++;
        // Holds the segment count of the last gate drawn this frame, not a total.
        segmentsDrawn = segments;
        double cx = 0;
        // cx stays 0 when there is no body. sparks and flashes then work from the gate's own x
        // origin.
        double cy = RiftMesh.centreY(v, s);

        if (body) {
            // Fills RX, RY, ZIP and PROFILE. Everything below that reads the rim depends on this
            // call coming first.
            RiftMesh.rim(v, s, segments, RX, RY, ZIP, PROFILE);
            cx = RiftMesh.centreX(v, s);
            double bulge = RiftMesh.membraneBulge(v, s);
            // 1-based: ring r is stored at index r - 1.
            for (int ring = 1; ring <= 3; ring++) {
                RiftMesh.membrane(cx, cy, bulge, ring, segments, RX, RY,
                        MX[ring - 1], MY[ring - 1], MZ[ring - 1]);
            }
            // Each throat ring is built from the rim arrays and the centre. Every ring is written
            // here before voidPass reads TX[ring - 1] and TX[ring].
            for (int ring = 1; ring <= RINGS; ring++) {
                RiftMesh.throat(v, s, ring, segments, RX, RY, cx, cy,
                        TX[ring - 1], TY[ring - 1], TZ[ring - 1], TC[ring - 1]);
            }
            // Frame shared by every strip along the rim.
            ribbonSides(segments);

            // The void is skipped while the camera is inside the gate and
            // looking down the throat.
            boolean head = RiftPassageClient.cameraInside(v.id()) && ez > -0.05
                    && lookIntoThroat() < 0.15d;

            if (!head) {
                voidPass(v, s, buffers.getBuffer(RiftVoidMaterial.body()), segments, cx, cy);
            }

            backing(v, s, buffers.getBuffer(RiftVoidMaterial.dark("rift_edge")), segments, farFade);
            if (s.lips > 0.01) {
                lips(v, s, buffers.getBuffer(RiftVoidMaterial.flap("rift_flap")), segments, dist > 48);
            }
        }

        // Ash is drawn even when there is no body.
        if (s.ash >= 0) {
            ash(v, s, buffers.getBuffer(RiftVoidMaterial.flap("rift_ash")), farFade, false);
        }

        VertexConsumer glow = buffers.getBuffer(RiftVoidMaterial.glow("rift_edge"));

        if (body) rimLight(v, s, glow, segments, farFade);
        // Filaments only exist during the first 16 units of the tear, and only within 64 blocks.
        if (body && s.tear >= 0 && s.tear < 16 && dist < 64) filaments(v, s, glow, segments, farFade);
        if (body && s.crack >= 0) cracks(v, s, glow, segments, farFade);
        if (s.heal >= 0) sparks(v, s, glow, cx, farFade);

        // Motes, the zip front and ash glints share one buffer.
        boolean hotspots = body && (s.motes > 0.01 && dist < 64 || s.zip >= 0) || s.ash >= 0;
        if (hotspots) {
            VertexConsumer mote = buffers.getBuffer(RiftVoidMaterial.glow("rift_mote"));
            if (body && s.motes > 0.01 && dist < 64) {
                motes(v, s, mote, cx, cy, farFade);
            }
            if (body && s.zip >= 0) {
                zipFront(mote, segments, v.master() ? GOLD
                        : mix(v.color(), WHITE, 0.78), s.presence * farFade);
            }
            if (s.ash >= 0) {
                ash(v, s, mote, farFade, true);
            }
        }

        // The pinch flash lasts 6 units from the moment the pinch starts.
        if (s.flash > 0.01 || (s.pinch >= 0 && s.pinch < 6.0)) {
            flashes(v, s, buffers.getBuffer(RiftVoidMaterial.glow("light_orb")), cx, cy, farFade);
        }
    }

    /**
     * At most once every 20 ticks, casts six rays into the room behind the
     * gate and stores how far the throat may reach before a block stops it,
     * as a fraction of its full depth.
     */
    private static void measureRoom(RiftMesh.View v, RiftMesh.Memory memory) {
        // Throttled to one survey every 20 ticks per gate. The stored room value is reused in
        // between.
        if (v.now() - memory.roomAt < 20) return;
        memory.roomAt = v.now();

        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;

        Vec3 facing = RiftGeometry.facing(v.yaw());
        double sign = v.exit() ? -1.0 : 1.0;
        // Rays reach 0.45 past the full throat depth.
        double into = RiftTravelBalance.throatDepth(v.height()) + 0.45;
        double nearest = into;

        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        for (int lane = 0; lane < 6; lane++) {
            // Lanes 0 to 5 give side offsets of -0.35, 0 and 0.35 along a, at height 0.2 for lanes
            // 0 to 2 and 0.6 for lanes 3 to 5.
            double side = ((lane % 3) - 1) * 0.35;
            double height = lane < 3 ? 0.2 : 0.6;
            // The limit is the nearest hit so far. Later lanes stop early, and nearest can only
            // shrink.
            for (double d = 0.3; d < nearest; d += 0.2) {
                // side runs along a (facing.z, -facing.x) and d runs along b, matching the frame
                // set up in draw.
                double x = v.x() + facing.z * sign * side + facing.x * sign * d;
                double y = v.y() + height;
                double z = v.z() - facing.x * sign * side + facing.z * sign * d;

                cell.set(Mth.floor(x), Mth.floor(y), Mth.floor(z));
                BlockState state = world.getBlockState(cell);
                if (state.isAir()) continue;
                VoxelShape shape = state.getCollisionShape(world, cell);
                if (shape.isEmpty()) continue;
                // The shape's bounds have to actually hold the ray point.
                if (shape.bounds().move(cell).inflate(0.02)
                        .contains(x, y, z)) {
                    nearest = d;
                    break;
                }
            }
        }

        // Worked example: with into = 2.0 and a hit at d = 0.9, the result is 0.8 / 2.0 = 0.4. A
        // hit at 0.5 gives 0.2, which is raised to the 0.3 floor. With no hit the result stays
        // just under 1.
        memory.room = Math.clamp((nearest - 0.1) / into, 0.3, 1.0);
    }

    // ==== The void pass =====================================================

    /**
     * The interior in one pass: the three membrane rings from the rim
     * inward, then the nine throat rings.
     */
    private static void voidPass(RiftMesh.View v, RiftMesh.Shape s, VertexConsumer builder,
                                 int segments, double centreX, double centreY) {
        int ink = mix(v.color(), WHITE, 0.15);
        boolean uniforms = RiftVoidMaterial.ready();

        for (int ring = 0; ring < 3; ring++) {
            // Ring 0 starts on the rim itself, which lies flat in the gate plane, so its z is
            // taken as 0 rather than read from a buffer.
            double[] px0 = ring == 0 ? RX : MX[ring - 1];
            double[] py0 = ring == 0 ? RY : MY[ring - 1];
            double[] pz0 = ring == 0 ? null : MZ[ring - 1];
            double[] px1 = MX[ring];
            double[] py1 = MY[ring];
            double[] pz1 = MZ[ring];
            // Edge glow, strongest at the rim; shared per pair, so neighbours agree.
            double lip0 = Math.pow(1.0 - ring / 3.0, 4);
            double lip1 = Math.pow(1.0 - (ring + 1) / 3.0, 4);

            for (int s0 = 0; s0 < segments; s0++) {
                // The last segment wraps to index 0 to close the loop.
                int s1 = (s0 + 1) % segments;
                double z00 = pz0 == null ? 0 : pz0[s0];
                double z01 = pz0 == null ? 0 : pz0[s1];
                // The fixed normal (0, 0, -1) is used for every membrane vertex.
                quadVoid(builder,
                        px0[s0], py0[s0], z00, px0[s1], py0[s1], z01,
                        px1[s1], py1[s1], pz1[s1], px1[s0], py1[s0], pz1[s0],
                        ink, uniforms, lip0, lip0, lip1, lip1,
                        0, 0, -1, centreX, centreY);
            }
        }

        for (int ring = 0; ring < RINGS; ring++) {
            double[] ox0 = ring == 0 ? RX : TX[ring - 1];
            double[] oy0 = ring == 0 ? RY : TY[ring - 1];
            double[] oz0 = ring == 0 ? null : TZ[ring - 1];

            // Ring 0 is the rim, centred on the gate's centre; later rings
            // carry their own centre.
            double c0x = ring == 0 ? centreX : TC[ring - 1][0];
            double c0y = ring == 0 ? centreY : TC[ring - 1][1];
            // Cubed, reaching 0 from ring 3 inward. The max keeps the base from going negative for
            // rings past 3.
            double lip0 = Math.pow(Math.max(0, 1.0 - ring / 3.0), 3);
            double lip1 = Math.pow(Math.max(0, 1.0 - (ring + 1) / 3.0), 3);

            for (int s0 = 0; s0 < segments; s0++) {
                int s1 = (s0 + 1) % segments;
                double z00 = oz0 == null ? 0 : oz0[s0];
                double z01 = oz0 == null ? 0 : oz0[s1];
                // TX[ring] is the next ring inward. It was filled for ring + 1 in draw's 1-based
                // loop.
                quadThroat(builder,
                        ox0[s0], oy0[s0], z00, ox0[s1], oy0[s1], z01,
                        TX[ring][s1], TY[ring][s1], TZ[ring][s1],
                        TX[ring][s0], TY[ring][s0], TZ[ring][s0],
                        ink, uniforms, lip0, lip1, c0x, c0y, TC[ring][0], TC[ring][1]);
            }
        }
    }

    /** One membrane quad, all corners sharing the given face normal. */
    private static void quadVoid(VertexConsumer builder,
                                 double ax, double ay, double az,
                                 double bx1, double by1, double bz1,
                                 double cx, double cy, double cz,
                                 double dx, double dy, double dz,
                                 int ink, boolean uniforms,
                                 double fadeA, double fadeB, double fadeC, double fadeD,
                                 double faceX, double faceY, double faceZ, double cx2, double cy2) {
        voidVertex(builder, ax, ay, az, ink, uniforms, fadeA, faceX, faceY, faceZ);
        voidVertex(builder, bx1, by1, bz1, ink, uniforms, fadeB, faceX, faceY, faceZ);
        voidVertex(builder, cx, cy, cz, ink, uniforms, fadeC, faceX, faceY, faceZ);
        voidVertex(builder, dx, dy, dz, ink, uniforms, fadeD, faceX, faceY, faceZ);
        quadsThisFrame++;
    }

    /**
     * One throat quad. Each edge is lit by the outward direction from its
     * own ring's centre.
     */
    private static void quadThroat(VertexConsumer builder,
                                   double ax, double ay, double az,
                                   double bx1, double by1, double bz1,
                                   double cx, double cy, double cz,
                                   double dx, double dy, double dz,
                                   int ink, boolean uniforms,
                                   double fadeA, double fadeB,
                                   double heartAx, double heartAy,
                                   double heartBx, double heartBy) {
        throatVertex(builder, ax, ay, az, ink, uniforms, fadeA, heartAx, heartAy);
        // The first two corners lie on the outer ring, so they share fadeA and the outer centre.
        // The last two share fadeB and the inner centre.
        throatVertex(builder, bx1, by1, bz1, ink, uniforms, fadeA, heartAx, heartAy);
        throatVertex(builder, cx, cy, cz, ink, uniforms, fadeB, heartBx, heartBy);
        throatVertex(builder, dx, dy, dz, ink, uniforms, fadeB, heartBx, heartBy);
        quadsThisFrame++;
    }

    /** A throat vertex lit by how much its outward direction faces the camera. */
    private static void throatVertex(VertexConsumer builder,
                                     double x, double y, double z,
                                     int ink, boolean uniforms, double faded,
                                     double heartX, double heartY) {
        double nx = x - heartX;
        double ny = y - heartY;
        double length = Math.sqrt(nx * nx + ny * ny);

        // On the centreline there is no outward anywhere: fall back to facing
        // the camera rather than inventing a direction.
        double facing = length < 1.0e-6 ? 1.0 : Math.abs(towardEye(x, y, z, nx / length, ny / length, 0));

        // Worked example: head-on, lit = 0.03 + 0.30 * faded. Edge-on, it gains another 0.50, so
        // silhouettes glow brighter than faces.
        double lit = 0.03 + 0.50 * Math.pow(1.0 - facing, 2.2) + 0.30 * faded;
        emitVoid(builder, x, y, z, ink, uniforms, lit);
    }

    /** A membrane vertex: brighter where the surface turns away from the camera and near the rim. */
    private static void voidVertex(VertexConsumer builder,
                                   double x, double y, double z,
                                   int ink, boolean uniforms, double faded,
                                   double normalX, double normalY, double normalZ) {
        double toward = Math.abs(towardEye(x, y, z, normalX, normalY, normalZ));
        // Worked example: facing the camera with faded = 0 gives 0.04. Edge-on at the rim gives
        // 0.04 + 0.45 + 0.40 = 0.89.
        double lit = 0.04 + 0.45 * Math.pow(1.0 - toward, 2.0) + 0.40 * faded;
        emitVoid(builder, x, y, z, ink, uniforms, lit);
    }

    private static void emitVoid(VertexConsumer builder, double x, double y, double z,
                                 int ink, boolean uniforms, double lit) {
        // lit can exceed 1 near the rim, so it is clamped before colouring.
        double toward = Math.clamp(lit, 0.0, 1.0);
        // With the void shader ready the tint is scaled; otherwise it is
        // mixed over a dark base.
        int rgb = uniforms
                ? scale(ink, 0.55 * toward)
                : mix(0x3A2D52, ink, 0.15 + 0.60 * toward);
        // The UV is fixed at the texture centre, and the normal points straight up.
        vertex(builder, x, y, z, 0.5f, 0.5f, rgb, 1f, FULL_BRIGHT, 0f, 1f, 0f);
    }

    /**
     * Per-segment side directions for the rim strips, perpendicular to the
     * rim and to the view, plus the near-camera fade.
     */
    private static void ribbonSides(int segments) {
        for (int s = 0; s < segments; s++) {
            // A central difference around the loop; both neighbours wrap.
            int lower = (s + segments - 1) % segments;
            int upper = (s + 1) % segments;
            // Travel along the rim.
            double tx = RX[upper] - RX[lower];
            double ty = RY[upper] - RY[lower];
            // From the eye to the rim point.
            double vx = RX[s] - ex;
            double vy = RY[s] - ey;
            // Rim points lie at z = 0, so the view vector's z is just -ez and the tangent has no
            // z. That reduces the cross product to these three terms.
            double vz = -ez;
            // tangent x view
            double sx = ty * vz;
            double sy = -tx * vz;
            double sz = tx * vy - ty * vx;
            double len = Math.sqrt(sx * sx + sy * sy + sz * sz);
            // If the tangent is parallel to the view, the strip falls back to the a axis instead
            // of dividing by zero.
            if (len < 1.0E-9) {
                sx = 1;
                sy = 0;
                sz = 0;
                len = 1;
            }
            SX[s] = sx / len;
            SY[s] = sy / len;
            SZ[s] = sz / len;
            // Worked example: at 1.5 blocks or more the fade is 1. It falls linearly and bottoms
            // out at 0.35 from about 0.53 blocks in.
            NEAR[s] = Math.clamp(Math.sqrt(vx * vx + vy * vy + vz * vz) / 1.5, 0.35, 1.0);
        }
    }

    // ==== Rim ===============================================================

    /** A dark band under the rim light. */
    private static void backing(RiftMesh.View v, RiftMesh.Shape s, VertexConsumer builder,
                                int segments, double farFade) {
        // Worked example: a non-master gate with glow 3 reaches the 1.6 cap, giving 0.063 * 1.6 ≈
        // 0.10 half-width.
        double thickness = 0.063 * (v.master() ? 1.35 : 1.0) * Math.min(1.6, 0.7 + 0.3 * s.glow);
        float shade = (float) (0.5 * s.presence * farFade * Math.min(1.0, s.glow));
        // With a null view the layer is unused, and the colour is black.
        ribbon(builder, segments, thickness, 0, shade, null, -1);
    }

    /** The rim light in three widths: halo, bloom and core. */
    private static void rimLight(RiftMesh.View v, RiftMesh.Shape s, VertexConsumer builder,
                                 int segments, double farFade) {
        double light = s.glow * s.presence * farFade;
        int colour = v.master() ? GOLD : mix(v.color(), WHITE, 0.78);
        double glowWidth = 0.13 * (v.master() ? 1.3 : 1)
                * (1 + 0.4 * s.flash);
        ribbon(builder, segments, glowWidth, v.color(), (float) (0.20 * light), v, 0);
        ribbon(builder, segments, 0.035 * (v.master() ? 1.3 : 1) * (1 + 0.6 * s.flash),
                v.color(), (float) (0.85 * light), v, 1);
        ribbon(builder, segments, 0.012 * (v.master() ? 1.3 : 1) * (1 + 1.2 * s.flash),
                colour, (float) Math.min(1, light * (1 + 1.5 * s.flash)), v, 2);
    }

    /**
     * A strip following the whole rim. With a view, its texture scrolls and
     * its brightness flows along the rim; a null view draws a fixed band,
     * used for the backing.
     */
    private static void ribbon(VertexConsumer builder, int segments, double halfWidth, int rgb,
                               float alpha, RiftMesh.View v, int layer) {
        // Below this threshold the byte alpha would round to 0.
        if (alpha <= 0.004f) return;

        // Scroll speed and direction differ per layer so the strokes don't move in step.
        boolean live = v != null;
        double repeats = 0, scroll = 0;
        if (live) {
            int salt = v.seed() + 70 + layer * 3;
            // Stroke repeats along the rim scale with height, with a minimum of 3. For example,
            // height 2.5 gives 4. Because the count is a whole number, v matches where the loop
            // closes at segment 0.
            repeats = Math.max(3L, Math.round(v.height() * 1.6));
            double speed = (0.012 + 0.007 * layer + 0.010 * RiftMesh.hash(salt, 1))
                    * (RiftMesh.hash(salt, 2) < 0.5 ? -1 : 1);
            // Only the fractional part is kept, which stays within [0, 1) as the time grows.
            scroll = frac(v.now() * speed);
        }

        for (int s0 = 0; s0 < segments; s0++) {
            int s1 = (s0 + 1) % segments;
            // The zip and the near-fade ride in the alpha.
            float a0 = (float) (alpha * NEAR[s0] * ZIP[s0]
                    * (live ? flow(v, s0, segments) : 1));
            float a1 = (float) (alpha * NEAR[s1] * ZIP[s1]
                    * (live ? flow(v, s1, segments) : 1));
            // A quad is skipped only when both of its ends are invisible.
            if (a0 <= 0.004f && a1 <= 0.004f) continue;
            float v0 = live ? (float) ((double) s0 / segments * repeats - scroll) : 0.5f;
            float v1 = live ? (float) ((double) (s0 + 1) / segments * repeats - scroll) : 0.5f;
            vertex(builder, RX[s0] - SX[s0] * halfWidth, RY[s0] - SY[s0] * halfWidth, -SZ[s0] * halfWidth, 0, v0, rgb, a0, FULL_BRIGHT, 0f, 1f, 0f);
            vertex(builder, RX[s0] + SX[s0] * halfWidth, RY[s0] + SY[s0] * halfWidth, SZ[s0] * halfWidth, 1, v0, rgb, a0, FULL_BRIGHT, 0f, 1f, 0f);
            vertex(builder, RX[s1] + SX[s1] * halfWidth, RY[s1] + SY[s1] * halfWidth, SZ[s1] * halfWidth, 1, v1, rgb, a1, FULL_BRIGHT, 0f, 1f, 0f);
            vertex(builder, RX[s1] - SX[s1] * halfWidth, RY[s1] - SY[s1] * halfWidth, -SZ[s1] * halfWidth, 0, v1, rgb, a1, FULL_BRIGHT, 0f, 1f, 0f);
            quadsThisFrame++;
        }
    }

    /** Brightness along the rim, around 0.62-1: two looping noises drifting in opposite directions. */
    private static double flow(RiftMesh.View v, int s, int segments) {
        double pos = (double) s / segments;
        double t = v.now();
        int salt = v.seed();
        return 0.62
                + 0.24 * RiftMesh.loop(salt + 60, pos + t * (0.004 + 0.003 * RiftMesh.hash(salt, 61)), 9)
                + 0.14 * RiftMesh.loop(salt + 62, pos - t * (0.007 + 0.004 * RiftMesh.hash(salt, 63)), 17);
    }

    /** Glowing dots where the rim is part-way zipped, brightest at half. */
    private static void zipFront(VertexConsumer builder, int segments, int rgb, double alpha) {
        for (int s = 0; s < segments; s++) {
            double t = ZIP[s];
            // A parabola on the zip factor: 1 at t = 0.5, and 0.36 at t = 0.1 or 0.9. Points below
            // 0.05, that is nearly unzipped or fully zipped, are skipped.
            double neck = 4 * t * (1 - t);
            if (neck < 0.05) continue;
            billboard(builder, RX[s], RY[s], 0, 0.05 + 0.05 * neck,
                    0, rgb, (float) (alpha * neck * NEAR[s]), 0, 1);
        }
    }

    // ==== Lips and damage ===================================================

    /**
     * Curled petal flaps along the rim, up to three rows per segment.
     * Exit-side flaps curl the opposite way. Distant gates draw one row.
     */
    private static void lips(RiftMesh.View v, RiftMesh.Shape s, VertexConsumer builder,
                                int segments, boolean far) {
        int salt = v.seed();
        double t = v.now();
        double curl = v.exit() ? -1 : 1;
        // Flap length and width grow with the square root of width relative to 1.1.
        double oval = Math.sqrt(v.width() / 1.1);
        int root = mix(FLAP_ROOT, v.color(), 0.30);
        int tip = mix(FLAP_TIP, v.color(), 0.12);

        int rows = far ? 1 : 3;
        for (int s0 = 0; s0 < segments; s0++) {
            int s1 = (s0 + 1) % segments;
            // every row shares the edge's frame.
            double stepX = RX[s1] - RX[s0];
            double stepY = RY[s1] - RY[s0];
            double elen = Math.sqrt(stepX * stepX + stepY * stepY);
            if (elen < 1.0E-5) continue;
            double edgeX = stepX / elen;
            double edgeY = stepY / elen;
            // The edge direction turned a quarter turn, pointing outward from the rim.
            double outX = edgeY;
            double outY = -edgeX;
            double shape = Math.sqrt(Math.max(0, (PROFILE[s0] + PROFILE[s1]) / 2));
            double squeeze = Math.min(ZIP[s0], ZIP[s1]);

            // Keyed on a 64-slot grid so the flaps stay put when the segment count changes.
            int lip = (int) Math.round((double) (s0 * 64) / segments);
            for (int row = 0; row < rows; row++) {
                // Unique per slot and row, so each row draws its own hashes.
                int ordinal = lip * 3 + row;
                // Some flaps are missing.
                if (RiftMesh.hash(salt + 107, ordinal) < 0.12) continue;
                // The inner rows are shorter.
                double drop = row == 0 ? 0.55 : row == 1 ? 0.80 : 1.0;
                double length = (0.12 + 0.23 * RiftMesh.hash(salt + 100, ordinal))
                        * drop * s.lips * shape * squeeze * oval;
                if (length < 0.015) continue;
                double along = 0.5 + (RiftMesh.hash(salt + 101, ordinal) - 0.5) * 0.6;
                // Rows are offset outward by -0.010, 0.004 and 0.018.
                double ox = RX[s0] + stepX * along + outX * (row * 0.014 - 0.010);
                double oy = RY[s0] + stepY * along + outY * (row * 0.014 - 0.010);
                // Rows sit at z offsets of -0.008, 0 and 0.008, mirrored on exit gates.
                double oz = (row - 1) * 0.008 * curl;

                double base = Math.toRadians(20 + 35 * RiftMesh.hash(salt + 102, ordinal));
                double sway = Math.toRadians(6) * Math.sin(t * (0.07 + 0.12 * RiftMesh.hash(salt + 103, ordinal)) + RiftMesh.phase(salt + 104, ordinal));
                // The shimmer amplitude rises with tremble. At tremble 0.020 it reaches 12
                // degrees.
                double shimmer = Math.toRadians(2 + 10 * s.tremble / 0.020) * Math.sin(t * (0.4 + 0.5 * RiftMesh.hash(salt + 108, ordinal)) + RiftMesh.phase(salt + 109, ordinal));
                double curlAngle = (base + sway + shimmer) * curl;
                double width = elen * (0.55 + 0.50 * RiftMesh.hash(salt + 105, ordinal))
                        * (1 - 0.15 * row) * (0.8 + 0.2 * oval);
                // Skew each flap off the edge direction a little.
                double skew = (RiftMesh.hash(salt + 106, ordinal) - 0.5) * 0.5;
                double cos = Math.cos(skew);
                double sin = Math.sin(skew);
                double acrossX = edgeX * cos - outX * sin;
                double acrossY = edgeY * cos - outY * sin;
                // Fade flaps close to the camera.
                double dx = ox - ex, dy = oy - ey, dz = oz - ez;
                // A flap 1.35 blocks from the camera is fully opaque. Closer flaps fade linearly
                // to a floor of 0.15.
                double nearness = Math.clamp((Math.sqrt(dx * dx + dy * dy + dz * dz) - 0.25) / 1.1, 0.15, 1.0);
                flap(builder, ox, oy, oz, outX, outY, acrossX, acrossY, length, curlAngle, width, root, tip,
                        (float) (0.90 * s.presence * nearness));
            }
        }
    }

    /** Three strips over a circular arc, tapering and fading toward the tip. */
    private static void flap(VertexConsumer builder,
                             double ox, double oy, double oz,
                             double outX, double outY, double acrossX, double acrossY,
                             double length, double angle, double width,
                             int root, int tip, float alpha) {
        double px = 0, py = 0, pz = 0;
        for (int i = 0; i <= 3; i++) {
            double u = i / 3.0;
            double forward;
            double falling;
            // Near zero curl the arc formula would divide by almost nothing, so the flap is drawn
            // straight.
            if (Math.abs(angle) < 1.0E-4) {
                forward = length * u;
                falling = 0;
            } else {
                // Points on a circular arc of total length `length` bending through `angle`:
                // forward in the gate plane, falling along z.
                forward = length / angle * Math.sin(angle * u);
                falling = length / angle * (1 - Math.cos(angle * u));
            }
            double x = ox + outX * forward;
            double y = oy + outY * forward;
            double z = oz + falling;
            // Width tapers to 38% at the tip.
            double w = width * (1 - 0.62 * u);

            if (i > 0) {
                // Normal = across x step, turned into the pose frame.
                double tx = x - px, ty = y - py, tz = z - pz;
                double ux = acrossY * tz, uy = -acrossX * tz, uz = acrossX * ty - acrossY * tx;
                double ulen = Math.sqrt(ux * ux + uy * uy + uz * uz);
                if (ulen < 1.0E-9) {
                    ux = 0;
                    uy = 0;
                    uz = 1;
                    ulen = 1;
                }
                // vertex() rotates positions only, so the normal is turned from the gate frame
                // into pose axes here.
                float normalX = (float) ((ux * ax + uz * bx) / ulen);
                float normalY = (float) (uy / ulen);
                float normalZ = (float) ((ux * az + uz * bz) / ulen);

                double prevU = (i - 1) / 3.0;
                double prevW = width * (1 - 0.62 * prevU);
                int prevColor = mix(root, tip, prevU);
                int nowColor = mix(root, tip, u);
                // Alpha reaches exactly 0 at the tip (u = 1).
                float prevAlpha = (float) (alpha * Math.pow(1 - prevU, 1.2));
                float nowAlpha = (float) (alpha * Math.pow(1 - u, 1.2));

                vertex(builder, px - acrossX * prevW, py - acrossY * prevW, pz, 0, (float) prevU, prevColor, prevAlpha, light, normalX, normalY, normalZ);
                vertex(builder, px + acrossX * prevW, py + acrossY * prevW, pz, 1, (float) prevU, prevColor, prevAlpha, light, normalX, normalY, normalZ);
                vertex(builder, x + acrossX * w, y + acrossY * w, z, 1, (float) u, nowColor, nowAlpha, light, normalX, normalY, normalZ);
                vertex(builder, x - acrossX * w, y - acrossY * w, z, 0, (float) u, nowColor, nowAlpha, light, normalX, normalY, normalZ);
                quadsThisFrame++;
            }
            px = x;
            py = y;
            pz = z;
        }
    }

    /**
     * Fibres strung across the opening while it tears: each hangs between
     * two mirrored rim points, stretches, then snaps and recoils toward
     * both ends.
     */
    private static void filaments(RiftMesh.View v, RiftMesh.Shape s, VertexConsumer builder,
                                  int segments, double farFade) {
        int salt = v.seed();
        int count = v.master() ? 9 + (int) (RiftMesh.hash(salt, 200) * 4)
                : 5 + (int) (RiftMesh.hash(salt, 200) * 3);
        double age = s.tear;
        double t = v.now();
        double sign = v.exit() ? -1.0 : 1.0;
        int rgb = mix(v.color(), WHITE, 0.55);
        for (int i = 0; i < count; i++) {
            double q = 0.14 + 0.72 * RiftMesh.hash(salt + 201, i);
            double snap = 1.0 + 7.0 * RiftMesh.hash(salt + 202, i);
            double breakAt = 0.35 + 0.3 * RiftMesh.hash(salt + 203, i);
            double sag = (0.05 + 0.1 * RiftMesh.hash(salt + 204, i)) * sign;
            double drop = 0.03 + 0.05 * RiftMesh.hash(salt + 205, i);
            double width = 0.006 + 0.005 * RiftMesh.hash(salt + 206, i);
            // right is kept within [1, segments/2 - 1], and left mirrors it. Worked example: with
            // 32 segments and q = 0.5, right is 8 and left is 24.
            int right = Math.clamp((int) Math.round(q * segments / 2.0), 1, segments / 2 - 1);
            int left = (segments - right) % segments;
            double lx = RX[left];
            double ly = RY[left];
            double rx = RX[right];
            double ry = RY[right];
            double shiver = 0.012 * Math.sin(t * (2.1 + RiftMesh.hash(salt + 207, i)) + RiftMesh.phase(salt + 208, i));
            // Before snapping, the sag shrinks as the fibre stretches, down to 40% of its starting
            // value.
            if (age < snap) {
                double stretch = Math.clamp(age / snap, 0.0, 1.0);
                catenary(builder, lx, ly, 0, rx, ry, 0, sag * (1 - 0.6 * stretch), drop, shiver, width, rgb,
                        (float) (0.85 * farFade), 0f, 1f);
            } else {
                double f = (age - snap) / 6.0;
                // A broken fibre is gone 6 units after it snaps.
                if (f >= 1.0) continue;
                // Recoil completes in the first two thirds of the fade window.
                double recoil = RiftGeometry.backOut(Math.clamp(f * 1.5, 0.0, 1.0));
                double fade = (1 - f) * (1 - f);
                double breakX = lx + (rx - lx) * breakAt;
                double breakY = ly + (ry - ly) * breakAt;
                double leftEndX = breakX + (lx - breakX) * 0.85 * recoil;
                double leftEndY = breakY + (ly - breakY) * 0.85 * recoil - 0.05 * recoil;
                double rightEndX = breakX + (rx - breakX) * 0.85 * recoil;
                double rightEndY = breakY + (ry - breakY) * 0.85 * recoil - 0.05 * recoil;
                double whip = 0.18 * Math.sin(Math.PI * Math.min(1.0, f * 1.4)) * sign;
                catenary(builder, lx, ly, 0, leftEndX, leftEndY, whip, sag * (1 - recoil), drop * 0.5, shiver, width,
                        rgb, (float) (0.85 * fade * farFade), 0f, 1f);
                catenary(builder, rx, ry, 0, rightEndX, rightEndY, whip, sag * (1 - recoil), drop * 0.5, shiver,
                        width, rgb, (float) (0.85 * fade * farFade), 0f, 1f);
            }
        }
    }

    /** An eight-point hanging line: drops along y and sags along z in the middle. */
    private static void catenary(VertexConsumer builder, double x0, double y0, double z0,
                                 double x1, double y1, double z1, double sag, double drop, double shiver,
                                 double width, int rgb, float alpha, float fadeFrom, float fadeTo) {
        if (alpha <= 0.004f) return;
        int points = 8;
        for (int i = 0; i < points; i++) {
            double u = (double) i / (points - 1);
            // Zero at both ends and 1 at the middle.
            double bow = 4 * u * (1 - u);
            LINE_X[i] = x0 + (x1 - x0) * u;
            LINE_Y[i] = y0 + (y1 - y0) * u - drop * bow;
            LINE_Z[i] = z0 + (z1 - z0) * u + (sag + shiver) * bow;
        }
        line(builder, points, width, rgb, alpha, fadeFrom, fadeTo);
    }

    /**
     * Cracks growing inward from the rim, each with one branch, dimming
     * after they have grown.
     */
    private static void cracks(RiftMesh.View v, RiftMesh.Shape s, VertexConsumer builder,
                                    int segments, double farFade) {
        int salt = v.seed();
        int fractures = 3 + (int) (RiftMesh.hash(salt, 300) * 3);
        // Cracks grow over 10 units. Between 10 and 20 they dim to 40%.
        double growth = RiftGeometry.ease(s.crack / 10.0);
        double fade = 1.0 - 0.6 * smooth((s.crack - 10) / 10.0);
        float seamAlpha = (float) (fade * s.presence * farFade);
        if (growth <= 0 || seamAlpha <= 0.004f) return;
        for (int f = 0; f < fractures; f++) {
            // Cracks sit in [0.10, 0.40] or [0.60, 0.90] of the way round the rim.
            double pos = 0.10 + 0.30 * RiftMesh.hash(salt + 301, f)
                    + (RiftMesh.hash(salt + 302, f) < 0.5 ? 0 : 0.5);
            int s0 = Math.clamp((int) Math.round(pos * segments), 0, segments - 1);

            // The crack runs across the rim, in the gate plane.
            int s1 = (s0 + segments - 1) % segments;
            int s2 = (s0 + 1) % segments;
            double rx = RX[s2] - RX[s1];
            double ry = RY[s2] - RY[s1];
            double rl = Math.sqrt(rx * rx + ry * ry);
            if (rl < 1.0E-6) continue;
            rx /= rl;
            ry /= rl;
            double px = ry;
            double py = -rx;

            double length = 0.5 * growth * (0.8 + 0.4 * RiftMesh.hash(salt + 303, f));
            int points = 6;
            for (int i = 0; i < points; i++) {
                // The jag grows toward the tip.
                double u = i / (double) (points - 1);
                double jag = (RiftMesh.hash(salt + 310 + f, i) - 0.5) * 0.12 * u;
                LINE_X[i] = RX[s0] + px * length * u + rx * jag;
                LINE_Y[i] = RY[s0] + py * length * u + ry * jag;
                LINE_Z[i] = 0;
            }

            // A wide dim bed first, then the bright line on top.
            line(builder, points, 0.030, v.color(), seamAlpha * 0.35f, 1.0f, 0.20f);
            line(builder, points, 0.011, GOLD, seamAlpha, 1.0f, 0.15f);

            // One branch splits off at the third point.
            double side = RiftMesh.hash(salt + 304, f) < 0.5 ? -1 : 1;
            double branchAngle = side * (0.35 + 0.3 * RiftMesh.hash(salt + 305, f));
            double startX = LINE_X[2];
            double startY = LINE_Y[2];
            double dx = px * Math.cos(branchAngle) - py * Math.sin(branchAngle);
            double dy = px * Math.sin(branchAngle) + py * Math.cos(branchAngle);
            double branchLength = length * 0.45;
            int branchPoints = 4;
            for (int i = 0; i < branchPoints; i++) {
                double u = i / (double) (branchPoints - 1);
                double jag = (RiftMesh.hash(salt + 330 + f, i) - 0.5) * 0.08 * u;
                LINE_X[i] = startX + dx * branchLength * u - dy * jag;
                LINE_Y[i] = startY + dy * branchLength * u + dx * jag;
                LINE_Z[i] = 0;
            }
            line(builder, branchPoints, 0.008, GOLD, seamAlpha * 0.8f, 1.0f, 0.10f);
        }
    }

    /**
     * Sparks thrown from the gate's middle while it heals, each a short
     * streak flying out and falling under gravity.
     */
    private static void sparks(RiftMesh.View v, RiftMesh.Shape s, VertexConsumer builder,
                               double cx, double farFade) {
        int salt = v.seed();
        int count = 3 + (int) (RiftMesh.hash(salt, 400) * 3);
        double originY = (s.q0 + s.q1) / 2.0 * v.height();
        int rgb = mix(v.color(), WHITE, 0.6);
        for (int i = 0; i < count; i++) {
            // Each spark starts 2 to 5 units into healing and lives 7 to 10 units.
            double start = 2.0 + 3.0 * RiftMesh.hash(salt + 401, i);
            double life = 7.0 + 3.0 * RiftMesh.hash(salt + 402, i);
            double t = s.heal - start;
            if (t < 0 || t > life) continue;
            double f = t / life;
            double angle = RiftMesh.phase(salt + 403, i);
            double speed = 0.035 + 0.03 * RiftMesh.hash(salt + 404, i);
            double dz = (RiftMesh.hash(salt + 405, i) - 0.5) * 0.4;
            double dx = Math.cos(angle);
            double dy = Math.sin(angle) + 0.25;
            double travel = speed * t * (1 - 0.3 * f);
            double headX = cx + dx * travel;
            // The 0.004 * t * t term pulls the head down over time.
            double headY = originY + dy * travel - 0.004 * t * t;
            double headZ = dz * travel;
            LINE_X[0] = headX - dx * speed * 2.5;
            // The tail is lifted by 0.008 * t, so the streak tilts as the spark falls.
            LINE_Y[0] = headY - dy * speed * 2.5 + 0.008 * t;
            LINE_Z[0] = headZ - dz * speed * 2.5;
            LINE_X[1] = headX;
            LINE_Y[1] = headY;
            LINE_Z[1] = headZ;
            // Alpha ramps in over the first 15% of life, then falls off quadratically.
            float alpha = (float) ((1 - f) * (1 - f) * Math.min(1.0, f / 0.15) * farFade);
            line(builder, 2, 0.012, rgb, alpha, 0.2f, 1.0f);
        }
    }

    /**
     * Ash flakes drifting down from beside the gate. Drawn twice: once as
     * the flakes themselves ({@code glint} false, four sprite frames), once
     * as a brief coloured glint while they are fresh.
     */
    private static void ash(RiftMesh.View v, RiftMesh.Shape s, VertexConsumer builder,
                            double farFade, boolean glint) {
        int salt = v.seed();
        int count = 8 + (int) (RiftMesh.hash(salt, 500) * 7);
        double w = v.width();
        double h = v.height();
        double sign = v.exit() ? -1.0 : 1.0;
        int body = mix(ASH, v.color(), 0.2);
        for (int i = 0; i < count; i++) {
            double start = 12.0 * RiftMesh.hash(salt + 501, i);
            double life = 30.0 + 20.0 * RiftMesh.hash(salt + 502, i);
            double t = s.ash - start;
            if (t < 0 || t > life) continue;
            // Flakes that start later begin higher, at q up to 0.95 of the height, with ±0.06 of
            // jitter.
            double q = Math.clamp((start - 1.5) / 8.8, 0.05, 0.95) + (RiftMesh.hash(salt + 503, i) - 0.5) * 0.12;
            double side = RiftMesh.hash(salt + 504, i) < 0.5 ? -1.0 : 1.0;
            double lens = RiftMesh.lens(q);
            double x = side * (w / 2.0 * lens * 0.5 + 0.04) + side * 0.012 * t * Math.exp(-t / 20.0)
                    + 0.08 * Math.sin(t * (0.25 + 0.15 * RiftMesh.hash(salt + 505, i)) + RiftMesh.phase(salt + 506, i));
            // Kept 0.02 above the base.
            double y = Math.max(0.02, q * h - (0.012 + 0.01 * RiftMesh.hash(salt + 507, i)) * t);
            double z = sign * 0.004 * t
                    + 0.06 * Math.sin(t * (0.19 + 0.1 * RiftMesh.hash(salt + 508, i)) + RiftMesh.phase(salt + 509, i));
            // Fades in over 3 units and out over the last 10.
            double fade = Math.min(1.0, t / 3.0) * Math.min(1.0, (life - t) / 10.0);
            double size = 0.045 + 0.04 * RiftMesh.hash(salt + 510, i);
            double roll = t * (0.08 + 0.1 * RiftMesh.hash(salt + 511, i))
                    * (RiftMesh.hash(salt + 512, i) < 0.5 ? -1 : 1);
            if (glint) {
                if (t < 8.0) {
                    billboard(builder, x, y, z, size * 0.9, roll, v.color(),
                            (float) (0.45 * (1 - t / 8.0) * fade * farFade), 0, 1);
                }
            } else {
                // Steps through the four frames every 5 units, starting from a per-flake offset.
                // floorMod keeps the frame in range.
                int frame = Math.floorMod((int) (t * 0.2 + RiftMesh.hash(salt + 513, i) * 4), 4);
                billboard(builder, x, y, z, size, roll, body, (float) (0.9 * fade * farFade), frame, 4);
            }
        }
    }

    /** Motes spiralling into (or out of) the gate, each with a short trail. */
    private static void motes(RiftMesh.View v, RiftMesh.Shape s, VertexConsumer builder,
                             double cx, double cy, double farFade) {
        int salt = v.seed();
        int count = v.master() ? 32 + (int) (RiftMesh.hash(salt, 600) * 9)
                : 16 + (int) (RiftMesh.hash(salt, 600) * 13);
        double t = v.now();
        double halo = Math.sqrt(v.width() / 1.1) * (v.master() ? 1.25 : 1.0);

        for (int i = 0; i < count; i++) {
            double life = 26.0 + 22.0 * RiftMesh.hash(salt + 601, i);
            // Each mote is offset in its cycle so they don't all pulse together.
            double u = frac((t + RiftMesh.hash(salt + 602, i) * life) / life);

            // Fades in and out over its cycle.
            double fade = s.motes * s.presence * farFade * Math.pow(Math.sin(Math.PI * u), 0.7);
            if (fade <= 0.01) continue;

            // Tint per mote, between the gate colour and white.
            int blue = mix(v.color(), WHITE, 0.35 + 0.45 * RiftMesh.hash(salt + 603, i));
            double radius = 0.018 + 0.02 * RiftMesh.hash(salt + 604, i);

            // Head first, to fade motes close to the camera.
            moteAt(v, s, i, u, cx, cy, halo, 0);
            double ox = LINE_X[0] - ex, oy = LINE_Y[0] - ey, oz = LINE_Z[0] - ez;
            // Motes within 0.6 blocks vanish, and they are fully visible from 2 blocks out.
            double near = Math.clamp((Math.sqrt(ox * ox + oy * oy + oz * oz) - 0.6) / 1.4, 0, 1);
            float shade = (float) (fade * near);
            if (shade <= 0.01f) continue;

            // The trail: the same mote a little earlier in its cycle.
            for (int k = 1; k < 5; k++) moteAt(v, s, i, Math.max(0, u - k * 0.025), cx, cy, halo, k);
            line(builder, 5, radius, blue, shade, 1.0f, 0.05f);
            billboard(builder, LINE_X[0], LINE_Y[0], LINE_Z[0],
                    radius * 1.4, 0, blue, shade, 0, 1);
        }
    }

    /** One mote's position at cycle point {@code u}, written to line slot {@code seg}. */
    private static void moteAt(RiftMesh.View v, RiftMesh.Shape s, int i, double u,
                               double cx, double cy, double halo, int seg) {
        int salt = v.seed();
        double travel = (0.7 + 0.8 * RiftMesh.hash(salt + 605, i)) * halo;
        double angle = RiftMesh.phase(salt + 606, i);
        double spin = (1.5 + 1.5 * RiftMesh.hash(salt + 607, i))
                * (RiftMesh.hash(salt + 608, i) < 0.5 ? -1 : 1);

        double radial;
        double drop;
        if (s.outward) {
            // Outward: leaves the centre and sinks back into the gate.
            double e = RiftGeometry.ease(u);
            radial = 0.05 + travel * e;
            drop = 0.10 - (0.8 + 0.6 * RiftMesh.hash(salt + 609, i)) * u;
        } else {
            // Inward: drawn from outside to the centre, rising to the front.
            double e = RiftGeometry.ease(u);
            radial = travel * (1 - e);
            drop = -(0.25 + 0.5 * RiftMesh.hash(salt + 609, i)) * (1 - e)
                    + 0.15 * e;
        }

        double a = angle + spin * u;
        LINE_X[seg] = cx + radial * Math.cos(a) * 0.8;
        // The spiral is squashed to 0.8 across and stretched to 1.2 vertically.
        LINE_Y[seg] = cy + radial * Math.sin(a) * 1.2;
        LINE_Z[seg] = drop;
    }

    private static void flashes(RiftMesh.View v, RiftMesh.Shape s, VertexConsumer builder, double cx, double cy, double farFade) {
        int ember = mix(v.color(), WHITE, 0.6);
        if (s.flash > 0.01) {
            double burst = 0.35 * v.height() * (0.6 + 0.4 * (1 - s.flash));
            // A wide tinted glow with a small white core.
            billboard(builder, cx, cy, -0.05, burst, 0, ember, (float) (0.8 * s.flash * farFade), 0, 1);
            billboard(builder, cx, cy, -0.05, burst * 0.35, 0, WHITE, (float) (s.flash * farFade), 0, 1);
        }

        if (s.pinch >= 0 && s.pinch < 6.0) {
            // age runs 0 to 1 over the 6-unit window, and fade falls quadratically.
            double age = s.pinch / 6.0;
            double fade = (1 - age) * (1 - age);
            // at the top of the opening
            double fromY = s.q1 * v.height();
            billboard(builder, RiftMesh.centreX(v, s), fromY, 0, 0.18 + 0.30 * age,
                    0, ember, (float) (0.9 * fade * farFade), 0, 1);
            // a bright core at its heart
            billboard(builder, RiftMesh.centreX(v, s), fromY, 0, 0.07 + 0.05 * age,
                    0, WHITE, (float) (fade * farFade), 0, 1);
        }
    }

    // ==== Low-level emit ====================================================

    /**
     * A camera-facing strip through the first {@code points} entries of the
     * LINE buffers. Alpha and width run from {@code fadeFrom} to
     * {@code fadeTo} along it.
     */
    private static void line(VertexConsumer builder, int points, double halfWidth, int rgb, float alpha,
                             float fadeFrom, float fadeTo) {
        if (alpha <= 0.004f || points < 2) return;
        double psx = 0, psy = 0, psz = 0;
        for (int i = 0; i < points; i++) {
            // End points use a one-sided tangent.
            int before = Math.max(0, i - 1);
            int after = Math.min(points - 1, i + 1);
            double tx = LINE_X[after] - LINE_X[before];
            double ty = LINE_Y[after] - LINE_Y[before];
            double tz = LINE_Z[after] - LINE_Z[before];
            double vx = LINE_X[i] - ex;
            double vy = LINE_Y[i] - ey;
            double vz = LINE_Z[i] - ez;
            // tangent x view: the side direction facing the camera
            double sx = ty * vz - tz * vy;
            double sy = tz * vx - tx * vz;
            double sz = tx * vy - ty * vx;
            double l = Math.sqrt(sx * sx + sy * sy + sz * sz);
            // A degenerate side direction reuses the previous one. At the first point that is
            // zero, which collapses that end to the line.
            if (l < 1.0E-9) {
                sx = psx;
                sy = psy;
                sz = psz;
            } else {
                sx /= l;
                sy /= l;
                sz /= l;
            }
            if (i > 0) {
                double t0 = (double) (i - 1) / (points - 1);
                double t1 = (double) i / (points - 1);
                float a0 = alpha * (fadeFrom + (fadeTo - fadeFrom) * (float) t0);
                float a1 = alpha * (fadeFrom + (fadeTo - fadeFrom) * (float) t1);
                // Width follows the same ramp as alpha, but never drops below 40%.
                double w0 = halfWidth * (0.4 + 0.6 * (fadeFrom + (fadeTo - fadeFrom) * t0));
                double w1 = halfWidth * (0.4 + 0.6 * (fadeFrom + (fadeTo - fadeFrom) * t1));
                int p = i - 1;
                vertex(builder, LINE_X[p] - psx * w0, LINE_Y[p] - psy * w0, LINE_Z[p] - psz * w0, 0, 0.5f, rgb, a0, FULL_BRIGHT, 0f, 1f, 0f);
                vertex(builder, LINE_X[p] + psx * w0, LINE_Y[p] + psy * w0, LINE_Z[p] + psz * w0, 1, 0.5f, rgb, a0, FULL_BRIGHT, 0f, 1f, 0f);
                vertex(builder, LINE_X[i] + sx * w1, LINE_Y[i] + sy * w1, LINE_Z[i] + sz * w1, 1, 0.5f, rgb, a1, FULL_BRIGHT, 0f, 1f, 0f);
                vertex(builder, LINE_X[i] - sx * w1, LINE_Y[i] - sy * w1, LINE_Z[i] - sz * w1, 0, 0.5f, rgb, a1, FULL_BRIGHT, 0f, 1f, 0f);
                quadsThisFrame++;
            }
            psx = sx;
            psy = sy;
            psz = sz;
        }
    }

    /**
     * A camera-facing sprite, rolled by {@code angle} in its own plane. Uses
     * frame {@code frame} of a vertical strip of {@code frames}.
     */
    private static void billboard(VertexConsumer builder, double x, double y, double z, double radius,
                                  double angle, int rgb, float alpha, int frame, int frames) {
        if (alpha <= 0.004f || radius <= 0) return;

        double tox = x - ex, toy = y - ey, toz = z - ez;
        double tol = Math.sqrt(tox * tox + toy * toy + toz * toz);
        // A sprite at the camera position has no facing direction and is skipped.
        if (tol < 1.0E-6) return;
        tox /= tol;
        toy /= tol;
        toz /= tol;

        // right = up x view direction, kept horizontal
        double rx = toz;
        double ry = 0;
        double rz = -tox;
        double rlen = Math.sqrt(rx * rx + rz * rz);
        if (rlen < 1.0E-6) {
            rx = 1;
            rz = 0;
            rlen = 1;
        }
        rx /= rlen;
        rz /= rlen;
        double ux = ry * toz - rz * toy;
        double uy = rz * tox - rx * toz;
        double uz = rx * toy - ry * tox;

        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double rightX = (rx * cos + ux * sin) * radius, rightY = (ry * cos + uy * sin) * radius, rightZ = (rz * cos + uz * sin) * radius;
        double upX = (ux * cos - rx * sin) * radius, upY = (uy * cos - ry * sin) * radius, upZ = (uz * cos - rz * sin) * radius;

        // vA is the top of the frame and vB the bottom. The two lower corners take vB.
        float vA = (float) frame / frames, vB = (float) (frame + 1) / frames;
        vertex(builder, x - rightX - upX, y - rightY - upY, z - rightZ - upZ, 0, vB, rgb, alpha, light, 0f, 1f, 0f);
        vertex(builder, x + rightX - upX, y + rightY - upY, z + rightZ - upZ, 1, vB, rgb, alpha, light, 0f, 1f, 0f);
        vertex(builder, x + rightX + upX, y + rightY + upY, z + rightZ + upZ, 1, vA, rgb, alpha, light, 0f, 1f, 0f);
        vertex(builder, x - rightX + upX, y - rightY + upY, z - rightZ + upZ, 0, vA, rgb, alpha, light, 0f, 1f, 0f);
        quadsThisFrame++;
    }

    /** Emits one vertex given in the gate frame, rotated back into pose space. */
    private static void vertex(VertexConsumer b, double x, double y, double z,
                               float u, float tv, int rgb, float alpha, int packedLight,
                               float nx, float ny, float nz) {
        // Gate x lies along a and gate z along b. y passes through unchanged.
        double wx = x * ax + z * bx;
        double wz = x * az + z * bz;
        b.addVertex(matrix, (float) wx, (float) y, (float) wz)
                .setColor(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, Math.clamp((int) (alpha * 255f), 0, 255))
                .setUv(u, tv)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(nx, ny, nz);
    }

    /** How much the camera looks into the room, along the gate's {@code b} axis. */
    private static double lookIntoThroat() {
        Vector3f look = Minecraft.getInstance().gameRenderer.getMainCamera().getLookVector();
        return look.x() * bx + look.z() * bz;
    }

    /**
     * How much a surface faces the viewer: +1 facing it, 0 edge-on, below 0
     * facing away.
     */
    private static double towardEye(double x, double y, double z, double nx, double ny, double nz) {
        double vx = ex - x, vy = ey - y, vz = ez - z;
        double l = Math.sqrt(vx * vx + vy * vy + vz * vz);
        return l < 1.0E-9 ? 1 : (vx * nx + vy * ny + vz * nz) / l;
    }

    static double smooth(double v) {
        double x = Math.clamp(v, 0, 1);
        // Smoothstep: 0 at or below 0, 1 at or above 1, and 0.5 at 0.5.
        return x * x * (3 - 2 * x);
    }

    private static double frac(double v) {
        // Always in [0, 1), including for negatives. For example, -0.25 gives 0.75.
        return v - Math.floor(v);
    }

    /** Linear 0xRRGGBB mix. */
    static int mix(int a, int b, double k) {
        double t = Math.clamp(k, 0, 1);
        // Channels are truncated, not rounded.
        int r = (int) Mth.lerp(t, a >> 16 & 0xFF, b >> 16 & 0xFF);
        int g = (int) Mth.lerp(t, a >> 8 & 0xFF, b >> 8 & 0xFF);
        int bl = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        return r << 16 | g << 8 | bl;
    }

    /** Scales each channel of a 0xRRGGBB colour, clamped to 0-255. */
    private static int scale(int rgb, double k) {
        int r = (int) Math.clamp((rgb >> 16 & 0xFF) * k, 0, 255);
        int g = (int) Math.clamp((rgb >> 8 & 0xFF) * k, 0, 255);
        int b = (int) Math.clamp((rgb & 0xFF) * k, 0, 255);
        return r << 16 | g << 8 | b;
    }
}
