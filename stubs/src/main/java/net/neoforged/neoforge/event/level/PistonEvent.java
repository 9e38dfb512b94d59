// Stand-in for net.neoforged.neoforge.event.level.PistonEvent, which can't be had here.
package net.neoforged.neoforge.event.level;

public class PistonEvent {
    public static class Pre {
    }
}
