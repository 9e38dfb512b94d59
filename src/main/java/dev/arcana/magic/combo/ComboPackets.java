/*
 * Carries Combo Creator requests from client to server and JSON replies back. A Request names the
 * open menu id, a client serial that the Reply echoes, an action and a JSON body. The server
 * handler rate-limits each player, checks the bench, then quotes, writes or archives, and answers
 * every request with a Reply. Clients receive replies through the replaceable receive hook.
 */
package dev.arcana.magic.combo;

import com.google.gson.JsonObject;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.ArgRefusal;
import dev.arcana.text.Refusal;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Typed, RegistryAccess-safe wire boundary for the Combo Creator. */
@EventBusSubscriber(modid = "arcana")
public final class ComboPackets {
  /**
   * No-op until client code assigns a handler; it runs on the main thread for each Reply.
   */
  public static Consumer<Reply> receive = reply -> {};
  /**
   * Game time of each player's last accepted request, read and written only in handle.
   */
  private static final Map<UUID, Long> REQUESTS = new HashMap<>();

  public enum Action {
    QUOTE,
    WRITE,
    ARCHIVE
  }

  public record Request(int menu, int serial, Action action, String json) implements CustomPacketPayload {
    public static final Type<Request> TYPE = new Type<>(ResourceLocation.parse("arcana:combo_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC =
        StreamCodec.of(
            (b, v) -> {
              b.writeVarInt(v.menu);
              b.writeVarInt(v.serial);
              b.writeEnum(v.action);
              // Strings are capped at 16000 characters on both write and read, the same limit load
              // applies to stored entry JSON.
              b.writeUtf(v.json, 16_000);
            },
            b -> new Request(b.readVarInt(), b.readVarInt(), b.readEnum(Action.class), b.readUtf(16_000)));

    @Override public Type<Request> type() { return TYPE; }
  }

  public record Reply(int serial, String json) implements CustomPacketPayload {
    public static final Type<Reply> TYPE = new Type<>(ResourceLocation.parse("arcana:combo_reply"));
    public static final StreamCodec<RegistryFriendlyByteBuf, Reply> CODEC =
        StreamCodec.of(
            (b, v) -> { b.writeVarInt(v.serial); b.writeUtf(v.json, 16_000); },
            b -> new Reply(b.readVarInt(), b.readUtf(16_000)));

    @Override public Type<Reply> type() { return TYPE; }
  }

  @SubscribeEvent
  public static void register(RegisterPayloadHandlersEvent event) {
    // Protocol version 1. Both handlers are queued with enqueueWork, so handle and the library run
    // on the main thread rather than network threads.
    PayloadRegistrar r = event.registrar("1");
    r.playToServer(
        Request.TYPE,
        Request.CODEC,
        (v, c) -> c.enqueueWork(() -> {
          if (c.player() instanceof ServerPlayer p) handle(p, v);
        }));
    r.playToClient(
        Reply.TYPE,
        Reply.CODEC,
        (v, c) -> c.enqueueWork(() -> receive.accept(v)));
  }

  public static void handle(ServerPlayer p, Request request) {
    long time = p.server.overworld().getGameTime();
    Long previous = REQUESTS.get(p.getUUID());
    // Requests under 4 game ticks apart get a wait error and do not refresh the stored time. For
    // example, after a request accepted at tick 100, one at 103 is refused and one at 104 is
    // accepted.
    if (previous != null && time - previous < 4L) {
      JsonObject busy = new JsonObject();
      busy.add("error", ArcanaText.json(ArcanaText.tr("arcana.combo.wait"), p.registryAccess()));
      PacketDistributor.sendToPlayer(p, new Reply(request.serial, busy.toString()));
      return;
    }
    REQUESTS.put(p.getUUID(), time);

    LinkedHashMap<String, Object> result = new LinkedHashMap<>();
    try {
      // The bench check comes first. Then the menu id must match the one the client sent, so a
      // request from an earlier bench session is refused.
      ComboMenu.require(p);
      if (p.containerMenu.containerId != request.menu)
        throw Refusal.of("arcana.combo.reopen_bench");
      if (!p.isAlive() || p.isSpectator()) throw Refusal.of("arcana.combo.cannot_create_now");
      // For ARCHIVE the json field is the bare combo id, not a recipe, and the player is resynced
      // before the reply.
      if (request.action == Action.ARCHIVE) {
        ComboLibrary.get(p.server).forget(p, request.json);
        MagicServer.INSTANCE.sync(p, false);
        PacketDistributor.sendToPlayer(p, new Reply(request.serial, "{\"archived\":true}"));
        return;
      }
      ComboRecipe recipe =
          MagicCatalog.JSON.fromJson(request.json, ComboRecipe.class);
      // Gson yields null for an empty body, so that case gets its own refusal.
      if (recipe == null) throw ArgRefusal.of("arcana.combo.empty");
      // The quote is returned for both QUOTE and WRITE, and it stays in the reply next to the
      // error if create then fails.
      result.put("quote", ComboBalance.quote(p, recipe));
      if (request.action == Action.WRITE) {
        ComboLibrary.Entry entry = ComboService.create(p, recipe);
        result.put("created", entry.recipe().id());
      }
    } catch (RuntimeException failure) {
      // Any runtime failure becomes an error field; an exception without a message falls back to
      // the generic invalid-recipe text.
      result.put(
          "error",
          ArcanaText.json(
              failure.getMessage() == null
                  ? ArcanaText.tr("arcana.combo.invalid_recipe")
                  : ArcanaText.of(failure),
              p.registryAccess()));
    }
    PacketDistributor.sendToPlayer(p, new Reply(request.serial, MagicCatalog.JSON.toJson(result)));
  }
}
