// Stand-in for net.minecraft.world.entity.LightningBolt, which can't be had here.
package net.minecraft.world.entity;

public class LightningBolt {
}
