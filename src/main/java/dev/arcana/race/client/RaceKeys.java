/*
 * Reads the local player's keys on each client tick and applies race-specific movement straight to
 * the local player's motion, sending a request to the server through RaceClient.send for each
 * ability use. The race comes from RaceClient.selfRace, which is empty when passives are off, so
 * no race branch fires then. Edge-detected jump and sneak presses, a tick counter, flap and leap
 * counts and the fairy wing pool are static state shared by tick, fae and hud, and logout resets
 * them. hud draws the wing pool as a bar, and wing exposes it for the debug snapshot.
 */
package dev.arcana.race.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.arcana.magic.client.hud.HudElements;
import dev.arcana.magic.client.hud.HudLayout;
import dev.arcana.race.RaceAbilities;
import dev.arcana.race.RacePackets;
import dev.arcana.util.Guard;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

/** The race ability key plus the client-side movement abilities of the races. */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class RaceKeys {
    private static final String FEATURE = "Races (client)";
    public static final KeyMapping ABILITY = new KeyMapping("key.arcana.race_ability", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_N, "key.categories.arcana");
    /**
     * Two sneak presses at most this many ticks apart count as a double tap; presses at ticks 40
     * and 46 differ by 6, so they trigger a phase.
     */
    private static final int DOUBLE_TAP = 7;
    private static final double TITAN_PULL = 0.03;
    private static final double METAL_PULL = 0.01;
    private static boolean jumping;
    private static boolean sneaking;
    private static boolean glided;
    private static long tick;
    /**
     * Starting at -100 keeps the first press from ever completing a double tap, since tick minus
     * -100 is always far above 7.
     */
    private static long lastSneak = -100;
    private static int flaps;
    // Wind leap: one extra mid-air jump, reset on ground, in water or while flying.
    private static int leaps;
    /**
     * Consecutive ticks off the ground; leaps and flutters need more than 1, so the tick of a
     * grounded jump never counts as a mid-air press.
     */
    private static int airborne;
    // Fairy flutter wing pool: drained while fluttering, refilled on ground or in water.
    private static int wing = 120;
    private static boolean fluttered;
    static final double FLUTTER_LIFT = 0.2;
    static final double GENTLE_FALL = -0.12;
    static final float FLUTTER_PUSH = 0.016f;

    private RaceKeys() {
    }

    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent event) {
        event.register(ABILITY);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the movement state so a held key, a spent leap or a drained wing does not carry
        // into the next session.
        fluttered = false;
        glided = false;
        sneaking = false;
        jumping = false;
        airborne = 0;
        leaps = 0;
        flaps = 0;
        lastSneak = -100;
        wing = 120;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Paused ticks do not advance the counter, so double-tap timing and the flutter sound
        // cadence count only unpaused ticks.
        if (player == null || mc.level == null || mc.isPaused()) {
            return;
        }
        tick++;
        Guard.run(FEATURE, () -> {
            String race = RaceClient.selfRace();
            // Every queued press sends its own request, so two presses landing in one tick send
            // two.
            while (ABILITY.consumeClick()) {
                RaceClient.send(RacePackets.Action.ABILITY, "key", true);
            }
            // Keys count as up while a screen is open, so a key still held when the screen closes
            // registers as a fresh press.
            boolean jump = mc.options.keyJump.isDown() && mc.screen == null;
            boolean sneak = mc.options.keyShift.isDown() && mc.screen == null;
            boolean jumped = jump && !jumping;
            boolean sneaked = sneak && !sneaking;
            jumping = jump;
            sneaking = sneak;
            boolean alive = player.isAlive() && !player.isSpectator();
            // Landing, swimming or flying resets the flaps and the leap.
            if (player.onGround() || player.isInWater() || player.getAbilities().flying) {
                flaps = 0;
                leaps = 0;
            }
            airborne = player.onGround() ? 0 : airborne + 1;
            // Wraith phase (double-tap sneak) and wing flaps (jump while gliding).
            if (alive && (race.equals("wraith") || race.equals("seraph"))) {
                if (sneaked && race.equals("wraith")) {
                    if (tick - lastSneak <= DOUBLE_TAP) {
                        RaceClient.send(RacePackets.Action.ABILITY, "phase", true);
                        // Resetting here makes a third quick press start a new pair rather than
                        // fire a second phase.
                        lastSneak = -100;
                    } else {
                        lastSneak = tick;
                    }
                }
                // glided still holds the previous tick's state, so a flap needs gliding to be
                // under way before the press; flaps cap at 3 until landing, water or flying resets
                // them. Looking level adds 0.55 upward, looking straight up adds 0.75.
                if (jumped && glided && player.isFallFlying() && flaps < 3) {
                    flaps++;
                    Vec3 look = player.getLookAngle();
                    player.setDeltaMovement(player.getDeltaMovement()
                            .add(look.x * 0.45, 0.55 + Math.max(0.0, look.y) * 0.2, look.z * 0.45));
                    mc.level.playLocalSound(player.getX(), player.getY(), player.getZ(),
                            SoundEvents.PHANTOM_FLAP, SoundSource.PLAYERS, 0.9f, 1.15f, false);
                    RaceClient.send(RacePackets.Action.ABILITY, "flap", true);
                }
            }
            // Saved after the flap check so next tick compares against this tick's gliding state.
            glided = player.isFallFlying();
            // Wind archons and primordials get one extra leap in mid-air.
            if (alive && (race.equals("archon") || race.equals("primordial"))
                    && "wind".equals(RaceClient.selfVariant()) && jumped && leaps == 0 && airborne > 1
                    && !player.isInWater() && !player.isFallFlying() && !player.getAbilities().flying
                    && !player.isPassenger() && !player.onClimbable()) {
                // The leaps == 0 check limits this to one leap per airtime; vertical speed is set
                // to 0.62 rather than added, horizontal speed grows by a tenth, and fall damage is
                // cleared.
                leaps++;
                Vec3 motion = player.getDeltaMovement();
                player.setDeltaMovement(motion.x * 1.1, 0.62, motion.z * 1.1);
                player.resetFallDistance();
                mc.level.playLocalSound(player.getX(), player.getY(), player.getZ(),
                        SoundEvents.BREEZE_JUMP, SoundSource.PLAYERS, 0.7f, 1.2f, false);
                RaceClient.send(RacePackets.Action.ABILITY, "leap", true);
            }
            // Titans and metascrooms sink in water, titans faster.
            if (alive && (race.equals("titan") || race.equals("metascroom")) && player.isInWater()
                    && !player.onGround() && !player.getAbilities().flying) {
                // Adds downward speed each tick in water: 0.03 for titans, 0.01 for metascrooms.
                player.setDeltaMovement(player.getDeltaMovement().add(0, -(race.equals("titan") ? TITAN_PULL : METAL_PULL), 0));
            }
            if (alive && (race.equals("fairy") || race.equals("fae_monarch") || race.equals("pixie_trickster"))) {
                fae(mc, player, race, jump, sneak);
            }
            // Banshees fall gently unless sneaking.
            if (alive && race.equals("banshee") && !player.onGround() && !player.isInWater()
                    && !player.isFallFlying() && !player.getAbilities().flying && !player.isPassenger()
                    && !sneak && player.getDeltaMovement().y < GENTLE_FALL) {
                // Caps only descent faster than 0.12 per tick; slower falls and rising are
                // untouched, and sneaking restores the normal fall.
                Vec3 motion = player.getDeltaMovement();
                player.setDeltaMovement(motion.x, GENTLE_FALL, motion.z);
            }
        });
    }

    /** Fairy-kind: holding jump in the air flutters while the wing lasts; otherwise the fall is slowed. */
    private static void fae(Minecraft mc, LocalPlayer player, String race, boolean jump, boolean sneak) {
        // Fluttering and slowed falling apply only outside vehicles, water, ladders, elytra flight
        // and creative flight.
        boolean free = !player.isPassenger() && !player.isInWater() && !player.onClimbable()
                && !player.isFallFlying() && !player.getAbilities().flying;
        // A pool of zero or less disables fluttering; the clamp below turns a negative pool into
        // an empty wing.
        int full = RaceAbilities.flutterTicks(race);
        if (player.onGround() || player.isInWater()) {
            // Refills 4 per tick, so an empty 120 pool is full again after 30 ticks; clearing
            // fluttered makes the next flutter send a fresh request.
            wing = Math.min(full, wing + 4);
            fluttered = false;
        }
        // Keep the wing within the current pool.
        wing = Math.min(wing, Math.max(full, 0));
        Vec3 motion = player.getDeltaMovement();
        // Each tick with jump held costs one unit of wing; the server hears only the first tick of
        // each flutter.
        if (full > 0 && free && !player.onGround() && airborne > 1 && jump && wing > 0) {
            wing--;
            if (!fluttered) {
                fluttered = true;
                RaceClient.send(RacePackets.Action.ABILITY, "flutter", true);
            }
            // Math.max keeps a faster upward speed rather than slowing it down to the flutter
            // lift.
            player.setDeltaMovement(motion.x, Math.max(motion.y, FLUTTER_LIFT), motion.z);
            // Steer with the movement keys while fluttering.
            player.moveRelative(FLUTTER_PUSH, new Vec3(player.xxa, 0, player.zza));
            player.resetFallDistance();
            // Plays the flap every fifth tick with a slightly random pitch.
            if (tick % 5 == 0) {
                mc.level.playLocalSound(player.getX(), player.getY(), player.getZ(),
                        SoundEvents.PHANTOM_FLAP, SoundSource.PLAYERS, 0.3f,
                        1.85f + player.getRandom().nextFloat() * 0.25f, false);
            }
        } else if (free && !player.onGround() && motion.y < GENTLE_FALL && !sneak) {
            // The same gentle fall as banshees applies once the wing is spent or jump is released.
            player.setDeltaMovement(motion.x, GENTLE_FALL, motion.z);
            player.resetFallDistance();
        }
    }

    /** Fairy-kind wing bar: visible whenever the pool isn't full; changes colour below a fifth. */
    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The bar stays hidden when the race has no pool or the wing is full.
        int full = RaceAbilities.flutterTicks(RaceClient.selfRace());
        if (mc.player != null && !mc.options.hideGui && !HudLayout.screenBlocks()
                && full != 0 && wing < full) {
            GuiGraphics g = event.getGuiGraphics();
            int width = 40;
            int x = g.guiWidth() / 2 - width / 2;
            // Centres a 40-pixel bar horizontally, 12 pixels below the middle of the screen.
            int y = g.guiHeight() / 2 + 12;
            try (HudLayout.Scope hud = HudLayout.at(g, HudElements.FAIRY_WING_BAR,
                    x - 1, y - 1, width + 2, 4.0f)) {
                if (!hud.shown()) {
                    // Returning here still closes the HudLayout scope through try-with-resources.
                    return;
                }
                g.fill(x - 1, y - 1, x + width + 1, y + 3, 0x90000000);
                // Width scales with the pool, so 30 of 120 fills 10 pixels; the colour switches
                // once wing drops to full / 5 or less, which is 24 for a pool of 120 by integer
                // division.
                g.fill(x, y, x + Math.round(width * (float) wing / full), y + 2,
                        wing > full / 5 ? 0xE8F0D8FF : 0xE8FF9EC8);
            }
        }
    }

    /** The current wing pool, for the debug snapshot. */
    static int wing() {
        return wing;
    }
}
