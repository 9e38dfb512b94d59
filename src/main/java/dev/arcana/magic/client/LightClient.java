package dev.arcana.magic.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;

import dev.arcana.animation.api.AnimationOptions;
import dev.arcana.animation.api.BoneTransform;
import dev.arcana.animation.api.PlaybackHandle;
import dev.arcana.animation.pal.PalAnimationLayers;
import dev.arcana.animation.pal.PalAnimationService;
import dev.arcana.animation.pal.PalPlayback;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.server.WildShape;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import it.unimi.dsi.fastutil.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The Guiding Light effect, cosmetic only. While lit, a warm glowing orb hovers over the caster's off hand, which a
 * looping PAL pose holds up. In first person the off arm is raised and drawn here, unless the off hand holds
 * something, a map owns both hands, or a bow or crossbow keeps the off hand down.
 * <p>
 * Everything here is client state, never saved. The pose plays in third person only; its first-person mode is
 * switched on only when no other first-person pose is active.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class LightClient {
    public static final LightClient INSTANCE = new LightClient();

    public static final String SPELL = "arcana:guiding_light";

    private static final String POSE = "arcana:light_hold";

    // Orb colours.
    private static final int WARM = 0xFFE9B8;
    private static final int CORE = 0xFFFBF0;

    /**
     * The players lit, mapped to the tick of their last packet. Entries lapse if the beats stop. This
     * drives the idle hold for other players.
     */
    private final Map<UUID, Long> lit = new HashMap<>();

    private record Pose(PlaybackHandle handle, boolean mirrored) {
    }

    /** Per-player looping idle-hold pose handles. */
    private final Map<UUID, Pose> poses = new HashMap<>();
    /** The PAL idle-hold pose resource is missing; stop retrying until its manager reloads. */
    private boolean poseMissing;
    private int poseGeneration = -1;
    /** True while a two-handed item (map) in the main hand owns both arms, so the off hand stands down. */
    private boolean twoHandedMap;

    // The off-hand arm raise, 0 down to 1 fully lifted.
    private double raise;
    private double raiseO;

    private long tick;

    // The two orb passes: depth-tested for the world, and without depth test for the held hand in 1st person.
    // Created lazily.
    private RenderType glow;
    private RenderType overlay;

    private final Vector3f tip = new Vector3f();
    // Scratch outputs for the PAL bone sampler; only the position is used.
    private final Vector3f boneScale = new Vector3f();
    private final Quaternionf boneRotation = new Quaternionf();

    private LightClient() {
    }

    @SubscribeEvent
    public static void tick(final ClientTickEvent.Post event) {
        Guard.run("Guiding Light (effects)", () -> INSTANCE.update());
    }

    @SubscribeEvent
    public static void hand(final RenderHandEvent event) {
        GuardClient.draw("Guiding Light (effects)", event.getPoseStack(), () -> INSTANCE.firstPerson(event));
    }

    @SubscribeEvent
    public static void world(final RenderLevelStageEvent event) {
        GuardClient.draw("Guiding Light (effects)", event.getPoseStack(), () -> {
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                INSTANCE.thirdPerson(event);
            }
        });
    }

    @SubscribeEvent
    public static void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
        Guard.always("Guiding Light (effects)", () -> INSTANCE.clear());
    }

    /** Applies a Guiding Light on/off beat for a remote player. */
    public void presence(final MagicPackets.Presence value) {
        if (value.lit()) {
            this.lit.put(value.player(), this.tick);
        } else {
            this.lit.remove(value.player());
        }
    }

    /**
     * Whether the player currently has Guiding Light: the local player from their own passives, everyone else from
     * the server's presence beats, which lapse in {@link #update}.
     */
    private boolean lit(final Player player) {
        if (player == Minecraft.getInstance().player) {
            return MagicClient.INSTANCE.has("passives", SPELL);
        }
        return this.lit.containsKey(player.getUUID());
    }

    private void update() {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            this.clear();
            return;
        }
        if (mc.isPaused()) {
            return; // nothing advances while paused
        }
        this.tick++;

        // A lapsed beat retires the light.
        final long stale = 40L;
        // A player stays lit only while their beats keep coming: one not refreshed within 40 ticks
        // (about two seconds at 20 ticks a second) is dropped. An entry stamped at tick 100
        // survives through tick 140 and goes at tick 141.
        this.lit.values().removeIf(last -> this.tick - last > stale);

        // The off-hand lift, eased toward its target, driven by the local player's own light.
        final boolean mine = mc.player.isAlive() && this.lit(mc.player);
        final boolean up = mine && !offHandHidden(mc.player);
        this.raiseO = this.raise;
        // The easing is asymmetric: each tick closes 22% of the gap while rising and 30% while
        // falling, so the arm drops faster than it lifts. From 0, one tick of rising gives 0.22,
        // the next 0.39.
        this.raise += ((up ? 1 : 0) - this.raise) * (up ? 0.22 : 0.30);
        // Snap to zero below 0.01, because the geometric falloff never reaches zero by itself;
        // firstPerson tests the lift against 0.001.
        if (!up && this.raise < 0.01) {
            this.raise = 0.0;
        }

        final PalAnimationService anim = PalAnimationService.INSTANCE;
        final Set<UUID> live = new HashSet<>();
        // A new animation generation means the pose resources may have reloaded, so a pose that
        // went missing gets one fresh attempt.
        if (this.poseGeneration != anim.generation()) {
            this.poseGeneration = anim.generation();
            this.poseMissing = false;
        }

        for (final AbstractClientPlayer player : mc.level.players()) {
            if (!player.isAlive() || !this.lit(player)) {
                continue;
            }
            live.add(player.getUUID());

            // The idle hold and the first-person raise are independent: the raise can be blocked (bow, crossbow)
            // while the pose still plays, so keep the two apart.
            Pose pose = this.poses.get(player.getUUID());
            final boolean off = player.getMainArm() == HumanoidArm.LEFT; // mirror the pose for left-handed players
            // Restart the pose when it is absent, has stopped, or was mirrored for the other main
            // arm; swapping handedness needs a new playback because mirroring is fixed at start.
            if (!this.poseMissing && (pose == null || !anim.isPlaying(pose.handle) || pose.mirrored != off)) {
                try {
                    pose = new Pose(anim.play(player, POSE, AnimationOptions.builder()
                            .layer("arcana:light").priority(760).loop(true)
                            .blendIn(5).blendOut(5)
                            .firstPerson(false).mirrored(off).build()), off);
                    this.poses.put(player.getUUID(), pose);
                } catch (final IllegalArgumentException | IllegalStateException failure) {
                    this.poseMissing = true;
                    LogUtils.getLogger().warn("[Arcana] Light pose unavailable: {}", failure.getMessage());
                }
            }
            // Only the local player's pose gets first-person mode, and only while no other
            // playback wants it, so the light never takes over another first-person animation.
            if (pose != null && player == mc.player) {
                anim.firstPerson(pose.handle, !otherFirstPerson(player, pose.handle));
            }
        }

        // Cancel and drop poses for players who left, died or went unlit this tick; `live` was
        // filled in the loop above.
        for (final Iterator<Map.Entry<UUID, Pose>> it = this.poses.entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry<UUID, Pose> entry = it.next();
            if (!live.contains(entry.getKey())) {
                anim.cancel(entry.getValue().handle);
                it.remove();
            }
        }
    }

    /**
     * Whether any other active PAL playback on {@code player} has its first-person mode enabled, besides the
     * light's own pose.
     */
    private static boolean otherFirstPerson(final Player player, final PlaybackHandle light) {
        final PalAnimationLayers layers = PalAnimationService.INSTANCE.layerFor(player);
        if (layers == null) {
            return false;
        }
        for (final Pair<Integer, IAnimation> layer : layers.getLayers()) {
            if (!(layer.right() instanceof PalPlayback playback) || !playback.isActive()
                    || playback.handle().equals(light)) {
                continue;
            }
            if (playback.getFirstPersonMode().isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a bow or crossbow keeps the off hand lowered: while one is being used from the main hand, or while a
     * charged crossbow is held in the main hand. Without a bow or crossbow in either hand the arm is free.
     */
    private static boolean offHandHidden(final Player player) {
        final ItemStack main = player.getMainHandItem();
        final ItemStack off = player.getOffhandItem();
        if (!main.is(Items.BOW) && !off.is(Items.BOW) && !main.is(Items.CROSSBOW) && !off.is(Items.CROSSBOW)) {
            return false;
        }
        if (player.isUsingItem()) {
            final ItemStack used = player.getUseItem();
            return (used.is(Items.BOW) || used.is(Items.CROSSBOW))
                    && player.getUsedItemHand() == InteractionHand.MAIN_HAND;
        }
        return main.is(Items.CROSSBOW) && CrossbowItem.isCharged(main);
    }

    private RenderType glow() {
        if (this.glow == null) {
            this.glow = orbType("arcana_light_orb", true);
        }
        return this.glow;
    }

    private RenderType overlay() {
        if (this.overlay == null) {
            this.overlay = orbType("arcana_light_orb_held", false);
        }
        return this.overlay;
    }

    /**
     * The two types differ only in depth testing. Colour is written but depth is not, so the
     * additive orb never hides what lies behind it.
     */
    private static RenderType orbType(final String name, final boolean depth) {
        return RenderType.create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(
                                ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/light_orb.png"),
                                true, false))
                        .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .setDepthTestState(depth ? RenderStateShard.LEQUAL_DEPTH_TEST : RenderStateShard.NO_DEPTH_TEST)
                        .createCompositeState(false));
    }

    /**
     * First person: raise the off arm into the Guiding Light pose (by the shared raise) and draw the orb just over
     * the hand. Only drawn while the off hand is empty and no map in the main hand owns both arms.
     */
    private void firstPerson(final RenderHandEvent event) {
        // Remember whether a map in the main hand owns both arms, so the off hand stands down.
        if (event.getHand() == InteractionHand.MAIN_HAND) {
            // The main-hand event comes before the off-hand one in a frame, so this flag is fresh
            // by the time the off hand is checked.
            this.twoHandedMap = event.getItemStack().getItem() instanceof MapItem;
            return;
        }

        // Anything in the off hand, or a two-handed map, leaves the vanilla off hand alone.
        if (!event.getItemStack().isEmpty() || this.twoHandedMap) {
            return;
        }
        final LocalPlayer player = Minecraft.getInstance().player;
        final float partial = event.getPartialTick();
        // The lift fades with the equip animation, so switching items lowers the raised arm
        // smoothly.
        final float lift = (float) Mth.lerp(partial, this.raiseO, this.raise) * (1.0F - event.getEquipProgress());
        if (player == null || lift <= 0.001F || player.isInvisible() || player.isScoping()) {
            return;
        }
        // Cancelling suppresses the vanilla off-hand draw; the arm is drawn below instead.
        event.setCanceled(true); // raising the hand into the pose
        final HumanoidArm arm = player.getMainArm().getOpposite(); // off hand
        final PoseStack pose = event.getPoseStack();
        final float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        // Smoothstep of the lift, 3x² - 2x³. For example, a lift of 0.5 gives an eased value of
        // 0.5, and a lift of 0.25 gives about 0.156.
        final float e = lift * lift * (3.0F - 2.0F * lift);
        final float swing = event.getSwingProgress();
        final float t = this.tick + partial;
        pose.pushPose();
        // Swing offset and rotation, the eased raise moving the arm in and up, and a faint breathing bob.
        final float sw = Mth.sqrt(swing);
        pose.translate(side * (-0.3F * Mth.sin(sw * (float) Math.PI) + 0.64F + 0.08F * e),
                0.4F * Mth.sin(sw * ((float) Math.PI * 2F)) - 0.6F - 0.9F * (1.0F - e) + 0.3F * e
                        + Mth.sin(t * 0.06F) * 0.012F,
                -0.4F * Mth.sin(swing * (float) Math.PI) - 0.72F - 0.14F * e);
        pose.mulPose(Axis.YP.rotationDegrees(side * 45.0F));
        pose.mulPose(Axis.YP.rotationDegrees(side * Mth.sin(sw * (float) Math.PI) * 70.0F));
        pose.mulPose(Axis.ZP.rotationDegrees(side * Mth.sin(swing * swing * (float) Math.PI) * -20.0F));
        // Pitch up as it lifts, plus a faint sway.
        pose.mulPose(Axis.XP.rotationDegrees(-22.0F * e + Mth.sin(t * 0.045F) * 1.5F));
        // Turn the arm model upright so the hand is held up in view; side flips it for the left arm.
        pose.translate(side * -1.0F, 3.6F, 3.5F);
        pose.mulPose(Axis.ZP.rotationDegrees(side * 120.0F));
        pose.mulPose(Axis.XP.rotationDegrees(200.0F));
        pose.mulPose(Axis.YP.rotationDegrees(side * -135.0F));
        pose.translate(side * 5.6F, 0.0F, 0.0F);
        final PlayerRenderer renderer = (PlayerRenderer) Minecraft.getInstance().getEntityRenderDispatcher()
                .getRenderer(player);
        if (arm == HumanoidArm.RIGHT) {
            renderer.renderRightHand(pose, event.getMultiBufferSource(), event.getPackedLight(), player);
        } else {
            renderer.renderLeftHand(pose, event.getMultiBufferSource(), event.getPackedLight(), player);
        }
        // The orb just over the palm, lifted with the hand, facing the viewer.
        pose.last().pose().transformPosition(-side * 6.0F / 16.0F, 13.0F / 16.0F, 0.0F, this.tip);
        pose.popPose();
        // The model-view matrix takes the tip out of view space; the inverse is then handed to
        // orb, so the quad is built along the screen axes and faces the viewer.
        final Matrix4f view = new Matrix4f(RenderSystem.getModelViewMatrix());
        view.transformPosition(this.tip);
        this.tip.add(0.012F, 0.035F, 0.05F);
        orb(event.getMultiBufferSource().getBuffer(this.overlay()), view.invert(), new Vec3(this.tip.x, this.tip.y, this.tip.z),
                new Vec3(1, 0, 0), new Vec3(0, 1, 0), t, e, 0.8F);
    }

    /**
     * Third person, world depth: a warm glow on each lit player's off hand. For the local player in first person
     * the orb follows the first-person-flagged bone transform, and is skipped when there is none.
     */
    private void thirdPerson(final RenderLevelStageEvent event) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        final Camera camera = event.getCamera();
        final Vec3 cam = camera.getPosition();
        // `false` takes the partial tick without freezing it for paused or tick-frozen states.
        final float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        final MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        final Matrix4f matrix = event.getPoseStack().last().pose();
        final Vector3f right = new Vector3f(1, 0, 0).rotate(camera.rotation());
        final Vector3f up = new Vector3f(0, 1, 0).rotate(camera.rotation());
        boolean drew = false;

        for (final AbstractClientPlayer player : mc.level.players()) {
            if (!player.isAlive() || player.isInvisible() || !this.lit(player)) {
                continue;
            }
            // Skip players more than 64 blocks away, compared as squared distances so no square
            // root is needed.
            if (player.distanceToSqr(cam) > 64.0 * 64.0) {
                continue;
            }
            // The off hand's bone is on the side opposite the main arm.
            final String useInh = player.getMainArm() == HumanoidArm.LEFT ? "right_hand" : "left_hand";
            if (WildShape.shaped(player)) {
                if (player == mc.player && mc.options.getCameraType().isFirstPerson()) {
                    continue; // no orb for a shaped local player in first person
                }
                // Shaped: no hand bone to follow, so the glow floats beside and above the body on a gentle bob.
                final float bodyYaw = Mth.lerp(partial, player.yBodyRotO, player.yBodyRot) * Mth.DEG_TO_RAD;
                // For the shaped fallback, the sign picks the body side by main arm; 0.4 blocks
                // out and 0.2 above the hitbox top.
                final float handSide = player.getMainArm() == HumanoidArm.LEFT ? -1.0F : 1.0F;
                final double bob = Math.sin((this.tick + partial) * 0.12) * 0.05;
                this.tip.set(
                        (float) (Mth.lerp(partial, player.xo, player.getX()) + Mth.cos(bodyYaw) * 0.4 * handSide),
                        (float) (Mth.lerp(partial, player.yo, player.getY()) + player.getBbHeight() + 0.2 + bob),
                        (float) (Mth.lerp(partial, player.zo, player.getZ()) + Mth.sin(bodyYaw) * 0.4 * handSide));
            } else if (player == mc.player && mc.options.getCameraType().isFirstPerson()) {
                // This client's own 1st-person camera: use the first-person-flagged bone transform of the hand.
                final Optional<BoneTransform> transform = PalAnimationService.INSTANCE.getBoneTransform(player, useInh, partial)
                        .filter(BoneTransform::firstPerson);
                // No first-person-flagged hand transform means the orb is skipped for this frame,
                // rather than drawn at an unflagged position.
                if (transform.isEmpty()) {
                    continue;
                }
                this.tip.set((float) transform.get().position().x, (float) transform.get().position().y, (float) transform.get().position().z);
            } else if (!PalAnimationService.INSTANCE.copyBonePose(player, useInh, partial, this.tip, this.boneRotation, this.boneScale)) {
                continue;
            }
            // Positions are made relative to the camera, because the level pose matrix is
            // camera-relative. The 0.06 lift sets the orb just above the bone.
            final Vec3 pos = new Vec3(this.tip.x, this.tip.y, this.tip.z).add(new Vec3(0, 0.06, 0)).subtract(cam);
            // The world pass: billboarded to the camera and depth-tested against the world.
            orb(buffers.getBuffer(this.glow()), matrix, pos, new Vec3(right.x, right.y, right.z),
                    new Vec3(up.x, up.y, up.z), this.tick + partial, 1.0F, 1.0F);
            drew = true;
        }
        // Flush the glow batch only when something was drawn.
        if (drew) {
            buffers.endBatch(this.glow());
        }
    }

    /**
     * One orb billboarded along {@code right}/{@code up}: a pulsing warm halo, a bright core inside it, and three
     * slow motes circling it. Strength fades the alpha; scale shrinks the held-hand draw.
     */
    private static void orb(final VertexConsumer consumer, final Matrix4f pose, final Vec3 centre,
                            final Vec3 right, final Vec3 up, final float time, final float strength, final float scale) {
        // The pulse varies size by ±8% around 1.
        final float pulse = 1.0F + Mth.sin(time * 0.11F) * 0.08F;
        quad(consumer, pose, centre, right, up, 0.20F * scale * pulse, WARM, (int) (120 * strength));
        quad(consumer, pose, centre, right, up, 0.075F * scale * pulse, CORE, (int) (255 * strength));
        for (int i = 0; i < 3; i++) {
            // The three motes are spaced a third of a turn apart (2π/3).
            final double angle = time * 0.09 + i * ((float) Math.PI * 2F) / 3.0F;
            final double rise = Math.sin(time * 0.07 + i * 2) * 0.03;
            final Vec3 mote = centre.add(right.scale(Math.cos(angle) * 0.09 * scale))
                    .add(up.scale(rise * scale + Math.sin(angle) * 0.03 * scale));
            quad(consumer, pose, mote, right, up, 0.022F * scale, WARM, (int) (200 * strength));
        }
    }

    private static void quad(final VertexConsumer consumer, final Matrix4f pose, final Vec3 c,
                             final Vec3 r, final Vec3 u, final float s, final int rgb, final int alpha) {
        final Vec3 a = r.scale(s);
        final Vec3 b = u.scale(s);
        vertex(consumer, pose, c.subtract(a).subtract(b), 0.0F, 1.0F, rgb, alpha);
        vertex(consumer, pose, c.add(a).subtract(b), 1.0F, 1.0F, rgb, alpha);
        vertex(consumer, pose, c.add(a).add(b), 1.0F, 0.0F, rgb, alpha);
        vertex(consumer, pose, c.subtract(a).add(b), 0.0F, 0.0F, rgb, alpha);
    }

    private static void vertex(final VertexConsumer consumer, final Matrix4f pose, final Vec3 p,
                               final float u, final float v, final int rgb, final int alpha) {
        // The light value 0xF000F0 is full block and sky light, so the orb looks self-lit in
        // darkness. Alpha is clamped, because strength times 255 could fall outside 0 to 255.
        consumer.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, Math.clamp(alpha, 0, 255))
                .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(0, 1, 0);
    }

    /** Drops every Guiding Light: cancels the hand poses, clears the map and the lift. */
    public void clear() {
        // Cancel playbacks before clearing the map, or their handles would be lost while still
        // playing.
        this.poses.values().forEach(pose -> PalAnimationService.INSTANCE.cancel(pose.handle));
        this.poses.clear();
        this.lit.clear();
        this.raiseO = this.raise = 0.0;
        // Resetting poseMissing lets the next session retry loading the pose.
        this.poseMissing = false;
    }

    public Map<String, Object> debug() {
        return Map.of("raise", this.raise, "lit", this.lit.keySet().stream().map(UUID::toString).toList(),
                "poses", this.poses.size());
    }
}
