package dev.arcana.magic.cosmos.gravity.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.cosmos.gravity.GravityAnchorBlockEntity;
import dev.arcana.magic.cosmos.gravity.GravityAnchorContent;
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
 * Draws a placed Gravity Anchor: its dark core with glow and two turning halos,
 * a tether below it, and, when the field has a size, the field's rings, ground
 * ring, mist shell and falling motes.
 *
 * Everything animates off one continuous clock (game time plus partial tick).
 */
public final class GravityAnchorRenderer implements BlockEntityRenderer<GravityAnchorBlockEntity> {
    static final int RING = 0x8f7bff;
    static final int PALE = 0xdcd4ff;
    static final int DEEP = 0x1c1440;
    static final int GLOW_VIOLET = 0xa58bff;
    static final int WHITE = 0xf2eeff;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    public GravityAnchorRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(GravityAnchorBlockEntity anchor, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        GuardClient.draw("Gravity Anchor (effects)", pose, () -> draw(anchor, partial, pose, buffers));
    }

    /** The stone's core position, bobbing slightly above the block. */
    static Vec3 core(BlockPos pos, double now) {
        // The bob has an amplitude of 0.06. The phase comes from the low 6 bits of the packed
        // position, so neighbouring stones bob out of step.
        return new Vec3(pos.getX() + 0.5, pos.getY() + 1.45 + 0.06 * Math.sin(now * 0.045 + (pos.asLong() & 63)), pos.getZ() + 0.5);
    }

    private static void draw(GravityAnchorBlockEntity anchor, float partial, PoseStack pose, MultiBufferSource buffers) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        double now = (double) mc.level.getGameTime() + partial; // the single animation clock

        // Fades in shortly after the stone is placed.
        double in = anchor.placed() == 0 ? 1.0 : ArtsGeometry.smooth((now - anchor.placed() - 4.0) / 14.0);
        // This return comes before pushPose, so the pose stack stays balanced.
        if (in <= 0.004) return;

        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        BlockPos pos = anchor.getBlockPos();
        pose.pushPose();
        // This cancels the block-relative offset, so the matrix takes camera-relative coordinates.
        // Every position below is built that way.
        pose.translate(cam.x - pos.getX(), cam.y - pos.getY(), cam.z - pos.getZ());
        Matrix4f m = pose.last().pose();
        // The seed folds the high half of the packed position into the low half, so both halves
        // affect it.
        int seed = (int) (pos.asLong() ^ (pos.asLong() >>> 32));

        Vec3 centreWorld = Vec3.atCenterOf(pos);
        Vec3 centre = centreWorld.subtract(cam);              // camera-relative
        Vec3 c = core(pos, now).subtract(cam);                 // the stone's own light
        double radius = anchor.shownRadius(now);
        double away = centreWorld.distanceTo(cam);

        // The stone's dark body.
        VertexConsumer body = buffers.getBuffer(ArtsGeometry.PASSES[1]);
        ArtsGeometry.shell(body, m, c, 0.26, 8, 12, DEEP, 0.92 * in, now * 0.01,
            1.0, 0.0, 1.0, 0.0, Math.PI, null);

        // Two counter-turning halos around the stone.
        VertexConsumer v = buffers.getBuffer(ArtsGeometry.PASSES[14]);
        for (int k = 0; k < 2; k++) {
            // The halo axes are mostly upright with a small per-stone tilt. The second halo turns
            // the other way, and faster.
            Vec3 n = ArtsGeometry.rotate(new Vec3(ArtsGeometry.hash(seed, k) - 0.5, 1.3,
                ArtsGeometry.hash(seed, k + 3) - 0.5).normalize(), UP,
                now * (0.03 + 0.02 * k) * (k == 0 ? 1 : -1));
            ArtsGeometry.ring(v, m, c, n, 0.44 + 0.14 * k, 0.035, 40,
                k == 0 ? RING : PALE, 0.75 * in, now * 0.02, 3.0);
        }

        // The tether, running from the core down below the block.
        Vec3 foot = new Vec3(pos.getX() + 0.5, pos.getY() - 0.4, pos.getZ() + 0.5).subtract(cam);
        ArtsGeometry.tube(v, m, List.of(c, ArtsGeometry.lerp(c, foot, 0.5), foot), 5,
            t -> 0.03 - 0.015 * t, t -> 0.55 * in * (1 - 0.5 * t), PALE, now * 0.06, 3.0);

        // The field is only drawn when it has a real size and the camera is within 200 blocks of
        // its edge. Motes use a tighter 96.
        if (radius > 0.5 && away < radius + 200.0) {
            field(v, m, f(now, seed, radius, in, away), centre, centreWorld, cam, pos);

            // The field's volume, veiled faintly.
            VertexConsumer mist = buffers.getBuffer(ArtsGeometry.PASSES[22]);
            // Latitude bands follow the radius but stay between 12 and 28. There are twice as many
            // longitude segments.
            int lat = (int) Math.clamp(radius, 12, 28);
            ArtsGeometry.shell(mist, m, centre, radius, lat, lat * 2,
                RING, 0.20 * in, now * 0.0008, Math.max(2.0, radius / 8), -now * 0.004,
                Math.max(1.0, radius / 12), 0.0, Math.PI, null);
        }

        // The core glow.
        VertexConsumer g = buffers.getBuffer(ArtsGeometry.PASSES[13]);
        double pulse = 1.0 + 0.12 * Math.sin(now * 0.11 + seed);
        ArtsGeometry.glow(g, m, ArtsGeometry.camera(), c, 0.5 * pulse, GLOW_VIOLET, 0.55 * in);
        ArtsGeometry.glow(g, m, ArtsGeometry.camera(), c, 1.3 * pulse, RING, 0.22 * in);

        // Falling motes inside the field.
        if (radius > 0.5 && away < radius + 96.0) {
            motes(g, m, now, seed, radius, in, centreWorld, cam, anchor.size());
        }

        // This must stay paired with the pushPose above.
        pose.popPose();
    }

    /** The per-frame values passed to {@link #field}. */
    private record Field(double now, int seed, double radius, double in, double away) {}

    private static Field f(double now, int seed, double radius, double in, double away) {
        return new Field(now, seed, radius, in, away);
    }

    /** The field's shape: horizontal rings travelling down through the sphere,
     *  four vertical great circles, and its edge traced on the ground. */
    private static void field(VertexConsumer v, Matrix4f m, Field f,
                              Vec3 centre, Vec3 centreWorld, Vec3 cam, BlockPos pos) {
        double r = f.radius;
        double now = f.now;
        int seed = f.seed;

        // Horizontal rings travelling from the top of the sphere to the bottom.
        int rings = 6 + (int) Math.min(6, r / 12);
        int segments = (int) Math.clamp(r * 3, 48, 160);
        for (int i = 0; i < rings; i++) {
            double phase = (i + 0.45 * ArtsGeometry.hash(seed, 200 + i)) / rings;
            double speed = 0.32 + 0.12 * ArtsGeometry.hash(seed, 220 + i);
            // The speed is in blocks per tick over the 2r diameter. With r = 20 and speed 0.4, one
            // pass from top to bottom takes 100 ticks.
            double k = (now * speed / (2.0 * r) + phase) % 1.0;          // 0 top → 1 bottom
            double h = r * (1.0 - 2.0 * k);
            double across = Math.sqrt(Math.max(0.0, r * r - h * h));
            // sin(πk) is zero at both poles, so the rings vanish where they shrink to a point.
            double alpha = f.in * 0.75 * Math.pow(Math.sin(Math.PI * k), 0.7); // fade at both rims
            ArtsGeometry.ring(v, m, centre.add(0, h, 0), UP, across, 0.10 + 0.008 * r, segments,
                RING, alpha, now * 0.01 + i, 6.0);
        }
        // Four slowly turning vertical great circles.
        for (int i = 0; i < 4; i++) {
            // Half a turn of spread is enough, because a vertical great circle at angle + π is the
            // same circle.
            double angle = ArtsGeometry.hash(seed, 240 + i) * Math.PI + now * 0.0015 * (i % 2 == 0 ? 1 : -1);
            ArtsGeometry.ring(v, m, centre, new Vec3(Math.cos(angle), 0, Math.sin(angle)),
                r, 0.03 + 0.002 * r, segments, PALE, 0.12 * f.in, -now * 0.006, 6.0);
        }
        // The field's edge traced on the ground.
        int steps = (int) Math.clamp(r * 4, 48, 240);
        java.util.ArrayList<Vec3> line = new java.util.ArrayList<>(steps + 1);
        for (int s = 0; s <= steps; s++) {
            double a = Math.PI * 2 * s / steps;
            double x = centreWorld.x + Math.cos(a) * r;
            double z = centreWorld.z + Math.sin(a) * r;
            line.add(new Vec3(x, ArtsGeometry.ground(x, pos.getY() + 2, z) + 0.07, z).subtract(cam));
        }
        ArtsGeometry.ribbon(v, m, line, u -> 0.12 + 0.006 * r, u -> 0.6 * f.in, PALE, now * 0.02, 24.0);
    }

    /** Motes that appear inside the field, fall, and fade out near the ground,
     *  each respawning at a new spot every cycle. */
    private static void motes(VertexConsumer g, Matrix4f m, double now, int seed,
                              double radius, double in, Vec3 centreWorld, Vec3 cam, int size) {
        int count = 14 + 6 * size;   // more motes for larger anchors
        for (int i = 0; i < count; i++) {
            // Each mote has a period of 34 to 70 ticks. The offset keeps the motes from cycling in
            // step.
            double period = 34.0 + 36.0 * ArtsGeometry.hash(seed, 300 + i);
            double offset = ArtsGeometry.hash(seed, 340 + i) * period;
            double t = now + offset;
            // Age always lies in [0, period), and cycle counts the completed periods.
            long cycle = (long) Math.floor(t / period);
            double age = t - cycle * period;
            // Changing the salt with each cycle gives the mote a new position, height and size
            // every cycle.
            int salt = (int) (cycle * 131 + i * 7);   // a fresh spot each cycle

            double angle = ArtsGeometry.hash(seed, salt) * Math.PI * 2;
            // The square root makes the spread uniform over the area of the disc, kept within 0.9
            // of the radius.
            double out = Math.sqrt(ArtsGeometry.hash(seed, salt + 1)) * radius * 0.9; // uniform in the disc
            // The start height is 0.15 to 0.85 of the radius above the centre.
            double high = (0.15 + 0.7 * ArtsGeometry.hash(seed, salt + 2)) * radius;
            Vec3 start = centreWorld.add(Math.cos(angle) * out, high, Math.sin(angle) * out);
            // Accelerating fall; the mote ends when it reaches the ground.
            double fall = 0.04 * age * age;
            double landed = ArtsGeometry.ground(start.x, centreWorld.y + 2.0, start.z);
            double y = start.y - fall;
            if (y < landed) continue;
            // A mote fades in over its first 4 ticks and fades out over the last 2 blocks above
            // the ground.
            double life = Math.min(1.0, age / 4.0) * Math.min(1.0, (y - landed) / 2.0);
            ArtsGeometry.glow(g, m, ArtsGeometry.camera(),
                new Vec3(start.x, y, start.z).subtract(cam),
                0.09 + 0.06 * ArtsGeometry.hash(seed, salt + 3),
                i % 3 == 0 ? WHITE : PALE, 0.8 * in * life);
        }
    }

    @Override
    public AABB getRenderBoundingBox(GravityAnchorBlockEntity anchor) {
        // The box uses radius() plus 2 on every side, not the animated shownRadius.
        return new AABB(anchor.getBlockPos()).inflate(anchor.radius() + 2);
    }

    @Override
    public boolean shouldRenderOffScreen(GravityAnchorBlockEntity anchor) {
        return true; // the field reaches far past the block itself
    }

    @Override
    public int getViewDistance() {
        return 256;
    }

    /** Registers the block entity renderer. */
    @EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
    public static final class Registration {
        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerBlockEntityRenderer(GravityAnchorContent.ENTITY, GravityAnchorRenderer::new);
        }

        private Registration() {
        }
    }
}
