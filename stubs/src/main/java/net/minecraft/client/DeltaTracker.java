// Stand-in for net.minecraft.client.DeltaTracker, which can't be had here.
package net.minecraft.client;

public class DeltaTracker {
}
