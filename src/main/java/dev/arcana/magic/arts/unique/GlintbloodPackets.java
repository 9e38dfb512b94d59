/*
 * Offers Glintblood enchantment choices to a client and accepts the pick back. offer stores a
 * random session with the hand per player, then sends the special and carried entries, each capped
 * at MOST, plus a capacity. On the client an Offer goes to the registered receiver; on the server
 * a Choose counts only if its session matches the stored one, which is then removed so each offer
 * is answered once, and the parsed ids go to Glintblood.take with the stored hand. ID caps every
 * string in both codecs and the Choose constructor.
 */
package dev.arcana.magic.arts.unique;

import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Packets for offering Glintblood enchantment choices to the client and receiving the pick. */
@EventBusSubscriber(modid = "arcana")
public final class GlintbloodPackets {
    /**
     * Maximum string length for ids and rivals on the wire and in Choose.
     */
    static final int ID = 128;
    /**
     * Cap on list sizes and on capacity, enforced by offer, the decoder and the Offer constructor.
     */
    static final int MOST = 32;
    /**
     * No-op until a receiver is set, so offers arriving earlier are dropped.
     */
    private static Consumer<Offer> offerReceiver = ignored -> {};
    /**
     * One pending offer per player; a new offer replaces the session, so a late choice for the
     * older one fails the match.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    private GlintbloodPackets() {}

    public static void offerReceiver(Consumer<Offer> receiver) {
        // Passing null restores the no-op receiver.
        offerReceiver = receiver == null ? ignored -> {} : receiver;
    }

    static void offer(ServerPlayer player, InteractionHand hand,
                      List<Glintblood.Choice> special, List<Glintblood.Held> carried,
                      int capacity) {
        UUID session = UUID.randomUUID();
        PENDING.put(player.getUUID(), new Pending(session, hand));
        List<Option> specials = new ArrayList<>();
        for (Glintblood.Choice choice : special) {
            // Specials past the 32nd are dropped; a missing rival is sent as "".
            if (specials.size() >= MOST) {
                break;
            }
            specials.add(new Option(choice.key().location().toString(),
                    choice.level(), choice.outcome().ordinal(),
                    choice.rival() == null ? "" : choice.rival().location().toString()));
        }
        List<Carried> held = new ArrayList<>();
        for (Glintblood.Held choice : carried) {
            // Skips rather than breaks, but likewise keeps only the first 32 carried entries.
            if (held.size() < MOST) {
                held.add(new Carried(choice.key().location().toString(), choice.level()));
            }
        }
        // capacity is not clamped here; the Offer constructor throws when it lies outside 0 to 32.
        PacketDistributor.sendToPlayer(player, new Offer(session, specials, held,
                capacity));
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        // Runs the receiver on the main thread via enqueueWork, inside Guard.run.
        registrar.playToClient(Offer.TYPE, Offer.CODEC, (payload, context) ->
                context.enqueueWork(() -> Guard.run("Arcana Arts: Glintblood",
                        () -> offerReceiver.accept(payload))));
        registrar.playToServer(Choose.TYPE, Choose.CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    // Choices from anything but a server player are ignored.
                    if (!(context.player() instanceof ServerPlayer player)) {
                        return;
                    }
                    Guard.run("Arcana Arts: Glintblood", player, () -> {
                    Pending pending = PENDING.get(player.getUUID());
                    // A missing or mismatched session leaves the pending entry in place.
                    if (pending == null || !pending.session().equals(payload.session())) {
                        return;
                    }
                    // Removed before parsing, so even an unparseable id ends the offer.
                    PENDING.remove(player.getUUID());
                    ResourceLocation id = ResourceLocation.tryParse(payload.id());
                    if (id == null) {
                        return;
                    }
                    // An empty replace means no replacement; an unparseable one also becomes null.
                    ResourceLocation replace = payload.replace().isEmpty()
                            ? null : ResourceLocation.tryParse(payload.replace());
                    Glintblood.take(player, pending.hand(),
                            ResourceKey.create(Registries.ENCHANTMENT, id),
                            replace == null ? null : ResourceKey.create(Registries.ENCHANTMENT,
                                    replace));
                    });
                }));
    }

    record Pending(UUID session, InteractionHand hand) {}

    /**
     * outcome holds the choice outcome's ordinal; rival is "" when there is none.
     */
    public record Option(String id, int level, int outcome, String rival) {}

    public record Carried(String id, int level) {}

    public record Offer(UUID session, List<Option> options,
                        List<Carried> carried, int capacity)
            implements CustomPacketPayload {
        public static final Type<Offer> TYPE = new Type<>(ResourceLocation
                .fromNamespaceAndPath("arcana", "glintblood_offer"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Offer> CODEC =
                StreamCodec.of((buffer, payload) -> {
                    buffer.writeUUID(payload.session);
                    buffer.writeVarInt(payload.options.size());
                    for (Option option : payload.options) {
                        buffer.writeUtf(option.id, ID);
                        buffer.writeVarInt(option.level);
                        buffer.writeVarInt(option.outcome);
                        buffer.writeUtf(option.rival, ID);
                    }
                    buffer.writeVarInt(payload.carried.size());
                    for (Carried carried : payload.carried) {
                        buffer.writeUtf(carried.id, ID);
                        buffer.writeVarInt(carried.level);
                    }
                    buffer.writeVarInt(payload.capacity);
                }, buffer -> {
                    UUID session = buffer.readUUID();
                    int specialCount = buffer.readVarInt();
                    // Constructor validation happens after these counts are used
                    // to allocate lists, so reject malformed sizes at the edge.
                    if (specialCount < 0 || specialCount > MOST) {
                        throw new IllegalArgumentException("Glintblood offer too large");
                    }
                    // The count was checked just above, so allocation never exceeds 32 slots.
                    List<Option> options = new ArrayList<>(specialCount);
                    for (int i = 0; i < specialCount; i++) {
                        options.add(new Option(buffer.readUtf(ID), buffer.readVarInt(),
                                buffer.readVarInt(), buffer.readUtf(ID)));
                    }
                    int heldCount = buffer.readVarInt();
                    if (heldCount < 0 || heldCount > MOST) {
                        throw new IllegalArgumentException("Glintblood offer too large");
                    }
                    List<Carried> carried = new ArrayList<>(heldCount);
                    for (int i = 0; i < heldCount; i++) {
                        carried.add(new Carried(buffer.readUtf(ID), buffer.readVarInt()));
                    }
                    // The trailing capacity is range-checked by the constructor.
                    return new Offer(session, options, carried, buffer.readVarInt());
                });

        public Offer(UUID session, List<Option> options, List<Carried> carried,
                     int capacity) {
            // Copies the lists before checking, so the record keeps unmodifiable lists.
            options = List.copyOf(options);
            carried = List.copyOf(carried);
            if (session == null || options.size() > MOST || carried.size() > MOST
                    || capacity < 0 || capacity > MOST) {
                throw new IllegalArgumentException("Invalid Glintblood offer");
            }
            this.session = session;
            this.options = options;
            this.carried = carried;
            this.capacity = capacity;
        }

        @Override
        public Type<Offer> type() {
            return TYPE;
        }
    }

    public record Choose(UUID session, String id, String replace)
            implements CustomPacketPayload {
        public static final Type<Choose> TYPE = new Type<>(ResourceLocation
                .fromNamespaceAndPath("arcana", "glintblood_choose"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Choose> CODEC =
                StreamCodec.of((buffer, payload) -> {
                    buffer.writeUUID(payload.session);
                    buffer.writeUtf(payload.id, ID);
                    buffer.writeUtf(payload.replace, ID);
                }, buffer -> new Choose(buffer.readUUID(), buffer.readUtf(ID),
                        buffer.readUtf(ID)));

        /**
         * Both strings must be non-null and at most ID characters, matching the codec limit.
         */
        public Choose(UUID session, String id, String replace) {
            if (session == null || id == null || id.length() > ID
                    || replace == null || replace.length() > ID) {
                throw new IllegalArgumentException("Invalid Glintblood choice");
            }
            this.session = session;
            this.id = id;
            this.replace = replace;
        }

        @Override
        public Type<Choose> type() {
            return TYPE;
        }
    }
}
