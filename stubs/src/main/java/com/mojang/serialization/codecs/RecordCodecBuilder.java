// Stand-in for com.mojang.serialization.codecs.RecordCodecBuilder, which can't be had here.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder {
}
