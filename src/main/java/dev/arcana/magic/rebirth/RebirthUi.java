package dev.arcana.magic.rebirth;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.rebirth.client.RebirthScreen;
import dev.arcana.magic.rebirth.client.UniqueScreen;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Decode the rebirth state the server sent, and send the requests a player may make of the
 * ceremony. Kept off the screens so what they show follows only from what this says.
 *
 * <p>Trusts nothing: every read falls back to an empty or zero value, and every action is checked
 * again on the server.
 */
public final class RebirthUi {

  public static final String FEATURE = "Rebirth (menu)";

  /** The key of the rebirth section inside the client's magic state. */
  public static final String KEY = "rebirth";

  private RebirthUi() {
  }

  /**
   * The bearer's rebirth section, or empty when there is none to read.
   */
  public static JsonObject state(MagicClient client) {
    // A fresh copy is returned, so callers can change it without touching the client's state.
    JsonObject out = new JsonObject();
    Guard.rule(
        FEATURE,
        () -> {
          JsonObject state = client == null ? null : client.state();
          if (state == null
              || !state.has(KEY)
              || !state.get(KEY).isJsonObject()) {
            return;
          }
          for (Map.Entry<String, JsonElement> entry :
              state.getAsJsonObject(KEY).entrySet()) {
            out.add(entry.getKey(), entry.getValue());
          }
        },
        () -> {});
    return out;
  }

  /**
   * The turn is ready only when the state asserts readiness and no ceremony is in progress.
   */
  public static boolean ready(MagicClient client) {
    JsonObject state = state(client);
    // A missing cTier reads as 0, so absent ceremony data never blocks the turn.
    return flag(state, "ready") && number(state, "cTier") == 0;
  }

  /** Knowledge at which the menu begins to offer rebirth. */
  private static final double KNOWLEDGE_THRESHOLD = 50_000;

  /**
   * True once the player has enough knowledge to be drawn toward rebirth and no ceremony is in
   * progress.
   */
  public static boolean available(MagicClient client) {
    return client != null
        && client.number("knowledge") >= KNOWLEDGE_THRESHOLD
        && number(state(client), "cTier") == 0;
  }

  public static boolean unlocked(MagicClient client) {
    return flag(state(client), "unlocked");
  }

  /** The number of rebirths the bearer has gone through. */
  public static int cycle(MagicClient client) {
    return (int) number(state(client), "count");
  }

  public static int tier(MagicClient client) {
    return (int) number(state(client), "tier");
  }

  /** True when the bearer's record is seen to hold {@code id}. */
  public static boolean holds(MagicClient client, String id) {
    JsonObject state = state(client);
    if (RebirthUnique.isRolled(id)) {
      return RebirthUnique.inMask((int) number(state, "rolled"), id);
    }
    return list(state, "skills").contains(id) || list(state, "spells").contains(id);
  }

  // --- raw reads ----------------------------------------------------------------------------

  public static double number(JsonObject o, String key) {
    try {
      // Any non-primitive or unparsable value reads as 0 instead of throwing.
      return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsDouble() : 0;
    } catch (RuntimeException ignored) {
      return 0;
    }
  }

  public static boolean flag(JsonObject o, String key) {
    try {
      // Reading a non-boolean primitive may throw; the catch turns that into false.
      return o != null && o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsBoolean();
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  public static List<String> list(JsonObject o, String key) {
    List<String> out = new ArrayList<>();
    try {
      if (o != null && o.has(key) && o.get(key).isJsonArray()) {
        for (JsonElement element : o.getAsJsonArray(key)) {
          // One unreadable element empties the whole result rather than returning part of the
          // list.
          out.add(element.getAsString());
        }
      }
    } catch (RuntimeException ignored) {
      return List.of();
    }
    return out;
  }

  // --- presentation ---------------------------------------------------------------------------

  /** Translation keys naming the first lives. */
  private static final java.util.List<String> LIVES =
      java.util.List.of(
          "arcana.rebirth.life.1",
          "arcana.rebirth.life.2",
          "arcana.rebirth.life.3",
          "arcana.rebirth.life.4",
          "arcana.rebirth.life.5",
          "arcana.rebirth.life.6",
          "arcana.rebirth.life.7",
          "arcana.rebirth.life.8",
          "arcana.rebirth.life.9",
          "arcana.rebirth.life.10");

  /** A named life, or a numbered "life N" past the last that has a name. */
  public static Component lifeText(int count) {
    int n = Math.max(0, count);
    // Lives are counted from 0: count 0 names the first life, and count 10 gives "life N" with 11.
    return n < LIVES.size()
        ? Component.translatable(LIVES.get(n))
        : Component.translatable("arcana.rebirth.life.nth", n + 1);
  }

  /** The header naming the current cycle, and the aeon when there is one. */
  public static Component headerText(MagicClient client) {
    JsonObject state = state(client);
    int lives = (int) number(state, "count");
    int transcends = (int) number(state, "transcends");
    int aeon = (int) number(state, "aeon");
    // The header never shows cycle 0; with no rebirths it still reads as I.
    String cycle = roman(Math.max(1, lives));
    if (aeon > 0) {
      return Component.translatable(
          transcends > 0 ? "arcana.rebirth.header.cycle_transcendent_aeon" : "arcana.rebirth.header.cycle_aeon",
          cycle,
          roman(aeon));
    }
    return Component.translatable(
        transcends > 0 ? "arcana.rebirth.header.cycle_transcendent" : "arcana.rebirth.header.cycle", cycle);
  }

  /** Roman numerals for 1 to 39; anything else as a plain, non-negative number. */
  public static String roman(int n) {
    // 40 and above would need L, which the table lacks, so they fall back to digits.
    if (n < 1 || n > 39) {
      return Integer.toString(Math.max(0, n));
    }
    int[] values = {10, 9, 5, 4, 1};
    String[] symbols = {"X", "IX", "V", "IV", "I"};
    StringBuilder out = new StringBuilder();
    int rest = n;
    for (int i = 0; i < values.length; i++) {
      // Greedy subtraction, largest first: 39 gives XXXIX and 14 gives XIV.
      while (rest >= values[i]) {
        out.append(symbols[i]);
        rest -= values[i];
      }
    }
    return out.toString();
  }

  public static String count(double value) {
    // Rounds to a whole number and groups digits with commas in the root locale, for example
    // 50000.4 gives "50,000".
    return String.format(Locale.ROOT, "%,d", Math.round(value));
  }

  // --- actions (client → server, re-validated there) ----------------------------------------

  public static void begin(int tier) {
    send("begin", "", tier);
  }

  public static void recall(String spell) {
    send("recall", spell, 0);
  }

  /** Anchor a spell. */
  public static void anchor(String spell) {
    send("anchor", spell, 0);
  }

  /** Release an anchored spell. */
  public static void unanchor(String spell) {
    send("unanchor", spell, 0);
  }

  private static void send(String action, String id, int tier) {
    Guard.run(
        FEATURE,
        () -> {
          if (Minecraft.getInstance().getConnection() == null) {
            return;
          }
          // Drop a missing or oversized id, and clamp the tier before it leaves.
          if (id == null || id.length() > 256) {
            return;
          }
          // The tier is held to 0–2 before sending, so 5 goes out as 2 and -1 as 0.
          PacketDistributor.sendToServer(new RebirthPackets.Command(action, id, Math.clamp(tier, 0, 2)));
        });
  }

  // --- navigation, guarded at the glass boundary --------------------------------------------

  public static void openRebirth(Screen parent) {
    Guard.run(
        FEATURE,
        () ->
            Minecraft.getInstance()
                .setScreen(new RebirthScreen(parent)));
  }

  public static void openUnique(Screen parent) {
    Guard.run(
        FEATURE,
        () ->
            Minecraft.getInstance()
                .setScreen(new UniqueScreen(parent)));
  }
}
