// Stand-in for net.neoforged.neoforge.event.entity.living.LivingDamageEvent, which can't be had here.
package net.neoforged.neoforge.event.entity.living;

public class LivingDamageEvent {
    public static class Post {
    }
    public static class Pre {
    }
}
