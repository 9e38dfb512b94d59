package dev.arcana.magic.server;

import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.shadowtraining.ShadowRealm;
import dev.arcana.magic.arts.unique.HeartUnbound;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.sins.Sins;
import dev.arcana.race.RaceAbilities;
import dev.arcana.race.Vampires;
import dev.arcana.util.Guard;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Runs the death saves in a fixed order, stopping as soon as one cancels the death.
 */
@EventBusSubscriber(modid = "arcana")
public final class DeathSaves {

    private DeathSaves() {}

    /**
     * Leaves a player's death alone when another system owns it; otherwise tries sins, the arts, racial abilities
     * and the unbound heart in turn.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void save(LivingDeathEvent event) {
        LivingEntity dying = event.getEntity();
        // Death saves run only on the server.
        if (dying.level().isClientSide) {
            return;
        }
        if (dying instanceof ServerPlayer sp) {
            // A one-element array lets the lambda hand its result out; if Guard catches an error
            // the value stays false and the usual saves run.
            boolean[] saved = {false};
            Guard.run("Death saves (checks)", sp, () -> saved[0] = owned(sp, event.getSource()));
            // A death owned by another system is left completely alone, with none of the saves
            // below tried.
            if (saved[0]) {
                return;
            }
        }
        // Order matters: the first save that cancels the death stops the rest, so the sins come
        // first and the unbound heart comes last.
        Sins.death(event);
        if (event.isCanceled()) {
            return;
        }
        // Only the arts save is wrapped in Guard, so an error there does not stop the racial and
        // heart saves from running.
        Guard.run("Arts (death)", () -> ArtsStatus.death(event));
        if (event.isCanceled()) {
            return;
        }
        RaceAbilities.death(event);
        if (event.isCanceled()) {
            return;
        }
        HeartUnbound.dying(event);
    }

    /** Whether the death belongs elsewhere: the shadow realm, a prison realm capture, or a vampire about to rise. */
    static boolean owned(ServerPlayer player, DamageSource source) {
        return ShadowRealm.is(player.level()) || PrisonRealms.captured(player) || Vampires.willRise(player, source);
    }

}
