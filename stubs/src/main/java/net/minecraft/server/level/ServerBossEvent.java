// Stand-in for net.minecraft.server.level.ServerBossEvent, which can't be had here.
package net.minecraft.server.level;

public class ServerBossEvent {
}
