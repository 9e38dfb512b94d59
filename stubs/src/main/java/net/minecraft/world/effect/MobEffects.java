// Stand-in for Minecraft's MobEffects: the vanilla status effects, registered in the effect registry, with their plain work.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Registers only some of Minecraft's effects. Water breathing, levitation, luck, saturation,
 * health boost, dolphin's grace and bad omen, among others, have no entry here.
 */
public class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SPEED = register("speed", new MobEffect(MobEffectCategory.BENEFICIAL, 0x33EBFF)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, id("effect.speed"), 0.2, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("slowness", new MobEffect(MobEffectCategory.HARMFUL, 0x8BAFE0)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, id("effect.slowness"), -0.15, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> DIG_SPEED = register("haste", new MobEffect(MobEffectCategory.BENEFICIAL, 0xD9C043)
            .addAttributeModifier(Attributes.ATTACK_SPEED, id("effect.haste"), 0.1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> DAMAGE_BOOST = register("strength", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFFC700)
            .addAttributeModifier(Attributes.ATTACK_DAMAGE, id("effect.strength"), 3.0, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> HEAL = register("instant_health", new Instant(MobEffectCategory.BENEFICIAL, 0xF82423, true));
    public static final Holder<MobEffect> HARM = register("instant_damage", new Instant(MobEffectCategory.HARMFUL, 0xA9656A, false));
    public static final Holder<MobEffect> JUMP = register("jump_boost", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFDFF84)
            .addAttributeModifier(Attributes.SAFE_FALL_DISTANCE, id("effect.jump_boost"), 1.0, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> CONFUSION = register("nausea", new MobEffect(MobEffectCategory.HARMFUL, 0x551D4A));
    public static final Holder<MobEffect> REGENERATION = register("regeneration", new Regeneration());
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = register("resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0x9146F0));
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFF9900));
    public static final Holder<MobEffect> INVISIBILITY = register("invisibility", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF6F6F6));
    public static final Holder<MobEffect> BLINDNESS = register("blindness", new MobEffect(MobEffectCategory.HARMFUL, 0x1F1F23));
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision", new MobEffect(MobEffectCategory.BENEFICIAL, 0xC2FF66));
    public static final Holder<MobEffect> HUNGER = register("hunger", new Hunger());
    public static final Holder<MobEffect> WEAKNESS = register("weakness", new MobEffect(MobEffectCategory.HARMFUL, 0x484D48)
            .addAttributeModifier(Attributes.ATTACK_DAMAGE, id("effect.weakness"), -4.0, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> POISON = register("poison", new Poison());
    public static final Holder<MobEffect> WITHER = register("wither", new Wither());
    public static final Holder<MobEffect> ABSORPTION = register("absorption", new Absorption());
    public static final Holder<MobEffect> GLOWING = register("glowing", new MobEffect(MobEffectCategory.NEUTRAL, 0x94A061));
    public static final Holder<MobEffect> UNLUCK = register("unluck", new MobEffect(MobEffectCategory.HARMFUL, 0xC0A44D));
    public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF3CFB9));
    public static final Holder<MobEffect> CONDUIT_POWER = register("conduit_power", new MobEffect(MobEffectCategory.BENEFICIAL, 0x1DC2D1));
    public static final Holder<MobEffect> HERO_OF_THE_VILLAGE = register("hero_of_the_village", new MobEffect(MobEffectCategory.BENEFICIAL, 0x44FF44));
    public static final Holder<MobEffect> DARKNESS = register("darkness", new MobEffect(MobEffectCategory.HARMFUL, 0x292721));

    private static ResourceLocation id(String path) { return ResourceLocation.withDefaultNamespace(path); }

    private static Holder<MobEffect> register(String name, MobEffect effect) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, id(name), effect);
    }

    /**
     * Splash and lingering hits reach this class through MobEffect's applyInstantenousEffect,
     * which ignores the health factor, so the full amount always lands. Minecraft's heal-or-harm
     * effect scales the amount by that factor. It also swaps healing and harm for undead targets,
     * which this class never does.
     */
    private static final class Instant extends MobEffect {
        private final boolean heals;

        Instant(MobEffectCategory category, int color, boolean heals) {
            super(category, color);
            this.heals = heals;
        }

        @Override
        public boolean isInstantenous() { return true; }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return duration >= 1; }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            if (heals) entity.heal(Math.max(4 << amplifier, 0));
            else entity.hurt(entity.damageSources().magic(), 6 << amplifier);
            return true;
        }
    }

    private static final class Regeneration extends MobEffect {
        Regeneration() { super(MobEffectCategory.BENEFICIAL, 0xCD5CAB); }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            int every = 50 >> amplifier;
            return every <= 0 || duration % every == 0;
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            if (entity.getHealth() < entity.getMaxHealth()) entity.heal(1.0f);
            return true;
        }
    }

    private static final class Poison extends MobEffect {
        Poison() { super(MobEffectCategory.HARMFUL, 0x87A363); }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            int every = 25 >> amplifier;
            return every <= 0 || duration % every == 0;
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            if (entity.getHealth() > 1.0f) entity.hurt(entity.damageSources().magic(), 1.0f);
            return true;
        }

        @Override
        public void fillEffectCures(java.util.Set<net.neoforged.neoforge.common.EffectCure> cures, MobEffectInstance instance) {
            super.fillEffectCures(cures, instance);
            cures.add(net.neoforged.neoforge.common.EffectCures.HONEY);
        }
    }

    private static final class Wither extends MobEffect {
        Wither() { super(MobEffectCategory.HARMFUL, 0x736156); }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            int every = 40 >> amplifier;
            return every <= 0 || duration % every == 0;
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            entity.hurt(entity.damageSources().wither(), 1.0f);
            return true;
        }
    }

    private static final class Hunger extends MobEffect {
        Hunger() { super(MobEffectCategory.HARMFUL, 0x587653); }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return true; }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            if (entity instanceof Player player) player.causeFoodExhaustion(0.005f * (amplifier + 1));
            return true;
        }
    }

    private static final class Absorption extends MobEffect {
        Absorption() {
            super(MobEffectCategory.BENEFICIAL, 0x2552A5);
            addAttributeModifier(Attributes.MAX_ABSORPTION, id("effect.absorption"), 4.0, AttributeModifier.Operation.ADD_VALUE);
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return true; }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            return entity.getAbsorptionAmount() > 0.0f || entity.level().isClientSide;
        }

        @Override
        public void onEffectStarted(LivingEntity entity, int amplifier) {
            entity.setAbsorptionAmount(Math.max(entity.getAbsorptionAmount(), 4 * (amplifier + 1)));
        }
    }
}
