package dev.arcana.magic.fire;

import dev.arcana.dev.control.CombatTrace;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * The fire module's events for {@link CombatTrace}: shapes the values and passes each event on.
 * A failure while recording is reported and the event dropped.
 */
public final class FireTrace {

    private static final String FEATURE = "Fire trace";

    private FireTrace() {}

    /** Whether tracing is on: the {@code arcana.dev} system property. */
    public static boolean enabled() {
        // Read on every call, so changing the system property at runtime turns tracing on or off
        // at once.
        return Boolean.getBoolean("arcana.dev");
    }

    /**
     * Record one fire-module event: a kind, the casting player, and ordered key/value pairs.
     * The event holds {@code kind}, {@code caster} (the UUID string, or {@code ""}), {@code tick}
     * (the caster's level game time, or {@code -1}), then each pair whose value is not null.
     */
    public static void record(String kind, @Nullable ServerPlayer caster, Object... pairs) {
        if (!enabled()) {
            return;
        }
        // Everything from validation to recording sits inside the try, so a bad call is reported
        // and dropped and never throws into the caller.
        try {
            if (kind == null || kind.isBlank()) {
                throw new IllegalArgumentException("A fire trace needs a kind");
            }
            // A null pairs array is allowed and adds no pairs; an odd count is refused because its
            // last key would have no value.
            if (pairs != null && pairs.length % 2 != 0) {
                throw new IllegalArgumentException("Fire trace " + kind + " has an odd number of key/value arguments");
            }
            // Insertion-ordered: the three fixed headers, then the pairs in call order.
            LinkedHashMap<String, Object> event = new LinkedHashMap<>();
            event.put("kind", kind);
            event.put("caster", caster == null ? "" : caster.getUUID().toString());
            event.put("tick", caster == null ? -1L : caster.level().getGameTime());
            if (pairs != null) {
                for (int i = 0; i < pairs.length; i += 2) {
                    // A non-String or empty key rejects the whole event; the reported index counts
                    // pairs, so the third pair is key 2.
                    if (!(pairs[i] instanceof String key) || key.isEmpty()) {
                        throw new IllegalArgumentException("Fire trace " + kind + " key " + (i / 2) + " is not a string");
                    }
                    // A null value drops only its pair; the key is still checked above.
                    if (pairs[i + 1] != null) {
                        // A later pair with the same key overwrites the earlier one but keeps its
                        // first position; keys equal to kind, caster or tick overwrite the
                        // headers.
                        event.put(key, value(pairs[i + 1], 0));
                    }
                }
            }
            CombatTrace.record(event);
        } catch (Throwable failure) {
            Guard.recovered(FEATURE, failure, caster);
        }
    }

    /**
     * Shape one value: points become rounded coordinate lists, block positions integer lists,
     * non-finite floats strings, numbers/booleans/strings stay, ids/UUIDs/enums and unknown
     * objects become strings, collections and maps are shaped recursively with null entries
     * dropped. Past depth 4 everything becomes a string.
     */
    private static Object value(Object value, int depth) {
        // The cap stops deep or self-containing collections from recursing without end; five
        // nested lists already turn the innermost into its string.
        if (depth > 4) {
            return String.valueOf(value);
        }
        if (value instanceof Vec3 v) {
            // Rounded to 1/1000 of a block.
            return List.of(round(v.x), round(v.y), round(v.z));
        }
        if (value instanceof BlockPos p) {
            return List.of(p.getX(), p.getY(), p.getZ());
        }
        // Non-finite numbers become strings such as "NaN" or "Infinity", so the recorded event
        // holds only finite numerics.
        if (value instanceof Double d) {
            return Double.isFinite(d) ? d : d.toString();
        }
        if (value instanceof Float f) {
            return Float.isFinite(f) ? f : f.toString();
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof String) {
            return value;
        }
        if (value instanceof UUID || value instanceof ResourceLocation || value instanceof Enum<?>) {
            return value.toString();
        }
        if (value instanceof Collection<?> list) {
            ArrayList<Object> result = new ArrayList<>(list.size());
            for (Object item : list) {
                if (item != null) {
                    result.add(value(item, depth + 1));
                }
            }
            return result;
        }
        if (value instanceof Map<?, ?> map) {
            LinkedHashMap<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (entry.getValue() != null) {
                    result.put(String.valueOf(entry.getKey()), value(entry.getValue(), depth + 1));
                }
            }
            return result;
        }
        // Any other type falls back to its toString.
        return value.toString();
    }

    private static Object round(double v) {
        // 1.23456 gives Math.round(1234.56) = 1235, then 1.235.
        return Double.isFinite(v) ? Math.round(v * 1000.0) / 1000.0 : Double.toString(v);
    }
}
