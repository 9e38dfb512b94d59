// Stand-in for net.neoforged.fml.common.Mod, which can't be had here.
package net.neoforged.fml.common;

public @interface Mod {
}
