// Stand-in for net.minecraft.client.model.VillagerModel, which can't be had here.
package net.minecraft.client.model;

public class VillagerModel<T> {
}
