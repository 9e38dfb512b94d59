// Stand-in for Minecraft's DragonRespawnAnimation: the stages of summoning the ender dragon again.
package net.minecraft.world.level.dimension.end;

public enum DragonRespawnAnimation {
    START,
    PREPARING_TO_SUMMON_PILLARS,
    SUMMONING_PILLARS,
    SUMMONING_DRAGON,
    END
}
