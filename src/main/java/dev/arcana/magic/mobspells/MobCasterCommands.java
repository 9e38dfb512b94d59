/*
 * Registers the /mobcasterdev command tree, only when the JVM system property arcana.dev is true
 * and only for sources at permission level 2 or above. assign turns the selected mobs into casters
 * of a given school and rank, info prints one mob's caster and goal state, aura swaps the
 * executing player's aura passive and refills their mana, and state prints debug strings from
 * several mob-magic systems. Each branch reports through command feedback and returns a count or 1
 * on success, 0 on failure.
 */
package dev.arcana.magic.mobspells;

import com.mojang.brigadier.arguments.StringArgumentType;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.earthspike.EarthSpikeMobs;
import dev.arcana.magic.firepillar.FirePillarMobs;
import dev.arcana.magic.server.MagicServer;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** {@code /mobcasterdev}: assign schools, read the live caster state and toggle auras (dev mode only). */
@EventBusSubscriber(modid = "arcana")
public final class MobCasterCommands {
    private MobCasterCommands() {
    }

    @SubscribeEvent
    public static void register(final RegisterCommandsEvent event) {
        // Boolean.getBoolean reads a system property, so the command exists only when the server
        // starts with -Darcana.dev=true.
        if (!Boolean.getBoolean("arcana.dev")) return;
        // Suggestions only help typing; any word is accepted and validated at execution.
        final var schools = Arrays.stream(MobCasters.School.values()).map(MobCasters.School::id).toList();
        // These names are suggestions only; any MagicCatalog.Rank constant name is accepted,
        // case-insensitively.
        final var ranks = List.of("intermediate", "advanced", "saint");
        event.getDispatcher().register(Commands.literal("mobcasterdev")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("assign")
                        .then(Commands.argument("mobs", EntityArgument.entities())
                                .then(Commands.argument("school", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(schools, b))
                                        .then(Commands.argument("rank", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(ranks, b))
                                                .executes(c -> {
                                                    final var school = MobCasters.School.parse(
                                                            StringArgumentType.getString(c, "school"));
                                                    MagicCatalog.Rank rank;
                                                    try {
                                                        // Upper-casing with Locale.ROOT lets "saint" match a
                                                        // SAINT constant on any system locale; valueOf
                                                        // throws IllegalArgumentException for unknown names,
                                                        // which becomes null below.
                                                        rank = MagicCatalog.Rank.valueOf(
                                                                StringArgumentType.getString(c, "rank")
                                                                        .toUpperCase(Locale.ROOT));
                                                    } catch (final IllegalArgumentException bad) {
                                                        rank = null;
                                                    }
                                                    // A null from School.parse is treated as an unknown
                                                    // school, reported the same way as a bad rank.
                                                    if (school == null || rank == null) {
                                                        c.getSource().sendFailure(Component.literal(
                                                                "Unknown school or rank."));
                                                        return 0;
                                                    }
                                                    int count = 0;
                                                    // Selected entities that are not Mob instances, such
                                                    // as players, are skipped and not counted, so the
                                                    // returned count can be 0 without a failure message.
                                                    for (final var entity : EntityArgument.getEntities(c, "mobs")) {
                                                        if (entity instanceof final Mob mob) {
                                                            MobCasters.assign(mob, school, rank);
                                                            count++;
                                                        }
                                                    }
                                                    // The running count is copied to a final local
                                                    // because the feedback lambda can only capture
                                                    // effectively final variables.
                                                    final int made = count;
                                                    c.getSource().sendSuccess(() -> Component.literal("Made "
                                                            + made + " " + school.id() + " casters."), false);
                                                    return count;
                                                })))))
                .then(Commands.literal("info")
                        .then(Commands.argument("mob", EntityArgument.entity()).executes(c -> {
                            final var entity = EntityArgument.getEntity(c, "mob");
                            if (entity instanceof final Mob mob) {
                                // A mob with no spellcasting goal still prints its caster and mage
                                // data, with charging shown as null and the diagnosis left out.
                                final var caster = MobSpellcasting.goal(mob);
                                final String line = MobCasters.debug(mob)
                                        + " mage=" + CasterMovement.mage(mob)
                                        + " goal=" + (caster != null)
                                        + " charging=" + (caster == null ? null : caster.charging())
                                        + (caster == null ? "" : " | " + caster.diagnose());
                                c.getSource().sendSuccess(() -> Component.literal(line), false);
                                return 1;
                            }
                            // A non-mob target returns 0 without sending any message.
                            return 0;
                        })))
                .then(Commands.literal("aura")
                        .then(Commands.argument("kind", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        List.of("absorbing", "deflecting", "off"), b))
                                .executes(c -> {
                                    // Throws a command error when run from a non-player source
                                    // such as the console.
                                    final var player = c.getSource().getPlayerOrException();
                                    final var profile = MagicServer.INSTANCE.profile(player);
                                    // Both aura passives are cleared first so at most one remains;
                                    // "off" or any unrecognised word leaves the player with
                                    // neither.
                                    profile.passives.remove("arcana:absorbing_aura");
                                    profile.passives.remove("arcana:deflecting_aura");
                                    final String kind = StringArgumentType.getString(c, "kind");
                                    if (kind.equals("absorbing")) profile.passives.add("arcana:absorbing_aura");
                                    if (kind.equals("deflecting")) profile.passives.add("arcana:deflecting_aura");
                                    // Mana is refilled to maximum before the sync, so the client
                                    // receives the new passives and full mana together.
                                    ManaPool.set(player, ManaPool.maximum(player));
                                    MagicServer.INSTANCE.sync(player, false);
                                    c.getSource().sendSuccess(() -> Component.literal(
                                            "Passives: " + profile.passives), false);
                                    return 1;
                                })))
                .then(Commands.literal("state").executes(c -> {
                    // Only reads each system's debug string; nothing is changed by this
                    // subcommand.
                    final String line = "piglin=" + PiglinMagic.debug()
                            + " pillars=" + FirePillarMobs.debug()
                            + " grave=" + GraveMagic.debug()
                            + " spikes=" + EarthSpikeMobs.debug()
                            + " illager=" + IllagerMagic.debug()
                            + " attacks=" + MobSpellAttacks.debug();
                    c.getSource().sendSuccess(() -> Component.literal(line), false);
                    return 1;
                })));
    }
}
