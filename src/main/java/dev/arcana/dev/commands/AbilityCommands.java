/*
 * Registers the client-side /arcana ability commands, but only when the JVM was started with the
 * arcana.dev system property set to true. Each subcommand sends one request packet to the server.
 * The packet carries a request kind, an ability id string, the local instance from
 * ClientAbilityRuntime and a speed. Subcommands that do not need the id or speed send an empty
 * string and 1.
 */
package dev.arcana.dev.commands;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.FloatArgumentType;

import dev.arcana.ability.client.ClientAbilityRuntime;
import dev.arcana.network.AbilityPackets;

import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class AbilityCommands {
  @SubscribeEvent
  public static void register(RegisterClientCommandsEvent event) {
    // Only available when the JVM runs with -Darcana.dev=true
    if (!Boolean.getBoolean("arcana.dev")) {
      return;
    }
    // Plain "test" casts the fixed arcana:lightning_test id. Brigadier rejects speed values
    // outside 0.1 to 4 before request runs, so the server never sees such values from here.
    event.getDispatcher().register(
        literal("arcana").then(literal("ability")
            .then(literal("test")
                .executes(context -> request(AbilityPackets.RequestKind.CAST,
                    "arcana:lightning_test", 1F))
                .then(argument("ability", ResourceLocationArgument.id())
                    .executes(context -> request(AbilityPackets.RequestKind.CAST,
                        ResourceLocationArgument.getId(context, "ability").toString(), 1F))))
            .then(literal("cancel").executes(context -> request(AbilityPackets.RequestKind.CANCEL, "", 1F)))
            .then(literal("status").executes(context -> request(AbilityPackets.RequestKind.STATUS, "", 1F)))
            .then(literal("speed").then(argument("value", FloatArgumentType.floatArg(.1F, 4F))
                .executes(context -> request(AbilityPackets.RequestKind.SPEED, "",
                    FloatArgumentType.getFloat(context, "value"))))))
    );
  }

  /**
   * Returns 1 as soon as the packet is queued, so the command reports success whatever the server
   * later does with the request.
   */
  private static int request(AbilityPackets.RequestKind kind, String ability, float speed) {
    PacketDistributor.sendToServer(
        new AbilityPackets.Request(kind, ability, ClientAbilityRuntime.INSTANCE.localInstance(), speed));
    return 1;
  }
}
