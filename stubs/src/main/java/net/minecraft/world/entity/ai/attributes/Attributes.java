// Stand-in for net.minecraft.world.entity.ai.attributes.Attributes, which can't be had here.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}
