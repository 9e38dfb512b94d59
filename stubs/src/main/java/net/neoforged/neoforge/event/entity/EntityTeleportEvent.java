// Stand-in for NeoForge's EntityTeleportEvent: fired before an entity teleports (pearl, chorus fruit, enderman, command); cancelling stops it.
package net.neoforged.neoforge.event.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.ICancellableEvent;

public class EntityTeleportEvent extends EntityEvent implements ICancellableEvent {
    /**
     * This stub has no setters, so the target stays at the constructor values, whereas NeoForge's
     * setTargetX, setTargetY and setTargetZ let handlers move it.
     */
    protected double targetX;
    protected double targetY;
    protected double targetZ;
    private final Vec3 prev;

    public EntityTeleportEvent(Entity entity, double targetX, double targetY, double targetZ) {
        super(entity);
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
        this.prev = entity.position();
    }

    public double getTargetX() {
        return targetX;
    }

    public double getTargetY() {
        return targetY;
    }

    public double getTargetZ() {
        return targetZ;
    }

    public Vec3 getTarget() {
        return new Vec3(targetX, targetY, targetZ);
    }

    public Vec3 getPrev() {
        return prev;
    }

    public static class TeleportCommand extends EntityTeleportEvent {
        public TeleportCommand(Entity entity, double targetX, double targetY, double targetZ) {
            super(entity, targetX, targetY, targetZ);
        }
    }

    public static class SpreadPlayersCommand extends EntityTeleportEvent {
        public SpreadPlayersCommand(Entity entity, double targetX, double targetY, double targetZ) {
            super(entity, targetX, targetY, targetZ);
        }
    }

    public static class EnderEntity extends EntityTeleportEvent {
        private final LivingEntity entityLiving;

        public EnderEntity(LivingEntity entity, double targetX, double targetY, double targetZ) {
            super(entity, targetX, targetY, targetZ);
            this.entityLiving = entity;
        }
    }

    public static class EnderPearl extends EntityTeleportEvent {
        private final ServerPlayer player;
        private final ThrownEnderpearl pearlEntity;
        /**
         * This stays fixed in this stub, unlike NeoForge's setAttackDamage; the pearl and the hit
         * result also have no getters here.
         */
        private float attackDamage;
        private final HitResult hitResult;

        public EnderPearl(ServerPlayer entity, double targetX, double targetY, double targetZ, ThrownEnderpearl pearlEntity,
                float attackDamage, HitResult hitResult) {
            super(entity, targetX, targetY, targetZ);
            this.player = entity;
            this.pearlEntity = pearlEntity;
            this.attackDamage = attackDamage;
            this.hitResult = hitResult;
        }

        public ServerPlayer getPlayer() {
            return player;
        }

        public float getAttackDamage() {
            return attackDamage;
        }
    }

    public static class ChorusFruit extends EntityTeleportEvent {
        private final LivingEntity entityLiving;

        public ChorusFruit(LivingEntity entity, double targetX, double targetY, double targetZ) {
            super(entity, targetX, targetY, targetZ);
            this.entityLiving = entity;
        }
    }
}
