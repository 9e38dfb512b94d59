// Stand-in for net.minecraft.server.network.CommonListenerCookie, which can't be had here.
package net.minecraft.server.network;

public class CommonListenerCookie {
}
