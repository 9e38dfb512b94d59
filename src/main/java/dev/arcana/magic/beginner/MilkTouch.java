/*
 * Removes harmful effects that milk can cure from a living target, with the caster's food paying
 * for any extra removals. `removable` picks and orders the candidates. At tier 1 and above,
 * `cleanse` moves the player's saved choice to the front. Only tier 2 may go past the first
 * removal. A cast that removes nothing throws a Refusal.
 */
package dev.arcana.magic.beginner;

import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.EffectCures;

public final class MilkTouch {
    private MilkTouch() {
    }

    /**
     * Highest amplifier comes first, and ties go to the longer duration, because the whole two-key
     * comparator is reversed.
     */
    public static List<MobEffectInstance> removable(LivingEntity entity) {
        return entity.getActiveEffects().stream()
                .filter(effect -> effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL
                        && effect.getCures().contains(EffectCures.MILK))
                .sorted(Comparator.comparingInt(MobEffectInstance::getAmplifier)
                        .thenComparingInt(MobEffectInstance::getDuration).reversed())
                .toList();
    }

    /**
     * This registry id string is what gets compared against the player's saved `milk` choice.
     */
    public static String id(MobEffectInstance effect) {
        return BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value()).toString();
    }

    public static int cleanse(ServerPlayer p, LivingEntity target, int tier) {
        ArrayList<MobEffectInstance> effects = new ArrayList<>(removable(target));
        if (effects.isEmpty()) {
            throw Refusal.of("arcana.beginner.refusal.milk_nothing");
        }
        String selected = BeginnerData.get(p.server).player(p.getUUID()).milk;
        // The value "auto" keeps the strongest-first order. Any other value must match a removable
        // effect, or the cast is refused.
        if (tier >= 1 && !selected.equals("auto")) {
            MobEffectInstance chosen = effects.stream().filter(effect -> id(effect).equals(selected)).findFirst()
                    .orElseThrow(() -> Refusal.of("arcana.beginner.refusal.milk_chosen_missing"));
            effects.remove(chosen);
            effects.addFirst(chosen);
        }
        int removed = 0;
        for (MobEffectInstance effect : effects) {
            // The first effect is always tried. After that only tier 2 goes on, up to 3 removals,
            // while food is at least 2. Example: with food 5, the second removal drops food to 3,
            // the third to 1, and the cap stops it there.
            if (removed > 0 && (tier < 2 || removed >= 3 || p.getFoodData().getFoodLevel() < 2)) {
                break;
            }
            if (target.removeEffect(effect.getEffect())) {
                if (removed > 0) {
                    var food = p.getFoodData();
                    food.setFoodLevel(food.getFoodLevel() - 2);
                    // Saturation is capped at the new food level so it never exceeds it.
                    food.setSaturation(Math.min(food.getSaturationLevel(), food.getFoodLevel()));
                }
                removed++;
            }
        }
        if (removed == 0) {
            throw Refusal.of("arcana.beginner.refusal.milk_cannot_remove");
        }
        return removed;
    }
}
