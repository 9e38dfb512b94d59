// Stand-in for Minecraft's FoodData: a player's food level, saturation and exhaustion, ticking hunger healing and starving.
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0f;
    private float exhaustionLevel;
    private int tickTimer;
    private int lastFoodLevel = 20;

    private void add(int nutrition, float saturation) {
        foodLevel = Math.max(0, Math.min(nutrition + foodLevel, 20));
        saturationLevel = Math.max(0.0f, Math.min(saturation + saturationLevel, foodLevel));
    }

    public void eat(int nutrition, float saturationModifier) { add(nutrition, nutrition * saturationModifier * 2.0f); }

    public void eat(FoodProperties food) { add(food.nutrition(), food.saturation()); }

    public void tick(Player player) {
        lastFoodLevel = foodLevel;
        // Food drops here on Peaceful too; Minecraft skips that step there.
        if (exhaustionLevel > 4.0f) {
            exhaustionLevel -= 4.0f;
            if (saturationLevel > 0.0f) saturationLevel = Math.max(saturationLevel - 1.0f, 0.0f);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
        // Heals whatever the naturalRegeneration game rule says, unlike Minecraft, which needs the
        // rule on for both healing branches.
        if (saturationLevel > 0.0f && player.isHurt() && foodLevel >= 20) {
            if (++tickTimer >= 10) {
                float spent = Math.min(saturationLevel, 6.0f);
                player.heal(spent / 6.0f);
                addExhaustion(spent);
                tickTimer = 0;
            }
        } else if (foodLevel >= 18 && player.isHurt()) {
            if (++tickTimer >= 80) {
                player.heal(1.0f);
                addExhaustion(6.0f);
                tickTimer = 0;
            }
        } else if (foodLevel <= 0) {
            if (++tickTimer >= 80) {
                // Starving stops at 10 health on every difficulty here; in Minecraft it goes on to
                // 1 health on Normal and to death on Hard.
                if (player.getHealth() > 10.0f) player.hurt(player.damageSources().starve(), 1.0f);
                tickTimer = 0;
            }
        } else {
            tickTimer = 0;
        }
    }

    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("foodLevel", 99)) {
            foodLevel = tag.getInt("foodLevel");
            tickTimer = tag.getInt("foodTickTimer");
            saturationLevel = tag.getFloat("foodSaturationLevel");
            exhaustionLevel = tag.getFloat("foodExhaustionLevel");
        }
    }

    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("foodLevel", foodLevel);
        tag.putInt("foodTickTimer", tickTimer);
        tag.putFloat("foodSaturationLevel", saturationLevel);
        tag.putFloat("foodExhaustionLevel", exhaustionLevel);
    }

    public int getFoodLevel() { return foodLevel; }

    public boolean needsFood() { return foodLevel < 20; }

    public void addExhaustion(float amount) { exhaustionLevel = Math.min(exhaustionLevel + amount, 40.0f); }

    public float getExhaustionLevel() { return exhaustionLevel; }

    public float getSaturationLevel() { return saturationLevel; }

    public void setFoodLevel(int level) { this.foodLevel = level; }

    public void setSaturation(float saturation) { this.saturationLevel = saturation; }

    public void setExhaustion(float exhaustion) { this.exhaustionLevel = exhaustion; }
}
