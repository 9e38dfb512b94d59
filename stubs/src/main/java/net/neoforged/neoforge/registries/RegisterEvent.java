// Stand-in for net.neoforged.neoforge.registries.RegisterEvent, which can't be had here.
package net.neoforged.neoforge.registries;

public class RegisterEvent {
    public static class RegisterHelper<T> {
    }
}
