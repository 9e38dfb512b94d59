/*
 * Reads a gzipped JSON layout once and serves it to structure generation and to later upkeep of
 * placed sites; every position in it is relative to the structure origin. The palette is parsed
 * first, and each block row then refers to it by index. Holder's static initialisation runs read
 * on first use and then derives the foundation columns and the gate centre from the parsed data.
 * place writes the layout into one generation chunk at a time, and restoreOpen and reconcile later
 * remove hatch and gate blocks for sites whose records mark them as open.
 */
package dev.arcana.magic.progression;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

/** Reviewed geometry for {@code arcana:astral_archive}, loaded from the bundled layout resource. */
public final class ArchiveLayout {

    public static final int VERSION = 2;
    /**
     * One layout block: its origin-relative position, its palette state, and the group string
     * taken from the fifth element of its row.
     */
    public record Cell(BlockPos pos, BlockState state, String group) {}
    private record Data(List<Cell> blocks, List<Cell> hatch, List<Cell> gate, Set<BlockPos> air,
                        Map<BlockPos, BlockState> base, BlockPos core, BlockPos station,
                        int[] bounds, int[] gateCost) {}
    /**
     * Nothing here is computed until an accessor first touches Holder. DATA must be declared first
     * because the next two fields read it, and a failed load surfaces to that first caller as an
     * ExceptionInInitializerError.
     */
    private static class Holder {
        static final Data DATA = read();
        static final Set<BlockPos> FOUNDATIONS = foundations(DATA);
        static final Vec3 GATE_CENTER = gateCenter(DATA.gate);
    }
    private ArchiveLayout() {}

    private static Data read() {
        try (InputStream raw = ArchiveLayout.class.getResourceAsStream(
                "/data/arcana/arcana_layouts/astral_archive.json.gz")) {
            // Any failure, including this one, a bad version, a malformed row or an unknown block,
            // is wrapped by the catch below into one IllegalStateException.
            if (raw == null) throw new IOException("Missing reviewed archive layout");
            JsonObject json = JsonParser.parseReader(new InputStreamReader(
                    new GZIPInputStream(raw), StandardCharsets.UTF_8)).getAsJsonObject();
            if (json.get("version").getAsInt() != VERSION) {
                throw new IOException("Unsupported archive layout version");
            }
            // Palette entries carry no namespace, so each is read as a vanilla block; the false
            // argument rejects NBT in the entry.
            var palette = new ArrayList<BlockState>();
            for (var entry : json.getAsJsonArray("palette")) {
                palette.add(BlockStateParser.parseForBlock(
                        BuiltInRegistries.BLOCK.asLookup(),
                        "minecraft:" + entry.getAsString(),
                        false).blockState());
            }
            var blocks = cells(json.getAsJsonArray("blocks"), palette);
            // Maps each layout position to its block state so that uncovered and foundations can
            // look positions up directly; if two rows share a position, the later row wins.
            var base = new HashMap<BlockPos, BlockState>();
            blocks.forEach(c -> base.put(c.pos, c.state));
            var air = new ArrayList<BlockPos>();
            for (var value : json.getAsJsonArray("air")) air.add(pos(value.getAsJsonArray()));
            return new Data(blocks, cells(json.getAsJsonArray("hatch"), palette),
                    cells(json.getAsJsonArray("gate"), palette), Set.copyOf(air), Map.copyOf(base),
                    pos(json.getAsJsonArray("core")), pos(json.getAsJsonArray("station")),
                    ints(json.getAsJsonArray("bounds")), ints(json.getAsJsonArray("gate_cost")));
        } catch (Exception failure) {
            throw new IllegalStateException("Could not load the reviewed archive layout", failure);
        }
    }

    /**
     * bounds must hold at least six values and gate_cost at least three, because bounds() and
     * gateCost() index them directly.
     */
    private static int[] ints(JsonArray values) {
        var result = new int[values.size()];
        for (int i = 0; i < result.length; i++) result[i] = values.get(i).getAsInt();
        return result;
    }
    private static BlockPos pos(JsonArray value) {
        return new BlockPos(value.get(0).getAsInt(), value.get(1).getAsInt(), value.get(2).getAsInt());
    }
    /**
     * Each row is [x, y, z, paletteIndex, group]; an index beyond the palette throws, and read
     * then fails.
     */
    private static List<Cell> cells(JsonArray values, List<BlockState> palette) {
        var result = new ArrayList<Cell>();
        for (var value : values) {
            var row = value.getAsJsonArray();
            result.add(new Cell(pos(row), palette.get(row.get(3).getAsInt()), row.get(4).getAsString()));
        }
        return List.copyOf(result);
    }

    public static BlockPos core() { return Holder.DATA.core; }
    public static BlockPos station() { return Holder.DATA.station; }
    /**
     * Out-of-range kinds are clamped rather than rejected, so kind 5 reads index 2 and kind -1
     * reads index 0.
     */
    public static int gateCost(int kind) { return Holder.DATA.gateCost[Math.clamp(kind, 0, 2)]; }
    public static List<Cell> blocks() { return Holder.DATA.blocks; }
    public static List<Cell> hatch() { return Holder.DATA.hatch; }
    public static List<Cell> gate() { return Holder.DATA.gate; }
    public static Vec3 gateCenter() { return Holder.GATE_CENTER; }
    /**
     * Averages the centres of the gate blocks; for two cells at x 0 and x 1 the centre x is (0.5 +
     * 1.5) / 2 = 1.0. An empty gate list gives NaN, because the division is 0.0 / 0.
     */
    private static Vec3 gateCenter(List<Cell> gate) {
        double x = 0, y = 0, z = 0;
        for (var c : gate) { x += c.pos.getX() + 0.5; y += c.pos.getY() + 0.5; z += c.pos.getZ() + 0.5; }
        return new Vec3(x / gate.size(), y / gate.size(), z / gate.size());
    }
    public static Set<BlockPos> foundations() { return Holder.FOUNDATIONS; }
    /** Columns under the circular footprint, each ending at the first air or layout block below it. */
    private static Set<BlockPos> foundations(Data data) {
        // The footprint is a disc of radius 22 centred at x 0, z -4, since 22 squared is 484 and
        // the loop ranges are exactly its box. Each column runs from y -3 down to y -14, at most
        // twelve cells.
        var result = new LinkedHashSet<BlockPos>();
        for (int x = -22; x <= 22; x++)
            for (int z = -26; z <= 18; z++)
                if (x * x + (z + 4) * (z + 4) <= 484)
                    for (int y = -3; y >= -14; y--) {
                        var at = new BlockPos(x, y, z);
                        if (data.air.contains(at) || data.base.containsKey(at)) break;
                        result.add(at);
                    }
        return Collections.unmodifiableSet(result);
    }
    /**
     * Gives the state a hatch cell takes once it is opened: chiseled deepslate at the station,
     * otherwise the base layout block at that position, or air if there is none.
     */
    public static BlockState uncovered(BlockPos pos) {
        return pos.equals(station()) ? Blocks.CHISELED_DEEPSLATE.defaultBlockState()
                : Holder.DATA.base.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }
    /**
     * The first three values are the minimum corner offsets and the last three the maximum, all
     * added to the origin.
     */
    public static BoundingBox bounds(BlockPos origin) {
        var b = Holder.DATA.bounds;
        return new BoundingBox(origin.getX() + b[0], origin.getY() + b[1], origin.getZ() + b[2],
                origin.getX() + b[3], origin.getY() + b[4], origin.getZ() + b[5]);
    }

    /** Whether a position relative to the origin lies on the archive floor. */
    public static boolean isFloor(BlockPos relative) {
        // The floor is the layer at y 1 covering a 15 by 14 rectangle.
        return relative.getY() == 1 && relative.getX() >= -7 && relative.getX() <= 7
                && relative.getZ() >= -9 && relative.getZ() <= 4;
    }

    /** Applies the preserved geometry into one structure-generation chunk. */
    public static void place(WorldGenLevel level, BlockPos origin, int kind, BoundingBox chunk) {
        // The order matters, because later writes overwrite earlier ones: air clears space, then
        // the base blocks, hatch and gate are placed over it, and the station is set last. Each
        // write is limited to this chunk, so the whole structure is only complete once every chunk
        // in its bounds has been placed.
        Data data = Holder.DATA;
        for (BlockPos relative : data.air) {
            BlockPos at = origin.offset(relative); if (chunk.isInside(at)) level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        for (Cell cell : data.blocks) {
            BlockPos at = origin.offset(cell.pos); if (chunk.isInside(at)) level.setBlock(at, cell.state, Block.UPDATE_CLIENTS);
        }
        for (Cell cell : data.hatch) {
            BlockPos at = origin.offset(cell.pos); if (chunk.isInside(at)) level.setBlock(at, cell.state, Block.UPDATE_CLIENTS);
        }
        for (Cell cell : data.gate) {
            BlockPos at = origin.offset(cell.pos); if (chunk.isInside(at)) level.setBlock(at, cell.state, Block.UPDATE_CLIENTS);
        }
        BlockPos formerStation = origin.offset(data.station);
        if (chunk.isInside(formerStation)) level.setBlock(formerStation, Blocks.CHISELED_DEEPSLATE.defaultBlockState(), Block.UPDATE_CLIENTS);
        // Pillars are built per column, downward from y -3.
        for (int x = -22; x <= 22; x++) for (int z = -26; z <= 18; z++) if (x * x + (z + 4) * (z + 4) <= 484) {
            BlockPos at = origin.offset(x, -3, z);
            // A pillar stops after twelve cells, at the chunk edge, at the build limit, when it
            // leaves the origin-relative foundation set, or at the first solid block. For example,
            // a column whose ground is already solid at y -5 gets stone bricks at y -3 and y -4
            // only.
            for (int d = 0; d < 12 && chunk.isInside(at) && !level.isOutsideBuildHeight(at) && foundations().contains(at.subtract(origin)) && !level.getBlockState(at).isSolid(); d++, at = at.below()) {
                level.setBlock(at, Blocks.STONE_BRICKS.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        BlockPos core = origin.offset(data.core);
        // The core block records the site kind, with its LAYOUT property set to 2.
        if (chunk.isInside(core)) level.setBlock(core, AncientCore.BLOCK.defaultBlockState()
                .setValue(AncientCore.KIND, kind).setValue(AncientCore.LAYOUT, 2), Block.UPDATE_CLIENTS);
        // Only the chunk that holds the origin registers the site. The work is handed to the
        // server's executor instead of running inside world generation.
        if (chunk.isInside(origin)) {
            final var server = level.getLevel();
            server.getServer().execute(() -> AncientRuins.registerSite(server, core, kind, 2));
        }
    }

    /** Reopens the hatch and gate of a site whose opening has been recorded. */
    public static void restoreOpen(ServerLevel level, AncientRuins.Site site) {
        // Uses UPDATE_ALL so that neighbours react; opened hatch cells take their uncovered state,
        // while gate cells become air.
        if (site.floorOpen) for (Cell cell : hatch()) level.setBlock(site.origin.offset(cell.pos), uncovered(cell.pos), Block.UPDATE_ALL);
        if (site.gate) for (Cell cell : gate()) level.setBlock(site.origin.offset(cell.pos), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** Clears hatch and gate blocks that reappeared in the given chunk and resets a diamond pedestal. */
    public static void reconcile(ServerLevel level, AncientRuins.Site site, ChunkPos chunk) {
        // Only blocks that still match their exact layout state are replaced, so any other block
        // placed at those positions is left alone, and only positions inside the given chunk are
        // touched.
        if (site.destroyed) return;
        if (site.floorOpen) for (Cell cell : hatch()) {
            BlockPos at = site.origin.offset(cell.pos);
            if (new ChunkPos(at).equals(chunk) && level.getBlockState(at).equals(cell.state)) {
                // The flags skip neighbour shape updates while still sending the change to
                // clients.
                level.setBlock(at, uncovered(cell.pos), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
        if (site.gate) for (Cell cell : gate()) {
            BlockPos at = site.origin.offset(cell.pos);
            if (new ChunkPos(at).equals(chunk) && level.getBlockState(at).equals(cell.state)) {
                level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
        // A diamond block on the site's station position is turned back into chiseled deepslate,
        // the same block that place puts there.
        BlockPos formerStation = site.station();
        if (new ChunkPos(formerStation).equals(chunk)
                && level.getBlockState(formerStation).is(Blocks.DIAMOND_BLOCK)) {
            level.setBlock(formerStation, Blocks.CHISELED_DEEPSLATE.defaultBlockState(),
                    Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
    }
}
