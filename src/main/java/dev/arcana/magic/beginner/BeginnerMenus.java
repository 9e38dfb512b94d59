/*
 * Runs a server-driven option menu for beginner spells. The server builds rows of choices from the
 * player's stored beginner data and spell tier, pages them seven at a time, and sends one page as
 * a JSON string to the client, where it goes to whatever consumer was installed through client.
 * The client answers with Request packets carrying the session token. handle checks that token
 * against the per-player session map, applies the action to the stored data, and publishes the
 * menu again under a fresh token. Sessions last 2400 game ticks from their last publish and are
 * dropped on close, logout, server stop, or when the spell can no longer be used.
 */
package dev.arcana.magic.beginner;

import com.google.gson.JsonElement;

import dev.arcana.magic.blockmimic.BlockMimicry;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.prison.PrisonCapture;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.EffectCures;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "arcana")
public final class BeginnerMenus {

    /**
     * Open menu per player UUID. publish writes an entry and handle reads it, so a Request is
     * acted on only while a matching, unexpired entry exists here.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    /**
     * Client-side sink for received menu JSON. It does nothing until client installs a real
     * consumer, so State packets that arrive earlier are dropped.
     */
    private static Consumer<String> receiver = s -> {
    };

    private BeginnerMenus() {
    }

    /**
     * Replaces the client sink; a null consumer is rejected at once rather than failing later
     * inside a packet handler.
     */
    public static void client(Consumer<String> next) {
        receiver = Objects.requireNonNull(next);
    }

    /**
     * Registers both payloads under network version "1". Each handler defers its work to the main
     * thread with enqueueWork. Client-side work is wrapped in Guard.run, so a failing consumer
     * does not escape the packet handler.
     */
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("1");
        r.playToClient(State.TYPE, State.CODEC, (v, c) -> c.enqueueWork(() -> Guard.run(
                "Beginner spell menu", () -> receiver.accept(v.json))));
        r.playToServer(Request.TYPE, Request.CODEC,
                (v, c) -> c.enqueueWork(() -> handle((ServerPlayer) c.player(), v)));
    }

    /**
     * Throws a refusal unless the player is alive, not spectating, and has learned a spell that
     * BeginnerBalance offers options for. It then runs the time-stop, prison-realm and
     * prison-capture checks in turn, and finally rejects players who are mimicking a block.
     * Callers rely on these throws to close or refuse the menu.
     */
    private static void check(ServerPlayer p, String spell) {
        if (!p.isAlive() || p.isSpectator() || !BeginnerBalance.options(spell)
                || !MagicServer.INSTANCE.profile(p).spells.contains(spell)) throw Refusal.of(
                "arcana.beginner.refusal.learn_first");
        TimeStop.validate(p, spell);
        PrisonRealms.validateSpell(p, spell);
        PrisonCapture.validate(p, spell);
        if (BlockMimicry.active(p)) throw Refusal.of("arcana.beginner.refusal.block_mimicry");
    }

    /**
     * Passing no token makes publish create a fresh one, so reopening a menu ends any earlier
     * session and ignores stale client requests.
     */
    public static void open(ServerPlayer p, String spell) {
        check(p, spell);
        publish(p, spell, 0, Component.empty());
    }

    /**
     * Redraws an open menu after outside changes while keeping its page and token, so the client's
     * next request still matches. Because publish sets a new expiry, each refresh also extends the
     * session by another 2400 ticks.
     */
    public static void refreshIfOpen(ServerPlayer p) {
        Session s = SESSIONS.get(p.getUUID());
        if (s == null || s.expires <= p.server.overworld().getGameTime()) return;
        try {
            check(p, s.spell);
            publish(p, s.spell, s.page, Component.empty(), s.token);
        } catch (IllegalStateException invalid) {
            SESSIONS.remove(p.getUUID());
        }
    }

    /**
     * Builds every option row for the spell, not just the current page. Row keys use a
     * "prefix:value" form that handle parses back when the player chooses. The enabled flag is
     * gated on the evolution tier, and the selected flag mirrors the stored choice. Spells without
     * a case get an empty list.
     */
    private static List<Row> rows(ServerPlayer p, String spell) {
        ArrayList<Row> rows = new ArrayList<>();
        BeginnerData.Player data = BeginnerData.get(p.server).player(p.getUUID());
        int tier = SpellEvolution.tier(p, spell);
        switch (spell) {
            case "arcana:ore_ping" -> {
                rows.add(new Row("ore:any", ArcanaText.tr("arcana.beginner.menu.ore.any"),
                        data.ore.equals("any"), true));
                for (String ore : data.ores)
                    rows.add(new Row("ore:" + ore, OrePing.labelText(ore),
                            data.ore.equals(ore), tier >= 1));
            }
            case "arcana:milk_touch" -> {
                rows.add(new Row("milk:auto", ArcanaText.tr("arcana.beginner.menu.milk.auto"),
                        data.milk.equals("auto"), true));
                // Lists every harmful registered effect whose cures include milk. The 20-tick
                // instance exists only so its cure set can be queried.
                for (var entry : BuiltInRegistries.MOB_EFFECT.holders().toList()) {
                    MobEffect effect = entry.value();
                    if (effect.getCategory() != MobEffectCategory.HARMFUL
                            || !new MobEffectInstance(entry, 20).getCures().contains(EffectCures.MILK)) continue;
                    String id = entry.key().location().toString();
                    rows.add(new Row("milk:" + id, effect.getDisplayName(), data.milk.equals(id),
                            tier >= 1));
                }
            }
            case "arcana:experience_gather" -> {
                rows.add(new Row("xp:self", ArcanaText.tr("arcana.beginner.menu.xp.self"),
                        data.xpMode.equals("self"), true));
                rows.add(new Row("xp:store", ArcanaText.tr("arcana.beginner.menu.xp.store"),
                        data.xpMode.equals("store"), tier >= 2));
                // Offers every other living, non-spectating player in the same level within 32
                // blocks. Squared distance is compared with 32*32 = 1024, so a player 31 blocks
                // away is listed and one 33 blocks away is not.
                for (ServerPlayer other : p.serverLevel().players()) {
                    if (other == p || !other.isAlive() || other.isSpectator()
                            || other.distanceToSqr(p) > 32.0 * 32.0) continue;
                    rows.add(new Row("player:" + other.getUUID(), ArcanaText.tr(
                            "arcana.beginner.menu.xp.player", ArcanaText.user(
                            other.getGameProfile().getName())),
                            data.xpMode.equals("player") && other.getUUID().equals(data.recipient),
                            tier >= 1));
                }
            }
            case "arcana:chest_reach" -> {
                rows.add(new Row("mode:deposit", ArcanaText.tr("arcana.beginner.menu.chest.deposit"),
                        data.chestMode.equals("deposit"), true));
                rows.add(new Row("mode:retrieve", ArcanaText.tr("arcana.beginner.menu.chest.retrieve"),
                        data.chestMode.equals("retrieve"), tier >= 1));
                // Below tier 2 only the first marked container can be picked and it always shows
                // as selected. At tier 1 with three marks, only "chest:0" is enabled and selected,
                // whatever data.chest holds.
                for (int i = 0; i < data.chests.size(); i++) {
                    GlobalPos at = data.chests.get(i);
                    rows.add(new Row("chest:" + i, ArcanaText.tr(
                            "arcana.beginner.menu.chest.container", ArcanaText.num(i + 1),
                            at.pos().toShortString()), i == (tier >= 2 ? data.chest : 0),
                            tier >= 2 || i == 0));
                }
                if (!data.chests.isEmpty()) {
                    rows.add(new Row("unmark", ArcanaText.tr("arcana.beginner.menu.chest.unmark"), false, true));
                    // Lists the non-empty slots of the selected container when it is in range. If
                    // the lookup refuses, the menu still opens and simply has no item rows.
                    try {
                        var inventory = ChestReach.container(p, ChestReach.selected(p, tier), BeginnerBalance.range(
                                spell, SpellMastery.level(p, spell)));
                        for (int i = 0; i < inventory.getContainerSize(); i++) {
                            ItemStack item = inventory.getItem(i);
                            if (!item.isEmpty()) rows.add(new Row("item:" + i, ArcanaText.tr(
                                    "arcana.beginner.menu.chest.item", ArcanaText.num(item.getCount()),
                                    item.getHoverName()),
                                    data.slot == i && data.chestMode.equals("retrieve"), tier >= 1));
                        }
                    } catch (IllegalStateException ignored) {
                    }
                }
            }
            default -> {
            }
        }
        return rows;
    }

    private static void publish(ServerPlayer p, String spell, int requested, Component notice) {
        publish(p, spell, requested, notice, null);
    }

    /**
     * Keeps a label as formatted JSON only while its serialized length fits the limit. Otherwise
     * it falls back to plain English text cut to 110 characters. This bounds each part of the
     * State string, which the codec caps at 16384 characters.
     */
    private static JsonElement text(Component c, int limit, HolderLookup.Provider registries) {
        JsonElement json = ArcanaText.json(c, registries);
        if (json.toString().length() <= limit) return json;
        String english = ArcanaText.english(c);
        return ArcanaText.json(Component.literal(
                english.length() > 110 ? english.substring(0, 110) : english), registries);
    }

    /**
     * Rebuilds all rows, then sends one page of them and records the session before sending. With
     * 15 rows there are ceilDiv(15, 7) = 3 pages. A requested page of 5 clamps to 2, which skips
     * 14 rows and sends 1. With no rows there is still one empty page 0.
     */
    private static void publish(ServerPlayer p, String spell, int requested, Component notice,
                                UUID retainedToken) {
        List<Row> rows = rows(p, spell);
        int pages = Math.max(1, Math.ceilDiv(rows.size(), 7));
        int page = Math.clamp(requested, 0, pages - 1);
        // A null token means a new session. handle always passes null, so each accepted action
        // invalidates the token the client used for it.
        UUID token = retainedToken == null ? UUID.randomUUID() : retainedToken;
        SESSIONS.put(p.getUUID(), new Session(spell, token, page,
                p.server.overworld().getGameTime() + 2400L));
        RegistryAccess registries = p.registryAccess();
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        json.addProperty("spell", spell);
        json.add("title", ArcanaText.json(ArcanaText.spell(
                MagicCatalog.INSTANCE.spell(spell)), registries));
        json.addProperty("token", token.toString());
        json.addProperty("page", page);
        json.addProperty("pages", pages);
        json.addProperty("tier", SpellEvolution.tier(p, spell));
        json.addProperty("unlocked", SpellEvolution.unlocked(p, spell));
        json.addProperty("bank", BeginnerData.get(p.server).player(p.getUUID()).bank);
        json.add("notice", text(notice, 2000, registries));
        // Spells without their own hint key fall through to the milk hint.
        json.add("hint", ArcanaText.json(ArcanaText.tr(switch (spell) {
            case "arcana:ore_ping" -> "arcana.beginner.menu.hint.ore";
            case "arcana:chest_reach" -> "arcana.beginner.menu.hint.chest";
            case "arcana:experience_gather" -> "arcana.beginner.menu.hint.xp";
            default -> "arcana.beginner.menu.hint.milk";
        }), registries));
        var values = new com.google.gson.JsonArray();
        rows.stream().skip(page * 7L).limit(7).forEach(row -> {
            var value = new com.google.gson.JsonObject();
            value.addProperty("key", row.key);
            value.add("label", text(row.label, 1200, registries));
            value.addProperty("selected", row.selected);
            value.addProperty("enabled", row.enabled);
            values.add(value);
        });
        json.add("rows", values);
        PacketDistributor.sendToPlayer(p, new State(json.toString()));
    }

    /**
     * Ignores requests without a live session, with a mismatched token, or received after the
     * expiry tick. A refused action republishes the previous page with the refusal as a notice. If
     * the spell is no longer usable at all, the session ends and an error notice is sent instead.
     */
    private static void handle(ServerPlayer p, Request request) {
        Session session = SESSIONS.get(p.getUUID());
        if (session == null || !session.token.equals(request.token)
                || session.expires < p.server.overworld().getGameTime()) return;
        if (request.action.equals("close")) {
            SESSIONS.remove(p.getUUID());
            return;
        }
        try {
            check(p, session.spell);
            // Channelling refuses the action but keeps the menu open, since the catch below
            // republishes it.
            if (MagicServer.INSTANCE.channelling(p)) throw Refusal.of(
                    "arcana.beginner.refusal.channelling");
            // The session is removed before the action runs. A nested call that throws therefore
            // cannot leave the old token usable; the catch or the final publish installs a new
            // session.
            SESSIONS.remove(p.getUUID());
            BeginnerData store = BeginnerData.get(p.server);
            BeginnerData.Player data = store.player(p.getUUID());
            int page = session.page;
            if (request.action.equals("page")) {
                // The requested page is not range-checked here; publish clamps it to the pages
                // that exist.
                page = request.amount;
            } else if (request.action.equals("release")
                    && session.spell.equals("arcana:experience_gather")) {
                ExperienceGather.release(p, request.amount);
            } else if (request.action.equals("cast")) {
                MagicServer.INSTANCE.beginBeginnerSpell(p, session.spell);
            } else if (request.action.equals("choose")) {
                // The choice is matched against rows rebuilt right now, so only keys that the
                // current tier and data enable are accepted. A disabled or vanished option is
                // refused, whatever the client sent.
                Row row = rows(p, session.spell).stream()
                        .filter(r -> r.key.equals(request.key) && r.enabled).findFirst()
                        .orElseThrow(() -> Refusal.of("arcana.beginner.refusal.option_unavailable"));
                String key = row.key;
                // The prefix lengths match the key prefixes built in rows; for example "ore:iron"
                // stores "iron". An "xp:" key stores "self" or "store".
                if (key.startsWith("ore:")) data.ore = key.substring(4);
                else if (key.startsWith("milk:")) data.milk = key.substring(5);
                else if (key.startsWith("xp:")) data.xpMode = key.substring(3);
                else if (key.startsWith("player:")) {
                    data.xpMode = "player";
                    data.recipient = UUID.fromString(key.substring(7));
                } else if (key.startsWith("chest:")) {
                    // Switching container resets the chosen slot and returns to the first page,
                    // because the item rows now describe a different inventory.
                    data.chest = Integer.parseInt(key.substring(6));
                    data.slot = 0;
                    page = 0;
                } else if (key.startsWith("item:")) {
                    data.slot = Integer.parseInt(key.substring(5));
                    data.chestMode = "retrieve";
                } else if (key.startsWith("mode:")) data.chestMode = key.substring(5);
                else if (key.equals("unmark")) {
                    // This is an index removal, using the same tier rule as rows: at tier 2 or
                    // above the selected container is removed, below that the first one. The
                    // selection then resets to the first container.
                    data.chests.remove(SpellEvolution.tier(p, session.spell) >= 2 ? data.chest : 0);
                    data.chest = 0;
                    page = 0;
                }
                store.setDirty();
            } else throw new IllegalArgumentException("Unknown menu action");
            publish(p, session.spell, page, Component.empty());
        } catch (IllegalArgumentException | IllegalStateException refused) {
            try {
                check(p, session.spell);
                // The failed action's page is shown again, so a refused page change leaves the
                // player where they were.
                publish(p, session.spell, session.page, refused.getMessage() == null
                        ? ArcanaText.tr("arcana.beginner.menu.action_unavailable")
                        : ArcanaText.of(refused));
            } catch (IllegalStateException unavailable) {
                SESSIONS.remove(p.getUUID());
                MagicServer.notice(p, "ERROR", ArcanaText.of(unavailable));
            }
        }
    }

    /**
     * Drops the player's menu session and clears HungerBite state for server players when they log
     * out.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        SESSIONS.remove(event.getEntity().getUUID());
        if (event.getEntity() instanceof ServerPlayer p) HungerBite.clear(p);
    }

    /**
     * The session map is static, so it is emptied when the server stops and no entries carry over
     * to the next server started in the same process.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        SESSIONS.clear();
    }

    /**
     * expires is an overworld game time; publish sets it 2400 ticks past the time of publishing.
     */
    private record Session(String spell, UUID token, int page, long expires) {
    }

    /**
     * key is what the client sends back with a "choose" action; label is the display text, and
     * selected and enabled drive the client's rendering.
     */
    private record Row(String key, Component label, boolean selected, boolean enabled) {
    }

    /**
     * Carries the whole menu as one JSON string, written and read with a 16384-character cap.
     */
    public record State(String json) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(ResourceLocation.parse("arcana:beginner_menu"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
                (b, v) -> b.writeUtf(v.json, 16384), b -> new State(b.readUtf(16384)));

        @Override
        public Type<State> type() {
            return TYPE;
        }
    }

    /**
     * Client action. token must match the open session; action is the verb handle branches on; key
     * names a row for "choose"; and amount is a page number for "page" or a quantity for
     * "release".
     */
    public record Request(UUID token, String action, String key, int amount)
            implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.parse(
                "arcana:beginner_menu_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of((b, v) -> {
            b.writeUUID(v.token);
            b.writeUtf(v.action, 16);
            b.writeUtf(v.key, 256);
            b.writeVarInt(v.amount);
        }, b -> new Request(b.readUUID(), b.readUtf(16), b.readUtf(256), b.readVarInt()));

        /**
         * Decoded packets pass through this constructor too. Actions over 16 characters, keys over
         * 256, or amounts outside 0 to 1,000,000 fail during decoding, before handle ever runs.
         */
        public Request {
            Objects.requireNonNull(token);
            if (action.length() > 16 || key.length() > 256 || amount < 0 || amount > 1_000_000)
                throw new IllegalArgumentException("Invalid spell option");
        }

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }
}
