// Stand-in for net.minecraft.commands.arguments.UuidArgument, which can't be had here.
package net.minecraft.commands.arguments;

public class UuidArgument {
}
