// Stand-in for net.minecraft.client.model.AgeableListModel, which can't be had here.
package net.minecraft.client.model;

public class AgeableListModel {
}
