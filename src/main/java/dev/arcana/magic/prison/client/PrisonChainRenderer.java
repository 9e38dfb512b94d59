package dev.arcana.magic.prison.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.prison.PrisonChain;
import dev.arcana.magic.prison.PrisonEntities;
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
 * The chains rendered out of geometry — no models, no texture files. Each chain is a row of iron links
 * built from the shared FireGeometry tube quads; links alternate orientation so the row reads as
 * interlocked. The row runs from the anchor to the shackle point on the rider, or to a point just above
 * the carrier when no rider is held. Drawn twice per link — dark iron on the opaque layer, the phase colour
 * on the additive layer over the same path.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class PrisonChainRenderer extends EntityRenderer<PrisonChain> {
    private static final String FEATURE = "Prison chains (visuals)";
    private static final ResourceLocation BLANK =
            ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/prison_white.png");

    /**
     * Link centres are spaced 0.42 apart while each link spans 2 × LINK = 0.52 end to end, so
     * neighbours overlap by 0.10; that overlap is what makes the row look joined.
     */
    private static final double SPACING = 0.42;
    private static final double LINK = 0.26;
    private static final double WIDTH = 0.13;
    private static final double BAR = 0.045;
    private static final net.minecraft.world.phys.Vec3 UP = new net.minecraft.world.phys.Vec3(0, 1, 0);
    private static final net.minecraft.world.phys.Vec3 X = new net.minecraft.world.phys.Vec3(1, 0, 0);

    PrisonChainRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0;
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(PrisonEntities.CHAIN, PrisonChainRenderer::new);
    }

    @Override
    public ResourceLocation getTextureLocation(PrisonChain chain) {
        return BLANK;
    }

    /** Ignores the frustum; only the entity's distance check decides. */
    @Override
    public boolean shouldRender(PrisonChain chain, Frustum frustum, double x, double y, double z) {
        return chain.shouldRenderAtSqrDistance(chain.distanceToSqr(x, y, z));
    }

    @Override
    public void render(PrisonChain chain, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        GuardClient.draw(FEATURE, pose, () -> draw(chain, partial, pose, buffers));
    }

    private static void draw(PrisonChain chain, float partial, PoseStack pose, MultiBufferSource buffers) {
        net.minecraft.world.phys.Vec3 origin = chain.getPosition(partial);
        Matrix4f m = pose.last().pose();
        // The chain runs from the anchor to the shackle point.
        net.minecraft.world.phys.Vec3 anchor = chain.anchor();
        // The body point sits 0.65 above the entity; the chain ends there when no rider is
        // shackled, and the dissolve shrinks toward it.
        net.minecraft.world.phys.Vec3 body = origin.add(0.0, 0.65, 0.0);
        net.minecraft.world.entity.Entity rider = chain.level().getEntity(chain.riderId());
        double age = chain.tickCount + partial;
        double phaseAge = (int) chain.level().getGameTime() - chain.since() + partial;
        boolean dying = chain.isDeadOrDying();
        // Death progress over 16 ticks.
        double death = dying ? net.minecraft.util.Mth.clamp((chain.deathTime + partial) / 16.0F, 0.0F, 1.0F) : 0.0;
        // The chain only reaches to the rider in phase 1; in every other phase it ends at the body
        // point, even when a rider is present.
        net.minecraft.world.phys.Vec3 shackle = chain.phase() == 1 && rider != null
                ? PrisonChain.shackle(rider.getPosition(partial), anchor)
                : body;
        // The seed comes from the UUID, so sway offset, eruption debris and shards match frame to
        // frame and differ between chains.
        long seed = chain.getUUID().getLeastSignificantBits();
        // Slack by phase: loose in phase 0, a little less in phase 2, and nearly taut while holding a rider,
        // where it only breathes.
        double slack = chain.phase() == 0
                ? 0.5
                : chain.phase() == 2
                ? 0.3
                : 0.05 + 0.03 * Math.sin(age * 0.3);
        // A struck chain flashes for as long as its hurt time runs; used on both layers below.
        float flash = chain.hurtTime > 0 ? chain.hurtTime / 10.0F : 0.0F;

        // ---- Opaque: the iron links ----
        VertexConsumer iron = buffers.getBuffer(dev.arcana.magic.fire.client.FireGeometry.Materials.SHEET);
        if (!dying) {
            links(iron, m, anchor.subtract(origin), shackle.subtract(origin), slack, age, seed, 1.0F, false, chain.color(), flash);
        } else {
            // The dissolve: the run from the anchor shortens toward the body point and fades, a loose piece
            // still hanging off the rider drifts up and fades out quickly, and shards scatter from the cut.
            net.minecraft.world.phys.Vec3 tip = body.subtract(origin);
            net.minecraft.world.phys.Vec3 base = anchor.subtract(origin);
            // With death at 0 the run reaches the body point; at 1 the end has lerped back onto
            // the anchor and the run has zero length, which links() then skips.
            links(iron, m, base, base.lerp(tip, 1.0 - death), 0.15 + death * 0.6, age, seed,
                    (float) (1.0 - death * 0.6), false, chain.color(), 0.0F);
            // The rider's loose piece fades at twice the rate (alpha 1 − 2·death), so it is left
            // out once death reaches 0.5, where its alpha would hit zero.
            if (rider != null && death < 0.5) {
                links(iron, m, tip.add(0.0, death * 1.4, 0.0), shackle.subtract(origin), 0.4, age, seed + 1L,
                        (float) (1.0 - death * 2.0), false, chain.color(), 0.0F);
            }
            shards(iron, m, tip, death, seed, false, chain.color());
        }
        if (chain.phase() == 1 && rider != null && !dying) {
            shackle(iron, m, shackle.subtract(origin), 1.0F, false, chain.color(), phaseAge);
        }
        // The eruption only plays during the first 20 ticks of the chain's life; eruption() itself
        // fades it out over ticks 10 to 20.
        if (age < 20) {
            eruption(iron, m, anchor.subtract(origin), age, seed, false);
        }

        // ---- Additive: the phase glow pulsing along every link ----
        VertexConsumer glow = buffers.getBuffer(dev.arcana.magic.fire.client.FireGeometry.Materials.SHEET_ADD);
        if (!dying) {
            links(glow, m, anchor.subtract(origin), shackle.subtract(origin), slack, age, seed, 1.0F, true, chain.color(), flash);
        } else {
            // Glow shards start at the body point while iron shards start at tip, which is the
            // same point taken relative to origin; both use the same seed, so the glow follows the
            // iron.
            shards(glow, m, body.subtract(origin), death, seed, true, chain.color());
        }
        if (chain.phase() == 1 && rider != null && !dying) {
            shackle(glow, m, shackle.subtract(origin), 1.0F, true, chain.color(), phaseAge);
        }
        if (age < 20) {
            eruption(glow, m, anchor.subtract(origin), age, seed, true);
        }
    }

    /** The whole run of links along the swaying span: dark iron on the opaque pass, a phase-coloured pulse on the
     *  additive one — the pulse travels along the chain and is brighter toward the far end. */
    private static void links(VertexConsumer v, Matrix4f m, net.minecraft.world.phys.Vec3 root,
                                     net.minecraft.world.phys.Vec3 tip, double slack, double age, long seed,
                                     float alpha, boolean glow, int color, float flash) {
        net.minecraft.world.phys.Vec3 span = tip.subtract(root);
        double length = span.length();
        // Spans shorter than 0.05 would make the 1/length scale blow up, and a near-invisible
        // alpha is not worth the quads.
        if (length < 0.05 || alpha <= 0.01F) return;
        net.minecraft.world.phys.Vec3 dir = span.scale(1.0 / length);
        // The cross axis falls back to X when the span is within about 25 degrees of vertical,
        // since crossing with UP would give a near-zero vector that normalizes badly.
        net.minecraft.world.phys.Vec3 side = dir.cross(Math.abs(dir.y) > 0.9 ? X : UP).normalize();
        net.minecraft.world.phys.Vec3 up = dir.cross(side).normalize();
        // Per-chain phase offset for the sway.
        double twist = PrisonCaveClient.unit(seed, 1, 1) * Math.PI * 2.0;
        int links = 0;
        // The count cap of 260 bounds the work on very long spans; at 0.42 spacing that is roughly
        // a 109-block run, and anything past it is simply not drawn.
        for (double s = 0.2; s < length && links < 260; s += SPACING, links++) {
            double t = s / length;
            // The sway is strongest mid-span and scales with the slack.
            double droop = Math.sin(Math.PI * t) * slack;
            net.minecraft.world.phys.Vec3 o = root.add(dir.scale(s))
                    .add(side.scale(droop * Math.sin(age * 0.45 + t * 7.0 + twist)))
                    .add(up.scale(droop * 0.6 * Math.cos(age * 0.38 + t * 5.0 + twist)));
            // Alternating orientation reads as interlocked links; every third link is a lighter tone.
            net.minecraft.world.phys.Vec3 normal = links % 2 == 0 ? side : up;
            if (!glow) {
                // A struck chain brightens toward white on its last stretch near the far end.
                int tone = links % 3 == 0 ? 0x403946 : 0x2B2630;
                // Only links past 70% of the span take the white blend, and at full flash the mix
                // is 0.7 of the way to white.
                link(v, m, o, dir, normal, flash > 0.0F && t > 0.7
                        ? dev.arcana.magic.prison.client.PrisonCaveClient.mix(tone, 0xFFFFFF, flash * 0.7) : tone,
                        alpha);
            } else {
                // A sine raised to the 8th power gives narrow bright bumps with dark gaps between
                // them; adding age to s makes those bumps travel along the chain.
                double pulse = Math.pow(Math.max(0, Math.sin((s + age * 0.55) * 0.7)), 8.0) * 0.55
                        + 0.12 * t * t                    // brighter toward the far end
                        + flash * 0.5 * t;    // plus the hit flash, also rising toward the far end
                // Links whose glow would be nearly zero are skipped rather than drawn with no
                // visible contribution.
                if (pulse > 0.02) link(v, m, o, dir, normal, color, (float) (pulse * alpha));
            }
        }
    }

    /** One link: a 4-corner loop — two long sides along the chain, two across its bore — drawn with the shared tube ribbon. */
    private static void link(VertexConsumer v, Matrix4f m, net.minecraft.world.phys.Vec3 o, net.minecraft.world.phys.Vec3 dir,
                                    net.minecraft.world.phys.Vec3 side, int color, float alpha) {
        net.minecraft.world.phys.Vec3 df = dir.scale(LINK);
        net.minecraft.world.phys.Vec3 sw = side.scale(WIDTH);
        net.minecraft.world.phys.Vec3 aFront = o.subtract(df).subtract(sw);
        net.minecraft.world.phys.Vec3 bFront = o.add(df).subtract(sw);
        net.minecraft.world.phys.Vec3 aBack = o.subtract(df).add(sw);
        net.minecraft.world.phys.Vec3 bBack = o.add(df).add(sw);
        dev.arcana.magic.fire.client.FireGeometry.tube(v, m, aFront, bFront, BAR, 0, color, alpha, 4, 0, 1);
        dev.arcana.magic.fire.client.FireGeometry.tube(v, m, aBack, bBack, BAR, 0, color, alpha, 4, 0, 1);
        dev.arcana.magic.fire.client.FireGeometry.tube(v, m, aFront, aBack, BAR, 0, color, alpha, 4, 0, 1);
        dev.arcana.magic.fire.client.FireGeometry.tube(v, m, bFront, bBack, BAR, 0, color, alpha, 4, 0, 1);
    }

    /** The shackle: a ring that starts at twice its radius and closes in over five ticks; its glow fades over ten. */
    private static void shackle(VertexConsumer v, Matrix4f m, net.minecraft.world.phys.Vec3 o, float alpha,
                                       boolean glow, int color, double since) {
        double radius = 0.30;
        // tight goes from 0 to 1 over five ticks, so the radius shrinks from 2 × 0.30 = 0.60 to
        // 0.30.
        double tight = net.minecraft.util.Mth.clamp(since / 5.0, 0.0, 1.0);
        int segments = 12;
        for (int i = 0; i < segments; i++) {
            double a0 = i * Math.PI * 2.0 / segments;
            double a1 = (i + 1) * Math.PI * 2.0 / segments;
            net.minecraft.world.phys.Vec3 p0 = o.add(Math.cos(a0) * radius * (2.0 - tight), 0, Math.sin(a0) * radius * (2.0 - tight));
            net.minecraft.world.phys.Vec3 p1 = o.add(Math.cos(a1) * radius * (2.0 - tight), 0, Math.sin(a1) * radius * (2.0 - tight));
            if (!glow) {
                dev.arcana.magic.fire.client.FireGeometry.tube(v, m, p0, p1, 0.06, 0, 0x3A333F, alpha, 4, 0, 1);
            } else {
                // The glow decays from 1.05 at the start to a steady floor of 0.15 after ten
                // ticks.
                float pulse = (float) (Math.max(0, 1.0 - since / 10.0) * 0.9 + 0.15);
                dev.arcana.magic.fire.client.FireGeometry.tube(v, m, p0, p1, 0.075, 0, color, alpha * pulse, 4, 0, 1);
            }
        }
    }

    /** The burst at the anchor during the chain's first second: debris thrown up on the opaque pass, a spreading
     *  ring of streaks on the additive one, both fading over the second half. */
    private static void eruption(VertexConsumer v, Matrix4f m, net.minecraft.world.phys.Vec3 o,
                                        double age, long seed, boolean glow) {
        double t = age / 20.0;
        double fade = 1.0 - net.minecraft.util.Mth.clamp((age - 10.0) / 10.0, 0.0, 1.0);
        if (fade <= 0.0) return;
        if (glow) {
            for (int i = 0; i < 10; i++) {
                double ang = i * Math.PI * 2.0 / 10.0 + PrisonCaveClient.unit(seed, i, 30);
                double width = 0.3 + 1.2 * Math.min(1.0, t * 2.2);
                dev.arcana.magic.fire.client.FireGeometry.tube(v, m,
                        o.add(Math.cos(ang) * 0.2, 0.03, Math.sin(ang) * 0.2),
                        o.add(Math.cos(ang) * width, 0.03, Math.sin(ang) * width),
                        0.03, 0, 0x7A4FB0, (float) (0.6 * fade), 4, 0, 1);
            }
            return;
        }
        for (int i = 0; i < 9; i++) {
            double ang = PrisonCaveClient.unit(seed, i, 20) * Math.PI * 2.0;
            double out = 0.9 + 1.4 * PrisonCaveClient.unit(seed, i, 21);
            double up = 2.2 + 2.5 * PrisonCaveClient.unit(seed, i, 22);
            // The height follows a simple throw arc, up·t − 7t², kept at least 0.05 above the
            // anchor so the debris never sinks below it.
            double y = Math.max(0.05, up * t - 7.0 * t * t);
            double len = 0.06 + 0.07 * PrisonCaveClient.unit(seed, i, 23);
            net.minecraft.world.phys.Vec3 p = o.add(Math.cos(ang) * out * t, y, Math.sin(ang) * out * t);
            // The debris thickness is scaled by fade, so the pieces thin out instead of losing
            // alpha; they are always drawn at alpha 1.
            dev.arcana.magic.fire.client.FireGeometry.tube(v, m, p.subtract(0, len, 0), p.add(0, len, 0),
                    len * fade, ang + age * 0.3, 0x24222A, 1.0F, 4, 0, 1);
        }
    }

    /** A death shatter — ten links thrown out from the cut in seeded directions, spinning as they fly. */
    private static void shards(VertexConsumer v, Matrix4f m, net.minecraft.world.phys.Vec3 o,
                                      double death, long seed, boolean glow, int color) {
        float fade = (float) (1.0 - death);
        for (int i = 0; i < 10; i++) {
            double ang = PrisonCaveClient.unit(seed, i, 40) * Math.PI * 2.0;
            double out = 1.5 + 2.0 * PrisonCaveClient.unit(seed, i, 41);
            double up = 1.0 + 2.0 * PrisonCaveClient.unit(seed, i, 42);
            // The flight time runs to 0.8 of the death progress; with up at 1 the height at the
            // end is 0.8 − 2.56, so the shard ends up below the cut.
            double t = death * 0.8;
            double y = up * t - 4.0 * t * t;   // rises, then falls
            net.minecraft.world.phys.Vec3 p = o.add(Math.cos(ang) * out * t, y, Math.sin(ang) * out * t);
            // Each shard spins as it flies.
            net.minecraft.world.phys.Vec3 dir = new net.minecraft.world.phys.Vec3(
                    Math.cos(ang + death * 6.0), 0.4, Math.sin(ang + death * 6.0)).normalize();
            net.minecraft.world.phys.Vec3 side = dir.cross(UP).normalize();
            if (!glow) {
                link(v, m, p, dir, side, 0x3D3642, fade);
            } else if (death < 0.4) {
                link(v, m, p, dir, side, color, (float) (0.6 * (1.0 - death / 0.4)));
            }
        }
    }
}
