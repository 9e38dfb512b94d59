// Stand-in for Minecraft's OptionInstance: one settings value with its caption key and default.
package net.minecraft.client;

public final class OptionInstance<T> {
    private final String caption;
    private final T initialValue;
    private T value;

    public OptionInstance(String caption, T initialValue) {
        this.caption = caption;
        this.initialValue = initialValue;
        this.value = initialValue;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        // This stub takes any value; Minecraft's checks it against the option's allowed values.
        this.value = value == null ? initialValue : value;
    }

    @Override
    public String toString() {
        return caption + "=" + value;
    }
}
