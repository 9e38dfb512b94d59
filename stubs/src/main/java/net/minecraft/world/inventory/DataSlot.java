// Stand-in for Minecraft's DataSlot: one int a menu keeps in step with its screen.
package net.minecraft.world.inventory;

public abstract class DataSlot {
    private int prevValue;

    public abstract int get();

    public abstract void set(int value);

    public static DataSlot standalone() {
        return new DataSlot() {
            private int value;

            public int get() { return value; }

            public void set(int v) { value = v; }
        };
    }

    public static DataSlot shared(int[] data, int index) {
        return new DataSlot() {
            public int get() { return data[index]; }

            public void set(int v) { data[index] = v; }
        };
    }

    /** True when the value moved since the last check. */
    public boolean checkAndClearUpdateFlag() {
        int now = get();
        boolean changed = now != prevValue;
        prevValue = now;
        return changed;
    }
}
