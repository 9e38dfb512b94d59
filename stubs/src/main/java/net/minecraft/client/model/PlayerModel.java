// Stand-in for net.minecraft.client.model.PlayerModel, which can't be had here.
package net.minecraft.client.model;

public class PlayerModel<T> {
}
