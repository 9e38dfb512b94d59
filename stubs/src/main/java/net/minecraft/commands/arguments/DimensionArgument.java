// Stand-in for net.minecraft.commands.arguments.DimensionArgument, which can't be had here.
package net.minecraft.commands.arguments;

public class DimensionArgument {
}
