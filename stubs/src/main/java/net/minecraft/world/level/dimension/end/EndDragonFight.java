// Stand-in for net.minecraft.world.level.dimension.end.EndDragonFight, which can't be had here.
package net.minecraft.world.level.dimension.end;

public class EndDragonFight {
}
