// Stand-in for Mojang's Lighting: the two light directions shaders use for entities in the world and in inventories.
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;
import org.joml.Vector3f;

public class Lighting {
    private static final Vector3f DIFFUSE_LIGHT_0 = new Vector3f(0.2F, 1.0F, -0.7F).normalize();
    private static final Vector3f DIFFUSE_LIGHT_1 = new Vector3f(-0.2F, 1.0F, 0.7F).normalize();
    private static final Vector3f INVENTORY_LIGHT_0 = new Vector3f(0.2F, -1.0F, -1.0F).normalize();
    private static final Vector3f INVENTORY_LIGHT_1 = new Vector3f(-0.2F, -1.0F, 0.0F).normalize();

    public static void setupLevel() {
        RenderSystem.setupLevelDiffuseLighting(DIFFUSE_LIGHT_0, DIFFUSE_LIGHT_1);
    }

    public static void setupFor3DItems() {
        // Unrotated level lights here; Mojang's rotates them for GUI items.
        RenderSystem.setupLevelDiffuseLighting(DIFFUSE_LIGHT_0, DIFFUSE_LIGHT_1);
    }

    public static void setupForEntityInInventory() {
        RenderSystem.setupLevelDiffuseLighting(INVENTORY_LIGHT_0, INVENTORY_LIGHT_1);
    }
}
