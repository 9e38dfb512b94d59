// Stand-in for Minecraft's SummonCommand: /summon <entity> [<pos>] makes a new entity of that type there (a mob is set up as spawned by a command).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

public class SummonCommand {
    private static final SimpleCommandExceptionType ERROR_FAILED = new SimpleCommandExceptionType(new LiteralMessage("Unable to summon entity"));
    private static final SimpleCommandExceptionType ERROR_DUPLICATE_UUID = new SimpleCommandExceptionType(new LiteralMessage("Unable to summon entity due to duplicate UUIDs"));
    private static final DynamicCommandExceptionType ERROR_UNKNOWN = new DynamicCommandExceptionType(id -> new LiteralMessage("Can't find element '" + id + "' of type 'minecraft:entity_type'"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // No NBT argument is registered; Minecraft's /summon also takes one after the position.
        dispatcher.register(Commands.literal("summon").requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("entity", ResourceLocationArgument.id())
                        .executes(c -> spawnEntity(c.getSource(), type(c), c.getSource().getPosition()))
                        .then(Commands.argument("pos", Vec3Argument.vec3())
                                .executes(c -> spawnEntity(c.getSource(), type(c), Vec3Argument.getVec3(c, "pos"))))));
    }

    private static EntityType<?> type(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.getId(context, "entity");
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) throw ERROR_UNKNOWN.create(id);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        if (!type.canSummon()) throw ERROR_FAILED.create();
        return type;
    }

    /**
     * Minecraft first rejects a position outside the spawnable world bounds with an
     * invalid-position error; no such check is made here.
     */
    private static int spawnEntity(CommandSourceStack source, EntityType<?> type, Vec3 pos) throws CommandSyntaxException {
        ServerLevel level = source.getLevel();
        Entity entity = type.create(level);
        if (entity == null) throw ERROR_FAILED.create();
        entity.moveTo(pos.x, pos.y, pos.z, entity.getYRot(), entity.getXRot());
        if (entity instanceof Mob mob) EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(entity.blockPosition()), MobSpawnType.COMMAND, null);
        if (!level.addFreshEntity(entity)) throw ERROR_DUPLICATE_UUID.create();
        source.sendSuccess(() -> Component.translatableWithFallback("commands.summon.success", "Summoned new %s", entity.getDisplayName()), true);
        return 1;
    }
}
