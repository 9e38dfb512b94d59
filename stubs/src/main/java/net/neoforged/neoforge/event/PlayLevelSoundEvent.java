// Stand-in for net.neoforged.neoforge.event.PlayLevelSoundEvent, which can't be had here.
package net.neoforged.neoforge.event;

public class PlayLevelSoundEvent {
    public static class AtPosition {
    }
}
