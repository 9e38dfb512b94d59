// Stand-in for net.minecraft.core.Registry, which can't be had here.
package net.minecraft.core;

public class Registry<T> {
}
