// Stand-in for com.mojang.brigadier.exceptions.CommandSyntaxException, which can't be had here.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
