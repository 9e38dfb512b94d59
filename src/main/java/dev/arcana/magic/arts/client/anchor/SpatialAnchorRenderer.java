package dev.arcana.magic.arts.client.anchor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.anchor.SpatialAnchorBlockEntity;
import dev.arcana.magic.arts.anchor.SpatialAnchorContent;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.util.GuardClient;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Matrix4f;

/**
 * The anchor's lasting presence, drawn around the block as a block entity: a small star above
 * the block with a ray rising to it, spindles turning about its core, and two rings each
 * carrying an orbiting spark. It fades in shortly after the anchor is placed.
 */
public final class SpatialAnchorRenderer implements BlockEntityRenderer<SpatialAnchorBlockEntity> {

    static final int CORE = 0xF4F8FF;
    static final int BLUE = 0x78A8FF;
    static final int VIOLET = 0xA07CFF;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    public SpatialAnchorRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(SpatialAnchorBlockEntity anchor, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // The drawing is wrapped in the guard under this label, so a failure while drawing is
        // handled in one place.
        GuardClient.draw("Spatial Anchor (effects)", pose, () -> draw(anchor, partial, pose, buffers));
    }

    /** Where this anchor's star floats: just above the block, bobbing gently with a per-block phase. */
    static Vec3 star(BlockPos pos, double now) {
        // The low 6 bits of the packed position give each block a phase offset of 0 to 63, so
        // neighbouring anchors bob out of step.
        return new Vec3(pos.getX() + 0.5,
            pos.getY() + 1.25 + 0.07 * Math.sin(now * 0.05 + (pos.asLong() & 63)),
            pos.getZ() + 0.5);
    }

    private static void draw(SpatialAnchorBlockEntity anchor, float partial, PoseStack pose,
                             MultiBufferSource buffers) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        double now = (double) mc.level.getGameTime() + partial;
        // A placed time of 0 counts as already present; otherwise the anchor waits 10 ticks and
        // then fades in over 10 more.
        double in = anchor.placed() == 0 ? 1 : ArtsGeometry.smooth((now - anchor.placed() - 10) / 10);
        if (in <= 0.004) return; // placed but not yet faded in

        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        BlockPos pos = anchor.getBlockPos();
        pose.pushPose();
        // The pose starts at the block origin, and this moves it to the camera origin so the
        // camera-relative points below land correctly.
        pose.translate(cam.x - pos.getX(), cam.y - pos.getY(), cam.z - pos.getZ());
        Matrix4f m = pose.last().pose();
        Vec3 c = star(pos, now).subtract(cam);
        // The ray starts at 0.63 above the block base.
        Vec3 top = new Vec3(pos.getX() + 0.5, pos.getY() + 0.63, pos.getZ() + 0.5).subtract(cam);
        // The packed position is truncated to an int, which is enough to vary the look from block
        // to block.
        int seed = (int) pos.asLong();
        double spin = now * 0.06;

        // ── the thin works: ray, spindles, rings ──
        VertexConsumer v = buffers.getBuffer(ArtsGeometry.PASSES[14]);
        // The ray, reaching up from the block to the star.
        ArtsGeometry.tube(v, m, List.of(top, top.add(c.subtract(top).scale(0.5)), c), 5,
            t -> 0.012 + 0.020 * t, t -> 0.45 * in * (0.4 + 0.6 * t), BLUE, -now * 0.05, 2);
        // Three spindles turning about the core.
        for (int k = 0; k < 3; k++) {
            // The three spindles sit pi/3 apart, spanning half a turn, so as lines through the
            // core they are spread evenly.
            double g = spin + k * Math.PI / 3;
            Vec3 along = new Vec3(Math.cos(g), 0.35 * Math.sin(spin * 0.7 + k), Math.sin(g)).normalize();
            ArtsGeometry.spindle(v, m, c.subtract(along.scale(0.26)), c.add(along.scale(0.26)),
                0.025, 0.5, 4, spin, CORE, 0.80 * in);
        }
        // Two tilted rings turning in opposite directions, each with a small spindle orbiting along it.
        for (int k = 0; k < 2; k++) {
            // A y of 1.4 against offsets within ±0.5 keeps each ring near horizontal before it
            // turns about the vertical.
            Vec3 normal = ArtsGeometry.rotate(
                new Vec3(ArtsGeometry.hash(seed, k) - 0.5, 1.4,
                    ArtsGeometry.hash(seed, k + 3) - 0.5).normalize(),
                UP, now * (0.025 + 0.015 * k) * (k == 0 ? 1 : -1));
            double r = 0.5 + 0.2 * k;
            ArtsGeometry.ring(v, m, c, normal, r, 0.03, 36, k == 0 ? BLUE : VIOLET, 0.7 * in,
                now * 0.02, 3);
            // a and b span the ring's plane, so the spark follows the ring, and dir is the tangent
            // that lines its spindle up along the path.
            Vec3 a = ArtsGeometry.perpendicular(normal), b = normal.cross(a);
            double ang = ArtsGeometry.hash(seed, k + 7) * Math.PI * 2 + now * (0.07 - 0.03 * k);
            Vec3 moon = c.add(a.scale(Math.cos(ang) * r)).add(b.scale(Math.sin(ang) * r));
            Vec3 dir = a.scale(-Math.sin(ang)).add(b.scale(Math.cos(ang)));
            ArtsGeometry.spindle(v, m, moon.subtract(dir.scale(0.07)), moon.add(dir.scale(0.07)),
                0.035, 0.5, 4, 0, CORE, 0.9 * in);
        }

        // ── glow pass: the heart and its bloom ──
        VertexConsumer g = buffers.getBuffer(ArtsGeometry.PASSES[13]);
        double pulse = 1 + 0.10 * Math.sin(now * 0.13 + seed);
        ArtsGeometry.glow(g, m, ArtsGeometry.camera(), c, 0.34 * pulse, CORE, 0.95 * in);
        ArtsGeometry.glow(g, m, ArtsGeometry.camera(), c, 1.10 * pulse, BLUE, 0.32 * in);

        // Every push above is matched by this pop, so the pose is left as it was given.
        pose.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(SpatialAnchorBlockEntity anchor) {
        // The bounds cover the star, its rings and the bob above the block, so the effect is not
        // culled while still visible.
        return new AABB(anchor.getBlockPos()).inflate(1.0, 2.0, 1.0);
    }

    public int getViewDistance() {
        return 96;
    }

    @EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
    public static final class Registration {
        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerBlockEntityRenderer(SpatialAnchorContent.ENTITY, SpatialAnchorRenderer::new);
        }

        private Registration() {}
    }
}
