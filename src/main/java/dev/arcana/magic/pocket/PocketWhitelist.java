/*
 * Decides who may stay inside an owner's pocket. It keeps each owner's guest list in that owner's
 * PocketRealms cell, and it changes that list from both a client packet and the /arcana pocket
 * whitelist command. enable, add and remove change the cell, mark the records dirty and then call
 * evict, which sends out anyone admits now rejects. save and load turn the guest map into NBT and
 * back. On the client, a Request is queued onto the server thread, handle throttles and runs it,
 * and send returns a State that reaches whatever consumer listen installed. All of this shares two
 * static structures: requests, which throttles each player, and resolving, which marks an
 * asynchronous name lookup for an owner.
 */
package dev.arcana.magic.pocket;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The pocket whitelist: which players may be inside a pocket. Owners are never shut out
 * of their own pocket. It is run from {@code /arcana pocket whitelist} or, on the client,
 * through {@link #request} and {@link #listen}.
 *
 * <p>Enforcement is by ejection: players no longer admitted are sent out of the pocket.
 */
@EventBusSubscriber(modid = "arcana")
public final class PocketWhitelist {

    /** How many players one pocket keeps on its list. */
    public static final int MAX_GUESTS = 64;

    /** Feature name for {@code Guard}. */
    public static final String FEATURE = "Pocket whitelist";

    /** Ticks a player must wait between requests that are not {@link #REFRESH}. */
    private static final int REQUEST_INTERVAL = 4;

    /** The earliest tick of the next allowed {@link Request} per player. */
    private static final Map<UUID, Long> requests = new HashMap<>();

    /**
     * Owners whose added name is being looked up in the profile cache right now, so only
     * one lookup per owner runs at a time.
     */
    private static final Set<UUID> resolving = new HashSet<>();

    // -------------------------------------------------------------------------
    // Rules
    // -------------------------------------------------------------------------

    /** Whether {@code player} may be inside {@code owner}'s pocket. */
    static boolean admits(PocketRealms.Cell cell, UUID owner, UUID player) {
        // A missing cell or a switched-off whitelist admits everyone, so a pocket with no record
        // is open.
        if (cell == null || !cell.whitelist) return true;
        // The owner is matched by UUID before the guest keys. The stored name is not used here.
        // For example, with the whitelist on and guests {A}, a visitor B who is not the owner gets
        // false.
        return owner.equals(player) || cell.guests.containsKey(player);
    }

    /** Switches the whitelist on or off; does nothing if it already is. */
    static Component enable(ServerPlayer owner, boolean on) {
        PocketRealms records = PocketRealms.get(owner.server);
        PocketRealms.Cell cell = records.allocate(owner.getUUID());
        // Asking for the current state only returns a notice. Nothing is marked dirty and nobody
        // is evicted.
        if (cell.whitelist == on) {
            return ArcanaText.tr(on
                    ? "arcana.pocket.whitelist.already_on"
                    : "arcana.pocket.whitelist.already_off");
        }
        cell.whitelist = on;
        records.setDirty();
        // Only switching on can shut people out. Switching off admits everyone, so no eviction is
        // needed.
        if (on) evict(owner, cell);
        return ArcanaText.tr(on ? "arcana.pocket.whitelist.on" : "arcana.pocket.whitelist.off");
    }

    /**
     * Adds {@code name} to {@code owner}'s whitelist. A player who is online resolves at
     * once; anyone else is looked up asynchronously in the profile cache.
     */
    static void add(ServerPlayer owner, String name, Consumer<Component> done, Consumer<Component> refused) {
        // A null name is refused here as well. For example, "Ab_1" passes, while "a-b" or any
        // 17-character name is refused before any lookup.
        if (name == null || !name.matches("[A-Za-z0-9_]{1,16}")) {
            refused.accept(ArcanaText.tr("arcana.pocket.whitelist.bad_name"));
            return;
        }
        // The exact-name match on an online player gives a profile at once, so done or refused
        // runs before add returns.
        ServerPlayer online = owner.server.getPlayerList().getPlayerByName(name);
        if (online != null) {
            finish(owner, online.getGameProfile(), done, refused);
            return;
        }
        // One lookup per owner at a time; callers check resolving to report a pending lookup.
        if (!resolving.add(owner.getUUID())) {
            refused.accept(ArcanaText.tr("arcana.pocket.whitelist.lookup_busy"));
            return;
        }
        // The result is handled back on the server thread.
        owner.server.getProfileCache().getAsync(name).whenComplete((result, error) ->
                owner.server.execute(() -> {
                    // The owner is cleared first, so a failed lookup or a departed owner still
                    // frees the slot for the next lookup.
                    resolving.remove(owner.getUUID());
                    // An owner who has left gets no message, and the result is dropped.
                    if (owner.isRemoved()) return;
                    // A thrown error, a null result and an empty Optional all give the same
                    // not-found reply.
                    if (error != null || result == null || result.isEmpty()) {
                        refused.accept(ArcanaText.tr("arcana.pocket.whitelist.not_found"));
                        return;
                    }
                    finish(owner, result.get(), done, refused);
                }));
    }

    private static void finish(ServerPlayer owner, GameProfile profile,
                               Consumer<Component> done, Consumer<Component> refused) {
        // The owner cannot list themselves; admits already lets the owner in.
        if (profile.getId().equals(owner.getUUID())) {
            refused.accept(ArcanaText.tr("arcana.pocket.whitelist.own_pocket"));
            return;
        }
        PocketRealms records = PocketRealms.get(owner.server);
        PocketRealms.Cell cell = records.allocate(owner.getUUID());
        // The duplicate check is by UUID, so the same player is caught even under a different
        // name.
        if (cell.guests.containsKey(profile.getId())) {
            refused.accept(ArcanaText.tr("arcana.pocket.whitelist.already_listed",
                    ArcanaText.user(profile.getName())));
            return;
        }
        // The cap is checked after the duplicate check. With 64 guests, adding a listed player
        // reports already_listed, and adding a new one reports full.
        if (cell.guests.size() >= MAX_GUESTS) {
            refused.accept(ArcanaText.tr("arcana.pocket.whitelist.full", ArcanaText.num((long) MAX_GUESTS)));
            return;
        }
        // The name kept is the profile name at the time of adding. It is used only for display and
        // for the remove command's lookup.
        cell.guests.put(profile.getId(), profile.getName());
        records.setDirty();
        done.accept(ArcanaText.tr("arcana.pocket.whitelist.added", ArcanaText.user(profile.getName())));
    }

    /** Removes {@code guest}; if the whitelist is on, anyone no longer admitted is sent out. */
    static Component remove(ServerPlayer owner, UUID guest) {
        PocketRealms records = PocketRealms.get(owner.server);
        // find does not create a cell. Both a missing cell and an unlisted guest end in the same
        // refusal.
        PocketRealms.Cell cell = records.find(owner.getUUID());
        String name = cell == null ? null : cell.guests.remove(guest);
        // The refusal is thrown to the caller: handle wraps the call in a try/catch, and
        // removeCommand wraps it in Guard.always.
        if (name == null) throw Refusal.of("arcana.pocket.whitelist.not_on_list");
        records.setDirty();
        // With the whitelist off, removing a guest changes who is listed but nobody has to leave.
        if (cell.whitelist) evict(owner, cell);
        return ArcanaText.tr("arcana.pocket.whitelist.removed", ArcanaText.user(name));
    }

    /** Sends everyone inside {@code owner}'s pocket who is no longer admitted back out. */
    private static void evict(ServerPlayer owner, PocketRealms.Cell cell) {
        // The loop runs over a copy of the player list, so players being sent out do not disturb
        // the iteration.
        for (ServerPlayer player : List.copyOf(owner.server.getPlayerList().getPlayers())) {
            // Only players inside a pocket whose visit record names this owner are considered. A
            // visit with no owner UUID is skipped.
            if (!PocketRifts.isInside(player)) continue;
            CompoundTag visit = player.getPersistentData().getCompound("arcana_pocket_visit");
            if (!visit.hasUUID("owner")
                    || !visit.getUUID("owner").equals(owner.getUUID())) continue;
            // Invaders are not ejected by the whitelist.
            boolean invader = visit.getBoolean("invader");
            // A player is sent out only when both checks fail: admits rejects them and they are
            // not flagged as an invader.
            if (!admits(cell, owner.getUUID(), player.getUUID()) && !invader) {
                sendOut(player);
            }
        }
    }

    /** Tells {@code player} why and takes them out of the pocket. */
    static void sendOut(ServerPlayer player) {
        // The reason shows on the action bar (the overlay flag is true) before the player is moved
        // out.
        player.displayClientMessage(ArcanaText.tr("arcana.pocket.whitelist.not_listed"), true);
        PocketRifts.leave(player);
    }

    // -------------------------------------------------------------------------
    // Save format
    // -------------------------------------------------------------------------

    /** Writes {@code guests} as the save holds them, {@code {id, name}} compounds. */
    static ListTag save(Map<UUID, String> guests) {
        // Entries are written in the map's iteration order. A LinkedHashMap from load therefore
        // keeps its order across saves.
        ListTag list = new ListTag();
        for (Map.Entry<UUID, String> guest : guests.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("id", guest.getKey());
            entry.putString("name", guest.getValue());
            list.add(entry);
        }
        return list;
    }

    /** Reads a guest list back, capped at {@link #MAX_GUESTS}. */
    static Map<UUID, String> load(ListTag list) {
        LinkedHashMap<UUID, String> out = new LinkedHashMap<>();
        // Reading stops once 64 entries are kept. Entries without an id are skipped and do not
        // count, so 70 valid entries load as the first 64.
        for (int i = 0; i < list.size() && out.size() < MAX_GUESTS; i++) {
            CompoundTag entry = list.getCompound(i);
            if (!entry.hasUUID("id")) continue;
            // A repeated id keeps one entry, with the later name.
            out.put(entry.getUUID("id"), entry.getString("name"));
        }
        return out;
    }

    // -------------------------------------------------------------------------
    // Client requests and state sync
    // -------------------------------------------------------------------------

    public static final byte REFRESH = 0;
    /**
     * These are the action codes carried in Request.action. handle switches on them and refuses
     * any other byte.
     */
    public static final byte ON = 1;
    public static final byte OFF = 2;
    public static final byte ADD = 3;
    public static final byte REMOVE = 4;

    /** One pocket's whitelist as sent to its owner. */
    public record State(boolean whitelist, List<Guest> guests) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("arcana", "pocket_whitelist"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
                (buf, s) -> {
                    // Wire layout: the flag, a varint count, then each guest's UUID and a name of
                    // up to 16 characters.
                    buf.writeBoolean(s.whitelist);
                    buf.writeVarInt(s.guests.size());
                    for (Guest g : s.guests) {
                        buf.writeUUID(g.id);
                        buf.writeUtf(g.name, 16);
                    }
                },
                buf -> {
                    boolean whitelist = buf.readBoolean();
                    // The count read is clamped to MAX_GUESTS, so a large count cannot make the
                    // reader allocate or loop past 64 guests.
                    int count = Math.min(buf.readVarInt(), MAX_GUESTS);
                    ArrayList<Guest> guests = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        guests.add(new Guest(buf.readUUID(), buf.readUtf(16)));
                    }
                    return new State(whitelist, guests);
                });
        @Override public Type<State> type() { return TYPE; }
    }

    /**
     * One listed player as shown to the client: the UUID key and the stored name.
     */
    public record Guest(UUID id, String name) {}

    /**
     * A whitelist action from the client; {@code value} is a player name for {@link #ADD}
     * and a UUID for {@link #REMOVE}.
     */
    public record Request(byte action, String value) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("arcana", "pocket_whitelist_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of(
                (buf, r) -> {
                    buf.writeByte(r.action);
                    // A limit of 36 characters fits a hyphenated UUID string for REMOVE and a
                    // 16-character name for ADD.
                    buf.writeUtf(r.value, 36);
                },
                buf -> new Request(buf.readByte(), buf.readUtf(36)));
        @Override public Type<Request> type() { return TYPE; }
    }

    /**
     * This client-side handler starts as a no-op, so States that arrive before anything calls
     * listen are dropped.
     */
    private static Consumer<State> states = state -> {};

    /** Sets the handler for incoming {@link State}s; {@code null} resets it to a no-op. */
    public static void listen(Consumer<State> handler) {
        states = handler == null ? state -> {} : handler;
    }

    /** Asks the server to apply an action and send the state back. */
    public static void request(byte action, String value) {
        // A null value is sent as an empty string, so the codec always has a string to write.
        PacketDistributor.sendToServer(new Request(action, value == null ? "" : value));
    }

    /** Reads {@code owner}'s own cell and sends it. */
    private static void send(ServerPlayer owner) {
        // find is used so a refresh never creates a cell. With no cell, the owner gets an off
        // whitelist and an empty list.
        PocketRealms.Cell cell = PocketRealms.get(owner.server).find(owner.getUUID());
        ArrayList<Guest> guests = new ArrayList<>();
        if (cell != null) cell.guests.forEach((id, name) -> guests.add(new Guest(id, name)));
        // Guests are sorted by name ignoring case, the same order the list command prints.
        guests.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        PacketDistributor.sendToPlayer(owner,
                new State(cell != null && cell.whitelist, guests));
    }

    private static void handle(ServerPlayer owner, Request request) {
        // REFRESH is never throttled; every other action waits out the interval.
        long tick = owner.serverLevel().getGameTime();
        // The stored value is the earliest allowed tick. An action at tick 100 stores 104, so an
        // ADD at 102 is dropped silently and one at 104 goes through.
        if (request.action != REFRESH
                && requests.getOrDefault(owner.getUUID(), Long.MIN_VALUE) > tick) return;
        // REFRESH also stores the new tick. A refresh at 102 therefore pushes the next allowed
        // action to 106.
        requests.put(owner.getUUID(), tick + REQUEST_INTERVAL);
        try {
            switch (request.action) {
                case REFRESH -> {}
                case ON, OFF -> MagicServer.notice(owner, "INFO",
                        enable(owner, request.action == ON));
                case ADD -> {
                    add(owner, request.value,
                            done -> { MagicServer.notice(owner, "INFO", done); send(owner); },
                            refused -> MagicServer.notice(owner, "ERROR", refused));
                    // If resolving still holds the owner after add returns, a lookup is in flight
                    // and its result will arrive later.
                    if (resolving.contains(owner.getUUID())) {
                        MagicServer.notice(owner, "INFO",
                                ArcanaText.tr("arcana.pocket.whitelist.looking_up",
                                        ArcanaText.user(request.value)));
                    }
                }
                // UUID.fromString throws IllegalArgumentException on a malformed value, which the
                // catch below turns into an error notice.
                case REMOVE -> MagicServer.notice(owner, "INFO",
                        remove(owner, UUID.fromString(request.value)));
                default -> throw Refusal.of("arcana.pocket.whitelist.unknown_action");
            }
        } catch (IllegalStateException | IllegalArgumentException refused) {
            MagicServer.notice(owner, "ERROR", ArcanaText.of(refused));
        }
        // Every request that gets past the throttle is answered with the current state, even after
        // a failure. A pending ADD sends again from its done callback.
        send(owner);
    }

    // -------------------------------------------------------------------------
    // Payloads
    // -------------------------------------------------------------------------

    @SubscribeEvent
    public static void payloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(Request.TYPE, Request.CODEC, (request, context) ->
                context.enqueueWork(() -> {
                    // Packets from anything other than a ServerPlayer are ignored.
                    if (!(context.player() instanceof ServerPlayer player)) return;
                    Guard.always(FEATURE, player, () -> handle(player, request));
                }));
        registrar.playToClient(State.TYPE, State.CODEC, (state, context) ->
                context.enqueueWork(() -> Guard.run(FEATURE + " (screen)", () -> states.accept(state))));
    }

    // -------------------------------------------------------------------------
    // Command
    // -------------------------------------------------------------------------

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Suggestions list only online players, but add also accepts offline names through the
        // profile cache.
        RequiredArgumentBuilder<CommandSourceStack, String> addName = Commands
                .argument("player", StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                        context.getSource().getOnlinePlayerNames(), builder));
        // Suggestions come from the sender's stored guest names. A source that is not a player
        // gets none.
        RequiredArgumentBuilder<CommandSourceStack, String> removeName = Commands
                .argument("player", StringArgumentType.word())
                .suggests((context, builder) -> {
                    ServerPlayer owner = context.getSource().getPlayer();
                    PocketRealms.Cell cell = owner == null ? null
                            : PocketRealms.get(owner.server).find(owner.getUUID());
                    Iterable<String> names = cell == null ? List.of() : cell.guests.values();
                    return SharedSuggestionProvider.suggest(names, builder);
                });

        event.getDispatcher().register(Commands.literal("arcana")
                .then(Commands.literal("pocket")
                .then(Commands.literal("whitelist")
                        .executes(PocketWhitelist::list)
                        .then(Commands.literal("list").executes(PocketWhitelist::list))
                        .then(Commands.literal("on").executes(c -> toggle(c, true)))
                        .then(Commands.literal("off").executes(c -> toggle(c, false)))
                        .then(Commands.literal("add").then(addName.executes(PocketWhitelist::addCommand)))
                        .then(Commands.literal("remove").then(removeName.executes(PocketWhitelist::removeCommand))))));
    }

    /**
     * The command result is the number of listed names.
     */
    private static int list(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer owner = context.getSource().getPlayerOrException();
        PocketRealms.Cell cell = PocketRealms.get(owner.server).find(owner.getUUID());
        boolean on = cell != null && cell.whitelist;
        List<String> names = cell == null ? List.of()
                : cell.guests.values().stream().sorted(String.CASE_INSENSITIVE_ORDER).toList();
        context.getSource().sendSuccess(() -> names.isEmpty()
                ? ArcanaText.tr(on ? "arcana.command.pocket.whitelist.on_empty" : "arcana.command.pocket.whitelist.off_empty")
                : ArcanaText.tr(on ? "arcana.command.pocket.whitelist.on_listed"
                        : "arcana.command.pocket.whitelist.off_listed",
                        ArcanaText.user(String.join(", ", names))), false);
        // The names were sorted ignoring case, the same order the State sent to the client uses.
        return names.size();
    }

    private static int toggle(CommandContext<CommandSourceStack> context, boolean on)
            throws CommandSyntaxException {
        ServerPlayer owner = context.getSource().getPlayerOrException();
        // The one-element array lets the lambda pass the message back out.
        Component[] result = {null};
        // Success needs Guard.always to return true and a message to have been set. Otherwise the
        // command returns 0 and no state is sent.
        if (Guard.always(FEATURE, owner, () -> result[0] = enable(owner, on)) && result[0] != null) {
            context.getSource().sendSuccess(() -> result[0], false);
            send(owner);
            return 1;
        }
        return 0;
    }

    private static int addCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer owner = context.getSource().getPlayerOrException();
        CommandSourceStack source = context.getSource();
        // add may finish later on the server thread, so the command returns 1 before the outcome
        // is known. Refusals and success messages reach the source through the callbacks.
        add(owner, StringArgumentType.getString(context, "player"),
                done -> { source.sendSuccess(() -> done, false); send(owner); },
                refused -> source.sendFailure(refused));
        return 1;
    }

    private static int removeCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer owner = context.getSource().getPlayerOrException();
        String name = StringArgumentType.getString(context, "player");
        PocketRealms.Cell cell = PocketRealms.get(owner.server).find(owner.getUUID());
        // The typed name is matched against stored names ignoring case. If several match, the
        // first in the map's order is removed.
        UUID guest = cell == null ? null : cell.guests.entrySet().stream()
                .filter(e -> e.getValue().equalsIgnoreCase(name))
                .map(Map.Entry::getKey).findFirst().orElse(null);
        if (guest == null) {
            context.getSource().sendFailure(ArcanaText.tr("arcana.pocket.whitelist.name_not_on_list",
                    ArcanaText.user(name)));
            return 0;
        }
        Component[] result = {null};
        if (Guard.always(FEATURE, owner, () -> result[0] = remove(owner, guest)) && result[0] != null) {
            context.getSource().sendSuccess(() -> result[0], false);
            send(owner);
            return 1;
        }
        return 0;
    }

    /**
     * Everything is static, so instances are never needed.
     */
    private PocketWhitelist() {}
}
