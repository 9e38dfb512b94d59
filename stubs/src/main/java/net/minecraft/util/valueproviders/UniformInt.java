// Stand-in for net.minecraft.util.valueproviders.UniformInt, which can't be had here.
package net.minecraft.util.valueproviders;

public class UniformInt {
}
