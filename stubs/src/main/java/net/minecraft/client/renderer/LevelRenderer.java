// Stand-in for Minecraft's LevelRenderer: the world renderer; it draws nothing, but answers light colours and which sections are built, and each frame settles the sky and the glowing entities' outline colours.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import org.joml.Matrix4f;

public class LevelRenderer {
    private final Minecraft minecraft;
    private boolean skyShown;
    private final Map<Entity, Integer> outlineColors = new HashMap<>();

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** One frame of the level: the entity renderers get the camera, the sky shows unless an effect of the camera entity hides it, and each glowing entity in view gets its outline colour. */
    public void renderLevel(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer,
            LightTexture lightTexture, Matrix4f frustumMatrix, Matrix4f projectionMatrix) {
        if (minecraft.level == null) return;
        skyShown = !doesMobEffectBlockSky(camera);
        minecraft.getEntityRenderDispatcher().prepare(minecraft.level, camera,
                minecraft.hitResult instanceof net.minecraft.world.phys.EntityHitResult hit ? hit.getEntity() : null);
        outlineColors.clear();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity == camera.getEntity() && !camera.isDetached()) continue;
            if (minecraft.shouldEntityAppearGlowing(entity)) outlineColors.put(entity, entity.getTeamColor());
        }
    }

    private boolean doesMobEffectBlockSky(Camera camera) {
        return camera.getEntity() instanceof LivingEntity living
                && (living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS));
    }

    public static int getLightColor(Level level, BlockPos pos) {
        return LightTexture.pack(level.getBrightness(LightLayer.BLOCK, pos), level.getBrightness(LightLayer.SKY, pos));
    }

    /** Sections are built as soon as their chunk is there, so a loaded chunk counts as compiled. */
    public boolean isSectionCompiled(BlockPos pos) {
        return minecraft.level != null && minecraft.level.hasChunkAt(pos);
    }

    /**
     * This does nothing in the stub, while the game marks the section and its neighbours for
     * rebuilding.
     */
    public void setSectionDirtyWithNeighbors(int sectionX, int sectionY, int sectionZ) {
    }

    /**
     * This is empty in the stub, while the game marks every section in the box for rebuilding.
     */
    public void setBlocksDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }
}
