// Stand-in for Minecraft's ExplosionCondition ("minecraft:survives_explosion"): a drop survives unless an explosion broke the block;
// the stand-in's blasts drop nothing, so every roll that reaches it passes.
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.world.level.storage.loot.LootContext;

public record ExplosionCondition() implements LootItemCondition {
    @Override
    public String typeId() {
        return "minecraft:survives_explosion";
    }

    @Override
    public boolean test(LootContext context) {
        return true;
    }
}
