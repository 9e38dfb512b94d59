// Stand-in for net.neoforged.neoforge.event.level.ExplosionEvent, which can't be had here.
package net.neoforged.neoforge.event.level;

public class ExplosionEvent {
    public static class Detonate {
    }
    public static class Start {
    }
}
