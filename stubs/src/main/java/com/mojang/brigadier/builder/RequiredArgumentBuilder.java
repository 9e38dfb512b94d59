// Stand-in for com.mojang.brigadier.builder.RequiredArgumentBuilder, which can't be had here.
package com.mojang.brigadier.builder;

public class RequiredArgumentBuilder<T, U> {
}
