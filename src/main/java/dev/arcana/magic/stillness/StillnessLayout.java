/*
 * Reads a fixed vault layout from a gzipped JSON resource once, on first use, into immutable
 * tables of relative positions, block states, carved air, a route and two bounding boxes. The
 * loading is deferred by the nested holder class, so the first call to any accessor triggers
 * `read()`. `place` stamps the layout at a world origin one chunk box at a time: blocks first,
 * then carved air. The chunk that contains the core then schedules `StillnessTrials.register` on
 * the server thread.
 */
package dev.arcana.magic.stillness;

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
import java.util.Objects;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class StillnessLayout {
    public static final int VERSION = 1;
    /**
     * Position is relative to the layout origin, and `group` is the name looked up from the file's
     * `groups` table by index.
     */
    public record Cell(BlockPos pos, BlockState state, String group) {}
    /**
     * Each of `bounds` and `chamber` holds six ints: low x, y, z followed by high x, y, z, all
     * relative to the origin.
     */
    private record Data(List<Cell> blocks, Set<BlockPos> air, Set<BlockPos> foundation, Map<BlockPos, BlockState> states, BlockPos core, BlockPos entry, List<BlockPos> route, int[] bounds, int[] chamber, List<BlockState> palette) {}
    /**
     * The JVM initialises `Holder` on first access, so `read` runs exactly once and thread-safely.
     * If it throws, that first access fails with an initializer error and later accesses fail too.
     */
    private static final class Holder { static final Data DATA = read(); }
    private StillnessLayout() {}

    private static Data read() {
        // A missing resource makes `requireNonNull` throw, and the catch below turns that into an
        // `IllegalStateException` like every other parse or format failure.
        try (InputStream input = StillnessLayout.class.getResourceAsStream("/data/arcana/arcana_layouts/stillness_vault.json.gz")) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(new GZIPInputStream(Objects.requireNonNull(input)), StandardCharsets.UTF_8)).getAsJsonObject();
            if (json.get("version").getAsInt() != VERSION) throw new IOException("Unsupported Stillness Vault layout");
            List<BlockState> palette = new ArrayList<>();
            // Palette entries carry no namespace, so `oak_stairs[facing=north]` is parsed as
            // `minecraft:oak_stairs[facing=north]`; a block from any other namespace cannot be
            // named here.
            for (JsonElement value : json.getAsJsonArray("palette")) palette.add(BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(), "minecraft:" + value.getAsString(), false).blockState());
            List<String> groups = new ArrayList<>();
            for (JsonElement value : json.getAsJsonArray("groups")) groups.add(value.getAsString());
            List<Cell> blocks = new ArrayList<>();
            Map<BlockPos, BlockState> states = new HashMap<>();
            // Each row is `[x, y, z, paletteIndex, groupIndex]`, and an index outside its table
            // throws and aborts the whole load.
            for (JsonElement value : json.getAsJsonArray("blocks")) {
                JsonArray row = value.getAsJsonArray();
                BlockPos pos = pos(row);
                BlockState state = palette.get(row.get(3).getAsInt());
                if (states.put(pos, state) != null) throw new IOException("Duplicate Stillness Vault block " + pos);
                blocks.add(new Cell(pos, state, groups.get(row.get(4).getAsInt())));
            }
            Set<BlockPos> air = positions(json.getAsJsonArray("air"));
            // Because carved air and blocks share no position, carving air after placing blocks in
            // `place` can never erase a layout block.
            if (!Collections.disjoint(air, states.keySet())) throw new IOException("Stillness Vault blocks overlap carved air");
            // `route` keeps the file order because `positions` uses a `LinkedHashSet`, but a
            // repeated route point appears only once.
            return new Data(List.copyOf(blocks), air, positions(json.getAsJsonArray("foundation")), Map.copyOf(states), pos(json.getAsJsonArray("core")), pos(json.getAsJsonArray("entry")), List.copyOf(positions(json.getAsJsonArray("route"))), bounds(json.getAsJsonArray("bounds")), bounds(json.getAsJsonArray("chamber_bounds")), List.copyOf(palette));
        } catch (Exception error) { throw new IllegalStateException("Could not read Stillness Vault layout", error); }
    }

    private static BlockPos pos(JsonArray row) { return new BlockPos(row.get(0).getAsInt(), row.get(1).getAsInt(), row.get(2).getAsInt()); }
    /**
     * Duplicates collapse to their first occurrence, and the returned set is a read-only view.
     */
    private static Set<BlockPos> positions(JsonArray rows) { LinkedHashSet<BlockPos> result = new LinkedHashSet<>(); for (JsonElement row : rows) result.add(pos(row.getAsJsonArray())); return Collections.unmodifiableSet(result); }
    /**
     * Expects `[[lx, ly, lz], [hx, hy, hz]]` and flattens it into the six-int order that `box`
     * reads.
     */
    private static int[] bounds(JsonArray value) { BlockPos low = pos(value.get(0).getAsJsonArray()), high = pos(value.get(1).getAsJsonArray()); return new int[]{low.getX(), low.getY(), low.getZ(), high.getX(), high.getY(), high.getZ()}; }

    public static List<Cell> blocks() { return Holder.DATA.blocks; }
    public static Set<BlockPos> air() { return Holder.DATA.air; }
    public static Set<BlockPos> foundation() { return Holder.DATA.foundation; }
    public static List<BlockState> palette() { return Holder.DATA.palette; }
    public static List<BlockPos> route() { return Holder.DATA.route; }
    public static BlockPos core() { return Holder.DATA.core; }
    public static BlockPos entry() { return Holder.DATA.entry; }
    /**
     * Any position without a layout block, whether carved air or outside the layout, reports plain
     * air.
     */
    public static BlockState state(BlockPos relative) { return Holder.DATA.states.getOrDefault(relative, Blocks.AIR.defaultBlockState()); }
    public static BoundingBox bounds(BlockPos origin) { return box(Holder.DATA.bounds, origin); }
    public static BoundingBox chamber(BlockPos origin) { return box(Holder.DATA.chamber, origin); }
    /**
     * Shifts both corners by the origin; for example, origin (100, 10, -50) with b = {-3, 0, -2,
     * 3, 5, 2} gives (97, 10, -52) to (103, 15, -48).
     */
    private static BoundingBox box(int[] b, BlockPos origin) { return new BoundingBox(origin.getX() + b[0], origin.getY() + b[1], origin.getZ() + b[2], origin.getX() + b[3], origin.getY() + b[4], origin.getZ() + b[5]); }

    /**
     * Called once per generated chunk, so each call writes only the cells inside `chunk`. The
     * vault is complete only after every chunk it spans has been processed, and block writes use
     * `UPDATE_CLIENTS` only.
     */
    public static void place(WorldGenLevel level, BlockPos origin, BoundingBox chunk) {
        for (Cell cell : blocks()) { BlockPos at = origin.offset(cell.pos()); if (chunk.isInside(at)) level.setBlock(at, cell.state(), Block.UPDATE_CLIENTS); }
        for (BlockPos relative : air()) { BlockPos at = origin.offset(relative); if (chunk.isInside(at)) level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS); }
        // The chunk holding the core registers the trial site, deferred to the server thread.
        if (chunk.isInside(origin.offset(core()))) { ServerLevel server = level.getLevel(); server.getServer().execute(() -> StillnessTrials.register(server, origin)); }
    }
}
