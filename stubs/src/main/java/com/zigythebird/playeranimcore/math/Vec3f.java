// Stand-in for com.zigythebird.playeranimcore.math.Vec3f, which can't be had here.
package com.zigythebird.playeranimcore.math;

public class Vec3f {
}
