// Stand-in for net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent, which can't be had here.
package net.neoforged.neoforge.client.event;

public class CalculateDetachedCameraDistanceEvent {
}
