// Stand-in for net.minecraft.world.entity.raid.Raider, which can't be had here.
package net.minecraft.world.entity.raid;

public class Raider {
}
