// Stand-in for NeoForge's DamageContainer: one hit's source and damage as it passes through the damage events.
package net.neoforged.neoforge.common.damagesource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.damagesource.DamageSource;

public class DamageContainer {
    public enum Reduction {
        INVULNERABILITY,
        MOB_EFFECTS,
        ARMOR,
        ENCHANTMENTS,
        ABSORPTION
    }

    private final DamageSource source;
    private final float originalDamage;
    private float newDamage;
    /**
     * No setter exists here, so this stays 0 and the ticks stay 20; NeoForge's container sets
     * both.
     */
    private float blockedDamage;
    private int postAttackInvulnerabilityTicks = 20;
    private final Map<Reduction, Float> reductions = new EnumMap<>(Reduction.class);
    private final Map<Reduction, List<IReductionFunction>> modifiers = new EnumMap<>(Reduction.class);

    public DamageContainer(DamageSource source, float originalDamage) {
        this.source = source;
        this.originalDamage = originalDamage;
        this.newDamage = originalDamage;
    }

    public DamageSource getSource() {
        return source;
    }

    public float getOriginalDamage() {
        return originalDamage;
    }

    public float getNewDamage() {
        return newDamage;
    }

    public void setNewDamage(float damage) {
        this.newDamage = damage;
    }

    public void addModifier(Reduction type, IReductionFunction modifier) {
        modifiers.computeIfAbsent(type, k -> new ArrayList<>()).add(modifier);
    }

    // Records a reduction of the given kind, run through the modifiers added for it, and takes it off the damage.
    public float setReduction(Reduction type, float reduction) {
        float value = reduction;
        for (IReductionFunction modifier : modifiers.getOrDefault(type, List.of())) {
            value = modifier.modify(this, value);
        }
        value = Math.max(0, value);
        reductions.put(type, value);
        newDamage = Math.max(0, newDamage - value);
        return value;
    }

    public float getReduction(Reduction type) {
        return reductions.getOrDefault(type, 0f);
    }

    public float getBlockedDamage() {
        return blockedDamage;
    }

    public int getPostAttackInvulnerabilityTicks() {
        return postAttackInvulnerabilityTicks;
    }
}
