// Stand-in for net.minecraft.client.model.HeadedModel, which can't be had here.
package net.minecraft.client.model;

public class HeadedModel {
}
