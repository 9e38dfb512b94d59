package dev.arcana.magic.pocket;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import dev.arcana.magic.combat.CombatTag;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.rifttravel.RiftGate;
import dev.arcana.magic.rifttravel.RiftGates;
import dev.arcana.magic.rifttravel.RiftTravel;
import dev.arcana.magic.rifttravel.RiftTravelBalance;
import dev.arcana.magic.server.MagicCommandTargets;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Magicule meter of pockets, and invading them.
 *
 * <p>The Magicule lives on {@link PocketRealms.Cell}; this is the mechanism
 * that fills and empties it, finds the pockets open enough to invade, and
 * carries the traveller in and out again. It is entirely server-side.
 *
 * <p><b>The reach is the amount by which the meter is over threshold plus the
 * base reach</b> ({@link #BASE_REACH}), capped at {@link #MAX_REACH}.
 * A pocket under {@link #THRESHOLD} is not reachable at all.
 *
 * <p><b>The meter fills only while someone other than an invader is in the
 * pocket</b>, and drains while nobody is.
 */
@EventBusSubscriber(modid = "arcana")
public final class PocketInvasion {

    /** The feature name the tick work is guarded under. */
    public static final String FEATURE = "Pocket invasion";

    /** Below this the pocket is sealed — neither sensed nor reachable. */
    public static final int THRESHOLD = 300;

    /** Magicule lost per second in which nobody mans the pocket. */
    public static final int DRAIN = 2;

    /** The cap on how far a pocket can build. */
    public static final int MAX_MAGICULE = 20000;

    /** What any open pocket reaches, before its own Magicule adds to it. */
    public static final int BASE_REACH = 16;

    /** The farthest anything is ever sensed. */
    public static final int MAX_REACH = 10000;

    /** How long, in ticks, a pocket stays contested after an invader was last in it. */
    public static final int GRACE = 200;

    /** How many pockets the sixth sense reports at once. */
    public static final int MAX_TARGETS = 8;

    /** The channel before a tear-out actually tears, in ticks. */
    public static final int LEAVE_TICKS = 16;

    /** The visit tag key marking the visitor as an invader. */
    static final String INVADER = "invader";

    /** A pending tear-out: when it tears, and the gate showing it. */
    private record Leaving(long at, RiftGate gate) {}

    /** One sensed pocket: its owner, their name, how far away, and its reach. */
    public record Target(UUID owner, Component nameText, int distance, int reach) {
        /** The owner's name as plain English text. */
        public String name() {
            return ArcanaText.english(nameText);
        }
    }

    /** Cell index → the game time an invader last stood in it. Empty ⇒ nothing is contested. */
    private static final Map<Integer, Long> CONTESTED = new HashMap<>();

    /** The cells manned by non-invaders at the last second. */
    private static final Set<Integer> OCCUPIED = new HashSet<>();

    /** The cells already reported as open — the "it can be torn open now" message is said once, at the crossing. */
    private static final Set<Integer> TOLD = new HashSet<>();

    /** Tear-outs channelling: player → the pending tear-out. */
    private static final Map<UUID, Leaving> LEAVING = new HashMap<>();

    /** Seconds counted so far, for the throttled meter message. */
    private static int seconds;

    private PocketInvasion() {}

    /** The one clock everything here runs on. */
    static long now(MinecraftServer server) {
        return server.overworld().getGameTime();
    }

    /**
     * How far a pocket at this much Magicule reaches, in blocks.
     *
     * <p>Below {@link #THRESHOLD}: 0 — reach isn't "a short distance", it's not
     * there.
     */
    public static int reach(int magicule) {
        if (magicule < THRESHOLD) {
            return 0;
        }
        // The long cast keeps the sum from overflowing before the cap is applied. For example,
        // 1,000 Magicule gives 16 + 1000 - 300 = 716 blocks, and 10,284 or more gives the 10,000
        // cap.
        return (int) Math.min(MAX_REACH, (long) BASE_REACH + magicule - THRESHOLD);
    }

    /** Is this player inside a pocket as an invader? */
    public static boolean invader(ServerPlayer player) {
        return PocketRifts.isInside(player) && player.getPersistentData()
                .getCompound("arcana_pocket_visit").getBoolean(INVADER);
    }

    /**
     * Was an invader in the pocket cell at this (pocket-frame) spot within the
     * last {@link #GRACE} ticks?
     *
     * <p>False outside the pocket dimension.
     */
    public static boolean contested(Level level, double x, double z) {
        if (!(level instanceof ServerLevel server) || !PocketRifts.isPocket(level)) return false;
        Long last = CONTESTED.get(PocketRealms.indexAt(x, z));
        // This reads the map directly, so it reports correctly between once-a-second sweeps, even
        // before a lapsed entry has been removed.
        return last != null && now(server.getServer()) - last <= GRACE;
    }

    /** {@link #contested} at the player's position. */
    public static boolean contested(ServerPlayer player) {
        return contested(player.level(), player.getX(), player.getZ());
    }

    /** Is hostility at this block refused because its pocket is contested? */
    public static boolean guards(Level level, BlockPos pos) {
        return contested(level, pos.getX() + 0.5, pos.getZ() + 0.5);
    }

    /**
     * May this actor touch the world at the pocket-frame block? Only the cell's
     * owner may, and only while the cell isn't contested.
     *
     * <p>{@code actor == null} means a false answer.
     */
    public static boolean permits(ServerLevel level, BlockPos pos, UUID actor) {
        if (actor == null) return false;
        PocketRealms.Cell cell = PocketRealms.get(level.getServer())
                .atIndex(PocketRealms.indexAt(pos.getX() + 0.5, pos.getZ() + 0.5));
        // An unowned cell, or no cell at all, refuses everyone. So does a contested cell, even for
        // its own owner.
        return cell != null && actor.equals(cell.owner) && !guards(level, pos);
    }

    /**
     * What this walker can tear in to — every manned pocket the sixth sense
     * reaches, nearest first, at most {@link #MAX_TARGETS}.
     *
     * <p>Empty inside a pocket or a prison.
     */
    public static List<Target> targets(ServerPlayer player) {
        ArrayList<Target> result = new ArrayList<>();
        if (PocketRifts.isInside(player) || PrisonRealms.isPrison(player.level())) return result;
        PocketRealms records = PocketRealms.get(player.server);
        for (int index : OCCUPIED) {
            PocketRealms.Cell cell = records.atIndex(index);
            Target target = sense(player, cell);
            if (target != null) result.add(target);
        }
        result.sort(Comparator.comparingInt(Target::distance));
        // The list is copied out because subList is only a view of the larger list.
        return result.size() > MAX_TARGETS ? new ArrayList<>(result.subList(0, MAX_TARGETS)) : result;
    }

    /**
     * The pocket {@code owner} names, if this walker can reach it at all.
     *
     * <p>Refuses, naming the reason, when it is the walker's own, the walker is
     * inside a pocket, the pocket isn't sensed, its entrance is in another
     * world, or it is out of reach.
     */
    public static Target target(ServerPlayer player, UUID owner) {
        if (owner.equals(player.getUUID())) {
            throw Refusal.of("arcana.pocket.invasion.refusal.own");
        }
        if (PocketRifts.isInside(player)) {
            throw Refusal.of("arcana.rift_travel.refusal.no_rifts_here");
        }
        PocketRealms.Cell cell = PocketRealms.get(player.server).find(owner);
        // This requires the pocket to be manned right now, judged by the last once-a-second count.
        // Being above the threshold alone is not enough.
        if (cell == null || !OCCUPIED.contains(cell.index) || cell.magicule < THRESHOLD) {
            throw Refusal.of("arcana.pocket.invasion.refusal.not_sensed");
        }
        // The pocket can only be opened from the dimension its entrance is in.
        if (cell.entranceAt == null || !player.level().dimension().location().toString()
                .equals(cell.entranceDimension)) {
            throw Refusal.of("arcana.pocket.invasion.refusal.other_world");
        }
        Target target = sense(player, cell);
        if (target == null) {
            throw Refusal.of("arcana.pocket.invasion.refusal.out_of_reach");
        }
        return target;
    }

    /** One pocket, as one walker senses it — or nothing, if it is theirs, sealed, elsewhere or out of reach. */
    private static Target sense(ServerPlayer player, PocketRealms.Cell cell) {
        // A cell with no owner, or one that belongs to the walker, is never a target.
        if (cell == null || cell.owner == null || cell.owner.equals(player.getUUID())) return null;
        if (cell.magicule < THRESHOLD) return null;
        if (cell.entranceAt == null) return null;
        if (!player.level().dimension().location().toString().equals(cell.entranceDimension)) {
            return null;
        }
        double dx = cell.entranceAt.x - player.getX();
        double dz = cell.entranceAt.z - player.getZ();
        // Distance is measured only in the horizontal plane; height is ignored. It is compared
        // unrounded against reach, and rounded only for display.
        double distance = Math.sqrt(dx * dx + dz * dz);
        int reach = reach(cell.magicule);
        if (distance > reach) return null;
        return new Target(cell.owner, nameText(player.server, cell.owner), (int) Math.round(distance), reach);
    }

    /** The name of this player as plain English text. */
    static String name(MinecraftServer server, UUID id) {
        return ArcanaText.english(nameText(server, id));
    }

    /** The display name: the online name, the cached profile name, or "someone". */
    static Component nameText(MinecraftServer server, UUID id) {
        ServerPlayer online = server.getPlayerList().getPlayer(id);
        if (online != null) return ArcanaText.user(online.getGameProfile().getName());
        GameProfileCache cache = server.getProfileCache();
        // The profile cache may be absent, which falls through to the "someone" text.
        Optional<GameProfile> profile = cache == null ? Optional.empty() : cache.get(id);
        return profile.map(found -> ArcanaText.user(found.getName()))
                .orElseGet(() -> ArcanaText.tr("arcana.pocket.invasion.someone"));
    }

    /**
     * Tear in to {@code owner}'s pocket from this gate, recording the visit so
     * the invader can be returned, and telling everyone concerned.
     *
     * @param gate    the gate standing at the caster's feet — recorded in the visit
     * @param gateYaw which way it faces
     * @return false if the caster couldn't be carried in
     */
    public static boolean enter(ServerPlayer player, UUID owner, Vec3 gate, float gateYaw,
                                int tier, int mastery, int color) {
        ServerLevel realm = player.server.getLevel(PocketRifts.DIMENSION);
        PocketRealms records = PocketRealms.get(player.server);
        PocketRealms.Cell cell = records.find(owner);
        // Returning false here happens before anything is recorded or changed.
        if (realm == null || cell == null) return false;

        // The cell must be prepared before a landing can be searched for inside it.
        PocketRifts.prepare(realm, records, owner, cell);
        Vec3 arrival = arrival(realm, player, cell);
        if (arrival == null) return false;

        CompoundTag visit = new CompoundTag();
        visit.putUUID("owner", owner);
        visit.putBoolean(INVADER, true);
        visit.putString("dimension", player.level().dimension().location().toString());
        visit.putDouble("x", player.getX());
        visit.putDouble("y", player.getY());
        visit.putDouble("z", player.getZ());
        visit.putDouble("gateX", gate.x);
        visit.putDouble("gateY", gate.y);
        visit.putDouble("gateZ", gate.z);
        visit.putFloat("gateYaw", gateYaw);
        visit.putFloat("yaw", player.getYRot());
        visit.putFloat("pitch", player.getXRot());
        // The visit is recorded before the teleport, so the invader carries it in. The failure
        // branch below has to undo it.
        player.getPersistentData().put("arcana_pocket_visit", visit);

        // Face the centre of the pocket. Yaw 0 is south (+Z).
        BlockPos center = cell.center();
        // Yaw 0 faces +Z and increases toward -X, which is why the x offset is negated. An arrival
        // 7 blocks due west of the centre gives atan2(-7, 0) = -90 degrees, facing east.
        float facing = (float) Math.toDegrees(Math.atan2(-(center.getX() + 0.5 - arrival.x),
                center.getZ() + 0.5 - arrival.z));
        if (!PocketRifts.transport(player, realm, arrival, facing, 0.0f)) {
            // The teleport was refused after the visit was recorded: undo the visit.
            if (PocketRifts.isInside(player)) PocketRifts.leave(player);
            else player.getPersistentData().remove("arcana_pocket_visit");
            return false;
        }
        long now = now(player.server);
        // Contesting starts at the moment of arrival, not at the next once-a-second scan, so
        // hostility is refused straight away.
        CONTESTED.put(cell.index, now);

        // The gate behind the arrival, 1.3 blocks back on the facing line.
        double yaw = Math.toRadians(facing);
        // This is the reverse of the facing direction, placing the gate 1.3 blocks behind the
        // arrival.
        Vec3 behind = arrival.add(Math.sin(yaw) * 1.3, 0.0, -Math.cos(yaw) * 1.3);
        RiftGates.show(realm, behind, player.getUUID(), true, facing, tier, mastery, color,
                RiftGate.State.OPEN, now, now, now + 20);
        RiftTravel.sound(realm, arrival.add(0, 1, 0), "rift_travel_emerge", 1.0f, 0.9f);

        Component who = ArcanaText.user(player.getGameProfile().getName());
        for (ServerPlayer other : realm.players()) {
            if (other != player && PocketRealms.indexAt(other.getX(), other.getZ()) == cell.index) {
                other.sendSystemMessage(ArcanaText.tr("arcana.pocket.invasion.tore_in_others", who)
                        .withStyle(ChatFormatting.RED));
            }
        }
        ServerPlayer ownerPlayer = player.server.getPlayerList().getPlayer(owner);
        // The owner hears about it separately only if they are not already standing in that cell.
        // If they are, the loop above has already told them.
        if (ownerPlayer != null && (!PocketRifts.isInside(ownerPlayer)
                || PocketRealms.indexAt(ownerPlayer.getX(), ownerPlayer.getZ()) != cell.index)) {
            ownerPlayer.sendSystemMessage(ArcanaText.tr("arcana.pocket.invasion.tore_in_owner", who)
                    .withStyle(ChatFormatting.RED));
        }
        player.sendSystemMessage(ArcanaText.tr("arcana.pocket.invasion.tore_in_self", nameText(player.server, owner))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /** A landing spot near the centre of the cell, or null if there is none. */
    private static Vec3 arrival(ServerLevel realm, ServerPlayer player, PocketRealms.Cell cell) {
        BlockPos center = cell.center();
        // A random starting angle spreads arrivals around each ring instead of always trying the
        // same spot first.
        double start = player.getRandom().nextDouble() * Math.PI * 2;
        // Rings of eight at 7, 5 and 3 blocks from the centre, then the centre itself.
        for (int radius : new int[]{7, 5, 3, 0}) {
            // Radius 0 is a single point, so the centre is tried only once.
            for (int i = 0; i < (radius == 0 ? 1 : 8); i++) {
                double angle = start + i * Math.PI / 4;
                Vec3 desired = new Vec3(center.getX() + 0.5 + Math.sin(angle) * radius,
                        center.getY() + 1, center.getZ() + 0.5 + Math.cos(angle) * radius);
                Vec3 at = PocketRifts.landing(realm, player, desired);
                // The landing must still lie within the cell's bounds.
                if (at != null && PocketRifts.insideBounds(cell, at)) return at;
            }
        }
        return null;
    }

    /**
     * Stop being a visitor. Channelled: a seam opens ahead of the player and
     * the tear-out happens {@link #LEAVE_TICKS} later.
     */
    public static void tearOut(ServerPlayer player) {
        if (!invader(player)) {
            throw Refusal.of("arcana.rift_travel.refusal.no_rifts_here");
        }
        if (!player.isAlive() || player.isSpectator()) {
            throw Refusal.of("arcana.pocket.invasion.refusal.not_now");
        }
        Component blocked = CombatTag.refusalText(player);
        if (blocked != null) throw Refusal.of(blocked);
        // Only one tear-out can be channelled at a time per player.
        if (LEAVING.containsKey(player.getUUID())) {
            throw Refusal.of("arcana.pocket.invasion.refusal.already_leaving");
        }
        if (player.isPassenger()) {
            throw Refusal.of("arcana.pocket.invasion.refusal.mounted");
        }

        long now = now(player.server);
        float yaw = player.getYRot();
        double r = Math.toRadians(yaw);
        // The seam opens 1.6 blocks ahead along the facing direction, which is the opposite of the
        // "behind" offset used elsewhere.
        Vec3 ahead = player.position().add(-Math.sin(r) * 1.6, 0, Math.cos(r) * 1.6);
        int tier = RiftTravelBalance.tier(SpellEvolution.tier(player, "arcana:rift_travel"));
        int mastery = SpellMastery.level(player, "arcana:rift_travel");
        RiftGate gate = RiftGates.show(player.serverLevel(), ahead, player.getUUID(), false, yaw,
                tier, mastery, MagicServer.INSTANCE.profile(player).soulColor,
                RiftGate.State.SEAM, now, now + LEAVE_TICKS, now + LEAVE_TICKS + 40);
        // The tear-out is due at now + LEAVE_TICKS. The gate itself lingers 40 ticks past that so
        // it can be released or torn.
        LEAVING.put(player.getUUID(), new Leaving(now + LEAVE_TICKS, gate));
        RiftTravel.sound(player.serverLevel(), player.position().add(0, 1, 0), "rift_travel_reach", 0.8f, 1.0f);
        player.displayClientMessage(ArcanaText.tr("arcana.pocket.invasion.tearing_out"), true);
    }

    /**
     * Finish a tear-out whose channel has run out. Cancelled if the player is
     * gone, dead, no longer an invader or held in combat.
     */
    private static void leaveNow(MinecraftServer server, UUID id, Leaving leaving, long now) {
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        // Every cancelled path still releases the gate, so no seam is left standing.
        if (player == null || !invader(player) || !player.isAlive()) {
            RiftGates.release(leaving.gate(), now);
            return;
        }
        Component blocked = CombatTag.refusalText(player);
        if (blocked != null) {
            // Held in combat: close the seam and tell the player why.
            RiftGates.release(leaving.gate(), now);
            player.displayClientMessage(blocked, true);
            return;
        }
        RiftGates.tear(leaving.gate(), now);
        RiftGates.keep(leaving.gate(), now + 10);
        RiftTravel.sound(player.serverLevel(), player.position().add(0, 1, 0), "rift_travel_tear", 1.0f, 1.0f);
        PocketRifts.leave(player);
        // If the player is still inside after leave, the exit gate and sound are skipped.
        if (PocketRifts.isInside(player)) return; // the leave was refused
        // A gate behind the player where they come out.
        double r = Math.toRadians(player.getYRot());
        // This is computed after the leave, so it uses the position and yaw where the player comes
        // out.
        Vec3 behind = player.position().add(Math.sin(r) * 1.3, 0, -Math.cos(r) * 1.3);
        int tier = RiftTravelBalance.tier(SpellEvolution.tier(player, "arcana:rift_travel"));
        int mastery = SpellMastery.level(player, "arcana:rift_travel");
        RiftGates.show(player.serverLevel(), behind, player.getUUID(), true, player.getYRot(), tier, mastery,
                MagicServer.INSTANCE.profile(player).soulColor, RiftGate.State.OPEN,
                now, now, now + 12);
        RiftTravel.sound(player.serverLevel(), player.position().add(0, 1, 0), "rift_travel_emerge", 0.9f, 1.0f);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long now = now(server);

        // Pending tear-outs are checked every tick; the rest runs once a second.
        if (!LEAVING.isEmpty()) {
            Guard.run(FEATURE, () -> leaveDue(server, now));
        }
        // This uses the server tick count for throttling, while the contest timers use overworld
        // game time.
        if (server.getTickCount() % 20 != 0) return;
        Guard.run(FEATURE, () -> second(server, now));
    }

    /** Finish every tear-out that is due. */
    static void leaveDue(MinecraftServer server, long now) {
        // This iterates over a copy because leaveNow can reach code that changes LEAVING. Each
        // entry is removed before it is finished, so a tear-out that throws is never retried on
        // the next tick.
        for (Map.Entry<UUID, Leaving> entry : List.copyOf(LEAVING.entrySet())) {
            if (entry.getValue().at() > now) continue;
            LEAVING.remove(entry.getKey());
            leaveNow(server, entry.getKey(), entry.getValue(), now);
        }
    }

    /** The once-a-second work: fill and drain the meters, and settle cells no longer contested. */
    static void second(MinecraftServer server, long now) {
        ++seconds;

        PocketRealms records = PocketRealms.get(server);
        ServerLevel realm = server.getLevel(PocketRifts.DIMENSION);

        // Count the visitors standing in the cell they are visiting. Invaders
        // don't count; they only mark the cell contested.
        Map<Integer, Integer> staying = new HashMap<>();
        Map<Integer, List<ServerPlayer>> present = new HashMap<>();
        if (realm != null) {
            for (ServerPlayer player : realm.players()) {
                if (!player.isAlive() || player.isSpectator()) continue;
                CompoundTag visit = player.getPersistentData().getCompound("arcana_pocket_visit");
                // Players with no recorded owner, and those already on their way back, are skipped
                // entirely.
                if (!visit.hasUUID("owner") || visit.getBoolean("returning")) continue;
                PocketRealms.Cell cell = records.find(visit.getUUID("owner"));
                // Only a visitor standing inside the very cell they are visiting counts. A visitor
                // who has wandered into a neighbouring cell neither fills that cell's meter nor
                // contests it.
                if (cell == null || PocketRealms.indexAt(player.getX(), player.getZ()) != cell.index) continue;
                if (visit.getBoolean(INVADER)) {
                    CONTESTED.put(cell.index, now);
                } else {
                    staying.merge(cell.index, 1, Integer::sum);
                    present.computeIfAbsent(cell.index, k -> new ArrayList<>()).add(player);
                }
            }
        }
        // OCCUPIED is rebuilt from scratch each second, so a cell drops out of targets as soon as
        // nobody but invaders is standing in it.
        OCCUPIED.clear();
        OCCUPIED.addAll(staying.keySet());

        // The meter itself: one per person present each second, or DRAIN
        // lost while nobody is there.
        boolean dirty = false;
        for (PocketRealms.Cell cell : records.all()) {
            int people = staying.getOrDefault(cell.index, 0);
            int before = cell.magicule;
            if (people > 0) {
                // The meter fills by one per person present, so three people add 3 per second. It
                // is capped at MAX_MAGICULE.
                cell.magicule = Math.min(MAX_MAGICULE, cell.magicule + people);
            } else if (cell.magicule > 0) {
                // The meter drains by DRAIN per second but never goes below zero. A cell already
                // at 0 is left alone, so it doesn't mark the records dirty.
                cell.magicule = Math.max(0, cell.magicule - DRAIN);
            }
            if (cell.magicule != before) dirty = true;
            // Dropping back under the threshold re-arms the one-time "built up" message for the
            // next crossing.
            if (cell.magicule < THRESHOLD) TOLD.remove(cell.index);
            if (people > 0) tell(present.get(cell.index), cell);
        }
        if (dirty) records.setDirty();

        // Cells with no invader for GRACE ticks are settled.
        Iterator<Map.Entry<Integer, Long>> it = CONTESTED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Long> entry = it.next();
            // A cell stays contested while no more than GRACE ticks have passed since its last
            // invader. It is settled on the first once-a-second pass after that window, so up to
            // about 20 more ticks can go by.
            if (now - entry.getValue() <= GRACE) continue;
            // The entry is removed through the iterator before settle runs. The map is never
            // changed mid-loop any other way.
            it.remove();
            if (realm != null) settle(realm, entry.getKey());
        }
    }

    /** Report the meter to whoever is manning the pocket — the threshold message, and a quiet level meter after it. */
    private static void tell(List<ServerPlayer> present, PocketRealms.Cell cell) {
        if (present == null || present.isEmpty()) return;
        boolean open = cell.magicule >= THRESHOLD;
        int reach = reach(cell.magicule);
        // TOLD.add returns false when the cell is already recorded, so the message goes out only
        // on the second the cell first becomes open.
        if (open && TOLD.add(cell.index)) {
            for (ServerPlayer player : present) {
                player.sendSystemMessage(ArcanaText.tr("arcana.pocket.invasion.built_up",
                        ArcanaText.num(reach)).withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
        // Every ten seconds, once the meter is at least half way to the threshold.
        if (seconds % 10 != 0 || cell.magicule < THRESHOLD / 2) return;
        MutableComponent line = open
                ? ArcanaText.tr("arcana.pocket.invasion.meter_open", ArcanaText.num(cell.magicule), ArcanaText.num(reach))
                : ArcanaText.tr("arcana.pocket.invasion.meter", ArcanaText.num(cell.magicule), ArcanaText.num(THRESHOLD));
        for (ServerPlayer player : present) {
            // Each player gets a copy because withStyle changes the component in place.
            player.displayClientMessage(line.copy().withStyle(open ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GRAY), true);
        }
    }

    /**
     * Settle a cell whose contest has lapsed: discard its mobs and projectiles,
     * and tell the players in it.
     *
     * <p>Players are never removed.
     */
    private static void settle(ServerLevel realm, int index) {
        ArrayList<Entity> stray = new ArrayList<>();
        for (Entity entity : realm.getAllEntities()) {
            // Only mobs and projectiles are discarded, so items and other entities remain.
            if (!(entity instanceof Mob) && !(entity instanceof Projectile)) continue;
            if (PocketRealms.indexAt(entity.getX(), entity.getZ()) != index) continue;
            stray.add(entity);
        }
        // Entities are collected first and discarded afterward, so nothing is removed while the
        // entity list is being walked.
        stray.forEach(Entity::discard);
        for (ServerPlayer player : realm.players()) {
            if (PocketRealms.indexAt(player.getX(), player.getZ()) == index) {
                player.displayClientMessage(
                        ArcanaText.tr("arcana.pocket.invasion.settled")
                                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
            }
        }
    }

    /** A pending tear-out is dropped, and its gate released, when its player logs out. */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        Leaving leaving = LEAVING.remove(event.getEntity().getUUID());
        // The gate is released on the level's own game time. Elsewhere the overworld clock is
        // used.
        if (leaving != null && event.getEntity().level() instanceof ServerLevel level) {
            RiftGates.release(leaving.gate(), level.getGameTime());
        }
    }

    /** Server stop: forget all state. */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        CONTESTED.clear();
        OCCUPIED.clear();
        TOLD.clear();
        LEAVING.clear();
        seconds = 0;
    }

    /** The snapshot the show command prints: what every number here is for this player. */
    public static Map<String, Object> debug(ServerPlayer player) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        PocketRealms.Cell cell = PocketRealms.get(player.server).find(player.getUUID());
        result.put("magicule", cell == null ? 0 : cell.magicule);
        result.put("reach", cell == null ? 0 : reach(cell.magicule));
        result.put("occupied", cell != null && OCCUPIED.contains(cell.index));
        // This shows whether the cell has an entry in the map, not whether it is still within
        // GRACE. An entry can outlive its window by up to a second.
        result.put("contested", cell != null && CONTESTED.containsKey(cell.index));
        result.put("invader", invader(player));
        result.put("here", contested(player));
        result.put("leaving", LEAVING.containsKey(player.getUUID()));
        ArrayList<Map<String, Object>> targets = new ArrayList<>();
        for (Target target : targets(player)) {
            targets.add(Map.of("owner", target.name(),
                    "distance", target.distance(), "reach", target.reach()));
        }
        result.put("targets", targets);
        return result;
    }

    /**
     * Set {@code owner}'s meter, clamped to 0..{@link #MAX_MAGICULE}.
     *
     * <p>Refuses when {@code owner} has no pocket.
     */
    public static int magicule(ServerPlayer owner, int value) {
        PocketRealms records = PocketRealms.get(owner.server);
        PocketRealms.Cell cell = records.find(owner.getUUID());
        if (cell == null) {
            throw Refusal.of("arcana.pocket.invasion.refusal.no_pocket",
                    ArcanaText.user(owner.getGameProfile().getName()));
        }
        // The clamp covers callers other than the command, whose argument is already limited to
        // 0..MAX_MAGICULE.
        cell.magicule = Math.clamp(value, 0, MAX_MAGICULE);
        // Lowering the meter below the threshold re-arms the "built up" message, just as the drain
        // does.
        if (cell.magicule < THRESHOLD) TOLD.remove(cell.index);
        records.setDirty();
        return cell.magicule;
    }

    /** The {@code pocketinvasion show} and {@code pocketinvasion magicule} commands. */
    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        MagicCommandTargets.registerBuild(event, Commands.literal("pocketinvasion")
                .then(Commands.literal("show").executes(c -> {
                    ServerPlayer player = MagicCommandTargets.player(c);
                    String text = debug(player).toString();
                    ((CommandSourceStack) c.getSource()).sendSuccess(
                            () -> Component.literal(MagicCommandTargets.feedback(c, text)), false);
                    return 1;
                }))
                .then(Commands.literal("magicule").then(Commands.argument("amount",
                        IntegerArgumentType.integer(0, MAX_MAGICULE)).executes(c -> {
                    ServerPlayer player = MagicCommandTargets.player(c);
                    try {
                        int set = magicule(player, IntegerArgumentType.getInteger(c, "amount"));
                        ((CommandSourceStack) c.getSource()).sendSuccess(
                                () -> ArcanaText.tr(
                                        "arcana.command.feedback.player", player.getName(),
                                        ArcanaText.tr("arcana.command.pocketinvasion.magicule",
                                                ArcanaText.num(set), ArcanaText.num(reach(set)))),
                                false);
                        return 1;
                    } catch (IllegalStateException refused) {
                        ((CommandSourceStack) c.getSource()).sendFailure(
                                ArcanaText.tr("arcana.command.feedback.player", player.getName(),
                                        ArcanaText.of(refused)));
                        return 0;
                    }
                }))));
    }
}
