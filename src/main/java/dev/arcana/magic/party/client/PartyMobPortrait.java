/*
 * Draws a companion in a square portrait slot, preferring the live entity whose UUID matches the
 * companion and otherwise a cached entity created from the companion's type id. Cats, wolves and
 * parrots are drawn as their model's head part framed to its own bounds; any other living entity
 * is drawn whole through the inventory entity renderer. All caches are static and tied to one
 * client level: a new level instance clears them, and the UUID index is rebuilt at most once per
 * game tick.
 */
package dev.arcana.magic.party.client;

import dev.arcana.magic.party.PartyPackets;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;

/// Draws small companion portraits, using the loaded entity when it is nearby
/// and a cached preview instance of its type otherwise.
final class PartyMobPortrait {
    /**
     * Insertion-ordered so eviction drops the oldest-inserted type id; null results are cached
     * too, so an unknown or non-living type is not re-created on every frame.
     */
    private static final Map<String, LivingEntity> PREVIEWS = new LinkedHashMap<>();
    /**
     * UUID index of the living entities the level renders, rebuilt when the game time changes.
     */
    private static final Map<java.util.UUID, LivingEntity> LOADED = new HashMap<>();
    private static final Map<net.minecraft.world.entity.EntityType<?>, Head> HEADS = new HashMap<>();
    private static net.minecraft.client.multiplayer.ClientLevel level;
    /**
     * The minimum value never equals a real game time, so the first draw after a reset always
     * rebuilds the index.
     */
    private static long indexedTick = Long.MIN_VALUE;

    private PartyMobPortrait() {}

    static void clear() {
        // Setting the level to null makes the next draw adopt whatever level the client has, even
        // if it is the same instance.
        level = null;
        indexedTick = Long.MIN_VALUE;
        LOADED.clear();
        PREVIEWS.clear();
        HEADS.clear();
    }

    static void draw(GuiGraphics g, PartyPackets.Companion companion, int x, int y, int size) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || size < 1) return;
        // Identity comparison: a different level instance means the cached entities and previews
        // belong to the old level, so everything is dropped before use.
        if (level != client.level) {
            clear();
            level = client.level;
        }
        // Many portraits drawn in the same tick share one scan of the rendered entities instead of
        // each scanning them.
        if (indexedTick != level.getGameTime()) {
            indexedTick = level.getGameTime();
            LOADED.clear();
            for (net.minecraft.world.entity.Entity entity : level.entitiesForRendering())
                if (entity instanceof LivingEntity living && !entity.isRemoved())
                    LOADED.put(entity.getUUID(), living);
        }
        LivingEntity matched = LOADED.get(companion.id());
        LivingEntity entity = matched != null ? matched : preview(companion.type());
        if (entity == null) return;
        if (drawPetHead(g, entity, x, y, size)) return;
        // The 0.12 floor keeps tiny entities from being blown up; e.g. size 10, scale 1, width
        // 0.6, height 1.8 gives span min(0.54, 1.17) = 0.54 and renderScale round(18.5) = 19.
        float scale = Math.max(0.01F, entity.getScale());
        float visualSpan = Math.max(0.12F, Math.min(entity.getBbWidth() * 0.9F, entity.getBbHeight() * 0.65F));
        int renderScale = Math.max(1, Math.round(size * scale / visualSpan));
        // Shifts the framing from the box centre toward eye height, in unscaled units; for eye
        // height 1.62 and height 1.8 this is 0.72.
        float yOffset = (entity.getEyeHeight() - entity.getBbHeight() * 0.5F) / scale;
        net.minecraft.client.renderer.entity.EntityRenderDispatcher dispatcher = client.getEntityRenderDispatcher();
        // Copied because the inventory render overrides the dispatcher's camera orientation, and
        // the finally block puts this copy back.
        var cameraOrientation = new org.joml.Quaternionf(dispatcher.cameraOrientation());
        boolean hitboxes = dispatcher.shouldRenderHitBoxes();
        // Keeps debug hitboxes out of the portrait even when the player has them enabled.
        dispatcher.setRenderHitBoxes(false);
        try {
            InventoryScreen.renderEntityInInventoryFollowsAngle(g, x, y, x + size, y + size,
                    renderScale, yOffset, 0.0F, 0.0F, entity);
        } finally {
            // Restore the camera orientation and hitbox setting around the inventory render.
            dispatcher.overrideCameraOrientation(cameraOrientation);
            dispatcher.setRenderHitBoxes(hitboxes);
        }
    }

    /// Cat/Wolf/Parrot heads drawn from the head part of their baked model,
    /// framed to the head's own bounds.
    private static boolean drawPetHead(GuiGraphics g, LivingEntity entity, int x, int y, int size) {
        net.minecraft.world.entity.EntityType<?> type = entity.getType();
        net.minecraft.client.model.geom.ModelLayerLocation layer =
                type == net.minecraft.world.entity.EntityType.CAT ? net.minecraft.client.model.geom.ModelLayers.CAT
                : type == net.minecraft.world.entity.EntityType.WOLF ? net.minecraft.client.model.geom.ModelLayers.WOLF
                : type == net.minecraft.world.entity.EntityType.PARROT ? net.minecraft.client.model.geom.ModelLayers.PARROT
                : null;
        // Any other type falls back to the full-body render in draw.
        if (layer == null) return false;
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.renderer.entity.EntityRenderer<? super LivingEntity> renderer =
                mc.getEntityRenderDispatcher().getRenderer(entity);
        Head head = HEADS.get(type);
        // The head is rebuilt when the type is uncached or its renderer instance has changed.
        if (head == null || head.renderer() != renderer) {
            var part = mc.getEntityModels().bakeLayer(layer).getChild("head");
            // Zeroing the position measures bounds around the head itself rather than its offset
            // within the body.
            part.setPos(0.0F, 0.0F, 0.0F);
            // The parrot head is turned slightly to the side.
            if (type == net.minecraft.world.entity.EntityType.PARROT) part.yRot = -0.35F;
            org.joml.Vector3f min = new org.joml.Vector3f(Float.POSITIVE_INFINITY);
            org.joml.Vector3f max = new org.joml.Vector3f(Float.NEGATIVE_INFINITY);
            part.visit(new com.mojang.blaze3d.vertex.PoseStack(), (pose, path, index, cube) -> {
                // The parrot's feather is left out of the bounds so it does not widen the frame.
                if (type == net.minecraft.world.entity.EntityType.PARROT && path.endsWith("/feather")) return;
                // Bits 0, 1 and 2 of the corner index pick the min or max on x, y and z, covering
                // all eight corners; dividing by 16 turns model pixels into block units, and the
                // pose applies the part's rotation.
                for (int corner = 0; corner < 8; corner++) {
                    org.joml.Vector3f point = new org.joml.Vector3f(
                            (corner & 1) == 0 ? cube.minX : cube.maxX,
                            (corner & 2) == 0 ? cube.minY : cube.maxY,
                            (corner & 4) == 0 ? cube.minZ : cube.maxZ).div(16.0F);
                    pose.pose().transformPosition(point);
                    min.min(point);
                    max.max(point);
                }
            });
            // Span is the larger of width and height only, since the head is viewed face on.
            head = new Head(part,
                    new org.joml.Vector3f(min).add(max).mul(0.5F),
                    Math.max(max.x - min.x, max.y - min.y),
                    renderer);
            HEADS.put(type, head);
        }
        // The head fills 96% of the slot; e.g. size 10 and span 0.5 give scale 19.2.
        float scale = size * 0.96F / Math.max(0.01F, head.span());
        // Flushing first keeps earlier queued GUI draws from being clipped by the new scissor.
        g.flush();
        g.enableScissor(x, y, x + size, y + size);
        g.pose().pushPose();
        try {
            g.pose().translate(x + size * 0.5F, y + size * 0.5F, 50.0F);
            // Negating z flips depth to match GUI space after the translate to z 50.
            g.pose().scale(scale, scale, -scale);
            g.pose().translate(-head.center().x, -head.center().y, -head.center().z);
            // Shade the head with inventory entity lighting.
            com.mojang.blaze3d.platform.Lighting.setupForEntityInInventory();
            // 0xF000F0 is full-bright packed light, so world lighting does not darken the
            // portrait.
            head.part().render(g.pose(), g.bufferSource().getBuffer(
                            net.minecraft.client.renderer.RenderType.entityCutoutNoCull(
                                    renderer.getTextureLocation(entity))),
                    0xF000F0, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
            // Flushing inside the try draws the head while the scissor and lighting are still set.
            g.flush();
        } finally {
            g.pose().popPose();
            g.disableScissor();
            com.mojang.blaze3d.platform.Lighting.setupFor3DItems();
        }
        return true;
    }

    /// Cached head part and bounds; the renderer is kept so a replaced
    /// renderer causes the head to be rebuilt.
    private record Head(net.minecraft.client.model.geom.ModelPart part, org.joml.Vector3f center,
                        float span, Object renderer) {}

    private static LivingEntity preview(String typeId) {
        // containsKey rather than a null check, so a cached null is returned instead of retried.
        if (PREVIEWS.containsKey(typeId)) return PREVIEWS.get(typeId);
        net.minecraft.resources.ResourceLocation id =
                net.minecraft.resources.ResourceLocation.tryParse(typeId);
        net.minecraft.world.entity.EntityType<?> type = id == null ? null
                : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        var created = type == null ? null : type.create(level);
        // A failed create or a non-living entity is stored as null.
        LivingEntity entity = created instanceof LivingEntity living ? living : null;
        // FIFO cap of 64: get does not reorder this map, so the first key is the oldest insertion,
        // not the least used.
        if (PREVIEWS.size() >= 64) PREVIEWS.remove(PREVIEWS.keySet().iterator().next());
        PREVIEWS.put(typeId, entity);
        return entity;
    }
}
