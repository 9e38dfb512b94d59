// Stand-in for net.minecraft.util.Unit, which can't be had here.
package net.minecraft.util;

public class Unit {
}
