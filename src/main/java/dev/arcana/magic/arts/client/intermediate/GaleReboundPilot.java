package dev.arcana.magic.arts.client.intermediate;

import dev.arcana.magic.arts.client.ArtsShake;
import dev.arcana.magic.arts.intermediate.GaleReboundPackets;
import dev.arcana.magic.arts.intermediate.GaleReboundSurface;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.util.Guard;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Drives a Gale Rebound dash once {@link GaleReboundPackets} says go.
 *
 * <p>The dash is steered from {@link MovementInputUpdateEvent}, so the
 * velocity written there is used by the movement of the same tick.
 *
 * <p>Kind 0 flies straight and may bend toward where the camera points.
 * Kind 1 steers at its target entity and does not read the player's look.
 * Kind 2 flies straight and ends with a small lift.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class GaleReboundPilot {

    private GaleReboundPilot() {
    }

    private static final String FEATURE = "Arcana Arts: Gale Rebound";

    // -- kind 0: the bend -------------------------------------------------
    /** Most the bend may change per tick. */
    private static final double BEND_RATE = 0.4;
    /** Sideways look offset at which the full bend applies. */
    private static final double BEND_FULL_AT = 0.5;

    // -- kind 1: the targeted dash ----------------------------------------
    /** Box inflation at which the target counts as reached. */
    private static final double KNEE_CONTACT = 0.4;
    /** Fraction of the remaining gap covered per tick once in contact. */
    private static final double KNEE_PRESS = 0.7;
    /** Least speed kept while in contact. */
    private static final double KNEE_PRESS_MIN = 0.3;

    // -- the dash itself --------------------------------------------------
    private static int kind = -1;
    private static int left;
    private static int total;
    private static int target = -1;
    private static int serial;

    private static Vec3 dir = new Vec3(0, 0, 1);
    private static Vec3 bent = Vec3.ZERO;
    /** Velocity applied on the tick after the dash runs out. */
    private static Vec3 coast;
    private static double speed;
    private static double bend;
    private static double carry;
    private static long deadline;

    // -- the raised hand --------------------------------------------------
    /** Game time of the last request; requests are at least 3 ticks apart. */
    private static long asked = -1_000_000;
    private static boolean lastJump;
    /** Set when a jump press asked for a rebound; the jump is suppressed while it is held. */
    private static boolean holding;
    private static WeakReference<Player> owner = new WeakReference<>(null);
    private static WeakReference<Level> world = new WeakReference<>(null);

    /** Registers the receiver for the server's go orders. */
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            GaleReboundPackets.clientReceiver(GaleReboundPilot::go);
        });
    }

    /** Anything still armed belongs to the old body. */
    @SubscribeEvent
    public static void respawn(ClientPlayerNetworkEvent.Clone event) {
        dev.arcana.util.Guard.always(FEATURE, GaleReboundPilot::reset);
    }

    /** Leaving forgets the dash and the jump latch. */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        dev.arcana.util.Guard.always(FEATURE, GaleReboundPilot::reset);
    }

    private static void reset() {
        left = 0;
        kind = -1;
        coast = null;
        holding = false;
        lastJump = false;
    }

    /** Starts or ends a dash as the server orders. */
    private static void go(GaleReboundPackets.Go g) {
        LocalPlayer self = Minecraft.getInstance().player;
        if (self == null) return;

        // Kind 3 ends a running targeted dash early and hands back the
        // carried fraction of its speed.
        if (g.kind() == 3) {
            // Only a targeted dash is cut short, and only while it runs or still has a coast
            // pending. In any other state the order does nothing.
            if (kind == 1 && (left > 0 || coast != null)) {
                left = 0;
                coast = null;
                self.setDeltaMovement(dir.scale(speed * carry));
            }
            return;
        }

        // Riders, gliders and spectators ignore the order.
        if (self.isPassenger() || self.isFallFlying()
                || self.isSpectator()) {
            return;
        }
        // A new order replaces any running dash outright, including its pending coast and its
        // accumulated bend.
        kind = g.kind();
        dir = g.dir().normalize();
        speed = g.speed();
        // Both start at the order's tick count. The collision check below compares the two, so a
        // collision on the first tick never ends the dash.
        left = total = g.ticks();
        bend = g.bend();
        carry = g.carry();
        target = g.target();
        bent = Vec3.ZERO;
        coast = null;
        owner = new WeakReference<>(self);
        world = new WeakReference<>(self.level());
        // Ten ticks of slack past the planned run. If the dash has not finished by then, steer
        // stops it without any coast.
        deadline = self.level().getGameTime() + g.ticks() + 10;

        // Kinds 0 and 1 shake the camera at launch.
        if (kind == 0 || kind == 1) {
            ArtsShake.add(self.position(), 0.45f, 4.0, 5);
        }
    }

    /**
     * A fresh jump press asks for a rebound; while that request holds,
     * the jump itself is suppressed. Then the running dash is steered.
     */
    @SubscribeEvent
    public static void input(MovementInputUpdateEvent event) {
        // Only the client's own player, not other LocalPlayer instances, drives requests and
        // steering.
        if (!(event.getEntity() instanceof LocalPlayer local) || local != Minecraft.getInstance().player) return;
        Guard.run(FEATURE, () -> {
            Input input = event.getInput();
            boolean jumping = input.jumping;
            if (jumping && !lastJump) ask(local);
            // Releasing jump ends the hold. While the hold lasts, the jump is cleared from the
            // input, so the press that asked for a rebound does not also jump.
            if (!jumping) holding = false;
            else if (holding) {
                input.jumping = false;
            }
            lastJump = jumping;
            steer(local);
        });
    }

    private static boolean armed(LocalPlayer p) {
        return MagicClient.INSTANCE.has("passives", "arcana:gale_rebound")
                && p.isAlive() && !p.onGround()
                && !p.isInWater()
                && !p.onClimbable()
                && !p.getAbilities().flying && !p.isFallFlying()
                && !p.isPassenger() && !p.isSpectator();
    }

    /** Sent on the rising edge of jump, when a surface is within reach. */
    private static void ask(LocalPlayer p) {
        if (!armed(p)) return;
        long now = p.level().getGameTime();
        // Requests are at least 3 game ticks apart. The initial value of asked is far in the past,
        // so the first request always passes.
        if (now >= asked && now - asked < 3) return;
        // Only ask when a surface lies within 1 block of the player's box.
        if (GaleReboundSurface.near(p.level(), p, p.getBoundingBox(), 1.0) == null) return;
        asked = now;
        holding = true;
        // Each request carries a fresh serial and the look at the moment of the press.
        PacketDistributor.sendToServer(new GaleReboundPackets.Kick(++serial, p.getLookAngle()));
    }

    /**
     * While a dash runs, this writes its velocity each tick, spends one
     * tick of its budget, and on the end hands back the carried fraction
     * of the speed.
     */
    private static void steer(LocalPlayer self) {
        // The coast is applied once and then dropped. It only applies if the same living body is
        // still in the same world.
        if (left <= 0) {
            if (coast != null) {
                if (self == owner.get() && self.level() == world.get() && self.isAlive()) {
                    self.setDeltaMovement(coast);
                }
                coast = null;
            }
            return;
        }
        // Only the body and world the dash started in, and not past its
        // deadline.
        if (self != owner.get() || self.level() != world.get()
                || self.level().getGameTime() > deadline
                || !self.isAlive() || self.isPassenger()
                || self.isFallFlying() || self.getAbilities().flying
                || self.isSpectator()) {
            // Any disqualifying state ends the dash at once, with no coast.
            left = 0;
            coast = null;
            return;
        }
        Vec3 uncapped = null;
        Vec3 v;
        if (kind == 1) {
            // Aim at the target's knees, and ease off once in contact
            // rather than press all the way in.
            Entity anchor = self.level().getEntity(target);
            // Unlike a collision, a lost target hands back the carry immediately and spends no
            // tick.
            if (anchor == null || !anchor.isAlive()) {
                // Target lost: end the dash with the carried speed.
                left = 0;
                v = dir.scale(speed * carry);
                self.setDeltaMovement(v);
                return;
            }
            Vec3 toward = GaleReboundSurface.kneeAim(self, anchor)
                    .subtract(self.getBoundingBox().getCenter());
            double gap = toward.length();
            // If the gap is near zero, the previous direction is kept rather than dividing by
            // almost nothing.
            if (gap > 0.001) dir = toward.scale(1.0 / gap);
            boolean held = self.getBoundingBox().inflate(KNEE_CONTACT).intersects(anchor.getBoundingBox());
            // While in contact, speed scales with the gap, clamped between 0.3 and speed. With
            // speed 1.0: a gap of 0.2 gives 0.3, a gap of 1.0 gives 0.7, and a gap of 2.0 gives
            // 1.0.
            v = dir.scale(held
                    ? Math.min(speed, Math.max(KNEE_PRESS_MIN, gap * KNEE_PRESS))
                    : speed);
        } else if (kind == 0) {
            // Straight flight, nudged sideways toward the look direction.
            // Looking well behind the flight disables the bend.
            v = dir.scale(speed);
            if (bend > 0) {
                Vec3 look = self.getLookAngle();
                // Side is the part of the look perpendicular to the flight direction.
                Vec3 side = look.subtract(dir.scale(look.dot(dir)));
                double sideLen = side.length();
                Vec3 want = (sideLen < 0.001 || look.dot(dir) < -0.2)
                        ? Vec3.ZERO
                        : side.scale(bend * Math.min(1, sideLen / BEND_FULL_AT) / sideLen);
                Vec3 twist = want.subtract(bent);
                // The bend changes by at most 0.4 per tick, so a sudden look swing turns the
                // flight gradually.
                if (twist.length() > BEND_RATE) {
                    twist = twist.normalize().scale(BEND_RATE);
                }
                bent = bent.add(twist);
                // The pre-bend velocity is kept so that the exit carry leaves the bend out.
                uncapped = v;
                v = v.add(bent);
            }
        } else {
            v = dir.scale(speed);
        }
        // The tick is spent before the end checks. A result of left == 0 here means this was the
        // last driven tick.
        left--;
        // A collision after the first tick ends the dash early; a targeted
        // dash resting on the floor does not count as one.
        boolean settles = kind == 1 && self.onGround() && !self.horizontalCollision;
        boolean end = left < total - 1 && !settles
                && (self.horizontalCollision || self.verticalCollision);
        // What the dash leaves behind: kind 2 a small lift, the others the
        // unbent velocity scaled by carry.
        Vec3 exit = kind == 2
                ? new Vec3(0, 0.02, 0)
                : ((kind == 0 || kind == 1) && uncapped != null ? uncapped : v).scale(carry);
        // An early end applies the exit velocity on this tick, with no coast on the next.
        if (end) {
            left = 0;
            v = exit;
        } else if (left == 0) {
            // Applied on the next tick, once the run is spent.
            coast = exit;
        }
        // While the dash runs, this velocity is written every tick, replacing whatever movement
        // the player had.
        self.setDeltaMovement(v);

        // The dash never builds up fall damage.
        self.resetFallDistance();
    }

    /** Widens the view while a dash runs, fading as the dash is spent. */
    @SubscribeEvent
    public static void fov(ComputeFovModifierEvent e) {
        if (left <= 0 || total <= 0 || kind == 2 || e.getPlayer() != Minecraft.getInstance().player
                || e.getPlayer() != owner.get()) return;
        dev.arcana.util.Guard.run(FEATURE, () ->
                // Kind 1 widens by up to 12%, kind 0 by up to 8%.
                e.setNewFovModifier(e.getNewFovModifier()
                        * (1f + (kind == 1 ? .12f : .08f) * left / total)));
    }
}
