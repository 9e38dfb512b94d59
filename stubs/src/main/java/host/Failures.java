// The stand-in host's failure report: what the mod's code throws is printed (once per kind) and the run goes on, as the game does with a failing listener.
package host;

import java.util.LinkedHashMap;
import java.util.Map;

final class Failures {
    private static final Map<String, Integer> SEEN = new LinkedHashMap<>();

    private Failures() {
    }

    // Prints where it failed and a short trace; the same failure at the same place again is only counted.
    static void report(String where, Throwable t) {
        String key = where + "|" + t;
        int count = SEEN.merge(key, 1, Integer::sum);
        if (count > 1) return;
        StringBuilder text = new StringBuilder("[failure] ").append(where).append(": ");
        for (Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            if (cause != t) text.append("\n    caused by: ");
            text.append(cause);
            int shown = 0;
            for (StackTraceElement frame : cause.getStackTrace()) {
                String c = frame.getClassName();
                if (c.startsWith("java.lang.reflect.") || c.startsWith("jdk.internal.") || c.startsWith("host.")) continue;
                if (++shown > 8) break;
                text.append("\n        at ").append(frame);
            }
        }
        System.err.println(text);
    }

    static void summary() {
        int total = SEEN.values().stream().mapToInt(Integer::intValue).sum();
        if (total > 0) System.err.println("[host] " + total + " failures reported (" + SEEN.size() + " kinds; repeats counted, not printed)");
    }
}
