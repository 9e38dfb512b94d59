// Stand-in for Minecraft's Packet: a message that the receiving side's listener handles.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    void handle(T handler);
}
