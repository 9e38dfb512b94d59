package dev.arcana.magic.arts.intermediate;

import dev.arcana.magic.beginner.BeginnerTargets;
import dev.arcana.magic.party.PartyService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Who may be herded: the species list and the ownership and protection
 * checks shared by everything that gathers a herd.
 */
final class StampedeRules {

    /** Persistent-data key for who bred this beast. */
    static final String BRED_BY = "arcana_bred_by";
    /** Persistent-data key for who named this beast. */
    static final String NAMED_BY = "arcana_named_by";

    /** Species that can be herded. */
    private static final Set<EntityType<?>> KINDS = Set.of(
            EntityType.COW, EntityType.MOOSHROOM, EntityType.SHEEP, EntityType.PIG,
            EntityType.HORSE, EntityType.DONKEY, EntityType.MULE,
            EntityType.LLAMA, EntityType.TRADER_LLAMA,
            EntityType.GOAT,
            EntityType.CAMEL);

    private StampedeRules() {
    }

    static boolean kind(Entity e) {
        return KINDS.contains(e.getType());
    }

    /**
     * May {@code p}'s cast move this one? {@code own} is the caster's own
     * existing herd, if any; beasts claimed by any other herd are refused.
     */
    static boolean eligible(ServerPlayer p, Mob m, @Nullable Object own, List<Vec3> beds) {
        if (!kind(m) || !m.isAlive() || m.isRemoved() || m.isNoAi()) return false;
        // ridden, riding or leashed beasts stay put
        if (m.isVehicle() || m.isPassenger()) return false;
        if (m.isLeashed()) return false;
        Stampede.Herd herd = Stampede.CLAIMED.get(m.getUUID());
        // A beast held by another herd is refused; with own null, any claimed beast is refused.
        if (herd != null && herd != own) return false;
        // owned by somebody who is neither the caster nor an ally
        if (foreign(p, PartyService.ownerId(m))) return false;
        // bred by somebody foreign
        CompoundTag data = m.getPersistentData();
        if (data.hasUUID(BRED_BY) && foreign(p, data.getUUID(BRED_BY))) return false;
        // named beasts only when named by the caster or an ally
        if (m.hasCustomName() && (!data.hasUUID(NAMED_BY) || foreign(p, data.getUUID(NAMED_BY)))) return false;
        // keep away from foreign beds: 16 blocks around each
        double keepOut = 256.0;
        for (Vec3 bed : beds) {
            if (m.distanceToSqr(bed) <= keepOut) return false;
        }
        return BeginnerTargets.usable(p, m.blockPosition());
    }

    /** Is {@code who} somebody other than {@code p} and not allied with them? */
    static boolean foreign(ServerPlayer p, @Nullable UUID who) {
        // A null id counts as not foreign, so unowned beasts pass.
        return who != null && !who.equals(p.getUUID())
                && !PartyService.areAllied(p.server, p.getUUID(), who);
    }

    // ---- gathering

    /** Eligible beasts within {@code radius}, nearest first, at most {@code limit}. */
    static List<Mob> gather(ServerPlayer p, double radius, int limit, @Nullable Object own) {
        Vec3 at = p.position();
        // box query, then exact radius
        List<Mob> found = p.serverLevel().getEntitiesOfClass(Mob.class,
                new AABB(at, at).inflate(radius),
                m -> kind(m) && m.distanceToSqr(at) <= radius * radius);
        ArrayList<Mob> out = new ArrayList<>(Math.min(limit, found.size()));
        if (found.isEmpty()) return out;
        found.sort(Comparator.comparingDouble(m -> m.distanceToSqr(at)));
        // beds up to 16 blocks beyond the radius can still cover a beast inside it
        List<Vec3> beds = StampedeBeds.foreign(p, at, radius + 16.0 + 1.0);
        for (Mob m : found) {
            // Sorting first means the limit keeps the nearest eligible beasts.
            if (out.size() >= limit) break;
            if (eligible(p, m, own, beds)) out.add(m);
        }
        return out;
    }

    /** Is anything worth herding present? */
    static boolean any(ServerPlayer p, double radius, @Nullable Object own) {
        // A limit of 1 stops at the first eligible beast.
        return !gather(p, radius, 1, own).isEmpty();
    }
}
