package dev.arcana.magic.candy.client;

import dev.arcana.magic.candy.CandyCritter;
import dev.arcana.magic.candy.GummyBear;
import dev.arcana.magic.client.CreatureShapeLooks;
import dev.arcana.magic.client.WildShapeLooks;
import dev.arcana.magic.server.CreatureWildShapes;
import dev.arcana.magic.server.WildShape;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** The look of a candy critter wild shape: a real critter body that follows the player and plays its
 *  launch, rest and idle actions from the player's own movement. */
public final class CandyShape implements WildShapeLooks.Look {

    /** Rise in one tick that counts as launching off the ground. */
    private static final double LAUNCH = 0.6D;

    /**
     * Weak keys let a discarded critter body drop out of the latch map without any explicit
     * removal.
     */
    private final Map<CandyCritter, Boolean> aloft = new WeakHashMap<>();

    @Override
    public LivingEntity create(ClientLevel level,
                               Player player, WildShape.Form form) {
        // The default look builds the body; this one only adds the gummy colour on top.
        LivingEntity critter = WildShapeLooks.Look.super.create(level, player, form);
        // A gummy bear takes the player's own colour.
        if (critter instanceof GummyBear bear)
            bear.setColour(CreatureWildShapes.gummyColour(player));
        return critter;
    }

    @Override
    public void tick(WildShapeLooks.Puppet puppet) {
        if (!(puppet.body() instanceof CandyCritter critter)) return;
        Player player = puppet.player();

        CreatureShapeLooks.follow(critter, player);

        // Burn the body while the player burns.
        critter.setRemainingFireTicks(player.isOnFire() ? 20 : 0);

        // Action start times are taken from the player's level clock, so the clip timing in doing
        // stays on the same clock.
        long now = player.level().getGameTime();
        // Launch and rest actions, and how long the launch clip holds before the pose loop takes
        // back over; the bear's clip is shorter.
        boolean bear = critter instanceof GummyBear;
        // Action ids: 0 idle, 1 rest, 2 launch. The clip length is in ticks.
        int launch = 2, rest = 1, clip = bear ? 20 : 28;
        // The player left the ground this tick.
        boolean rising = !player.onGround() && player.getY() - player.yo > LAUNCH;
        // One flight is one launch: stay latched until the player is back on the ground.
        boolean wasAloft = aloft.getOrDefault(critter, false);
        // Only the first rising tick of a flight starts the launch clip; later rising ticks while
        // latched would restart it.
        if (rising && !wasAloft) critter.showAction(launch, now);
        // The latch holds until the player lands, so a flight that slows below LAUNCH mid-air does
        // not let a second launch fire.
        aloft.put(critter, rising || (wasAloft && !player.onGround()));

        // Outside the launch clip, follow the pose: rest while sitting, idle otherwise.
        if (!critter.doing(launch, clip)) {
            if (puppet.sitting()) {
                // The action is set only when it changes, so the rest clip is not restarted every
                // tick.
                if (critter.action() != rest) critter.showAction(rest, now);
            } else if (critter.action() != 0) {
                critter.showAction(0, now);
            }
        }

        CandyClient.tick(critter);
    }
}
