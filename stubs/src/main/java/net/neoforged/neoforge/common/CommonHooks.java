// Stand-in for net.neoforged.neoforge.common.CommonHooks, which can't be had here.
package net.neoforged.neoforge.common;

public class CommonHooks {
}
