// Stand-in for com.mojang.brigadier.arguments.BoolArgumentType, which can't be had here.
package com.mojang.brigadier.arguments;

public class BoolArgumentType {
}
