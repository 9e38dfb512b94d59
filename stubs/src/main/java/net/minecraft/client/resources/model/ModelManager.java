// Stand-in for net.minecraft.client.resources.model.ModelManager, which can't be had here.
package net.minecraft.client.resources.model;

public class ModelManager {
}
