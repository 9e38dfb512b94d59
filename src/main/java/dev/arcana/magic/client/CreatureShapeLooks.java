package dev.arcana.magic.client;

import dev.arcana.magic.ancient.client.MothShape;
import dev.arcana.magic.candy.client.CandyShape;
import dev.arcana.magic.cosmos.client.VoidRayShape;
import dev.arcana.magic.spirit.client.WraithShape;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Registers the models for Arcana's own Wild Shape creature forms with
 * {@link WildShapeLooks}, and keeps a form's body in step with its caster.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class CreatureShapeLooks {
    private CreatureShapeLooks() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            WildShapeLooks.register("void_ray", new VoidRayShape());
            WildShapeLooks.register("hollow_wraith", new WraithShape());
            WildShapeLooks.register("echo_moth", new MothShape());
            // One candy renderer serves both candy forms.
            final var candy = new CandyShape();
            WildShapeLooks.register("gummy_bear", candy);
            WildShapeLooks.register("mallow", candy);
        });
    }

    /**
     * Places a creature's body on its caster and copies the caster's
     * previous-tick values, so the body interpolates on the same clock as
     * the player it stands in for.
     */
    public static void follow(LivingEntity body, Player player) {
        // Position and the previous-tick coordinates are copied together; copying only the
        // position would make the body interpolate from its own stale old coordinates and visibly
        // snap each frame.
        body.setPos(player.position());
        body.xo = player.xo;
        body.yo = player.yo;
        body.zo = player.zo;
        body.setOnGround(player.onGround());
        // Velocity and ground state are copied so that movement-driven limb animation matches the
        // caster.
        body.setDeltaMovement(player.getDeltaMovement());
        body.setYRot(player.getYRot());
        body.yRotO = player.yRotO;
        // Body and head rotations, current and previous.
        body.yBodyRot = player.yBodyRot;
        body.yBodyRotO = player.yBodyRotO;
        body.yHeadRot = player.yHeadRot;
        body.yHeadRotO = player.yHeadRotO;
        // Some animations key off the entity's own tick clock.
        body.tickCount = player.tickCount;
    }

    /**
     * True when the given player is the local player and the camera is in
     * first person.
     */
    public static boolean ownView(Player player) {
        // This must run only on the client, because it reads the local player and camera options.
        final var mc = net.minecraft.client.Minecraft.getInstance();
        return player == mc.player && mc.options.getCameraType().isFirstPerson();
    }
}
