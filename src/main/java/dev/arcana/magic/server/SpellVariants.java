/*
 * Resolves and changes which variant of a spell a player uses. chosen and snapshot decide whether
 * a variant is available through open, which checks evolution form and mastery level with
 * MagicCatalog.unlocked and, for Wild Shape, the form's kin. choose checks the same rules against
 * the live tier and mastery before it stores the pick in the profile's variants map. The text
 * helpers turn a variant's tier and level into requirement messages and display names.
 */
package dev.arcana.magic.server;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.ArgRefusal;
import dev.arcana.text.CatalogKeys;
import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** One selected variant per spell, gated by evolution tier and mastery level. */
public final class SpellVariants {
    private SpellVariants() {}

    /** The selected variant, or the first one when the choice isn't open. */
    public static MagicCatalog.Variant chosen(MagicProfile data, MagicCatalog.Spell spell) {
        var variants = spell.variants();
        if (variants.isEmpty()) { return null; }
        // ComboContext receives the stored choice and returns the variant id to look for.
        String requested = dev.arcana.magic.combo.ComboContext.variant(spell.id(), data.variants.get(spell.id()));
        var invocation = dev.arcana.magic.combo.ComboContext.current();
        // During a combo step for this same spell, the form is the ascension count instead of
        // data.form.
        int form = invocation != null && invocation.step().spell().equals(spell.id())
                ? data.ascensions.getOrDefault(spell.id(), 0) : data.form(spell.id());
        // Level comes from stored mastery, not from Past Casting.
        int level = SpellMastery.level(data.mastery.getOrDefault(spell.id(), 0));
        for (var variant : variants) {
            if (variant.id().equals(requested) && open(data, spell, variant, form, level)) {
                return variant;
            }
        }
        // If the requested variant is missing or locked, the first variant is returned without any
        // unlock check.
        return variants.getFirst();
    }

    /** Wild Shape variants also need the form's kin. */
    public static boolean open(MagicProfile data, MagicCatalog.Spell spell, MagicCatalog.Variant variant, int form, int level) {
        return MagicCatalog.unlocked(variant, form, level)
                && (!spell.id().equals("arcana:wild_shape") || WildShapeForms.kin(data, variant.id()));
    }

    public static void choose(ServerPlayer player, MagicProfile data, String spellId, String variantId) {
        var spell = MagicCatalog.INSTANCE.spell(spellId);
        if (spell == null || !data.spells.contains(spellId)) { throw Refusal.of("arcana.spell_variants.not_learned"); }
        var variant = spell.variants().stream().filter(option -> option.id().equals(variantId)).findFirst()
                .orElseThrow(() -> ArgRefusal.of("arcana.spell_variants.no_such_option"));
        // Tier and level here come from SpellEvolution and SpellMastery.level(player, ...), which
        // can differ from the profile-based values that chosen uses.
        if (!MagicCatalog.unlocked(variant, SpellEvolution.tier(player, spellId), SpellMastery.level(player, spellId))) {
            // If the variant would open at the player's highest unlocked tier, the refusal asks
            // them to switch to the needed form; otherwise it states the requirement.
            throw Refusal.of(MagicCatalog.unlocked(variant, SpellEvolution.unlocked(player, spellId), SpellMastery.level(player, spellId))
                    ? ArcanaText.tr(variant.tier() == 2 ? "arcana.spell_variants.switch_form.maximum"
                    : variant.tier() == 1 ? "arcana.spell_variants.switch_form.master"
                    : "arcana.spell_variants.switch_form.practiced", ArcanaText.spell(spell), variantName(spell, variant))
                    : opensText(spell, variant));
        }
        // Tier and level already pass at this point, so a failure here can only come from the Wild
        // Shape kin check.
        if (!open(data, spell, variant, SpellEvolution.tier(player, spellId), SpellMastery.level(player, spellId))) {
            throw Refusal.of(WildShapeForms.kinRequirementText(variant.id()));
        }
        // Checked after the unlock checks, so a locked variant reports its requirement even while
        // channelling.
        if (MagicServer.INSTANCE.channelling(player)) { throw Refusal.of("arcana.spell_variants.channelling"); }
        // An active Wild Shape passive reshapes into the new form right away.
        if (spellId.equals("arcana:wild_shape") && data.passives.contains(spellId)) { WildShape.reshape(player, variant.id()); }
        data.variants.put(spellId, variant.id());
        data.save(player);
        MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.spell_variants.chosen", ArcanaText.spell(spell), variantName(spell, variant)));
    }

    static Component opensText(MagicCatalog.Spell spell, MagicCatalog.Variant variant) {
        Component name = variantName(spell, variant);
        if (variant.tier() == 2) { return ArcanaText.tr("arcana.spell_variants.opens.maximum", name); }
        if (variant.tier() == 1) { return ArcanaText.tr("arcana.spell_variants.opens.master", name); }
        // Tier 0 variants open by level; level 10 or more reads as full mastery.
        return variant.level() >= 10
                ? ArcanaText.tr("arcana.spell_variants.opens.full_mastery", name)
                : ArcanaText.tr("arcana.spell_variants.opens.level", name, ArcanaText.num(variant.level()));
    }

    /** Catalog names translate; changed names stay literal. */
    static Component variantName(MagicCatalog.Spell spell, MagicCatalog.Variant variant) {
        // A null name is treated as empty.
        String live = variant.name() == null ? "" : variant.name();
        String key = CatalogKeys.variant(spell.id(), variant.id(), "name");
        // A name equal to the catalog's English text uses the translation key, with that text as
        // the fallback.
        if (live.equals(ArcanaText.englishOf(key))) { return Component.translatableWithFallback(key, live); }
        var form = spell.id().equals("arcana:wild_shape") ? dev.arcana.magic.server.WildShapeForms.named(variant.id()) : null;
        // A changed Wild Shape name that matches a known form title uses that form's title text;
        // any other name is shown as it is.
        return form != null && live.equals(form.title) ? form.titleText() : Component.literal(live);
    }

    /** English description of a variant's unlock requirement. */
    public static String requirement(MagicCatalog.Variant variant) {
        if (variant.tier() == 2) { return "at Maximum"; }
        if (variant.tier() == 1) { return "at Master"; }
        return variant.level() >= 10 ? "at full mastery" : "at mastery level " + variant.level();
    }

    /** Current selection, open variants and Wild Shape knockout timers per spell. */
    public static Map<String, Object> snapshot(ServerPlayer player, MagicProfile data) {
        var out = new LinkedHashMap<String, Object>();
        for (String id : data.spells) {
            var spell = MagicCatalog.INSTANCE.spell(id);
            if (spell == null || spell.variants().isEmpty()) { continue; }
            int form = data.form(id);
            int level = SpellMastery.level(data.mastery.getOrDefault(id, 0));
            var unlocked = new ArrayList<String>();
            var recovering = new LinkedHashMap<String, Long>();
            for (var variant : spell.variants()) {
                if (open(data, spell, variant, form, level)) {
                    unlocked.add(variant.id());
                }
                var knockoutForm = id.equals("arcana:wild_shape") ? WildShape.Form.named(variant.id()) : null;
                // Only Wild Shape variants that name a Form have a knockout timer, read as the
                // remaining cooldown from ManaPool; all others count as 0 and are left out.
                long cooling = knockoutForm == null ? 0 : ManaPool.remaining(player, WildShape.knockout(knockoutForm));
                if (cooling > 0) {
                    recovering.put(variant.id(), cooling);
                }
            }
            // chosen cannot return null here because spells without variants were skipped above.
            var selected = chosen(data, spell);
            out.put(id, Map.of("selected", selected.id(), "unlocked", unlocked, "recovering", recovering));
        }
        return out;
    }
}
