package dev.arcana.magic.prison.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.prison.PrisonCore;
import dev.arcana.magic.prison.PrisonEntities;
import dev.arcana.magic.prison.PrisonPackets;
import dev.arcana.util.GuardClient;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Matrix4f;

/**
 * The prison core built out of light (no model): a heart of two nested, counter-spinning low-poly crystals
 * whose scale breathes with a beat, surrounded by a halo of small orbiting crystals and two pulsing orbit
 * rings, all driven by the entity's tick count. Dying: the crystals shrink and fade while the halo and the
 * rings fly outward.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class PrisonCoreRenderer extends EntityRenderer<PrisonCore> {
    private static final String FEATURE = "Prison core (visuals)";
    private static final ResourceLocation BLANK =
            ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/prison_white.png");

    PrisonCoreRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0;
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(PrisonEntities.CORE, PrisonCoreRenderer::new);
    }

    @Override
    public ResourceLocation getTextureLocation(PrisonCore core) {
        return BLANK;
    }

    /** Ignores the frustum; only the entity's distance check decides. */
    @Override
    public boolean shouldRender(PrisonCore core, Frustum frustum, double x, double y, double z) {
        return core.shouldRenderAtSqrDistance(core.distanceToSqr(x, y, z));
    }

    @Override
    public void render(PrisonCore core, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        GuardClient.draw(FEATURE, pose, () -> draw(core, partial, pose, buffers));
    }

    private static void draw(PrisonCore core, float partial, PoseStack pose, MultiBufferSource buffers) {
        Matrix4f m = pose.last().pose();
        VertexConsumer v = buffers.getBuffer(dev.arcana.magic.prison.client.PrisonGeometry.LIGHT);
        double age = core.tickCount + partial;     // the clock the whole animation runs on
        int core0 = core.color();             // phase colour
        PrisonPackets.Cave cave = PrisonCaveClient.cave();
        // The faster beat and spin apply only when cave data is present and standing() is 0; a
        // null cave counts as not sealed.
        boolean sealed = cave != null && cave.standing() == 0;
        // Faster beat and spin while the cave reports standing() == 0.
        double beat = sealed ? 0.5 + 0.5 * Math.sin(age * 0.35) : 0.5 + 0.5 * Math.sin(age * 0.1);
        float hit = core.hurtTime > 0 ? core.hurtTime / 10.0F : 0;   // the struck flash
        // Death progress over 20 ticks.
        double death = core.isDeadOrDying() ? net.minecraft.util.Mth.clamp((core.deathTime + partial) / 20.0F, 0.0F, 1.0F) : 0.0;
        // The centre sits at half the bounding-box height and bobs by ±0.08.
        net.minecraft.world.phys.Vec3 c = new net.minecraft.world.phys.Vec3(0, core.getBbHeight() * 0.5 + Math.sin(age * 0.05) * 0.08, 0);
        double spin = age * (sealed ? 0.05 : 0.02);
        double scale = 1.0 + 0.06 * beat - 0.3 * death;
        // Alpha fades with 1 − death², so it stays high early in the death and drops quickly near
        // the end.
        float a = (float) (1.0 - Math.pow(death, 2));

        // Two nested, counter-rotating crystals — the inner one brighter and faster; the outer one is gone early in the death.
        // A struck core flashes toward white.
        int outer = dev.arcana.magic.prison.client.PrisonCaveClient.mix(core0, 0xFFFFFF, 0.15 + 0.55 * hit);
        // Skipping the outer crystal once death passes 0.35 makes it vanish outright instead of
        // fading.
        if (death < 0.35) crystal(v, m, c, 0.42 * scale, 0.78 * scale, spin, outer, a * 0.9F);
        crystal(v, m, c, 0.20 * scale, 0.38 * scale, -spin * 1.6, dev.arcana.magic.prison.client.PrisonCaveClient.mix(core0, 0xFFFFFF, 0.8), a);

        // A halo of small crystals orbiting in alternating directions, flying outward as it dies.
        for (int k = 0; k < 7; k++) {
            double ang = k * Math.PI * 2.0 / 7.0 + age * 0.03 * (k % 2 == 0 ? 1 : -1);
            double r = 0.85 + 0.15 * Math.sin(age * 0.07 + k) + death * 6.0;
            // Through k % 3 − 1, halo crystals take −1, 0 or +1, so during the death they fly
            // down, level or up.
            net.minecraft.world.phys.Vec3 o = c.add(Math.cos(ang) * r, Math.sin(age * 0.06 + k * 1.3) * 0.35 + death * (k % 3 - 1) * 2.0, Math.sin(ang) * r);
            crystal(v, m, o, 0.07, 0.16, ang + age * 0.1, dev.arcana.magic.prison.client.PrisonCaveClient.mix(core0, 0xFFFFFF, 0.3), a * 0.85F);
        }

        // Two pulsing orbit rings, one horizontal and one vertical.
        dev.arcana.magic.prison.client.PrisonGeometry.ring(v, m, c, new net.minecraft.world.phys.Vec3(1, 0, 0), new net.minecraft.world.phys.Vec3(0, 0, 1),
                0.95 + 0.10 * beat + 4.0 * death, 0.05 + 0.10 * death, dev.arcana.magic.prison.client.PrisonCaveClient.mix(core0, 0xFFFFFF, 0.4), (float) (0.35 + 0.30 * beat) * a);
        dev.arcana.magic.prison.client.PrisonGeometry.ring(v, m, c, new net.minecraft.world.phys.Vec3(1, 0, 0), new net.minecraft.world.phys.Vec3(0, 1, 0),
                1.05 + 0.10 * beat + 3.0 * death, 0.04, dev.arcana.magic.prison.client.PrisonCaveClient.mix(core0, 0xFFFFFF, 0.4), (float) (0.25 + 0.20 * beat) * a);
    }

    /** Hexagonal bipyramid: 12 faces from a 6-vertex ring + top/bottom points, each with a per-face shade for a crystal sparkle. */
    private static void crystal(VertexConsumer v, Matrix4f m, net.minecraft.world.phys.Vec3 c, double r, double h,
                                double angle, int color, float a) {
        if (a <= 0.01F) return;
        net.minecraft.world.phys.Vec3 top = c.add(0, h, 0), bot = c.add(0, -h, 0);
        for (int i = 0; i < 6; i++) {
            // Each step covers 60 degrees, so six steps close the hexagonal ring; the two points
            // on the ring plus the apex form one face.
            double t0 = angle + i * Math.PI / 3.0, t1 = t0 + Math.PI / 3.0;
            net.minecraft.world.phys.Vec3 p0 = c.add(Math.cos(t0) * r, 0, Math.sin(t0) * r), p1 = c.add(Math.cos(t1) * r, 0, Math.sin(t1) * r);
            int s = shade(color, 0.7 + 0.3 * Math.cos(t0 - 0.8));
            dev.arcana.magic.prison.client.PrisonGeometry.face(v, m, p0, p1, top, top, shade(s, 1.1), a);
            // The winding is p1, p0 here, the reverse of the top face, so the bottom faces point
            // outward as well.
            dev.arcana.magic.prison.client.PrisonGeometry.face(v, m, p1, p0, bot, bot, shade(s, 0.8), a);
        }
    }

    /**
     * Each channel is scaled on its own and clamped at 255, so a factor above 1 saturates instead
     * of spilling into the next channel; alpha bits are dropped.
     */
    private static int shade(int rgb, double f) {
        return (Math.min(255, (int) (((rgb >> 16) & 0xFF) * f)) << 16)
                | (Math.min(255, (int) (((rgb >> 8) & 0xFF) * f)) << 8)
                | Math.min(255, (int) ((rgb & 0xFF) * f));
    }
}
