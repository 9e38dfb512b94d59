// Stand-in for GeckoLib's Color: an ARGB colour packed into an int.
package software.bernie.geckolib.util;

public record Color(int argbInt) {
    public static final Color WHITE = new Color(0xFFFFFFFF);

    public static Color ofOpaque(int rgb) {
        return new Color(0xFF000000 | rgb);
    }

    public static Color ofRGBA(float red, float green, float blue, float alpha) {
        return new Color(channel(alpha) << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue));
    }

    private static int channel(float value) {
        return Math.round(Math.clamp(value, 0f, 1f) * 255f);
    }
}
