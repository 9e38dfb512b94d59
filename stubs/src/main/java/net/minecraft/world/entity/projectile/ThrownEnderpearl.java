// Stand-in for Minecraft's ThrownEnderpearl: the thrown ender pearl, which brings its thrower to where it lands.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class ThrownEnderpearl extends ThrowableProjectile {
    public ThrownEnderpearl(EntityType<? extends ThrownEnderpearl> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        if (!level().isClientSide) {
            if (getOwner() instanceof net.minecraft.server.level.ServerPlayer player) {
                // A player's landing goes through NeoForge's EnderPearl event, which may move it, change the fall damage or stop it.
                var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityTeleportEvent.EnderPearl(
                        player, getX(), getY(), getZ(), this, 5.0F, hit));
                if (!event.isCanceled()) {
                    // Unlike Minecraft, no endermite ever comes out of a player's pearl here.
                    player.teleportTo(event.getTargetX(), event.getTargetY(), event.getTargetZ());
                    player.resetFallDistance();
                    player.hurt(damageSources().fall(), event.getAttackDamage());
                }
            } else if (getOwner() != null) {
                getOwner().teleportTo(getX(), getY(), getZ());
                getOwner().resetFallDistance();
            }
            discard();
        }
    }
}
