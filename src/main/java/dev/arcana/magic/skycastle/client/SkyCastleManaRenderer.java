/*
 * Serves as the block entity renderer registered for sentinels. Each render call passes the
 * sentinel to SkyCastleManaClient.observe, and the culling settings keep those calls coming while
 * the room is far away or off screen.
 */
package dev.arcana.magic.skycastle.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.arcana.magic.skycastle.OverworldSkyCastleLayout;
import dev.arcana.magic.skycastle.SkyCastleSentinel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

/** Draws nothing itself; it only reports the sentinel to SkyCastleManaClient. */
public final class SkyCastleManaRenderer implements BlockEntityRenderer<SkyCastleSentinel> {
    public SkyCastleManaRenderer(BlockEntityRendererProvider.Context ignored) {}

    @Override public void render(SkyCastleSentinel source, float partial, PoseStack pose,
            MultiBufferSource buffer, int light, int overlay) {
        SkyCastleManaClient.observe(source);
    }

    @Override public boolean shouldRenderOffScreen(SkyCastleSentinel source) { return true; }
    /**
     * 384 blocks, beyond the 368 at which an engine's client fade reaches zero.
     */
    public int getViewDistance() { return 384; }

    @Override public AABB getRenderBoundingBox(SkyCastleSentinel source) {
        BoundingBox b = source.layoutVersion() >= 3 ? source.roomBounds()
                : OverworldSkyCastleLayout.bounds(
                source.getBlockPos().above(), source.layoutVersion());
        // BoundingBox maxima are inclusive block coordinates, so +5 on the max side matches -4 on
        // the min side. This gives a 4-block margin on every side except below, where it reaches
        // 28 blocks under the bottom.
        return new AABB(b.minX() - 4, b.minY() - 28, b.minZ() - 4,
                b.maxX() + 5, b.maxY() + 5, b.maxZ() + 5);
    }
}
