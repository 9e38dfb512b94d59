/*
 * Gives the geometry of the overworld sky castle for three layout versions and writes its blocks
 * into a world one chunk at a time. Version 1 comes from a gzipped JSON block grid, read lazily
 * through Holder. Versions 2 and 3 hand bounds, rooms and anchors to OverworldSkyCastleModules and
 * OverworldSkyCastleV3. Stored positions are offsets that are added to the origin each caller
 * passes. Both place methods write only inside the given chunk box, so building a whole castle
 * takes one call per overlapping chunk with the same origin, seed and mask or plan.
 */
package dev.arcana.magic.skycastle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.arcana.magic.server.MagicContent;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.loot.LootTable;

public final class OverworldSkyCastleLayout {
    public static final int VERSION = 3;
    public static final int MODULAR_VERSION = 2;
    public static final int LEGACY_VERSION = 1;
    /**
     * These are bit flags for the legacy place() mask. For example, mask 5 keeps the scribes' bay
     * and swaps the bridge walls, and still places the forge cover.
     */
    public static final int SCRIBES_BAY = 1;
    public static final int OPEN_FORGE_COVER = 2;
    public static final int WEST_BRIDGE_COVER = 4;

    /**
     * group names a set of blocks that a mask bit can drop together.
     */
    public record Cell(BlockPos pos, BlockState state, String group) {}
    /**
     * bounds holds six offsets, min x, y, z and then max x, y, z, in the order box() reads them.
     */
    public record Room(String id, String role, int[] bounds) {}
    public record LootAnchor(String ticket, BlockPos pos, ResourceKey<LootTable> table) {}
    private record Data(List<Cell> blocks, Map<String, Room> rooms, int[] bounds, List<BlockPos> engineAnchors) {}

    /**
     * The JSON is read on the first use of legacy data, not when this class loads, so callers that
     * use only versions 2 and 3 never open the resource. If read() throws, Holder fails to
     * initialize and every later access fails as well.
     */
    private static final class Holder { static final Data DATA = read(); }

    /**
     * Offsets from the origin. "sentinel", "disable_core" and "scribe" match the sentinel block,
     * the amethyst block and the study chest written by the legacy place().
     */
    private static final Map<String, BlockPos> ANCHORS = Map.of(
        "arrival", new BlockPos(0,-5, 24), "keep", new BlockPos(0,1,0),
        "scribe", new BlockPos(13,1,16), "corridor", new BlockPos(21,1,-1),
        "forge", new BlockPos(38,1,0), "engine", new BlockPos(0,-10,0),
        "sentinel", new BlockPos(0,-1,0), "disable_core", new BlockPos(23,2,-4));
    private static final List<LootAnchor> LOOT = List.of(
        new LootAnchor("study", new BlockPos(13,1,16), ResourceKey.create(Registries.LOOT_TABLE, MagicContent.id("chests/sky_castle_study"))),
        new LootAnchor("final", new BlockPos(42,1,5), ResourceKey.create(Registries.LOOT_TABLE, MagicContent.id("chests/sky_castle_final"))));

    private OverworldSkyCastleLayout() {}

    /**
     * Expects layout_version 1, "blocks" rows of [x, y, z, state, group], "rooms" objects with id,
     * role and bounds, a six-int "bounds" array, and "engine.anchors" position rows. Any error,
     * including a missing field, is rethrown as IllegalStateException.
     */
    private static Data read() {
        try (InputStream raw = OverworldSkyCastleLayout.class.getResourceAsStream(
            "/data/arcana/arcana_layouts/overworld_sky_castle_v1.json.gz")) {
            if (raw == null) throw new IllegalStateException("Missing Overworld Sky Castle block grid");
            JsonObject root = JsonParser.parseReader(new InputStreamReader(new GZIPInputStream(raw), StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.get("layout_version").getAsInt() != LEGACY_VERSION)
                throw new IllegalStateException("Unsupported legacy Overworld Sky Castle layout");
            Map<String, BlockState> states = new HashMap<>();
            List<Cell> blocks = new ArrayList<>();
            Set<BlockPos> unique = new HashSet<>();
            for (JsonElement element : root.getAsJsonArray("blocks")) {
                JsonArray row = element.getAsJsonArray();
                BlockPos pos = position(row);
                // If a position appeared twice, the later row would overwrite the earlier one
                // during placement, so loading fails instead.
                if (!unique.add(pos)) throw new IllegalStateException("Duplicate Sky Castle block " + pos);
                String value = row.get(3).getAsString();
                // Each distinct state string is parsed once and then cached. It is parsed under
                // the minecraft namespace, so "stone_bricks" becomes minecraft:stone_bricks.
                BlockState state = states.computeIfAbsent(value, id -> {
                    try {
                        return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(), "minecraft:" + id, false).blockState();
                    } catch (CommandSyntaxException exception) {
                        throw new IllegalStateException("Invalid Sky Castle blockstate " + id, exception);
                    }
                });
                blocks.add(new Cell(pos, state, row.get(4).getAsString()));
            }
            Map<String, Room> rooms = new LinkedHashMap<>();
            for (JsonElement element : root.getAsJsonArray("rooms")) {
                JsonObject room = element.getAsJsonObject();
                String id = room.get("id").getAsString();
                rooms.put(id, new Room(id, room.get("role").getAsString(), ints(room.getAsJsonArray("bounds"))));
            }
            List<BlockPos> engine = new ArrayList<>();
            for (JsonElement anchor : root.getAsJsonObject("engine").getAsJsonArray("anchors"))
                engine.add(position(anchor.getAsJsonArray()));
            return new Data(List.copyOf(blocks), Map.copyOf(rooms), ints(root.getAsJsonArray("bounds")), List.copyOf(engine));
        } catch (Exception exception) {
            throw new IllegalStateException("Could not load Overworld Sky Castle layout", exception);
        }
    }

    private static BlockPos position(JsonArray row) {
        return new BlockPos(row.get(0).getAsInt(), row.get(1).getAsInt(), row.get(2).getAsInt());
    }

    private static int[] ints(JsonArray row) {
        int[] result = new int[row.size()];
        for (int i = 0; i < result.length; i++) result[i] = row.get(i).getAsInt();
        return result;
    }

    /**
     * For example, offsets [-5, 0, -3, 5, 10, 3] at origin (100, 64, 200) give a box from (95, 64,
     * 197) to (105, 74, 203).
     */
    private static BoundingBox box(int[] b, BlockPos at) {
        return new BoundingBox(at.getX()+b[0], at.getY()+b[1], at.getZ()+b[2],
            at.getX()+b[3], at.getY()+b[4], at.getZ()+b[5]);
    }

    public static BoundingBox bounds(BlockPos at) { return bounds(at, VERSION); }
    public static BoundingBox bounds(BlockPos at, int version) {
        if (version == LEGACY_VERSION) return box(Holder.DATA.bounds, at);
        if (version == MODULAR_VERSION) return OverworldSkyCastleModules.bounds(at);
        if (version == VERSION) return OverworldSkyCastleV3.bounds(at);
        throw new IllegalArgumentException("Unsupported Sky Castle layout version " + version);
    }
    /**
     * Looks up rooms only from the legacy JSON, and an unknown id throws NullPointerException
     * naming it. The overload that takes a seed uses the modular layout instead.
     */
    public static BoundingBox roomBounds(BlockPos at, String id) {
        return box(Objects.requireNonNull(Holder.DATA.rooms.get(id), "Unknown Sky Castle room: " + id).bounds, at);
    }
    public static BoundingBox roomBounds(BlockPos at, long seed, String id) {
        return OverworldSkyCastleModules.roomBounds(at, seed, id);
    }
    public static BlockPos roomCenter(BlockPos at, long seed, String id) {
        return OverworldSkyCastleModules.roomCenter(at, seed, id);
    }
    public static Map<String, Room> rooms() { return Holder.DATA.rooms; }
    public static BlockPos anchor(BlockPos at, String id) {
        return at.offset(Objects.requireNonNull(ANCHORS.get(id), "Unknown Sky Castle anchor: " + id));
    }

    public static List<BlockPos> engineAnchors(BlockPos at) { return engineAnchors(at, VERSION); }
    public static List<BlockPos> engineAnchors(BlockPos at, int version) {
        if (version == LEGACY_VERSION)
            return Holder.DATA.engineAnchors.stream().map(at::offset).toList();
        if (version == MODULAR_VERSION) return OverworldSkyCastleModules.engineAnchors(at);
        // Version 3 has no engine anchors, so callers get an empty list.
        if (version == VERSION) return List.of();
        throw new IllegalArgumentException("Unsupported Sky Castle layout version " + version);
    }
    public static List<LootAnchor> lootAnchors() { return LOOT; }
    public static boolean hasScribesBay(int mask) { return (mask & SCRIBES_BAY) != 0; }

    /** Plans the modular (version 2) castle for the given origin and seed. */
    static OverworldSkyCastleModules.Plan assemble(BlockPos at, long seed) {
        return OverworldSkyCastleModules.assemble(at, seed);
    }

    public static void place(WorldGenLevel level, BlockPos at, long seed,
                             BoundingBox chunk, OverworldSkyCastleModules.Plan plan) {
        // plan.cells receives the chunk box, but each position is tested again, so nothing outside
        // the chunk gets written.
        for (OverworldSkyCastleModules.Cell cell : plan.cells(chunk))
            if (chunk.isInside(cell.pos())) level.setBlock(cell.pos(), cell.state(), Block.UPDATE_CLIENTS);
        BlockPos sentinel = OverworldSkyCastleModules.sentinel(at);
        if (chunk.isInside(sentinel)) {
            level.setBlock(sentinel, SkyCastleSentinel.BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
            // The block entity is looked up after the block is placed. It is configured with
            // MODULAR_VERSION and the seed only if it has the expected type.
            if (level.getBlockEntity(sentinel) instanceof SkyCastleSentinel entity)
                entity.configure(MODULAR_VERSION, seed);
        }
        for (OverworldSkyCastleModules.Reward reward : plan.rewards()) {
            BlockPos pos = reward.pos();
            if (!chunk.isInside(pos)) continue;
            level.setBlock(pos, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.WEST), Block.UPDATE_CLIENTS);
            if (level.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity chest) {
                chest.setLootTable(reward.table());
                // XOR with the packed position gives each chest its own loot seed. Two chests in
                // one castle roll differently, and regenerating with the same seed rolls the same
                // contents.
                chest.setLootTableSeed(seed ^ pos.asLong());
                chest.setChanged();
            }
        }
    }

    public static void place(WorldGenLevel level, BlockPos at, int mask, long seed, BoundingBox chunk) {
        for (Cell cell : Holder.DATA.blocks) {
            // Groups whose name starts with "ScribesBay" are dropped when the bay bit is missing.
            // OPEN_FORGE_COVER drops only the group named exactly "ForgeCover".
            if (!hasScribesBay(mask) && cell.group.startsWith("ScribesBay")) continue;
            if ((mask & OPEN_FORGE_COVER) != 0 && cell.group.equals("ForgeCover")) continue;
            BlockPos pos = at.offset(cell.pos);
            if (chunk.isInside(pos)) level.setBlock(pos, cell.state, Block.UPDATE_CLIENTS);
        }
        // Without the bay, deepslate bricks fill x 11 to 13 and y 1 to 4 at z 11.
        if (!hasScribesBay(mask)) for (int x=11; x<=13; x++) for (int y=1; y<=4; y++) set(level, at, chunk, x, y, 11, Blocks.DEEPSLATE_BRICKS.defaultBlockState());
        // The bit decides which of two walls, each two blocks high, sits at z -2. When it is
        // unset, the x 21 wall is at z 0 and the x 24 wall at z -2. When it is set, the two are
        // swapped.
        boolean westBridge = (mask & WEST_BRIDGE_COVER) != 0;
        for (int y=1; y<=2; y++) {
            set(level, at, chunk, 21, y, westBridge ? -2 : 0, Blocks.POLISHED_DEEPSLATE_WALL.defaultBlockState());
            set(level, at, chunk, 24, y, westBridge ? 0 : -2, Blocks.POLISHED_DEEPSLATE_WALL.defaultBlockState());
        }
        set(level, at, chunk, 0,-1,0, SkyCastleSentinel.BLOCK.defaultBlockState());
        set(level, at, chunk, 23,2,-4, Blocks.AMETHYST_BLOCK.defaultBlockState());
        for (LootAnchor loot : LOOT) {
            // Without the bay the study chest is not placed at all, while the final chest is
            // placed whenever it falls inside the chunk.
            if (loot.ticket.equals("study") && !hasScribesBay(mask)) continue;
            BlockPos pos = at.offset(loot.pos);
            if (!chunk.isInside(pos)) continue;
            level.setBlock(pos, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.WEST), Block.UPDATE_CLIENTS);
            if (level.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity chest) {
                chest.setLootTable(loot.table);
                chest.setLootTableSeed(seed ^ pos.asLong());
                chest.setChanged();
            }
        }
    }

    private static void set(WorldGenLevel level, BlockPos at, BoundingBox chunk,
                            int x, int y, int z, BlockState state) {
        BlockPos pos = at.offset(x,y,z);
        if (chunk.isInside(pos)) level.setBlock(pos, state, Block.UPDATE_CLIENTS);
    }
}
