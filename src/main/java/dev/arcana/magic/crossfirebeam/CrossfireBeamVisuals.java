/*
 * Carries one crossfire beam volley from the server to nearby clients as a custom payload. send
 * picks the recipients by distance. The codec's write and read pack the volley into a fixed field
 * order, and on the client each decoded volley is queued onto the main thread and passed to
 * whatever consumer clientReceiver installed. Every record checks its ranges in its compact
 * constructor, so a malformed packet throws during read and never reaches the receiver.
 */
package dev.arcana.magic.crossfirebeam;

import dev.arcana.magic.fire.FireNet;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "arcana")
public final class CrossfireBeamVisuals {
    /**
     * Starts as a no-op, so volleys that arrive before clientReceiver is called are dropped; a
     * later call replaces the consumer rather than adding to it.
     */
    private static Consumer<Volley> receiver = ignored -> {};

    private CrossfireBeamVisuals() {}

    private static void vec(RegistryFriendlyByteBuf b, Vec3 v) {
        b.writeDouble(v.x);
        b.writeDouble(v.y);
        b.writeDouble(v.z);
    }

    private static Vec3 vec(RegistryFriendlyByteBuf b) {
        return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
    }

    /**
     * The field order here must match read exactly, because neither side writes field names or
     * lengths beyond the two list counts.
     */
    private static void write(RegistryFriendlyByteBuf b, Volley v) {
        b.writeResourceLocation(v.dimension());
        UUIDUtil.STREAM_CODEC.encode(b, v.instance());
        UUIDUtil.STREAM_CODEC.encode(b, v.owner());
        b.writeByte(v.tier());
        b.writeLong(v.serverTick());
        b.writeFloat(v.width());
        vec(b, v.focus());
        b.writeByte(v.focusKind());
        // crossed is bit 0 and detonated is bit 1, so read rejects any flag byte above 3.
        b.writeByte((v.crossed() ? 1 : 0) | (v.detonated() ? 2 : 0));
        b.writeVarInt(v.pillars().size());
        for (Pillar p : v.pillars()) {
            vec(b, p.base());
            vec(b, p.muzzle());
        }
        b.writeVarInt(v.segments().size());
        for (Segment s : v.segments()) {
            vec(b, s.from());
            vec(b, s.to());
            // beam fits in two bits and generation sits above it; for example, beam 2 and
            // generation 3 give 2 | 12 = 14, and the largest value, generation 4 with beam 3,
            // gives 19.
            b.writeByte(s.beam() | s.generation() << 2);
            // end takes the low three bits and face sits above it; for example, end 5 and face 6
            // give 5 | 48 = 53.
            b.writeByte(s.end() | s.face() << 3);
        }
    }

    private static Volley read(RegistryFriendlyByteBuf b) {
        ResourceLocation dimension = b.readResourceLocation();
        UUID instance = UUIDUtil.STREAM_CODEC.decode(b);
        UUID owner = UUIDUtil.STREAM_CODEC.decode(b);
        int tier = b.readUnsignedByte();
        long tick = b.readLong();
        float width = b.readFloat();
        Vec3 focus = vec(b);
        int kind = b.readUnsignedByte();
        int flags = b.readUnsignedByte();
        // Only bits 0 and 1 carry meaning, so any larger byte cannot have come from write.
        if (flags > 3) throw new IllegalArgumentException("Invalid crossfire volley");
        int pillarCount = b.readVarInt();
        // The count is checked before the list is allocated, so an out-of-range varint cannot size
        // the ArrayList or drive a long read loop.
        if (pillarCount < 1 || pillarCount > 4) throw new IllegalArgumentException("Invalid crossfire volley");
        ArrayList<Pillar> pillars = new ArrayList<>(pillarCount);
        // Java evaluates arguments left to right, so base is read before muzzle, which matches the
        // order in write.
        for (int i = 0; i < pillarCount; i++) pillars.add(new Pillar(vec(b), vec(b)));
        int segmentCount = b.readVarInt();
        if (segmentCount < 1 || segmentCount > 24) throw new IllegalArgumentException("Invalid crossfire volley");
        ArrayList<Segment> segments = new ArrayList<>(segmentCount);
        for (int i = 0; i < segmentCount; i++) {
            Vec3 from = vec(b);
            Vec3 to = vec(b);
            int beamGen = b.readUnsignedByte();
            int endFace = b.readUnsignedByte();
            // This undoes the packing in write; for example, 14 gives beam 14 & 3 = 2 and
            // generation 14 >> 2 = 3. The Segment constructor then rechecks both ranges.
            segments.add(new Segment(from, to, beamGen & 3, beamGen >> 2, endFace & 7, endFace >> 3));
        }
        return new Volley(dimension, instance, owner, tier, tick, width, focus, kind, (flags & 1) != 0,
                (flags & 2) != 0, pillars, segments);
    }

    /** Sets the client-side handler that receives crossfire beam volleys. */
    public static void clientReceiver(Consumer<Volley> value) {
        // Rejecting null keeps receiver always callable in the handler below.
        receiver = Objects.requireNonNull(value);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The handler is called off the main thread, so enqueueWork defers the receiver to the
        // client's main thread, where the call goes through Guard.run under the effects label.
        event.registrar("1").playToClient(Volley.TYPE, Volley.CODEC, (value, context) ->
                context.enqueueWork(() -> Guard.run("Crossfire Beam (effects)", () -> receiver.accept(value))));
    }

    /** Sends one volley to the owner and every player within 256 blocks of the owner or the focus. */
    static void send(ServerLevel level, ServerPlayer owner, Volley volley) {
        // Squared distances are compared, which avoids a square root: 256 blocks gives 65536.
        double r = 256.0 * 256.0;
        for (ServerPlayer player : level.players()) {
            // The owner qualifies by identity. Any other player qualifies by being close to either
            // the owner or the focus, so a player near a distant focus still gets the volley.
            if (player == owner || player.distanceToSqr(owner) <= r || player.position().distanceToSqr(volley.focus()) <= r) {
                PacketDistributor.sendToPlayer(player, volley);
            }
        }
    }

    /** One pillar: its base and the muzzle at or above it. */
    public record Pillar(Vec3 base, Vec3 muzzle) {
        public Pillar {
            // The muzzle may sit up to 1e-6 below the base to absorb rounding, and it may be at
            // most 16 blocks from the base.
            if (!FireNet.coordinate(base) || !FireNet.coordinate(muzzle) || muzzle.y < base.y - 1.0e-6
                    || muzzle.distanceTo(base) > 16.0) {
                throw new IllegalArgumentException("Invalid crossfire pillar");
            }
        }
    }

    /** One traced segment with its beam, reflection generation, end kind and face. */
    public record Segment(Vec3 from, Vec3 to, int beam, int generation, int end, int face) {
        public Segment {
            // Segments are capped at 128 blocks long. The index ranges keep each value inside the
            // bit fields that write packs it into.
            if (!FireNet.coordinate(from) || !FireNet.coordinate(to)
                    || from.distanceTo(to) > 128.0
                    || beam < 0 || beam > 3 || generation < 0 || generation > 4
                    || end < 0 || end > 5 || face < 0 || face > 6) {
                throw new IllegalArgumentException("Invalid crossfire segment");
            }
        }
    }

    /**
     * Everything one volley must show: the dimension it exists in, the cast's identity and owner, its tier,
     * where the focal beam sits, one to four pillars, and every traced segment.
     */
    public record Volley(ResourceLocation dimension, UUID instance, UUID owner, int tier, long serverTick,
                         float width, Vec3 focus, int focusKind, boolean crossed, boolean detonated,
                         List<Pillar> pillars, List<Segment> segments)
            implements CustomPacketPayload {
        public static final Type<Volley> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana",
                "crossfire_beam_volley"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Volley> CODEC = StreamCodec.of(
                CrossfireBeamVisuals::write, CrossfireBeamVisuals::read);

        public Volley {
            // The lists are copied before validation, so later changes to the caller's lists
            // cannot alter the volley. A null list stays null, so the check below throws
            // IllegalArgumentException instead of a NullPointerException from List.copyOf.
            pillars = pillars == null ? null : List.copyOf(pillars);
            segments = segments == null ? null : List.copyOf(segments);
            // tier is at most 2 and focusKind at most 3, so each fits the single byte write gives
            // it. width must be finite and between 0.1 and 4.
            if (dimension == null || instance == null || owner == null || tier < 0 || tier > 2 || !Float.isFinite(width)
                    || width < 0.1F || width > 4.0F || !FireNet.coordinate(focus) || focusKind < 0 || focusKind > 3
                    || pillars == null || pillars.isEmpty() || pillars.size() > 4
                    || segments == null || segments.isEmpty() || segments.size() > 24) {
                throw new IllegalArgumentException("Invalid crossfire volley");
            }
        }

        @Override
        public Type<Volley> type() {
            return TYPE;
        }
    }
}
