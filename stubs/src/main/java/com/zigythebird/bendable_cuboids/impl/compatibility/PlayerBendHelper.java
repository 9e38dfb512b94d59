// Stand-in for com.zigythebird.bendable_cuboids.impl.compatibility.PlayerBendHelper, which can't be had here.
package com.zigythebird.bendable_cuboids.impl.compatibility;

public class PlayerBendHelper {
}
