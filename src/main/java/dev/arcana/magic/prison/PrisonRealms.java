/*
 * Keeps the world-saved records of a capture spell that moves living entities into a separate
 * prison dimension and later sends them back. Each keeper gets one Cell, a numbered region of that
 * dimension, and each captive gets a Captive record linking it to its keeper, its origin and any
 * queued release. capture checks a target, prepares the keeper's cell, records the captive and
 * moves it in. release and the freeing methods queue a return anchor, which completeRelease
 * carries out. recoverEntity, run for individual entities, brings a live entity back in line with
 * its record, and save and load write both maps as NBT while dropping malformed rows.
 */
package dev.arcana.magic.prison;

import com.google.gson.JsonParser;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.antimagic.AntiMagic;
import dev.arcana.magic.combat.CombatTag;
import dev.arcana.magic.data.MobExistence;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.progression.ExplorationAchievements;
import dev.arcana.magic.server.EpOutput;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;

/**
 * One instance is saved per server in the overworld's data storage. The instance maps are
 * persisted, while the static maps below live only in memory for the running server.
 */
public final class PrisonRealms extends SavedData {
    public static final ResourceKey<Level> DIMENSION =
            ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.fromNamespaceAndPath("arcana", "prison_realm"));
    /**
     * This key in an entity's persistent data holds a copy of its Captive record, so recoverEntity
     * can rebuild a missing record from the entity itself.
     */
    public static final String MARKER = "arcana_prison_custody";
    static final Factory<PrisonRealms> FACTORY =
            new Factory<>(PrisonRealms::new, PrisonRealms::load);

    static final int FLOOR = 64;
    static final int HEIGHT = 28;
    static final int COLUMNS = 1024;
    /**
     * Raising STYLE makes needsPreparation true for every cell stored with a lower style, so each
     * of those cells is prepared again on its next use.
     */
    static final int STYLE = 3;
    static final double WRAP_SLACK = 1.0;
    private static final int WRAP_COOLDOWN = 4;
    private static final int BURIED_TICKS = 60;
    /**
     * Holds the UUIDs currently being moved by transport. recoverEntity ignores these so it cannot
     * start a second move while a teleport is under way.
     */
    private static final Set<UUID> TRANSIT = new HashSet<>();
    /**
     * Maps a player to the overworld game time until which wrapping is suppressed, as long as they
     * are still inside their cell.
     */
    private static final Map<UUID, Long> WRAPPED = new HashMap<>();
    /** Consecutive ticks each player in the realm has spent inside a wall. */
    private static final Map<UUID, Integer> BURIED = new HashMap<>();
    /**
     * Maps each keeper UUID to that keeper's single cell. Insertion order is kept, so saves list
     * cells in the order they were allocated.
     */
    private final Map<UUID, Cell> cells = new LinkedHashMap<>();
    /**
     * Maps a captive UUID to its record, so a UUID can be held by only one keeper at a time.
     */
    private final Map<UUID, Captive> captives = new LinkedHashMap<>();
    /**
     * The next unused cell index. Indexes are never handed out again, even after a keeper frees
     * everyone.
     */
    private int next;

    static final int DEFAULT_COLOR = 0x8F5BD7;

    public record Entry(UUID uuid, String typeId, String name, long ep, boolean player, boolean online,
                        Component nameText) {}

    public record Prison(UUID keeper, PrisonCaves.Layout layout, int color, long ep) {}

    record Anchor(ResourceKey<Level> dimension, Vec3 position, float yaw) {}

    /**
     * Records one keeper's region. index fixes its slot in the realm, built and style record
     * whether it has been prepared, and color and ep hold what remember last stamped.
     */
    static final class Cell {
        final int index;
        boolean built;
        int style;
        int color = DEFAULT_COLOR;
        /** The keeper's shown EP, stamped by {@link PrisonRealms#remember}. */
        long ep = 100;
        double ward = -1;
        double core = -1;

        Cell(int index) {
            this.index = index;
        }

        /**
         * The slot pair from PrisonCaves is scaled by 2048 on both horizontal axes, at FLOOR
         * height. For example, a slot of (1, -2) gives (2048, 64, -4096).
         */
        BlockPos center() {
            int[] slot = PrisonCaves.slot(index);
            return new BlockPos(slot[0] * 2048, FLOOR, slot[1] * 2048);
        }

        /**
         * The layout depends only on the realm seed and the slot, so it is recomputed on every
         * call rather than stored.
         */
        PrisonCaves.Layout layout(ServerLevel realm) {
            int[] slot = PrisonCaves.slot(index);
            return PrisonCaves.layout(realm.getSeed(), slot[0], slot[1]);
        }
    }

    /**
     * Records one captive. The identifying fields are final, while position and release change as
     * the captive moves and is freed.
     */
    static final class Captive {
        final UUID uuid;
        final UUID owner;
        final String name;
        final String type;
        /** The display name with its styling; the plain name above is derived from it, and its JSON form
         * is computed lazily. */
        final Component nameText;
        private String nameJson;
        final long ep;
        final boolean player;
        final Anchor origin;
        /**
         * The last known position inside the realm. locate uses it to load the right chunk, and
         * recoverEntity refreshes it.
         */
        Vec3 position;
        /**
         * The place the captive is to be sent. It is null while the captive is held and is set
         * once a release is queued.
         */
        Anchor release;

        Captive(UUID uuid, UUID owner, Component nameText, String type, long ep, boolean player, Anchor origin,
                Vec3 position) {
            var english = ArcanaText.english(nameText);
            this.uuid = uuid; this.owner = owner; this.nameText = nameText;
            // The plain name is the English rendering cut to at most 256 characters, the same
            // limit readCaptive applies.
            this.name = english.substring(0, Math.min(256, english.length()));
            this.type = type; this.ep = ep; this.player = player; this.origin = origin; this.position = position;
        }

        /** Builds the display name from a plain, user-given string. */
        Captive(UUID uuid, UUID owner, String name, String type, long ep, boolean player,
                Anchor origin, Vec3 position) {
            this(uuid, owner, ArcanaText.user(name), type, ep, player, origin, position);
        }

        String nameJson(HolderLookup.Provider registries) {
            // The JSON form is computed once and cached. readCaptive may preset it from stored
            // JSON, so the styled form is kept without encoding it again.
            if (nameJson == null) {
                nameJson = ArcanaText.json(nameText, orEmpty(registries)).toString();
            }
            return nameJson;
        }
    }

    static PrisonRealms get(MinecraftServer server) {
        // Every static helper goes through this lookup, which fetches or creates the single saved
        // instance under the key arcana_prison_realms.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "arcana_prison_realms");
    }

    /**
     * A keeper who already has a cell gets it back, so repeated captures by the same keeper share
     * one cell.
     */
    private Cell allocate(UUID owner) {
        Cell existing = cells.get(owner);
        if (existing != null) return existing;
        // Allocation is capped at 1 << 20 (1,048,576) cells, the same bound load enforces on
        // stored indexes.
        if (next >= 1 << 20) throw Refusal.of("arcana.prison.refusal.full");
        var cell = new Cell(next++);
        cells.put(owner, cell);
        setDirty();
        return cell;
    }

    public static boolean isPrison(Level level) {
        return level != null && level.dimension().equals(DIMENSION);
    }

    /**
     * Matches any entity type whose id is in the arcana namespace and whose path starts with
     * "prison_".
     */
    public static boolean belongs(Entity entity) {
        var id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id.getNamespace().equals("arcana") && id.getPath().startsWith("prison_");
    }

    public static boolean captured(Entity entity) {
        if (entity == null) return false;
        // The client cannot see the saved records, so on the client any entity in the prison
        // dimension counts as captured.
        if (entity.level().isClientSide) return isPrison(entity.level());
        return captured(entity.getServer(), entity.getUUID());
    }

    public static boolean captured(MinecraftServer server, UUID uuid) {
        return server != null && get(server).captives.containsKey(uuid);
    }

    public static boolean untouchable(Entity entity) {
        // Any player in the realm is untouchable, whether held or not. Other entities are
        // untouchable only when they also have a record.
        return entity != null && isPrison(entity.level()) && (entity instanceof Player || captured(entity));
    }

    /** The keeper of a captive player inside the realm, or null. */
    public static UUID chatOwner(ServerPlayer player) {
        if (!isPrison(player.level())) return null;
        var captive = get(player.server).captives.get(player.getUUID());
        return captive != null && captive.player ? captive.owner : null;
    }

    static boolean transit(UUID uuid) {
        return TRANSIT.contains(uuid);
    }

    public static Prison prisonOf(ServerPlayer player) {
        // Looks up the player's record and then the keeper's cell. The result is null unless the
        // player is in the realm and held by a keeper who has a cell.
        if (!isPrison(player.level())) return null;
        var records = get(player.server);
        var captive = records.captives.get(player.getUUID());
        var cell = captive == null ? null : records.cells.get(captive.owner);
        return cell == null ? null : new Prison(captive.owner, cell.layout(player.serverLevel()), cell.color, cell.ep);
    }

    /** The prison kept by {@code keeper}, whether or not they are online. */
    public static Prison prisonKeptBy(MinecraftServer server, UUID keeper) {
        var cell = get(server).cells.get(keeper);
        var realm = server.getLevel(DIMENSION);
        return cell == null || realm == null ? null
                : new Prison(keeper, cell.layout(realm), cell.color, cell.ep);
    }

    static Cell cell(MinecraftServer server, UUID keeper) {
        return get(server).cells.get(keeper);
    }

    /** Every cell in the world, read-only. */
    static Map<UUID, Cell> cells(MinecraftServer server) {
        // The map view cannot be changed, but the Cell objects inside it remain mutable.
        return Collections.unmodifiableMap(get(server).cells);
    }

    static void changed(MinecraftServer server) {
        get(server).setDirty();
    }

    /** Free everything a keeper holds back to where it was taken; returns how many captives were freed. */
    static int freeAll(MinecraftServer server, UUID keeper) {
        var records = get(server);
        int freed = 0;
        // Iterates over a copy because completeRelease removes records from the map during the
        // loop.
        for (var captive : List.copyOf(records.captives.values())) {
            if (!captive.owner.equals(keeper)) continue;
            // Every captive of this keeper gets its origin as its release anchor and is counted,
            // even if it cannot be found now. Those not found keep the queued release for
            // recoverEntity to finish later.
            captive.release = captive.origin;
            records.setDirty();
            freed++;
            var entity = locate(server, captive, true);
            if (entity != null) {
                var out = completeRelease(server, records, captive, entity);
                if (out instanceof ServerPlayer p) {
                    p.displayClientMessage(ArcanaText.tr("arcana.prison.freed.core"), false);
                    ExplorationAchievements.award(p, "jailbreak");
                }
            }
        }
        return freed;
    }

    /** A keeper logging out frees every player they hold; returns how many were freed. */
    static int keeperLeft(ServerPlayer keeper) {
        var server = keeper.server;
        var records = get(server);
        int freed = 0;
        for (var captive : List.copyOf(records.captives.values())) {
            // Only player captives are freed here, so mobs held by the keeper stay in the realm.
            if (captive.player && captive.owner.equals(keeper.getUUID())) {
                freePlayer(server, records, captive, ArcanaText.tr("arcana.prison.freed.captor_left"));
                freed++;
            }
        }
        return freed;
    }

    /** A captive player who is an anti-mage is set free. */
    static void freeAntiMage(ServerPlayer player) {
        var records = get(player.server);
        var captive = records.captives.get(player.getUUID());
        if (captive == null || !captive.player || captive.release != null) return;
        if (!AntiMagic.antiMage(player)) return;
        freePlayer(player.server, records, captive, ArcanaText.tr("arcana.prison.freed.anti_magic"));
    }

    /** Queue a player-captive's release and, if they are online, complete it, speaking {@code told}
     * to them once they arrive. */
    private static void freePlayer(MinecraftServer server, PrisonRealms records, Captive captive,
                                   Component told) {
        // A release that is already queued is left as it is, so a release point the keeper chose
        // is not replaced by the origin.
        if (captive.release == null) {
            captive.release = captive.origin;
            records.setDirty();
        }
        var player = server.getPlayerList().getPlayer(captive.uuid);
        // An offline player keeps the queued release, which recoverEntity finishes when it next
        // runs for them.
        if (player == null || !server.isRunning()) return;
        if (completeRelease(server, records, captive, player) instanceof ServerPlayer out) {
            out.displayClientMessage(told, false);
        }
    }

    /** Keeps a captive player inside the realm tagged in combat with their keeper, unless the two are
     * allied. */
    static void holdInCombat(ServerPlayer player) {
        if (!isPrison(player.level())) return;
        var captive = get(player.server).captives.get(player.getUUID());
        if (captive == null || !captive.player || captive.release != null) return;
        if (PartyService.areAllied(player.server, captive.owner, player.getUUID())) return;
        // Each call marks the player again with the keeper as their opponent, so the tag keeps
        // renewing for as long as this is called.
        CombatTag.mark(player, captive.owner, 30_000);
    }

    public static List<UUID> captivesOf(MinecraftServer server, UUID keeper) {
        return get(server).captives.values().stream()
                .filter(c -> c.owner.equals(keeper)).map(c -> c.uuid).toList();
    }

    /** Stamp the keeper's current soul color and shown EP into their cell. */
    public static void remember(ServerPlayer keeper) {
        var records = get(keeper.server);
        var cell = records.cells.get(keeper.getUUID());
        if (cell == null) return;
        MagicProfile data = MagicServer.INSTANCE.profile(keeper);
        // Only the low 24 colour bits are kept and EP is raised to at least 1. The cell is marked
        // dirty only when a value actually changed.
        int color = data.soulColor & 0xFFFFFF;
        long ep = Math.max(1, EpOutput.shown(data));
        if (cell.color != color || cell.ep != ep) {
            cell.color = color;
            cell.ep = ep;
            records.setDirty();
        }
    }

    static void clearTransit() {
        // Drops all in-memory transit, wrap and buried state and leaves the saved records
        // untouched.
        TRANSIT.clear();
        WRAPPED.clear();
        BURIED.clear();
    }

    /** Forget a player's wrap cooldown and buried count. */
    static void clearWrap(UUID uuid) {
        WRAPPED.remove(uuid);
        BURIED.remove(uuid);
    }

    public static void validateSpell(ServerPlayer player, String spell) {
        // Only the capture spell is checked here. Nobody who is captured, and nobody standing in
        // the realm, can cast it.
        if ("arcana:prison_capture".equals(spell)) {
            if (captured(player) || isPrison(player.level())) {
                throw Refusal.of("arcana.prison.refusal.nested");
            }
        }
    }

    public static void validateTarget(ServerPlayer owner, LivingEntity target) {
        validateSpell(owner, "arcana:prison_capture");
        // The checks run in order, so the first one that fails decides the refusal key. The caster
        // is checked again first, through validateSpell.
        if (target == owner || !target.isAlive() || target.isRemoved()
                || target.isSpectator() || target instanceof ServerPlayer p && p.isCreative()) {
            throw Refusal.of("arcana.prison.refusal.invalid_target");
        }
        if (captured(target)) throw Refusal.of("arcana.prison.refusal.imprisoned");
        // Anti-mages cannot be held.
        if (AntiMagic.antiMage(target)) {
            throw Refusal.of("arcana.prison.refusal.anti_mage");
        }
        if (PrisonCapture.recoveryTicks(target) > 0) throw Refusal.of("arcana.prison.refusal.recovering");
        if (target.level() != owner.level()) throw Refusal.of("arcana.prison.refusal.left_world");
        // A dragon is refused if it reports a dragon fight, or if its UUID is the dragon of its
        // level's fight.
        if (target instanceof EnderDragon dragon && (dragon.getDragonFight() != null
                || target.level() instanceof ServerLevel l && l.getDragonFight() != null
                && target.getUUID().equals(l.getDragonFight().getDragonUUID()))) {
            throw Refusal.of("arcana.prison.refusal.dragon");
        }
        if (target.getBbWidth() > 32F || target.getBbHeight() > 24F) {
            throw Refusal.of("arcana.prison.refusal.too_large");
        }
        var realm = owner.server.getLevel(DIMENSION);
        if (realm == null) throw Refusal.of("arcana.prison.refusal.no_realm");
        if (!target.canChangeDimensions(target.level(), realm)) {
            throw Refusal.of("arcana.prison.refusal.no_crossing");
        }
    }

    public static boolean capture(ServerPlayer owner, LivingEntity target) {
        validateTarget(owner, target);
        var records = get(owner.server);
        // allocate and prepare run before any record exists, so a full or border refusal leaves
        // nothing to undo.
        var cell = records.allocate(owner.getUUID());
        var realm = owner.server.getLevel(DIMENSION);
        prepare(realm, records, cell);
        remember(owner);
        // Passing the keeper's current captive count shifts the starting angle, so successive
        // captives of one keeper begin at different points on the arrival circle.
        Vec3 at = arrival(realm, target, cell, records.captives.values().stream()
                .filter(c -> c.owner.equals(owner.getUUID())).count());
        if (at == null) throw Refusal.of("arcana.prison.refusal.no_space");
        // Players use their shown EP and other entities the value from MobExistence. Either value
        // is raised to at least 1.
        long ep = target instanceof ServerPlayer p ? EpOutput.shown(p)
                : MobExistence.INSTANCE.ep(target);
        var captive = new Captive(target.getUUID(), owner.getUUID(), target.getName().copy(),
                BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString(), Math.max(1, ep),
                target instanceof ServerPlayer,
                new Anchor(target.level().dimension(), target.position(), target.getYRot()), at);
        records.captives.put(captive.uuid, captive);
        records.setDirty();
        // The marker is written before the move, so the record travels with the entity and can be
        // rebuilt from it.
        target.getPersistentData().put(MARKER, writeCaptive(captive, target.registryAccess()));
        if (target instanceof ServerPlayer player) {
            AbilityManager.INSTANCE.cancel(player, "prison_capture");
            player.stopUsingItem();
            player.closeContainer();
        }
        LivingEntity arrived;
        try {
            arrived = transport(target, realm, at, target.getYRot());
        } catch (RuntimeException failure) {
            // Rolls back only if the target still exists outside the realm. If it was removed or
            // already arrived when the failure came, the record is kept.
            if (!target.isRemoved() && !isPrison(target.level())) {
                records.captives.remove(captive.uuid);
                records.setDirty();
                target.getPersistentData().remove(MARKER);
            }
            throw failure;
        }
        // A null result means the move was vetoed or did not land where intended, so the record
        // and marker are undone before refusing.
        if (arrived == null) {
            records.captives.remove(captive.uuid);
            records.setDirty();
            target.getPersistentData().remove(MARKER);
            throw Refusal.of("arcana.prison.refusal.passage_blocked");
        }
        if (arrived instanceof ServerPlayer p) p.displayClientMessage(ArcanaText.tr("arcana.prison.arrived"), false);
        return true;
    }

    public static List<Entry> entries(ServerPlayer owner) {
        var records = get(owner.server);
        var result = new ArrayList<Entry>();
        var cell = records.cells.get(owner.getUUID());
        var realm = owner.server.getLevel(DIMENSION);
        // Preparing here lets a listing bring a cell stored at an older style up to date.
        if (cell != null && realm != null && needsPreparation(cell)) prepare(realm, records, cell);
        for (var captive : records.captives.values()) {
            // Captives with a queued release are left out of the list.
            if (captive.owner.equals(owner.getUUID()) && captive.release == null) {
                // For a non-player this loads the chunk at its last position; the entity it
                // returns is not used.
                if (!captive.player) locate(owner.server, captive, true);
                // Non-player captives always count as online, while players count only if they are
                // in the player list.
                boolean online = !captive.player || owner.server.getPlayerList()
                        .getPlayer(captive.uuid) != null;
                result.add(new Entry(captive.uuid, captive.type, captive.name, captive.ep,
                        captive.player, online, captive.nameText));
            }
        }
        return List.copyOf(result);
    }

    public static List<Entry> roster(ServerPlayer owner) {
        return entries(owner);
    }

    public static LivingEntity release(ServerPlayer owner, UUID captiveId, Vec3 desired) {
        // Releases the captive at the keeper's own position, level and facing.
        return release(owner, captiveId, owner.serverLevel(), desired, owner.getYRot());
    }

    public static LivingEntity release(ServerPlayer owner, UUID captiveId, ServerLevel destination,
                                       Vec3 desired, float yaw) {
        validateSpell(owner, "arcana:prison_capture");
        // The destination must belong to the keeper's server and lie outside the realm, with
        // finite, in-range coordinates and a finite yaw.
        if (destination.getServer() != owner.server || isPrison(destination)
                || !finite(desired) || !Float.isFinite(yaw)) {
            throw Refusal.of("arcana.prison.refusal.release_point");
        }
        var records = get(owner.server);
        var captive = records.captives.get(captiveId);
        if (captive == null || !captive.owner.equals(owner.getUUID()) || captive.release != null) {
            throw Refusal.of("arcana.prison.refusal.not_held");
        }
        var entity = locate(owner.server, captive, true);
        if (entity == null && !captive.player) {
            throw Refusal.of("arcana.prison.refusal.chamber_loading");
        }
        // When a player captive is offline, the keeper's own bounding box is used to test the
        // landing spot, searching up to 8 blocks out.
        Vec3 safe = landing(destination, entity == null ? owner : entity, desired, 8);
        if (safe == null) throw Refusal.of("arcana.prison.refusal.release_space");
        captive.release = new Anchor(destination.dimension(), safe, yaw);
        records.setDirty();
        // An offline player gives null with the release queued, and the release is finished when
        // recoverEntity next runs for them.
        if (entity == null) return null;
        var arrived = completeRelease(owner.server, records, captive, entity);
        if (arrived == null) {
            // A failed move clears the queued release, so the captive stays held and can be
            // released again.
            captive.release = null;
            records.setDirty();
            throw Refusal.of("arcana.prison.refusal.release_blocked");
        }
        return arrived;
    }

    private static LivingEntity completeRelease(MinecraftServer server, PrisonRealms records,
                                                Captive captive, LivingEntity entity) {
        var destination = server.getLevel(captive.release.dimension());
        // A missing or prison destination falls back to the overworld, and the target then becomes
        // the overworld's shared spawn instead of the stored position.
        if (destination == null || isPrison(destination)) destination = server.overworld();
        Vec3 desired = destination.dimension().equals(captive.release.dimension())
                ? captive.release.position()
                : Vec3.atBottomCenterOf(destination.getSharedSpawnPos());
        Vec3 safe = landing(destination, entity, desired, 8);
        // Only a release back to the origin gets a second try at overworld spawn. A point the
        // keeper chose that has no room simply fails.
        if (safe == null && captive.release.position().equals(captive.origin.position())) {
            destination = server.overworld();
            destination.getChunk(destination.getSharedSpawnPos());
            safe = landing(destination, entity, Vec3.atBottomCenterOf(destination.getSharedSpawnPos()), 8);
        }
        // On failure the record stays with its release still set, so a later recoverEntity call
        // tries again.
        if (safe == null) return null;
        var arrived = transport(entity, destination, safe, captive.release.yaw());
        if (arrived == null) return null;
        // The marker, record, wrap state and combat tag are dropped only after the entity has
        // actually arrived.
        arrived.getPersistentData().remove(MARKER);
        records.captives.remove(captive.uuid);
        records.setDirty();
        clearWrap(captive.uuid);
        if (arrived instanceof ServerPlayer freed) CombatTag.clear(freed);
        PrisonCapture.recover(arrived);
        // An entity carrying an arcana_owner UUID whose player is online is added back to that
        // player's summons in their profile, and the profile is saved.
        if (arrived.getPersistentData().hasUUID("arcana_owner")) {
            var owner = server.getPlayerList()
                    .getPlayer(arrived.getPersistentData().getUUID("arcana_owner"));
            if (owner != null) {
                MagicProfile data = MagicServer.INSTANCE.profile(owner);
                data.summons.add(arrived.getUUID().toString());
                data.save(owner);
            }
        }
        return arrived;
    }

    private static LivingEntity transport(LivingEntity entity, ServerLevel destination, Vec3 at, float yaw) {
        // The finally block removes the UUID from TRANSIT, so even a thrown failure leaves no
        // entity marked as in transit.
        TRANSIT.add(entity.getUUID());
        try {
            var source = (ServerLevel) entity.level();
            // The NeoForge travel hook fires only when the level changes, and a cancelled event
            // aborts the move with null.
            if (source != destination
                    && !CommonHooks.onTravelToDimension(entity, destination.dimension())) return null;
            entity.stopRiding();
            entity.ejectPassengers();
            LivingEntity arrived;
            if (entity instanceof ServerPlayer player) {
                player.closeContainer();
                player.stopUsingItem();
                player.teleportTo(destination, at.x, at.y, at.z, Set.of(), yaw, 0F);
                // A teleport that left the player in another level, or more than 2 blocks from the
                // target, counts as failed.
                if (player.serverLevel() != destination
                        || player.position().distanceToSqr(at) > 4) return null;
                arrived = player;
            } else if (source == destination) {
                entity.teleportTo(at.x, at.y, at.z);
                entity.setYRot(yaw);
                arrived = entity;
            } else {
                // A non-player changing levels is copied into the destination. The move is refused
                // if an entity with the same UUID is already there.
                if (destination.getEntity(entity.getUUID()) != null) return null;
                var created = entity.getType().create(destination);
                if (!(created instanceof LivingEntity copy)) return null;
                // The copy takes the old entity's data before it is positioned and added. The
                // original is removed only once the add has succeeded.
                copy.restoreFrom(entity);
                copy.moveTo(at.x, at.y, at.z, yaw, 0F);
                if (!destination.addFreshEntity(copy)) return null;
                entity.remove(Entity.RemovalReason.CHANGED_DIMENSION);
                source.resetEmptyTime();
                destination.resetEmptyTime();
                arrived = copy;
            }
            // Every arrival starts with no momentum, no fall distance and no fire.
            arrived.setDeltaMovement(Vec3.ZERO);
            arrived.fallDistance = 0;
            arrived.clearFire();
            return arrived;
        } finally {
            TRANSIT.remove(entity.getUUID());
        }
    }

    private static LivingEntity locate(MinecraftServer server, Captive captive, boolean load) {
        // Players are found only while they are online, and other entities are first looked for in
        // every loaded level.
        if (captive.player) return server.getPlayerList().getPlayer(captive.uuid);
        for (var level : server.getAllLevels()) {
            if (level.getEntity(captive.uuid) instanceof LivingEntity entity) return entity;
        }
        var realm = server.getLevel(DIMENSION);
        // When loading is requested, the chunk at the last recorded position is loaded and a
        // PORTAL ticket of radius 2 keeps the area loaded. The realm is then asked for the entity
        // again.
        if (realm != null && load) {
            realm.getChunk(BlockPos.containing(captive.position));
            realm.getChunkSource().addRegionTicket(TicketType.PORTAL,
                    new ChunkPos(BlockPos.containing(captive.position)), 2,
                    BlockPos.containing(captive.position));
            if (realm.getEntity(captive.uuid) instanceof LivingEntity entity) return entity;
        }
        return null;
    }

    public static void recover(ServerPlayer player) {
        recoverEntity(player);
    }

    static void recoverEntity(LivingEntity entity) {
        // Nothing is done on the client, or while the entity is mid-transport, removed or dead.
        if (!(entity.level() instanceof ServerLevel current) || transit(entity.getUUID())
                || entity.isRemoved() || !entity.isAlive()) return;
        var server = current.getServer();
        var records = get(server);
        var captive = records.captives.get(entity.getUUID());
        // The record is rebuilt from the marker only if the marker names this same entity, and
        // rebuilding also allocates a cell for that keeper. A marker naming another UUID is
        // stripped.
        if (captive == null && entity.getPersistentData().contains(MARKER, CompoundTag.TAG_COMPOUND)) {
            captive = readCaptive(entity.getPersistentData().getCompound(MARKER), entity.registryAccess());
            if (captive != null && captive.uuid.equals(entity.getUUID())) {
                records.allocate(captive.owner);
                records.captives.put(captive.uuid, captive);
                records.setDirty();
            } else {
                entity.getPersistentData().remove(MARKER);
                captive = null;
            }
        }
        if (captive == null) {
            // A player found in the realm with no record at all is sent to the overworld's shared
            // spawn, if a landing spot is found there.
            if (isPrison(current) && entity instanceof ServerPlayer p) {
                ServerLevel outside = server.overworld();
                BlockPos spawn = outside.getSharedSpawnPos();
                outside.getChunk(spawn);
                Vec3 safe = landing(outside, p, Vec3.atBottomCenterOf(spawn), 8);
                if (safe != null) transport(p, outside, safe, outside.getSharedSpawnAngle());
            }
            return;
        }
        if (captive.release != null) {
            completeRelease(server, records, captive, entity);
            return;
        }
        // A held player whose keeper is offline is freed back to their origin.
        if (captive.player && entity instanceof ServerPlayer
                && server.getPlayerList().getPlayer(captive.owner) == null) {
            freePlayer(server, records, captive, ArcanaText.tr("arcana.prison.freed.captor_absent"));
            return;
        }
        var realm = server.getLevel(DIMENSION);
        if (realm == null) return;
        // In the usual case allocate returns the existing cell, and prepare does nothing once the
        // cell is at the current style.
        var cell = records.allocate(captive.owner);
        prepare(realm, records, cell);
        // Inside the realm, wrap players who stray past the region edge back into it.
        if (isPrison(current) && entity instanceof ServerPlayer player) {
            // Wrapping applies only while the player is within 1024 blocks of the cell centre on
            // both axes.
            if (PrisonRealms.nearRegion(cell, player.position())) PrisonRealms.wrapPlayer(player, cell);
            // A player stuck inside a wall for BURIED_TICKS ticks is moved back to an arrival point.
            if (buried(player)) {
                // A count of 0 starts the search at angle zero.
                var at = arrival(realm, player, cell, 0L);
                if (at != null) {
                    var back = transport(player, realm, at, player.getYRot());
                    if (back != null) entity = back;
                }
            }
        }
        // Anything outside the realm, or inside it but with its box beyond within's bounds, is
        // moved to an arrival point. If no point is found or the move fails, it is left for a
        // later call.
        if (!isPrison(current) || !PrisonRealms.within(cell, entity.getBoundingBox())) {
            Vec3 at = arrival(realm, entity, cell, 0L);
            if (at == null) return;
            var arrived = transport(entity, realm, at, entity.getYRot());
            if (arrived == null) return;
            entity = arrived;
        }
        entity.fallDistance = 0F;
        // The stored position is updated only after a move of at least one block, which keeps
        // small movements from marking the saved data dirty on every call.
        if (entity.position().distanceToSqr(captive.position) >= 1D) {
            captive.position = entity.position();
            records.setDirty();
        }
        // The marker is rewritten on every call, so it carries the latest position and release
        // state.
        entity.getPersistentData().put(MARKER, writeCaptive(captive, entity.registryAccess()));
    }

    static void onDeath(LivingEntity entity) {
        // Player captives are skipped, so their records survive death.
        if (!(entity.level() instanceof ServerLevel level) || entity instanceof ServerPlayer) return;
        var records = get(level.getServer());
        if (records.captives.remove(entity.getUUID()) != null) records.setDirty();
        entity.getPersistentData().remove(MARKER);
    }

    static boolean within(Cell cell, AABB box) {
        BlockPos center = cell.center();
        Vec3 middle = box.getCenter();
        // Compares the box centre with the cell centre plus 0.5, allowing 514 blocks either way on
        // each horizontal axis, and requires the box to stay between Y 1 and 255. For example, a
        // centre of (2048, 64, 0) accepts x from 1534.5 to 2562.5.
        return Math.abs(middle.x - (center.getX() + .5))
                <= 514D
                && Math.abs(middle.z - (center.getZ() + .5))
                <= 514D
                && box.minY >= 1D && box.maxY <= 255D;
    }

    /** Whether a position lies within the region around the cell on both axes. */
    static boolean nearRegion(Cell cell, Vec3 position) {
        var center = cell.center();
        final int half = 1024;
        return Math.abs(position.x - (center.getX() + 0.5)) < half
                && Math.abs(position.z - (center.getZ() + 0.5)) < half;
    }

    /** Wraps a position that has strayed past the region edge back into the region, keeping its height. */
    static Vec3 wrapPosition(Vec3 position, Cell cell) {
        var center = cell.center();
        return new Vec3(wrapAxis(position.x, center.getX() + 0.5),
                position.y, wrapAxis(position.z, center.getZ() + 0.5));
    }

    static double wrapAxis(double coordinate, double center) {
        // A coordinate within 513 of the centre is kept as it is. Beyond that, the offset is
        // shifted by whole multiples of 1024 into the range -512 up to but not including 512. For
        // example, with centre 0.5 and coordinate 600.5 the offset is 600 and floor(1112 / 1024)
        // is 1, giving 0.5 + 600 - 1024 = -423.5.
        double offset = coordinate - center;
        if (Math.abs(offset) <= 513D) return coordinate;
        return center + offset - Math.floor((offset + 512D)
                / 1024D) * 1024D;
    }

    private static boolean buried(ServerPlayer player) {
        // Leaving the wall on any call resets the count, so only an unbroken run of BURIED_TICKS
        // calls counts as buried.
        if (!player.isInWall()) {
            BURIED.remove(player.getUUID());
            return false;
        }
        int seen = BURIED.merge(player.getUUID(), 1, Integer::sum);
        if (seen < BURIED_TICKS) return false;
        // The count is cleared when it fires, so a further rescue needs another full run.
        BURIED.remove(player.getUUID());
        return true;
    }

    private static void wrapPlayer(ServerPlayer player, Cell cell) {
        Vec3 before = player.position();
        Vec3 next = wrapPosition(before, cell);
        // Positions within 513 of the centre come back unchanged from wrapPosition, so nothing is
        // done for them.
        if (next.distanceToSqr(before) < 1.0E-8) return;
        long now = player.server.overworld().getGameTime();
        // During the cooldown a second wrap is skipped unless the player has left within's bounds,
        // which stops repeated wrapping back and forth at the edge.
        if (WRAPPED.getOrDefault(player.getUUID(), Long.MIN_VALUE) > now
                && within(cell, player.getBoundingBox())) return;
        BlockPos at = BlockPos.containing(next);
        var level = player.serverLevel();
        // The target chunk is loaded and held by a PORTAL ticket before the teleport, so the
        // player arrives in loaded terrain.
        level.getChunk(at);
        level.getChunkSource().addRegionTicket(TicketType.PORTAL, new ChunkPos(at), 2, at);
        Vec3 velocity = player.getDeltaMovement();
        float yaw = player.getYRot();
        float pitch = player.getXRot();
        // The teleport keeps the player's facing. The old velocity is then restored, and
        // hurtMarked is set so that motion is sent to the client.
        player.connection.teleport(next.x, next.y, next.z, yaw, pitch);
        player.setDeltaMovement(velocity);
        player.hurtMarked = true;
        WRAPPED.put(player.getUUID(), now + WRAP_COOLDOWN);
    }

    private static Vec3 arrival(ServerLevel realm, LivingEntity entity, Cell cell, long count) {
        BlockPos c = cell.center();
        // Tries 16 points on a circle of radius 9 around the cell centre at FLOOR + 1, starting at
        // index count % 16, and then the centre itself, each with a 2-block landing search. For a
        // count of 3 the first angle is 3π/8, then 4π/8, and so on, wrapping past 15π/8.
        int offset = (int) (count % 16L);
        for (int i = 0; i < 17; i++) {
            double angle = ((offset + i) % 16) * Math.PI / 8D;
            Vec3 desired = new Vec3(c.getX() + .5 + (i == 16 ? 0 : Math.cos(angle) * 9),
                    FLOOR + 1.0, c.getZ() + .5 + (i == 16 ? 0 : Math.sin(angle) * 9));
            Vec3 at = landing(realm, entity, desired, 2);
            // A landing spot is accepted only if the entity's box, moved there, still passes
            // within.
            if (at != null && within(cell, entity.getBoundingBox().move(at.subtract(entity.position())))) {
                return at;
            }
        }
        return null;
    }

    private static Vec3 landing(ServerLevel level, LivingEntity entity, Vec3 desired, int radiusLimit) {
        if (!finite(desired)) return null;
        BlockPos base = BlockPos.containing(desired);
        // Loads the base chunk first so the block and collision checks read real terrain.
        level.getChunk(base);
        for (int radius = 0; radius <= radiusLimit; radius++) {
            // Search ring by ring, at rising offsets above and then below the desired height.
            for (int dy = 0; dy <= 8; dy++) {
                for (int sign : dy == 0 ? new int[]{1} : new int[]{1, -1}) {
                for (int x = -radius; x <= radius; x++) {
                    for (int z = -radius; z <= radius; z++) {
                        // Keeps only positions on the square ring at the current distance. Radius
                        // 0 is the base column alone, and radius r has 8r columns.
                        if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
                        BlockPos pos = base.offset(x, dy * sign, z);
                        // Skips heights less than one above the build floor, and heights where the
                        // entity's top would reach the build limit.
                        if (pos.getY() < level.getMinBuildHeight() + 1
                                || pos.getY() + entity.getBbHeight() >= level.getMaxBuildHeight()) continue;
                        Vec3 at = Vec3.atBottomCenterOf(pos);
                        AABB box = entity.getBoundingBox().move(at.subtract(entity.position()))
                                .inflate(.05, 0, .05);
                        // The block below must be sturdy on top and must not be magma or either
                        // kind of campfire. The box must be inside the border, free of collisions
                        // and liquid, and admitted by ProtectionShields.
                        if (level.getWorldBorder().isWithinBounds(box)
                                && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
                                && !level.getBlockState(pos.below()).is(Blocks.MAGMA_BLOCK)
                                && !level.getBlockState(pos.below()).is(Blocks.CAMPFIRE)
                                && !level.getBlockState(pos.below()).is(Blocks.SOUL_CAMPFIRE)
                                && level.noCollision(entity, box)
                                && !level.containsAnyLiquid(box)
                                && ProtectionShields.admits(level, entity, box)) {
                            return at;
                        }
                    }
                }
                }
            }
        }
        return null;
    }

    /** Whether the cell has not yet been prepared at the current style. */
    static boolean needsPreparation(Cell cell) {
        return !cell.built || cell.style < STYLE;
    }

    /** Checks that the cell's region lies inside the world border and loads its centre chunk. */
    private static void prepare(ServerLevel realm, PrisonRealms records, Cell cell) {
        if (!needsPreparation(cell)) return;
        BlockPos center = cell.center();
        // The checked region reaches 1024 blocks each way from the centre and runs from Y 0 to
        // 256. If any of it lies outside the world border, the cell is refused.
        int half = 1024;
        AABB bounds = new AABB(center.getX() - half, 0, center.getZ() - half,
                center.getX() + half, 256, center.getZ() + half);
        if (!realm.getWorldBorder().isWithinBounds(bounds)) {
            throw Refusal.of("arcana.prison.refusal.border");
        }
        realm.getChunk(center);
        // The cell is marked as prepared at STYLE only after the check passes, so a refusal leaves
        // it to be tried again.
        cell.built = true;
        cell.style = STYLE;
        records.setDirty();
    }

    public static Map<String, Object> debug(ServerPlayer player) {
        var records = get(player.server);
        var held = records.captives.get(player.getUUID());
        var result = new LinkedHashMap<String, Object>();
        result.put("dimension", DIMENSION.location().toString());
        result.put("inside", isPrison(player.level()));
        result.put("captured", held != null);
        result.put("cells", records.cells.size());
        result.put("totalCaptives", records.captives.size());
        result.put("owner", held == null ? "" : held.owner.toString());
        result.put("pendingRelease", held != null && held.release != null);
        // The entries come from entries(), which may prepare the player's cell and load the chunks
        // of their mob captives.
        result.put("entries", entries(player).stream().map(e -> Map.of("uuid", e.uuid.toString(),
                "name", e.name, "type", e.typeId, "ep", e.ep, "player", e.player,
                "online", e.online)).toList());
        var cell = records.cells.get(player.getUUID());
        if (cell != null) {
            result.put("center", List.of(cell.center().getX(), FLOOR + 1, cell.center().getZ()));
            result.put("style", cell.style);
            result.put("wrapEdge", 512);
        }
        // The layout shown is the keeper's: the one holding this player if the player is held,
        // otherwise the player's own if they keep a cell.
        UUID keeper = held != null ? held.owner : (cell != null ? player.getUUID() : null);
        var region = keeper == null ? null : records.cells.get(keeper);
        ServerLevel realm = player.server.getLevel(DIMENSION);
        if (region != null && realm != null) {
            var layout = region.layout(realm);
            result.put("hall", List.of(layout.cx(), FLOOR + 1, layout.cz()));
            result.put("lift", List.of(layout.ex(), FLOOR + 1, layout.ez()));
            result.put("core", List.of(layout.kx(), layout.core().y, layout.kz()));
            result.put("liftReach", Math.round(layout.reach()));
        }
        return result;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("version", 2);
        tag.putInt("next", next);
        var cellList = new ListTag();
        var souls = new ListTag();
        cells.forEach((owner, cell) -> {
            var row = new CompoundTag();
            row.putUUID("owner", owner);
            row.putInt("index", cell.index);
            row.putBoolean("built", cell.built);
            row.putInt("style", cell.style);
            row.putInt("color", cell.color);
            row.putLong("ep", cell.ep);
            row.putDouble("ward", cell.ward);
            row.putDouble("core", cell.core);
            cellList.add(row);
        });
        captives.values().forEach(c -> souls.add(writeCaptive(c, registries)));
        tag.put("cells", cellList);
        tag.put("captives", souls);
        return tag;
    }

    static PrisonRealms load(CompoundTag tag, HolderLookup.Provider registries) {
        var records = new PrisonRealms();
        var indexes = new HashSet<Integer>();
        // 10 is the compound tag type, so elements of any other type are skipped.
        for (var value : tag.getList("cells", 10)) {
            var row = (CompoundTag) value;
            int index = row.getInt("index");
            // Rows without an owner, with an index outside 0 to (1 << 20) - 1, or repeating an
            // owner or index already read are dropped. The first such row read wins.
            if (!row.hasUUID("owner") || index < 0 || index >= 1 << 20
                    || records.cells.containsKey(row.getUUID("owner"))
                    || !indexes.add(index)) continue;
            var cell = new Cell(index);
            cell.built = row.getBoolean("built");
            // Stored values are forced into range: style to 0 through 1000, color to 24 bits, and
            // EP to 1 through 1,000,000,000. ward and core are read only if finite and are then
            // raised to at least -1.
            cell.style = Math.clamp(row.getInt("style"), 0, 1000);
            if (row.contains("color", Tag.TAG_INT)) cell.color = row.getInt("color") & 0xFFFFFF;
            if (row.contains("ep", Tag.TAG_LONG)) cell.ep = Math.clamp(row.getLong("ep"), 1, 1_000_000_000L);
            if (row.contains("ward", Tag.TAG_DOUBLE) && Double.isFinite(row.getDouble("ward"))) {
                cell.ward = Math.max(-1, row.getDouble("ward"));
            }
            if (row.contains("core", Tag.TAG_DOUBLE) && Double.isFinite(row.getDouble("core"))) {
                cell.core = Math.max(-1, row.getDouble("core"));
            }
            records.cells.put(row.getUUID("owner"), cell);
            records.next = Math.max(records.next, index + 1);
        }
        // next ends up as the larger of the stored counter and one past the highest loaded index,
        // so new allocations never reuse a loaded index.
        records.next = Math.max(records.next, Math.clamp(tag.getInt("next"), 0, 1 << 20));
        for (var value : tag.getList("captives", 10)) {
            var captive = readCaptive((CompoundTag) value, registries);
            // A captive is kept only if its keeper still has a cell, and a repeated captive UUID
            // keeps the first row read.
            if (captive != null && records.cells.containsKey(captive.owner)) {
                records.captives.putIfAbsent(captive.uuid, captive);
            }
        }
        return records;
    }

    static CompoundTag writeCaptive(Captive c) {
        return writeCaptive(c, null);
    }

    static Captive readCaptive(CompoundTag row) {
        return readCaptive(row, null);
    }

    private static HolderLookup.Provider orEmpty(HolderLookup.Provider registries) {
        // A null provider becomes RegistryAccess.EMPTY, so name JSON can be built or read without
        // registries.
        return registries == null ? RegistryAccess.EMPTY : registries;
    }

    static CompoundTag writeCaptive(Captive c, HolderLookup.Provider registries) {
        var row = new CompoundTag();
        row.putUUID("uuid", c.uuid);
        row.putUUID("owner", c.owner);
        row.putString("name", c.name);
        row.putString("nameJson", c.nameJson(registries));
        row.putString("type", c.type);
        row.putLong("ep", c.ep);
        row.putBoolean("player", c.player);
        row.put("origin", writeAnchor(c.origin));
        row.put("position", writeVector(c.position));
        if (c.release != null) row.put("release", writeAnchor(c.release));
        return row;
    }

    static Captive readCaptive(CompoundTag row, HolderLookup.Provider registries) {
        // Returns null for a row that lacks either UUID or has a type id that cannot be parsed.
        if (!row.hasUUID("uuid") || !row.hasUUID("owner")
                || ResourceLocation.tryParse(row.getString("type")) == null) return null;
        var origin = readAnchor(row.getCompound("origin"));
        var position = readVector(row.getCompound("position"));
        // An origin inside the prison dimension is rejected, so a release back to the origin never
        // targets the realm.
        if (origin == null || position == null || origin.dimension.equals(DIMENSION)) return null;
        // Prefer the stored JSON form, which keeps the name's styling; otherwise use the plain string.
        Component name = Component.literal(row.getString("name").substring(0,
                Math.min(256, row.getString("name").length())));
        var nameJson = row.contains("nameJson", Tag.TAG_STRING) ? row.getString("nameJson") : null;
        // JSON longer than 32768 characters is ignored, and so is JSON that fails to parse.
        // nameJson is then cleared, so the cached form is rebuilt from the plain name.
        if (nameJson != null && nameJson.length() <= 32768) {
            try {
                name = ArcanaText.read(JsonParser.parseString(nameJson), orEmpty(registries));
            } catch (RuntimeException ignored) {
                nameJson = null;
            }
        } else {
            nameJson = null;
        }
        // EP is clamped to 1 through 1,000,000,000, the same range load applies to cells.
        var captive = new Captive(row.getUUID("uuid"), row.getUUID("owner"), name,
                row.getString("type"), Math.clamp(row.getLong("ep"), 1, 1_000_000_000L),
                row.getBoolean("player"), origin, position);
        captive.nameJson = nameJson;
        if (row.contains("release", 10)) {
            captive.release = readAnchor(row.getCompound("release"));
            // A stored release into the prison dimension is dropped, which leaves the captive
            // held.
            if (captive.release != null && captive.release.dimension.equals(DIMENSION)) {
                captive.release = null;
            }
        }
        return captive;
    }

    static CompoundTag writeAnchor(Anchor a) {
        // The anchor shares one tag with its vector, adding dimension and yaw keys next to x, y
        // and z.
        var row = writeVector(a.position);
        row.putString("dimension", a.dimension.location().toString());
        row.putFloat("yaw", a.yaw);
        return row;
    }

    static Anchor readAnchor(CompoundTag tag) {
        var id = ResourceLocation.tryParse(tag.getString("dimension"));
        var position = readVector(tag);
        float yaw = tag.getFloat("yaw");
        return id == null || position == null || !Float.isFinite(yaw) ? null
                : new Anchor(ResourceKey.create(Registries.DIMENSION, id), position, yaw);
    }

    static CompoundTag writeVector(Vec3 v) {
        var tag = new CompoundTag();
        tag.putDouble("x", v.x); tag.putDouble("y", v.y); tag.putDouble("z", v.z);
        return tag;
    }

    static Vec3 readVector(CompoundTag tag) {
        for (String key : new String[]{"x", "y", "z"}) {
            // TAG_ANY_NUMERIC accepts any numeric tag type, so coordinates stored as other number
            // types still read.
            if (!tag.contains(key, Tag.TAG_ANY_NUMERIC)) return null;
        }
        var v = new Vec3(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"));
        return finite(v) ? v : null;
    }

    private static boolean finite(Vec3 v) {
        // Rejects NaN and infinities, horizontal values of 2.999998E7 or more in magnitude, and
        // heights of 20,000,000 or more in magnitude.
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z)
                && Math.abs(v.x) < 2.999998E7 && Math.abs(v.z) < 2.999998E7
                && Math.abs(v.y) < 20_000_000D;
    }
}
