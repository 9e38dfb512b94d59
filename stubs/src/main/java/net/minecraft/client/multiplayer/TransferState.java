// Stand-in for Minecraft's TransferState: cookies carried over when a server transfers the client elsewhere.
package net.minecraft.client.multiplayer;

import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public record TransferState(Map<ResourceLocation, byte[]> cookies) {
}
