package dev.arcana.magic.arts.bulwark;

import dev.arcana.magic.arts.ArtsProxies;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.shield.ShieldIndex;
import dev.arcana.util.Guard;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.MinecartTNT;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The protection dome's wall. Everything about it is derived from the Bulwark registry: the server index is rebuilt
 * from the standing domes, and each player is told which walls stand in their dimension and whether they may pass.
 */
@EventBusSubscriber(modid = "arcana")
public final class BulwarkWall {
    private BulwarkWall() {}

    /** Walls speak the barrier's key shape, with cores in a reserved x range. */
    static final int KEY_X = 31_000_000;
    /**
     * Cap on walls per packet: tell sends at most this many and the decoder rejects a larger
     * count, so both sides must use the same value.
     */
    static final int MAX = 256;

    /** Owner placeholder for the barriers rebuilt on the client from a packet. */
    private static final UUID NOBODY = new UUID(0, 0);

    /**
     * Last core index handed out; the first key after start or server stop uses x = KEY_X + 1.
     */
    private static int serial;

    /** What each player was last told the wall is, so a packet is only sent when it changes. Cleared on logout and on
     * server stop. */
    private static final Map<UUID, Walls> told = new HashMap<>();

    /** A fresh core per dome, cycling through a million values in the reserved range. */
    static long key() {
        // Wraps after 999,999, so a dome standing through a million newer casts would share its
        // core with a fresh one.
        serial = (serial + 1) % 1_000_000;
        return BlockPos.asLong(KEY_X + serial, 0, 0);
    }

    /**
     * True only for x in [31,000,000, 32,000,000); the packet decoder relies on this to reject
     * foreign keys.
     */
    static boolean isKey(long key) {
        int x = BlockPos.getX(key);
        return x >= KEY_X && x < KEY_X + 1_000_000;
    }

    public static boolean isBarrier(ShieldIndex.Barrier b) {
        return isKey(b.core());
    }

    /**
     * The dome's owner and their allies are friendly, looked up live from the party service.
     */
    public static boolean friendly(MinecraftServer server, ShieldIndex.Barrier b, @Nullable UUID actor) {
        // With no one to attribute, nothing counts as friendly, so ownerless TNT and projectiles
        // are kept out.
        if (actor == null) return false;
        var dome = Bulwark.byKey(b.core());
        if (dome == null) return true; // not our registry's wall — not for us to protect from
        return actor.equals(dome.owner) || PartyService.areAllied(server, dome.owner, actor);
    }

    /**
     * Spectators, items and experience orbs pass. TNT and projectiles pass only when their owner is friendly; living
     * things pass unless they are an enemy of the dome's caster.
     */
    public static boolean mayEnter(MinecraftServer server, ShieldIndex.Barrier b, Entity e) {
        if (e instanceof Player player && player.isSpectator()) return true;
        if (e instanceof ItemEntity || e instanceof ExperienceOrb) return true;
        if (e instanceof MinecartTNT) return false; // no owner to attribute to
        // Primed TNT is judged by its igniter, so TNT lit by an ally passes and TNT with no
        // igniter never does.
        if (e instanceof PrimedTnt tnt)
            return tnt.getOwner() != null && friendly(server, b, ProtectionShields.ownerOf(tnt.getOwner()));
        if (e instanceof Projectile shot) return friendly(server, b, ProtectionShields.ownerOf(shot));

        // The caster themselves, bosses and anything the caster does not count as an enemy pass.
        if (e instanceof LivingEntity living) {
            var dome = Bulwark.byKey(b.core());
            // An offline caster gives null, which lets every living thing through rather than
            // judging against an absent player.
            ServerPlayer caster = dome == null ? null : ArtsProxies.player(server, dome.owner);
            return caster == null || living == caster || ArtsTargets.boss(living) || !ArtsTargets.enemy(caster, living);
        }
        return true; // boats, minecarts and the like
    }

    /** Damage reaching the wall is charged to its dome. */
    public static void absorb(ServerLevel level, ShieldIndex.Barrier b, double amount, Vec3 toward) {
        var dome = Bulwark.byKey(b.core());
        // Zero or negative damage is ignored; without a hit point the charge is aimed at the dome
        // centre.
        if (dome != null && amount > 0) Bulwark.charge(dome, amount, toward == null ? dome.center : toward);
    }

    public static void touched(ServerLevel level, ShieldIndex.Barrier b, Vec3 toward, float strength) {
        var dome = Bulwark.byKey(b.core());
        // Without a point of contact the ripple starts at the top of the dome.
        if (dome != null) Bulwark.ripple(dome,
                toward == null ? dome.center.add(0, dome.radius, 0) : toward, strength * 12f, false);
    }

    /**
     * Rebuild the level's wall index from the domes standing in it and re-tell its players.
     */
    static void refresh(ServerLevel level) {
        // The index is replaced whole from the standing domes, so a fallen dome drops out on the
        // next refresh.
        var barriers = new ArrayList<ShieldIndex.Barrier>();
        for (var dome : Bulwark.standing(level)) barriers.add(dome.wall);
        ShieldIndex.bulwarkServer(level.dimension(), new ShieldIndex.Index(barriers));
        // Players in other dimensions keep their own list, since the walls sent are only those of
        // the player's level.
        for (var player : level.players()) tell(player); // this level's domes only — dimension change re-tells
    }

    /** Tell one player which walls stand in their dimension and whether they may pass each. */
    static void tell(ServerPlayer player) {
        var level = player.serverLevel();
        var walls = new ArrayList<Wall>();
        for (var dome : Bulwark.standing(level)) {
            // Domes past the 256th are left out of the packet but stay in the server index.
            if (walls.size() >= MAX) break;
            var b = dome.wall;
            // Passability is worked out per player, so two players can be told different things
            // about the same wall.
            walls.add(new Wall(b.core(), b.x(), b.y(), b.z(), b.radius(), mayEnter(level.getServer(), b, player)));
        }
        var now = new Walls(level.dimension().location(), walls);
        var before = told.get(player.getUUID());
        // Skips sending when nothing changed, and also when the player was never told and there is
        // nothing to show; the first non-empty list is always sent.
        if (now.equals(before) || before == null && walls.isEmpty()) return;
        told.put(player.getUUID(), now);
        PacketDistributor.sendToPlayer(player, now);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // About once a second, while any dome stands or anyone has been told of one.
        if (event.getServer().getTickCount() % 20 != 7 || told.isEmpty() && !Bulwark.anyStanding()) return;
        Guard.run("Bulwark (wall)", () -> {
            for (var player : event.getServer().getPlayerList().getPlayers()) tell(player);
        });
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) Guard.run("Bulwark (wall)", () -> tell(player));
    }

    @SubscribeEvent
    public static void travelled(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) Guard.run("Bulwark (wall)", () -> tell(player));
    }

    @SubscribeEvent
    public static void respawned(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) Guard.run("Bulwark (wall)", () -> tell(player));
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the stored list makes the next login treat the player as untold.
        told.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        told.clear();
        // Key numbering restarts for the next server in this process.
        serial = 0;
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The handler runs on the main thread through enqueueWork, because the client wall index
        // is replaced there.
        event.registrar("1").playToClient(Walls.TYPE, Walls.CODEC, (data, context) ->
                context.enqueueWork(() -> Guard.always("Bulwark (wall, client)", () -> {
                    var barriers = new ArrayList<ShieldIndex.Barrier>(data.walls().size());
                    for (var w : data.walls())
                        barriers.add(new ShieldIndex.Barrier(w.key(), NOBODY, w.x(), w.y(), w.z(), w.radius(), w.pass()));
                    ShieldIndex.bulwarkClient(ResourceKey.create(Registries.DIMENSION, data.dimension()),
                            new ShieldIndex.Index(barriers));
                })));
    }

    public record Wall(long key, double x, double y, double z, double radius, boolean pass) {}

    /**
     * A whole-dimension replacement of the client's wall list.
     */
    public record Walls(ResourceLocation dimension, List<Wall> walls) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Walls> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("arcana", "bulwark_walls"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Walls> CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.writeResourceLocation(value.dimension);
                    buf.writeVarInt(value.walls.size());
                    for (var w : value.walls) {
                        buf.writeLong(w.key);
                        buf.writeDouble(w.x); buf.writeDouble(w.y); buf.writeDouble(w.z);
                        buf.writeDouble(w.radius); buf.writeBoolean(w.pass);
                    }
                },
                buf -> {
                    var dimension = buf.readResourceLocation();
                    int count = buf.readVarInt();
                    // Refuses a negative count or one above MAX before allocating, so a bad count
                    // cannot size the list.
                    if (count < 0 || count > MAX) throw new DecoderException("Too many Bulwark walls");
                    var walls = new ArrayList<Wall>(count);
                    for (int i = 0; i < count; i++) {
                        long key = buf.readLong();
                        double x = buf.readDouble(), y = buf.readDouble(), z = buf.readDouble(), r = buf.readDouble();
                        boolean pass = buf.readBoolean();
                        // Reject keys outside the wall range and non-finite or out-of-range geometry.
                        if (!isKey(key) || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                                || !(r > 0) || !(r <= 64.0))
                            throw new DecoderException("Invalid Bulwark wall");
                        walls.add(new Wall(key, x, y, z, r, pass));
                    }
                    return new Walls(dimension, walls);
                });

        /**
         * Stored as an unmodifiable copy, so the equals check in tell compares against a snapshot
         * the sender cannot change.
         */
        public Walls { walls = List.copyOf(walls); }

        @Override
        public CustomPacketPayload.Type<Walls> type() {
            return TYPE;
        }
    }
}
