// Stand-in for net.neoforged.neoforge.event.entity.living.MobSpawnEvent, which can't be had here.
package net.neoforged.neoforge.event.entity.living;

public class MobSpawnEvent {
    public static class PositionCheck {
        public static class Result {
        }
    }
}
