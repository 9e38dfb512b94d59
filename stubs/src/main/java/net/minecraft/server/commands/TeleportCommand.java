// Stand-in for Minecraft's TeleportCommand: /teleport (/tp) [<targets>] <location> or [<targets>] <destination>; NeoForge's EntityTeleportEvent.TeleportCommand may stop or move each teleport.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

public class TeleportCommand {
    // The game registers teleport and redirects tp to it; here both names get the same tree.
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String name : List.of("teleport", "tp")) dispatcher.register(tree(name));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> tree(String name) {
        // Only four forms are registered; Minecraft's also takes a rotation after the location,
        // and facing an entity or a location.
        return Commands.literal(name).requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("location", Vec3Argument.vec3()).executes(c -> teleportToPos(c.getSource(),
                        List.of(c.getSource().getEntityOrException()), c.getSource().getLevel(), Vec3Argument.getVec3(c, "location"))))
                .then(Commands.argument("destination", EntityArgument.entity()).executes(c -> teleportToEntity(c.getSource(),
                        List.of(c.getSource().getEntityOrException()), EntityArgument.getEntity(c, "destination"))))
                .then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("location", Vec3Argument.vec3()).executes(c -> teleportToPos(c.getSource(),
                                EntityArgument.getEntities(c, "targets"), c.getSource().getLevel(), Vec3Argument.getVec3(c, "location"))))
                        .then(Commands.argument("destination", EntityArgument.entity()).executes(c -> teleportToEntity(c.getSource(),
                                EntityArgument.getEntities(c, "targets"), EntityArgument.getEntity(c, "destination")))));
    }

    private static int teleportToEntity(CommandSourceStack source, Collection<? extends Entity> targets, Entity destination) {
        for (Entity target : targets) {
            performTeleport(target, (ServerLevel) destination.level(), destination.getX(), destination.getY(), destination.getZ(),
                    destination.getYRot(), destination.getXRot());
        }
        if (targets.size() == 1) {
            source.sendSuccess(() -> Component.translatableWithFallback("commands.teleport.success.entity.single", "Teleported %s to %s",
                    targets.iterator().next().getDisplayName(), destination.getDisplayName()), true);
        } else {
            source.sendSuccess(() -> Component.translatableWithFallback("commands.teleport.success.entity.multiple", "Teleported %s entities to %s",
                    targets.size(), destination.getDisplayName()), true);
        }
        return targets.size();
    }

    // Each target keeps its own rotation.
    private static int teleportToPos(CommandSourceStack source, Collection<? extends Entity> targets, ServerLevel level, Vec3 pos) {
        for (Entity target : targets) performTeleport(target, level, pos.x, pos.y, pos.z, target.getYRot(), target.getXRot());
        if (targets.size() == 1) {
            source.sendSuccess(() -> Component.translatableWithFallback("commands.teleport.success.location.single", "Teleported %s to %s, %s, %s",
                    targets.iterator().next().getDisplayName(), formatDouble(pos.x), formatDouble(pos.y), formatDouble(pos.z)), true);
        } else {
            source.sendSuccess(() -> Component.translatableWithFallback("commands.teleport.success.location.multiple", "Teleported %s entities to %s, %s, %s",
                    targets.size(), formatDouble(pos.x), formatDouble(pos.y), formatDouble(pos.z)), true);
        }
        return targets.size();
    }

    private static String formatDouble(double value) {
        return String.format(Locale.ROOT, "%f", value);
    }

    // NeoForge's TeleportCommand event first: cancelled, the target stays; else it goes where the event's target now says.
    private static void performTeleport(Entity target, ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        // Minecraft's teleport also throws an invalid-position error for a point outside the
        // world's spawnable bounds; no such check is made here.
        EntityTeleportEvent.TeleportCommand event = NeoForge.EVENT_BUS.post(new EntityTeleportEvent.TeleportCommand(target, x, y, z));
        if (event.isCanceled()) return;
        if (!target.teleportTo(level, event.getTargetX(), event.getTargetY(), event.getTargetZ(), EnumSet.noneOf(RelativeMovement.class),
                Mth.wrapDegrees(yaw), Mth.wrapDegrees(pitch))) return;
        if (!(target instanceof LivingEntity living && living.isFallFlying())) {
            target.setDeltaMovement(target.getDeltaMovement().multiply(1.0, 0.0, 1.0));
            target.setOnGround(true);
        }
        if (target instanceof PathfinderMob mob) mob.getNavigation().stop();
    }
}
