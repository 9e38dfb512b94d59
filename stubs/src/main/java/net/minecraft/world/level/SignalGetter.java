// Stand-in for Minecraft's SignalGetter: a world that redstone signals are read from (the mod only names the type).
package net.minecraft.world.level;

public interface SignalGetter extends BlockGetter {
}
