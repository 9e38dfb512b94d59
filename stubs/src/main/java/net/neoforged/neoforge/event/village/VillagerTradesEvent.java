// Stand-in for net.neoforged.neoforge.event.village.VillagerTradesEvent, which can't be had here.
package net.neoforged.neoforge.event.village;

public class VillagerTradesEvent {
}
