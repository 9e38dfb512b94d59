// Stand-in for net.minecraft.world.entity.projectile.windcharge.AbstractWindCharge, which can't be had here.
package net.minecraft.world.entity.projectile.windcharge;

public class AbstractWindCharge {
}
