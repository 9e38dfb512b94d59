// Stand-in for Minecraft's SmoothDouble: smooths a stream of values (camera turning).
package net.minecraft.util;

public class SmoothDouble {
    private double targetValue;
    private double remainingValue;
    private double lastAmount;

    public double getNewDeltaValue(double input, double factor) {
        targetValue += input;
        double delta = targetValue - remainingValue;
        double step = Mth.lerp(0.5, lastAmount, delta);
        double sign = Math.signum(delta);
        if (sign * delta > sign * lastAmount) delta = step;
        lastAmount = step;
        remainingValue += delta * factor;
        return delta * factor;
    }

    public void reset() {
        targetValue = 0.0;
        remainingValue = 0.0;
        lastAmount = 0.0;
    }
}
