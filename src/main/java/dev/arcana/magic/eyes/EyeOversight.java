package dev.arcana.magic.eyes;

import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A staff member's sight of every player in their level: name, place, health and what
 * they hold in their main hand.
 *
 * <p>Markers are sent only to viewers who asked for them, every half second.
 */
@EventBusSubscriber(modid = "arcana")
public final class EyeOversight {
    private static final Set<UUID> WATCHERS = new HashSet<>();

    private EyeOversight() {}

    /** Returns whether the viewer's client can show the overlay. */
    public static boolean watch(ServerPlayer viewer, boolean on) {
        // A client without the oversight channel cannot draw anything, so it is never
        // kept as a watcher.
        if (!supports(viewer)) {
            WATCHERS.remove(viewer.getUUID());
            return false;
        }
        if (on) {
            WATCHERS.add(viewer.getUUID());
            // The first markers go out at once rather than waiting up to half a second for the
            // next tick.
            send(viewer);
        } else if (WATCHERS.remove(viewer.getUUID())) {
            // Tell the client to clear its markers.
            PacketDistributor.sendToPlayer(
                    viewer,
                    new EyePackets.Oversight(false, List.of()));
        }
        return true;
    }

    public static boolean watching(ServerPlayer viewer) {
        return WATCHERS.contains(viewer.getUUID());
    }

    /** True when the client has the oversight channel. */
    private static boolean supports(ServerPlayer viewer) {
        return viewer.connection != null
                && viewer.connection.hasChannel(EyePackets.Oversight.TYPE);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // The early return skips all work when nobody is watching, and otherwise markers go out
        // every 10 ticks.
        if (WATCHERS.isEmpty() || event.getServer().getTickCount() % 10 != 0) return;

        Guard.run("Staff oversight", () -> {
            // An explicit iterator is used so that viewers who have gone offline can be removed
            // during the loop.
            Iterator<UUID> it = WATCHERS.iterator();
            while (it.hasNext()) {
                ServerPlayer viewer = event.getServer().getPlayerList().getPlayer(it.next());
                if (viewer == null) {
                    it.remove();
                    continue;
                }
                send(viewer);
            }
        });
    }

    @SubscribeEvent
    public static void left(PlayerEvent.PlayerLoggedOutEvent event) {
        // Without this, a watcher would stay in the set until the next send found them offline.
        WATCHERS.remove(event.getEntity().getUUID());
    }

    private static void send(ServerPlayer viewer) {
        ArrayList<EyePackets.Marker> markers = new ArrayList<>();
        // Only players in the viewer's own level are listed, so other dimensions are never shown.
        for (ServerPlayer other : viewer.serverLevel().players()) {
            // At most 128 markers are sent; once the list is full the remaining players are
            // skipped, and the viewer is always left out.
            if (other == viewer || markers.size() >= 128) continue;

            // What they are holding in their main hand.
            ItemStack held = other.getMainHandItem();
            Component holding = held.isEmpty() ? Component.empty() : cut(held.getHoverName());

            markers.add(new EyePackets.Marker(
                    ArcanaText.user(other.getGameProfile().getName()),
                    other.level().dimension().location().toString(),
                    other.getX(), other.getY(), other.getZ(), 0,
                    other.getHealth(), other.getMaxHealth(), holding));
        }
        PacketDistributor.sendToPlayer(
                viewer, new EyePackets.Oversight(true, markers));
    }

    /** Cuts a name longer than 64 characters, measured in its English text. */
    private static Component cut(Component name) {
        // The length is measured on the English rendering, so a cut name becomes plain literal
        // text and is no longer translated.
        String english = ArcanaText.english(name);
        return english.length() > 64
                ? Component.literal(english.substring(0, 64))
                : name;
    }
}
