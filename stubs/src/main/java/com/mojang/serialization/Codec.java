// Stand-in for com.mojang.serialization.Codec, which can't be had here.
package com.mojang.serialization;

public class Codec {
}
