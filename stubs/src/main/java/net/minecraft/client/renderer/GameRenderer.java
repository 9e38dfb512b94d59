// Stand-in for Minecraft's GameRenderer: owns the main camera, which it points from the camera entity each tick and frame, picks what the crosshair is on, ticks the held-item view and has the level rendered; it draws nothing.
package net.minecraft.client.renderer;

import java.util.Optional;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class GameRenderer {
    private final Minecraft minecraft;
    private static final float FIELD_OF_VIEW = 70.0F;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    private final ItemInHandRenderer itemInHandRenderer;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.itemInHandRenderer = new ItemInHandRenderer(minecraft, minecraft.getEntityRenderDispatcher(), minecraft.getItemRenderer());
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    /** How far the world is drawn, in blocks. */
    public float getRenderDistance() {
        return minecraft.options.getEffectiveRenderDistance() * 16.0F;
    }

    public void tick() {
        Entity viewer = minecraft.getCameraEntity();
        if (minecraft.level == null || viewer == null) return;
        mainCamera.setup(minecraft.level, viewer, !minecraft.options.getCameraType().isFirstPerson(),
                minecraft.options.getCameraType().isMirrored(), 1.0F);
        pick(viewer);
        itemInHandRenderer.tick();
    }

    /** One frame of the world: the camera is placed at the frame's partial tick and the level renderer runs with its view and projection. */
    public void renderLevel(DeltaTracker deltaTracker) {
        Entity viewer = minecraft.getCameraEntity();
        if (minecraft.level == null || viewer == null) return;
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        mainCamera.setup(minecraft.level, viewer, !minecraft.options.getCameraType().isFirstPerson(),
                minecraft.options.getCameraType().isMirrored(), partialTick);
        float aspect = (float) minecraft.getWindow().getWidth() / Math.max(1, minecraft.getWindow().getHeight());
        // The field of view is fixed at 70 in this stub, while the game takes it from the player's
        // options and active effects.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(FIELD_OF_VIEW), aspect, 0.05F, getRenderDistance() * 4.0F);
        Matrix4f view = new Matrix4f().rotation(mainCamera.rotation().conjugate(new Quaternionf()));
        minecraft.levelRenderer.renderLevel(deltaTracker, true, mainCamera, this, lightTexture, view, projection);
    }

    /** The block or entity under the crosshair, within the viewer's reach; the nearer one wins. */
    private void pick(Entity viewer) {
        double blockReach = viewer instanceof Player player ? player.blockInteractionRange() : 4.5;
        double entityReach = viewer instanceof Player player ? player.entityInteractionRange() : 3.0;
        HitResult blockHit = viewer.pick(blockReach, 1.0F, false);
        Vec3 eye = viewer.getEyePosition(1.0F);
        Vec3 look = viewer.getViewVector(1.0F);
        Vec3 end = eye.add(look.scale(entityReach));
        double best = blockHit.getType() == HitResult.Type.MISS ? entityReach * entityReach : blockHit.getLocation().distanceToSqr(eye);
        EntityHitResult entityHit = null;
        AABB sweep = viewer.getBoundingBox().expandTowards(look.x * entityReach, look.y * entityReach, look.z * entityReach).inflate(1.0);
        for (Entity target : minecraft.level.getEntities(viewer, sweep, e -> !e.isSpectator() && e.isPickable())) {
            Optional<Vec3> at = target.getBoundingBox().inflate(target.getPickRadius()).clip(eye, end);
            if (at.isEmpty()) continue;
            double distance = eye.distanceToSqr(at.get());
            if (distance < best) {
                best = distance;
                entityHit = new EntityHitResult(target, at.get());
            }
        }
        minecraft.hitResult = entityHit != null ? entityHit : blockHit;
    }
}
