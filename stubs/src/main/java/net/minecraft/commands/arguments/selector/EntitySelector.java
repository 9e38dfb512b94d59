// Stand-in for net.minecraft.commands.arguments.selector.EntitySelector, which can't be had here.
package net.minecraft.commands.arguments.selector;

public class EntitySelector {
}
