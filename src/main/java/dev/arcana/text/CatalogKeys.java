/*
 * Builds the lowercase, dotted language-file keys for catalog entries. stem splits an id into
 * namespace and path and cleans both, and each public helper appends its own kind-specific suffix
 * to that stem.
 */
package dev.arcana.text;

import java.util.Locale;

/**
 * The language-file keys that catalog content is looked up under.
 */
public final class CatalogKeys {

    private CatalogKeys() {}

    /** The stem shared by every entry under one owner, {@code <ns>.<kind>.<id>}. The id's namespace wins; an id
     *  without one falls under {@code arcana}. */
    public static String stem(String kind, String id) {
        String ns = "arcana";
        String path = id == null ? "" : id;
        // Only the first colon splits the id. For example, "Foo:Fire/Bolt" gives
        // "foo.spell.fire.bolt"; any later colon stays in the path and becomes '_'.
        int colon = path.indexOf(':');
        if (colon >= 0) {
            ns = path.substring(0, colon);
            path = path.substring(colon + 1);
        }
        // Slashes become dots before cleaning, because clean would otherwise turn them into
        // underscores.
        return clean(ns) + "." + kind + "." + clean(path.replace('/', '.'));
    }

    private static String clean(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toLowerCase(Locale.ROOT).toCharArray()) {
            // Lowercasing uses Locale.ROOT. Any remaining character outside a-z, 0-9, '_', '.' or
            // '-' becomes '_'.
            out.append(((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '.' || c == '-') ? c : '_');
        }
        return out.toString();
    }

    public static String spell(String id, String field) { return stem("spell", id) + "." + field; }
    public static String ascension(String spellId, String tier) { return stem("spell", spellId) + "." + tier + ".description"; }
    public static String variant(String spellId, String variantId, String field) {
        return stem("spell", spellId) + ".variant." + clean(variantId.replace('/', '.')) + "." + field;
    }
    public static String tome(String id, String field) { return stem("tome", id) + "." + field; }
    /**
     * The page number is appended as given, with no offset.
     */
    public static String tomePage(String id, int page) { return stem("tome", id) + ".page." + page; }
    public static String skill(String id, String field) { return stem("skill", id) + "." + field; }
    public static String skillUpgrade(String id, String field) { return stem("skill", id) + ".upgrade." + field; }
    public static String research(String id, String field) { return stem("research", id) + "." + field; }
}
