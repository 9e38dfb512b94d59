// Stand-in for net.neoforged.neoforge.event.entity.living.MobDespawnEvent, which can't be had here.
package net.neoforged.neoforge.event.entity.living;

public class MobDespawnEvent {
    public static class Result {
    }
}
