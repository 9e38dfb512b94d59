// Stand-in for net.neoforged.neoforge.common.damagesource.DamageContainer, which can't be had here.
package net.neoforged.neoforge.common.damagesource;

public class DamageContainer {
    public static class Reduction {
    }
}
