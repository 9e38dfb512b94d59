// Stand-in for Minecraft's Weight: a non-negative pick weight.
package net.minecraft.util.random;

public record Weight(int asInt) {
    public static Weight of(int weight) {
        if (weight < 0) throw new IllegalArgumentException("Weight should be >= 0");
        return new Weight(weight);
    }
}
