// Stand-in for net.neoforged.neoforge.event.entity.living.LivingConversionEvent, which can't be had here.
package net.neoforged.neoforge.event.entity.living;

public class LivingConversionEvent {
    public static class Post {
    }
}
