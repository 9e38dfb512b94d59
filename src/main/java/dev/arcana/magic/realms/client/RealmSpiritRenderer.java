/*
 * Draws floating spirit entities as animated soul-flame shapes in world space, outside the normal
 * entity render pass. The entity renderer's render method draws nothing: it only records each
 * spirit it is asked to render in a static map, with its first-seen and last-seen times. At the
 * AFTER_PARTICLES stage the level event walks that map three times, for body, light and glow,
 * filling one render type per pass and flushing it before the next. Entries fade in over 12 ticks,
 * fade out as they stop being seen or start fading or dying, and are dropped after 20 unseen
 * ticks, on a level change or on logout.
 */
package dev.arcana.magic.realms.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.realms.RealmSpirit;
import dev.arcana.magic.realms.RealmSpirits;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.util.GuardClient;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class RealmSpiritRenderer extends EntityRenderer<RealmSpirit> {
    private static final String FEATURE = "Realm spirits (effects)";
    private static final RenderType BODY = FireGeometry.material("arcana_realm_spirit_body", "soul_flame", false);
    private static final RenderType LIGHT = FireGeometry.material("arcana_realm_spirit_light", "soul_flame", true);
    private static final RenderType GLOW = FireGeometry.material("arcana_realm_spirit_glow", "light_orb", true);
    /**
     * Shared between the per-entity render callback, which fills it, and the level-stage draw,
     * which reads and prunes it; keyed by entity id, with the stored entity compared by identity
     * so a reused id starts a fresh entry.
     */
    private static final Map<Integer, Presence> visible = new HashMap<>();
    private static final int[] COLORS = {
            0xffe6a0, 0x9bd9ed, 0xff9966, 0x79d7d5, 0xb8a1eb
    };

    private static final class Presence {
        final RealmSpirit entity;
        final double born;
        double seen;
        Presence(RealmSpirit entity, double now) {
            this.entity = entity;
            this.born = now;
            this.seen = now;
        }
    }

    public RealmSpiritRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The spirit casts no shadow; all its visuals come from the level-stage draw.
        shadowRadius = 0.0F;
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(RealmSpirits.TYPE, RealmSpiritRenderer::new);
    }

    @Override
    public ResourceLocation getTextureLocation(RealmSpirit entity) {
        return FireGeometry.texture("soul_flame");
    }

    @Override
    public void render(RealmSpirit entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        double now = (double) entity.level().getGameTime() + partial;
        Presence presence = visible.get(entity.getId());
        if (presence == null || presence.entity != entity) {
            // Backdating the birth by up to 12 ticks lets a spirit that was already alive when
            // first seen skip part or all of the fade-in: with tickCount 5 the fade starts at
            // 5/12, and from 12 onward it is fully opaque at once.
            presence = new Presence(entity, now - Math.min(12, entity.tickCount));
            visible.put(entity.getId(), presence);
        }
        presence.seen = now;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        visible.clear();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Only this stage draws, so the spirits are layered after particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        GuardClient.draw(FEATURE, event.getPoseStack(), () -> draw(event));
    }

    private static void draw(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level there is nothing to draw and the stored entities are stale, so they are
        // dropped.
        if (mc.level == null) {
            visible.clear();
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = (double) mc.level.getGameTime() + partial;
        // Prunes entries from another level, entries whose last-seen time lies ahead of the
        // current time (the game time went backwards), and entries unseen for over 20 ticks, by
        // which point their fade-out is complete.
        visible.values().removeIf(p -> p.entity.level() != mc.level || now < p.seen || now - p.seen > 20.0);
        Vec3 camera = event.getCamera().getPosition();
        Matrix4f worldMatrix = event.getPoseStack().last().pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Pass 0 is the body, pass 1 the brighter light core and pass 2 the glow; each pass
        // gathers every spirit into one buffer, and endBatch flushes it before the next pass opens
        // its own.
        for (int pass = 0; pass < 3; pass++) {
            RenderType type = pass == 0 ? BODY : pass == 1 ? LIGHT : GLOW;
            VertexConsumer out = buffers.getBuffer(type);
            for (Presence presence : visible.values()) {
                RealmSpirit spirit = presence.entity;
                // Leaving is the largest of unseen ticks, fading() and deathTime, each divided by
                // 20; smooth clamps it, so 10 unseen ticks give 0.5.
                double leaving = Math.max((now - presence.seen) / 20.0,
                        Math.max(spirit.fading(), spirit.deathTime) / 20.0);
                double alpha = smooth((now - presence.born) / 12.0) * (1.0 - smooth(leaving));
                // As a spirit leaves it rises by up to 0.45 above its 0.58 offset, and the camera
                // is subtracted so every vertex is camera-relative.
                Vec3 center = spirit.getPosition(partial)
                        .add(0.0, 0.58 + 0.45 * smooth(leaving), 0.0)
                        .subtract(camera);
                // Fades spirits right at the camera: a distance of 0.2 or less gives zero and 1.3
                // or more gives full alpha.
                alpha *= smooth((center.length() - 0.2) / 1.1);
                if (alpha < 0.002) continue;
                // The low 16 bits of the UUID divided by 997 give a stable per-entity offset from
                // 0 to about 65.7, used as phase in every animation.
                double seed = (spirit.getUUID().getLeastSignificantBits() & 0xffffL) / 997.0;
                double age = spirit.tickCount + partial;
                double flash = RealmHurtVisuals.flash(spirit, partial);
                double flinch = RealmHurtVisuals.flinch(spirit, partial) * (1.0 - smooth(leaving));
                Matrix4f matrix = worldMatrix;
                // The flinch pushes the center sideways and down, then tilts and squashes the
                // shape around that center by translating there, rotating and scaling, and
                // translating back.
                if (flinch > 0.0001) {
                    center = center.add(Math.cos(seed) * 0.12 * flinch, -0.07 * flinch, Math.sin(seed) * 0.12 * flinch);
                    matrix = new Matrix4f(worldMatrix)
                            .translate((float) center.x, (float) center.y, (float) center.z)
                            .rotateZ((float) (0.22 * Math.sin(seed) * flinch))
                            .rotateX((float) (0.22 * Math.cos(seed) * flinch))
                            .scale((float) (1.0 + 0.13 * flinch), (float) (1.0 - 0.23 * flinch), (float) (1.0 + 0.13 * flinch))
                            .translate((float) -center.x, (float) -center.y, (float) -center.z);
                }
                // Kind 0 spirits in the heaven dimension take the wisp look instead of the flame
                // body.
                if (spirit.kind() == 0 && spirit.level().dimension().equals(RealmTravel.HEAVEN)) {
                    heavenWisp(out, matrix, center, event, spirit, pass, age, seed, alpha, leaving, flash);
                    continue;
                }
                // Out-of-range kinds clamp to the first or last palette color.
                int color = RealmHurtVisuals.tint(COLORS[Math.clamp(spirit.kind(), 0, COLORS.length - 1)], flash);
                // Size breathes between about 0.74 and 0.98 and shrinks to 40 percent as the
                // spirit leaves.
                double size = (0.86 + 0.12 * Math.sin(age * 0.017 + seed)) * (1.0 - 0.6 * smooth(leaving));
                if (pass == 2) {
                    FireGeometry.billboard(out, matrix, center, event.getCamera().rotation(), 0.52 * size, 0.52 * size, 0.0, 0, 1, color, (float) (alpha * 0.2));
                    continue;
                }
                // Picks one of 10 frames stacked vertically in the texture, advancing every 2.5 to
                // 3.5 ticks depending on the seed; floorMod keeps the index from 0 to 9.
                int frame = Math.floorMod((int) (age / (2.5 + seed % 1.0)) + (int) seed, 10);
                // A charging spirit gets a 16 percent wider shell.
                double core = spirit.charging() ? 1.16 : 1.0;
                shell(out, matrix, center, size * (pass == 0 ? 0.31 : 0.19) * core, size * 0.47, age, seed, frame,
                        pass == 0 ? color : RealmHurtVisuals.tint(0xfff9ea, flash), (float) (alpha * (pass == 0 ? 0.84 : 0.6)));
                // Three tendrils, each turned about 137.5 degrees (2.399963 rad) from the last,
                // each built from 15 segments over 16 points that spiral down from 0.2 to -0.97
                // times the size.
                for (int strand = 0; strand < 3; strand++) {
                    double phase = seed + strand * 2.399963;
                    Vec3 previous = null;
                    for (int i = 0; i <= 15; i++) {
                        double t = i / 15.0;
                        double angle = phase + t * (2.8 + 0.5 * Math.sin(phase)) - age * (0.014 + 0.006 * Math.sin(phase));
                        double reach = size * (0.14 + 0.22 * t + 0.09 * Math.sin(t * 6.0 + age * 0.04 + phase));
                        Vec3 point = center.add(Math.cos(angle) * reach,
                                size * (0.2 - 1.17 * t + 0.09 * Math.sin(t * 5.0 + phase + age * 0.03)),
                                Math.sin(angle) * reach);
                        if (previous != null) tube(out, matrix, previous, point, size * (0.08 - 0.065 * t) * (pass == 0 ? 1.0 : 0.65), frame, color,
                                (float) (alpha * Math.sin(t * Math.PI) * (pass == 0 ? 0.65 : 0.35)));
                        previous = point;
                    }
                }
            }
            buffers.endBatch(type);
        }
    }

    /**
     * The heaven look for the same three passes: pass 2 draws a wide, soft glow plus five rising
     * motes; passes 0 and 1 draw a flatter shell and four tendrils swept back against the spirit's
     * motion.
     */
    private static void heavenWisp(VertexConsumer out, Matrix4f matrix, Vec3 center, RenderLevelStageEvent event,
                                   RealmSpirit spirit, int pass, double age, double seed, double alpha,
                                   double leaving, double flash) {
        double retreat = smooth(leaving);
        double size = (0.91 + 0.06 * Math.sin(age * 0.012 + seed)) * (1.0 - 0.75 * retreat);
        double yaw = seed + 0.25 * Math.sin(age * 0.007 + seed);
        int frame = Math.floorMod((int) (age / (3.1 + seed % 1.0)) + (int) seed, 10);
        if (pass == 2) {
            FireGeometry.billboard(out, matrix, center, event.getCamera().rotation(), size * 0.7, size * 0.5,
                    0.0, 0, 1, RealmHurtVisuals.tint(0xffeec7, flash), (float) (alpha * 0.12));
            for (int i = 0; i < 5; i++) {
                double phase = seed * (1.17 + i * 0.13) + i * 2.399963;
                // Each mote cycles its life from 0 to 1 over a period of about 58 to 107 ticks,
                // offset by its phase; the envelope fades it in over the first quarter of its life
                // and out over the last 40 percent.
                double life = fraction(age / (58 + 11 * i + 5.0 * Math.sin(seed)) + phase);
                double envelope = smooth(life / 0.25) * smooth((1.0 - life) / 0.4);
                Vec3 mote = center.add(
                        Math.cos(phase + life * 0.75) * (0.21 + life * 0.65),
                        -0.22 + life * (0.95 + 0.17 * Math.cos(phase)),
                        Math.sin(phase + life * 0.75) * (0.21 + life * 0.65));
                FireGeometry.billboard(out, matrix, mote, event.getCamera().rotation(), 0.045, 0.045,
                        phase, 0, 1, RealmHurtVisuals.tint((i % 2 == 0) ? 0xfff1c7 : 0xcfeaf7, flash),
                        (float) (alpha * envelope * 0.48));
            }
            return;
        }
        int color = RealmHurtVisuals.tint(pass == 0 ? 0xebcc82 : 0xfff9df, flash);
        double charge = spirit.charging() ? 1.12 : 1.0;
        shell(out, matrix, center, size * (pass == 0 ? 0.205 : 0.13) * charge, size * 0.225, age * 0.5, seed, frame,
                color, (float) (alpha * (pass == 0 ? 0.88 : 0.56)));
        // Reversed velocity times 3.5, applied with weight t squared, bends the tendril tips back
        // against the direction of travel while roots stay at the core.
        Vec3 movement = spirit.getDeltaMovement().scale(-3.5);
        for (int strand = 0; strand < 4; strand++) {
            double phase = seed * (1.07 + strand * 0.11) + strand * 2.399963;
            double length = 0.68 + 0.19 * Math.sin(phase * 1.3);
            double angle = yaw + strand * 2.399963 + 0.2 * Math.sin(age * (0.016 + 0.002 * strand) + phase);
            Vec3 previous = null;
            for (int step = 0; step <= 14; step++) {
                double t = step / 14.0;
                double arc = angle + 0.6 * Math.sin(t * 3.3 + phase) + 0.1 * Math.sin(age * 0.024 + phase + t * 4.0);
                double reach = size * (0.055 + length * t);
                Vec3 point = center.add(Math.cos(arc) * reach,
                        size * (0.025 + 0.2 * Math.sin(t * Math.PI) - 0.39 * t * t),
                        Math.sin(arc) * reach).add(movement.scale(t * t));
                if (previous != null) {
                    double width = size * (0.024 + 0.085 * Math.sin(t * Math.PI)) * (1.0 - 0.8 * t)
                            * (pass == 0 ? 1.0 : 0.5);
                    tube(out, matrix, previous, point, width, frame,
                            (strand == 2 && pass == 0) ? RealmHurtVisuals.tint(0xd9e8df, flash) : color,
                            (float) (alpha * smooth((1.0 - t) / 0.32) * (pass == 0 ? 0.82 : 0.48)));
                }
                previous = point;
            }
        }
    }

    /**
     * Fractional part, always from 0 up to but not including 1, also for negatives: -0.25 gives
     * 0.75.
     */
    private static double fraction(double value) {
        return value - Math.floor(value);
    }

    /**
     * An 8 by 12 grid of quads, 96 in all, from the top pole (t 0) to the bottom pole (t 1), all
     * using the same texture frame.
     */
    private static void shell(VertexConsumer out, Matrix4f matrix, Vec3 center, double radius, double height,
                              double age, double seed, int frame, int color, float alpha) {
        for (int row = 0; row < 8; row++) for (int side = 0; side < 12; side++) {
            Vec3 a = sphere(center, row / 8.0, side / 12.0, radius, height, age, seed);
            Vec3 b = sphere(center, row / 8.0, (side + 1) / 12.0, radius, height, age, seed);
            Vec3 c = sphere(center, (row + 1) / 8.0, (side + 1) / 12.0, radius, height, age, seed);
            Vec3 d = sphere(center, (row + 1) / 8.0, side / 12.0, radius, height, age, seed);
            quad(out, matrix, a, b, c, d, frame, color, alpha);
        }
    }

    /**
     * A point on an ellipsoid with horizontal radius and vertical half-height, whose radius
     * ripples by up to 12 percent in a pattern that moves with age and seed.
     */
    private static Vec3 sphere(Vec3 center, double t, double u, double radius, double height, double age, double seed) {
        double angle = u * Math.PI * 2.0;
        double polar = t * Math.PI;
        double ripple = 1.0 + 0.12 * Math.sin(angle * 3.0 + polar * 4.0 + age * 0.028 + seed);
        double r = Math.sin(polar) * radius * ripple;
        return center.add(Math.cos(angle) * r, Math.cos(polar) * height, Math.sin(angle) * r);
    }

    /**
     * A six-sided prism from one point to the next, its far ring shrunk to 95 percent so chained
     * segments taper slightly.
     */
    private static void tube(VertexConsumer out, Matrix4f matrix, Vec3 from, Vec3 to, double radius,
                             int frame, int color, float alpha) {
        Vec3 direction = to.subtract(from).normalize();
        Vec3 side = direction.cross(new Vec3(0.0, 1.0, 0.0));
        // A nearly vertical segment gives an almost zero cross product with the up axis, so the x
        // axis is used to build the perpendicular basis instead.
        if (side.lengthSqr() < 1.0e-3) side = direction.cross(new Vec3(1.0, 0.0, 0.0));
        side = side.normalize();
        Vec3 up = direction.cross(side).normalize();
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3.0;
            double b = (i + 1) * Math.PI / 3.0;
            Vec3 p = side.scale(Math.cos(a) * radius).add(up.scale(Math.sin(a) * radius));
            Vec3 q = side.scale(Math.cos(b) * radius).add(up.scale(Math.sin(b) * radius));
            quad(out, matrix, from.add(p), from.add(q), to.add(q.scale(0.95)), to.add(p.scale(0.95)), frame, color, alpha);
        }
    }

    /**
     * UVs span 0.1 to 0.9 inside the frame's tenth of the texture, keeping samples inside that
     * frame's cell.
     */
    private static void quad(VertexConsumer out, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             int frame, int color, float alpha) {
        FireGeometry.vertex(out, matrix, a, 0.1F, (frame + 0.1F) / 10.0F, color, alpha);
        FireGeometry.vertex(out, matrix, b, 0.9F, (frame + 0.1F) / 10.0F, color, alpha);
        FireGeometry.vertex(out, matrix, c, 0.9F, (frame + 0.9F) / 10.0F, color, alpha);
        FireGeometry.vertex(out, matrix, d, 0.1F, (frame + 0.9F) / 10.0F, color, alpha);
    }

    /**
     * Smoothstep after clamping to 0..1: 0.25 gives 0.15625, 0.5 gives 0.5, and anything at or
     * beyond 1 gives 1.
     */
    private static double smooth(double t) {
        t = Math.clamp(t, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }
}
