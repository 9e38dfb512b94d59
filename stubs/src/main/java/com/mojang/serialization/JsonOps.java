// Stand-in for com.mojang.serialization.JsonOps, which can't be had here.
package com.mojang.serialization;

public class JsonOps {
}
