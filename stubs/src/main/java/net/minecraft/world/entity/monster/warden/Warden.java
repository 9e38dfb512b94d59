// Stand-in for Minecraft's Warden: a blind monster that grows angry at what disturbs it; its brain holds its targets and timers.
package net.minecraft.world.entity.monster.warden;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Warden extends Monster {
    public AnimationState roarAnimationState = new AnimationState();
    public AnimationState sniffAnimationState = new AnimationState();
    public AnimationState emergeAnimationState = new AnimationState();
    public AnimationState diggingAnimationState = new AnimationState();
    public AnimationState attackAnimationState = new AnimationState();
    public AnimationState sonicBoomAnimationState = new AnimationState();
    private int tendrilAnimation;
    private int tendrilAnimationO;
    private int heartAnimation;
    private int heartAnimationO;
    private final Map<UUID, Integer> anger = new HashMap<>();

    public Warden(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected Brain<?> makeBrain() {
        // Memories only, with no activities, while Minecraft's Warden brain adds fight, roar,
        // sniff, dig and emerge activities.
        return new Brain<Warden>(List.of(MemoryModuleType.ATTACK_TARGET, MemoryModuleType.WALK_TARGET, MemoryModuleType.LOOK_TARGET,
                MemoryModuleType.ROAR_TARGET, MemoryModuleType.ATTACK_COOLING_DOWN, MemoryModuleType.SONIC_BOOM_SOUND_COOLDOWN,
                MemoryModuleType.SONIC_BOOM_SOUND_DELAY, MemoryModuleType.HURT_BY, MemoryModuleType.HURT_BY_ENTITY));
    }

    public boolean canTargetEntity(Entity entity) {
        return entity instanceof LivingEntity living && level() == entity.level() && living.isAlive() && !isAlliedTo(entity)
                && living.getType() != EntityType.ARMOR_STAND && living.getType() != EntityType.WARDEN && !living.isInvulnerable()
                && !living.isDeadOrDying() && !(living instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    // Whoever hurts the warden angers it; at 80 anger it goes for them.
    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        boolean hurt = super.hurt(source, amount);
        if (hurt && !level().isClientSide && source.getEntity() instanceof LivingEntity attacker && canTargetEntity(attacker)) {
            // Anger here never fades, while Minecraft's Warden lets each grudge decay over time.
            int level = anger.merge(attacker.getUUID(), 100, Integer::sum);
            if (level >= 80) setTarget(attacker);
        }
        return hurt;
    }

    public void clearAnger(Entity entity) {
        anger.remove(entity.getUUID());
        if (getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null) == entity) getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        if (getBrain().getMemory(MemoryModuleType.ROAR_TARGET).orElse(null) == entity) getBrain().eraseMemory(MemoryModuleType.ROAR_TARGET);
    }

    @SuppressWarnings("unchecked")
    private Brain<Warden> brain() { return (Brain<Warden>) getBrain(); }

    @Override
    public LivingEntity getTarget() { return brain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null); }

    @Override
    public void setTarget(LivingEntity target) {
        super.setTarget(target);
        brain().setMemory(MemoryModuleType.ATTACK_TARGET, super.getTarget());
    }

    @Override
    public void tick() {
        super.tick();
        tendrilAnimationO = tendrilAnimation;
        if (tendrilAnimation > 0) tendrilAnimation--;
        // Nothing here ever raises heartAnimation above zero, while Minecraft's client restarts it
        // at 10 on each heartbeat, which quickens with anger.
        heartAnimationO = heartAnimation;
        if (heartAnimation > 0) heartAnimation--;
    }

    @Override
    public void handleEntityEvent(byte event) {
        switch (event) {
            case 3 -> roarAnimationState.stop();
            case 4 -> attackAnimationState.start(tickCount);
            case 61 -> tendrilAnimation = 10;
            case 62 -> sonicBoomAnimationState.start(tickCount);
            default -> super.handleEntityEvent(event);
        }
    }

    // Its synced values are the superclass's (mixins add theirs at the end of this one).
    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        // Minecraft's Warden also syncs its anger level here, for the client.
        super.defineSynchedData(builder);
    }
}
