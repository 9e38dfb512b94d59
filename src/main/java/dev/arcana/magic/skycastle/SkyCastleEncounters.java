/*
 * Maps room role names to fixed mob placements, each given as a mob type and an x and z offset
 * within the room. knownRole checks a name against a fixed set of thirteen roles. slots returns
 * the roster for a role; roles in the set without a case, such as engine, stair or corridor, and
 * any unknown string get an empty list.
 */
package dev.arcana.magic.skycastle;

import java.util.List;
import java.util.Set;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/**
 * Fixed mob rosters for Sky Castle room roles, given as offsets within the
 * room. Roles without a roster have no mobs.
 */
public final class SkyCastleEncounters {
    /**
     * Offsets carry no height, so a roster fixes only the horizontal placement within the room.
     */
    public record Slot(
            EntityType<? extends Mob> type,
            int x,
            int z) {}

    private static final Set<String> ROLES = Set.of(
            "study",
            "entrance",
            "forge",
            "breeze",
            "rupture",
            "bombardment",
            "treasury",
            "grand",
            "alchemy",
            "engine",
            "patrol",
            "stair",
            "corridor");

    private SkyCastleEncounters() {}

    /**
     * Set.of rejects null lookups, so a null role throws NullPointerException rather than
     * returning false.
     */
    public static boolean knownRole(String role) { return ROLES.contains(role); }

    /**
     * A switch on a null String throws NullPointerException; the returned lists come from List.of
     * and cannot be modified. For example, "grand" yields five slots with the evoker at offset (0,
     * -6), and "rupture" yields none.
     */
    public static List<Slot> slots(String role) {
        return switch (role) {
            case "study" -> List.of(
                    new Slot(EntityType.EVOKER, 0, -5),
                    new Slot(EntityType.VINDICATOR, 5, 4));
            case "entrance" -> List.of(
                    new Slot(EntityType.PILLAGER, -5, -3),
                    new Slot(EntityType.PILLAGER, 5, -3));
            case "forge" -> List.of(
                    new Slot(EntityType.BLAZE, -5, -2),
                    new Slot(EntityType.BLAZE, 5, 2));
            case "breeze" -> List.of(
                    new Slot(EntityType.BREEZE, -4, -3),
                    new Slot(EntityType.BREEZE, 4, 3));
            case "alchemy" -> List.of(
                    new Slot(EntityType.WITCH, 0, -5),
                    new Slot(EntityType.PILLAGER, 5, 4));
            case "treasury" -> List.of(
                    new Slot(EntityType.VINDICATOR, -4, 3),
                    new Slot(EntityType.VINDICATOR, 4, 3),
                    new Slot(EntityType.PILLAGER, 0, -4));
            case "grand" -> List.of(
                    new Slot(EntityType.EVOKER, 0, -6),
                    new Slot(EntityType.VINDICATOR, -6, -3),
                    new Slot(EntityType.VINDICATOR, 6, -3),
                    new Slot(EntityType.PILLAGER, -5, 5),
                    new Slot(EntityType.PILLAGER, 5, 5));
            case "patrol" -> List.of(
                    new Slot(EntityType.PILLAGER, 0, -2),
                    new Slot(EntityType.PILLAGER, 0, 2));
            default -> List.of();
        };
    }

}
