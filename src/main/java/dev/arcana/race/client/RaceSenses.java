package dev.arcana.race.client;

import dev.arcana.util.Guard;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * A race's senses made visible to the player: a sneaking werewolf scents
 * nearby creatures, a siren in water hears them by echo. Sensed creatures get
 * a glow outline, with the reach fading in and out with the sense.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class RaceSenses {
    // Full sense reach, in blocks.
    private static final double SCENT = 24.0;
    /**
     * Full echo reach, in blocks; the scent reach is shorter.
     */
    private static final double ECHO = 32.0;
    // Hostiles answer in a warning red; everything else in amber; the echo in
    // pale cyan.
    private static final int SCENT_COLOUR = 0xE8B04A;
    private static final int SCENT_HOSTILE = 0xD8483A;
    private static final int ECHO_COLOUR = 0x6FE0F0;

    private enum Sense { NONE, SCENT, ECHO }

    /**
     * The sense active this tick, whereas last keeps the sense that is still fading out.
     */
    private static Sense sense = Sense.NONE;
    private static Sense last = Sense.NONE;
    private static float strength;

    private RaceSenses() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Leaving a world resets everything, so no outline carries over into the next one.
        if (mc.player == null || mc.level == null) { sense = last = Sense.NONE; strength = 0; return; }
        if (mc.isPaused()) return;
        Guard.run("Races (client)", () -> {
        String race = RaceClient.selfRace();
        LocalPlayer p = mc.player;
        // No sense while dead or spectating.
        boolean alive = p.isAlive() && !p.isSpectator();
        Sense now = !alive ? Sense.NONE
                : race.equals("werewolf") && p.isShiftKeyDown()
                ? Sense.SCENT
                : race.equals("siren") && p.isInWater()
                ? Sense.ECHO : Sense.NONE;
        sense = now;
        if (now != Sense.NONE) {
            // Remembered so the fading outline keeps the right colour and reach after the sense
            // stops.
            last = now;
            // Fade in over a few ticks so the outlines don't snap on.
            strength = Math.min(1f, strength + 0.25f);
        } else {
            // Falls 0.1 per tick, so a full fade takes 10 ticks.
            strength = Math.max(0f, strength - 0.1f);
        }
        // Only once fully faded does the outline switch off.
        if (strength == 0f) last = Sense.NONE;
        });
    }


    /** Outline colour for this entity under the current sense, or -1. */
    public static int outline(Entity entity) {
        // -1 means no outline.
        if (last == Sense.NONE || strength <= 0f) return -1;
        if (!(entity instanceof LivingEntity)
                || entity instanceof ArmorStand) return -1;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || entity == p || !entity.isAlive() || entity.isSpectator()) return -1;
        // Cross-dimension distance is meaningless.
        if (entity.level() != p.level()) return -1;
        // The fade is smoothstepped; at strength 0.5 the scent reaches 12 blocks and the echo 16.
        double range = (last == Sense.SCENT ? SCENT : ECHO)
                * strength * strength * (3 - 2 * strength); // smoothstep fade
        if (entity.distanceToSqr(p) > range * range) return -1;
        return last == Sense.SCENT
                ? (entity instanceof Enemy
                    ? SCENT_HOSTILE : SCENT_COLOUR)
                : (entity.isInWater() ? ECHO_COLOUR : -1);
    }
}
