/*
 * Tracks meditating bodies that join a client level and, once per client tick, keeps a looping
 * meditation clip playing on each live unwoken body, cancelling clips for bodies that woke or
 * left. BODIES holds the bodies seen, SEATED the playback handle per body id, and FAILED the ids
 * whose clip start threw. All three are emptied on logout; clips and failures are dropped whenever
 * the client level changes. FAILED is also emptied when the animation service's generation
 * changes, so failed bodies get another attempt.
 */
package dev.arcana.magic.arts.client.shadowtraining;

import com.mojang.logging.LogUtils;

import dev.arcana.animation.api.AnimationOptions;
import dev.arcana.animation.api.PlaybackHandle;
import dev.arcana.animation.pal.PalAnimationService;
import dev.arcana.magic.arts.shadowtraining.MeditatingBody;
import dev.arcana.magic.arts.shadowtraining.ShadowTrainingContent;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Client side of shadow training: registers the two renderers, keeps one
 * {@code arcana:meditate} clip playing on every unwoken {@link MeditatingBody},
 * and cancels it when the trainee wakes.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class ShadowTrainingClient {

    private ShadowTrainingClient() {}

    /**
     * Clip id handed to the animation service for every seated body.
     */
    static final String MEDITATE = "arcana:meditate";

    /**
     * Keyed by entity UUID, so a body that joins again replaces its old entry instead of being
     * tracked twice.
     */
    private static final Map<UUID, MeditatingBody> BODIES = new LinkedHashMap<>();
    private static final Map<UUID, PlaybackHandle> SEATED = new HashMap<>();
    // Bodies whose clip failed to start; not retried until the animation service reloads.
    private static final Set<UUID> FAILED = new HashSet<>();
    /**
     * Level seen on the last tick; tick compares it with the client's current level to detect a
     * world change or disconnect.
     */
    private static ClientLevel level;
    /**
     * Tick copies the service's generation here and clears FAILED whenever the two differ.
     */
    private static int generation = -1;

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ShadowTrainingContent.SHADOW, TrainingShadowRenderer::new);
        event.registerEntityRenderer(ShadowTrainingContent.BODY, MeditatingBodyRenderer::new);
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()
                && event.getEntity() instanceof MeditatingBody body) {
            // Only client-side joins are tracked; the body is not posed until the next tick.
            BODIES.put(body.getUUID(), body);
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void clear() {
        // Handles are cancelled before the map is cleared, since clearing alone would leave the
        // clips running with no handle to stop them.
        SEATED.values().forEach(PalAnimationService.INSTANCE::cancel);
        SEATED.clear();
        BODIES.clear();
        FAILED.clear();
        level = null;
    }

    /**
     * Does nothing when the body has no clip, so it can be called for a woken body on every tick.
     */
    private static void stand(UUID body) {
        PlaybackHandle handle = SEATED.remove(body);
        if (handle != null) PalAnimationService.INSTANCE.cancel(handle);
    }

    /** Once per client tick: keep one seated clip per live unwoken body, stand woken ones. */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.run("Shadow Training body pose", () -> {
            Minecraft mc = Minecraft.getInstance();
            // On a level change all clips and failure marks are dropped, and only bodies already
            // in the new level are kept.
            if (level != mc.level) {
                SEATED.values().forEach(PalAnimationService.INSTANCE::cancel);
                SEATED.clear();
                FAILED.clear();
                BODIES.values().removeIf(body -> body.level() != mc.level);
                level = mc.level;
            }
            // While paused, no clip is started or stopped.
            if (level == null || mc.isPaused()) return;

            PalAnimationService animation = PalAnimationService.INSTANCE;
            if (generation != animation.generation()) {
                generation = animation.generation();
                FAILED.clear();
            }
            Iterator<MeditatingBody> iterator = BODIES.values().iterator();
            while (iterator.hasNext()) {
                MeditatingBody body = iterator.next();
                UUID id = body.getUUID();
                if (body.isRemoved() || body.level() != level) {
                    // A removed body loses its failure mark too, so the set does not grow across
                    // bodies.
                    iterator.remove(); stand(id); FAILED.remove(id);
                    continue;
                }
                if (body.woken()) { stand(id); continue; }
                PlaybackHandle handle = SEATED.get(id);
                // A handle that has stopped playing falls through and is replaced by a fresh clip.
                if (handle != null && animation.isPlaying(handle)) continue;
                if (FAILED.contains(id) || !body.isAlive()) continue;
                // A body seen after it sat blends in only over what remains of the 14 ticks.
                long settled = level.getGameTime() - body.satAt();
                // Example: sat at tick 100 and seen at tick 110, settled is 10 and blendIn is 4;
                // at tick 120 it is 0; a satAt ahead of the clock still caps blendIn at 14.
                int blendIn = (int) Math.max(0, Math.min(14, 14 - settled));
                try {
                    SEATED.put(id, animation.play(body, MEDITATE, AnimationOptions.builder()
                            .layer("arcana:meditation")
                            .priority(650)
                            .loop(true).blendIn(blendIn).blendOut(8).build()));
                } catch (IllegalArgumentException | IllegalStateException
                         | UnsupportedOperationException error) {
                    // Marking the failure stops a new attempt, and a new warning, on every tick.
                    FAILED.add(id);
                    LogUtils.getLogger().warn("[Arcana] Shadow Training body cannot meditate", error);
                }
            }
        });
    }

    /** Snapshot of tracked bodies, playing clips and failures, for debugging. */
    public static Map<String, Object> debug() {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("bodies", BODIES.size());
        // Handles whose status is empty are left out of the list.
        out.put("clips", SEATED.values().stream()
                .map(PalAnimationService.INSTANCE::status).flatMap(Optional::stream)
                .map(Object::toString).toList());
        out.put("failed", FAILED.size());
        return out;
    }

}
