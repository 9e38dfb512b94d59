/*
 * Registers one tome item per radiation spell and the radiation mob effect, then looks the effect
 * up again by key. The effect asks to tick every game tick and passes each tick to
 * RadiationEffects.damage, which does its own pacing.
 */
package dev.arcana.magic.radiation;

import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "arcana")
public final class RadiationContent {
    private RadiationContent() {}
    @SubscribeEvent public static void register(RegisterEvent event) {
        // substring(7) drops the leading "arcana:" from the spell id, so "arcana:death_ash"
        // registers as tome_death_ash.
        event.register(Registries.ITEM, helper -> { for (String spell : RadiationBalance.SPELLS) helper.register(MagicContent.id("tome_" + spell.substring(7)), new MagicContent.TomeItem(spell)); });
        event.register(Registries.MOB_EFFECT, helper -> helper.register(MagicContent.id("radiation"), new RadiationEffect()));
    }
    public static Holder<MobEffect> effect() {
        // Throws if the registry has no radiation entry yet, so callers need registration to have
        // run first.
        return BuiltInRegistries.MOB_EFFECT.getHolderOrThrow(ResourceKey.create(Registries.MOB_EFFECT, MagicContent.id("radiation")));
    }
    private static final class RadiationEffect extends MobEffect {
        RadiationEffect() { super(MobEffectCategory.HARMFUL, 0xA0C642); }
        /**
         * Ticking every tick is fine because damage only lands once its stored nextDamage deadline
         * has passed.
         */
        @Override public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return true; }
        @Override public boolean applyEffectTick(LivingEntity target, int amplifier) { RadiationEffects.damage(target, amplifier); return true; }
    }
}
