// Stand-in for net.minecraft.client.model.geom.ModelLayers, which can't be had here.
package net.minecraft.client.model.geom;

public class ModelLayers {
}
