// Stand-in for software.bernie.geckolib.util.Color, which can't be had here.
package software.bernie.geckolib.util;

public class Color {
}
