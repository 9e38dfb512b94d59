// Stand-in for com.mojang.brigadier.arguments.FloatArgumentType, which can't be had here.
package com.mojang.brigadier.arguments;

public class FloatArgumentType {
}
