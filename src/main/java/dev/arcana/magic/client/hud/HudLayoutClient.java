package dev.arcana.magic.client.hud;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/**
 * Client wiring for the HUD layout editor:
 *
 *  <ul>
 *    <li>loads the layout when the client starts, and can reload it from disk;</li>
 *    <li>marks the start and end of every HUD frame for {@link HudLayout},
 *        passing the final left and right stack heights;</li>
 *    <li>binds a key (unbound by default) and a {@code /arcanahud} client
 *        command for {@code edit / reload / reset};</li>
 *    <li>skips a gated layer while its element is hidden.</li>
 *  </ul>
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class HudLayoutClient {

    static final String FEATURE = "HUD layout";
    public static final KeyMapping KEY = key();
    /** Set by {@code /arcanahud edit}; the editor is opened on the next tick, on the main thread. */
    private static boolean pendingOpen;

    private HudLayoutClient() {}

    /**
     * The middle argument is GLFW's {@code GLFW_KEY_UNKNOWN}, so this key
     * ships unbound by default.
     */
    private static KeyMapping key() {
        // -1 is GLFW_KEY_UNKNOWN, the unbound key code.
        KeyMapping mapping = new KeyMapping("key.arcana.hud_layout", -1, "key.categories.arcana");
        // Only active while playing, not while a screen has focus.
        mapping.setKeyConflictContext(KeyConflictContext.IN_GAME);
        return mapping;
    }

    /** Open the editor. Called from the tick handler for the key and the command. */
    public static void open(Screen parent) {
        Minecraft.getInstance().setScreen(new HudLayoutScreen(parent));
    }

    // ---- lifecycle -------------------------------------------------------

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Deferred with enqueueWork so the load runs on the main thread after setup; a failure is
        // contained by Guard and the client still starts.
        event.enqueueWork(() -> Guard.always("HUD layout", HudLayout::load));
    }

    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent event) {
        event.register(KEY);
    }

    // ---- keybind ---------------------------------------------------------

    /**
     * Open the editor from the bound key or a pending command — but never
     * over another screen (chat is fine), and never with a leftover queued
     * click.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.run("HUD layout (key)", () -> {
            Minecraft mc = Minecraft.getInstance();
            // Drain every queued press (a single `if` would keep the rest
            // queued and re-open the editor one close at a time).
            boolean wanted = false;
            while (KEY.consumeClick()) {
                wanted = true;
            }
            if (pendingOpen) {
                pendingOpen = false;
                // The request is consumed here whether or not the editor can open now.
                wanted = true;
            }
            // A click or command that arrives with no player or behind another screen is dropped,
            // not deferred: both flags were already cleared above.
            if (wanted && mc.player != null && (mc.screen == null || mc.screen instanceof ChatScreen)) {
                open(null); // null or a ChatScreen -> opens with a null parent
            }
        });
    }

    // ---- frame bounds ----------------------------------------------------

    @SubscribeEvent
    public static void frameStart(RenderGuiEvent.Pre event) {
        // Pairs with frameEnd; HudLayout sees every frame bracketed by these two calls.
        Guard.always("HUD layout", HudLayout::beginFrame);
    }

    @SubscribeEvent
    public static void frameEnd(RenderGuiEvent.Post event) {
        // Runs after all layers have drawn, so leftHeight and rightHeight are the final stack
        // heights of this frame.
        Guard.always("HUD layout", () -> {
            Gui gui = Minecraft.getInstance().gui;
            HudLayout.endFrame(gui.leftHeight, gui.rightHeight);
        });
    }

    // ---- hidden-element gate ----------------------------------------------

    /**
     * Layers the editor can hide by cancelling them. Membership here is the
     * allowlist for {@link #gate}: no other layer is ever cancelled.
     */
    private static final Set<ResourceLocation> GATED = Set.of(
            ResourceLocation.fromNamespaceAndPath("arcana", "combat_tag"),
            ResourceLocation.fromNamespaceAndPath("arcana", "party"),
            ResourceLocation.fromNamespaceAndPath("arcana", "sin_hud"),
            ResourceLocation.fromNamespaceAndPath("arcana", "magicule_poison"),
            ResourceLocation.fromNamespaceAndPath("arcanaiceandfire", "dragon_eyes"));

    /**
     * Skip a gated layer while its element is hidden. Only ids in
     * {@link #GATED} are touched.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void gate(RenderGuiLayerEvent.Pre event) {
        // Test by id first, so every layer that is not gated (most of them)
        // falls through without the guarded lookup below.
        if (!GATED.contains(event.getName())) {
            return;
        }
        Guard.run("HUD layout (layers)", () -> {
            if (HudLayout.layerHidden(event.getName())) {
                event.setCanceled(true);
            }
        });
    }

    // ---- command ----------------------------------------------------------

    @SubscribeEvent
    public static void commands(RegisterClientCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("arcanahud")
                .then(Commands.literal("edit")
                        .executes(ctx -> {
                            // Commands run off the render path; setting a flag lets the tick
                            // handler open the screen instead of changing screens mid-command.
                            pendingOpen = true;
                            return 1;
                        }))
                .then(Commands.literal("reload")
                        .executes(HudLayoutClient::reload))
                .then(Commands.literal("reset")
                        // Bare `/arcanahud reset` resets every element.
                        .executes(ctx -> reset(ctx, null))
                        .then(Commands.argument("id", ResourceLocationArgument.id())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                        HudElements.all().stream().map(e -> e.id), builder))
                                .executes(ctx -> reset(ctx, ResourceLocationArgument.getId(ctx, "id")))));
        event.getDispatcher().register(root);
    }

    private static int reload(CommandContext<CommandSourceStack> ctx) {
        int[] count = {0};
        // Guard.always returns whether the action completed; the count is written from inside the
        // lambda, so it goes through a one-element array because a captured local must be
        // effectively final.
        boolean ok = Guard.always("HUD layout", () -> count[0] = HudLayout.load());
        if (!ok) {
            // Don't claim success for a load that failed.
            ctx.getSource().sendFailure(ArcanaText.tr("arcana.command.arcanahud.reload_failed"));
            return 0;
        }
        // DEFAULTS_ONLY is checked after the load, so the message reflects the state this reload
        // left behind.
        if (HudLayout.DEFAULTS_ONLY) {
            ctx.getSource().sendSuccess(() -> ArcanaText.tr("arcana.command.arcanahud.defaults_only"), false);
        } else {
            ctx.getSource().sendSuccess(() -> ArcanaText.tr("arcana.command.arcanahud.reloaded", count[0]), false);
        }
        return 1;
    }

    /** {@code id == null} resets every element, otherwise the one matching id. */
    private static int reset(CommandContext<CommandSourceStack> ctx, ResourceLocation id) {
        Component done;
        if (id == null) {
            HudLayout.resetAll();
            done = ArcanaText.tr("arcana.command.arcanahud.reset_all");
        } else {
            // Lookups are by the full "namespace:path" string, so a namespaced id is tried exactly
            // as typed first.
            HudElement element = HudElements.get(id.toString());
            // A bare path parses into the minecraft namespace; when that
            // names nothing, retry it as an arcana id.
            if (element == null && "minecraft".equals(id.getNamespace())) {
                element = HudElements.get("arcana:" + id.getPath());
            }
            if (element == null) {
                ctx.getSource().sendFailure(ArcanaText.tr("arcana.command.arcanahud.unknown", id.toString()));
                return 0;
            }
            // Setting null clears the element's override in memory; the save below decides whether
            // the reset persists.
            HudLayout.set(element, null);
            done = ArcanaText.tr("arcana.command.arcanahud.reset_one", element.label());
        }
        try {
            // Two different sentences for "saved" and "not saved", so a
            // layout that was not written is never reported as saved.
            if (HudLayout.save()) {
                ctx.getSource().sendSuccess(() -> done, false);
            } else {
                ctx.getSource().sendSuccess(() -> ArcanaText.join(done,
                        ArcanaText.tr("arcana.command.arcanahud.not_saved")), false);
            }
            return 1;
        } catch (Exception failure) {
            ctx.getSource().sendFailure(ArcanaText.tr("arcana.screen.hud_layout.save_failed",
                    String.valueOf(failure.getMessage())));
            return 0;
        }
    }
}
