// Stand-in for net.minecraft.client.model.geom.builders.LayerDefinition, which can't be had here.
package net.minecraft.client.model.geom.builders;

public class LayerDefinition {
}
