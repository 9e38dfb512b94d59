package dev.arcana.magic.client.hud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the HUD layout JSON.
 *
 * <p>Robustness contract: a missing file, malformed JSON, unknown element ids
 * and out-of-range numbers are all <em>not fatal</em>. The loader never throws
 * onto the caller; a file that cannot be read as a whole is moved aside,
 * logged, and reported through {@link Loaded#broken}, and the defaults are used.
 */
final class HudLayoutStore {

    static final int VERSION = 1;

    /** Lower bound for a stored scale. */
    static final float MIN_SCALE = 0.5f;

    /** Upper bound for a stored scale. */
    static final float MAX_SCALE = 2.0f;

    /** How far a stored offset may reach in either direction, in screen pixels. */
    static final float MAX_OFFSET = 4096.0f;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** A garbled layout file is otherwise a silent mystery: log that it was discarded. */
    private static final Logger LOG = LoggerFactory.getLogger("Arcana");

    private HudLayoutStore() {}

    /** A single element's override. {@code anchor == null} = vanilla default. */
    record Override(
            @Nullable HudGeometry.Anchor anchor,
            float x,
            float y,
            float scale,
            boolean hidden,
            float opacity,
            boolean detached) {
        static final Override DEFAULT = new Override(null, 0f, 0f, 1f, false, 1f, false);

        Override {
            x = clampOffset(x);
            y = clampOffset(y);
            // NaN or infinite values become the neutral 1; finite ones are pinned to [0.5, 2.0],
            // e.g. 3.0 stores as 2.0.
            scale = Float.isFinite(scale) ? Math.clamp(scale, MIN_SCALE, MAX_SCALE) : 1f;
            opacity = Float.isFinite(opacity) ? Math.clamp(opacity, 0f, 1f) : 1f;
            // The no-anchor sentinel is exactly (null, 0, 0): an offset without
            // an anchor is reset here.
            if (anchor == null) {
                x = 0f;
                y = 0f;
            }
        }

        boolean isDefault() {
            // Record equality compares floats with Float.compare, so -0.0 and 0.0 differ; the
            // compact constructor writes literal 0f for unanchored offsets.
            return equals(DEFAULT);
        }

        boolean positioned() {
            // Hidden and opacity are not positional, so an override that only hides or fades an
            // element reports false.
            return anchor != null || scale != 1f || detached;
        }

        Override at(HudGeometry.Anchor a, float nx, float ny) {
            return new Override(a, nx, ny, scale, hidden, opacity, detached);
        }

        Override withScale(float s) {
            return new Override(anchor, x, y, s, hidden, opacity, detached);
        }

        Override withHidden(boolean h) {
            return new Override(anchor, x, y, scale, h, opacity, detached);
        }

        Override withOpacity(float o) {
            return new Override(anchor, x, y, scale, hidden, o, detached);
        }

        Override withDetached(boolean d) {
            return new Override(anchor, x, y, scale, hidden, opacity, d);
        }

        /**
         * Drop the position (anchor, offset, scale, detached) but keep
         * hidden and opacity.
         */
        Override unplaced() {
            return new Override(null, 0f, 0f, 1f, hidden, opacity, false);
        }
    }

    /**
     * What the file yielded. {@link #broken} names the moved-aside file when the
     * file <em>as a whole</em> could not be read this load. {@code raw} keeps
     * every element entry as read and {@code extra} any root-level keys the
     * parser does not know, so a later save can carry them over.
     */
    record Loaded(
            float scale, Map<String, Override> elements, Map<String, JsonElement> raw, JsonObject extra,
            @Nullable Path broken) {
        static Loaded empty() {
            return new Loaded(1f, new LinkedHashMap<>(), new LinkedHashMap<>(), new JsonObject(), null);
        }
    }

    private static float clampOffset(float v) {
        return Float.isFinite(v) ? Math.clamp(v, -MAX_OFFSET, MAX_OFFSET) : 0f;
    }

    // -------- load --------

    /**
     * Parse the file. Never throws: an unreadable or non-JSON file is moved
     * aside (reported through {@link Loaded#broken}) and the defaults are returned.
     */
    static Loaded load(Path file) {
        // A missing file or a directory is not an error: the defaults come back without moving
        // anything.
        if (file == null || !Files.isRegularFile(file)) {
            return Loaded.empty();
        }
        JsonObject root;
        try {
            String text = Files.readString(file, StandardCharsets.UTF_8);
            // Hand-written and Notepad-saved files can carry a BOM, which the
            // parser does not skip. Strip it rather than move a good file aside.
            if (!text.isEmpty() && text.charAt(0) == '\uFEFF') {
                text = text.substring(1);
            }
            JsonElement parsed = JsonParser.parseString(text);
            if (!parsed.isJsonObject()) {
                throw new IllegalStateException("the file is not a JSON object");
            }
            root = parsed.getAsJsonObject();
        } catch (Exception failure) {
            // Saving now would clobber a hand-edited file that is broken but
            // still full of the user's layout. Move it aside: the user can fix
            // that file, and the next save writes fresh defaults in its place.
            Path aside = null;
            try {
                // The timestamp is to the second, so two failures in the same second move onto the
                // same name and REPLACE_EXISTING keeps only the later one.
                aside = file.resolveSibling(file.getFileName() + ".broken-"
                        + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
                Files.move(file, aside, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException moveFailure) {
                LOG.warn("[Arcana] Could not move the broken HUD layout {} aside: {}", file, moveFailure.toString());
                // When the move fails the file stays in place, and broken stays null, so callers
                // cannot point the user at a copy.
                aside = null;
            }
            LOG.warn("[Arcana] HUD layout {} could not be read ({}); using the default layout{}",
                    file, failure.toString(), aside == null ? "" : ", the old file is kept as " + aside.getFileName());
            Loaded empty = Loaded.empty();
            // The same defaults as empty(), with only the moved-aside path filled in.
            return new Loaded(empty.scale(), empty.elements(), empty.raw(), empty.extra(), aside);
        }

        float scale = 1f;
        if (root.has("scale")) {
            scale = number(root.get("scale"), 1f);
        }
        // Clamped the same way as an element scale, e.g. 0.1 loads as 0.5.
        scale = Float.isFinite(scale) ? Math.clamp(scale, MIN_SCALE, MAX_SCALE) : 1f;

        LinkedHashMap<String, Override> elements = new LinkedHashMap<>();
        LinkedHashMap<String, JsonElement> raw = new LinkedHashMap<>();
        // Anything that is not this format's own machinery is someone else's.
        // Carry it along rather than drop it, so the next save does not lose
        // a hand edit or a key written by a newer version.
        JsonObject extra = new JsonObject();
        for (var member : root.entrySet()) {
            String key = member.getKey();
            if (!key.equals("version") && !key.equals("scale") && !key.equals("elements")) {
                extra.add(key, member.getValue());
            }
        }

        JsonElement list = root.get("elements");
        if (list != null && list.isJsonObject()) {
            for (var entry : list.getAsJsonObject().entrySet()) {
                // Keep every id verbatim: an override for an element of a mod
                // that is absent today must survive a round trip untouched.
                raw.put(entry.getKey(), entry.getValue());
                Override parsed = parse(entry.getValue());
                if (parsed != null && !parsed.isDefault()) {
                    elements.put(entry.getKey(), parsed);
                }
            }
        }
        return new Loaded(scale, elements, raw, extra, null);
    }

    /** One element's JSON object. {@code null} when it is not an object at all. */
    @Nullable
    static Override parse(JsonElement e) {
        if (e == null || !e.isJsonObject()) {
            return null;
        }
        JsonObject o = e.getAsJsonObject();
        // An unknown anchor string yields whatever Anchor.parse returns; a null anchor also zeroes
        // x and y in the constructor.
        HudGeometry.Anchor anchor = o.has("anchor") && o.get("anchor").isJsonPrimitive()
                ? HudGeometry.Anchor.parse(o.get("anchor").getAsString())
                : null;
        return new Override(
                anchor,
                number(o.get("x"), 0f),
                number(o.get("y"), 0f),
                number(o.get("scale"), 1f),
                bool(o.get("hidden")),
                number(o.get("opacity"), 1f),
                bool(o.get("detached")));
    }

    // -------- write --------

    /** One override back to its JSON object, omitting everything at its default. */
    static JsonObject write(Override o) {
        JsonObject out = new JsonObject();
        if (o.anchor() != null) {
            // x and y are written only with an anchor, matching the constructor, which zeroes them
            // without one.
            out.addProperty("anchor", o.anchor().id());
            out.addProperty("x", round(o.x()));
            out.addProperty("y", round(o.y()));
        }
        if (o.scale() != 1f) {
            out.addProperty("scale", round(o.scale()));
        }
        if (o.hidden()) {
            out.addProperty("hidden", true);
        }
        if (o.opacity() != 1f) {
            out.addProperty("opacity", round(o.opacity()));
        }
        if (o.detached()) {
            out.addProperty("detached", true);
        }
        return out;
    }

    /**
     * Atomically write the layout. Every non-default override of a known
     * element is written as one object keyed by its id. Entries for ids this
     * build does not know are carried over verbatim from the loaded file, and
     * otherwise written from their non-default override. Unknown root-level
     * keys are appended without replacing any of this format's own.
     *
     * @throws IOException when the file cannot be written. The caller must
     *     treat that as <em>not saved</em>.
     */
    static void save(
            Path file,
            float scale,
            Map<String, Override> overrides,
            Map<String, JsonElement> raw,
            JsonObject extra) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        if (scale != 1f) {
            root.addProperty("scale", round(scale));
        }

        // Every id we know about, then the entries for ids this build does
        // not have, carried verbatim.
        JsonObject elements = new JsonObject();
        for (HudElement element : HudElements.all()) {
            Override o = overrides.get(element.id);
            // Known ids are always rewritten from the current override, so a raw entry for a known
            // id is never copied; a reset element simply drops out.
            if (o != null && !o.isDefault()) {
                elements.add(element.id, write(o));
            }
        }
        for (var entry : raw.entrySet()) {
            // A raw entry wins over an in-memory override for an unknown id, since it was added
            // first and the later loop skips ids already present.
            if (HudElements.get(entry.getKey()) == null && !elements.has(entry.getKey())) {
                elements.add(entry.getKey(), entry.getValue());
            }
        }
        // Overrides for unknown ids that were not in the loaded file.
        for (var entry : overrides.entrySet()) {
            if (HudElements.get(entry.getKey()) == null
                    && !elements.has(entry.getKey())
                    && !entry.getValue().isDefault()) {
                elements.add(entry.getKey(), write(entry.getValue()));
            }
        }
        root.add("elements", elements);
        if (extra != null) {
            // Written last and never overwriting ours, so a stray `version` in a
            // hand-edit cannot displace the real one.
            for (var member : extra.entrySet()) {
                // extra was filtered on load to exclude version, scale and elements, but a caller
                // could pass any object, so this check keeps the format's keys authoritative.
                if (!root.has(member.getKey())) {
                    root.add(member.getKey(), member.getValue());
                }
            }
        }

        Files.createDirectories(file.toAbsolutePath().getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        // The full document goes to a sibling temp file first, so a crash mid-write leaves the
        // previous layout intact.
        Files.writeString(tmp, GSON.toJson(root) + "\n", StandardCharsets.UTF_8);
        try {
            Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException unsupported) {
            // Without atomic move the replace can be observed half-done on some file systems; it
            // still never writes the target in place.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // -------- primitives --------

    private static float number(@Nullable JsonElement e, float fallback) {
        try {
            // Strings such as "1.5" are not accepted as numbers; only JSON number primitives are
            // read.
            if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
                return fallback;
            }
            float v = e.getAsFloat();
            // Very large values overflow float to infinity and fall back rather than being
            // clamped.
            return Float.isFinite(v) ? v : fallback;
        } catch (RuntimeException bad) {
            return fallback;
        }
    }

    private static boolean bool(@Nullable JsonElement e) {
        try {
            return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() && e.getAsBoolean();
        } catch (RuntimeException bad) {
            return false;
        }
    }

    /** Keep the file readable: two decimals, and whole numbers stay whole. */
    private static Number round(float v) {
        // Two decimals, e.g. 1.256 becomes 1.26 and 2.0 becomes the integer 2, so the file shows
        // "2" rather than "2.0".
        float r = Math.round(v * 100f) / 100f;
        return r == (int) r ? (Number) (int) r : (Number) r;
    }
}
