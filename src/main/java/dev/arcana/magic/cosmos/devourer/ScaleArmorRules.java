package dev.arcana.magic.cosmos.devourer;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.SpellTypes;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.race.Vampires;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Scale armour's effects: a transient modifier grants full knockback
 * resistance while the whole set is worn, and incoming damage is reduced for
 * creature blows against the full set and for blows matching the pieces'
 * spirit wards.
 */
@EventBusSubscriber(modid = "arcana")
public final class ScaleArmorRules {

    static final String FEATURE = "Devourer Scale armour";
    /** Damage factor for a creature's direct blow while the full set is worn. */
    static final float CREATURE_FACTOR = 0.75F;
    /** The modifier that resists knockback while the whole set is worn. */
    static final ResourceLocation HIDE = MagicContent.id("devourer_hide");

    private ScaleArmorRules() {
    }

    /**
     * Filled once at class load with one tag per affinity, so the affinity list must be fixed
     * before this class loads.
     */
    private static final Map<String, TagKey<DamageType>> TAGS = new HashMap<>();

    static {
        for (String affinity : ScaleArmor.AFFINITIES) {
            TAGS.put(affinity, TagKey.create(Registries.DAMAGE_TYPE,
                    MagicContent.id("spirit_ward/" + affinity)));
        }
    }

    @SubscribeEvent
    public static void equipment(LivingEquipmentChangeEvent event) {
        LivingEntity e = event.getEntity();
        // Only armour slots can change the set, so other equipment changes skip the recount.
        if (e.level().isClientSide || !event.getSlot().isArmor()) {
            return;
        }
        Guard.run(FEATURE, () -> {
            boolean full = ScaleArmor.fullSet(e);
            for (Holder<Attribute> attribute : List.of(
                    Attributes.KNOCKBACK_RESISTANCE, Attributes.EXPLOSION_KNOCKBACK_RESISTANCE)) {
                AttributeInstance instance = e.getAttribute(attribute);
                // Entities without the attribute are skipped rather than failing the whole update.
                if (instance == null) {
                    continue;
                }
                if (full) {
                    // Adding or updating under the one HIDE id keeps repeated full-set changes
                    // from stacking; 1.0 added makes knockback resistance full.
                    instance.addOrUpdateTransientModifier(new AttributeModifier(
                            HIDE, 1.0, AttributeModifier.Operation.ADD_VALUE));
                } else {
                    // Runs on every armour change that breaks the set, and also when no modifier
                    // is present.
                    instance.removeModifier(HIDE);
                }
            }
        });
    }

    @SubscribeEvent
    public static void damage(LivingIncomingDamageEvent event) {
        LivingEntity e = event.getEntity();
        if (e.level().isClientSide) {
            return;
        }
        DamageSource source = event.getSource();
        // Blows that bypass invulnerability are never reduced, whatever is worn.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        Guard.run(FEATURE, () -> {
            float factor = 1.0F;
            if (ScaleArmor.fullSet(e) && creatureBlow(source)) {
                factor *= CREATURE_FACTOR;
            }
            // Only the affinity with the most worn warding pieces that matches
            // the blow counts; its pieces stack.
            int warded = 0;
            for (String affinity : ScaleArmor.AFFINITIES) {
                int pieces = ScaleArmor.warded(e, affinity);
                // The strict comparison keeps the first affinity in list order when two match with
                // equal counts, which gives the same factor either way.
                if (pieces > warded && of(source, affinity)) {
                    warded = pieces;
                }
            }
            if (warded > 0) {
                // Each matching piece takes 15% off, so 4 pieces give 1 - 0.6 = 0.4 of the damage;
                // with the creature factor the blow is cut to 0.75 * 0.4 = 0.3 of its amount.
                factor *= 1.0F - ScaleArmor.WARD_STEP * Math.min(4, warded);
            }
            // The amount is left untouched when no rule applied, so an unmodified blow is not
            // rewritten.
            if (factor < 1.0F) {
                event.setAmount(event.getAmount() * factor);
            }
        });
    }

    /** True if the blow belongs to {@code affinity}: either its damage type
     *  carries the affinity's spirit-ward tag, or the spell currently landing
     *  has that school. */
    public static boolean of(DamageSource source, String affinity) {
        // A damage type in the affinity's spirit_ward tag matches without consulting any spell.
        if (source.is(TAGS.get(affinity))) {
            return true;
        }
        // With no spell landing, only the damage-type tag can match.
        String id = Vampires.spellLanding();
        if (id == null) {
            return false;
        }
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(id);
        if (spell == null) {
            return false;
        }
        // Schools compare case-insensitively against the lowercase affinity.
        for (String school : SpellTypes.types(spell)) {
            if (school.toLowerCase(Locale.ROOT).equals(affinity)) {
                return true;
            }
        }
        return false;
    }

    /** A non-player living creature struck the blow itself with a mob attack. */
    static boolean creatureBlow(DamageSource source) {
        // Ranged or indirect hits fail here because the direct entity must be the attacker itself;
        // players never count.
        return source.getEntity() instanceof LivingEntity attacker
                && !(attacker instanceof Player)
                && source.getDirectEntity() == attacker
                && (source.is(DamageTypes.MOB_ATTACK) || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO));
    }
}
