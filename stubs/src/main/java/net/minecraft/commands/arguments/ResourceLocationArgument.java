// Stand-in for net.minecraft.commands.arguments.ResourceLocationArgument, which can't be had here.
package net.minecraft.commands.arguments;

public class ResourceLocationArgument {
}
