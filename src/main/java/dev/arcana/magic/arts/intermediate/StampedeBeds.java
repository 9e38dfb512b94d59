package dev.arcana.magic.arts.intermediate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * Players' respawn anchors, remembered by owner so that herds keep away from
 * them even while the owner is offline.
 */
final class StampedeBeds extends SavedData {

    private static final String NAME = "arcana_stampede_beds";
    /** Maximum number of remembered anchors. */
    private static final int MAX = 8192;

    record Bed(UUID owner, ResourceKey<Level> dim, BlockPos pos) {
    }

    private final Map<UUID, Bed> beds = new HashMap<>();

    static StampedeBeds get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(StampedeBeds::new, StampedeBeds::load, null), NAME);
    }

    /** Remember a player's anchor, or forget it when there is none. */
    static void set(MinecraftServer server, UUID who, @Nullable ResourceKey<Level> dim,
            @Nullable BlockPos pos) {
        StampedeBeds data = get(server);
        if (dim == null || pos == null) {
            // Marked dirty only when something was actually removed.
            if (data.beds.remove(who) != null) data.setDirty();
            return;
        }
        // The position is copied to an immutable one so a mutable caller position cannot change
        // the stored record.
        Bed bed = new Bed(who, dim, pos.immutable());
        // An unchanged anchor, or a new owner when the book is full, leaves
        // the data untouched.
        if (bed.equals(data.beds.get(who))) return;
        // Existing owners may still move their anchor when the map is full.
        if (data.beds.size() >= MAX && !data.beds.containsKey(who)) return;
        data.beds.put(who, bed);
        data.setDirty();
    }

    /** Mirror the player's current respawn anchor. */
    static void remember(ServerPlayer p) {
        set(p.server, p.getUUID(), p.getRespawnDimension(), p.getRespawnPosition());
    }

    /**
     * Anchors of players foreign to {@code caster}, in the caster's dimension
     * and within {@code reach} of {@code at}, from both the remembered beds
     * and the online players.
     */
    static List<Vec3> foreign(ServerPlayer caster, Vec3 at, double reach) {
        List<Vec3> out = new ArrayList<>();
        ResourceKey<Level> dim = caster.level().dimension();
        double r2 = reach * reach;
        // Remembered anchors can include offline owners; online players are checked again below,
        // so an anchor may appear twice.
        for (Bed bed : get(caster.server).beds.values()) {
            if (!bed.dim().equals(dim)) continue;
            Vec3 where = Vec3.atCenterOf(bed.pos());
            if (where.distanceToSqr(at) > r2) continue;
            if (!StampedeRules.foreign(caster, bed.owner())) continue;
            out.add(where);
        }
        for (ServerPlayer q : caster.server.getPlayerList().getPlayers()) {
            if (q == caster || !StampedeRules.foreign(caster, q.getUUID())) continue;
            BlockPos pos = q.getRespawnPosition();
            // Online players whose current anchor differs from the remembered one are still
            // covered by the live check.
            if (pos == null || !q.getRespawnDimension().equals(dim)) continue;
            Vec3 where = Vec3.atCenterOf(pos);
            if (where.distanceToSqr(at) <= r2) out.add(where);
        }
        return out;
    }

    static StampedeBeds load(CompoundTag tag, HolderLookup.Provider provider) {
        StampedeBeds data = new StampedeBeds();
        // Type 10 selects compound entries only.
        for (Tag item : tag.getList("beds", 10)) {
            CompoundTag entry = (CompoundTag) item;
            // Entries beyond MAX or without an owner are skipped rather than failing the load.
            if (!entry.hasUUID("owner") || data.beds.size() >= MAX) continue;
            // skip entries whose dimension id does not parse
            ResourceLocation dimId = ResourceLocation.tryParse(entry.getString("dim"));
            if (dimId == null) continue;
            UUID owner = entry.getUUID("owner");
            // A later entry with the same owner replaces an earlier one.
            data.beds.put(owner, new Bed(owner,
                    ResourceKey.create(Registries.DIMENSION, dimId),
                    BlockPos.of(entry.getLong("pos"))));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider access) {
        ListTag list = new ListTag();
        for (Bed bed : beds.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("owner", bed.owner());
            entry.putString("dim", bed.dim().location().toString());
            entry.putLong("pos", bed.pos().asLong());
            list.add(entry);
        }
        tag.put("beds", list);
        return tag;
    }
}
