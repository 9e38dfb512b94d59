// Stand-in for net.neoforged.neoforge.event.level.BlockDropsEvent, which can't be had here.
package net.neoforged.neoforge.event.level;

public class BlockDropsEvent {
}
