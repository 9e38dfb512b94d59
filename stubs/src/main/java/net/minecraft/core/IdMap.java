// Stand-in for net.minecraft.core.IdMap, which can't be had here.
package net.minecraft.core;

public class IdMap<T> {
}
