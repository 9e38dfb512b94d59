// Stand-in for net.minecraft.world.entity.ExperienceOrb, which can't be had here.
package net.minecraft.world.entity;

public class ExperienceOrb {
}
