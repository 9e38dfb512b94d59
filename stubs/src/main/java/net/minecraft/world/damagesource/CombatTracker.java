// Stand-in for Minecraft's CombatTracker: the hits a living entity took lately, for its death message.
package net.minecraft.world.damagesource;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

public class CombatTracker {
    private final List<Entry> entries = new ArrayList<>();
    private final LivingEntity mob;
    private int lastDamageTime;

    public CombatTracker(LivingEntity mob) {
        this.mob = mob;
    }

    public void recordDamage(DamageSource source, float damage) {
        if (mob.tickCount - lastDamageTime > 300) entries.clear();
        entries.add(new Entry(source, damage));
        lastDamageTime = mob.tickCount;
    }

    record Entry(DamageSource source, float damage) {
    }
}
