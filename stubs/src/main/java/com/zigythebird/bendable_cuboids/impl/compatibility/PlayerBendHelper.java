// Stand-in for bendable_cuboids' PlayerBendHelper: sets the bend of every cuboid of a bendable model part.
package com.zigythebird.bendable_cuboids.impl.compatibility;

import com.zigythebird.bendable_cuboids.api.BendableModelPart;
import com.zigythebird.bendable_cuboids.impl.BendableCuboid;

import net.minecraft.client.model.geom.ModelPart;

public final class PlayerBendHelper {
    private PlayerBendHelper() {}

    public static void bend(ModelPart part, float bend) {
        if (!((Object) part instanceof BendableModelPart bendable)) return;
        BendableCuboid cuboid;
        for (int i = 0; (cuboid = bendable.bc$getCuboid(i)) != null; i++) cuboid.setBend(bend);
    }
}
