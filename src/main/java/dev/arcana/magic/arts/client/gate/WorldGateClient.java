/*
 * Client side of the Gate of Worlds menu: a receiver registered at client setup turns server menu
 * packets into opening, updating or closing the gate screen, and the screen sends its actions back
 * through a request packet. Dimension ids are turned into display names and source names for that
 * screen.
 */
package dev.arcana.magic.arts.client.gate;

import dev.arcana.magic.arts.gate.WorldGate;
import dev.arcana.magic.arts.gate.WorldGatePackets;
import dev.arcana.util.Guard;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class WorldGateClient {
    private WorldGateClient() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration so it runs serially on the main thread rather than
        // in the parallel setup phase.
        event.enqueueWork(() -> WorldGatePackets.menuReceiver(WorldGateClient::menu));
    }

    private static void menu(WorldGatePackets.Menu value) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // Only a screen whose session equals the packet's is updated or closed; a close for any
        // other session is ignored, while an open replaces whatever screen is showing.
        if (mc.screen instanceof WorldGateScreen screen && screen.session().equals(value.session())) {
            if (value.open()) screen.receive(value);
            else screen.closeQuietly();
        } else if (value.open()) {
            mc.setScreen(new WorldGateScreen(value));
        }
    }

    static void send(UUID session, String action, String dimension) {
        Guard.run("Gate of Worlds (menu)", () -> {
            if (Minecraft.getInstance().getConnection() == null) return;
            // A null dimension is sent as an empty string so the request always carries a string.
            PacketDistributor.sendToServer(new WorldGatePackets.Request(
                    session, action, dimension == null ? "" : dimension), new CustomPacketPayload[0]);
        });
    }

    public static String name(String id) {
        return nameText(id).getString();
    }

    public static Component nameText(String id) {
        // Vanilla ids use fixed keys; for others, e.g. "foo:bar", the keys dimension.foo.bar,
        // foo.dimension.bar and dimension.bar are tried in order before words built from the path.
        switch (id) {
            case "minecraft:overworld":
                return Component.translatable("arcana.screen.world_gate.world.overworld");
            case "minecraft:the_nether":
                return Component.translatable("arcana.screen.world_gate.world.the_nether");
            case "minecraft:the_end":
                return Component.translatable("arcana.screen.world_gate.world.the_end");
            default:
                break;
        }
        ResourceLocation location = ResourceLocation.tryParse(id);
        // An id that does not parse is shown as written.
        if (location == null) return Component.literal(id);
        for (String key : List.of("dimension." + location.getNamespace() + "." + location.getPath(),
                location.getNamespace() + ".dimension." + location.getPath(), "dimension." + location.getPath())) {
            if (I18n.exists(key)) return Component.translatable(key);
        }
        return Component.literal(WorldGate.words(location.getPath()));
    }

    public static String source(String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null) return "";
        // Other namespaces use the loaded mod's display name, falling back to the namespace
        // itself.
        if (location.getNamespace().equals("minecraft")) return "Minecraft";
        return ModList.get().getModContainerById(location.getNamespace())
                .map(container -> container.getModInfo().getDisplayName()).orElse(location.getNamespace());
    }
}
