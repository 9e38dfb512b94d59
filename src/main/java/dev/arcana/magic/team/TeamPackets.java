/*
 * Defines the two custom payloads of the team screen and registers their handlers. The server
 * sends a State snapshot to a client, and a client sends a Request to the server. State carries
 * the player's team, one page each of members and invitable players, pending invites and a notice.
 * write and read encode it field by field in the same order, and read caps every list at
 * PAGE_SIZE. Incoming States go to whatever consumer was last set through receiver, and incoming
 * Requests go to TeamService.request. Both records validate in their constructors, so a bad packet
 * fails while it is being decoded.
 */
package dev.arcana.magic.team;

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
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "arcana")
public final class TeamPackets {
    /**
     * Marks "no team" and "no target": hasTeam compares against it, and requests that need no
     * target carry it.
     */
    public static final UUID NONE = new UUID(0L, 0L);
    /**
     * The most entries any single list in a State may hold; it is checked when a State is built
     * and again when one is read.
     */
    public static final int PAGE_SIZE = 16;
    /**
     * Every Request action must be one of these, and the longest one fits the 16-character wire
     * limit of Request.
     */
    private static final Set<String> ACTIONS = Set.of("refresh", "create", "edit", "invite", "accept", "decline", "leave", "kick", "disband");
    /**
     * Client-side sink for decoded States. It discards them until receiver is called, and each
     * call replaces the previous sink.
     */
    private static Consumer<State> receiver = value -> {};

    private TeamPackets() {}

    public static void receiver(Consumer<State> value) { receiver = value; }

    public static void request(Request value) { PacketDistributor.sendToServer(value); }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("2")
                .playToClient(State.TYPE, State.CODEC, (State value, IPayloadContext ctx) -> ctx.enqueueWork(() -> receiver.accept(value)))
                .playToServer(Request.TYPE, Request.CODEC, (Request value, IPayloadContext ctx) -> ctx.enqueueWork(() -> {
                    // A server-bound request is dropped unless its sender is a ServerPlayer.
                    if (ctx.player() instanceof ServerPlayer player) TeamService.request(player, value);
                }));
    }

    /**
     * The field order here must match read exactly, and each list goes out as a VarInt count
     * followed by its entries.
     */
    private static void write(RegistryFriendlyByteBuf b, State v) {
        b.writeLong(v.revision);
        b.writeUUID(v.team);
        b.writeUUID(v.leader);
        b.writeUtf(v.name, 32);
        b.writeInt(v.color);
        b.writeVarInt(v.page);
        b.writeVarInt(v.totalMembers);
        b.writeVarInt(v.members.size());
        for (Member m : v.members) { b.writeUUID(m.id); b.writeUtf(m.name, 64); b.writeBoolean(m.online); }
        b.writeVarInt(v.candidatePage);
        b.writeVarInt(v.totalCandidates);
        b.writeVarInt(v.candidates.size());
        for (Candidate c : v.candidates) { b.writeUUID(c.id); b.writeUtf(c.name, 64); b.writeBoolean(c.available); }
        b.writeVarInt(v.invites.size());
        for (Invite i : v.invites) { b.writeUUID(i.team); b.writeUtf(i.name, 32); b.writeInt(i.color); b.writeUtf(i.inviter, 64); b.writeVarInt(i.seconds); }
        // The notice goes last, written as a full Component rather than as plain text.
        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, v.noticeText);
    }

    private static State read(RegistryFriendlyByteBuf b) {
        long revision = b.readLong();
        UUID team = b.readUUID(), leader = b.readUUID();
        String name = b.readUtf(32);
        int color = b.readInt(), page = b.readVarInt(), total = b.readVarInt();
        // Each list is read through list, so a count above PAGE_SIZE aborts decoding before any
        // entry is read.
        List<Member> members = list(b, PAGE_SIZE, buf -> new Member(buf.readUUID(), buf.readUtf(64), buf.readBoolean()));
        int candidatePage = b.readVarInt(), candidateTotal = b.readVarInt();
        List<Candidate> candidates = list(b, PAGE_SIZE, buf -> new Candidate(buf.readUUID(), buf.readUtf(64), buf.readBoolean()));
        List<Invite> invites = list(b, PAGE_SIZE, buf -> new Invite(buf.readUUID(), buf.readUtf(32), buf.readInt(), buf.readUtf(64), buf.readVarInt()));
        Component notice = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b);
        return new State(revision, team, leader, name, color, page, total, members, candidatePage, candidateTotal, candidates, invites, notice);
    }

    /**
     * Only literal text is measured, and a component with any other kind of content passes.
     * Example: a 257-character literal with limit 256 returns true.
     */
    private static boolean longer(Component text, int limit) {
        return text.getContents() instanceof PlainTextContents plain && plain.text().length() > limit;
    }

    /**
     * Reads a VarInt count, then that many entries with read. A negative count, or one above
     * limit, throws before the list is allocated, so a bad count cannot size a huge ArrayList.
     */
    private static <T> List<T> list(RegistryFriendlyByteBuf b, int limit, Function<RegistryFriendlyByteBuf, T> read) {
        int count = b.readVarInt();
        if (count < 0 || count > limit) throw new IllegalArgumentException("Team page exceeds wire limit");
        ArrayList<T> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) result.add(read.apply(b));
        return result;
    }

    public record Member(UUID id, String name, boolean online) {}
    public record Candidate(UUID id, String name, boolean available) {}
    public record Invite(UUID team, String name, int color, String inviter, int seconds) {}

    public record State(long revision, UUID team, UUID leader, String name, int color, int page, int totalMembers,
                        List<Member> members, int candidatePage, int totalCandidates, List<Candidate> candidates,
                        List<Invite> invites, Component noticeText) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "team_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(TeamPackets::write, TeamPackets::read);

        /**
         * The lists are copied first, so the size checks below see the stored copies and later
         * changes to the caller's lists don't reach the record. Color must fit in 24 bits:
         * 0xffffff passes, while 0x1000000 and any negative value fail.
         */
        public State {
            members = List.copyOf(members);
            candidates = List.copyOf(candidates);
            invites = List.copyOf(invites);
            if (team == null || leader == null
                    || name == null || name.length() > 32
                    || color < 0 || color > 0xffffff || page < 0
                    || candidatePage < 0 || totalMembers < 0 || totalCandidates < 0
                    || members.size() > PAGE_SIZE || candidates.size() > PAGE_SIZE || invites.size() > PAGE_SIZE
                    || noticeText == null || longer(noticeText, 256)) {
                throw new IllegalArgumentException("Invalid team state");
            }
        }

        /**
         * Wraps a plain string as a literal notice. A null string stays null, so the check in the
         * compact constructor rejects it.
         */
        public State(long revision, UUID team, UUID leader, String name, int color, int page, int totalMembers,
                     List<Member> members, int candidatePage, int totalCandidates, List<Candidate> candidates,
                     List<Invite> invites, String notice) {
            this(revision, team, leader, name, color, page, totalMembers, members, candidatePage, totalCandidates,
                    candidates, invites, notice == null ? null : Component.literal(notice));
        }

        /**
         * Returns the notice as a plain string, without styling.
         */
        public String notice() { return noticeText.getString(); }

        public boolean hasTeam() { return !team.equals(NONE); }
        @Override public Type<State> type() { return TYPE; }
    }

    /**
     * Client-to-server command for one team action. page and candidatePage tell the server which
     * pages the screen wants next.
     */
    public record Request(String action, UUID target, String name, int color, int page, int candidatePage) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "team_request"));
        /**
         * Decoding runs the compact constructor, so an unknown action or a negative page from the
         * network throws while it is being read.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of((RegistryFriendlyByteBuf b, Request v) -> {
            b.writeUtf(v.action, 16); b.writeUUID(v.target); b.writeUtf(v.name, 32); b.writeInt(v.color); b.writeVarInt(v.page); b.writeVarInt(v.candidatePage);
        }, (RegistryFriendlyByteBuf b) -> new Request(b.readUtf(16), b.readUUID(), b.readUtf(32), b.readInt(), b.readVarInt(), b.readVarInt()));

        public Request {
            if (!ACTIONS.contains(action) || target == null || name == null || name.length() > 32 || page < 0 || candidatePage < 0) {
                throw new IllegalArgumentException("Invalid team request");
            }
        }
        @Override public Type<Request> type() { return TYPE; }
    }
}
