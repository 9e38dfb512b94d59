// Stand-in for com.mojang.brigadier.context.CommandContext, which can't be had here.
package com.mojang.brigadier.context;

public class CommandContext<T> {
}
