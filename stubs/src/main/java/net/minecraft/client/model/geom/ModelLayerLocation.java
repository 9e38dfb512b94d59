// Stand-in for net.minecraft.client.model.geom.ModelLayerLocation, which can't be had here.
package net.minecraft.client.model.geom;

public class ModelLayerLocation {
}
