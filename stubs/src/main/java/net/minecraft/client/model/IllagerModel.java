// Stand-in for net.minecraft.client.model.IllagerModel, which can't be had here.
package net.minecraft.client.model;

public class IllagerModel<T> {
}
