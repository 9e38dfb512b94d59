// Stand-in for net.minecraft.world.entity.boss.enderdragon.EndCrystal, which can't be had here.
package net.minecraft.world.entity.boss.enderdragon;

public class EndCrystal {
}
