package dev.arcana.magic.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.arcana.magic.server.ArcanaTornado;
import dev.arcana.util.GuardClient;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Draws the tornado as its debris: the real blocks it carries, tumbling
 * around the entity, with the per-frame work inside the {@link GuardClient}
 * boundary.
 */
public final class TornadoRenderer extends EntityRenderer<ArcanaTornado> {
    /**
     * Draws the tornado as the blocks it carries rather than as a model, so it casts no shadow.
     */
    public TornadoRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0f;
    }

    @Override
    public ResourceLocation getTextureLocation(ArcanaTornado tornado) {
        // Debris is drawn from block models, so the block atlas serves as its texture.
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(ArcanaTornado tornado, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        GuardClient.draw("Tornado (effects)", pose, () -> {
            // Queued before the debris check so the tornado's other effects are drawn even when it
            // carries nothing.
            TornadoClient.INSTANCE.queue(tornado);
            List<ArcanaTornado.Debris> torn = tornado.debris();
            if (torn.isEmpty()) {
                return;
            }
            BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
            Level level = tornado.level();
            // Partial-tick time keeps the orbit and spin smooth between ticks.
            double now = (double) level.getGameTime() + partial;
            // Every piece orbits the entity's interpolated position.
            Vec3 foot = tornado.getPosition(partial);
            for (var d : torn) {
                Vec3 at = ArcanaTornado.debrisAt(foot, tornado.size(), tornado.age(partial), tornado.seed(), d, now);
                double since = now - d.born();
                pose.pushPose();
                // debrisAt returns a world position; the pose is already at the entity, so only
                // the offset from foot is applied.
                pose.translate(at.x - foot.x, at.y - foot.y, at.z - foot.z);
                // Each piece tumbles at its own rate, derived from its seed.
                pose.mulPose(Axis.YP.rotationDegrees((float) (since * (7 + (d.seed() & 7)))));
                pose.mulPose(Axis.XP.rotationDegrees((float) (since * (5 + (d.seed() >> 3 & 7)) + d.seed())));
                // Pieces are drawn smaller unless the tornado is giant.
                float scale = tornado.giant() ? 1f : 0.6f;
                pose.scale(scale, scale, scale);
                // Centre the block on the pivot so it rotates about its middle.
                pose.translate(-0.5, -0.5, -0.5);
                blocks.renderSingleBlock(d.state(), pose, buffers,
                        LevelRenderer.getLightColor(level, BlockPos.containing(at)),
                        OverlayTexture.NO_OVERLAY, ModelData.EMPTY, null);
                pose.popPose();
            }
        });
    }
}
