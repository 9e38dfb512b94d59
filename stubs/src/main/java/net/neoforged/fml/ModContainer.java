// Stand-in for net.neoforged.fml.ModContainer, which can't be had here.
package net.neoforged.fml;

public class ModContainer {
}
