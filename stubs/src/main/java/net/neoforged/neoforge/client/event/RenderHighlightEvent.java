// Stand-in for NeoForge's RenderHighlightEvent: the outline around the looked-at block about to be drawn; cancelling hides it.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class RenderHighlightEvent extends Event {
    private final LevelRenderer levelRenderer;
    private final Camera camera;
    private final DeltaTracker deltaTracker;
    private final PoseStack poseStack;
    /**
     * This stub gives no getters for these fields or for the block target, unlike NeoForge, which
     * exposes each of them.
     */
    private final MultiBufferSource multiBufferSource;

    protected RenderHighlightEvent(LevelRenderer levelRenderer, Camera camera, DeltaTracker deltaTracker, PoseStack poseStack,
            MultiBufferSource multiBufferSource) {
        this.levelRenderer = levelRenderer;
        this.camera = camera;
        this.deltaTracker = deltaTracker;
        this.poseStack = poseStack;
        this.multiBufferSource = multiBufferSource;
    }

    public static class Block extends RenderHighlightEvent implements ICancellableEvent {
        private final BlockHitResult target;

        public Block(LevelRenderer levelRenderer, Camera camera, BlockHitResult target, DeltaTracker deltaTracker, PoseStack poseStack,
                MultiBufferSource multiBufferSource) {
            super(levelRenderer, camera, deltaTracker, poseStack, multiBufferSource);
            this.target = target;
        }
    }
}
