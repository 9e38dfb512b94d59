/*
 * Read-only accessors for EndDragonFight's private state: whether the dragon was killed, the
 * current respawn stage and the exit portal position. In vanilla, the last two may be null.
 */
package dev.arcana.magic.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.dimension.end.DragonRespawnAnimation;
import net.minecraft.world.level.dimension.end.EndDragonFight;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EndDragonFight.class)
public interface EndDragonFightAccess {
    @Accessor("dragonKilled")
    boolean arcana$dragonKilled();

    @Accessor("respawnStage")
    DragonRespawnAnimation arcana$respawnStage();

    @Accessor("portalLocation")
    BlockPos arcana$portalLocation();
}
