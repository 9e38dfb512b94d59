package dev.arcana.magic.arts.client.intermediate;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * Borrowed Fuse swell: while a fresh swell entry exists for an entity, its model is
 * scaled on the client by a positive scale on the render pose stack. Entries lapse
 * when they have not been refreshed for a few ticks.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class BorrowedFuseSwell {
    // fault channel name
    static final String FEATURE = "Arcana Arts: Borrowed Fuse (swell)";

    private static final class Swell {
        float wide;
        float tall;
        long tick; // last refresh; a lapse means the swell ran out
    }

    private static final Map<Integer, Swell> SWELLS = new HashMap<>();

    private BorrowedFuseSwell() {}

    /**
     * Apply a swell - or, at 1x1, retract it.
     */
    static void set(Entity creeper, double wide, double tall) {
        ClientLevel level = Minecraft.getInstance().level;
        if (creeper == null || level == null) return;
        // Near 1x1 counts as a retract, with a tolerance of 1e-3 per axis. Removing the entry here
        // means the renderer draws the entity unscaled from the next frame.
        if (Math.abs(wide - 1.0) < 1.0e-3 && Math.abs(tall - 1.0) < 1.0e-3) {
            SWELLS.remove(creeper.getId());
            return;
        }
        long now = level.getGameTime();
        // Stale entries are only swept once the map holds more than 32, so a small map may keep
        // lapsed entries until render or logout drops them.
        if (SWELLS.size() > 32) SWELLS.values().removeIf(s -> now - s.tick > 3); // lazy sweep of stale entries
        Swell s = SWELLS.computeIfAbsent(creeper.getId(), id -> new Swell());
        // Clamped to 0.5..2.5, so the pose scale is always positive and bounded whatever the
        // caller passes.
        s.wide = (float) Math.clamp(wide, 0.5, 2.5);
        s.tall = (float) Math.clamp(tall, 0.5, 2.5);
        s.tick = now;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST) // scale the pose before the model is drawn
    public static void pre(RenderLivingEvent.Pre<?, ?> event) {
        // Cheap early exit, because this runs for every living entity rendered each frame.
        if (SWELLS.isEmpty()) return;
        int id = event.getEntity().getId();
        Swell s = SWELLS.get(id);
        if (s == null) return;
        PoseStack pose = event.getPoseStack();
        GuardClient.draw(FEATURE, pose, () -> {
            ClientLevel level = Minecraft.getInstance().level;
            // An entry counts as lapsed when it is more than 3 ticks old, the same rule the sweep
            // in set uses.
            if (level == null || level.getGameTime() - s.tick > 3) {
                SWELLS.remove(id); // stale: draw unscaled and drop the entry
                return;
            }
            // Depth uses the wide factor, so the model swells evenly across its footprint and only
            // height differs.
            pose.scale(s.wide, s.tall, s.wide);
        });
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Entity ids are only meaningful within one level session, so entries must not survive a
        // logout.
        Guard.always(FEATURE, SWELLS::clear);
    }

    static int count() { return SWELLS.size(); }
}
