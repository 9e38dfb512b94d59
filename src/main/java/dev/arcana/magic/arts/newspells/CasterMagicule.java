/*
 * Gives players and spellcasting mobs one mana interface. Players, and entities that ArtsProxies
 * maps to a player, use ManaPool directly. Supported mobs keep a current value and the last update
 * tick in persistent data under KEY, and regenerate lazily whenever current is read. set calls
 * current first, so regeneration is settled before a new value is stored. payCast, drain and
 * transfer each read the pool, compute an amount, then write it back through set.
 */
package dev.arcana.magic.arts.newspells;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsProxies;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.mobspells.MobCasters;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Witch;

/** Uniform magicule interface for players and magical NPCs. Magic mobs get their own bounded reserve. */
public final class CasterMagicule {
    /**
     * The compound under this key holds "current" and "tick".
     */
    public static final String KEY = "arcana_caster_magicule";
    private CasterMagicule() { }

    /**
     * Proxies resolve to their owning player, so anything they spend comes out of that player's
     * pool.
     */
    private static ServerPlayer player(LivingEntity entity) { return entity instanceof ServerPlayer player ? player : ArtsProxies.casterOf(entity); }
    public static boolean supports(LivingEntity entity) { return player(entity) != null || entity instanceof Mob && (MobCasters.caster(entity) != null || entity instanceof Witch || entity instanceof Evoker); }
    public static double maximum(LivingEntity entity) {
        ServerPlayer player = player(entity);
        if (player != null) return ManaPool.maximum(player);
        if (!supports(entity)) return 0;
        MobCasters.Caster caster = MobCasters.caster(entity);
        // A witch or evoker not registered as a caster gets 200. A registered caster gets 100 plus
        // 100 per rank ordinal, so ordinal 2 gives 300.
        return caster == null ? 200 : 100 + caster.rank().ordinal() * 100;
    }
    public static double current(LivingEntity entity) {
        ServerPlayer player = player(entity);
        if (player != null) return ManaPool.refresh(player);
        double maximum = maximum(entity);
        if (maximum <= 0) return 0;
        CompoundTag root = entity.getPersistentData();
        CompoundTag data = root.getCompound(KEY);
        long tick = entity.level().getGameTime();
        // A mob with no stored value starts full.
        double current = data.contains("current") ? data.getDouble("current") : maximum;
        if (!Double.isFinite(current)) current = 0;
        // Elapsed time is clamped to 0..1200, so a clock that went backwards adds nothing and a
        // long absence counts as at most 1200 ticks.
        long elapsed = data.contains("tick") ? Math.clamp(tick - data.getLong("tick"), 0, 1200) : 0;
        // Regenerates 0.025 percent of maximum per tick: with a maximum of 200 that is 0.05 per
        // tick, or at most 60 in one catch-up.
        current = Math.clamp(current + elapsed * maximum * 0.00025D, 0, maximum);
        data.putDouble("current", current); data.putLong("tick", tick); root.put(KEY, data);
        return current;
    }
    private static void set(LivingEntity entity, double value) {
        ServerPlayer player = player(entity);
        if (player != null) { ManaPool.set(player, Math.max(0, value)); return; }
        // current creates or refreshes the stored tag, so the tag fetched here is the one already
        // in persistent data. The new value is clamped to 0..maximum.
        current(entity); entity.getPersistentData().getCompound(KEY).putDouble("current", Math.clamp(value, 0, maximum(entity)));
    }
    /**
     * Unknown spells cost 20 and every cost is at least 5.
     */
    public static double price(Mob mob, String spell) { MagicCatalog.Spell entry = MagicCatalog.INSTANCE.spell(spell); return entry == null ? 20 : Math.max(5, entry.manaCost()); }
    public static boolean canCast(Mob mob, String spell) { return current(mob) >= price(mob, spell); }
    /**
     * Reads the pool once and deducts from that same value, so the check and the payment agree.
     */
    public static boolean payCast(Mob mob, String spell) { double pool = current(mob), price = price(mob, spell); if (pool < price) return false; set(mob, pool - price); return true; }
    /** Removes up to the requested amount from the target's pool and returns how much was taken. */
    public static double drain(LivingEntity target, double requested) {
        if (!Double.isFinite(requested) || requested <= 0 || !target.isAlive() || !supports(target)) return 0;
        double pool = current(target), taken = Math.min(requested, pool);
        if (taken > 0) set(target, pool - taken);
        return taken;
    }
    public static double transfer(LivingEntity target, ServerPlayer player, double requested) {
        // Returns 0 for a bad amount, self-transfer, an unsupported or dead target, or a target in
        // a different level.
        if (!Double.isFinite(requested) || requested <= 0 || target == player || !supports(target) || !target.isAlive() || target.level() != player.level()) return 0;
        // The amount is limited by the request, the target's pool, and the player's free room. For
        // example, a request of 50 against a pool of 30, with the player at 90 of 100, yields 10.
        double pool = current(target), reserve = ManaPool.refresh(player), taken = Math.min(requested, Math.min(pool, Math.max(0, ManaPool.maximum(player) - reserve)));
        if (taken <= 0) return 0; set(target, pool - taken); ManaPool.restore(player, taken); return taken;
    }
}
