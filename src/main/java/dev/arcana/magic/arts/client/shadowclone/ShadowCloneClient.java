package dev.arcana.magic.arts.client.shadowclone;

import com.google.gson.JsonObject;

import dev.arcana.magic.arts.shadowclone.ShadowCloneContent;
import dev.arcana.magic.arts.shadowclone.ShadowClonePackets;
import dev.arcana.util.Guard;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The client half of the shadow clone: registers its renderer ({@link ShadowCloneRenderer}),
 * hands {@link ShadowClonePackets} the way to open its screen, and sends orders to the server.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class ShadowCloneClient {

    private ShadowCloneClient() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            // Deferred to the main thread with enqueueWork instead of being set on the setup
            // event's own thread.
            ShadowClonePackets.client = ShadowCloneClient::menu;
        });
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ShadowCloneContent.SHADOW_CLONE, ShadowCloneRenderer::new);
    }

    /** Opens the order menu, or simply refreshes it if it is already up for this clone. */
    private static void menu(String json) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        JsonObject state = ShadowCloneScreen.parse(json);
        // Matched by entity id: a refresh for the clone already shown updates the open screen in
        // place, even once it is gone.
        if (mc.screen instanceof ShadowCloneScreen open
                && open.entity() == state.get("entity").getAsInt()) {
            open.update(state);
            return;
        }
        // A clone that is already gone has no menu to open.
        if (state.get("gone").getAsBoolean()) return;
        // Any other screen, including a menu for a different clone, is replaced.
        mc.setScreen(new ShadowCloneScreen(state));
    }

    /** Sends an order for a clone to the server. */
    static void order(int entity, String action, String target) {
        Guard.run("Shadow Clone", () -> {
            // No connection, nothing to send to.
            if (Minecraft.getInstance().getConnection() == null) return;
            PacketDistributor.sendToServer(new ShadowClonePackets.Order(entity, action, target));
        });
    }
}
