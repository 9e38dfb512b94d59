// Stand-in for net.minecraft.client.model.geom.EntityModelSet, which can't be had here.
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
