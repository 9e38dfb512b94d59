/*
 * Draws a translucent ice shell over players who are freezing in a vacuum dimension. A second copy
 * of the player model is drawn with the vanilla ice texture through an extra render layer added to
 * each player renderer. The client tick moves a per-player frost value toward the player's frozen
 * percentage and records it in FROST. The layer reads that value and interpolates it across
 * partial ticks, so the effect fades in and out smoothly.
 */
package dev.arcana.magic.realms.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;

import dev.arcana.magic.realms.SpaceEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Ice overlay on players freezing in a vacuum dimension, faded in and out per tick. */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class VacuumFrost {
    /**
     * Per player UUID, holds {last tick value, current value}. Entries exist only while a player
     * is frosted or fading out.
     */
    private static final Map<UUID, float[]> FROST = new HashMap<>();
    /**
     * Remembered so stale UUIDs can be dropped when the client changes or leaves its level.
     */
    private static ClientLevel level;

    private VacuumFrost() {}

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers event) {
        // The layer is added to each skin model's renderer.
        for (PlayerSkin.Model skin : event.getSkins()) {
            PlayerRenderer renderer = (PlayerRenderer) event.getSkin(skin);
            if (renderer != null) renderer.addLayer(new Layer(renderer));
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (level != mc.level) {
            FROST.clear();
            level = mc.level;
        }
        if (level == null || mc.isPaused()) return;
        for (AbstractClientPlayer player : level.players()) {
            // Outside a vacuum, or when the player is dead, the target is 0, so any existing entry
            // fades out.
            float target = player.isAlive()
                    && SpaceEnvironment.vacuum(level.dimension()) ? player.getPercentFrozen() : 0.0F;
            // Existing entries keep updating at a target of 0 until they have fully faded.
            if (target > 0.0F || FROST.containsKey(player.getUUID())) {
                float[] fade = FROST.computeIfAbsent(player.getUUID(), id -> new float[2]);
                fade[0] = fade[1];
                // The step is capped at 0.05 per tick, so going from 0 to full frost takes 20
                // ticks.
                fade[1] += Math.clamp(target - fade[1], -0.05F, 0.05F);
            }
        }
        // An entry is dropped once its player has left the level, or once both stored values are 0
        // and the interpolated strength can only be 0.
        FROST.entrySet().removeIf(entry -> level.getPlayerByUUID(entry.getKey()) == null
                || entry.getValue()[0] <= 0.0F && entry.getValue()[1] <= 0.0F);
    }

    private static final class Layer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        private static final ResourceLocation ICE =
                ResourceLocation.withDefaultNamespace("textures/block/ice.png");

        Layer(PlayerRenderer renderer) { super(renderer); }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light,
                AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                float partialTick, float ageInTicks, float headYaw, float headPitch) {
            float[] fade = FROST.get(player.getUUID());
            // Nothing is drawn in the first-person render pass.
            if (fade == null || player.isInvisible() || player.isSpectator()
                    || FirstPersonMode.isFirstPersonPass()) return;
            // Blends the last two tick values by partialTick. The overlay never exceeds 85%
            // opacity.
            float strength = (fade[0] + (fade[1] - fade[0]) * partialTick) * 0.85F;
            if (strength < 0.001) return;
            pose.pushPose();
            try {
                // Slightly enlarges the model so the ice draws just outside the skin instead of in
                // the same place.
                pose.scale(1.008F, 1.008F, 1.008F);
                // The alpha goes in the top byte; for example, full strength 0.85 gives 216.
                int color = Math.clamp((int) (strength * 255.0F), 0, 255) << 24 | 0x00B8E9FF;
                getParentModel().renderToBuffer(pose, buffers.getBuffer(RenderType.entityTranslucent(ICE)),
                        light, OverlayTexture.NO_OVERLAY, color);
            } finally {
                pose.popPose();
            }
        }
    }
}
