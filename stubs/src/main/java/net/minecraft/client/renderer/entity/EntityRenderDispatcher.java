// Stand-in for Minecraft's EntityRenderDispatcher: finds each entity's renderer and runs it at a camera-relative position; keeps the camera, its orientation and the hitbox/shadow switches.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/**
 * Finds the renderer for an entity and runs it at a camera-relative position, building every
 * renderer from the registered providers on first use. Player renderers are chosen by skin model,
 * falling back to WIDE. Unlike Minecraft's, render here only translates the pose and calls the
 * renderer: it draws no shadow, fire or hitbox, and the shadow and hitbox switches are only
 * stored. Call prepare before distanceToSqr, because camera is null until then.
 */
public class EntityRenderDispatcher {
    private final Minecraft minecraft;
    private Map<net.minecraft.world.entity.EntityType<?>, EntityRenderer<?>> renderers = Map.of();
    private Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers = Map.of();
    private boolean built;
    private EntityRendererProvider.Context context;
    public Camera camera;
    private Quaternionf cameraOrientation = new Quaternionf();
    public Entity crosshairPickEntity;
    private Level level;
    private boolean shouldRenderShadow = true;
    private boolean renderHitBoxes;

    public EntityRenderDispatcher(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** (Re)makes every renderer from the registered providers. */
    public void reload() {
        context = new EntityRendererProvider.Context(this, minecraft.getItemRenderer(),
                minecraft.getBlockRenderer(), new ItemInHandRenderer(minecraft, this, minecraft.getItemRenderer()),
                minecraft.getResourceManager(), minecraft.getEntityModels(), minecraft.font);
        renderers = EntityRenderers.createEntityRenderers(context);
        playerRenderers = EntityRenderers.createPlayerRenderers(context);
        built = true;
    }

    private void ensureBuilt() {
        if (!built) reload();
    }

    public Map<net.minecraft.world.entity.EntityType<?>, EntityRenderer<?>> getRenderers() {
        ensureBuilt();
        return renderers;
    }

    /** The context the renderers were made with. */
    public EntityRendererProvider.Context context() {
        ensureBuilt();
        return context;
    }

    public Map<PlayerSkin.Model, EntityRenderer<? extends Player>> getSkinMap() {
        ensureBuilt();
        return playerRenderers;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        ensureBuilt();
        if (entity instanceof AbstractClientPlayer player) {
            EntityRenderer<? extends Player> renderer = playerRenderers.get(player.getSkin().model());
            return (EntityRenderer<? super T>) (renderer != null ? renderer : playerRenderers.get(PlayerSkin.Model.WIDE));
        }
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    public void prepare(Level level, Camera camera, Entity crosshairPickEntity) {
        this.level = level;
        this.camera = camera;
        this.cameraOrientation = camera.rotation();
        this.crosshairPickEntity = crosshairPickEntity;
    }

    public void overrideCameraOrientation(Quaternionf orientation) {
        cameraOrientation = orientation;
    }

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }

    public void setRenderShadow(boolean renderShadow) {
        shouldRenderShadow = renderShadow;
    }

    public void setRenderHitBoxes(boolean renderHitBoxes) {
        this.renderHitBoxes = renderHitBoxes;
    }

    public boolean shouldRenderHitBoxes() {
        return renderHitBoxes;
    }

    public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) {
        return getRenderer(entity).getPackedLightCoords(entity, partialTick);
    }

    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        return renderer != null && renderer.shouldRender(entity, frustum, camX, camY, camZ);
    }

    /** Runs the entity's renderer with the pose moved to (x, y, z) relative to the camera plus the renderer's offset. */
    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) return;
        Vec3 offset = renderer.getRenderOffset(entity, partialTick);
        pose.pushPose();
        pose.translate(x + offset.x, y + offset.y, z + offset.z);
        renderer.render(entity, rotationYaw, partialTick, pose, buffers, packedLight);
        pose.popPose();
    }

    public double distanceToSqr(Entity entity) {
        return camera.getPosition().distanceToSqr(entity.position());
    }
}
