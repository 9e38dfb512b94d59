/*
 * Registers six beneficial mob effects under the buff ids and reads an entity's effect strength as
 * amplifier + 1 percent. On the server, an attacker's strength percent raises incoming damage in
 * LivingIncomingDamageEvent, and the victim's defense percent lowers the damage in
 * LivingDamageEvent.Pre. Both handlers run at low priority and skip void, kill and
 * effect-bypassing damage. The magicule percent is turned into a mana cost multiplier through
 * BuffBalance. Effect holders are looked up once per id and cached in a concurrent map.
 */
package dev.arcana.magic.buffs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "arcana")
public final class BuffEffects {
    private BuffEffects() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.MOB_EFFECT, helper -> {
            helper.register(ResourceLocation.parse(BuffBalance.STRENGTH), new TimedBuff(0xe79b56));
            helper.register(ResourceLocation.parse(BuffBalance.DEFENSE), new TimedBuff(0x75bbd9));
            helper.register(ResourceLocation.parse(BuffBalance.MAGICULE), new TimedBuff(0xae8dec));
            helper.register(ResourceLocation.parse("arcana:water_walk"), new TimedBuff(0x50dad7));
            helper.register(ResourceLocation.parse("arcana:water_breathing"), new TimedBuff(0x83c8f7));
            helper.register(ResourceLocation.parse("arcana:feather_fall"), new TimedBuff(0xd7f5ec));
        });
    }

    private static final Map<String, Holder<MobEffect>> HOLDERS = new ConcurrentHashMap<>();

    /**
     * Caches the holder after the first lookup and throws if the id is not registered; if two
     * threads race, the later put simply overwrites.
     */
    public static Holder<MobEffect> effect(String id) {
        var h = HOLDERS.get(id);
        if (h != null) return h;
        h = BuiltInRegistries.MOB_EFFECT.getHolderOrThrow(
                ResourceKey.create(Registries.MOB_EFFECT, ResourceLocation.parse(id)));
        HOLDERS.put(id, h);
        return h;
    }

    public static int percent(LivingEntity entity, String id) {
        var effect = entity.getEffect(effect(id));
        if (effect == null) return 0;
        // The amplifier stores the percent minus one, so amplifier 64 means 65%. The result is
        // clamped to the tier-2 values in BuffBalance.percent (80 for strength, 45 for defense, 40
        // otherwise).
        return Math.clamp(effect.getAmplifier() + 1, 0, id.equals(BuffBalance.STRENGTH) ? 80
                : id.equals(BuffBalance.DEFENSE) ? 45 : 40);
    }

    public static double manaMultiplier(LivingEntity caster) {
        return BuffBalance.manaMultiplier(percent(caster, BuffBalance.MAGICULE));
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void damage(LivingIncomingDamageEvent event) {
        // Handles only the server side and only positive damage.
        if (event.getEntity().level().isClientSide || event.getAmount() <= 0f) return;
        var source = event.getSource();
        if (source.is(DamageTypes.FELL_OUT_OF_WORLD) || source.is(DamageTypes.GENERIC_KILL)
                || source.is(DamageTypeTags.BYPASSES_EFFECTS)
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        double amount = event.getAmount();
        // Applies only when the source entity is living; strength 50 turns 10 damage into 15.
        if (source.getEntity() instanceof LivingEntity attacker)
            amount *= 1d + percent(attacker, BuffBalance.STRENGTH) / 100d;
        // Taking the minimum with Float.MAX_VALUE stops the cast to float from going infinite.
        event.setAmount((float) Math.min(Float.MAX_VALUE, amount));
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void defend(LivingDamageEvent.Pre event) {
        if (event.getEntity().level().isClientSide || event.getNewDamage() <= 0f) return;
        var source = event.getSource();
        if (source.is(DamageTypes.FELL_OUT_OF_WORLD) || source.is(DamageTypes.GENERIC_KILL)
                || source.is(DamageTypeTags.BYPASSES_EFFECTS)
                || source.is(DamageTypeTags.BYPASSES_RESISTANCE)
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        // Defense 45 turns 10 damage into 5.5; because defense is capped at 45%, damage is never
        // cut to zero. This handler also skips resistance-bypassing damage.
        event.setNewDamage(event.getNewDamage()
                * (1f - percent(event.getEntity(), BuffBalance.DEFENSE) / 100f));
    }

    /**
     * Adds no behaviour of its own, only the beneficial category and a color.
     */
    private static final class TimedBuff extends MobEffect {
        TimedBuff(int color) {
            super(MobEffectCategory.BENEFICIAL, color);
        }
    }
}
