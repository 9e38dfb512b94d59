// Stand-in for net.minecraft.server.level.ClientInformation, which can't be had here.
package net.minecraft.server.level;

public class ClientInformation {
}
