/*
 * Carries a player's Lodestar seal marks from the server to the client. `register` declares a
 * play-to-client payload under version "2". Its handler uses `enqueueWork` to queue each decoded
 * `Marks` onto the client main thread, then passes it through `Guard.run` with the effects feature
 * to whatever consumer `client()` last installed. `Mark` checks its fields when it is built, and
 * `Marks` caps and copies its list, so a bad value fails both on the sending side and while
 * decoding. The codec writes a count followed by each mark's fields in a fixed order, and the
 * reader must read them back in that same order.
 */
package dev.arcana.magic.arts.lodestar;

import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "arcana")
public final class LodestarPackets {
  /**
   * Caps the marks in one payload. The decoder checks it before preallocating, the `Marks`
   * constructor checks it again, and `LodestarSeal.sync` stops adding marks at this count.
   */
  public static final int MAX = 8;
  /**
   * Starts as a no-op, so payloads that arrive before `client()` installs a consumer are dropped.
   */
  private static Consumer<Marks> receiver = marks -> {};

  private LodestarPackets() {}

  public static void client(Consumer<Marks> consumer) {
    receiver = consumer;
  }

  @SubscribeEvent
  public static void register(RegisterPayloadHandlersEvent event) {
    event.registrar("2")
        .playToClient(
            Marks.TYPE,
            Marks.CODEC,
            (Marks v, IPayloadContext c) -> c.enqueueWork(() -> Guard.run(LodestarSeal.EFFECTS, () -> receiver.accept(v)))
        );
  }

  public record Mark(UUID target, Component nameText, String dimension, double x, double y, double z,
                     int remaining, int tier, boolean live) {
    /**
     * Tier must be 0 to 2, and the 128-character dimension cap matches the `writeUtf` and
     * `readUtf` limit. Because the decoder calls this constructor, a packet carrying, for example,
     * remaining = -1 or a NaN coordinate fails to decode.
     */
    public Mark {
      if (target == null || nameText == null || dimension == null
          || dimension.length() > 128 || !Double.isFinite(x) || !Double.isFinite(y)
          || !Double.isFinite(z) || remaining < 0 || tier < 0 || tier > 2) {
        throw new IllegalArgumentException("Invalid Lodestar mark");
      }
    }

    /**
     * Wraps a plain name as a literal component. A null name stays null so that the canonical
     * constructor rejects it.
     */
    public Mark(UUID target, String name, String dimension, double x, double y, double z,
                int remaining, int tier, boolean live) {
      this(target, name == null ? null : Component.literal(name), dimension, x, y, z, remaining, tier, live);
    }

    /**
     * Flattens the component to its plain string form.
     */
    public String name() {
      return nameText.getString();
    }
  }

  public record Marks(List<Mark> marks) implements CustomPacketPayload {
    public static final Type<Marks> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "lodestar_marks"));
    public static final StreamCodec<RegistryFriendlyByteBuf, Marks> CODEC =
        StreamCodec.of(
            (b, v) -> {
              // The field order written here must match the read order below exactly.
              b.writeVarInt(v.marks.size());
              for (Mark m : v.marks) {
                b.writeUUID(m.target);
                ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, m.nameText);
                b.writeUtf(m.dimension, 128);
                b.writeDouble(m.x);
                b.writeDouble(m.y);
                b.writeDouble(m.z);
                b.writeVarInt(m.remaining);
                // Tier goes out as one byte and is read back unsigned; validation already holds it
                // to 0 to 2.
                b.writeByte(m.tier);
                b.writeBoolean(m.live);
              }
            },
            b -> {
              int n = b.readVarInt();
              // Checking the count before allocating keeps the preallocated capacity at most MAX.
              if (n < 0 || n > MAX) throw new IllegalArgumentException("Too many Lodestar marks");
              ArrayList<Mark> marks = new ArrayList<>(n);
              for (int i = 0; i < n; i++) {
                UUID target = b.readUUID();
                Component name = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b);
                // Java evaluates arguments left to right, so these reads consume dimension, x, y,
                // z, remaining, tier and live in the same order they were written.
                marks.add(new Mark(target, name, b.readUtf(128),
                    b.readDouble(), b.readDouble(), b.readDouble(),
                    b.readVarInt(), b.readUnsignedByte(), b.readBoolean()));
              }
              return new Marks(marks);
            }
        );

    /**
     * `List.copyOf` makes the list unmodifiable and throws on null elements, so later changes to
     * the caller's list cannot reach the payload.
     */
    public Marks {
      if (marks == null || marks.size() > MAX) throw new IllegalArgumentException("Invalid Lodestar marks");
      marks = List.copyOf(marks);
    }

    @Override
    public Type<Marks> type() {
      return TYPE;
    }
  }
}
