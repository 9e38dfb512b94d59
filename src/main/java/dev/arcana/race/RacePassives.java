/*
 * Recomputes one server player's race attribute modifiers from the active race path, the element
 * variant and conditions such as night, full moon, water, a wolf form check and helper checks from
 * SecondPaths. apply picks one amount per attribute through string switches and hands each amount
 * to modifier. modifier lets ConcordRaces capture or rescale the amount, then adds, replaces or
 * removes a permanent modifier under the arcana namespace. Each attribute keeps one fixed id, so
 * calling apply again overwrites earlier values instead of stacking them. Current health is
 * clamped at the end so a lowered maximum takes effect at once.
 */
package dev.arcana.race;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForgeMod;

/** The attribute modifiers every race carries, recomputed from the player's
 * current race, element variant and surroundings. */
public final class RacePassives {

    private RacePassives() {}

    /**
     * Call this whenever race, variant or surroundings may have changed; each call writes a fresh
     * amount for every attribute, and a zero amount removes that attribute's modifier.
     */
    public static void apply(ServerPlayer player) {
        /* Passives follow the player's active race; an inactive character gets none. */
        RaceData.Character owned = RaceData.get(player.server).character(player.getUUID());
        // An inactive or race-less character gets the empty path, which matches no case, so every
        // switch falls to its 0.0 default and all race modifiers are removed.
        String me = owned.active() && owned.race() != null ? owned.race().getPath() : "";
        String variant = owned.variant();
        Level level = player.level();
        boolean night = level.isNight();
        // Moon phase 0 is the full moon, which only matters to werewolves through moon below.
        boolean full = level.getMoonPhase() == 0;
        boolean water = player.isInWater();
        // bared is true only for a werewolf that RaceAbilities.wolf reports as transformed, and
        // moon additionally needs a full moon.
        boolean bared = me.equals("werewolf") && RaceAbilities.wolf(player);
        boolean moon = bared && full;

        // Health is added in half-heart points: titan gets +8.0 (four hearts), fairies -8.0, and a
        // werewolf gets 4.0 in normal form or 16.0 when bared.
        double health = switch (me) {
            case "werewolf" -> bared ? 8.0 * 2.0 : 4.0;
            case "titan" -> 4.0 * 2.0;
            case "golem", "geode_sentinel" -> 0.0;
            case "vampire" -> 0.0;
            case "mouse", "mouse_king", "rat_lord", "phantom" -> -1.0 * 2.0;
            case "fairy", "fae_monarch", "pixie_trickster" -> -4.0 * 2.0;
            case "wraith" -> -2.0 * 2.0;
            case "banshee" -> -1.0 * 2.0;
            case "tidecaller" -> 4.0;
            case "seraph" -> 2.0 * 2.0;
            case "human" -> 2.0;
            case "nekomata", "primordial", "archon", "metascroom", "waterbourn", "krakenborn", "siren", "catkin", "shadowcat", "naga", "fenrir", "mermaid" -> 0.0;
            default -> 0.0;
        };

        // The next four amounts are used with ADD_MULTIPLIED_TOTAL, which multiplies the total by
        // one plus the amount, so they are written as factor minus one: catkin jump 1.25 - 1.0
        // gives 1.25 times the jump.
        double jump = switch (me) {
            case "catkin" -> 1.25 - 1.0;
            case "nekomata" -> 0.4;
            default -> 0.0;
        };

        // An amount of -1.0 multiplies fall damage by zero and cancels it, while 0.5 - 1.0 halves
        // it.
        double fall = switch (me) {
            case "catkin" -> 0.5 - 1.0;
            case "nekomata" -> -1.0;
            case "shadowcat" -> 0.5 - 1.0;
            // Primordial and archon depend on the variant: wind cancels fall damage, earth halves
            // it, and any other variant leaves it unchanged.
            case "primordial", "archon" -> variant.equals("wind") ? -1.0 : variant.equals("earth") ? 0.5 - 1.0 : 0.0;
            case "fairy", "fae_monarch", "pixie_trickster", "banshee" -> -1.0;
            default -> 0.0;
        };

        double speed = switch (me) {
            // A werewolf moves at 1.25 times speed in normal form, 1.55 times when bared and 1.65
            // times when bared under a full moon.
            case "werewolf" -> bared ? (moon ? 0.4 : 0.3) + 0.25 : 0.25;
            case "vampire" -> night ? 0.35 : 0.2;
            case "wolf" -> 0.15;
            case "titan" -> -0.15;
            case "mouse" -> 0.1;
            case "mouse_king" -> 0.25;
            case "rat_lord" -> 0.15;
            // A naga gets +0.2 on land and nothing in water, minus 0.15 when SecondPaths.cold
            // holds, so a cold naga on land ends at 0.05.
            case "naga" -> (water ? 0.0 : 0.2) - (SecondPaths.cold(player) ? 0.15 : 0.0);
            case "mermaid" -> water ? 0.0 : -0.1;
            // A krakenborn is slowed only while SecondPaths.dry reports true.
            case "krakenborn" -> SecondPaths.dry(player) ? -0.15 : 0.0;
            // Faster on snow, slower in hot biomes.
            case "fenrir" -> 0.25
                    + (!SecondPaths.snowy(player.getBlockStateOn())
                            && !SecondPaths.snowy(level.getBlockState(player.blockPosition())) ? 0.0 : 0.15)
                    - (level.getBiome(player.blockPosition()).value().getBaseTemperature() >= 1.5F ? 0.15 : 0.0);
            case "shadowcat" -> 0.2;
            case "golem", "geode_sentinel" -> -0.1;
            case "nekomata" -> 0.15;
            case "banshee" -> 0.0;
            case "archon", "primordial" -> variant.equals("lightning") ? 0.15 : 0.0;
            default -> 0.0;
        };

        double damage = switch (me) {
            case "werewolf" -> bared ? (moon ? 0.8 : 0.6) : 0.0;
            case "vampire" -> 0.2;
            default -> 0.0;
        };

        // Scale uses ADD_MULTIPLIED_BASE, adding amount times base: with base 1.0, fairies at 0.25
        // - 1.0 end at a quarter size and titans at 1.25 times.
        double scale = switch (me) {
            case "fairy", "fae_monarch", "pixie_trickster" -> 0.25 - 1.0;
            case "mouse" -> -0.15;
            case "mouse_king" -> 0.75 - 1.0;
            case "rat_lord" -> -0.15;
            case "titan" -> 1.25 - 1.0;
            case "werewolf" -> bared ? 0.2 : 0.0;
            case "golem", "geode_sentinel" -> 0.1;
            default -> 0.0;
        };

        // Knockback resistance is added flat, so a titan's 1.0 is full resistance on top of the
        // base.
        double knockback = switch (me) {
            case "titan" -> 1.0;
            case "golem", "geode_sentinel" -> 0.5;
            case "metascroom" -> 0.5;
            default -> 0.0;
        };

        // Swim speed multiplies the total: a siren's 2.0 triples it, and a titan's -0.6 leaves 0.4
        // of it.
        double swim = switch (me) {
            case "titan" -> -0.6;
            case "golem" -> -0.3;
            case "metascroom" -> -0.5;
            case "siren" -> 2.0;
            case "tidecaller", "mermaid", "naga" -> 1.0;
            case "krakenborn" -> 0.75;
            case "waterbourn" -> 0.5;
            default -> 0.0;
        };

        double armor = switch (me) {
            case "geode_sentinel" -> 6.0;
            case "archon", "primordial" -> variant.equals("earth") ? 4.0 : 0.0;
            case "metascroom" -> 4.0;
            default -> 0.0;
        };

        modifier(player, Attributes.MAX_HEALTH, "race_health", health, AttributeModifier.Operation.ADD_VALUE);
        modifier(player, Attributes.JUMP_STRENGTH, "race_jump", jump, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        modifier(player, Attributes.FALL_DAMAGE_MULTIPLIER, "race_fall", fall, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        modifier(player, Attributes.MOVEMENT_SPEED, "race_speed", speed, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        modifier(player, Attributes.ATTACK_DAMAGE, "race_damage", damage, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        modifier(player, Attributes.SCALE, "race_scale", scale, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        modifier(player, Attributes.KNOCKBACK_RESISTANCE, "race_knockback", knockback, AttributeModifier.Operation.ADD_VALUE);
        modifier(player, NeoForgeMod.SWIM_SPEED, "race_swim", swim, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Only the three water races get a flat +0.8 to mining speed while submerged.
        double submerged = me.equals("waterbourn") || me.equals("tidecaller") || me.equals("krakenborn") ? 0.8 : 0.0;
        modifier(player, Attributes.SUBMERGED_MINING_SPEED, "race_underwater_mining", submerged, AttributeModifier.Operation.ADD_VALUE);
        modifier(player, Attributes.ARMOR, "race_armor", armor, AttributeModifier.Operation.ADD_VALUE);
        double sneak = me.equals("mouse_king") ? 0.7 : me.equals("mouse") || me.equals("rat_lord") ? 0.3 : 0.0;
        modifier(player, Attributes.SNEAKING_SPEED, "race_sneak", sneak, AttributeModifier.Operation.ADD_VALUE);
        // The mouse king alone breaks blocks 1.4 times faster, computed from the base value.
        modifier(player, Attributes.BLOCK_BREAK_SPEED, "race_gnaw", me.equals("mouse_king") ? 0.4 : 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        modifier(player, Attributes.WATER_MOVEMENT_EFFICIENCY, "race_water_walk", me.equals("titan") ? 1.0 : 0.0, AttributeModifier.Operation.ADD_VALUE);
        // The NeoForge flight attribute is set to 1.0 only for the fae monarch; every other race
        // has it removed.
        modifier(player, NeoForgeMod.CREATIVE_FLIGHT, "race_flight", me.equals("fae_monarch") ? 1.0 : 0.0, AttributeModifier.Operation.ADD_VALUE);

        // A lowered maximum does not lower current health here by itself, so it is clamped after
        // all modifiers are written.
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
    }

    /* Applies, updates or clears one named modifier. ConcordRaces may capture it
     * first, or rescale the amount before it is applied. */
    static void modifier(ServerPlayer player, Holder<Attribute> type, String id, double amount, AttributeModifier.Operation op) {
        // A captured modifier leaves the attribute untouched, including any older modifier still
        // attached under this id.
        if (ConcordRaces.capture(type, id, amount, op)) return;
        // The zero test and the comparison below both use this possibly rescaled amount.
        amount = ConcordRaces.nativeAmount(player, id, amount);
        AttributeInstance instance = player.getAttribute(type);
        // Players without this attribute are skipped rather than failing.
        if (instance == null) return;
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("arcana", id);
        AttributeModifier current = instance.getModifier(location);
        // Zero means the race gives nothing for this attribute, so any old modifier is removed
        // instead of being stored with amount zero.
        if (amount == 0.0) {
            if (current != null) instance.removeModifier(location);
            return;
        }
        // The modifier is rewritten only when the amount or operation changed, so repeated apply
        // calls with unchanged values do not replace it each time.
        if (current == null || current.amount() != amount || current.operation() != op) {
            instance.addOrReplacePermanentModifier(new AttributeModifier(location, amount, op));
        }
    }
}
