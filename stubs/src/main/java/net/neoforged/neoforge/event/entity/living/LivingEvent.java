// Stand-in for net.neoforged.neoforge.event.entity.living.LivingEvent, which can't be had here.
package net.neoforged.neoforge.event.entity.living;

public class LivingEvent {
    public static class LivingJumpEvent {
    }
    public static class LivingVisibilityEvent {
    }
}
