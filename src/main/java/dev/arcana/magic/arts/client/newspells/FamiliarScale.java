package dev.arcana.magic.arts.client.newspells;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.animal.allay.Allay;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/** Scales Allays only, and only while a recent entry from {@link #update} exists for them. */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class FamiliarScale {
  private static final Map<UUID, Scale> SCALES = new HashMap<>();

  /** {@code departing} shrinks the familiar over the departure instead of following the presence. */
  public static void update(ArtsFrame f, boolean departing) {
    // The floor of 0.001 keeps the scale above zero so the model is never flattened completely.
    float s = departing ? (float) Math.max(0.001, 1 - ArtsGeometry.smooth(f.age / 18.0))
        : Math.max(0.001f, f.presence);
    // The entry is keyed by the spell's target and stamped with the current time, which the render
    // check compares with game time.
    SCALES.put(f.e.target(), new Scale(s, (long) f.now));
  }

  /** Applies the stored scale; entries not refreshed for more than 4 ticks are dropped. */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void render(RenderLivingEvent.Pre<?, ?> e) {
    if (e.getEntity() instanceof Allay && Minecraft.getInstance().level != null) {
      var s = SCALES.get(e.getEntity().getUUID());
      if (s == null) return;
      // Entries older than 4 ticks are removed so a familiar whose spell stopped updating returns
      // to normal size.
      if (Minecraft.getInstance().level.getGameTime() - s.seen > 4) {
        SCALES.remove(e.getEntity().getUUID());
        return;
      }
      e.getPoseStack().scale(s.size, s.size, s.size);
    }
  }

  /** Leaving the world drops all stored scales. */
  @SubscribeEvent
  public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
    SCALES.clear();
  }

  private record Scale(float size, long seen) {}

  private FamiliarScale() {}
}
