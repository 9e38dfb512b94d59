// Stand-in for net.minecraft.core.Holder, which can't be had here.
package net.minecraft.core;

public class Holder<T> {
    public static class Reference<T> {
    }
}
