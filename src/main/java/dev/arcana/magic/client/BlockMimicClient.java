package dev.arcana.magic.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;

import dev.arcana.magic.blockmimic.BlockMimicry;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.util.TriState;

/**
 * Client half of block mimicry. <ul>
 * <li>rendering: the first-person pass for the mimic itself is cancelled and the
 *     third-person body is replaced by the real block state; hands and name tag are hidden;</li>
 * <li>restraint: movement input zeroed, sprint stopped;</li>
 * <li>disguise changes: every observed material change refreshes the dimensions,
 *     bursts block particles, eases the block's scale back up over eight ticks and
 *     draws a fading ring.</li></ul>
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class BlockMimicClient {
    private static final String FEATURE = "Block Mimicry (client)";
    /**
     * Last observed mimic code per player. Weak keys let players who leave the level drop out
     * without explicit removal.
     */
    private static final Map<Player, Integer> SEEN = new WeakHashMap<>();
    /** Client rendering tick (pause-aware) at which each player's material last changed. */
    private static final Map<Player, Long> CHANGED = new WeakHashMap<>();
    private static final long TRANSITION = 8L; // game ticks of cosmetic scale transition
    private static ClientLevel level;
    private static long ticks;

    private BlockMimicClient() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Pre event) {
        Guard.run(FEATURE, BlockMimicClient::observe);
    }

    private static void observe() {
        Minecraft client = Minecraft.getInstance();
        // A new or absent level resets all state, so ticks and codes from the old world never
        // carry over.
        if (level != client.level) {
            clear();
            level = client.level;
        }
        // While paused, ticks stops advancing, so the scale transition and the rings freeze with
        // the game.
        if (level == null || client.isPaused()) return;
        ticks++;
        for (AbstractClientPlayer player : level.players()) {
            int code = BlockMimicry.code(player);
            Integer previous = SEEN.put(player, code);
            // First sighting is not a change: no burst or ring, only dimensions if a disguise is
            // already on.
            if (previous == null) {
                if (code >= 0) player.refreshDimensions(); // disguised before we watched
                continue;
            }
            // Unchanged code: nothing to do this tick.
            if (previous == code) continue;
            // Material changed — disguise taken or dropped.
            player.refreshDimensions();
            CHANGED.put(player, ticks);
            // The burst shows the new block, or the old one when a disguise is dropped.
            int showing = code >= 0 ? code : previous;
            // Particles only within 48 blocks of the camera.
            if (showing >= 0 && player.distanceToSqr(client.gameRenderer.getMainCamera().getPosition())
                    <= 48 * 48) {
                BlockParticleOption burst = new BlockParticleOption(ParticleTypes.BLOCK,
                        Block.stateById(showing >>> 1));
                for (int i = 0; i < 18; i++) {
                    RandomSource random = player.getRandom();
                    level.addParticle(burst,
                            player.getX() + (random.nextDouble() - 0.5) * 0.9,
                            player.getY() + 0.1 + random.nextDouble(),
                            player.getZ() + (random.nextDouble() - 0.5) * 0.9,
                            (random.nextDouble() - 0.5) * 0.15,
                            0.05 + random.nextDouble() * 0.12,
                            (random.nextDouble() - 0.5) * 0.15);
                }
            }
        }
        // Forget changes older than the 14-tick ring window.
        CHANGED.entrySet().removeIf(entry -> ticks - entry.getValue() > TRANSITION + 6);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void render(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        if (!BlockMimicry.active(player)) return;
        GuardClient.draw(FEATURE, event.getPoseStack(), () -> {
        Minecraft client = Minecraft.getInstance();
        // For the camera's own player in the first-person pass, nothing is drawn, so the block
        // never covers the view.
        if (FirstPersonMode.isFirstPersonPass() && player == client.getCameraEntity()) {
            event.setCanceled(true);
            return;
        }
        // Draw the real block at the player's box (feet at the box bottom, centred).
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // The try/finally keeps push and pop balanced even if block rendering throws.
        try {
        // Undo the player renderer's offset.
        pose.translate(0.0, -event.getRenderer().getRenderOffset(
                (AbstractClientPlayer) player, event.getPartialTick()).y, 0.0);
        // Cosmetic disguise change: ease the block from 0.8 back to full scale (ease-out cubic).
        float scale = player.getScale();
        Long changedAt = CHANGED.get(player);
        if (changedAt != null) {
            // Example: 4 ticks after a change, progress = 0.5 and the factor is 0.8 + 0.2 × 0.875
            // = 0.975. From 8 ticks on it is 1.
            double progress = Math.clamp((ticks - changedAt + event.getPartialTick()) / TRANSITION, 0.0, 1.0);
            scale *= (float) (0.8 + 0.2 * (1.0 - Math.pow(1.0 - progress, 3)));
        }
        pose.scale(scale, scale, scale);
        // Shifting by half a block centres the unit block on the player's x/z. The feet stay at y
        // 0.
        pose.translate(-0.5, 0.0, -0.5);
        client.getBlockRenderer().renderSingleBlock(BlockMimicry.state(player), pose,
                event.getMultiBufferSource(), event.getPackedLight(),
                OverlayTexture.NO_OVERLAY, ModelData.EMPTY, null);
        // Records the tick this player was drawn as a block; debug() reads it.
        DRAWN.put(player, ticks);
        // Cancelling suppresses the normal player body.
        event.setCanceled(true);
        } finally { pose.popPose(); }
        });
    }

    /** Last client game tick each disguised player was actually drawn as a block. */
    private static final Map<Player, Long> DRAWN = new WeakHashMap<>();

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hands(RenderHandEvent event) {
        LocalPlayer self = Minecraft.getInstance().player;
        if (self != null && BlockMimicry.active(self)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void name(RenderNameTagEvent event) {
        if (event.getEntity() instanceof Player player && BlockMimicry.active(player)) {
            event.setCanRender(TriState.FALSE); // we draw the block, not a body to name-tag
        }
    }

    /** Movement restraint at its client source. */
    @SubscribeEvent
    public static void input(MovementInputUpdateEvent event) {
        // Uses rooted rather than active, so restraint can differ from the visual disguise.
        if (!BlockMimicry.rooted(event.getEntity())) return;
        Input input = event.getInput();
        input.leftImpulse = 0;
        input.forwardImpulse = 0;
        input.shiftKeyDown = false;
        input.jumping = false;
        input.right = false;
        input.left = false;
        input.down = false;
        input.up = false;
        // Sprinting is cleared as well as the impulses.
        event.getEntity().setSprinting(false);
    }

    /** Read-only client slice of the disguise for the developer overlay. */
    public static java.util.Map<String, Object> debug() {
        var out = new java.util.LinkedHashMap<String, Object>();
        if (level != null) {
            for (AbstractClientPlayer player : level.players()) {
                if (!BlockMimicry.active(player)) continue;
                var entry = new java.util.LinkedHashMap<String, Object>(BlockMimicry.debug(player));
                // True if drawn within the last 2 ticks. The -100 default makes a never-drawn
                // player report false.
                entry.put("drawn", ticks - DRAWN.getOrDefault(player, -100L) <= 2);
                out.put(player.getUUID().toString(), entry);
            }
        }
        return out;
    }

    /** Expanding, fading rings under players whose material just changed. */
    @SubscribeEvent
    public static void effects(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (level == null || CHANGED.isEmpty()) return;
        GuardClient.draw(FEATURE, event.getPoseStack(), () -> {
            Minecraft client = Minecraft.getInstance();
            Vec3 camera = event.getCamera().getPosition();
            var bufferSource = client.renderBuffers().bufferSource();
            ArcanaWorldEffects effects = ArcanaWorldEffects.INSTANCE;
            // Partial tick is added so ring growth and fade run smoothly between client ticks.
            double clock = ticks + event.getPartialTick().getGameTimeDeltaPartialTick(false);
            for (var entry : CHANGED.entrySet()) {
                Player player = entry.getKey();
                double age = clock - entry.getValue();
                // Only ages from 0 to 14 ticks are drawn, and only within 48 blocks of the camera.
                if (age < 0 || age > 14 || player.distanceToSqr(camera) > 48 * 48) continue;
                // Example at age 7: alpha 75 of 150, and radius 0.66, growing from 0.48 to 0.84.
                int alpha = (int) (150 * (1.0 - age / 14));
                double radius = 0.48 + 0.36 * age / 14;
                ArcanaWorldEffects.flat(bufferSource.getBuffer(effects.material("ring")),
                        event.getPoseStack().last().pose(),
                        player.getX() - camera.x, player.getY() + 0.025 - camera.y, player.getZ() - camera.z,
                        radius, age * 0.04, effects.soulColor(player.getUUID()), alpha);
            }
        });
    }

    private static void clear() {
        SEEN.clear();
        CHANGED.clear();
        DRAWN.clear();
        // Nulling level makes the next observe() adopt the current level cleanly.
        level = null;
        ticks = 0;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }
}
