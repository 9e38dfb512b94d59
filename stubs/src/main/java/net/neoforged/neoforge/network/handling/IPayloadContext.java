// Stand-in for net.neoforged.neoforge.network.handling.IPayloadContext, which can't be had here.
package net.neoforged.neoforge.network.handling;

public class IPayloadContext {
}
