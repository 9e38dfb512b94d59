// Stand-in for net.neoforged.neoforge.common.NeoForge, which can't be had here.
package net.neoforged.neoforge.common;

public class NeoForge {
}
