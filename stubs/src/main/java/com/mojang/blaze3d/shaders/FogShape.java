// Stand-in for Mojang's FogShape: fog measured as a sphere or a cylinder around the camera.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE(0), CYLINDER(1);

    private final int index;

    FogShape(int index) {
        this.index = index;
    }
}
