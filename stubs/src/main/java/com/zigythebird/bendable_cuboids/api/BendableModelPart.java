// Stand-in for bendable_cuboids' BendableModelPart: a model part whose cuboids can bend.
package com.zigythebird.bendable_cuboids.api;

import com.zigythebird.bendable_cuboids.impl.BendableCuboid;

public interface BendableModelPart {
    /** The part's cuboid at the index, or null past the last one. */
    BendableCuboid bc$getCuboid(int index);
}
