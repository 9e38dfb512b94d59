// Stand-in for net.neoforged.neoforge.common.NeoForgeMod, which can't be had here.
package net.neoforged.neoforge.common;

public class NeoForgeMod {
}
