/*
 * Adds two synced integer data entries to every mob and implements the MobSoul interface on top of
 * them, so code holding a mob cast to MobSoul can read and write them. Both start at 0 when the
 * mob's data is defined. Writes go through synced entity data, which carries them from the server
 * to clients.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.server.MobSoul;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Two synced ints: the mob's EP value and its soul colour. */
@Mixin(Mob.class)
public abstract class MobSoulMixin implements MobSoul {

    @Unique private static final EntityDataAccessor<Integer> ARCANA_EP =
            SynchedEntityData.defineId(Mob.class, EntityDataSerializers.INT);
    @Unique private static final EntityDataAccessor<Integer> ARCANA_SOUL =
            SynchedEntityData.defineId(Mob.class, EntityDataSerializers.INT);

    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void arcana$soulData(SynchedEntityData.Builder builder, CallbackInfo callback) {
        // Both entries must be defined here, with a default of 0, before any get or set through
        // these accessors can work.
        builder.define(ARCANA_EP, 0);
        builder.define(ARCANA_SOUL, 0);
    }

    @Override public int arcana$ep() { return ((Mob) (Object) this).getEntityData().get(ARCANA_EP); }
    @Override public int arcana$soulColor() { return ((Mob) (Object) this).getEntityData().get(ARCANA_SOUL); }
    /**
     * Sets both values together, EP first and then colour.
     */
    @Override public void arcana$soul(int ep, int colour) {
        SynchedEntityData data = ((Mob) (Object) this).getEntityData();
        data.set(ARCANA_EP, ep);
        data.set(ARCANA_SOUL, colour);
    }
}
