// Stand-in for Minecraft's Clearable: something whose contents can be emptied.
package net.minecraft.world;

public interface Clearable {
    void clearContent();

    static void tryClear(Object o) {
        if (o instanceof Clearable c) c.clearContent();
    }
}
