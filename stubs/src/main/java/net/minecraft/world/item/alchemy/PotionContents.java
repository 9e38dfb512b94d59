// Stand-in for Minecraft's PotionContents: a potion item's brew, colour and extra effects.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffectInstance;

public record PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor, List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty(), Optional.empty(), List.of());
    public static final int BASE_POTION_COLOR = 0xFFF800F8;

    public Iterable<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> all = new ArrayList<>();
        potion.ifPresent(p -> all.addAll(p.value().getEffects()));
        all.addAll(customEffects);
        return all;
    }

    public boolean hasEffects() {
        return !customEffects.isEmpty() || potion.map(p -> !p.value().getEffects().isEmpty()).orElse(false);
    }

    public int getColor() { return customColor.orElseGet(() -> getColor(getAllEffects())); }

    /** The blended colour of the effects (BASE_POTION_COLOR when there are none). */
    public static int getColor(Iterable<MobEffectInstance> effects) {
        float r = 0, g = 0, b = 0;
        int weight = 0;
        for (MobEffectInstance e : effects) {
            if (!e.isVisible()) continue;
            int color = e.getEffect().value().getColor();
            int w = e.getAmplifier() + 1;
            r += w * (color >> 16 & 255) / 255.0F;
            g += w * (color >> 8 & 255) / 255.0F;
            b += w * (color & 255) / 255.0F;
            weight += w;
        }
        if (weight == 0) return BASE_POTION_COLOR;
        return 0xFF000000 | (int) (r / weight * 255.0F) << 16 | (int) (g / weight * 255.0F) << 8 | (int) (b / weight * 255.0F);
    }
}
