// Stand-in for Minecraft's LightningBolt: a bolt that lives a few ticks and, unless only visual, strikes the entities under it.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class LightningBolt extends Entity {
    private int life = 2;
    private boolean visualOnly;
    private ServerPlayer cause;
    private final Set<Entity> hitEntities = new HashSet<>();

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
        noCulling = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    public void setVisualOnly(boolean visualOnly) { this.visualOnly = visualOnly; }

    public void setCause(ServerPlayer cause) { this.cause = cause; }

    @Override
    public void tick() {
        super.tick();
        // No re-flashes or fire here, unlike Minecraft.
        if (--life < 0) {
            discard();
            return;
        }
        if (!visualOnly && level() instanceof ServerLevel server) {
            AABB area = new AABB(getX() - 3.0, getY() - 3.0, getZ() - 3.0, getX() + 3.0, getY() + 9.0, getZ() + 3.0);
            for (Entity e : server.getEntities(this, area, Entity::isAlive)) {
                // Each entity is struck once here; Minecraft strikes all in range on every live
                // tick.
                if (hitEntities.add(e)) e.thunderHit(server, this);
            }
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) { }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) { }
}
