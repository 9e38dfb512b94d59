/*
 * Registers the angel renderer but defers drawing: each entity render call only creates or
 * refreshes a Presence in a static map keyed by entity id. The AFTER_PARTICLES level stage handler
 * then prunes stale entries and sorts the rest far to near. For each angel it derives fade-in
 * alpha, leave progress, hurt tint and flinch before animating and rendering the shared model in
 * three texture passes. The map is cleared on logout and when no level is loaded. The static model
 * is set only by the constructor, so nothing is drawn before a renderer exists.
 */
package dev.arcana.magic.realms.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.arcana.magic.realms.RealmAngel;
import dev.arcana.magic.realms.RealmSpirits;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Angel renderer. The entity render call only records that an angel is visible; the
 * angels are drawn translucently in the level stage event, fading in on appearance and
 * fading out when they stop being seen, fade or die.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class RealmAngelRenderer extends EntityRenderer<RealmAngel> {
    private static final ResourceLocation SKIN = ResourceLocation.withDefaultNamespace("textures/entity/villager/villager.png");
    private static final ResourceLocation CLOTH = ResourceLocation.withDefaultNamespace("textures/block/white_wool.png");
    private static final ResourceLocation GOLD = ResourceLocation.withDefaultNamespace("textures/block/gold_block.png");

    /**
     * born is backdated by up to 20 ticks of entity age, so an angel first seen when 20 or more
     * ticks old starts at full alpha. seen is the last time the entity render call ran.
     */
    private static final class Presence {
        final RealmAngel entity;
        final double born;
        double seen;

        Presence(RealmAngel entity, double now) {
            this.entity = entity;
            // With tickCount 5, born = now - 5, so the first frame's alpha is smooth(0.25) =
            // 0.156.
            this.born = now - Math.min(20, entity.tickCount);
            this.seen = now;
        }
    }

    /** Game-time presence per entity id; a new entity instance under the same id
     *  starts a fresh presence. */
    private static final Map<Integer, Presence> visible = new HashMap<>();
    private static RealmAngelModel model;

    public RealmAngelRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
        // Every construction overwrites the one shared model, which the level stage handler checks
        // for null.
        model = new RealmAngelModel();
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(RealmSpirits.ANGEL, RealmAngelRenderer::new);
    }

    @Override
    public ResourceLocation getTextureLocation(RealmAngel angel) {
        return SKIN;
    }

    @Override
    public void render(RealmAngel entity, float yaw, float partial, PoseStack pose,
            MultiBufferSource buffers, int light) {
        // Partial ticks are included so this time is in the same units as the draw pass.
        double now = (double) entity.level().getGameTime() + partial;
        Presence presence = visible.get(entity.getId());
        // The identity check gives a new entity that reuses an id its own fade-in.
        if (presence == null || presence.entity != entity) {
            presence = new Presence(entity, now);
            visible.put(entity.getId(), presence);
        }
        presence.seen = now;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        visible.clear();
    }

    /** Draws all visible angels after particles. */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || model == null) return;
        GuardClient.draw("Heaven angels (effects)", event.getPoseStack(), () -> draw(event));
    }

    private static void draw(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            visible.clear();
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = (double) mc.level.getGameTime() + partial;
        // Drops angels from another level, entries whose seen time lies ahead of now (game time
        // went back), and those unseen for more than 20 ticks.
        visible.values().removeIf(p -> p.entity.level() != mc.level
                || now < p.seen || now - p.seen > 20.0);
        Vec3 camera = event.getCamera().getPosition();
        ArrayList<Presence> sorted = new ArrayList<>(visible.values());
        // Farthest first, so nearer translucent angels blend over farther ones.
        sorted.sort(Comparator.comparingDouble((Presence p) ->
                p.entity.position().distanceToSqr(camera)).reversed());

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        PoseStack pose = event.getPoseStack();
        for (Presence presence : sorted) {
            RealmAngel angel = presence.entity;
            // Leaving takes the largest of unseen time, fading() and deathTime, each over 20
            // ticks, then smoothed: ten ticks unseen gives smooth(0.5) = 0.5.
            double leaving = smooth(Math.max((now - presence.seen) / 20.0,
                    Math.max(angel.fading(), angel.deathTime) / 20.0));
            // Alpha fades in over 20 ticks from born and fades out as leaving grows.
            double alpha = smooth((now - presence.born) / 20.0) * (1.0 - leaving);
            // Below 0.002 the alpha byte would truncate to 0 anyway.
            if (alpha < 0.002) continue;
            // The low 16 bits of the UUID over 997 give a stable per-angel phase between 0 and
            // about 65.7.
            double phase = (angel.getUUID().getLeastSignificantBits() & 0xFFFF) / 997.0;
            double ticks = angel.tickCount + partial;
            double hurt = RealmHurtVisuals.flash(angel, partial);
            double flinch = RealmHurtVisuals.flinch(angel, partial) * (1.0 - leaving);
            Vec3 at = angel.getPosition(partial).subtract(camera);
            int light = LevelRenderer.getLightColor(mc.level, angel.blockPosition());
            // Alpha goes in the top byte and the hurt-tinted RGB in the lower three.
            int color = ((int) (alpha * 255.0) << 24) | RealmHurtVisuals.tint(0xFFFFFF, hurt);

            model.animate(angel, ticks, phase, leaving, partial, flinch);
            pose.pushPose();
            // Bobs by 0.045 blocks and rises up to 0.8 blocks while leaving.
            pose.translate(at.x, at.y + 0.045 * Math.sin(ticks * 0.057 + phase) + leaving * 0.8, at.z);
            pose.mulPose(Axis.YP.rotationDegrees(180.0F - Mth.rotLerp(partial, angel.yBodyRotO, angel.yBodyRot)));
            // A struck angel recoils: pivot at the chest, pitch back, roll to a side.
            pose.translate(0.0, 0.95, 0.0);
            pose.mulPose(Axis.XP.rotationDegrees((float) (-15.0 * flinch)));
            pose.mulPose(Axis.ZP.rotationDegrees((float) (5.0 * Math.sin(phase) * flinch)));
            pose.translate(0.0, -0.95 - 0.06 * flinch, 0.0);
            // Flipping x and y puts the model's downward y into world space; the model is then
            // moved up 1.46 blocks so the sandal soles at 22.2/16 ≈ 1.39 blocks sit just above the
            // entity's position.
            pose.scale(-1.0F, -1.0F, 1.0F);
            pose.translate(0.0, -1.46, 0.0);
            // Shrinks to 85% at full leaving, about the origin just set.
            float size = (float) (1.0 - leaving * 0.15);
            pose.scale(size, size, size);

            RenderType skin = RenderType.entityTranslucent(SKIN);
            // Each batch is ended at once so every layer of this angel is drawn before the next
            // angel, keeping the far-to-near order.
            model.skin(pose, buffers.getBuffer(skin), light, OverlayTexture.NO_OVERLAY, color);
            buffers.endBatch(skin);
            RenderType cloth = RenderType.entityTranslucent(CLOTH);
            model.cloth(pose, buffers.getBuffer(cloth), light, OverlayTexture.NO_OVERLAY, color);
            buffers.endBatch(cloth);
            RenderType gold = RenderType.entityTranslucent(GOLD);
            model.gold(pose, buffers.getBuffer(gold), light, OverlayTexture.NO_OVERLAY, color);
            buffers.endBatch(gold);
            pose.popPose();
        }
    }

    /** Smoothstep of the value clamped to [0,1]. */
    private static double smooth(double value) {
        // For example, 0.25 gives 0.0625 × 2.5 = 0.156, and anything at or below 0 gives 0.
        double t = Math.clamp(value, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }
}
