// Stand-in for com.zigythebird.bendable_cuboids.api.BendableModelPart, which can't be had here.
package com.zigythebird.bendable_cuboids.api;

public class BendableModelPart {
}
