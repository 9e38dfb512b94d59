// Stand-in for Minecraft's Feature: something placed into the world while it generates (a rock, a dune), read with its configuration's codec.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
    private final Codec<FC> configurationCodec;

    public Feature(Codec<FC> configurationCodec) {
        this.configurationCodec = configurationCodec;
    }

    // Places the feature; false when it did not fit there.
    public abstract boolean place(FeaturePlaceContext<FC> context);
}
