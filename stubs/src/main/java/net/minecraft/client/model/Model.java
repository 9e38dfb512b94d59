// Stand-in for net.minecraft.client.model.Model, which can't be had here.
package net.minecraft.client.model;

public class Model {
}
