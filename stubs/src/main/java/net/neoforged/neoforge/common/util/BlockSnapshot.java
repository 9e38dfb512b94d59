// Stand-in for net.neoforged.neoforge.common.util.BlockSnapshot, which can't be had here.
package net.neoforged.neoforge.common.util;

public class BlockSnapshot {
}
