// Stand-in for net.neoforged.neoforge.client.event.RenderArmEvent, which can't be had here.
package net.neoforged.neoforge.client.event;

public class RenderArmEvent {
}
