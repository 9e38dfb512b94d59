// Stand-in for Minecraft's Position: a double x/y/z point (Vec3 is one).
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
