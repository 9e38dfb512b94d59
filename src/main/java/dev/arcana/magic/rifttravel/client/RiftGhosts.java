/*
 * Keeps short-lived copies of rift gates that have left the client level, so their closing or
 * healing animation can play out. On leave, the gate's last state is mapped to CLOSING or HEALING
 * with a start tick and tail length, and a snapshot view is stored together with the renderer's
 * memory; at most MAX are kept, dropping the oldest first. Each client tick prunes expired ghosts,
 * and each AFTER_ENTITIES frame draws the rest through RiftGateRenderer with distance and frustum
 * culling. The list belongs to one ClientLevel and is cleared when the level changes or on logout.
 */
package dev.arcana.magic.rifttravel.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.arcana.magic.rifttravel.RiftGate;
import dev.arcana.magic.rifttravel.RiftTravelBalance;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * Разрывы, которых уже нет в мире: после ухода сущности ядра клиент доигрывает его
 * схлопывание ({@code CLOSING}) или затягивание ({@code HEALING}) по последнему
 * {@link RiftMesh.View}. Призраки живут не дольше своего хвоста анимации.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class RiftGhosts {

    /**
     * Cap on live ghosts; past it, the oldest one is evicted.
     */
    private static final int MAX = 16;
    /** Длительность хвоста схлопывания, в тиках. */
    private static final int CLOSE_TAIL = 64;
    /** Длительность хвоста затягивания, в тиках. */
    private static final int HEAL_TAIL = 26;

    /**
     * since is the game tick the animation counts from, and tail is its length in ticks.
     */
    private record Ghost(
            RiftMesh.View view, RiftMesh.Memory memory, RiftGate.State state, long since, int tail) {
    }

    /**
     * Kept in insertion order, so the first element is always the oldest.
     */
    private static final List<Ghost> GHOSTS = new ArrayList<>();
    private static ClientLevel level;

    private RiftGhosts() {
    }

    /** Сколько призраков доигрывает анимацию прямо сейчас. */
    static int count() {
        return GHOSTS.size();
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        // Only client-side gate removals matter here.
        if (!(event.getEntity() instanceof RiftGate gate) || !event.getLevel().isClientSide()) return;
        Guard.run("Rift Travel (effects)", () -> {
            Minecraft mc = Minecraft.getInstance();
            // Память рендерера о гейте снимается в любом случае, даже если призрак не нужен.
            var memory = RiftGateRenderer.forget(gate.getId());
            if (event.getLevel() != mc.level) return;
            Level current = event.getLevel();
            if (!(current instanceof ClientLevel client)) return;
            // Ghosts from a previous level are dropped before adding one for this level.
            if (level != client) {
                GHOSTS.clear();
                level = client;
            }

            long now = client.getGameTime();
            RiftGate.State state = gate.state();
            RiftGate.State next;
            long since;
            switch (state) {
                // A gate already closing or healing keeps its own start tick, so the animation
                // continues instead of restarting.
                case CLOSING, HEALING -> {
                    next = state;
                    since = gate.since();
                }
                // A seam or dormant gate heals starting from now, and any other state closes
                // starting from now.
                case SEAM, DORMANT -> {
                    next = RiftGate.State.HEALING;
                    since = now;
                }
                default -> {
                    next = RiftGate.State.CLOSING;
                    since = now;
                }
            }
            // For example, CLOSING with since 100 at tick 170 has run 70 ticks, at least the
            // 64-tick tail, so no ghost is made.
            int tail = next == RiftGate.State.CLOSING ? CLOSE_TAIL : HEAL_TAIL;
            // Анимация уже доиграна — призрак не нужен.
            if (now - since >= tail) return;

            // Snapshot of the gate at partial tick 0, taken before it is gone.
            RiftMesh.View view = RiftMesh.View.of(gate, 0F);
            while (GHOSTS.size() >= MAX) GHOSTS.removeFirst();
            // Falls back to fresh memory when the renderer had none for this gate.
            GHOSTS.add(new Ghost(view, memory == null ? new RiftMesh.Memory() : memory, next, since, tail));
        });
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.always("Rift Travel (effects)", () -> {
            Minecraft mc = Minecraft.getInstance();
            if (level != mc.level) {
                GHOSTS.clear();
                level = mc.level;
            }
            if (level == null || GHOSTS.isEmpty()) return;
            long now = level.getGameTime();
            // A ghost is removed once more than tail ticks have passed since its start.
            GHOSTS.removeIf(ghost -> now - ghost.since() > ghost.tail());
        });
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || GHOSTS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        // Ghosts from another level are not drawn; the next tick clears them.
        if (mc.level == null || mc.level != level) return;

        PoseStack pose = event.getPoseStack();
        GuardClient.draw("Rift Travel (effects)", pose, () -> {
            Vec3 camera = event.getCamera().getPosition();
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            // Fractional world time in ticks, which is the clock the ghost animation runs on.
            double clock = (double) level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
            try {
                for (Ghost ghost : GHOSTS) {
                    RiftMesh.View v = ghost.view().as(ghost.state(), ghost.since(), clock);
                    double dx = v.x() - camera.x;
                    double dy = v.y() - camera.y;
                    double dz = v.z() - camera.z;
                    // Ghosts more than 128 blocks away are skipped.
                    if (dx * dx + dy * dy + dz * dz > 128D * 128D) continue;
                    // Culling box half-width: the larger of half the rift width plus margin and
                    // the throat depth plus one block.
                    double reach = Math.max(v.width() / 2D + 1.2,
                            RiftTravelBalance.throatDepth(v.height()) + 1D);
                    AABB box = new AABB(v.x() - reach, v.y() - 1D, v.z() - reach,
                            v.x() + reach, v.y() + v.height() + 1.2, v.z() + reach);
                    if (!event.getFrustum().isVisible(box)) continue;
                    // Light is sampled half a block above the gate base.
                    int light = LevelRenderer.getLightColor(level,
                            BlockPos.containing(v.x(), v.y() + 0.5D, v.z()));
                    pose.pushPose();
                    try {
                        pose.translate(dx, dy, dz);
                        // The pose is moved to the gate, and the negated offset gives the renderer
                        // the camera position relative to the gate.
                        RiftGateRenderer.draw(v, ghost.memory(), pose.last().pose(), buffers, -dx, -dy, -dz, light);
                    } finally {
                        pose.popPose();
                    }
                }
            } finally {
                // Flushes the void material batches even if a ghost fails to draw.
                RiftVoidMaterial.flush(buffers);
            }
        });
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        Guard.always("Rift Travel (effects)", () -> {
            GHOSTS.clear();
            level = null;
            // Also clears the renderer's per-gate memory, so nothing carries over to the next
            // session.
            RiftGateRenderer.clear();
        });
    }
}
