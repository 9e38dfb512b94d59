// Stand-in for net.minecraft.world.entity.ai.attributes.DefaultAttributes, which can't be had here.
package net.minecraft.world.entity.ai.attributes;

public class DefaultAttributes {
}
