// Stand-in for com.mojang.math.Transformation, which can't be had here.
package com.mojang.math;

public class Transformation {
}
