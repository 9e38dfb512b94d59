// Stand-in for net.minecraft.world.entity.animal.horse.AbstractHorse, which can't be had here.
package net.minecraft.world.entity.animal.horse;

public class AbstractHorse {
}
