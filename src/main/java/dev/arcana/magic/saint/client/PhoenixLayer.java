/*
 * Adds phoenix wings to the player renderer. render drops invisible players, spectators and the
 * first-person pass, then hands drawing to GuardClient.draw. draw first confirms an active phoenix
 * effect targets this player, then anchors the pose stack to the model's body. For each material
 * pass it fetches that pass's buffer and calls PhoenixFlames.wings for every matching effect. The
 * pose push is undone in a finally block.
 */
package dev.arcana.magic.saint.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;

import dev.arcana.magic.saint.SaintVisuals;
import dev.arcana.util.GuardClient;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;

/** Draws phoenix wings on a player's back while their phoenix effect is in phase 1 or 3; skipped for invisible players, spectators and the first-person pass. */
final class PhoenixLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    PhoenixLayer(PlayerRenderer renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poses, MultiBufferSource buffers, int light, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick, float ticks, float yaw, float pitch) {
        if (player.isInvisible() || player.isSpectator()) return;
        if (FirstPersonMode.isFirstPersonPass()) return;
        GuardClient.draw("Saint spell effects", poses, () -> draw(poses, buffers, player, partialTick));
    }

    private void draw(PoseStack poses, MultiBufferSource buffers, AbstractClientPlayer player, float partialTick) {
        // Only players targeted by a phoenix effect (kind 7) in phase 1 or 3 get wings
        boolean riding = false;
        // This pre-check avoids pushing a pose or opening buffers when no wings apply.
        for (var fx : SaintClient.phoenixStates())
            if (fx.kind() == 7 && fx.target().equals(player.getUUID())
                    && (fx.phase() == 1 || fx.phase() == 3))
            { riding = true; break; }
        if (!riding) return;
        poses.pushPose();
        try {
            ((PlayerModel<?>) getParentModel()).body.translateAndRotate(poses);
            poses.translate(0, 0.18, 0.18); // up and behind, onto the back
            poses.scale(1, -1, 1); // flip Y so wing geometry points up
            // The pass index selects both the buffer and the geometry wings builds, so it must
            // match the MATERIALS order.
            for (int pass = 0; pass < PhoenixFlames.MATERIALS.length; pass++) {
                VertexConsumer out = buffers.getBuffer(PhoenixFlames.MATERIALS[pass]);
                for (var fx : SaintClient.phoenixStates()) {
                    if (fx.kind() != 7 || !fx.target().equals(player.getUUID())) continue;
                    if (fx.phase() != 1 && fx.phase() != 3) continue;
                    // The view is rebuilt on each pass, once per effect.
                    SaintClient.PhoenixView view = SaintClient.phoenixView(fx, partialTick);
                    // Effects whose alpha is 0.002 or less are skipped.
                    if (view.alpha() > 0.002) PhoenixFlames.wings(out, poses.last().pose(), view, pass);
                }
            }
        } finally {
            // Popping in finally keeps the pose stack balanced if wing drawing throws.
            poses.popPose();
        }
    }
}
