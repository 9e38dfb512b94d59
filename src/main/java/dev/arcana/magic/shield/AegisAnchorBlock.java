package dev.arcana.magic.shield;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * The <em>Aegis Anchor</em>: a heavy block set within five blocks of a shield core. The core counts
 * the nearest eight on its slow beat; the Rite of Reinforcement needs them.
 */
public final class AegisAnchorBlock extends Block {
    public AegisAnchorBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Strength 30 and blast resistance 1200. Drops only with the right tool, pistons cannot move
     * it, and it always gives light 7.
     */
    static BlockBehaviour.Properties settings() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_CYAN)
                .strength(30.0F, 1200.0F)
                .requiresCorrectToolForDrops()
                .sound(SoundType.NETHERITE_BLOCK)
                .pushReaction(PushReaction.BLOCK)
                .lightLevel(state -> 7);
    }
}
