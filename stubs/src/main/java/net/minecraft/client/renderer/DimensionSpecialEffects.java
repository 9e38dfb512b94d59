// Stand-in for Minecraft's DimensionSpecialEffects: how a dimension's sky and fog look (cloud height, sky type, lighting), registered per dimension effects id.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public abstract class DimensionSpecialEffects {
    /** The effects registered per dimension type's effects id. */
    public static final Map<ResourceLocation, DimensionSpecialEffects> EFFECTS = new HashMap<>();
    private final float cloudLevel;
    private final boolean hasGround;
    private final SkyType skyType;
    private final boolean forceBrightLightmap;
    private final boolean constantAmbientLight;

    public DimensionSpecialEffects(float cloudLevel, boolean hasGround, SkyType skyType, boolean forceBrightLightmap,
            boolean constantAmbientLight) {
        this.cloudLevel = cloudLevel;
        this.hasGround = hasGround;
        this.skyType = skyType;
        this.forceBrightLightmap = forceBrightLightmap;
        this.constantAmbientLight = constantAmbientLight;
    }

    public abstract Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness);

    public abstract boolean isFoggyAt(int x, int y);

    /**
     * Always null here; Minecraft's gives a dawn or dusk tint near sunrise and sunset, and null
     * otherwise.
     */
    public float[] getSunriseColor(float timeOfDay, float partialTick) {
        return null;
    }

    public void adjustLightmapColors(ClientLevel level, float partialTick, float skyDarken, float blockLightRedFlicker, float skyLight,
            int pixelX, int pixelY, Vector3f colors) {
    }

    public enum SkyType {
        NONE, NORMAL, END
    }
}
