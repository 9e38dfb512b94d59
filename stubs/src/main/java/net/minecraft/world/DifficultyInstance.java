// Stand-in for Minecraft's DifficultyInstance: the difficulty felt at a place, rising with world age and time spent nearby.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effectiveDifficulty;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        this.effectiveDifficulty = calculate(base, levelTime, chunkInhabitedTime, moonBrightness);
    }

    private static float calculate(Difficulty base, long levelTime, long inhabited, float moon) {
        if (base == Difficulty.PEACEFUL) return 0.0F;
        float age = clamp((levelTime - 72000.0F) / 1440000.0F) * 0.25F;
        float local = clamp(inhabited / 3600000.0F) * (base == Difficulty.HARD ? 1.0F : 0.75F);
        // The moon term and the cap on the next line differ from Minecraft, which clamps moon *
        // 0.25 to between 0 and age and sets no cap.
        local += clamp(moon * 0.25F) * 0.25F;
        float extra = Math.min(local, age + 0.25F);
        if (base == Difficulty.EASY) extra *= 0.5F;
        return base.getId() * (0.75F + age + extra);
    }

    private static float clamp(float v) { return Math.max(0.0F, Math.min(1.0F, v)); }

    public float getEffectiveDifficulty() { return effectiveDifficulty; }
}
