// Stand-in for Minecraft's MobEffect: a status effect with its category, colour, attribute modifiers and per-tick work.
package net.minecraft.world.effect;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private final Map<Holder<Attribute>, AttributeTemplate> attributeModifiers = new HashMap<>();
    private final MobEffectCategory category;
    private final int color;
    private String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public int getColor() { return color; }

    public MobEffectCategory getCategory() { return category; }

    public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }

    public boolean isInstantenous() { return false; }

    // Runs each tick the effect is due; returning false ends the effect.
    public boolean applyEffectTick(LivingEntity entity, int amplifier) { return true; }

    public void applyInstantenousEffect(Entity source, Entity indirectSource, LivingEntity entity, int amplifier, double health) {
        applyEffectTick(entity, amplifier);
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }

    public void onEffectStarted(LivingEntity entity, int amplifier) { }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new AttributeTemplate(id, amount, operation));
        return this;
    }

    public void addAttributeModifiers(net.minecraft.world.entity.ai.attributes.AttributeMap map, int amplifier) {
        attributeModifiers.forEach((attribute, t) -> {
            var inst = map.getInstance(attribute);
            if (inst != null) {
                inst.removeModifier(t.id());
                inst.addPermanentModifier(new AttributeModifier(t.id(), t.amount() * (amplifier + 1), t.operation()));
            }
        });
    }

    public void removeAttributeModifiers(net.minecraft.world.entity.ai.attributes.AttributeMap map) {
        attributeModifiers.forEach((attribute, t) -> {
            var inst = map.getInstance(attribute);
            if (inst != null) inst.removeModifier(t.id());
        });
    }

    // NeoForge: the cures that end this effect; milk and a totem by default.
    public void fillEffectCures(java.util.Set<net.neoforged.neoforge.common.EffectCure> cures, MobEffectInstance instance) {
        cures.add(net.neoforged.neoforge.common.EffectCures.MILK);
        cures.add(net.neoforged.neoforge.common.EffectCures.PROTECTED_BY_TOTEM);
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = BuiltInRegistries.MOB_EFFECT.getKey(this);
            // A MobEffect missing from the registry gets "effect.unregistered" here. Minecraft's
            // Util.makeDescriptionId gives "effect.unregistered_sadface" in that case.
            descriptionId = key == null ? "effect.unregistered" : key.toLanguageKey("effect");
        }
        return descriptionId;
    }

    public Component getDisplayName() { return Component.translatable(getDescriptionId()); }

    record AttributeTemplate(ResourceLocation id, double amount, AttributeModifier.Operation operation) {
    }
}
