package dev.arcana.text;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.locale.Language;

import org.slf4j.LoggerFactory;

/**
 * The English language table, read straight from the bundled {@code en_us.json} files regardless of the client's
 * selected language.
 *
 * <p>The files are merged in order and <b>the last one to speak a key wins</b>.
 */
final class EnglishText {

    private static final List<Class<?>> OWNERS = new ArrayList<>();
    /**
     * Volatile so the unsynchronised fast path in table() sees a fully built map or null.
     */
    private static volatile Map<String, String> table;

    private EnglishText() {}

    @Nullable
    static String get(String key) {
        return key == null ? null : table().get(key);
    }

    /**
     * Adds a class whose resources are also searched for the Arcana English file, and drops the cached table so
     * it is rebuilt on next use.
     */
    static synchronized void register(Class<?> owner) {
        if (owner != null && !OWNERS.contains(owner)) {
            OWNERS.add(owner);
            // Clearing forces the next read to rebuild with the new owner's file included.
            table = null;
        }
    }

    private static Map<String, String> table() {
        Map<String, String> t = table;
        if (t != null) return t;
        synchronized (EnglishText.class) {
            // Re-checked under the lock because another thread may have built the table while this
            // one waited.
            if (table != null) return table;
            Map<String, String> built = new HashMap<>();
            // Vanilla English goes first so that Arcana files loaded after it override any shared
            // key.
            load(Language.class, "/assets/minecraft/lang/en_us.json", built);
            load(EnglishText.class, "/assets/arcana/lang/en_us.json", built);
            // Owners load in registration order, each able to override keys from earlier files.
            for (Class<?> owner : OWNERS) {
                load(owner, "/assets/arcana/lang/en_us.json", built);
            }
            // An immutable copy is published so readers never see the map while it is still being
            // filled.
            table = Map.copyOf(built);
            return table;
        }
    }

    /** Tolerates a missing file and a corrupt one alike; a failure is only logged. */
    private static void load(Class<?> owner, String path, Map<String, String> into) {
        try (InputStream in = owner.getResourceAsStream(path)) {
            if (in != null) {
                // Each parsed entry is put in turn, so a later file replaces an earlier value for
                // the same key.
                Language.loadFromJson(in, into::put);
            }
        } catch (Exception failure) {
            LoggerFactory.getLogger("Arcana").warn(
                "[Arcana] Could not read {} for English text: {}", path, failure.toString());
        }
    }

    /** Fills a pattern's {@code %s}, {@code %n$s} and {@code %%} conversions from {@code args}.
     *
     *  <p>Any other conversion, a missing argument or an out-of-range index leaves the pattern returned
     *  unsubstituted rather than partly filled. */
    static String format(String pattern, List<String> args) {
        // A pattern without '%' is returned as the same instance.
        if (pattern.indexOf('%') < 0) return pattern;

        StringBuilder out = new StringBuilder(pattern.length() + 16);
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%') {
                out.append(c);
                continue;
            }
            // A trailing lone '%' is not a conversion, so the whole pattern is returned.
            if (i + 1 >= pattern.length()) return pattern;

            char spec = pattern.charAt(i + 1);
            if (spec == '%') {
                out.append('%');
                i++;
            } else if (spec == 's') {
                // %s consumes arguments left to right; positional %n$s does not advance this
                // counter.
                if (next >= args.size()) return pattern;

                out.append(args.get(next++));
                i++;
            } else {
                // Scans the digits of a candidate %n$s; e.g. "%2$s" leaves digits pointing at '$'.
                int digits = i + 1;
                while (digits < pattern.length() && Character.isDigit(pattern.charAt(digits))) digits++;
                // Only a positional %n$s is performed; anything else leaves the pattern as it is.
                if (digits <= i + 1 || digits + 1 >= pattern.length()
                        || pattern.charAt(digits) != '$' || pattern.charAt(digits + 1) != 's') return pattern;

                int index;
                try {
                    // Positional arguments count from one.
                    index = Integer.parseInt(pattern.substring(i + 1, digits)) - 1;
                } catch (NumberFormatException tooLarge) {
                    return pattern;
                }
                // "%0$s" gives index -1 and is rejected like an index past the argument list.
                if (index < 0 || index >= args.size()) return pattern;

                out.append(args.get(index));
                // Skips the '$'; the loop's i++ then moves past the 's'.
                i = digits + 1;
            }
        }
        return out.toString();
    }
}
