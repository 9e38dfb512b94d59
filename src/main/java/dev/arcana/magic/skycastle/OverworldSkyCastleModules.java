/*
 * Builds a floating castle from a gzipped JSON kit that is read once, on first use, into an
 * immutable Kit. graph(seed) turns the kit's sites into rooms and edges: primary rooms and
 * critical links first, then fixed side rooms, then a seeded pick of optional rooms per deck, and
 * finally a check that every room is reachable from "arrival". assemble stamps each room's rotated
 * template into a map keyed by position, carves corridors along the edges, opens door sockets, and
 * adds the engine blocks beneath. It then checks the chest spots and the global bounds and groups
 * the cells by chunk. Later writes to the cell map replace earlier ones, so the order of these
 * steps decides which block wins where they overlap.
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
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.loot.LootTable;

/** Data-driven Overworld Sky Castle assembler. One shared kit and graph plan define world bounds, the five decks, connectors, the Sentinel, and the reward chests. */
final class OverworldSkyCastleModules {
	record TemplateCell(BlockPos pos, BlockState state, String group) {}
	/**
	 * While assemble runs, pos is relative to the origin; once bucketed into a Plan it is a world
	 * position.
	 */
	record Cell(BlockPos pos, BlockState state, String group) {}
	/**
	 * side is in the module's unrotated frame, and baseY is relative to the room's floor y.
	 */
	record Socket(String side, int baseY, int width, int height) {}
	/**
	 * dimensions holds min x, y, z and then max x, y, z in template space; radius is the distance
	 * from the room centre to the wall where corridors attach, and is 0 when the kit omits it.
	 */
	record Module(String id, String kind, int radius, int[] dimensions, List<Integer> rotations,
			List<Socket> sockets, List<TemplateCell> blocks) {}
	/**
	 * anchor names the room a fixed side site hangs from and is "" when absent; anchors lists the
	 * rooms an optional site may connect to, first choice first.
	 */
	record Site(String id, int deck, int x, int z, String role, String moduleId, String anchor, List<String> anchors) {}
	record EdgeSpec(String a, String b, int deck) {}
	record Stair(int dx, int dz, int lowerY, int upperY) {}
	/**
	 * y is always deck * rise, and turns counts clockwise quarter turns from 0 to 3.
	 */
	record Node(String id, int deck, int x, int y, int z, String role, Module module, int turns) {}
	/**
	 * moduleId names the corridor template that connect carves along this edge.
	 */
	record Edge(String a, String b, int deck, String moduleId) {}
	record Reward(String ticket, BlockPos pos, ResourceKey<LootTable> table) {}
	record Graph(Map<String, Node> nodes, List<Edge> edges) {}
	/**
	 * byChunk is keyed by ChunkPos.asLong, and blocks is the number of distinct cells before they
	 * were bucketed.
	 */
	record Plan(Map<Long, List<Cell>> byChunk, Map<String, Node> nodes, List<Edge> edges,
			List<Reward> rewards, BoundingBox bounds, int blocks) {
		/**
		 * Picks the chunk that holds the box's minimum corner, for example minX 35 and minZ -1
		 * give chunk (2, -1) because the shift floors. A chunk with no cells yields an empty list.
		 */
		List<Cell> cells(BoundingBox chunk) {
			return byChunk.getOrDefault(ChunkPos.asLong(chunk.minX() >> 4, chunk.minZ() >> 4), List.of());
		}
	}

	/**
	 * bounds holds six ints in the same order as a module's dimensions; pitch is the grid spacing
	 * between neighbouring rooms and rise is the height between decks.
	 */
	private record Kit(int[] bounds, int pitch, int rise, int optionalCount, String finalRoom,
			String engineRoom, BlockPos core, BlockPos sentinel, List<BlockPos> engineAnchors,
			Map<String, Module> modules, List<Site> primary, List<EdgeSpec> critical,
			List<Site> fixed, List<Site> optional, Map<String, Stair> stairs,
			Map<String, List<String>> moduleChoices) {}

	/**
	 * Holder idiom: KIT is read when Holder is first touched. Any failure in read surfaces from
	 * that first access as an initializer error.
	 */
	private static final class Holder { static final Kit KIT = OverworldSkyCastleModules.read(); }

	private OverworldSkyCastleModules() {}
	/**
	 * Each accessor adds a kit offset, stored relative to the castle origin, to the caller's
	 * origin.
	 */
	static BoundingBox bounds(BlockPos origin) { return box(Holder.KIT.bounds, origin); }
	static BlockPos core(BlockPos origin) { return origin.offset(Holder.KIT.core); }
	static BlockPos sentinel(BlockPos origin) { return origin.offset(Holder.KIT.sentinel); }
	static List<BlockPos> engineAnchors(BlockPos origin) { return Holder.KIT.engineAnchors.stream().map(origin::offset).toList(); }
	static int deckRise() { return Holder.KIT.rise; }
	static int pitch() { return Holder.KIT.pitch; }
	static String finalRoomId() { return Holder.KIT.finalRoom; }

	/** Exact generated bounds for one selected room. */
	static BoundingBox roomBounds(BlockPos origin, long seed, String id) {
		// The whole graph is rebuilt for each call; because it depends only on the seed and the
		// kit, the same seed always yields the same room.
		Node node = graph(seed).nodes.get(id);
		if (node == null) throw new IllegalArgumentException("Unknown Sky Castle room: " + id);
		// Only the two x extremes and two z extremes are rotated, since a quarter turn maps the
		// footprint's corners onto the corners of the rotated footprint; y is left as is.
		int[] b = node.module.dimensions;
		int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
		// Example: x -5..5 and z -3..7 with one turn map through (x, z) to (-z, x), giving x -7..3
		// and z -5..5.
		for (int x : new int[] { b[0], b[3] }) for (int z : new int[] { b[2], b[5] }) {
			int[] r = rotate(x, z, node.turns);
			minX = Math.min(minX, r[0]); maxX = Math.max(maxX, r[0]);
			minZ = Math.min(minZ, r[1]); maxZ = Math.max(maxZ, r[1]);
		}
		return new BoundingBox(origin.getX() + node.x + minX, origin.getY() + node.y + b[1],
				origin.getZ() + node.z + minZ, origin.getX() + node.x + maxX, origin.getY() + node.y + b[4],
				origin.getZ() + node.z + maxZ);
	}

	/**
	 * Returns the room centre at its deck floor height, not the centre of its bounding box.
	 */
	static BlockPos roomCenter(BlockPos origin, long seed, String id) {
		Node node = graph(seed).nodes.get(id);
		if (node == null) throw new IllegalArgumentException("Unknown Sky Castle room: " + id);
		return origin.offset(node.x, node.y, node.z);
	}

	static Plan assemble(BlockPos origin, long seed) {
		Kit kit = Holder.KIT; Graph graph = graph(seed); HashMap<BlockPos, Cell> cells = new HashMap<>();
		// Corridors are carved after modules so they overwrite module blocks, and connect opens
		// sockets last so the door air wins; engine runs after both.
		for (Node node : graph.nodes.values()) placeModule(cells, node);
		for (Edge edge : graph.edges) connect(cells, graph.nodes, edge);
		engine(cells);
		// The dx and dz chest offsets are in world axes and ignore the room's rotation.
		List<Reward> rewards = List.of(
				reward(origin, graph, "first_study", "study", 3, -3),
				reward(origin, graph, kit.finalRoom, "final", 0, 4));
		for (Reward reward : rewards) {
			BlockPos relative = reward.pos.subtract(origin);
			// relative is compared because cells are still keyed relative to the origin; a chest
			// needs a block under it and no block in its own cell.
			if (!cells.containsKey(relative.below()) || cells.containsKey(relative)) throw new IllegalStateException("Sky Castle chest is not in a floor-supported empty cell: " + reward.ticket);
		}
		HashMap<Long, List<Cell>> byChunk = new HashMap<>(); BoundingBox bounds = bounds(origin);
		for (Cell cell : cells.values()) {
			BlockPos at = origin.offset(cell.pos);
			if (!bounds.isInside(at)) throw new IllegalStateException("Sky Castle module exceeded global bounds at " + at);
			// Converts each cell to world space before the bounds check, so the chunk key uses
			// world coordinates.
			byChunk.computeIfAbsent(ChunkPos.asLong(at.getX() >> 4, at.getZ() >> 4), k -> new ArrayList<>()).add(new Cell(at, cell.state, cell.group));
		}
		// Freezes each chunk list so the returned Plan cannot be changed through it.
		byChunk.replaceAll((k, v) -> List.copyOf(v));
		return new Plan(Map.copyOf(byChunk), graph.nodes, graph.edges, rewards, bounds, cells.size());
	}

	private static Reward reward(BlockPos origin, Graph graph, String roomId, String ticket, int dx, int dz) {
		Node node = graph.nodes.get(roomId);
		if (node == null) throw new IllegalStateException("Missing required Sky Castle reward room " + roomId);
		// The chest sits one block above the room's floor level.
		BlockPos at = origin.offset(node.x + dx, node.y + 1, node.z + dz);
		// The loot table id is derived from the ticket, so "study" and "final" each select their
		// own chest table.
		return new Reward(ticket, at, ResourceKey.create(Registries.LOOT_TABLE, MagicContent.id("chests/sky_castle_" + ticket)));
	}

	static Graph graph(long seed) {
		Kit kit = Holder.KIT; RandomSource rng = RandomSource.create(seed);
		LinkedHashMap<String, Node> nodes = new LinkedHashMap<>(); ArrayList<Edge> edges = new ArrayList<>(); HashSet<String> edgeKeys = new HashSet<>();
		// Primary rooms are added first, because every later edge must name rooms that already
		// exist.
		for (Site site : kit.primary) addNode(nodes, kit, site, seed);
		for (EdgeSpec edge : kit.critical) {
			Node a = nodes.get(edge.a), b = nodes.get(edge.b);
			// Edges touching a stair room always use the plain corridor; other critical edges
			// become skybridges when the positional hash is a multiple of 5, roughly one in five.
			boolean ordinary = !kit.stairs.containsKey(edge.a) && !kit.stairs.containsKey(edge.b);
			String corridor = ordinary && Math.floorMod(hash(a.x + b.x, a.y, a.z + b.z, seed), 5) == 0 ? "skybridge_7x8" : "corridor_7x8";
			addEdge(edges, edgeKeys, nodes, edge.a, edge.b, edge.deck, corridor);
		}
		// Each fixed side room is attached to its single anchor by a skybridge.
		for (Site site : kit.fixed) { addNode(nodes, kit, site, seed); addEdge(edges, edgeKeys, nodes, site.anchor, site.id, site.deck, "skybridge_7x8"); }
		// Deck count is fixed at 5, matching the five distinct decks read requires among the
		// primary sites.
		for (int deck = 0; deck < 5; deck++) {
			ArrayList<Site> candidates = new ArrayList<>();
			for (Site site : kit.optional) if (site.deck == deck) candidates.add(site);
			if (candidates.size() < kit.optionalCount) throw new IllegalStateException("Too few optional castle modules on deck " + deck);
			// Fisher–Yates shuffle driven by rng, so each seed gives the same pick only as long as
			// the kit's candidate order and the order of rng calls stay the same.
			for (int i = candidates.size() - 1; i > 0; i--) { int j = rng.nextInt(i + 1); Site saved = candidates.get(i); candidates.set(i, candidates.get(j)); candidates.set(j, saved); }
			ArrayList<Site> selected = new ArrayList<>(candidates.subList(0, kit.optionalCount));
			// After the pick, sorting by id fixes the order in which rooms are added and in which
			// the later rng draws are made.
			selected.sort(Comparator.comparing(Site::id));
			for (Site site : selected) {
				addNode(nodes, kit, site, seed);
				if (site.anchors.isEmpty()) throw new IllegalStateException("Optional room has no socket anchor: " + site.id);
				// The first anchor must already exist: a primary or fixed room, or an optional
				// room on this deck that sorts earlier, or else addEdge throws.
				addEdge(edges, edgeKeys, nodes, site.anchors.getFirst(), site.id, deck, rng.nextBoolean() ? "corridor_7x8" : "skybridge_7x8");
				// Optionally add a loop through the room's second anchor when that room is present.
				if (site.anchors.size() > 1 && nodes.containsKey(site.anchors.get(1)) && rng.nextBoolean())
					addEdge(edges, edgeKeys, nodes, site.anchors.get(1), site.id, deck, "skybridge_7x8");
			}
			// Any two picked rooms exactly one pitch apart by Manhattan distance may get an extra
			// skybridge, with a coin flip for each pair.
			for (int a = 0; a < selected.size(); a++) for (int b = a + 1; b < selected.size(); b++) {
				Node left = nodes.get(selected.get(a).id), right = nodes.get(selected.get(b).id);
				if (Math.abs(left.x - right.x) + Math.abs(left.z - right.z) == kit.pitch && rng.nextBoolean())
					addEdge(edges, edgeKeys, nodes, left.id, right.id, deck, "skybridge_7x8");
			}
		}
		// Both named rooms must be present before the reachability check runs.
		if (!nodes.containsKey(kit.finalRoom) || !nodes.containsKey(kit.engineRoom)) throw new IllegalStateException("Sky Castle critical rooms missing"); connected(nodes, edges);
		return new Graph(Map.copyOf(nodes), List.copyOf(edges));
	}

	private static void addNode(Map<String, Node> nodes, Kit kit, Site site, long seed) {
		List<String> choices = kit.moduleChoices.get(site.id);
		// With choices, the module is picked by hashing the site's grid position and the seed, so
		// the pick is stable for that seed.
		String moduleId = choices == null ? site.moduleId
				: choices.get(Math.floorMod(hash(site.x, site.deck * kit.rise, site.z, seed), choices.size()));
		Module module = kit.modules.get(moduleId);
		if (module == null) throw new IllegalStateException("Unknown Sky Castle module " + moduleId);
		Stair stair = kit.stairs.get(site.id);
		int turns; if (stair != null) {
			// A stair site must use a stair module whose sockets differ by exactly one deck rise,
			// and it faces its travel direction instead of a hashed rotation.
			if (!module.kind.equals("stair") || stair.upperY - stair.lowerY != kit.rise) throw new IllegalStateException("Invalid vertical Sky Castle connector " + site.id);
			turns = directionTurns(stair.dx, stair.dz);
		} else {
			// The final room is never rotated.
			turns = site.id.equals(kit.finalRoom) ? 0 : Math.floorMod(hash(site.x + 17, site.deck * kit.rise, site.z - 31, seed), 4);
			// allowed_rotations is in degrees, so turns is scaled by 90 before the lookup.
			if (!module.rotations.contains(turns * 90)) throw new IllegalStateException("Unauthored rotation for Sky Castle module " + module.id);
		}
		Node node = new Node(site.id, site.deck, site.x, site.deck * kit.rise, site.z, site.role, module, turns);
		// putIfAbsent keeps the first node and rejects any repeated site id.
		if (nodes.putIfAbsent(site.id, node) != null) throw new IllegalStateException("Duplicate Sky Castle site " + site.id);
	}

	/**
	 * Validates an edge and records it once, whatever order its ends are given in; if a pair
	 * repeats, the first corridor module is kept.
	 */
	private static void addEdge(List<Edge> edges, Set<String> keys, Map<String, Node> nodes, String a, String b, int deck, String moduleId) {
		Node left = nodes.get(a), right = nodes.get(b);
		if (left == null || right == null) throw new IllegalStateException("Sky Castle socket refers to absent room: " + a + "/" + b);
		int dx = Integer.compare(right.x, left.x), dz = Integer.compare(right.z, left.z);
		// Exactly one of dx and dz must be nonzero; a diagonal pair and two rooms on the same spot
		// are both rejected.
		if ((dx == 0) == (dz == 0)) throw new IllegalStateException("Sky Castle socket edge is not axial: " + a + "/" + b);
		// The edge deck must be the deck of at least one end, which lets stair edges join two
		// decks.
		if (deck != left.deck && deck != right.deck) throw new IllegalStateException("Sky Castle edge has no room on deck " + deck);
		String key = a.compareTo(b) < 0 ? a + ":" + b : b + ":" + a;
		// keys.add returns false for a pair already linked, so the duplicate edge is silently
		// dropped.
		if (keys.add(key)) edges.add(new Edge(a, b, deck, moduleId));
	}

	/**
	 * Breadth-first search from the room "arrival" over undirected links; any room not reached
	 * makes the counts differ and throws.
	 */
	private static void connected(Map<String, Node> nodes, List<Edge> edges) {
		HashMap<String, List<String>> links = new HashMap<>();
		for (Edge edge : edges) { links.computeIfAbsent(edge.a, k -> new ArrayList<>()).add(edge.b); links.computeIfAbsent(edge.b, k -> new ArrayList<>()).add(edge.a); }
		HashSet<String> seen = new HashSet<>(); ArrayDeque<String> queue = new ArrayDeque<>(); queue.add("arrival"); seen.add("arrival");
		while (!queue.isEmpty()) for (String next : links.getOrDefault(queue.removeFirst(), List.of())) if (seen.add(next)) queue.add(next);
		if (seen.size() != nodes.size()) throw new IllegalStateException("Disconnected Sky Castle graph: " + seen.size() + "/" + nodes.size());
	}

	/**
	 * Each template cell is rotated about the room centre, and its blockstate is rotated by the
	 * same turns so facings match; later writes replace earlier blocks at the same position.
	 */
	private static void placeModule(Map<BlockPos, Cell> cells, Node n) {
		for (TemplateCell tc : n.module.blocks) {
			int[] r = rotate(tc.pos.getX(), tc.pos.getZ(), n.turns);
			BlockPos p = new BlockPos(n.x + r[0], n.y + tc.pos.getY(), n.z + r[1]);
			cells.put(p, new Cell(p, tc.state.rotate(rotation(n.turns)), "Deck" + (n.deck + 1) + "_" + tc.group));
		}
	}

	private static void connect(Map<BlockPos, Cell> cells, Map<String, Node> nodes, Edge edge) {
		Node a = nodes.get(edge.a), b = nodes.get(edge.b);
		int dx = Integer.compare(b.x, a.x), dz = Integer.compare(b.z, a.z), distance = Math.abs(b.x - a.x) + Math.abs(b.z - a.z);
		// Corridor slices run inclusively from a's wall to b's wall; for example distance 24 with
		// radii 6 and 5 gives t = 6..19, which is 14 slices.
		int from = a.module.radius, to = distance - b.module.radius;
		if (to < from) throw new IllegalStateException("Overlapping Sky Castle socket edge " + edge.a + "/" + edge.b);
		Module corridor = Holder.KIT.modules.get(edge.moduleId);
		// The edge's module must exist and be of kind "corridor".
		if (corridor == null || !corridor.kind.equals("corridor")) throw new IllegalStateException("Missing authored Sky Castle corridor " + edge.moduleId);
		// The corridor template is authored running north (turns 0 is dz = -1), so it is rotated
		// to face from a toward b; span is the template's Z length, which the walk below
		// repeats every span blocks.
		int floor = edge.deck * Holder.KIT.rise, turns = directionTurns(dx, dz), span = corridor.dimensions[5] - corridor.dimensions[2] + 1;
		for (int t = from; t <= to; t++) {
			// Example: with span 4 and from 6, t = 6 gives phase 0, t = 9 gives 3, and t = 10
			// starts the pattern again at 0.
			int phase = Math.floorMod(t - from, span);
			for (TemplateCell c : corridor.blocks) {
				if (c.pos.getZ() - corridor.dimensions[2] != phase) continue;
				// A template's x runs across the corridor along (-dz, dx); heading east (dx 1, dz
				// 0) gives x = a.x + t and z = a.z + template x.
				int x = a.x + dx * t - dz * c.pos.getX(), z = a.z + dz * t + dx * c.pos.getX();
				BlockPos p = new BlockPos(x, floor + c.pos.getY(), z);
				cells.put(p, new Cell(p, c.state.rotate(rotation(turns)), "Deck" + (edge.deck + 1) + "_" + c.group));
			}
		}
		// Both ends are opened after the corridor is laid, each facing the other room, at the
		// edge's deck floor.
		openSocket(cells, a, dx, dz, floor); openSocket(cells, b, -dx, -dz, floor);
	}

	private static void openSocket(Map<BlockPos, Cell> cells, Node node, int dx, int dz, int floor) {
		// relativeY is 0 for same-deck edges and differs from 0 for a stair room reached from the
		// other deck.
		int relativeY = floor - node.y; String side = side(dx, dz);
		// A socket matches only if its rotated side faces the corridor, it sits at that floor, and
		// it is at least 3 wide and 4 tall, which is the opening cleared below.
		boolean authored = node.module.sockets.stream().anyMatch(s -> rotateSide(s.side, node.turns).equals(side) && s.baseY == relativeY && s.width >= 3 && s.height >= 4);
		if (!authored) throw new IllegalStateException("Unauthored Sky Castle socket " + node.id + " " + side + " y=" + relativeY);
		int sx = node.x + dx * node.module.radius, sz = node.z + dz * node.module.radius;
		// Clears a 3-wide, 4-tall doorway in the wall plane at radius from the centre, from floor
		// + 1 to floor + 4.
		for (int w = -1; w <= 1; w++) for (int dy = 1; dy <= 4; dy++) cells.remove(new BlockPos(sx - dz * w, floor + dy, sz + dx * w));
	}

	private static String side(int dx, int dz) { if (dx == 1 && dz == 0) return "east"; if (dx == -1 && dz == 0) return "west"; if (dx == 0 && dz == 1) return "south"; if (dx == 0 && dz == -1) return "north"; throw new IllegalArgumentException("Not a cardinal direction"); }
	/**
	 * Sides are listed clockwise from north, so adding turns and masking with 3 rotates a side;
	 * for example east with 3 turns becomes north.
	 */
	private static String rotateSide(String side, int turns) { List<String> order = List.of("north", "east", "south", "west"); int index = order.indexOf(side); if (index < 0) throw new IllegalStateException("Invalid Sky Castle socket side " + side); return order.get((index + turns) & 3); }
	/**
	 * Direction turns start with north as 0 and go clockwise, the same convention rotate and
	 * rotation use.
	 */
	private static int directionTurns(int dx, int dz) { if (dx == 0 && dz == -1) return 0; if (dx == 1 && dz == 0) return 1; if (dx == 0 && dz == 1) return 2; if (dx == -1 && dz == 0) return 3; throw new IllegalArgumentException("Not a cardinal direction"); }
	private static Rotation rotation(int turns) { return switch (turns & 3) { case 1 -> Rotation.CLOCKWISE_90; case 2 -> Rotation.CLOCKWISE_180; case 3 -> Rotation.COUNTERCLOCKWISE_90; default -> Rotation.NONE; }; }
	/**
	 * One turn maps (x, z) to (-z, x), so north (0, -1) becomes east (1, 0), matching
	 * Rotation.CLOCKWISE_90.
	 */
	private static int[] rotate(int x, int z, int turns) { return switch (turns & 3) { case 1 -> new int[] { -z, x }; case 2 -> new int[] { -x, -z }; case 3 -> new int[] { z, -x }; default -> new int[] { x, z }; }; }

	/**
	 * Coordinates here are relative to the origin: a 5x5 plate at y -9, the core one block below
	 * it, and the sentinel block at y -1.
	 */
	private static void engine(Map<BlockPos, Cell> cells) {
		for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) put(cells, x, -9, z, "weathered_cut_copper", "SkyRock_EngineSocket");
		put(cells, 0, -10, 0, "amethyst_block", "SkyRock_EngineCore"); put(cells, 0, -1, 0, "chiseled_tuff_bricks", "SkyRock_Sentinel");
		for (BlockPos anchor : Holder.KIT.engineAnchors) rib(cells, anchor);
	}

	private static void rib(Map<BlockPos, Cell> cells, BlockPos end) {
		// steps is the Chebyshev distance to the anchor, and y climbs from -10 to -8 at integer
		// steps of step * 2 / steps. Example: end (8, -8, -4) with step 4 targets x 4, z -2, y -9.
		int steps = Math.max(Math.abs(end.getX()), Math.abs(end.getZ())); int x = 0, y = -10, z = 0;
		for (int step = 1; step <= steps; step++) {
			int targetX = Math.round((float) end.getX() * step / steps), targetZ = Math.round((float) end.getZ() * step / steps), targetY = -10 + step * 2 / steps;
			// Moving along x, then z, then y one block at a time keeps every rib block
			// face-connected to the previous one.
			while (x != targetX) { x += Integer.signum(targetX - x); ribBlock(cells, x, y, z); }
			while (z != targetZ) { z += Integer.signum(targetZ - z); ribBlock(cells, x, y, z); }
			while (y != targetY) { y += Integer.signum(targetY - y); ribBlock(cells, x, y, z); }
		}
		// Only end's x and z steer the walk, so end must hold a cell when the walk stops, reached
		// at y -8 or placed earlier.
		if (!cells.containsKey(end)) throw new IllegalStateException("Sky Castle engine rib failed to reach authored anchor " + end);
	}

	/** Clears the column below a rib block, then places the block. */
	private static void ribBlock(Map<BlockPos, Cell> cells, int x, int y, int z) {
		// Removes anything from y -21 up to just under the rib block before the rib block is
		// placed.
		for (int below = -21; below < y; below++) cells.remove(new BlockPos(x, below, z));
		put(cells, x, y, z, "weathered_cut_copper", "SkyRock_EngineRib");
	}

	private static void put(Map<BlockPos, Cell> cells, int x, int y, int z, String block, String group) {
		// state parses the name on each call, unlike read's shared cache.
		BlockPos p = new BlockPos(x, y, z); cells.put(p, new Cell(p, state(block), group));
	}

	private static long hash(int x, int y, int z, long seed) {
		// Each coordinate is widened to long before multiplying, so nothing overflows in int; the
		// result is masked to 32 bits, so it is never negative.
		long n = x * 0x1f123bb5L ^ y * 0x5f356495L ^ z * 0x2f9be6b1L ^ seed;
		n ^= n >>> 16; n *= 0x7feb352dL; n ^= n >>> 15; return n & 0xffffffffL;
	}

	private static Kit read() {
		// try-with-resources closes the raw stream; any failure, including a missing field, is
		// rewrapped by the catch below.
		try (InputStream raw = OverworldSkyCastleModules.class.getResourceAsStream("/data/arcana/arcana_layouts/overworld_sky_castle_v2_kit.json.gz")) {
			if (raw == null) throw new IllegalStateException("Missing modular Overworld Sky Castle kit");
			JsonObject json = JsonParser.parseReader(new InputStreamReader(new GZIPInputStream(raw), StandardCharsets.UTF_8)).getAsJsonObject();
			// Only kit layout version 2 is accepted.
			if (json.get("layout_version").getAsInt() != 2) throw new IllegalStateException("Unsupported modular Sky Castle kit");
			LinkedHashMap<String, Module> templates = new LinkedHashMap<>(); HashMap<String, BlockState> cache = new HashMap<>();
			for (JsonElement value : json.getAsJsonArray("module_kit")) {
				JsonObject m = value.getAsJsonObject(); String id = m.get("module_id").getAsString();
				ArrayList<Socket> sockets = new ArrayList<>();
				for (JsonElement v : m.getAsJsonArray("sockets")) { JsonObject o = v.getAsJsonObject(); sockets.add(new Socket(o.get("side").getAsString(), o.get("base_y").getAsInt(), o.get("width").getAsInt(), o.get("height").getAsInt())); }
				ArrayList<TemplateCell> blocks = new ArrayList<>();
				// Block rows are x, y, z, blockstate name, group; identical names share one parsed
				// BlockState through cache.
				for (JsonElement v : m.getAsJsonArray("blocks")) { JsonArray row = v.getAsJsonArray(); String name = row.get(3).getAsString(); blocks.add(new TemplateCell(position(row), cache.computeIfAbsent(name, OverworldSkyCastleModules::state), row.get(4).getAsString())); }
				ArrayList<Integer> rotations = new ArrayList<>(); for (JsonElement v : m.getAsJsonArray("allowed_rotations")) rotations.add(v.getAsInt());
				Module module = new Module(id, m.get("kind").getAsString(), m.has("radius") ? m.get("radius").getAsInt() : 0, ints(m.getAsJsonArray("dimensions")), List.copyOf(rotations), List.copyOf(sockets), List.copyOf(blocks));
				if (templates.putIfAbsent(id, module) != null) throw new IllegalStateException("Duplicate Sky Castle kit module " + id);
			}
			JsonObject plan = json.getAsJsonObject("plan_template"); List<Site> primary = sites(plan.getAsJsonArray("primary_sites")), fixed = sites(plan.getAsJsonArray("fixed_side_sites")), optional = sites(plan.getAsJsonArray("optional_candidates"));
			ArrayList<EdgeSpec> critical = new ArrayList<>(); for (JsonElement value : plan.getAsJsonArray("critical_edges")) { JsonObject e = value.getAsJsonObject(); critical.add(new EdgeSpec(e.get("a").getAsString(), e.get("b").getAsString(), e.get("deck").getAsInt())); }
			HashMap<String, Stair> stairs = new HashMap<>(); for (JsonElement value : plan.getAsJsonArray("stairs")) { JsonObject s = value.getAsJsonObject(); int[] d = ints(s.getAsJsonArray("travel_direction")); stairs.put(s.get("id").getAsString(), new Stair(d[0], d[1], s.get("lower_socket_y").getAsInt(), s.get("upper_socket_y").getAsInt())); }
			JsonObject engine = json.getAsJsonObject("engine"); HashMap<String, List<String>> moduleChoices = new HashMap<>();
			// Module choices are optional in the kit; an empty option list is rejected because
			// addNode would take a modulo by zero.
			if (plan.has("primary_module_choices")) for (JsonElement value : plan.getAsJsonArray("primary_module_choices")) {
				JsonObject choice = value.getAsJsonObject(); ArrayList<String> options = new ArrayList<>();
				for (JsonElement option : choice.getAsJsonArray("options")) options.add(option.getAsString());
				if (options.isEmpty()) throw new IllegalStateException("Empty Sky Castle module choice " + choice.get("id"));
				moduleChoices.put(choice.get("id").getAsString(), List.copyOf(options));
			}
			ArrayList<BlockPos> anchors = new ArrayList<>(); for (JsonElement value : engine.getAsJsonArray("anchors")) anchors.add(position(value.getAsJsonArray()));
			// Exactly eight engine anchors are required, one rib each.
			if (anchors.size() != 8) throw new IllegalStateException("Overworld Sky Castle needs eight authored engine ribs");
			Kit result = new Kit(ints(json.getAsJsonArray("global_bounds")), plan.get("grid_pitch").getAsInt(), plan.get("deck_rise").getAsInt(), plan.get("optional_rooms_per_deck").getAsInt(),
					plan.get("final_room_id").getAsString(), plan.get("engine_room_id").getAsString(), position(engine.getAsJsonArray("core")), position(engine.getAsJsonArray("sentinel")),
					List.copyOf(anchors), Map.copyOf(templates), List.copyOf(primary), List.copyOf(critical), List.copyOf(fixed), List.copyOf(optional), Map.copyOf(stairs), Map.copyOf(moduleChoices));
			// Checks that pitch is at least 24 blocks, rise is exactly 16, and the primary sites
			// span exactly five decks.
			if (result.pitch < 24 || result.rise != 16 || result.primary.stream().map(Site::deck).distinct().count() != 5) throw new IllegalStateException("Sky Castle kit must define five decks on the authored grid");
			return result;
		} catch (Exception error) { throw new IllegalStateException("Could not load modular Overworld Sky Castle kit", error); }
	}

	/**
	 * The anchor defaults to "" and anchors to an empty list when a row omits them; the returned
	 * list is mutable and is copied by read.
	 */
	private static List<Site> sites(JsonArray rows) {
		ArrayList<Site> sites = new ArrayList<>(); for (JsonElement value : rows) { JsonObject row = value.getAsJsonObject();
			ArrayList<String> anchors = new ArrayList<>(); if (row.has("anchors")) for (JsonElement a : row.getAsJsonArray("anchors")) anchors.add(a.getAsString());
			sites.add(new Site(row.get("id").getAsString(), row.get("deck").getAsInt(), row.get("x").getAsInt(), row.get("z").getAsInt(), row.get("role").getAsString(),
					row.get("module_id").getAsString(), row.has("anchor") ? row.get("anchor").getAsString() : "", List.copyOf(anchors))); }
		return sites;
	}
	/**
	 * Names without a namespace get "minecraft:"; the false flag rejects NBT in the name.
	 */
	private static BlockState state(String name) { try { return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(), name.contains(":") ? name : "minecraft:" + name, false).blockState(); } catch (CommandSyntaxException error) { throw new IllegalStateException("Invalid Sky Castle module blockstate " + name, error); } }
	private static BlockPos position(JsonArray row) { return new BlockPos(row.get(0).getAsInt(), row.get(1).getAsInt(), row.get(2).getAsInt()); }
	private static int[] ints(JsonArray row) { int[] result = new int[row.size()]; for (int i = 0; i < result.length; i++) result[i] = row.get(i).getAsInt(); return result; }
	/**
	 * Adds the six-int min/max bounds to the origin to get an absolute box.
	 */
	private static BoundingBox box(int[] b, BlockPos o) { return new BoundingBox(o.getX() + b[0], o.getY() + b[1], o.getZ() + b[2], o.getX() + b[3], o.getY() + b[4], o.getZ() + b[5]); }
}
