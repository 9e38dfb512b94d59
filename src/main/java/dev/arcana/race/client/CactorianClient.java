package dev.arcana.race.client;

import dev.arcana.magic.arts.client.ArtsClient;
import dev.arcana.util.Guard;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Cactorian client effects: registers the needle look and sheds a little sandstone dust and
 *  spray from a cactorian whose bare body has just appeared. */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class CactorianClient {

    private static final String FEATURE = "Races (client)";

    private CactorianClient() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Registration runs on the main thread through enqueueWork, since client setup events may
        // fire off the main thread.
        event.enqueueWork(() -> {
            ArtsClient.look(1601, new CactorianNeedleLook());
        });
    }

    /** True when the player's current appearance has a cactus head. */
    public static boolean cactusHead(Player player) {
        // Only client players carry an appearance record; any other player, or one with no record,
        // counts as no cactus head.
        RaceAppearance look =
                player instanceof AbstractClientPlayer ap ? RaceClient.appearance(ap) : null;
        return look != null && look.visual.cactus();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is shed while there is no level or the game is paused.
        if (mc.level == null || mc.isPaused()) return;
        // The whole pass runs under the Races (client) guard, so a failure here stays within this
        // feature.
        Guard.run(FEATURE, () -> {
        // The shed fires only for a cactus visual in the bare variant, not fresh, with an empty
        // from and age at most 3. SHED.add is tested last so a record is marked only once it
        // qualifies, and it never fires twice for one record.
        for (RaceAppearance look : RaceClient.looks()) {
            // Newly shown cactorians in a bare body shed a little sand, once per record.
            if (!look.visual.cactus() || !"bare".equals(look.variant) || look.fresh
                    || !look.from.isEmpty() || look.age > 3 || !SHED.add(look)) continue;
            AbstractClientPlayer body = look.player;
            // Invisible bodies and bodies more than 48 blocks from the camera are skipped; the
            // distance is compared squared, 48 * 48 = 2304.
            if (body.isInvisible() || body.distanceToSqr(
                    mc.gameRenderer.getMainCamera().getPosition()) > 48.0 * 48.0) continue;
            RandomSource r = mc.level.random;
            double h = body.getBbHeight();
            BlockParticleOption dust = new BlockParticleOption(
                    ParticleTypes.FALLING_DUST,
                    Blocks.SANDSTONE.defaultBlockState());
            // Fourteen sandstone motes sit on a ring of radius 0.3 to 0.55 around the body.
            for (int i = 0; i < 14; i++) {
                double a = r.nextDouble() * Math.PI * 2;
                double rad = 0.3 + r.nextDouble() * 0.25;
                // About 55% start between 0.80 and 1.12 of body height, so some start slightly
                // above the box; the rest start between 0.05 and 0.75.
                double y = body.getY() + h * (r.nextDouble() < 0.55
                        ? 0.80 + 0.32 * r.nextDouble()      // mostly from the shoulders / upper body
                        : 0.05 + 0.70 * r.nextDouble());    // a few from down along the torso
                RaceRenderEvents.mote(mc, dust, body.getX() + Math.cos(a) * rad, y,
                        body.getZ() + Math.sin(a) * rad,
                        0.0, 0.0, 0.0, 0.35f + 0.25f * r.nextFloat());
            }
            // Eight splash particles sit within 0.4 of the body sideways and 0.6 to 1.1 of its
            // height, with a small upward push of 0.1.
            for (int i = 0; i < 8; i++) {
                mc.level.addParticle(ParticleTypes.SPLASH,
                        body.getX() + (r.nextDouble() - 0.5) * 0.8,
                        body.getY() + h * (0.6 + 0.5 * r.nextDouble()),
                        body.getZ() + (r.nextDouble() - 0.5) * 0.8,
                        (r.nextDouble() - 0.5) * 0.1, 0.1, (r.nextDouble() - 0.5) * 0.1);
            }
        }
        });
    }

    /** Once-each-record guard for the shed dust; records are held weakly. */
    private static final Set<RaceAppearance> SHED = Collections
            .newSetFromMap(new WeakHashMap<>());
}
