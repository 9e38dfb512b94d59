// Stand-in for net.minecraft.world.entity.npc.Villager, which can't be had here.
package net.minecraft.world.entity.npc;

public class Villager {
}
