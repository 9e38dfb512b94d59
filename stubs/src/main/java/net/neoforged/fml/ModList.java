// Stand-in for net.neoforged.fml.ModList, which can't be had here.
package net.neoforged.fml;

public class ModList {
}
