/*
 * Keeps a capped list of client-side moving-piston block entities and draws each one every frame
 * through the vanilla block-entity renderer. Entries come in through add, are pruned during
 * drawing once they are removed or no longer the block entity at their position, and the whole
 * list is cleared when the level is gone or the player logs out. The list is static state shared
 * by add, the render pass and logout.
 */
package dev.arcana.magic.arts.client.intermediate;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Renders the client-side sliding blocks installed by the Piston Palm. Each
 * tracked moving block entity is drawn through the vanilla
 * {@link BlockEntityRenderDispatcher} after the block-entity stage, and leaves
 * the set once it is removed or no longer the block entity at its position.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class PistonPalmSliding {
    /** Feature name passed to the guarded calls. */
    static final String FEATURE = "Arcana Arts: Piston Palm (sliding blocks)";
    /**
     * Cap on tracked entries: once 96 are held, add ignores further blocks, which then stay in the
     * level but are not drawn here.
     */
    private static final int MOST = 96;
    private static final List<PistonMovingBlockEntity> SLIDING = new ArrayList<>();

    private PistonPalmSliding() {
    }

    /**
     * Called by the palm's slide helper right after it installs the block entity in the level.
     */
    static void add(PistonMovingBlockEntity block) {
        if (SLIDING.size() < MOST) {
            SLIDING.add(block);
        }
    }

    static int count() {
        return SLIDING.size();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Acts only in the stage after block entities; an empty list skips the guarded draw call
        // entirely.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES
                || SLIDING.isEmpty()) {
            return;
        }
        GuardClient.draw(FEATURE, event.getPoseStack(), () -> draw(event));
    }

    private static void draw(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // With no level, no entry can be checked against it, so all of them are dropped.
            SLIDING.clear();
            return;
        }
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        BlockEntityRenderDispatcher dispatcher = mc.getBlockEntityRenderDispatcher();
        boolean any = false;
        Iterator<PistonMovingBlockEntity> it = SLIDING.iterator();
        while (it.hasNext()) {
            PistonMovingBlockEntity be = it.next();
            BlockPos pos = be.getBlockPos();
            // Drop entries that were removed or replaced in the level.
            if (be.isRemoved() || level.getBlockEntity(pos) != be) {
                // Removing through the iterator keeps the loop valid while the list shrinks.
                it.remove();
                continue;
            }
            pose.pushPose();
            // The renderer draws in block-local coordinates, so the pose moves to the block's
            // corner relative to the camera; a block at x=10 seen from x=8.5 shifts by 1.5.
            pose.translate(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);
            dispatcher.render(be, partial, pose, buffers);
            pose.popPose();
            any = true;
        }
        // No flush when every entry was dropped this frame.
        if (!any) {
            return;
        }
        // Flush the batches the moving-block renderer drew into.
        buffers.endBatch(RenderType.solid());
        buffers.endBatch(RenderType.cutoutMipped());
        buffers.endBatch(RenderType.cutout());
        buffers.endBatch(RenderType.translucentMovingBlock());
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Entries belong to the level being left, so they are all released on logout.
        Guard.always(FEATURE, SLIDING::clear);
    }
}
