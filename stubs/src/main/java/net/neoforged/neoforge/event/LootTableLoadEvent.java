// Stand-in for net.neoforged.neoforge.event.LootTableLoadEvent, which can't be had here.
package net.neoforged.neoforge.event;

public class LootTableLoadEvent {
}
