// Stand-in for Minecraft's ChatVisiblity: how much chat a player's client shows.
package net.minecraft.world.entity.player;

public enum ChatVisiblity {
    FULL, SYSTEM, HIDDEN
}
