// Stand-in for net.neoforged.neoforge.event.entity.living.MobEffectEvent, which can't be had here.
package net.neoforged.neoforge.event.entity.living;

public class MobEffectEvent {
    public static class Added {
    }
    public static class Applicable {
        public static class Result {
        }
    }
    public static class Remove {
    }
}
