package dev.arcana.magic.deflectingaura;

import dev.arcana.magic.data.MagicCatalog;

import javax.annotation.Nullable;

import net.minecraft.world.entity.projectile.Projectile;

/** What the Deflecting Aura knows about a hit: {@code spell} is the catalog id of the cast (null when
 *  unknown), {@code kind} is how the attack was delivered. */
public record AuraAttack(@Nullable String spell, Kind kind) {
    /** How an attack was delivered. */
    public enum Kind { SHOT, BEAM, FIELD }

    /**
     * Stands for a shot with no known spell.
     */
    public static final AuraAttack UNKNOWN = new AuraAttack(null, Kind.SHOT);

    public static AuraAttack shot(@Nullable String spell) { return new AuraAttack(spell, Kind.SHOT); }

    public static AuraAttack beam(@Nullable String spell) { return new AuraAttack(spell, Kind.BEAM); }

    public static AuraAttack field(@Nullable String spell) { return new AuraAttack(spell, Kind.FIELD); }

    /** The spell that fired a projectile: custom projectiles answer directly, others are read from
     *  their persistent data. A projectile without one reads as no spell. */
    public static AuraAttack of(Projectile projectile) {
        String spell = projectile instanceof DeflectableProjectile custom ? custom.arcanaSpell() : null;
        if (spell == null && projectile.getPersistentData().contains("arcana_spell"))
            spell = projectile.getPersistentData().getString("arcana_spell");
        // A blank stored id is treated the same as no spell.
        return shot(spell == null || spell.isBlank() ? null : spell);
    }

    /** The spell's rank; {@code null} for a hit with no known spell. */
    public @Nullable MagicCatalog.Rank rank() {
        // An id missing from the catalog also gives null.
        MagicCatalog.Spell cast = spell == null ? null : MagicCatalog.INSTANCE.spell(spell);
        return cast == null ? null : cast.rank();
    }
}
