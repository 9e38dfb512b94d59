/*
 * Keeps a registry from entity type id to a Behaviour that customises summoned mobs. prepare runs
 * a behaviour's optional setup on a summon, and ai runs its logic and returns whether a behaviour
 * existed. For unregistered types both calls do nothing, and ai returns false.
 */
package dev.arcana.magic.server;

import dev.arcana.magic.data.MagicCatalog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Custom setup and AI for summoned mobs, keyed by entity type. */
public final class SummonBehaviours {
    private SummonBehaviours() {}

    public interface Behaviour {
        default void prepare(ServerPlayer owner, Mob summon, MagicCatalog.Spell spell) {}
        void ai(ServerPlayer owner, Mob summon, LivingEntity target, boolean ridden);
    }

    /**
     * ConcurrentHashMap allows registration and lookups from different threads.
     */
    private static final Map<ResourceLocation, Behaviour> ENTRIES = new ConcurrentHashMap<>();

    static boolean custom(Mob summon) { return ENTRIES.containsKey(BuiltInRegistries.ENTITY_TYPE.getKey(summon.getType())); }

    public static void register(ResourceLocation type, Behaviour behaviour) {
        // putIfAbsent keeps the first registration; a second one for the same type throws and
        // leaves the first in place.
        if (ENTRIES.putIfAbsent(type, behaviour) != null) { throw new IllegalArgumentException("Duplicate summon behaviour: " + type); }
    }

    static void prepare(ServerPlayer owner, Mob summon, MagicCatalog.Spell spell) {
        var behaviour = ENTRIES.get(BuiltInRegistries.ENTITY_TYPE.getKey(summon.getType()));
        if (behaviour != null) { behaviour.prepare(owner, summon, spell); }
    }

    static boolean ai(ServerPlayer owner, Mob summon, LivingEntity target, boolean ridden) {
        var behaviour = ENTRIES.get(BuiltInRegistries.ENTITY_TYPE.getKey(summon.getType()));
        if (behaviour == null) { return false; }
        behaviour.ai(owner, summon, target, ridden);
        return true;
    }
}
