package dev.arcana.magic.progression;

import dev.arcana.text.Refusal;

import net.minecraft.server.level.ServerPlayer;

/** Dispatches active uses for the few personal progression skills that are active. */
public final class SkillUses {
    private SkillUses() {}
    /**
     * Only experience distillation has an active use; every other skill is refused by use.
     */
    public static boolean usable(String skill) { return "arcana:experience_distillation".equals(skill); }
    public static void use(ServerPlayer player, String skill) {
        if ("arcana:experience_distillation".equals(skill)) { ExperienceDistillation.distill(player); return; }
        throw Refusal.of("arcana.progression.skill_use.not_here");
    }
}
