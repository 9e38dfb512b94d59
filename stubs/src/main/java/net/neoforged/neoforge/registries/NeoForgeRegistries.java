// Stand-in for net.neoforged.neoforge.registries.NeoForgeRegistries, which can't be had here.
package net.neoforged.neoforge.registries;

public class NeoForgeRegistries {
    public static class Keys {
    }
}
