// Stand-in for net.minecraft.core.HolderLookup, which can't be had here.
package net.minecraft.core;

public class HolderLookup<T> {
    public static class Provider {
    }
    public static class RegistryLookup<T> {
    }
}
