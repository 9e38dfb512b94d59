/*
 * Runs server-side option menus for the Saint spells that have options. Each publish rebuilds the
 * spell's rows from saved choices and tier, stores a session with a fresh random token, and sends
 * one page as JSON in a State packet. The client answers with a Request carrying that token.
 * handle accepts it only for the player's current, unexpired session, re-validates the player,
 * applies the action, and publishes again, so each menu state can be acted on once. Refusals come
 * back as a notice on the re-sent menu.
 */
package dev.arcana.magic.saint;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.arcana.magic.blockmimic.BlockMimicry;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.prison.PrisonCapture;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Server-owned option menus for the Saint spells. */
@EventBusSubscriber(modid = "arcana")
public final class SaintMenus {
	public record State(String json) implements CustomPacketPayload {
		public static final Type<State> TYPE = new Type<>(ResourceLocation.parse("arcana:saint_menu"));
		public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC =
				StreamCodec.of((buf, value) -> buf.writeUtf(value.json, 196608),
						buf -> new State(buf.readUtf(196608)));
		@Override public Type<State> type() { return TYPE; }
	}
	/**
	 * Client action; action and key are limited to 16 and 80 characters when read.
	 */
	public record Request(UUID token, String action, String key, int value)
			implements CustomPacketPayload {
		public static final Type<Request> TYPE = new Type<>(ResourceLocation.parse("arcana:saint_menu_action"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC =
				StreamCodec.of((buf, r) -> { buf.writeUUID(r.token); buf.writeUtf(r.action, 16);
					buf.writeUtf(r.key, 80); buf.writeInt(r.value); },
						buf -> new Request(buf.readUUID(), buf.readUtf(16), buf.readUtf(80), buf.readInt()));
		@Override public Type<Request> type() { return TYPE; }
	}
	private record Row(String key, Component label, boolean selected, boolean enabled) {}
	private record Session(String spell, UUID token, int page, BlockPos map, long expires) {}

	/**
	 * One open menu per player, replaced on every publish.
	 */
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();
	/**
	 * Client-side handler for State JSON; the default ignores packets until client installs one.
	 */
	private static Consumer<String> receiver = json -> {};
	public static void client(Consumer<String> next) { receiver = next; }
	@SubscribeEvent public static void register(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar r = event.registrar("1");
		r.playToClient(State.TYPE, State.CODEC, (p, c) -> c.enqueueWork(() -> Guard.run(
				"Saint spell menu", () -> receiver.accept(p.json))));
		r.playToServer(Request.TYPE, Request.CODEC, (p, c) -> c.enqueueWork(() ->
				handle((ServerPlayer) c.player(), p)));
	}

	/**
	 * Refuses when the player is dead or spectating, the spell has no menu or is unlearned, a
	 * time-stop, prison or realm validator rejects it, or block mimicry is active. Since it checks
	 * options(spell), only the six menu spells pass.
	 */
	private static void check(ServerPlayer player, String spell) {
		if (!player.isAlive() || player.isSpectator() || !SaintBalance.options(spell)
				|| !MagicServer.INSTANCE.profile(player).spells.contains(spell))
			throw Refusal.of("arcana.saint.menu.unlearned");
		TimeStop.validate(player, spell); PrisonCapture.validate(player, spell);
		PrisonRealms.validateSpell(player, spell);
		if (BlockMimicry.active(player))
			throw Refusal.of("arcana.saint.menu.mimicry");
	}

	/** Opens an option menu without casting. */
	public static void open(ServerPlayer player, String spell) {
		check(player, spell);
		publish(player, spell, 0, player.blockPosition(), Component.empty());
	}

	/**
	 * Builds every row without paging; the enabled flags decide which keys handle will accept.
	 */
	private static List<Row> rows(ServerPlayer player, String spell) {
		ArrayList<Row> rows = new ArrayList<>();
		SaintData choices = SaintData.get(player.server);
		SaintData.Choices choice = choices.choices(player.getUUID());
		int tier = SpellEvolution.tier(player, spell);
		switch (spell) {
			case SaintBalance.RAIL -> {
				rows.add(new Row("mark", ArcanaText.tr("arcana.saint.menu.row.add_marker"),
						false, tier >= 1));
				rows.add(new Row("clear", ArcanaText.tr("arcana.saint.menu.row.clear_markers"),
						false, tier >= 1 && !choice.rail.isEmpty()));
				// One removal row per marker, keyed by list index but labelled from 1, so index 0
				// shows as 1.
				for (int i = 0; i < choice.rail.size(); i++)
					rows.add(new Row("remove:" + i, ArcanaText.tr(
							"arcana.saint.menu.row.remove_marker",
							ArcanaText.num(i + 1), choice.rail.get(i).pos().toShortString()),
							false, true));
				rows.add(new Row("dismiss", ArcanaText.tr("arcana.saint.menu.row.dismiss_rail"),
						false, true));
			}
			case SaintBalance.PHASE -> {
				rows.add(new Row("mark", ArcanaText.tr("arcana.saint.menu.row.mark_destination"),
						false, tier >= 1));
				// The label shows the stored destination, and the row is enabled only when one
				// exists.
				rows.add(new Row("clear", choice.destination == null
						? ArcanaText.tr("arcana.saint.menu.row.no_destination")
						: ArcanaText.tr("arcana.saint.menu.row.clear_destination",
								choice.destination.pos().toShortString()),
						false, choice.destination != null));
				rows.add(new Row("dismiss", ArcanaText.tr("arcana.saint.menu.row.close_corridor"),
						false, true));
			}
			case SaintBalance.LANCE -> {
				rows.add(new Row("mode:attack", ArcanaText.tr("arcana.saint.menu.row.lance_attack"),
						choice.lance.equals("attack"), true));
				rows.add(new Row("mode:intercept", ArcanaText.tr("arcana.saint.menu.row.lance_intercept"),
						choice.lance.equals("intercept"), tier >= 1));
				// Adds a guard row for each ally in the same level within 96 blocks (squared
				// distance under 9216), selected only when guard mode targets that ally.
				for (ServerPlayer ally : player.serverLevel().players())
					if (SaintTargets.ally(player, ally) && ally.distanceToSqr(player) < 96 * 96)
						rows.add(new Row("guard:" + ally.getUUID(), ArcanaText.tr(
								"arcana.saint.menu.row.lance_guard", ally.getName()),
								choice.lance.equals("guard") && ally.getUUID().equals(choice.guard),
								tier >= 1));
			}
			case SaintBalance.CAVE -> {
				rows.add(new Row("map", ArcanaText.tr("arcana.saint.menu.row.cave_map"),
						false, tier >= 2));
			}
			// Past check only AIR and MIRROR reach here; at tier 2 or higher their dismiss row
			// gets a different label.
			default -> {
				String title = spell.equals(SaintBalance.AIR) && tier >= 2
						? "arcana.saint.menu.row.dismiss_launch"
						: spell.equals(SaintBalance.MIRROR) && tier >= 2
								? "arcana.saint.menu.row.dismiss_shatter"
								: "arcana.saint.menu.row.dismiss_barrier";
				rows.add(new Row("dismiss", ArcanaText.tr(title), false, true));
			}
		}
		return rows;
	}

	private static void publish(ServerPlayer player, String spell, int page, BlockPos map, Component notice) {
		List<Row> all = rows(player, spell);
		// Seven rows per page and at least one page: 10 rows give 2 pages, and a requested page 5
		// is clamped to 1, showing rows 8 to 10.
		int pages = Math.max(1, Math.ceilDiv(all.size(), 7));
		page = Math.clamp(page, 0, pages - 1);
		// A new token on every publish makes requests from any earlier menu fail the token test in
		// handle.
		UUID token = UUID.randomUUID();
		SESSIONS.put(player.getUUID(), new Session(spell, token, page, map,
				player.server.overworld().getGameTime() + 2400L));
		RegistryAccess lookup = player.registryAccess();
		JsonObject json = new JsonObject(); json.addProperty("spell", spell);
		json.add("title", ArcanaText.json(ArcanaText.spell(MagicCatalog.INSTANCE.spell(spell)), lookup));
		json.addProperty("token", token.toString()); json.addProperty("page", page);
		json.addProperty("pages", pages); json.addProperty("tier", SpellEvolution.tier(player, spell));
		json.add("notice", ArcanaText.json(notice, lookup));
		json.add("hint", ArcanaText.json(ArcanaText.tr(switch (spell) {
			case SaintBalance.RAIL -> "arcana.saint.menu.hint.thunder_rail";
			case SaintBalance.PHASE -> "arcana.saint.menu.hint.phase_corridor";
			case SaintBalance.LANCE -> "arcana.saint.menu.hint.radiant_lances";
			case SaintBalance.CAVE -> "arcana.saint.menu.hint.cavern_illumination";
			default -> "arcana.saint.menu.hint.ward";
		}), lookup));
		JsonArray array = new JsonArray();
		all.stream().skip(page * 7L).limit(7).forEach(row -> {
			JsonObject item = new JsonObject(); item.addProperty("key", row.key);
			item.add("label", ArcanaText.json(row.label, lookup));
			item.addProperty("selected", row.selected); item.addProperty("enabled", row.enabled);
			array.add(item);
		});
		json.add("rows", array);
		json.addProperty("mapX", map.getX()); json.addProperty("mapY", map.getY());
		json.addProperty("mapZ", map.getZ()); json.addProperty("playerX", player.getX());
		json.addProperty("playerZ", player.getZ());
		JsonArray cells = new JsonArray();
		// Map cells are sent only for the cavern spell at tier 2 or higher, each as [x, z, kind]
		// around the session's map centre.
		if (spell.equals(SaintBalance.CAVE) && SpellEvolution.tier(player, spell) >= 2)
			for (var mark : CavernLight.map(player, map.getX(), map.getY(), map.getZ())) {
				JsonArray cell = new JsonArray(); cell.add(mark.at().getX());
				cell.add(mark.at().getZ()); cell.add(mark.kind()); cells.add(cell);
			}
		json.add("cells", cells);
		PacketDistributor.sendToPlayer(player, new State(json.toString()));
	}

	private static void handle(ServerPlayer player, Request r) {
		Session session = SESSIONS.get(player.getUUID());
		// Requests with no session, a wrong token or an expired session are dropped with no reply.
		if (session == null || !session.token.equals(r.token)
				|| session.expires < player.server.overworld().getGameTime()) return;
		// Closing needs no validation and sends nothing back.
		if (r.action.equals("close")) { SESSIONS.remove(player.getUUID()); return; }
		try {
			check(player, session.spell);
			if (MagicServer.INSTANCE.channelling(player))
				throw Refusal.of("arcana.saint.menu.channelling");
			// The session is removed before acting, so a repeat request with the same token is
			// ignored; the publish below makes the next one.
			SESSIONS.remove(player.getUUID()); int page = session.page; BlockPos map = session.map;
			SaintData choices = SaintData.get(player.server);
			SaintData.Choices choice = choices.choices(player.getUUID());
			// The requested page is stored as sent; publish clamps it.
			if (r.action.equals("page")) page = r.value;
			else if (r.action.equals("cast"))
				MagicServer.INSTANCE.beginSaintSpell(player, session.spell);
			else if (r.action.equals("pan") && session.spell.equals(SaintBalance.CAVE)
					&& SpellEvolution.tier(player, session.spell) >= 2) {
				// Pan only works for the cavern map at tier 2 or higher; otherwise the request
				// falls through to the unknown-option refusal. Steps are 48 blocks horizontally
				// and 6 vertically, and any other key recentres on the player.
				map = switch (r.key) {
					case "left" -> map.offset(-48, 0, 0); case "right" -> map.offset(48, 0, 0);
					case "up" -> map.offset(0, 0, -48); case "down" -> map.offset(0, 0, 48);
					case "higher" -> map.above(6); case "lower" -> map.below(6);
					default -> player.blockPosition();
				};
				// Keeps the centre within ±29999900 horizontally and inside the level's build
				// height, so repeated pans stop at the edge.
				map = new BlockPos(Math.clamp(map.getX(), -29999900, 29999900),
						Math.clamp(map.getY(), player.level().getMinBuildHeight(), player.level().getMaxBuildHeight() - 1),
						Math.clamp(map.getZ(), -29999900, 29999900));
			} else if (r.action.equals("choose")) {
				// Matches the key only against freshly built enabled rows, so keys the menu would
				// not offer now, such as remove:3 with two markers or mark below tier 1, are
				// refused.
				Row row = rows(player, session.spell).stream()
						.filter(candidate -> candidate.key.equals(r.key) && candidate.enabled)
						.findFirst().orElseThrow(() -> Refusal.of("arcana.saint.menu.option_unavailable"));
				String key = row.key;
				// Dismiss goes to both the ward and travel code for the session spell.
				if (key.equals("dismiss")) { SaintWards.dismiss(player, session.spell, true);
					SaintTravel.dismiss(player, session.spell); }
				else if (key.equals("clear")) {
					// Only RAIL and PHASE have a clear row, so the else branch clears the Phase
					// destination.
					if (session.spell.equals(SaintBalance.RAIL)) choice.rail.clear();
					else choice.destination = null;
				} else if (key.equals("mark")) {
					// Takes the surface point from SaintTargets.surface with argument 48, lifts it
					// 0.2 and uses the containing block; the mark is refused unless
					// SaintTravel.exitSafe accepts that block's bottom centre.
					BlockPos target = BlockPos.containing(SaintTargets.surface(player, 48).add(0, 0.2, 0));
					if (!SaintTravel.exitSafe(player.serverLevel(), Vec3.atBottomCenterOf(target)))
						throw Refusal.of("arcana.saint.menu.mark_unsafe");
					if (session.spell.equals(SaintBalance.RAIL)) {
						// With eight markers stored, the next mark is refused, matching the cap in
						// SaintData.load.
						if (choice.rail.size() >= 8) throw Refusal.of("arcana.saint.menu.markers_full");
						choice.rail.add(GlobalPos.of(player.level().dimension(), target));
					} else choice.destination = GlobalPos.of(player.level().dimension(), target);
					SaintVisuals.burst(player, session.spell, Vec3.atBottomCenterOf(target), 1.4, List.of());
				} else if (key.startsWith("remove:")) choice.rail.remove(Integer.parseInt(key.substring(7)));
				else if (key.startsWith("mode:")) choice.lance = key.substring(5);
				else if (key.startsWith("guard:")) {
					// Choosing an ally also switches the lance mode to guard.
					choice.guard = UUID.fromString(key.substring(6)); choice.lance = "guard";
				}
				// Flags the data as changed after any chosen row so the edit is saved.
				choices.setDirty();
			} else throw Refusal.of("arcana.saint.menu.unknown_option");
			publish(player, session.spell, page, map, Component.empty());
		} catch (IllegalArgumentException | IllegalStateException failure) {
			try {
				// After a failure the player is checked again and the menu re-sent at the old page
				// and map with the failure as its notice, or generic text when it has no message.
				// If this check throws IllegalStateException, the session is dropped and nothing
				// is sent.
				check(player, session.spell);
				publish(player, session.spell, session.page, session.map,
						failure.getMessage() == null
								? ArcanaText.tr("arcana.saint.menu.action_unavailable")
								: ArcanaText.of(failure));
			}
			catch (IllegalStateException ignored) { SESSIONS.remove(player.getUUID()); }
		}
	}
	/**
	 * Drops a leaving player's menu, so its token no longer matches anything after they rejoin.
	 */
	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		SESSIONS.remove(event.getEntity().getUUID());
	}
	/**
	 * The session map is static, so it is emptied when the server stops.
	 */
	@SubscribeEvent public static void stopped(ServerStoppedEvent event) { SESSIONS.clear(); }
	private SaintMenus() {}
}
