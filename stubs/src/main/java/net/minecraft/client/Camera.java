// Stand-in for net.minecraft.client.Camera, which can't be had here.
package net.minecraft.client;

public class Camera {
}
