// Stand-in for net.neoforged.neoforge.event.village.WandererTradesEvent, which can't be had here.
package net.neoforged.neoforge.event.village;

public class WandererTradesEvent {
}
