// Stand-in for Minecraft's DropExperienceBlock: an ore that drops experience when broken.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.block.state.BlockState;

public class DropExperienceBlock extends Block {
    /**
     * This is stored but never used here, while Minecraft's block drops this much experience when
     * broken.
     */
    private final IntProvider xpRange;

    public DropExperienceBlock(IntProvider xpRange, Properties properties) {
        super(properties);
        this.xpRange = xpRange;
    }

    @Override
    protected MapCodec<? extends DropExperienceBlock> codec() {
        return simpleCodec(p -> new DropExperienceBlock(xpRange, p));
    }
}
