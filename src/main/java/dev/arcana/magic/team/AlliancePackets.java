/*
 * Defines the two alliance network payloads: a State snapshot sent from server to client, and a
 * Request sent from client to server. Registration routes State to a replaceable client-side
 * callback and Request to AllianceService on the server. Both records validate in their compact
 * constructors. Because the codecs build records through those constructors, a malformed packet
 * throws while it is being decoded, before any handler sees it. Each State list is bounded by
 * LIMIT both when a State is built and when counts are read.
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
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "arcana")
public final class AlliancePackets {
  /**
   * Caps each of the three State lists. A wire count of 65 is rejected before anything is
   * allocated.
   */
  public static final int LIMIT = 64;
  private static final Set<String> ACTIONS = Set.of("refresh", "propose", "accept", "decline", "trust", "end");
  /**
   * Starts as a no-op, so State packets that arrive before receiver(...) is called are dropped.
   * Only one consumer is held, and each call replaces the previous one.
   */
  private static Consumer<State> receiver = value -> {};

  private AlliancePackets() {}

  public static void receiver(Consumer<State> value) { receiver = value; }
  public static void request(Request value) { PacketDistributor.sendToServer(value); }

  @SubscribeEvent
  public static void register(RegisterPayloadHandlersEvent event) {
    // Both handlers go through enqueueWork, so the client callback and AllianceService run on the
    // main thread rather than the network thread.
    event.registrar("2")
        .playToClient(State.TYPE, State.CODEC, (value, ctx) -> ctx.enqueueWork(() -> receiver.accept(value)))
        .playToServer(Request.TYPE, Request.CODEC, (value, ctx) -> ctx.enqueueWork(() -> {
          Player sender = ctx.player();
          // Only a ServerPlayer sender is forwarded; any other sender is ignored.
          if (sender instanceof ServerPlayer player) AllianceService.request(player, value);
        }));
  }

  /**
   * The field order must match read exactly: the two flags, then allies, offers and others, each
   * list prefixed by its VarInt size, then the notice. Team names are limited to 32 characters
   * here and in read.
   */
  private static void write(RegistryFriendlyByteBuf b, State v) {
    b.writeBoolean(v.team); b.writeBoolean(v.leader);
    b.writeVarInt(v.allies.size());
    for (Ally a : v.allies) { b.writeUUID(a.team); b.writeUtf(a.name, 32); b.writeInt(a.color); b.writeVarInt(a.ours); b.writeVarInt(a.theirs); }
    b.writeVarInt(v.offers.size());
    for (Offer o : v.offers) { b.writeUUID(o.team); b.writeUtf(o.name, 32); b.writeInt(o.color); b.writeVarInt(o.seconds); }
    b.writeVarInt(v.others.size());
    for (Other o : v.others) { b.writeUUID(o.team); b.writeUtf(o.name, 32); b.writeInt(o.color); b.writeBoolean(o.asked); }
    ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, v.noticeText);
  }

  private static State read(RegistryFriendlyByteBuf b) {
    boolean team = b.readBoolean(), leader = b.readBoolean();
    List<Ally> allies = list(b, v -> new Ally(v.readUUID(), v.readUtf(32), v.readInt(), v.readVarInt(), v.readVarInt()));
    List<Offer> offers = list(b, v -> new Offer(v.readUUID(), v.readUtf(32), v.readInt(), v.readVarInt()));
    List<Other> others = list(b, v -> new Other(v.readUUID(), v.readUtf(32), v.readInt(), v.readBoolean()));
    Component notice = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b);
    return new State(team, leader, allies, offers, others, notice);
  }

  /**
   * Only plain literal text is measured. A 300-character literal exceeds 256 and fails, while
   * translatable or other contents pass whatever their rendered length.
   */
  private static boolean longer(Component text, int limit) {
    return text.getContents() instanceof PlainTextContents plain && plain.text().length() > limit;
  }

  private static <T> List<T> list(RegistryFriendlyByteBuf b, Function<RegistryFriendlyByteBuf, T> read) {
    int count = b.readVarInt();
    // A negative count from a malformed VarInt is also rejected. Checking before new ArrayList
    // keeps a forged count from sizing the allocation.
    if (count < 0 || count > LIMIT) throw new IllegalArgumentException("Alliance list exceeds wire limit");
    ArrayList<T> out = new ArrayList<>(count);
    for (int i = 0; i < count; i++) out.add(read.apply(b));
    return out;
  }

  public record Ally(UUID team, String name, int color, int ours, int theirs) {}
  public record Offer(UUID team, String name, int color, int seconds) {}
  public record Other(UUID team, String name, int color, boolean asked) {}

  public record State(boolean team, boolean leader, List<Ally> allies, List<Offer> offers,
      List<Other> others, Component noticeText) implements CustomPacketPayload {
    public static final Type<State> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "alliance_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(AlliancePackets::write, AlliancePackets::read);
    public State {
      // The copies make the stored lists immutable, and List.copyOf throws on a null list or a
      // null element.
      allies = List.copyOf(allies); offers = List.copyOf(offers); others = List.copyOf(others);
      if (allies.size() > LIMIT || offers.size() > LIMIT || others.size() > LIMIT
          || noticeText == null || longer(noticeText, 256))
        throw new IllegalArgumentException("Invalid alliance state");
    }

    public State(boolean team, boolean leader, List<Ally> allies, List<Offer> offers,
        List<Other> others, String notice) {
      // A null string stays null rather than being wrapped, so the compact constructor rejects it.
      this(team, leader, allies, offers, others,
          notice == null ? null : Component.literal(notice));
    }

    /**
     * Flattens the component to its display string.
     */
    public String notice() { return noticeText.getString(); }
    public Type<State> type() { return TYPE; }
  }

  public record Request(String action, UUID team, int trust) implements CustomPacketPayload {
    public static final Type<Request> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "alliance_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of(
        (b, v) -> { b.writeUtf(v.action, 16); b.writeUUID(v.team); b.writeVarInt(v.trust); },
        b -> new Request(b.readUtf(16), b.readUUID(), b.readVarInt()));
    public Request {
      // Action must be one of the six ACTIONS names, and trust must be a valid TeamAlliances.Trust
      // ordinal: with n constants, 0 to n-1 pass and n fails. Since this runs during decoding, a
      // bad client value throws there.
      if (!ACTIONS.contains(action) || team == null || trust < 0 || trust >= TeamAlliances.Trust.values().length)
        throw new IllegalArgumentException("Invalid alliance request");
    }
    public Type<Request> type() { return TYPE; }
  }
}
