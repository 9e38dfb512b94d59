// Stand-in for net.minecraft.commands.SharedSuggestionProvider, which can't be had here.
package net.minecraft.commands;

public class SharedSuggestionProvider {
}
