// Stand-in for net.minecraft.commands.CommandSource, which can't be had here.
package net.minecraft.commands;

public class CommandSource {
}
