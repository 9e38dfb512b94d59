// Stand-in for Minecraft's FishingHook: the bobber on a player's line, falling until it lands and gone when its player is.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {
    public FishingHook(EntityType<? extends FishingHook> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    public Player getPlayerOwner() { return getOwner() instanceof Player p ? p : null; }

    @Override
    public void tick() {
        super.tick();
        Player owner = getPlayerOwner();
        // Minecraft's hook is also discarded when its player is dead or holds no fishing rod; this
        // stub checks neither.
        if (!level().isClientSide && (owner == null || owner.isRemoved() || distanceToSqr(owner) > 1024.0)) {
            discard();
            return;
        }
        applyGravity();
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.92));
    }

    @Override
    protected MovementEmission getMovementEmission() { return MovementEmission.NONE; }

    @Override
    protected double getDefaultGravity() { return 0.03; }
}
