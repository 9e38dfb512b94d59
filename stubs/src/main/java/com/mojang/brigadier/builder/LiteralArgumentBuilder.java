// Stand-in for com.mojang.brigadier.builder.LiteralArgumentBuilder, which can't be had here.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<T> {
}
