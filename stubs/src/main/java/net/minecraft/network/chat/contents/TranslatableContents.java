// Stand-in for Minecraft's TranslatableContents: a translation key, an optional fallback and format arguments.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private static final Object[] NO_ARGS = new Object[0];
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? NO_ARGS : args;
    }

    public String getKey() { return key; }

    public String getFallback() { return fallback; }

    public Object[] getArgs() { return args; }

    /** The language's pattern for the key (else the fallback, else the key) with %s / %n$s / %% filled from the arguments. */
    public String resolve() {
        Language language = Language.getInstance();
        String pattern = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        return format(pattern);
    }

    private String format(String pattern) {
        StringBuilder out = new StringBuilder(pattern.length());
        int next = 0;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c != '%') {
                out.append(c);
                i++;
                continue;
            }
            if (i + 1 >= pattern.length()) return pattern;
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i += 2;
                continue;
            }
            int j = i + 1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
            int index;
            if (j < pattern.length() && pattern.charAt(j) == '$' && j > i + 1) {
                index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                j++;
            } else {
                j = i + 1;
                index = next++;
            }
            if (j >= pattern.length() || pattern.charAt(j) != 's') return pattern;
            out.append(argText(index));
            i = j + 1;
        }
        return out.toString();
    }

    private String argText(int index) {
        // An index outside the arguments gives an empty string in this stub, unlike Minecraft,
        // which treats it as a format error and shows the untranslated pattern as it stands.
        if (index < 0 || index >= args.length) return "";
        Object arg = args[index];
        if (arg instanceof Component c) return c.getString();
        return arg == null ? "null" : String.valueOf(arg);
    }

    @Override public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback) && Arrays.equals(t.args, args);
    }

    @Override public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }

    @Override public String toString() {
        return "translation{key='" + key + "'" + (fallback != null ? ", fallback='" + fallback + "'" : "") + ", args=" + Arrays.toString(args) + "}";
    }
}
