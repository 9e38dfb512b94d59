// Stand-in for net.minecraft.commands.arguments.EntityArgument, which can't be had here.
package net.minecraft.commands.arguments;

public class EntityArgument {
}
