// Stand-in for net.minecraft.client.model.geom.PartPose, which can't be had here.
package net.minecraft.client.model.geom;

public class PartPose {
}
