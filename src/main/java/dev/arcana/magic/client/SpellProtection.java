package dev.arcana.magic.client;

import dev.arcana.magic.buffs.BuffEffects;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.fallmagic.FallMagicBalance;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.text.CatalogKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringUtil;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Reads what the player's running spells and effects add to their protection, for the stats screen's Defense and Health
 * rows. Each figure comes back together with the source it came from.
 */
public final class SpellProtection {

    /** One contribution: where it comes from, what it gives, and how long it still runs (null when it has no duration). */
    public record Part(Component source, Component gives, @Nullable Component left) {}

    /**
     * @param armor       armor points added by spells
     * @param hearts      hearts added by spells
     * @param absorption  absorption hearts
     * @param cut         fraction of incoming damage removed by all damage reductions combined
     * @param cuts        how many damage reductions were combined into [cut]
     * @param defense     parts for the Defense row
     * @param health      parts for the Health row
     * @param situational protections that only apply in certain situations (falls, fire)
     */
    public record Summary(double armor, double hearts, double absorption, double cut, int cuts,
                          List<Part> defense, List<Part> health, List<Part> situational) {}

    private static final ResourceLocation AETHER_WARD = MagicContent.id("aether_ward");

    /** Attribute modifiers applied by Wild Shape. */
    private static final ResourceLocation SHAPE_ARMOR = MagicContent.id("wild_shape_armor");
    private static final ResourceLocation SHAPE_HEALTH = MagicContent.id("wild_shape_health");
    private static final String WILD_SHAPE = "arcana:wild_shape";

    private SpellProtection() {}

    public static Summary read(Player player) {
        ArrayList<Part> defense = new ArrayList<>();
        ArrayList<Part> health = new ArrayList<>();
        ArrayList<Part> situational = new ArrayList<>();
        double armorPts = 0, hearts = 0;
        // Product of (1 - reduction) over every damage reduction found; it starts at 1 so that
        // with no reductions nothing is removed.
        double cut = 1.0;
        int cutters = 0;

        // A missing attribute or modifier reads as 0, and a zero contribution adds no part.
        double ward = modifier(player, Attributes.ARMOR, AETHER_WARD);
        if (ward != 0.0) {
            armorPts += ward;
            defense.add(new Part(spellName(AETHER_WARD.toString()),
                    Component.translatable("arcana.screen.stats.part.armor", signed(ward)), null));
        }
        double shapeArmor = modifier(player, Attributes.ARMOR, SHAPE_ARMOR);
        if (shapeArmor != 0.0) {
            armorPts += shapeArmor;
            defense.add(new Part(spellName(WILD_SHAPE),
                    Component.translatable("arcana.screen.stats.part.armor", signed(shapeArmor)), null));
        }

        // Damage reductions multiply: [cut] holds the fraction of damage still taken.
        int defenseBuff = BuffEffects.percent(player, "arcana:defense_buff");
        if (defenseBuff > 0) {
            cut *= 1.0 - defenseBuff / 100.0;
            cutters++;
            defense.add(new Part(Component.translatable("arcana.screen.stats.part.named_spell", spellName("arcana:defense_buff")),
                    Component.translatable("arcana.screen.stats.part.less_damage", defenseBuff),
                    left(player, BuffEffects.effect("arcana:defense_buff"))));
        }
        MobEffectInstance resistance = player.getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null) {
            int grant = Math.min(100, 20 * (resistance.getAmplifier() + 1));
            cut *= 1.0 - grant / 100.0;
            cutters++;
            defense.add(new Part(Component.translatable("arcana.screen.stats.part.effect_level",
                    MobEffects.DAMAGE_RESISTANCE.value().getDisplayName(), roman(resistance.getAmplifier() + 1)),
                    Component.translatable("arcana.screen.stats.part.less_damage", grant), left(resistance)));
        }

        // Max health counts half-hearts, so a +4 modifier shows as +2 hearts.
        double shapeHearts = modifier(player, Attributes.MAX_HEALTH, SHAPE_HEALTH) / 2.0;
        if (shapeHearts != 0.0) {
            hearts += shapeHearts;
            health.add(new Part(spellName(WILD_SHAPE),
                    Component.translatable(Math.abs(shapeHearts) == 1.0
                            ? "arcana.screen.stats.part.hearts.one" : "arcana.screen.stats.part.hearts.other",
                            signed(shapeHearts)), null));
        }
        // Absorption is also in half-hearts; 6 points of absorption show as 3 hearts.
        double absorption = player.getAbsorptionAmount() / 2f;
        if (absorption > 0) {
            health.add(new Part(MobEffects.ABSORPTION.value().getDisplayName(),
                    Component.translatable(absorption == 1.0 ? "arcana.screen.stats.part.absorption.one"
                            : "arcana.screen.stats.part.absorption.other", number(absorption)),
                    left(player, MobEffects.ABSORPTION)));
        }
        if (player.hasEffect(BuffEffects.effect("arcana:feather_fall"))) {
            situational.add(new Part(spellName("arcana:feather_fall"),
                    Component.translatable("arcana.screen.stats.part.no_fall"),
                    left(player, BuffEffects.effect("arcana:feather_fall"))));
        }
        // Impact Boots: the share of fall damage still taken depends on the toggle's mastery tier.
        MagicClient data = MagicClient.INSTANCE;
        if (data.has("toggles", "arcana:impact_boots")) {
            // The tier is truncated to an int before lookup, and the returned share of damage
            // still taken is inverted for display: 0.25 shows as 75% less fall damage, and 0 or
            // less shows as no fall damage.
            float takes = FallMagicBalance.remainingDamage((int) data.mastery("arcana:impact_boots", "tier"));
            situational.add(new Part(spellName("arcana:impact_boots"),
                    takes <= 0 ? Component.translatable("arcana.screen.stats.part.no_fall")
                            : Component.translatable("arcana.screen.stats.part.less_fall", Math.round(100 - takes * 100)),
                    null));
        }
        if (player.hasEffect(MobEffects.FIRE_RESISTANCE)) {
            situational.add(new Part(MobEffects.FIRE_RESISTANCE.value().getDisplayName(),
                    Component.translatable("arcana.screen.stats.part.no_fire"),
                    left(player, MobEffects.FIRE_RESISTANCE)));
        }

        return new Summary(armorPts, hearts, absorption, 1.0 - cut, cutters, defense, health, situational);
    }

    /**
     * Amount of the modifier with this id on the attribute, or 0 when the attribute or modifier is
     * absent.
     */
    private static double modifier(Player player, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = player.getAttribute(attribute);
        AttributeModifier modifier = instance == null ? null : instance.getModifier(id);
        return modifier == null ? 0.0 : modifier.amount();
    }

    /** The catalog's name for the spell, or its translation key when the catalog doesn't know it. */
    private static Component spellName(String spell) {
        MagicCatalog.Spell entry = MagicClient.INSTANCE.spell(spell);
        return entry != null ? Component.literal(entry.name()) : Component.translatable(CatalogKeys.spell(spell, "name"));
    }

    // Remaining time of an effect; effects with infinite duration are shown as maintained.
    @Nullable
    private static Component left(Player player, Holder<MobEffect> effect) {
        return left(player.getEffect(effect));
    }

    @Nullable
    private static Component left(MobEffectInstance instance) {
        // No effect instance means no duration to show.
        if (instance == null) return null;
        return instance.isInfiniteDuration()
                ? Component.translatable("arcana.screen.stats.part.maintained")
                : Component.translatable("arcana.screen.stats.part.left",
                        StringUtil.formatTickDuration(instance.getDuration(), 20));
    }

    /**
     * Zero counts as positive and shows as "+0".
     */
    static String signed(double value) {
        return (value < 0 ? "-" : "+") + number(Math.abs(value));
    }

    static String number(double value) {
        // Whole values print without a decimal (3.0 gives "3"), others with one decimal in the
        // root locale so the separator is always a dot (2.25 gives "2.3" or "2.2" by rounding,
        // never "2,2").
        return value == Math.rint(value) ? Long.toString((long) value)
                : String.format(Locale.ROOT, "%.1f", value);
    }

    // Effect levels as roman numerals, like vanilla shows them.
    private static String roman(int level) {
        // Levels above 5 fall back to plain digits.
        return switch (level) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> Integer.toString(level);
        };
    }
}
