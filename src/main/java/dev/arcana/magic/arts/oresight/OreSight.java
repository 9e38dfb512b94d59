/*
 * Sends an ore-revealing pulse and, from tier 2, pulls the nearest found ores to the caster.
 * release scans a sphere around the caster's eye for ores whose kind is in the caster's chosen
 * list. It then sends a Sweep, the Found batches and an End, all tagged with one serial, and
 * records a summary in LAST. call breaks the chosen ores at once and queues their drops as a
 * Delivery. tick hands those drops over once their arrival time passes. request and menu read and
 * change the chosen kinds through OreKinds and send the menu rows back.
 */
package dev.arcana.magic.arts.oresight;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.beginner.OrePing;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Ore Sight (112): a pulse from the caster that reveals, through stone, the ore kinds the caster has
 * chosen in the lens menu. The server scans, then sends the sweep summary, the ore batches and the
 * end. From tier 2 the nearest revealed ores are also called out of the rock to the caster.
 */
@EventBusSubscriber(modid = "arcana")
public final class OreSight {
    public static final String SPELL = "arcana:ore_sight";
    public static final int STYLE = 112;
    static final String FEATURE = "Ore Sight";

    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0.0, OreSight::release);

    /** Pulse speed, blocks per tick. */
    static final float SPEED = 1.5F;
    /** Most ores one sweep reveals. */
    static final int MOST = 16_384;
    /** How far from the caster a called ore may lie. */
    static final double CALL_REACH = 16.0;

    /**
     * Shared by all players and bumped once per cast; the packets of one sweep carry the same
     * value so the client can match them.
     */
    private static int serial;
    /** The last sweep of each player, for the debug readout. */
    private static final Map<UUID, Map<String, Object>> LAST = new HashMap<>();
    /** Called ores in flight: their drops reach the caster when the flight ends. */
    private static final List<Delivery> DELIVERIES = new ArrayList<>();

    /**
     * Drops owed to a player, and the game time at which they are handed over.
     */
    private record Delivery(UUID player, List<ItemStack> drops, long arrives) {
    }

    private OreSight() {
    }

    /** Reach of the pulse: 24 blocks, 1.6 more per mastery level, and half again per tier. */
    static float radius(int mastery, int tier) {
        // Mastery 10 at tier 2 gives (24 + 16) * 2 = 80 blocks; mastery 0 at tier 0 gives 24.
        return (float) ((24.0 + 1.6 * Math.clamp(mastery, 0, 10)) * (1.0 + 0.5 * Math.clamp(tier, 0, 2)));
    }

    /** Ticks the revealed ores stay shown. */
    static float keep(int mastery) {
        // From 200 ticks at mastery 0 up to 400 at mastery 10.
        return 200.0F + 20.0F * Math.clamp(mastery, 0, 10);
    }

    /** How many ores a tier 2 cast calls out. */
    static int calls(int mastery) {
        // Integer division, so mastery 5 gives 6 and mastery 10 gives 9.
        return 4 + Math.clamp(mastery, 0, 10) / 2;
    }

    static void release(ServerPlayer p, ArtsCast cast) {
        ServerLevel level = p.serverLevel();
        // The position of a kind in this list is the byte index sent with each found ore.
        List<String> ids = OreKinds.chosen(p);
        float radius = radius(cast.mastery, cast.tier);
        Vec3 center = p.getEyePosition();
        BlockPos origin = BlockPos.containing(center);
        // The sphere test below uses this rounded-up r, so a radius of 25.6 scans to 26 blocks.
        int r = (int) Math.ceil(radius);
        ArrayList<Long> positions = new ArrayList<>();
        ArrayList<Byte> kinds = new ArrayList<>();
        // Per-kind tallies, indexed like ids.
        int[] counts = new int[ids.size()];
        // With no kinds chosen the scan is skipped, but the empty sweep and its end are still
        // sent.
        if (!ids.isEmpty()) {
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            // The label lets the MOST cap leave all three loops at once.
            scan:
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Whole columns outside the disc are dropped before their y loop runs.
                    if (dx * dx + dz * dz > r * r) continue;
                    for (int dy = -r; dy <= r; dy++) {
                        if (dx * dx + dy * dy + dz * dz > r * r) continue;
                        at.set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
                        // Unloaded chunks are skipped, never loaded for a sweep.
                        if (level.isOutsideBuildHeight(at) || !level.hasChunkAt(at)) continue;
                        BlockState state = level.getBlockState(at);
                        if (!OrePing.ore(state)) continue;
                        // An ore whose type is not among the chosen kinds gives -1 and is left
                        // out.
                        int kind = ids.indexOf(OrePing.type(state));
                        if (kind < 0) continue;
                        // Positions and kinds are parallel lists, so index i refers to the same
                        // ore in both.
                        positions.add(at.asLong());
                        kinds.add((byte) kind);
                        counts[kind]++;
                        // Results are in scan order (dx, then dz, then dy), not by distance, so a
                        // full cap cuts off the ores with the largest dx.
                        if (positions.size() >= MOST) break scan;
                    }
                }
            }
        }
        int id = ++serial;
        List<Component> labels = ids.stream().map(OreKinds::labelText).toList();
        List<Integer> colors = ids.stream().map(OreKinds::color).toList();
        float keep = keep(cast.mastery);
        // Only the caster's sweep carries the found count and the kind ids, labels and colours;
        // tier is sent clamped to 0..2.
        PacketDistributor.sendToPlayer(p, new OreSightPackets.Sweep(p.getId(), id, center, radius, SPEED, keep,
                Math.clamp(cast.tier, 0, 2), positions.size(), ids, labels, colors));
        // Others nearby see only the pulse, not what it found.
        for (ServerPlayer other : level.players()) {
            // Squared distances are compared, so this means within 96 blocks of the eye position.
            if (other != p && other.distanceToSqr(center) < 96.0 * 96.0) {
                PacketDistributor.sendToPlayer(other, new OreSightPackets.Sweep(p.getId(), id, center, radius, SPEED,
                        keep, Math.clamp(cast.tier, 0, 2), 0, List.of(), List.of(), List.of()));
                PacketDistributor.sendToPlayer(other, new OreSightPackets.End(id));
            }
        }
        // The found ores go out in ceil(found / MAX_BATCH) batches of at most MAX_BATCH each.
        for (int from = 0; from < positions.size(); from += OreSightPackets.MAX_BATCH) {
            int to = Math.min(positions.size(), from + OreSightPackets.MAX_BATCH);
            long[] batch = new long[to - from];
            byte[] kind = new byte[to - from];
            for (int i = from; i < to; i++) {
                batch[i - from] = positions.get(i);
                kind[i - from] = kinds.get(i);
            }
            PacketDistributor.sendToPlayer(p, new OreSightPackets.Found(id, batch, kind));
        }
        // End follows the last batch, closing the sweep Sweep, Found... End for the caster.
        PacketDistributor.sendToPlayer(p, new OreSightPackets.End(id));
        ArtsTargets.sound(level, center, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2f, 0.6f);

        // Calling runs after the sweep is sent, so called ores were already revealed before they
        // are taken.
        int called = cast.tier >= 2 ? call(p, level, center, positions, kinds, ids, calls(cast.mastery)) : 0;
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("serial", id);
        summary.put("radius", radius);
        summary.put("tier", cast.tier);
        summary.put("found", positions.size());
        Map<String, Integer> byKind = new LinkedHashMap<>();
        for (int i = 0; i < ids.size(); i++) byKind.put(ids.get(i), counts[i]);
        summary.put("kinds", byKind);
        summary.put("called", called);
        LAST.put(p.getUUID(), summary);
    }

    /**
     * Calls the nearest revealed ores within reach out of the rock: each one the caster may break
     * is taken, shown flying to the caster, and its drops follow when the flight ends.
     */
    private static int call(ServerPlayer p, ServerLevel level, Vec3 center, List<Long> positions, List<Byte> kinds,
            List<String> ids, int most) {
        // Indices of found ores whose block centre lies within CALL_REACH of the eye position.
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < positions.size(); i++) {
            if (Vec3.atCenterOf(BlockPos.of(positions.get(i))).distanceToSqr(center) <= CALL_REACH * CALL_REACH) order.add(i);
        }
        // Nearest first, so the cap below keeps the closest ores.
        order.sort((a, b) -> Double.compare(Vec3.atCenterOf(BlockPos.of(positions.get(a))).distanceToSqr(center),
                Vec3.atCenterOf(BlockPos.of(positions.get(b))).distanceToSqr(center)));
        ArrayList<Long> taken = new ArrayList<>();
        ArrayList<Integer> states = new ArrayList<>();
        ArrayList<ItemStack> drops = new ArrayList<>();
        int color = -1;
        double farthest = 0;
        for (int i : order) {
            // The cap is the smaller of most and 64.
            if (taken.size() >= Math.min(most, 64)) break;
            BlockPos pos = BlockPos.of(positions.get(i));
            // The state is read again and must still be ore before anything is taken.
            BlockState state = level.getBlockState(pos);
            if (!OrePing.ore(state) || !ArtsTargets.safeBlock(p, pos) || !level.mayInteract(p, pos)) continue;
            // Every block is authorised right before it is taken.
            if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, p)).isCanceled()) continue;
            // Drops are computed before the block is cleared, with its block entity and the
            // caster's main-hand item.
            drops.addAll(Block.getDrops(state, level, pos, level.getBlockEntity(pos), p, p.getMainHandItem()));
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            OrePing.discover(p, state);
            taken.add(pos.asLong());
            states.add(Block.getId(state));
            // The flight colour comes from the kind of the first ore taken.
            if (color < 0) color = OreKinds.color(ids.get(kinds.get(i)));
            farthest = Math.max(farthest, Vec3.atCenterOf(pos).distanceTo(center));
        }
        if (taken.isEmpty()) return 0;
        // Flight time grows with the farthest ore; at 12 blocks it is 10 + 18 = 28 ticks, and at
        // the 16-block reach 34, inside the 1..100 clamp.
        int flight = (int) Math.clamp(10 + farthest * 1.5, 1, 100);
        long[] at = taken.stream().mapToLong(Long::longValue).toArray();
        int[] blockIds = states.stream().mapToInt(Integer::intValue).toArray();
        OreSightPackets.Called packet = new OreSightPackets.Called(p.getId(), at, blockIds, flight, color);
        for (ServerPlayer other : level.players()) {
            // The packet goes to every player within 96 blocks, the caster included.
            if (other.distanceToSqr(center) < 96.0 * 96.0) PacketDistributor.sendToPlayer(other, packet);
        }
        // All drops of one call travel as a single delivery arriving flight ticks from now.
        DELIVERIES.add(new Delivery(p.getUUID(), List.copyOf(drops), level.getGameTime() + flight));
        return taken.size();
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Empty most ticks, so the Guard call is skipped.
        if (DELIVERIES.isEmpty()) return;
        Guard.run(FEATURE, () -> {
            // A copy is iterated because entries are removed inside the loop.
            for (Delivery d : List.copyOf(DELIVERIES)) {
                ServerPlayer p = event.getServer().getPlayerList().getPlayer(d.player);
                // A caster who left forfeits the flight.
                if (p == null) {
                    DELIVERIES.remove(d);
                    continue;
                }
                // Not yet arrived, so the delivery stays for a later tick.
                if (p.serverLevel().getGameTime() < d.arrives) continue;
                DELIVERIES.remove(d);
                for (ItemStack stack : d.drops) {
                    // Each stack is copied so the stored list is not changed; whatever add leaves
                    // in the copy is dropped at the player.
                    ItemStack copy = stack.copy();
                    if (!p.getInventory().add(copy)) p.drop(copy, false);
                }
                ArtsTargets.sound(p, p.position(), SoundEvents.ITEM_PICKUP, 0.8f, 0.9f);
            }
        });
    }

    /** A request from the lens menu: open it, or change which kinds are revealed. */
    static void request(ServerPlayer p, OreSightPackets.Request request) {
        // Only offered kinds can be toggled on; chosen is copied into an ordered set so it can be
        // edited.
        List<String> offered = OreKinds.offered(p);
        Set<String> chosen = new LinkedHashSet<>(OreKinds.chosen(p));
        switch (request.action()) {
            // Opening changes nothing and simply falls through to sending the menu.
            case "open" -> {
            }
            case "toggle" -> {
                // A key that is not offered is ignored and no menu is sent.
                if (!offered.contains(request.key())) return;
                // remove returns false when the key was absent, so the kind is added instead,
                // flipping its state.
                if (!chosen.remove(request.key())) chosen.add(request.key());
                OreKinds.choose(p, chosen);
            }
            case "rare" -> OreKinds.choose(p, OreKinds.DEFAULTS);
            case "all" -> OreKinds.choose(p, new LinkedHashSet<>(offered));
            case "none" -> OreKinds.choose(p, Set.of());
            // An unknown action is dropped without a menu reply.
            default -> {
                return;
            }
        }
        menu(p);
    }

    /** Sends the lens menu rows: every offered kind with its label, colour and whether it is revealed. */
    private static void menu(ServerPlayer p) {
        List<String> chosen = OreKinds.chosen(p);
        JsonArray rows = new JsonArray();
        for (String id : OreKinds.offered(p)) {
            JsonObject row = new JsonObject();
            row.addProperty("id", id);
            row.addProperty("label", OreKinds.label(id));
            row.addProperty("color", OreKinds.color(id));
            row.addProperty("selected", chosen.contains(id));
            rows.add(row);
        }
        JsonObject out = new JsonObject();
        out.add("rows", rows);
        // The rows travel as one JSON string.
        PacketDistributor.sendToPlayer(p, new OreSightPackets.Menu(out.toString()));
    }

    public static Map<String, Object> debug(ServerPlayer p) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("chosen", OreKinds.chosen(p));
        out.put("last", LAST.getOrDefault(p.getUUID(), Map.of()));
        // Counts this player's deliveries still waiting to arrive.
        out.put("flying", DELIVERIES.stream().filter(d -> d.player.equals(p.getUUID())).count());
        return out;
    }
}
