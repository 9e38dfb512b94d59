// Stand-in for net.minecraft.network.protocol.common.custom.CustomPacketPayload, which can't be had here.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
    public class Type<T> {
    }
}
