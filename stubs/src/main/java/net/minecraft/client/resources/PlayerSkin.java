// Stand-in for net.minecraft.client.resources.PlayerSkin, which can't be had here.
package net.minecraft.client.resources;

public class PlayerSkin {
    public static class Model {
    }
}
