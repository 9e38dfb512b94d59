/*
 * Carries a paged party screen over the network with two payloads: a client-to-server Request
 * naming one action from a fixed set plus three page indices, and a server-to-client State
 * snapshot of members, companions, invite candidates, pending invites and a notice. Registration
 * installs handlers that hand each State to the consumer last set through clientReceiver and each
 * Request from a server player to PartyService, both on the main thread. writeState and readState
 * must keep the same field order. State, Member and Request check their fields in their
 * constructors, so bad data fails both when built and when decoded.
 */
package dev.arcana.magic.party;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Paged party protocol. List sizes are checked against their limits before allocating on the
 * receiving side.
 */
@EventBusSubscriber(modid = "arcana")
public final class PartyPackets {
    /**
     * Sentinel for "no party" or "no target": request substitutes it for a null target, and
     * State.hasParty treats a party equal to it as none.
     */
    public static final UUID NONE = new UUID(0L, 0L);
    /**
     * These page limits are enforced twice, by readList before allocating on decode and by the
     * State constructor when a snapshot is built on either side.
     */
    public static final int MEMBERS_PER_PAGE = 16;
    public static final int COMPANIONS_PER_PAGE = 32;
    public static final int CANDIDATES_PER_PAGE = 16;
    public static final int INVITE_LIMIT = 16;

    /**
     * The Request constructor rejects any action outside this set; because the decoder goes
     * through that constructor, an unknown action from a client throws while decoding.
     */
    private static final Set<String> ACTIONS = Set.of("create", "refresh", "invite", "accept", "decline", "leave", "kick", "disband");
    /**
     * Starts as a no-op, so State packets that arrive before clientReceiver is called are dropped
     * rather than failing.
     */
    private static Consumer<State> receiver = value -> {};

    private PartyPackets() {}

    /**
     * Replaces the previous consumer; only one receiver is active at a time.
     */
    public static void clientReceiver(Consumer<State> value) {
        receiver = value;
    }

    /**
     * A null target becomes NONE because Request rejects null; an unknown action or a negative
     * page throws here, before anything is sent.
     */
    public static void request(String action, UUID target, int page, int companionPage, int candidatePage) {
        PacketDistributor.sendToServer(new Request(action, target == null ? NONE : target, page, companionPage, candidatePage));
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Both handlers use enqueueWork, so the consumer and PartyService run on the main thread,
        // not the network thread.
        event.registrar("2")
                .playToClient(State.TYPE, State.CODEC, (payload, context) -> context.enqueueWork(() -> receiver.accept(payload)))
                .playToServer(Request.TYPE, Request.CODEC, (payload, context) -> context.enqueueWork(() -> {
                    Player sender = context.player();
                    // context.player() is typed as Player, so only a ServerPlayer sender is
                    // forwarded and any other sender is ignored.
                    if (sender instanceof ServerPlayer player) {
                        PartyService.request(player, payload);
                    }
                }));
    }

    /**
     * Each list goes out as a VarInt count followed by its elements, which is the shape readList
     * expects. writeUtf throws if a string is longer than its limit, e.g. a 65-character member
     * name.
     */
    private static void writeState(RegistryFriendlyByteBuf b, State v) {
        b.writeLong(v.revision);
        b.writeUUID(v.party);
        b.writeUUID(v.leader);
        b.writeVarInt(v.page);
        b.writeVarInt(v.totalMembers);
        b.writeVarInt(v.members.size());
        for (Member m : v.members) {
            b.writeUUID(m.id); b.writeUtf(m.name, 64); b.writeBoolean(m.online); b.writeUtf(m.dimension, 128);
            b.writeFloat(m.health); b.writeFloat(m.maxHealth); b.writeVarInt(m.companionCount);
            b.writeVarInt(m.companionPreview.size());
            for (Companion pet : m.companionPreview) writeCompanion(b, pet);
        }
        b.writeVarInt(v.companionPage); b.writeVarInt(v.totalCompanions); b.writeVarInt(v.companions.size());
        for (Companion pet : v.companions) writeCompanion(b, pet);
        b.writeVarInt(v.candidatePage); b.writeVarInt(v.totalCandidates); b.writeVarInt(v.candidates.size());
        for (Candidate candidate : v.candidates) { b.writeUUID(candidate.id); b.writeUtf(candidate.name, 64); b.writeBoolean(candidate.available); }
        b.writeVarInt(v.invites.size());
        for (Invite invite : v.invites) { b.writeUUID(invite.party); b.writeUUID(invite.inviter); b.writeUtf(invite.name, 64); b.writeVarInt(invite.secondsRemaining); }
        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, v.noticeText);
    }

    /**
     * Reads fields in exactly writeState's order. The total counts are not bounded here; the State
     * constructor only rejects them if negative.
     */
    private static State readState(RegistryFriendlyByteBuf b) {
        long revision = b.readLong();
        UUID party = b.readUUID(); UUID leader = b.readUUID();
        int page = b.readVarInt(); int members = b.readVarInt();
        // Each member's companion preview list is capped at 3, the same cap the Member constructor
        // applies.
        List<Member> roster = readList(b, MEMBERS_PER_PAGE, buffer -> new Member(buffer.readUUID(), buffer.readUtf(64), buffer.readBoolean(),
                buffer.readUtf(128), buffer.readFloat(), buffer.readFloat(), buffer.readVarInt(), readList(buffer, 3, PartyPackets::readCompanion)));
        int companionPage = b.readVarInt(); int companionTotal = b.readVarInt();
        List<Companion> pets = readList(b, COMPANIONS_PER_PAGE, PartyPackets::readCompanion);
        int candidatePage = b.readVarInt(); int candidateTotal = b.readVarInt();
        List<Candidate> candidates = readList(b, CANDIDATES_PER_PAGE, buffer -> new Candidate(buffer.readUUID(), buffer.readUtf(64), buffer.readBoolean()));
        List<Invite> invites = readList(b, INVITE_LIMIT, buffer -> new Invite(buffer.readUUID(), buffer.readUUID(), buffer.readUtf(64), buffer.readVarInt()));
        // Building the State runs its remaining checks, so a negative page index or an over-long
        // plain notice throws here.
        Component notice = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b);
        return new State(revision, party, leader, page, members, roster, companionPage, companionTotal, pets, candidatePage, candidateTotal, candidates, invites, notice);
    }

    /**
     * Only the component's own plain-text contents are measured; translatable or other content
     * types, and any siblings, are not counted. A literal of 300 characters with limit 256 returns
     * true.
     */
    private static boolean longer(Component text, int limit) {
        return text.getContents() instanceof PlainTextContents plain && plain.text().length() > limit;
    }

    /**
     * Field order must match readCompanion.
     */
    private static void writeCompanion(RegistryFriendlyByteBuf b, Companion p) {
        b.writeUUID(p.id); b.writeUUID(p.owner); b.writeUtf(p.type, 128);
        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, p.nameText);
        b.writeBoolean(p.loaded); b.writeBoolean(p.summon); b.writeFloat(p.health); b.writeFloat(p.maxHealth);
    }

    private static Companion readCompanion(RegistryFriendlyByteBuf b) {
        UUID id = b.readUUID(); UUID owner = b.readUUID(); String type = b.readUtf(128);
        Component name = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b);
        // Java evaluates arguments left to right, so the booleans and floats are read as loaded,
        // summon, health, maxHealth, matching the write order.
        return new Companion(id, owner, type, name, b.readBoolean(), b.readBoolean(), b.readFloat(), b.readFloat());
    }

    private static <T> List<T> readList(RegistryFriendlyByteBuf b, int limit, Function<RegistryFriendlyByteBuf, T> reader) {
        int size = b.readVarInt();
        // Checking the count before new ArrayList(size) keeps a huge or negative VarInt from
        // triggering a large allocation; e.g. 17 members against MEMBERS_PER_PAGE 16 throws.
        if (size < 0 || size > limit) throw new IllegalArgumentException("Party page exceeds wire limit");
        ArrayList<T> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) list.add(reader.apply(b));
        return list;
    }

    public record State(long revision, UUID party, UUID leader, int page, int totalMembers, List<Member> members,
                        int companionPage, int totalCompanions, List<Companion> companions,
                        int candidatePage, int totalCandidates, List<Candidate> candidates,
                        List<Invite> invites, Component noticeText) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "party_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(PartyPackets::writeState, PartyPackets::readState);
        /**
         * List.copyOf throws on a null list or null element and leaves the record holding
         * unmodifiable copies that the size checks below then inspect.
         */
        public State {
            members = List.copyOf(members); companions = List.copyOf(companions); candidates = List.copyOf(candidates); invites = List.copyOf(invites);
            if (party == null || leader == null || noticeText == null || longer(noticeText, 256)
                    || page < 0 || companionPage < 0 || candidatePage < 0 || totalMembers < 0 || totalCompanions < 0 || totalCandidates < 0
                    || members.size() > MEMBERS_PER_PAGE || companions.size() > COMPANIONS_PER_PAGE
                    || candidates.size() > CANDIDATES_PER_PAGE || invites.size() > INVITE_LIMIT) {
                throw new IllegalArgumentException("Invalid party state");
            }
        }
        /**
         * A null notice maps to a null Component, which the canonical constructor then rejects.
         */
        public State(long revision, UUID party, UUID leader, int page, int totalMembers, List<Member> members,
                     int companionPage, int totalCompanions, List<Companion> companions,
                     int candidatePage, int totalCandidates, List<Candidate> candidates,
                     List<Invite> invites, String notice) {
            this(revision, party, leader, page, totalMembers, members, companionPage, totalCompanions, companions,
                    candidatePage, totalCandidates, candidates, invites, notice == null ? null : Component.literal(notice));
        }
        /**
         * Returns the rendered string of the notice component.
         */
        public String notice() { return noticeText.getString(); }
        public boolean hasParty() { return !party.equals(NONE); }
        public Type<State> type() { return TYPE; }
    }

    public record Member(UUID id, String name, boolean online, String dimension, float health, float maxHealth,
                         int companionCount, List<Companion> companionPreview) {
        /**
         * The cap of 3 must match the readList limit used for previews in readState.
         */
        public Member { companionPreview = List.copyOf(companionPreview); if (companionPreview.size() > 3) throw new IllegalArgumentException("Too many companion previews"); }
    }

    public record Companion(UUID id, UUID owner, String type, Component nameText, boolean loaded,
                            boolean summon, float health, float maxHealth) {
        /**
         * A null name becomes an empty component, so writeCompanion and name() never see null.
         */
        public Companion {
            if (nameText == null) nameText = Component.empty();
        }
        public Companion(UUID id, UUID owner, String type, String name, boolean loaded,
                         boolean summon, float health, float maxHealth) {
            // A null string name maps to an empty literal.
            this(id, owner, type, Component.literal(name == null ? "" : name), loaded, summon, health, maxHealth);
        }
        public String name() { return nameText.getString(); }
    }

    /**
     * Candidate and Invite do no checking; their names are limited to 64 characters only when
     * written.
     */
    public record Candidate(UUID id, String name, boolean available) {}
    public record Invite(UUID party, UUID inviter, String name, int secondsRemaining) {}

    public record Request(String action, UUID target, int page, int companionPage, int candidatePage) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "party_request"));
        /**
         * The 16-character string limit is well above the longest entry in ACTIONS.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of(
                (b, v) -> { b.writeUtf(v.action, 16); b.writeUUID(v.target); b.writeVarInt(v.page); b.writeVarInt(v.companionPage); b.writeVarInt(v.candidatePage); },
                b -> new Request(b.readUtf(16), b.readUUID(), b.readVarInt(), b.readVarInt(), b.readVarInt()));
        /**
         * Runs on decode as well, so a malformed client request fails before its handler is
         * reached.
         */
        public Request {
            if (!ACTIONS.contains(action) || target == null || page < 0 || companionPage < 0 || candidatePage < 0) {
                throw new IllegalArgumentException("Invalid party action");
            }
        }
        @Override public Type<Request> type() { return TYPE; }
    }
}
