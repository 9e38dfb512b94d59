/*
 * Maps the player's stored variant for this spell to a target mode and decides whether a living
 * entity may be hit under that mode. chosen falls back to ENEMIES when no variant is chosen or its
 * id is unknown.
 */
package dev.arcana.magic.beamingsky;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.saint.SaintTargets;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellVariants;
import dev.arcana.magic.server.SummonAction;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;

/** The player's chosen target mode. Missing data is enemies only. */
final class BeamingSkyTargets {
    enum Mode {
        ENEMIES,
        PASSIVES,
        BOTH
    }

    private BeamingSkyTargets() {
    }

    static Mode chosen(ServerPlayer player) {
        MagicCatalog.Variant option = SpellVariants.chosen(MagicServer.INSTANCE.profile(player),
                MagicCatalog.INSTANCE.spell(BeamingSkyBalance.SPELL));
        if (option == null) {
            return Mode.ENEMIES;
        }
        return switch (option.id()) {
            case "passives" -> Mode.PASSIVES;
            case "both" -> Mode.BOTH;
            default -> Mode.ENEMIES;
        };
    }

    static boolean matches(Mode mode, ServerPlayer owner, LivingEntity entity) {
        // The owner, dead, removed, spectating or invulnerable entities, entities in another
        // level, armor stands and entities SummonAction.friendly accepts never match, whatever the
        // mode.
        if (entity == owner || !entity.isAlive() || entity.isRemoved() || entity.isSpectator()
                || entity.isInvulnerable() || entity.level() != owner.level()
                || entity instanceof ArmorStand || SummonAction.friendly(owner, entity)) {
            return false;
        }
        boolean enemy = SaintTargets.enemy(owner, entity);
        return switch (mode) {
            case ENEMIES -> enemy;
            // Non-Mob living entities can match only by being an enemy, so PASSIVES never picks
            // them.
            case PASSIVES -> entity instanceof Mob && !enemy;
            case BOTH -> enemy || entity instanceof Mob;
        };
    }
}
