// Stand-in for com.mojang.brigadier.arguments.DoubleArgumentType, which can't be had here.
package com.mojang.brigadier.arguments;

public class DoubleArgumentType {
}
