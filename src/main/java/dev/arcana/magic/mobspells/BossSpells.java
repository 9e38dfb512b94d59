/*
 * Routes each phase of a boss cast to CasterSpells, except RADIANT_LANCES. That spell skips begin
 * and cancel, aims and charges at the subject's body centre, and is fired at release through
 * MobSpellAttacks.
 */
package dev.arcana.magic.mobspells;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Dispatches boss spells to {@link CasterSpells}, except the <em>legacy</em> radiant lances, which keep
 * their original {@link MobSpellAttacks} behaviour.
 */
public final class BossSpells {
    private BossSpells() {
    }

    private static boolean legacy(MobSpellcasting.Spell spell) {
        return spell == MobSpellcasting.Spell.RADIANT_LANCES;
    }

    /**
     * A legacy spell never substitutes its subject: the enemy comes back unchanged. CasterSpells
     * may instead return the caster, an ally or null.
     */
    public static LivingEntity subject(Mob mob, MobSpellcasting.Spell spell, LivingEntity enemy) {
        return legacy(spell) ? enemy : CasterSpells.subject(mob, spell, enemy);
    }

    public static Vec3 aim(Mob mob, MobSpellcasting.Spell spell, LivingEntity subject) {
        return legacy(spell) ? subject.getBoundingBox().getCenter() : CasterSpells.aim(mob, spell, subject);
    }

    public static void begin(Mob mob, MobSpellcasting.Spell spell, LivingEntity subject, Vec3 aim, UUID cast) {
        if (!legacy(spell)) CasterSpells.begin(mob, spell, subject, aim, cast);
    }

    public static Vec3 charge(Mob mob, MobSpellcasting.Spell spell, LivingEntity subject, Vec3 aim, int elapsed, UUID cast) {
        // For the legacy spell the aim is re-centred on the subject on every charge tick, so the
        // lances follow a moving target. The elapsed count and the previous aim are ignored.
        return legacy(spell) ? subject.getBoundingBox().getCenter()
                : CasterSpells.charge(mob, spell, subject, aim, elapsed, cast);
    }

    public static void release(Mob mob, MobSpellcasting.Spell spell, LivingEntity subject, Vec3 aim, UUID cast) {
        if (legacy(spell)) {
            MobSpellAttacks.release(mob, spell, aim, cast);
        } else {
            CasterSpells.release(mob, spell, subject, aim, cast);
        }
    }

    public static void cancel(Mob mob, MobSpellcasting.Spell spell, UUID cast) {
        if (!legacy(spell)) CasterSpells.cancel(mob, spell, cast);
    }
}
