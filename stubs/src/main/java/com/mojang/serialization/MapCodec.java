// Stand-in for com.mojang.serialization.MapCodec, which can't be had here.
package com.mojang.serialization;

public class MapCodec<T> {
}
