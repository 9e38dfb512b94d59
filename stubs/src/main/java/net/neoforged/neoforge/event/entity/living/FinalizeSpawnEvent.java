// Stand-in for net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent, which can't be had here.
package net.neoforged.neoforge.event.entity.living;

public class FinalizeSpawnEvent {
}
