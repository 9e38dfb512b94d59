// Stand-in for net.minecraft.world.entity.npc.AbstractVillager, which can't be had here.
package net.minecraft.world.entity.npc;

public class AbstractVillager {
}
