// Stand-in for com.mojang.brigadier.ParseResults, which can't be had here.
package com.mojang.brigadier;

public class ParseResults<T> {
}
