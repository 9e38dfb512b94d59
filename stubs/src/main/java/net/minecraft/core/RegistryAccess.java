// Stand-in for net.minecraft.core.RegistryAccess, which can't be had here.
package net.minecraft.core;

public class RegistryAccess {
}
