/*
 * Adds vacuum rules for the client in vacuum dimensions and drifting for the local player in the
 * space dimension. While the current level is a vacuum, every sound is discarded, and sounds
 * already playing are stopped once on the tick the player enters it. The silent flag holds the
 * previous tick's vacuum state so the stop is not repeated every tick. drift moves the player with
 * no gravity or drag, and returns true only when it has handled the movement itself.
 */
package dev.arcana.magic.realms.client;

import dev.arcana.magic.client.FlightClient;
import dev.arcana.magic.cosmos.gravity.GravityAnchors;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.magic.realms.SpaceEnvironment;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class SpaceClient {
    private static boolean silent;

    private SpaceClient() {}

    public static boolean vacuum() {
        ClientLevel level = Minecraft.getInstance().level;
        return level != null && SpaceEnvironment.vacuum(level.dimension());
    }

    /**
     * LOWEST priority runs this after other handlers, so clearing the sound overrides anything
     * they picked.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void sound(PlaySoundEvent event) {
        if (vacuum()) event.setSound(null);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Pre event) {
        boolean next = vacuum();
        // Stops sounds only on the change into a vacuum.
        if (next && !silent) Minecraft.getInstance().getSoundManager().stop();
        silent = next;
    }

    public static boolean drift(LocalPlayer player) {
        // Any of these cases, or standing inside a gravity anchor's field, returns false and
        // leaves the usual movement in place.
        if (!player.level().dimension().equals(RealmTravel.SPACE)
                || !player.isAlive() || player.isSpectator() || player.isPassenger() || player.isSleeping()
                || player.getAbilities().flying || FlightClient.active(player) || player.onGround()
                || player.isInWater() || player.isInLava()
                || GravityAnchors.whole(player.level(), player.getX(), player.getY(), player.getZ()))
            return false;
        Vec3 velocity = player.getDeltaMovement();
        Vec3 before = player.position();
        player.move(MoverType.SELF, velocity);
        Vec3 moved = player.position().subtract(before);
        // Keeps the velocity on each axis the move fully covered and zeroes any axis that a
        // collision cut short; nothing slows the player otherwise.
        player.setDeltaMovement(Math.abs(moved.x - velocity.x) < 1e-5 ? velocity.x : 0.0,
                Math.abs(moved.y - velocity.y) < 1e-5 ? velocity.y : 0.0,
                Math.abs(moved.z - velocity.z) < 1e-5 ? velocity.z : 0.0);
        // Clears fall distance so drifting into a surface never deals fall damage.
        player.resetFallDistance();
        player.calculateEntityAnimation(false);
        return true;
    }
}
