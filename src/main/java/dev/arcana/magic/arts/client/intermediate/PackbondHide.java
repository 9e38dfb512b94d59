package dev.arcana.magic.arts.client.intermediate;

import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * Time windows, per entity, during which an entity is not rendered.
 *
 * <p>Keyed by entity id, and each window is held as two numbers: the tick it
 * starts and the tick it ends.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class PackbondHide {

    private PackbondHide() {
    }

    static final String FEATURE = "Arcana Arts: Packbond (blink)";

    /** Slack kept past the end of a window before it is dropped, in ticks. */
    private static final double KEEP = 40.0;

    /** entityId ->  length 2 double array: [from, until] in level ticks. */
    private static final Map<Integer, double[]> HIDDEN = new HashMap<>();

    /** Hide {@code entityId} from {@code from} until {@code until} (level ticks).
     *  A window that ended long ago is not recorded.
     */
    static void hide(int entityId, double from, double until) {
        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null || entityId <= 0) return;
        final double now = level.getGameTime();
        // A window whose end is more than 40 ticks in the past is ignored outright.
        if (until + KEEP < now) return;
        // The map is only swept once it holds more than 48 entries. Below that, stale entries
        // linger until looked up or cleared on logout.
        if (HIDDEN.size() > 48) HIDDEN.values().removeIf(s -> s[1] + KEEP < now);
        final double[] s = HIDDEN.get(entityId);
        // A window that starts before the current one ends extends it;
        // otherwise it replaces it.
        if (s == null || from > s[1]) HIDDEN.put(entityId, new double[]{from, until});
        else s[1] = Math.max(s[1], until);
    }

    /** The window for {@code entityId}, or null. Prunes a stale entry as a side 
     * effect. */
    static double[] get(int entityId) {
        if (HIDDEN.isEmpty()) return null;
        final double[] s = HIDDEN.get(entityId);
        if (s == null) return null;
        final ClientLevel level = Minecraft.getInstance().level;
        // Without a level, an entry cannot be checked and is dropped.
        if (level == null || s[1] + KEEP < level.getGameTime()) {
            HIDDEN.remove(entityId);
            return null;
        }
        return s;
    }

    /** True if {@code entityId} should not render at {@code now} (level ticks,
     *  partial tick folded in). */
    static boolean hidden(int entityId, double now) {
        final double[] s = get(entityId);
        // The window is half-open: hidden at from, shown again at until.
        return s != null && now >= s[0] && now < s[1];
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void pre(RenderLivingEvent.Pre<?, ?> event) {
        // These cheap checks run first, so most renders skip the guarded lambda entirely.
        if (HIDDEN.isEmpty()) return;
        int id = event.getEntity().getId();
        if (!HIDDEN.containsKey(id)) return;
        Guard.run(FEATURE, () -> {
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null) return;
            // The partial tick lets a window start or end between ticks.
            double now = (double) level.getGameTime() + event.getPartialTick();
            if (hidden(id, now)) event.setCanceled(true);
        });
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        Guard.always(FEATURE, HIDDEN::clear);
    }
}
