// Stand-in for net.minecraft.client.model.EntityModel, which can't be had here.
package net.minecraft.client.model;

public class EntityModel<T> {
}
