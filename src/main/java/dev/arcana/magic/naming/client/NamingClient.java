/*
 * Holds the client side of naming: the latest State packet for the naming screen, and collar
 * entries keyed by entity UUID that Look packets create and update. Each tick matches entries to
 * loaded entities, copies given names onto players and starts fade-outs. CollarLayer draws collars
 * on live entities and stores its last pose in the entry, which render replays to finish a fade
 * after the entity is gone. Entries are removed once fully faded, and all of them are cleared when
 * the client level changes or the player logs out. Movement input is zeroed while the local player
 * is held.
 */
package dev.arcana.magic.naming.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.arcana.magic.naming.NamingPackets;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class NamingClient {
    /**
     * Keyed by Look.id(). An entry can outlive its entity until it has faded out.
     */
    static final Map<UUID, Collar> COLLARS = new java.util.HashMap<>();
    private static NamingPackets.State state;
    private static net.minecraft.client.multiplayer.ClientLevel level;

    /**
     * One collar's latest Look, its fade state, and the pose CollarLayer last drew it with.
     */
    static final class Collar {
        NamingPackets.Look look;
        long changed = Util.getMillis();
        float from;
        boolean showing;
        boolean seen;
        long received = Util.getMillis();
        org.joml.Matrix4f matrix;
        net.minecraft.world.phys.Vec3 camera;
        float rx, rz;
        int light;

        /**
         * Eases from the alpha at the last change toward 1 when showing, or 0 when hiding, over
         * 450 ms with smoothstep. Starting from 0 while showing, after 225 ms t is .5, smoothstep
         * gives .5, and alpha is .5.
         */
        float alpha() {
            float t = Math.clamp((Util.getMillis() - changed) / 450F, 0, 1);
            t = t * t * (3 - 2 * t);
            return from + (showing ? 1 - from : -from) * t;
        }

        void show(boolean value) {
            if (showing == value) return;
            // Starting from the current alpha lets a fade that reverses midway continue without a
            // jump.
            from = alpha();
            showing = value;
            changed = Util.getMillis();
        }
    }

    private NamingClient() {}
    public static NamingPackets.State state() { return state; }

    public static void open(Screen parent) {
        net.minecraft.client.Minecraft.getInstance().setScreen(new NamingScreen(parent));
        // The reply reaches the open screen through receive, which calls its changed method.
        request("refresh", NamingPackets.NONE, "", 0);
    }

    public static void request(String action, UUID target, String name, int page) {
        // Negative pages are clamped to 0.
        NamingPackets.send(new NamingPackets.Request(action, target, name, Math.max(0, page)));
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Handler registration is queued with enqueueWork rather than run inside the setup event
        // itself.
        event.enqueueWork(() -> NamingPackets.client(NamingClient::receive, NamingClient::look));
    }

    @SubscribeEvent
    public static void commands(RegisterClientCommandsEvent event) {
        // Registers /arcana-name accept <uuid> and /arcana-name decline <uuid>; each sends its
        // action for that request id.
        var root = Commands.literal("arcana-name");
        for (String action : List.of("accept", "decline")) root.then(Commands.literal(action)
                .then(Commands.argument("request", UuidArgument.uuid()).executes(c -> {
                    request(action, UuidArgument.getUuid(c, "request"), "", 0); return 1;
                })));
        event.getDispatcher().register(root);
    }

    private static void receive(NamingPackets.State next) {
        state = next;
        if (net.minecraft.client.Minecraft.getInstance().screen instanceof NamingScreen screen) screen.changed();
    }

    /**
     * Any change of the client level object, including to null, drops every entry, since their
     * network ids refer to the old level.
     */
    private static void current() {
        var current = net.minecraft.client.Minecraft.getInstance().level;
        if (current != level) { COLLARS.clear(); level = current; }
    }

    private static void look(NamingPackets.Look look) {
        current();
        // Looks are ignored while no level is loaded or when their dimension differs from the
        // current level's.
        if (level == null || !level.dimension().location().equals(look.dimension())) return;
        var item = COLLARS.computeIfAbsent(look.id(), ignored -> new Collar());
        item.look = look;
        item.received = Util.getMillis();
        item.show(look.collar());
        apply(item);
    }

    private static net.minecraft.world.entity.Entity entity(Collar item) {
        // The entity counts only if its UUID also matches, so a reused network id cannot attach an
        // entry to another entity.
        var found = level == null ? null : level.getEntity(item.look.entity());
        return found != null && found.getUUID().equals(item.look.id()) ? found : null;
    }

    private static void apply(Collar item) {
        // Only players take the given name, and only when it differs, so the display name is
        // refreshed once per change.
        if (entity(item) instanceof net.minecraft.world.entity.player.Player player
                && !player.getPersistentData().getString("arcana_given_name").equals(item.look.name())) {
            player.getPersistentData().putString("arcana_given_name", item.look.name());
            player.refreshDisplayName();
        }
    }

    public static boolean held(net.minecraft.world.entity.Entity entity) {
        // The local player's flag comes from the State packet once one has arrived. Other entities
        // need an entry whose look is held and whose network id matches.
        if (entity == net.minecraft.client.Minecraft.getInstance().player && state != null) return state.held();
        var item = COLLARS.get(entity.getUUID());
        return item != null && item.look.held() && item.look.entity() == entity.getId();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        current();
        for (var item : COLLARS.values()) {
            apply(item);
            if (entity(item) != null) item.seen = true;
            // a collar whose entity was never loaded gets a short grace period before fading out
            else if (item.seen || Util.getMillis() - item.received > 3000) item.show(false);
        }
        // An entry is removed only when it is hidden, faded below .001 and has no loaded entity,
        // so a collar still fading out stays until it finishes.
        COLLARS.values().removeIf(item -> !item.showing && item.alpha() < .001 && entity(item) == null);
    }

    @SubscribeEvent
    public static void input(MovementInputUpdateEvent event) {
        if (held(event.getEntity())) {
            var input = event.getInput();
            // Clearing forward, strafe, jump and sneak keeps a held player from moving themselves.
            input.forwardImpulse = 0; input.leftImpulse = 0; input.jumping = false; input.shiftKeyDown = false;
        }
    }

    /**
     * Clears all naming state so nothing carries over to the next connection.
     */
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { COLLARS.clear(); state = null; level = null; }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers event) {
        // Each player skin has its own renderer, so each gets a collar layer here.
        for (var type : event.getSkins()) {
            var renderer = (PlayerRenderer) event.getSkin(type);
            if (renderer != null) renderer.addLayer(new CollarLayer<>(renderer));
        }
        // Every entity type with a LivingEntityRenderer also gets a layer; the unchecked cast
        // gives the layer concrete type arguments.
        for (var type : BuiltInRegistries.ENTITY_TYPE) {
            if (event.getRenderer(type) instanceof LivingEntityRenderer<?, ?> renderer) {
                @SuppressWarnings("unchecked")
                var living = (LivingEntityRenderer<LivingEntity, EntityModel<LivingEntity>>) renderer;
                living.addLayer(new CollarLayer<>(living));
            }
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws only at the AFTER_PARTICLES stage, and not at all while no level is loaded.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || level == null) return;
        dev.arcana.util.GuardClient.draw("Naming collars", event.getPoseStack(), () -> {
        var camera = event.getCamera().getPosition();
        var buffers = net.minecraft.client.Minecraft.getInstance().renderBuffers().bufferSource();
        // collars whose entity is gone fade out at their last rendered position
        for (var item : COLLARS.values()) {
            // Showing collars and collars with a loaded entity are drawn by CollarLayer. Entries
            // that were never drawn have no matrix to replay.
            if (item.showing || entity(item) != null || item.matrix == null || item.alpha() <= .001) continue;
            var stack = new PoseStack();
            // The saved matrix is relative to the camera position stored with it, so prefixing a
            // translation by old minus new camera position keeps the ring in place in the world.
            // The ring also sinks up to .05 as it fades, for example .025 at alpha .5.
            var delta = item.camera.subtract(camera);
            stack.mulPose(new org.joml.Matrix4f()
                    .translation((float) delta.x, (float) delta.y - (1 - item.alpha()) * .05F,
                            (float) delta.z).mul(item.matrix));
            CollarLayer.draw(stack, buffers, item.light, item.rx, item.rz, item.alpha());
        }
        });
    }

    public static Map<String, Object> debug() {
        // Reports the count of visible collars, the layer's draw counter, and the count of collars
        // that are fading out.
        return Map.of("collars", (long) COLLARS.values().stream().filter(item -> item.alpha() > .001).count(),
                "drawn", java.lang.Integer.valueOf(CollarLayer.drawn), "ending",
                (long) COLLARS.values().stream().filter(item -> !item.showing && item.alpha() > .001).count());
    }
}
