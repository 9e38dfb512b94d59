/*
 * Renders the Glintblood skin for any player with a stored `GlintbloodSkin` state, one limb of the
 * parent model at a time. Brightness combines the state's presence, a level-based strength and a
 * decaying flare. In first person only the two arm parts are drawn, at half brightness.
 */
package dev.arcana.magic.arts.client.unique;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;

import dev.arcana.util.GuardClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;

/** Draws a worn Glintblood skin over the limbs of the parent player model; only the arms in first person. */
final class GlintbloodLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    GlintbloodLayer(PlayerRenderer renderer) {
        // The raw cast adapts the player renderer to the parent type this layer expects.
        super((RenderLayerParent) renderer);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float swing, float totalSwing, float partial, float ticks, float yaw, float pitch) {
        GlintbloodSkin.State state = GlintbloodSkin.state(player.getId());
        // A player with no stored state, or one who is invisible, draws nothing.
        if (state == null || player.isInvisible()) return;

        GuardClient.draw("Arcana Arts: Glintblood", pose, () -> {
            boolean first = FirstPersonMode.isFirstPersonPass();
            // skip players more than 64 blocks from the camera
            if (!first && player.distanceToSqr(
                    Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()) > 64.0 * 64.0) return;

            double now = GlintbloodSkin.now() + partial;
            // The flare falls linearly over ten ticks after `state.flare()`: five ticks later it
            // is 0.5.
            double flare = Math.max(0.0, 1.0 - (now - state.flare()) / 10.0);
            // Strength rises by 0.08 per level from 0.45 and caps at 1 from seven levels (0.45 +
            // 0.56).
            float strength = (float) Math.min(1.0, 0.45 + 0.08 * state.levels());
            // A fresh flare more than doubles brightness (×2.2), and first person halves it.
            float brightness = state.presence() * strength * (first ? 0.5f : 1.0f) * (float) (1.0 + 1.2 * flare);
            // Lilac is used while the flare stays above 0.05, which is about the first 9.5 ticks.
            int glow = flare > 0.05 ? GlintbloodLook.LILAC : GlintbloodLook.VIOLET;

            VertexConsumer tex = buffers.getBuffer(GlintbloodSkin.GLINT);
            PlayerModel<AbstractClientPlayer> model = getParentModel();
            ModelPart[] parts = GlintbloodSkin.parts(model);
            for (int index = 0; index < parts.length; index++) {
                // Parts 2 and 3 count as the arms. First person draws only those two, while third
                // person skips any part the model has hidden.
                boolean arm = index == 2 || index == 3;
                if (first && !arm) continue;
                if (!first && !parts[index].visible) continue;
                // The seed mixes the player id and the part index, so each limb's pattern differs.
                GlintbloodSkin.limb(pose, tex, parts[index], GlintbloodSkin.NAMES[index], player, now, glow,
                        brightness, player.getId() * 31 + index * 97);
            }
        });
    }
}
