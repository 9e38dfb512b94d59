// Stand-in for net.neoforged.neoforge.common.IOUtilities, which can't be had here.
package net.neoforged.neoforge.common;

public class IOUtilities {
}
