/*
 * Draws a GeckoLib model for each player's race appearance, anchored to the parts of the vanilla
 * player model. render first filters players out: invisible, spectating, dead, the first-person
 * animation pass, the local player in first-person view, or farther than 96 blocks, unless the
 * player is a preview. The static draw then runs up to three passes with one cached Renderer per
 * RaceVisual: an opaque cutout pass, an optional translucent veil pass and an optional full-bright
 * glow pass. Renderer's parent, slim and veilPass fields are shared state that draw sets before
 * each pass and the bone callbacks read.
 */
package dev.arcana.race.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Items;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.util.Color;

/** Draws a player's race parts, veils and glow on top of the player model. */
final class RaceLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Renderers are created lazily and reused for every player with the same visual, so parent,
     * slim and veilPass are overwritten on each draw and one draw must finish before the next
     * starts.
     */
    private static final Map<RaceVisual, Renderer> RENDERERS = new EnumMap<>(RaceVisual.class);

    RaceLayer(final PlayerRenderer parent) {
        // The cast only restates the parent's generic type, because PlayerRenderer is passed in
        // directly.
        super((RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>) parent);
    }

    @Override
    public void render(
            final PoseStack pose,
            final MultiBufferSource buffers,
            final int light,
            final AbstractClientPlayer player,
            final float swing,
            final float amount,
            final float partial,
            final float age,
            final float netHead,
            final float netPitch) {
        // A preview player skips every visibility and distance filter below.
        final boolean preview = RaceClient.isPreview(player);
        if (!preview && (player.isInvisible() || player.isSpectator() || !player.isAlive()
                || FirstPersonMode.isFirstPersonPass())) {
            return;
        }
        final Minecraft mc = Minecraft.getInstance();
        // Hides the race parts from the camera's own player in first-person view, where they would
        // sit in front of the camera.
        if (!preview && player == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
            return;
        }
        // Compares squared distances to avoid a square root: 96 blocks becomes 9216.
        if (!preview && player.distanceToSqr(mc.gameRenderer.getMainCamera().getPosition()) > 96.0 * 96.0) {
            return;
        }
        final RaceAppearance appearance = RaceClient.appearance(player);
        if (appearance == null) {
            return;
        }
        // Slim skins need narrower arm offsets, which renderPart applies.
        draw(appearance, (PlayerModel<?>) getParentModel(), player.getSkin().model() == PlayerSkin.Model.SLIM,
                pose, buffers, light, partial);
        // Only reached when something was actually drawn.
        RaceClient.rendered(player);
    }

    /**
     * Draws one appearance: opaque body, veil pass, glow pass — at the pose the player's bones
     * currently stand in.
     */
    static void draw(
            final RaceAppearance appearance,
            final PlayerModel<?> model,
            final boolean slim,
            final PoseStack pose,
            final MultiBufferSource buffers,
            final int light,
            final float partial) {
        // The renderer is built with the visual as its key, so its RaceModel and RaceMeshes
        // lookups always match that visual.
        final Renderer renderer = RENDERERS.computeIfAbsent(appearance.visual, Renderer::new);
        // renderPart reads these while mapping anchor bones to vanilla parts, so they must be set
        // before any pass.
        renderer.parent = model;
        renderer.slim = slim;
        final ResourceLocation texture = appearance.visual.texture(appearance.variant);
        final RenderType opaque = RenderType.entityCutoutNoCull(texture);
        // 0x00F000F0 is Minecraft's packed full block and sky light, so elemental bodies ignore
        // world lighting.
        final int bodyLight = appearance.visual.elemental() ? 0x00F000F0 : light;
        // With veilPass false, renderCubesOfBone draws every cube outside veil bones and skips
        // those inside them.
        renderer.veilPass = false;
        renderer.render(pose, appearance, buffers, opaque, buffers.getBuffer(opaque), bodyLight, partial);
        if (appearance.visual.veiled()) {
            final RenderType veil = RenderType.entityTranslucent(texture);
            renderer.veilPass = true;
            try {
                // The veil pass reuses the baked model and redraws it through reRender into a
                // translucent buffer. Only cubes under veil bones pass the filter this time.
                final BakedGeoModel baked = renderer.getGeoModel()
                        .getBakedModel(renderer.getGeoModel().getModelResource(appearance));
                // The colour comes from getRenderColor, so soul-tinted visuals keep their tint on
                // the veil as well.
                renderer.reRender(baked, pose, buffers, appearance, veil, buffers.getBuffer(veil),
                        partial, bodyLight, OverlayTexture.NO_OVERLAY,
                        renderer.getRenderColor(appearance, partial, bodyLight).argbInt());
            } finally {
                // Resetting in finally keeps a failed veil pass from leaving later opaque passes
                // drawing only veil cubes.
                renderer.veilPass = false;
            }
        }
        if (appearance.visual.glowing()) {
            final RenderType glow = RenderType.eyes(appearance.visual.glow);
            final BakedGeoModel baked = renderer.getGeoModel()
                    .getBakedModel(renderer.getGeoModel().getModelResource(appearance));
            // Each player pulses on its own phase, taken from the UUID.
            final AbstractClientPlayer player = appearance.player;
            // One pulse lasts 46 ticks. The low 10 bits of the UUID (0 to 1023) divided by 163
            // give a phase offset of 0 to about 6.28 radians, close to a full cycle. For example,
            // at tick 23 with no UUID offset, beat is π.
            final double beat = (player.tickCount + partial) / 46.0 * Math.PI * 2.0
                    + (player.getUUID().getLeastSignificantBits() & 1023) / 163.0;
            // Brightness swings between 0.44 and 1.0 of 255: sin = -1 gives 112, sin = 0 gives
            // 184, sin = 1 gives 255.
            final int strength = (int) Math.round(255 * (0.72 + 0.28 * Math.sin(beat)));
            // Opaque grey, with the same strength in red, green and blue, multiplies the glow
            // texture. The glow is drawn full bright.
            renderer.reRender(baked, pose, buffers, appearance, glow, buffers.getBuffer(glow),
                    partial, 0x00F000F0, OverlayTexture.NO_OVERLAY,
                    0xFF000000 | strength << 16 | strength << 8 | strength);
        }
    }

    /**
     * GeckoLib object renderer for one RaceVisual. It adds anchoring to vanilla parts, spine
     * growth, a veil filter and extra mesh drawing to the bone traversal.
     */
    private static final class Renderer extends GeoObjectRenderer<RaceAppearance> {
        PlayerModel<?> parent;
        boolean slim;
        boolean veilPass;
        /**
         * Number of veil-named bones on the current recursion path. A value above zero means the
         * cubes being drawn belong to a veil.
         */
        private int veilDepth;
        private final RaceVisual visual;
        /**
         * Caches the number parsed from each spine bone's name, so the name is parsed only once.
         */
        private final Map<String, Integer> spineNumbers = new HashMap<>();

        Renderer(final RaceVisual visual) {
            super(new RaceModel(visual));
            this.visual = visual;
        }

        @Override
        public long getInstanceId(final RaceAppearance appearance) {
            // GeckoLib keys animation state by this id, so each player entity animates
            // independently.
            return appearance.player.getId();
        }

        @Override
        public Color getRenderColor(final RaceAppearance appearance, final float partial, final int light) {
            return visual.soulTinted()
                    ? Color.ofOpaque(RaceClient.soulTint(appearance.player)) : super.getRenderColor(appearance, partial, light);
        }

        @Override
        public RenderType getRenderType(final RaceAppearance appearance, final ResourceLocation texture,
                final MultiBufferSource buffers, final float partial) {
            // The renderer's own pass is always cutout without culling. The veil and glow passes
            // supply their render types directly to reRender.
            return RenderType.entityCutoutNoCull(texture);
        }

        @Override
        public void preRender(
                final PoseStack pose,
                final RaceAppearance appearance,
                final BakedGeoModel model,
                final MultiBufferSource buffers,
                final VertexConsumer buffer,
                final boolean repeat,
                final float partial,
                final int light,
                final int overlay,
                final int color) {
            // Replaces the default pre-render step. It only records the pose matrix at entry as
            // objectRenderTranslations.
            objectRenderTranslations = new Matrix4f(pose.last().pose());
        }

        @Override
        public void renderRecursively(
                final PoseStack pose,
                final RaceAppearance appearance,
                final GeoBone bone,
                final RenderType type,
                final MultiBufferSource buffers,
                final VertexConsumer buffer,
                final boolean repeat,
                final float partial,
                final int light,
                final int overlay,
                final int color) {
            // Cactus spines are scaled by their growth progress.
            if (visual.cactus() && bone.getName().startsWith("spine_")) {
                // A spine bone bypasses the veil counter and anchor lookup for its own level.
                spine(pose, appearance, bone, type, buffers, buffer, repeat, partial, light, overlay, color);
                return;
            }
            // Track whether we are inside a veil bone; its cubes draw only in the veil pass.
            final boolean veil = bone.getName().contains("veil");
            if (veil) {
                // Nested veil bones stack, and the finally block keeps the count balanced even
                // when rendering throws.
                veilDepth++;
            }
            try {
                renderPart(pose, appearance, bone, type, buffers, buffer, repeat, partial, light, overlay, color);
            } finally {
                if (veil) {
                    veilDepth--;
                }
            }
        }

        private void spine(
                final PoseStack pose,
                final RaceAppearance appearance,
                final GeoBone bone,
                final RenderType type,
                final MultiBufferSource buffers,
                final VertexConsumer buffer,
                final boolean repeat,
                final float partial,
                final int light,
                final int overlay,
                final int color) {
            // Takes the digits after the last underscore, so "spine_12" gives 12. A name without a
            // numeric suffix maps to 0.
            final int n = spineNumbers.computeIfAbsent(bone.getName(), name -> {
                try {
                    return Integer.parseInt(name.substring(name.lastIndexOf('_') + 1));
                } catch (final NumberFormatException e) {
                    return 0;
                }
            });
            final float grown = appearance.spine(n, partial);
            // A spine at or below 0.2 percent growth is not drawn, and neither are its children.
            if (grown <= 0.002f) {
                return;
            }
            // A fully grown spine is drawn without touching its scale.
            if (grown == 1) {
                super.renderRecursively(pose, appearance, bone, type, buffers, buffer, repeat, partial, light,
                        overlay, color);
                return;
            }
            // GeoBone scale is changed only for this draw and restored in finally. For example, a
            // base scale of 1 with growth 0.5 draws at 0.5, then goes back to 1.
            final float x = bone.getScaleX();
            final float y = bone.getScaleY();
            final float z = bone.getScaleZ();
            bone.setScaleX(x * grown);
            bone.setScaleY(y * grown);
            bone.setScaleZ(z * grown);
            try {
                super.renderRecursively(pose, appearance, bone, type, buffers, buffer, repeat, partial, light,
                        overlay, color);
            } finally {
                bone.setScaleX(x);
                bone.setScaleY(y);
                bone.setScaleZ(z);
            }
        }

        private void renderPart(
                final PoseStack pose,
                final RaceAppearance appearance,
                final GeoBone bone,
                final RenderType type,
                final MultiBufferSource buffers,
                final VertexConsumer buffer,
                final boolean repeat,
                final float partial,
                final int light,
                final int overlay,
                final int color) {
            final String name = bone.getName();
            // Bones whose names start with "glow" render full bright in every pass.
            final int partLight = name.startsWith("glow") ? 0x00F000F0 : light;
            // Only the six anchor names follow a vanilla part. Any other bone renders relative to
            // its GeckoLib parent.
            final ModelPart part = switch (name) {
                case "head_anchor" -> parent.head;
                case "body_anchor" -> parent.body;
                case "left_arm_anchor" -> parent.leftArm;
                case "right_arm_anchor" -> parent.rightArm;
                case "left_leg_anchor" -> parent.leftLeg;
                case "right_leg_anchor" -> parent.rightLeg;
                default -> null;
            };
            // A non-anchor bone is drawn with the pose stack left as it is.
            if (part == null) {
                super.renderRecursively(pose, appearance, bone, type, buffers, buffer, repeat, partial, partLight,
                        overlay, color);
                return;
            }
            // A hidden vanilla part hides its anchor bone and every bone beneath it.
            if (!part.visible) {
                return;
            }
            pose.pushPose();
            try {
                // Applies the vanilla part's current pivot and rotation, so anchored bones follow
                // the player's animation.
                part.translateAndRotate(pose);
                // Shift the part for worn equipment: raise it over head gear, push it back over an elytra.
                if (part == parent.head && !visual.cactus() && !appearance.player
                        .getItemBySlot(EquipmentSlot.HEAD).isEmpty()) {
                    // Moves the head attachment 1.1 pixels (0.06875 blocks) when a head item is
                    // worn. Cactus visuals are exempt.
                    pose.translate(0, -0.06875, 0);
                }
                if (part == parent.body
                        && appearance.player.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA)) {
                    // With an elytra in the chest slot, the body attachment shifts 0.12 blocks
                    // (1.92 pixels) along Z.
                    pose.translate(0, 0, 0.12);
                }
                // Arms: move from the shoulder pivot to the arm's centre line.
                if (part == parent.leftArm || part == parent.rightArm) {
                    final float side = part == parent.leftArm ? 1 : -1;
                    // The left arm (side 1) moves by -5 pixels in X and -2 pixels in Y; the right
                    // arm moves by +5 pixels in X. Slim skins add one more pixel in the same
                    // direction.
                    pose.translate(-side * 5 / 16f, -0.125f, 0);
                    if (slim) {
                        // Slim arms are one pixel narrower.
                        pose.translate(-side / 16f, 0, 0);
                    }
                }
                // Legs: move from the hip pivot to the leg's centre line.
                if (part == parent.leftLeg || part == parent.rightLeg) {
                    final float side = part == parent.leftLeg ? 1 : -1;
                    // The left leg moves -1.9 pixels sideways and the right leg +1.9. Both move
                    // -12 pixels, or 0.75 blocks, vertically.
                    pose.translate(-side * 1.9f / 16, -0.75f, 0.0f);
                }
                // Flips Y and shifts by 1.5 blocks (24 pixels) before GeckoLib draws the bone in
                // the anchored frame.
                pose.scale(1, -1, 1);
                pose.translate(0, -1.5, 0);
                super.renderRecursively(pose, appearance, bone, type, buffers, buffer, repeat, partial, partLight,
                        overlay, color);
            } finally {
                pose.popPose();
            }
        }

        @Override
        public void renderCubesOfBone(
                final PoseStack pose,
                final GeoBone bone,
                final VertexConsumer buffer,
                final int light,
                final int overlay,
                final int color) {
            // Veil cubes draw only in the veil pass, all others only in the opaque pass.
            if ((veilDepth > 0) != veilPass) {
                return;
            }
            super.renderCubesOfBone(pose, bone, buffer, light, overlay, color);
            // Hidden bones get no extra meshes.
            if (bone.isHidden()) {
                return;
            }
            // Extra meshes attached to this bone.
            RaceMeshes.render(visual.model, bone.getName(), pose, buffer, light, overlay, color);
        }
    }
}
