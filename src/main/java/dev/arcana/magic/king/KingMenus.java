/*
 * Runs a paged server-side menu for a small set of King spells: open validates the player and
 * publishes the current rows to the client as a JSON State payload, and the client answers with a
 * Request carrying the token from that payload. handle accepts a request only while the player's
 * stored Session matches its token and has not expired. It pages, starts a cast or applies a
 * choice, then publishes again with a new token. Rows are rebuilt each time from KingData choices
 * and the player's active KingFields field, and choose edits those choices in place before marking
 * the data dirty.
 */
package dev.arcana.magic.king;

import static dev.arcana.text.ArcanaText.num;
import static dev.arcana.text.ArcanaText.school;
import static dev.arcana.text.ArcanaText.tr;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.arcana.magic.blockmimic.BlockMimicry;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.prison.PrisonCapture;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.saint.SaintTargets;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "arcana")
public final class KingMenus {
    /**
     * One pending menu per player; each publish replaces it with a new token, so only requests
     * from the newest menu are accepted.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * A no-op until client installs a consumer, so any State payload received before then is
     * dropped.
     */
    private static Consumer<String> receiver = v -> {};

    public static void client(Consumer<String> next) { receiver = next; }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent e) {
        PayloadRegistrar r = e.registrar("1");
        // Both handlers queue their work with enqueueWork rather than running it directly in the
        // payload callback.
        r.playToClient(State.TYPE, State.CODEC, (v, c) -> c.enqueueWork(() -> receiver.accept(v.json)));
        r.playToServer(Request.TYPE, Request.CODEC, (v, c) -> c.enqueueWork(() -> handle((ServerPlayer) c.player(), v)));
    }

    /**
     * Each refusal comes out as a thrown exception. The order runs from basic state to learned
     * spell, then the time-stop, prison and realm validators, and finally block mimicry.
     */
    private static void check(ServerPlayer p, String id) {
        if (!p.isAlive() || p.isSpectator() || !KingBalance.SPELLS.contains(id)
                || !MagicServer.INSTANCE.profile(p).spells.contains(id)) throw Refusal.of("arcana.king.refusal.not_learned");
        TimeStop.validate(p, id); PrisonCapture.validate(p, id); PrisonRealms.validateSpell(p, id);
        if (BlockMimicry.active(p)) throw Refusal.of("arcana.king.refusal.block_mimicry");
    }

    public static void open(ServerPlayer p, String id) {
        check(p, id);
        publish(p, id, 0, Component.empty());
    }

    /**
     * Row keys are the values choose matches on, and the list order decides which page each row
     * lands on. Dismiss is always added last and always enabled.
     */
    private static List<Row> rows(ServerPlayer p, String id) {
        List<Row> rows = new ArrayList<>();
        KingData.Choices c = KingData.get(p.server).choices(p.getUUID());
        int tier = SpellEvolution.tier(p, id);
        KingFields.Field field = KingFields.active(p, id);
        if (id.equals("arcana:spatial_rupture")) {
            // The crack rows are enabled only while this spell has an active field of tier 1 or
            // higher.
            boolean cracks = field != null && field.tier >= 1;
            rows.add(new Row("select", tr("arcana.king.menu.crack.select", num(c.crack + 1)), false, cracks));
            rows.add(new Row("move", tr("arcana.king.menu.crack.move"), false, cracks));
            rows.add(new Row("left", tr("arcana.king.menu.crack.left"), false, cracks));
            rows.add(new Row("right", tr("arcana.king.menu.crack.right"), false, cracks));
            rows.add(new Row("align", tr("arcana.king.menu.crack.align"), false, cracks));
        }
        // The number of burst rows grows with mastery: level 5 gives 4 + 5 / 2 = 6 rows, keyed
        // type:0 to type:5. Each row is enabled at evolution tier 1 or higher.
        if (id.equals("arcana:arcane_bombardment")) for (int i = 0; i < 4 + SpellMastery.level(p, id) / 2; i++) rows.add(new Row("type:" + i,
                tr("arcana.king.menu.burst", num(i + 1), school(c.types.get(i))), false, tier >= 1));
        if (id.equals("arcana:earthquake_crown") || id.equals("arcana:tsunami_march") || id.equals("arcana:citadel_of_mercy")) {
            rows.add(new Row("size", tr("arcana.king.menu.size", num(c.size)), false, true));
            rows.add(new Row("protect", tr("arcana.king.menu.protect"), false, true));
            if (id.equals("arcana:earthquake_crown")) rows.add(new Row("focus", tr("arcana.king.menu.focus"), false, tier >= 1));
            // Adds one remove row per saved mark, labelled by whether it is a focus or a protected
            // mark.
            for (KingData.Mark mark : c.marks) rows.add(new Row("remove:" + mark.id(),
                    tr(mark.focus() ? "arcana.king.menu.remove.focus" : "arcana.king.menu.remove.protected", mark.at().pos().toShortString()), false, true));
        }
        rows.add(new Row("dismiss", tr("arcana.king.menu.dismiss"), false, true));
        return rows;
    }

    private static void publish(ServerPlayer p, String id, int requested, Component notice) {
        List<Row> rows = rows(p, id);
        // Seven rows per page with at least one page: 12 rows give ceilDiv(12, 7) = 2 pages, and a
        // requested page of 5 is clamped to 1.
        int pages = Math.max(1, Math.ceilDiv(rows.size(), 7));
        int page = Math.clamp(requested, 0, pages - 1);
        UUID token = UUID.randomUUID();
        // The session expires 2400 ticks after the current overworld game time.
        SESSIONS.put(p.getUUID(), new Session(id, token, page, p.server.overworld().getGameTime() + 2400));
        JsonObject j = new JsonObject();
        j.addProperty("spell", id); j.add("title", ArcanaText.json(ArcanaText.spell(MagicCatalog.INSTANCE.spell(id)), p.registryAccess())); j.addProperty("token", token.toString());
        j.addProperty("page", page); j.addProperty("pages", pages); j.add("notice", ArcanaText.json(notice, p.registryAccess()));
        // Earthquake crown, tsunami march and any other id share the default marks hint.
        j.add("hint", ArcanaText.json(tr(switch (id) {
            case "arcana:spatial_rupture" -> "arcana.king.menu.hint.space";
            case "arcana:arcane_bombardment" -> "arcana.king.menu.hint.arcane";
            case "arcana:citadel_of_mercy" -> "arcana.king.menu.hint.mercy";
            default -> "arcana.king.menu.hint.marks";
        }), p.registryAccess()));
        JsonArray a = new JsonArray();
        rows.stream().skip(page * 7L).limit(7).forEach(r -> {
            JsonObject v = new JsonObject(); v.addProperty("key", r.key); v.add("label", ArcanaText.json(r.label, p.registryAccess()));
            v.addProperty("selected", r.selected); v.addProperty("enabled", r.enabled); a.add(v);
        });
        j.add("rows", a);
        PacketDistributor.sendToPlayer(p, new State(j.toString()));
    }

    /**
     * Requests with no session, a wrong token or an expired session are ignored without any reply.
     * close removes the session and publishes nothing.
     */
    private static void handle(ServerPlayer p, Request r) {
        Session s = SESSIONS.get(p.getUUID());
        if (s == null || !s.token.equals(r.token) || s.until < p.server.overworld().getGameTime()) return;
        if (r.action.equals("close")) { SESSIONS.remove(p.getUUID()); return; }
        try {
            check(p, s.spell);
            if (MagicServer.INSTANCE.channelling(p)) throw Refusal.of("arcana.king.refusal.channelling");
            // The session is removed before the action, so if the action fails and the player then
            // fails the recheck below, the menu stays closed.
            SESSIONS.remove(p.getUUID());
            int page = s.page;
            // The page number is used as sent, because publish clamps it to the valid range.
            if (r.action.equals("page")) page = r.value;
            else if (r.action.equals("cast")) MagicServer.INSTANCE.beginKingSpell(p, s.spell);
            else if (r.action.equals("choose")) {
                // The key is matched against rows rebuilt now, not against the rows last shown, so
                // a row disabled since then is refused.
                Row row = rows(p, s.spell).stream().filter(v -> v.key.equals(r.key) && v.enabled).findFirst()
                        .orElseThrow(() -> Refusal.of("arcana.king.refusal.option_unavailable"));
                choose(p, s.spell, row.key);
            } else throw new IllegalStateException("Unknown King spell action.");
            // Success republishes on the new page for page actions and on the old page otherwise,
            // with a new token.
            publish(p, s.spell, page, Component.empty());
        } catch (IllegalArgumentException | IllegalStateException failure) {
            try { check(p, s.spell); publish(p, s.spell, s.page, failure.getMessage() == null
                    ? tr("arcana.king.menu.action_unavailable") : ArcanaText.of(failure));
            } catch (IllegalStateException unavailable) { SESSIONS.remove(p.getUUID()); }
        }
    }

    /**
     * Public entry point that repeats check and the row-enabled test itself, so calls from outside
     * handle are validated too.
     */
    public static void choose(ServerPlayer p, String id, String key) {
        check(p, id);
        if (rows(p, id).stream().noneMatch(r -> r.key.equals(key) && r.enabled))
            throw Refusal.of("arcana.king.refusal.option_unavailable");
        KingData data = KingData.get(p.server);
        KingData.Choices c = data.choices(p.getUUID());
        KingFields.Field f = KingFields.active(p, id);
        if (key.equals("dismiss")) {
            KingFields.dismiss(p, id);
            if (id.equals("arcana:citadel_of_mercy")) KingCitadel.dismiss(p, false);
        } else if (key.equals("size")) c.size = c.size >= 32 ? 4 : c.size + 4;
        else if (key.equals("protect") || key.equals("focus")) {
            if (c.marks.size() >= 16) throw Refusal.of("arcana.king.refusal.marks_full");
            // The mark is placed at the surface point found within 128 blocks, in the player's
            // current dimension, and takes the current size as its radius.
            GlobalPos at = GlobalPos.of(p.level().dimension(), BlockPos.containing(SaintTargets.surface(p, 128)));
            c.marks.add(new KingData.Mark(UUID.randomUUID(), at, c.size, key.equals("focus")));
            KingVisuals.send(p.serverLevel(), new KingVisuals.Effect(p.level().dimension().location(), UUID.randomUUID(),
                    p.getUUID(), key.equals("focus") ? 0 : 5, 5, 0, 0, Vec3.atCenterOf(at.pos()), new Vec3(0, 0, 1), c.size, p.level().getGameTime(), 100, List.of(), List.of()));
        } else if (key.startsWith("remove:")) { UUID mark = UUID.fromString(key.substring(7)); c.marks.removeIf(m -> m.id().equals(mark)); }
        else if (key.startsWith("type:")) { int i = Integer.parseInt(key.substring(5)); List<String> m = KingWorld.discovered(p);
            c.types.set(i, m.get((m.indexOf(c.types.get(i)) + 1) % m.size())); }
        else if (f != null && !f.cracks.isEmpty()) {
            // The stored index is reduced modulo the current crack count, because that count may
            // have shrunk since the index was saved.
            c.crack %= f.cracks.size();
            if (key.equals("select")) c.crack = (c.crack + 1) % f.cracks.size();
            else { KingFields.Crack crack = f.cracks.get(c.crack);
                // The crack is rebuilt around its midpoint, with half being the vector from the
                // center to end b.
                Vec3 center = crack.a.lerp(crack.b, 0.5), half = crack.b.subtract(crack.a).scale(0.5);
                // The new center sits 3 blocks above the surface target, and the move is refused
                // when it lies more than twice the field radius from the field center: radius 10
                // allows up to 20 blocks.
                if (key.equals("move")) { center = SaintTargets.surface(p, 128).add(0, 3, 0); if (center.distanceToSqr(f.at) > f.radius * f.radius * 4.0) throw Refusal.of("arcana.king.refusal.crack_range"); }
                else if (key.equals("align")) half = p.getLookAngle().scale(half.length());
                else half = half.yRot((float) (key.equals("left") ? 0.261799 : -0.261799));
                // Both ends are rebuilt symmetrically around the center, so moving or rotating
                // keeps the crack's length, and align keeps it through half.length().
                crack.a = center.subtract(half); crack.b = center.add(half);
            } KingFields.sync(f, 1);
        }
        // Runs for every key that gets this far, dismiss included.
        data.setDirty();
    }

    /**
     * Drops the player's pending menu, so any later request with the old token is ignored.
     */
    public static void logout(UUID id) { SESSIONS.remove(id); }
    public static void clear() { SESSIONS.clear(); }

    private record Session(String spell, UUID token, int page, long until) {}
    private record Row(String key, Component label, boolean selected, boolean enabled) {}
    public record State(String json) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(ResourceLocation.parse("arcana:king_menu"));
        /**
         * The JSON string is capped at 32768 characters in both directions.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of((b, v) -> b.writeUtf(v.json, 32768), b -> new State(b.readUtf(32768)));
        public Type<State> type() { return TYPE; }
    }
    public record Request(UUID token, String action, String key, int value) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.parse("arcana:king_menu_action"));
        /**
         * action is capped at 16 characters and key at 80; the longest key built here, "remove:"
         * plus a UUID, is 43 characters.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of((b, v) -> { b.writeUUID(v.token); b.writeUtf(v.action, 16); b.writeUtf(v.key, 80); b.writeInt(v.value); },
                b -> new Request(b.readUUID(), b.readUtf(16), b.readUtf(80), b.readInt()));
        public Type<Request> type() { return TYPE; }
    }
    private KingMenus() {}
}
