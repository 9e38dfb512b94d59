/*
 * Client-side singleton that owns animation definitions and every running playback. play checks
 * the entity, definition and assets, then adds a PalPlayback to the entity's stack: the library
 * layer for players, or a HumanoidState created here for other humanoids. Playbacks are tracked in
 * active by instance id until tick sees them inactive, removes them from their stack and keeps a
 * snapshot in the bounded recent map. Handle-based calls resolve through find, which also requires
 * the full handle to match. Most public methods throw off the client thread.
 */
package dev.arcana.animation.pal;

import com.mojang.logging.LogUtils;
import com.zigythebird.playeranim.animation.PlayerAnimResources;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.enums.PlayState;

import dev.arcana.animation.api.AnimationDefinition;
import dev.arcana.animation.api.AnimationOptions;
import dev.arcana.animation.api.AnimationService;
import dev.arcana.animation.api.BoneTransform;
import dev.arcana.animation.api.PlaybackEndReason;
import dev.arcana.animation.api.PlaybackHandle;
import dev.arcana.animation.api.PlaybackSnapshot;
import dev.arcana.animation.events.AnimationEventRouter;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class PalAnimationService implements AnimationService {
    public static final PalAnimationService INSTANCE = new PalAnimationService();

    /**
     * Keeps the stack a playback was added to, so retirement removes it from the right stack.
     */
    private record Active(LivingEntity entity, PalAnimationLayers layers, PalPlayback playback) {
    }

    /**
     * Per non-player entity stack and animation data, since these entities have no library-managed
     * layer.
     */
    static final class HumanoidState {
        final LivingEntity entity;
        final PalAnimationLayers layers = new PalAnimationLayers();
        final AnimationData data = new AnimationData(0f, 0f);

        HumanoidState(LivingEntity entity) {
            this.entity = entity;
        }
    }

    private final Map<String, AnimationDefinition> definitions = new LinkedHashMap<>();
    private final Map<UUID, Active> active = new LinkedHashMap<>();
    /**
     * Snapshots of finished playbacks by instance id; insertion order lets tick evict the oldest
     * first with pollFirstEntry.
     */
    private final LinkedHashMap<UUID, PlaybackSnapshot> recent = new LinkedHashMap<>();
    private final Map<UUID, HumanoidState> humanoids = new HashMap<>();
    /**
     * Listener exceptions are logged instead of propagating.
     */
    private final AnimationEventRouter events = new AnimationEventRouter(error ->
            LogUtils.getLogger().error("[Arcana] Animation event listener failed", error));
    /**
     * Incremented on each resetDefinitions call and exposed through generation().
     */
    private int generation;

    private static void requireClientThread() {
        if (!Minecraft.getInstance().isSameThread()) {
            throw new IllegalStateException("AnimationService requires the client thread");
        }
    }

    /**
     * Players are always supported; a null entity returns false. Other entities must be adults
     * whose renderer is a LivingEntityRenderer with a HumanoidModel.
     */
    @Override public boolean supports(LivingEntity entity) {
        if (entity instanceof AbstractClientPlayer) return true;
        return entity != null && !entity.isBaby()
                && Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity) instanceof LivingEntityRenderer<?, ?> renderer
                && renderer.getModel() instanceof HumanoidModel<?>;
    }

    /**
     * For players, returns the library layer registered under PalClientBootstrap.LAYER, or null if
     * it is missing or another type; for others, the humanoid stack or null.
     */
    public PalAnimationLayers layerFor(LivingEntity entity) {
        if (entity instanceof AbstractClientPlayer player) {
            var layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, PalClientBootstrap.LAYER);
            return layer instanceof PalAnimationLayers layers ? layers : null;
        }
        var state = humanoids.get(entity.getUUID());
        return state == null ? null : state.layers;
    }

    HumanoidState humanoid(LivingEntity entity) {
        return humanoids.get(entity.getUUID());
    }

    @Override public boolean seek(PlaybackHandle handle, float animationTick) {
        requireClientThread();
        Active value = find(handle);
        // Unknown, finished or fading playbacks cannot be sought.
        if (value == null || !value.playback.isActive() || value.playback.fadingOut()) return false;
        value.playback.seek(animationTick);
        return true;
    }

    @Override public boolean copyBonePose(LivingEntity entity, String bone, float partialTick, Vector3f position, Quaternionf rotation, Vector3f scale) {
        requireClientThread();
        return BoneTransformService.INSTANCE.copyBonePose(entity, bone, partialTick, position, rotation, scale);
    }

    /**
     * Registering an equal definition again is a no-op; a different definition under an existing
     * id throws and keeps the first.
     */
    @Override public void register(AnimationDefinition definition) {
        requireClientThread();
        AnimationDefinition prior = definitions.putIfAbsent(definition.id(), definition);
        if (prior != null && !prior.equals(definition)) {
            throw new IllegalArgumentException("Animation is already registered: " + definition.id());
        }
    }

    @Override public Collection<AnimationDefinition> definitions() {
        return List.copyOf(definitions.values());
    }

    public int generation() {
        return generation;
    }

    /**
     * Running playbacks are ended with RESOURCE_RELOAD before definitions are cleared. The
     * built-in casting test definition is registered first, so a loaded file with that id must
     * equal it or register throws.
     */
    public void resetDefinitions(Collection<AnimationDefinition> loaded) {
        requireClientThread();
        generation++;
        clear(PlaybackEndReason.RESOURCE_RELOAD);
        definitions.clear();
        register(AnimationDefinition.shared("arcana:casting_test_tp"));
        loaded.forEach(this::register);
    }

    /**
     * On success the returned handle is tracked until the playback finishes; any failed check
     * throws before the entity's stack is changed.
     */
    @Override public PlaybackHandle play(LivingEntity entity, String animationId, AnimationOptions options) {
        requireClientThread();
        if (!supports(entity)) throw new UnsupportedOperationException("PAL requires a player or an adult vanilla-compatible HumanoidModel; custom skeletons need their own adapter");
        if (!entity.isAlive() || entity.isRemoved() || entity.level() != Minecraft.getInstance().level) {
            throw new IllegalStateException("Entity is not alive in the current client world");
        }
        var definition = definitions.get(animationId);
        if (definition == null) throw new IllegalArgumentException("Unregistered animation: " + animationId);
        // Creates the humanoid state before layerFor, so a mob gets a stack on its first play; an
        // existing state is kept.
        if (!(entity instanceof AbstractClientPlayer)) humanoids.computeIfAbsent(entity.getUUID(), ignored -> new HumanoidState(entity));
        var layers = layerFor(entity);
        if (layers == null) throw new IllegalStateException("Arcana PAL layers unavailable");
        // A refused replacement throws here, before any asset lookup, leaving the current playback
        // running.
        layers.validateReplacement(options);
        var firstId = ResourceLocation.parse(definition.firstPersonAnimation());
        var thirdId = ResourceLocation.parse(definition.thirdPersonAnimation());
        // Both first- and third-person assets must exist, even if only one will be shown.
        if (!PlayerAnimResources.hasAnimation(firstId) || !PlayerAnimResources.hasAnimation(thirdId)) {
            throw new IllegalArgumentException("PAL asset missing for " + animationId);
        }
        var first = PlayerAnimResources.getAnimation(firstId);
        var third = PlayerAnimResources.getAnimation(thirdId);
        PalPlayback.validateCues(first);
        PalPlayback.validateCues(third);
        var handle = new PlaybackHandle(UUID.randomUUID(), entity.getUUID(), options.layer());
        // The controller supplier picks the player or humanoid controller; the last argument is
        // true only for the local player.
        var playback = new PalPlayback(handle, definition, options, first, third,
                () -> entity instanceof AbstractClientPlayer player
                        ? new PlayerAnimationController(player, (controller, state, setter) -> PlayState.STOP)
                        : new HumanoidPalController(),
                events, entity == Minecraft.getInstance().player);
        // A replaced playback stays in active until the next tick retires it.
        layers.add(playback);
        active.put(handle.instanceId(), new Active(entity, layers, playback));
        return handle;
    }

    private Active find(PlaybackHandle handle) {
        Active value = active.get(handle.instanceId());
        // A handle with a known instance id but a different entity or layer resolves to null.
        return value != null && value.playback.handle().equals(handle) ? value : null;
    }

    @Override public boolean stop(PlaybackHandle handle) {
        requireClientThread();
        Active value = find(handle);
        // Fading playbacks still count as active and can be stopped; returns false once finished.
        if (value != null && value.playback.isActive()) {
            value.playback.end(PlaybackEndReason.STOPPED, true);
            return true;
        }
        return false;
    }

    @Override public boolean cancel(PlaybackHandle handle) {
        requireClientThread();
        Active value = find(handle);
        return value != null && value.playback.cancel();
    }

    /**
     * Unlike seek and setSpeed, weight can still change while fading out.
     */
    public boolean setWeight(PlaybackHandle handle, float weight) {
        requireClientThread();
        Active value = find(handle);
        if (value == null || !value.playback.isActive()) return false;
        value.playback.setWeight(weight);
        return true;
    }

    @Override public boolean setSpeed(PlaybackHandle handle, float speed) {
        requireClientThread();
        // Speed is validated before lookup, so an invalid speed throws even for an unknown handle.
        AnimationOptions.requireSpeed(speed);
        Active value = find(handle);
        if (value == null || !value.playback.isActive() || value.playback.fadingOut()) return false;
        value.playback.setSpeed(speed);
        return true;
    }

    public boolean firstPerson(PlaybackHandle handle, boolean enabled) {
        requireClientThread();
        Active value = find(handle);
        // Only requires the handle to be tracked, not that it is still active.
        if (value == null) return false;
        value.playback.enableFirstPerson(enabled);
        return true;
    }

    /**
     * Live snapshot first, then a retired one, still matched on the full handle.
     */
    @Override public Optional<PlaybackSnapshot> status(PlaybackHandle handle) {
        requireClientThread();
        Active value = find(handle);
        if (value != null) return Optional.of(value.playback.snapshot());
        var old = recent.get(handle.instanceId());
        return old != null && old.handle().equals(handle) ? Optional.of(old) : Optional.empty();
    }

    public List<PlaybackSnapshot> playing(UUID entity) {
        requireClientThread();
        return active.values().stream()
                .filter(value -> value.entity.getUUID().equals(entity))
                .map(value -> value.playback.snapshot())
                .filter(PlaybackSnapshot::playing)
                .toList();
    }

    public int activeCount() {
        return active.size();
    }

    @Override public AnimationEventRouter events() {
        return events;
    }

    @Override public Optional<BoneTransform> getBoneTransform(LivingEntity entity, String bone, float partialTick) {
        requireClientThread();
        return BoneTransformService.INSTANCE.getBoneTransform(entity, bone, partialTick);
    }

    /**
     * Humanoid stacks advance only when the game is not paused, with partial tick 0 and velocity
     * from movement length; retirement and cleanup run even while paused.
     */
    public void tick() {
        requireClientThread();
        if (!Minecraft.getInstance().isPaused()) {
            for (var state : humanoids.values()) {
                state.data.setVelocity((float) state.entity.getDeltaMovement().length());
                state.data.setPartialTick(0f);
                state.layers.tick(state.data);
            }
        }

        var iterator = active.values().iterator();
        while (iterator.hasNext()) {
            Active value = iterator.next();
            // Removed, dead or other-level entities end as ENTITY_REMOVED and are retired in this
            // same pass.
            if (value.entity.isRemoved() || !value.entity.isAlive() || value.entity.level() != Minecraft.getInstance().level) {
                value.playback.end(PlaybackEndReason.ENTITY_REMOVED, true);
            }
            if (!value.playback.isActive()) {
                value.layers.remove(value.playback);
                recent.put(value.playback.handle().instanceId(), value.playback.snapshot());
                iterator.remove();
            }
        }
        // Keep only the most recent finished snapshots for status lookups
        while (recent.size() > 128) recent.pollFirstEntry();
        // Idle humanoid states are dropped; a later play creates a fresh one.
        humanoids.values().removeIf(state -> !state.layers.isActive());
        BoneTransformService.INSTANCE.cleanup();
        events.flush();
    }

    /**
     * Ends and detaches every playback, then wipes all tracking including recent, so status
     * returns empty for every earlier handle; the flush delivers the queued end events now.
     */
    public void clear(PlaybackEndReason reason) {
        requireClientThread();
        for (Active value : active.values()) {
            value.playback.end(reason, true);
            value.layers.remove(value.playback);
        }
        active.clear();
        humanoids.clear();
        recent.clear();
        BoneTransformService.INSTANCE.clear();
        BoneCaptureLayer.debug(null);
        events.flush();
    }
}
