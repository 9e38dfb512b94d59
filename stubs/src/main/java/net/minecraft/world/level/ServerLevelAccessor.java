// Stand-in for Minecraft's ServerLevelAccessor: a writable world on the server side, which can name its ServerLevel.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();
}
