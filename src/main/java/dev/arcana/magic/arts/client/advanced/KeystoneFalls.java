/*
 * Draws the Keystone Art's falling blocks in the world. `add` turns pairs of effect points into
 * timed falls in a shared static list. Each level render after block entities draws every fall at
 * a height that accelerates from its start toward its landing y, and removes falls that have
 * finished. Logging out, or rendering with no level, empties the list.
 */
package dev.arcana.magic.arts.client.advanced;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Renders the Keystone Art's falling blocks: each block drops from its floating position
 * to its landing height. At most {@link #MOST} falls are kept, and logout clears them.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
final class KeystoneFalls {

    /**
     * Label passed to the Guard wrappers to identify this feature.
     */
    static final String FEATURE = "Arcana Arts: Keystone Sight (falling blocks)";

    /**
     * `from` is the floating start, `land` the landing y, `born` the start tick, `ticks` the
     * duration and `seed` is passed on to the cube renderer.
     */
    private record Fall(BlockState state, Vec3 from,
                        double land, double born, double ticks, int seed) {
    }

    /**
     * Shared by `add`, `draw` and `logout`, all on the client side.
     */
    private static final List<Fall> FALLS = new ArrayList<>();
    private static final int MOST = 640;

    private KeystoneFalls() {
    }

    /** Adopts a fall burst: even points are start positions, odd points carry (block state id, land y, ticks). */
    static void add(ArtsFrame f) {
        java.util.List<Vec3> pts = f.e.points();
        // Once MOST falls are held, the remaining pairs of the burst are dropped.
        for (int i = 0; i + 1 < pts.size() && FALLS.size() < MOST; i += 2) {
            Vec3 at = pts.get(i), info = pts.get(i + 1);
            // The duration is at least 2 ticks so the progress division never uses zero or a tiny
            // duration, and the land y is raised by 0.5.
            FALLS.add(new Fall(Block.stateById((int) info.x),
                    at, info.y + 0.5, f.e.born(), Math.max(2, info.z), f.seed() + i));
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Only one stage is used, so falls are drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return;
        // Skips the guarded draw entirely when nothing is falling.
        if (FALLS.isEmpty()) return;
        GuardClient.draw(FEATURE, event.getPoseStack(), () -> draw(event));
    }

    private static void draw(RenderLevelStageEvent event) {
        var mc = Minecraft.getInstance();
        // Without a level, pending falls are dropped instead of drawn.
        if (mc.level == null) {
            FALLS.clear();
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // The partial tick keeps the fall smooth between game ticks.
        double now = (double) mc.level.getGameTime() + partial;
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        Iterator<Fall> it = FALLS.iterator();
        while (it.hasNext()) {
            Fall f = it.next();
            // Progress runs 0 to 1 over the fall's duration; example born 100, ticks 20, now 110
            // gives t = 0.5.
            double t = (now - f.born) / f.ticks;
            if (t >= 1) {
                it.remove();
                continue;
            }
            if (t < 0) t = 0; // held at the floating height until its start tick
            // With t = 0.5 the block has covered 0.25 of the drop, so it speeds up toward the
            // landing.
            double y = f.from.y + (f.land - f.from.y) * (t * t); // accelerating fall
            QuarryBladeBlocks.cube(f.state, new Vec3(f.from.x, y, f.from.z), null, 0.98,
                    (float) (t * t * 1.2), f.seed, cam, pose, buffers);
        }
        // Flushes the buffered cube geometry for each block sheet so it is drawn within this
        // stage.
        buffers.endBatch(Sheets.solidBlockSheet());
        buffers.endBatch(Sheets.cutoutBlockSheet());
        buffers.endBatch(Sheets.translucentCullBlockSheet());
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears falls left from the previous world so they do not replay after the next login.
        Guard.always(FEATURE, FALLS::clear);
    }
}
