// Stand-in for net.minecraft.core.component.DataComponents, which can't be had here.
package net.minecraft.core.component;

public class DataComponents {
}
