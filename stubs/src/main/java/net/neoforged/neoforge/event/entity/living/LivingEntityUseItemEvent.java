// Stand-in for net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent, which can't be had here.
package net.neoforged.neoforge.event.entity.living;

public class LivingEntityUseItemEvent {
    public static class Finish {
    }
    public static class Start {
    }
}
