package dev.arcana.magic.fire.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Supplier;

/**
 * A tiny registry the client fire systems publish their transient state into, so debug tooling can
 * snapshot it. Registering a {@link Supplier} from these systems avoids looking their state up by
 * reflection. Reading the snapshot yields an empty map when nothing has been registered.
 */
public final class FireDebug {
    /**
     * A skip-list map keeps keys sorted, so snapshots come out in key order, and allows
     * registration from any thread while a snapshot iterates.
     */
    private static final Map<String, Supplier<?>> SUPPLIERS = new ConcurrentSkipListMap<>();

    private FireDebug() {}

    /** Publishes a named snapshot supplier. A later registration under the same key replaces the earlier one. */
    public static void register(String key, Supplier<?> supplier) {
        SUPPLIERS.put(Objects.requireNonNull(key), Objects.requireNonNull(supplier));
    }

    /**
     * Returns a copy of every registered snapshot, in key order. Each supplier is invoked inside its own
     * guard so a single failing publisher is reported as an error string and does not hide the rest.
     */
    public static Map<String, Object> snapshot() {
        // A linked map preserves the sorted order of the registry in the returned copy.
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        try {
            for (Map.Entry<String, Supplier<?>> e : SUPPLIERS.entrySet()) {
                Object v;
                try {
                    v = e.getValue().get();
                } catch (Throwable t) {
                    // The message may be null, which prints as "null" in the error string.
                    v = "error: " + t.getClass().getSimpleName() + ": " + t.getMessage();
                }
                out.put(e.getKey(), v);
            }
        } catch (Throwable ignored) {
            // Defensive: a malformed registry should never propagate from the API call.
        }
        return out;
    }
}
