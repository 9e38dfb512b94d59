// Stand-in for net.minecraft.world.entity.ai.attributes.RangedAttribute, which can't be had here.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute {
}
