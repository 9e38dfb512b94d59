/*
 * Registers the Wizard armor material and four armor items, recording each item by slot in PIECES,
 * which the creative-tab, lookup and counting methods read. Until item registration runs, PIECES
 * is empty, so lookups return null and counts are 0. costFactor and arcaneDamage turn the number
 * of worn pieces into multipliers through PER_PIECE, computing that part inside Guard.run with a
 * default of 1.
 */
package dev.arcana.magic.wizard;

import dev.arcana.magic.antimagic.AntiMagic;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.SpellTypes;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.magic.server.SpellOutput;
import dev.arcana.magic.sins.Sins;
import dev.arcana.util.Guard;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Registers the four Wizard Set armor pieces and a set-wide discount and arcane-damage bonus. */
@EventBusSubscriber(modid = "arcana")
public final class WizardArmor {

    private WizardArmor() {}

    /** The shared material, resolved once it is registered. */
    public static final Holder<ArmorMaterial> MATERIAL = DeferredHolder.create(
        Registries.ARMOR_MATERIAL, MagicContent.id("wizard"));

    /**
     * Index-aligned with TYPES; register pairs them by position, so both lists must keep the same
     * order.
     */
    public static final List<String> NAMES =
        List.of("wizard_hat", "wizard_robe", "wizard_leggings", "wizard_boots");

    private static final ArmorItem.Type[] TYPES = {
        ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE,
        ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS
    };

    /**
     * Filled only during item registration.
     */
    private static final Map<EquipmentSlot, Item> PIECES = new EnumMap<>(EquipmentSlot.class);

    /** Per worn piece: the share of cost saved and of Arcane damage added. */
    public static final double PER_PIECE = 0.05;

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // Defense per armor type, enchantability 25, leather equip sound, gray wool for repair, no
        // texture layers, and zero toughness and knockback resistance.
        event.register(Registries.ARMOR_MATERIAL, helper -> helper.register(
            MagicContent.id("wizard"),
            new ArmorMaterial(
                Map.of(
                    ArmorItem.Type.HELMET, 1,
                    ArmorItem.Type.CHESTPLATE, 4,
                    ArmorItem.Type.LEGGINGS, 3,
                    ArmorItem.Type.BOOTS, 1,
                    ArmorItem.Type.BODY, 4
                ),
                25,
                SoundEvents.ARMOR_EQUIP_LEATHER,
                () -> Ingredient.of(new ItemLike[]{Items.GRAY_WOOL}),
                List.of(),
                0f,
                0f
            )
        ));

        event.register(Registries.ITEM, helper -> {
            for (int i = 0; i < TYPES.length; i++) {
                WizardArmorItem item = new WizardArmorItem(MATERIAL, TYPES[i],
                    new Item.Properties().durability(TYPES[i].getDurability(12)));
                helper.register(MagicContent.id(NAMES.get(i)), item);
                PIECES.put(TYPES[i].getSlot(), item);
            }
        });
    }

    static final String FEATURE = "Wizard armor";

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the mod's own tab; looping over TYPES lists the pieces hat to boots, and
        // unregistered pieces are skipped.
        if (!event.getTabKey().location().equals(MagicContent.id("arcana"))) return;
        for (ArmorItem.Type type : TYPES) {
            Item item = PIECES.get(type.getSlot());
            if (item != null) event.accept(item);
        }
    }

    public static Item piece(EquipmentSlot slot) {
        return PIECES.get(slot);
    }

    public static boolean worn(LivingEntity entity, EquipmentSlot slot) {
        Item expected = PIECES.get(slot);
        // Matches by item, so an empty slot, a slot without a set piece, or any other item returns
        // false.
        return expected != null && entity.getItemBySlot(slot).is(expected);
    }

    public static boolean wearsAny(LivingEntity entity) {
        return pieces(entity) > 0;
    }

    public static int pieces(LivingEntity entity) {
        int worn = 0;
        // Counts over the registered slots, giving 0 to 4.
        for (EquipmentSlot slot : PIECES.keySet()) {
            if (worn(entity, slot)) worn++;
        }
        return worn;
    }

    /** The wearer's cost multiplier: 4 pieces gives 0.80 and an empty one 1.00. */
    public static double costFactor(ServerPlayer player) {
        // The one-element array lets the lambda set the result; 1.0 is returned unless that
        // assignment runs, e.g. two pieces give 1 − 0.1 = 0.9.
        double[] factor = {1.0};
        Guard.run("Wizard armor", () -> factor[0] = 1.0 - PER_PIECE * pieces(player));
        return factor[0];
    }

    /**
     * The damage multiplier for a spell: the armor's bonus for an Arcane-tagged spell, falling back
     * to no bonus if that part fails, times the output, sin and anti-magic factors.
     */
    public static float arcaneDamage(ServerPlayer caster, String spell) {
        float[] factor = {1f};
        Guard.run("Wizard armor", () -> {
            // A null caster or spell counts as no armor, leaving the bonus at 1.
            int worn = caster == null || spell == null ? 0 : pieces(caster);
            if (worn == 0) return;
            MagicCatalog.Spell entry = MagicCatalog.INSTANCE.spell(spell);
            // An unknown spell or one without the Arcane type gets no bonus; three pieces on an
            // Arcane spell give 1.15.
            if (entry != null && SpellTypes.hasType(entry, "Arcane")) {
                factor[0] = (float) (1.0 + PER_PIECE * worn);
            }
        });

        // These factors are applied outside the guarded block, so they still apply when the armor
        // bonus stays at 1.
        return factor[0] * (float) SpellOutput.factor(caster, spell)
            * (float) Sins.spellFactor(caster, spell)
            * (float) AntiMagic.markFactor(caster);
    }
}
