// Stand-in for net.minecraft.commands.arguments.coordinates.Vec3Argument, which can't be had here.
package net.minecraft.commands.arguments.coordinates;

public class Vec3Argument {
}
