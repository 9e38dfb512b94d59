/*
 * Applies, paces and clears radiation, keeping each entity's state in a persistent-data compound:
 * the causing owner, the spell, the next tick damage may land and a cleanse cooldown. expose adds
 * the effect and records the owner. The effect's tick calls damage, which hurts at most once per
 * pulse and credits player owners with mastery. cleanse removes the effect and blocks re-exposure
 * for a while. Heals are captured at lowest priority and checked after the server tick, so a heal
 * that really raised health cleanses radiation.
 */
package dev.arcana.magic.radiation;

import dev.arcana.magic.fire.FireDamage;
import dev.arcana.magic.mobspells.MobSpellcasting;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SummonAction;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class RadiationEffects {
    private static final String DATA = "arcana_radiation";
    private record Healing(LivingEntity target, float before) {}
    /**
     * Filled during a tick and drained at its end. putIfAbsent keeps the health from before the
     * first heal of that tick.
     */
    private static final Map<UUID, Healing> HEALING = new HashMap<>();
    private RadiationEffects() {}
    public static boolean irradiated(LivingEntity target) { return target.hasEffect(RadiationContent.effect()); }
    /**
     * Uses the overworld clock, so deadlines stored on entities compare the same way in every
     * dimension.
     */
    private static long now(ServerLevel level) { return level.getServer().overworld().getGameTime(); }
    /**
     * Order matters. Dead, invulnerable or self targets are refused first. A mob owner uses its
     * enemy rule, and an online player owner uses the friendly check. With the owner gone, pets of
     * the owner's allies are spared, and only non-players without a keeper can be hit.
     */
    public static boolean allowed(ServerLevel level, UUID ownerId, LivingEntity target) {
        if (!target.isAlive() || target.isRemoved() || target.isSpectator() || target.isInvulnerable() || target.getUUID().equals(ownerId)) return false;
        if (level.getEntity(ownerId) instanceof Mob mob) return MobSpellcasting.enemy(mob, target);
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
        if (owner != null) return !SummonAction.friendly(owner, target);
        UUID keeper = PartyService.ownerId(target);
        if (keeper != null && PartyService.areAllied(level.getServer(), ownerId, keeper)) return false;
        return !(target instanceof Player) && keeper == null;
    }
    /**
     * Player casts use the full EFFECT_TICKS duration.
     */
    public static boolean expose(ServerPlayer owner, LivingEntity target, String spell, int amplifier) { return expose(owner, target, spell, amplifier, RadiationBalance.EFFECT_TICKS); }
    public static boolean expose(LivingEntity owner, LivingEntity target, String spell, int amplifier, int duration) {
        if (!(target.level() instanceof ServerLevel level) || !allowed(level, owner.getUUID(), target)) return false;
        CompoundTag data = target.getPersistentData().getCompound(DATA);
        // Refused while a recent cleanse's cooldown is still running.
        if (!RadiationBalance.canExpose(now(level), data.getLong("cleanUntil"))) return false;
        MobEffectInstance old = target.getEffect(RadiationContent.effect());
        // A stronger running effect is kept, while an equal or weaker one gets replaced.
        if (old != null && old.getAmplifier() > amplifier) return false;
        // Duration is clamped to 1..EFFECT_TICKS whatever the caller passes.
        if (!target.addEffect(new MobEffectInstance(RadiationContent.effect(), Math.clamp(duration, 1, RadiationBalance.EFFECT_TICKS), amplifier, false, true, true), owner)) return false;
        data.putUUID("owner", owner.getUUID()); data.putString("spell", spell);
        // An existing deadline is kept so that re-exposure cannot speed up pulses. With none, the
        // first damage is due at once.
        if (!data.contains("nextDamage")) data.putLong("nextDamage", now(level));
        // Writing the compound back matters when getCompound returned a fresh empty tag.
        target.getPersistentData().put(DATA, data); return true;
    }
    public static void damage(LivingEntity target, int amplifier) {
        if (!(target.level() instanceof ServerLevel level)) return;
        CompoundTag data = target.getPersistentData().getCompound(DATA); long now = now(level);
        // With no stored deadline, both values read 0, so damage passes unless a cooldown is set.
        if (!RadiationBalance.canDamage(now, data.getLong("nextDamage"), data.getLong("cleanUntil"))) return;
        // The next deadline is set before the owner checks, so even a skipped pulse waits 20
        // ticks: a hit at tick 100 allows the next at 120.
        data.putLong("nextDamage", now + RadiationBalance.PULSE_TICKS); target.getPersistentData().put(DATA, data);
        LivingEntity owner = null;
        if (data.hasUUID("owner")) {
            UUID id = data.getUUID("owner");
            // An owner that no longer counts as hostile, for example a new ally, does no damage.
            if (!allowed(level, id, target)) return;
            owner = level.getServer().getPlayerList().getPlayer(id);
            // Falls back to any loaded entity with that id, such as a mob caster.
            if (owner == null && level.getEntity(id) instanceof LivingEntity living) owner = living;
        }
        // Mastery is credited only when the hit actually landed and the owner is a player. Damage
        // is 2, or 4 from amplifier 1.
        if (target.hurt(FireDamage.source(level, FireDamage.key("radiation"), owner, owner), RadiationBalance.damage(amplifier)) && owner instanceof ServerPlayer player)
            SpellMastery.combat(player, data.getString("spell"));
    }
    public static boolean cleanse(LivingEntity target) {
        // Returns false when there was nothing to remove.
        if (!(target.level() instanceof ServerLevel level) || !irradiated(target) || !target.removeEffect(RadiationContent.effect())) return false;
        CompoundTag data = target.getPersistentData().getCompound(DATA); data.remove("owner"); data.remove("spell"); data.remove("nextDamage");
        // Sets a cleanUntil deadline of now + 40 ticks, which blocks both new exposure and damage
        // until it passes.
        data.putLong("cleanUntil", now(level) + RadiationBalance.CLEANSE_TICKS); target.getPersistentData().put(DATA, data); return true;
    }
    // Remembers health before a heal; a heal that actually lands cleanses the radiation at the end of the tick.
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void healing(LivingHealEvent event) {
        LivingEntity target = event.getEntity();
        // Targets already at full health are skipped, since their health could not rise.
        if (!event.isCanceled() && event.getAmount() > 0 && target.level() instanceof ServerLevel && target.getHealth() < target.getMaxHealth() && irradiated(target))
            HEALING.putIfAbsent(target.getUUID(), new Healing(target, target.getHealth()));
    }
    @SubscribeEvent public static void added(MobEffectEvent.Added event) {
        // Only a fresh application with no earlier instance clears the owner data, so an effect
        // added another way isn't credited to an earlier caster.
        if (!(event.getEntity().level() instanceof ServerLevel) || event.getOldEffectInstance() != null || !event.getEffectInstance().getEffect().equals(RadiationContent.effect())) return;
        CompoundTag data = event.getEntity().getPersistentData().getCompound(DATA); data.remove("owner"); data.remove("spell"); data.remove("nextDamage");
        event.getEntity().getPersistentData().put(DATA, data);
    }
    @SubscribeEvent public static void tick(ServerTickEvent.Post event) {
        // Comparing health catches heals that were cancelled or reduced after this listener ran.
        for (Healing healing : HEALING.values()) if (!healing.target().isRemoved() && healing.target().getHealth() > healing.before()) cleanse(healing.target());
        HEALING.clear();
    }
    /**
     * Drops held entity references when the server stops.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { HEALING.clear(); }
    public static Map<String, Object> debug(LivingEntity target) {
        // Off the server, now is 0.
        MobEffectInstance effect = target.getEffect(RadiationContent.effect()); long now = target.level() instanceof ServerLevel level ? now(level) : 0L;
        CompoundTag data = target.getPersistentData().getCompound(DATA);
        // Returns an immutable map. cleanseRemaining is floored at 0 once the cooldown has passed.
        return Map.of("irradiated", effect != null, "amplifier", effect == null ? -1 : effect.getAmplifier(), "duration", effect == null ? 0 : effect.getDuration(),
                "cleanseRemaining", Math.max(0L, data.getLong("cleanUntil") - now), "nextDamage", data.getLong("nextDamage"));
    }
}
