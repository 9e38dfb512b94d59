// Stand-in for net.neoforged.neoforge.common.util.TriState, which can't be had here.
package net.neoforged.neoforge.common.util;

public class TriState {
}
