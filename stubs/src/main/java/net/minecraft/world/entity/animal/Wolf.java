// Stand-in for Minecraft's Wolf: a tamable wolf with a coat, that turns angry at whoever provokes it.
package net.minecraft.world.entity.animal;

import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Wolf extends TamableAnimal implements NeutralMob {
    private Holder<WolfVariant> variant;
    private int remainingPersistentAngerTime;
    private UUID persistentAngerTarget;
    private float interestedAngle;
    private float interestedAngleO;
    private boolean isWet;
    private boolean isShaking;
    private float shakeAnim;
    private float shakeAnimO;

    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.MAX_HEALTH, 8.0).add(Attributes.ATTACK_DAMAGE, 4.0);
    }

    public void setVariant(Holder<WolfVariant> variant) { this.variant = variant; }

    @Override
    public void setRemainingPersistentAngerTime(int ticks) { remainingPersistentAngerTime = ticks; }

    @Override
    public UUID getPersistentAngerTarget() { return persistentAngerTarget; }

    @Override
    public void setPersistentAngerTarget(UUID target) { persistentAngerTarget = target; }

    /**
     * Draws 400 to 799 ticks; the game's wolf draws 400 to 780.
     */
    @Override
    public void startPersistentAngerTimer() { setRemainingPersistentAngerTime(400 + random.nextInt(400)); }

    @Override
    protected void customServerAiStep() {
        if (remainingPersistentAngerTime > 0 && --remainingPersistentAngerTime == 0) stopBeingAngry();
    }

    /**
     * Nothing in this class starts a shake or moves interestedAngle, so unlike the game's wolf it
     * never shakes dry or tilts its head.
     */
    @Override
    public void tick() {
        super.tick();
        interestedAngleO = interestedAngle;
        shakeAnimO = shakeAnim;
        isWet = isInWaterRainOrBubble();
        if (isShaking && (shakeAnim += 0.05f) > 2.0f) {
            isShaking = false;
            shakeAnim = 0.0f;
        }
    }
}
