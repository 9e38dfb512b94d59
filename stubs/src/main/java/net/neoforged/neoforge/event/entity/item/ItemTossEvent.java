// Stand-in for net.neoforged.neoforge.event.entity.item.ItemTossEvent, which can't be had here.
package net.neoforged.neoforge.event.entity.item;

public class ItemTossEvent {
}
