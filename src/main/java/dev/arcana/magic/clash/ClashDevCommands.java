package dev.arcana.magic.clash;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.arcana.magic.fire.FireNet;
import dev.arcana.text.ArcanaText;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Dev commands that FIRE real attacks from the real delivery carriers, so the clash gets tested by
 *  playing an exchange rather than by rebuilding one. Only registered when the {@code arcana.dev}
 *  system property is set.
 *
 *  The kinds are {@code water}, {@code fire} and {@code fireball}. {@code /clashdev pay} records a
 *  spend for the calling player. */
@EventBusSubscriber(modid = "arcana")
public final class ClashDevCommands {

    private ClashDevCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The commands exist only when the JVM runs with -Darcana.dev=true.
        if (!Boolean.getBoolean("arcana.dev")) return;
        event.getDispatcher().register(Commands.literal("clashdev")
                // Operators only.
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("state").executes(ctx -> say(ctx, SpellClash.debug().toString())))
                .then(Commands.literal("bodies").executes(ctx -> say(ctx, String.join(" | ", SpellClash.bodies()))))
                .then(Commands.literal("pay")
                        .then(Commands.argument("spell", ResourceLocationArgument.id())
                                .then(Commands.argument("magicule", DoubleArgumentType.doubleArg(0D, 1_000_000D))
                                        .executes(ctx -> {
                                            // Pay needs a player source; from a console or command
                                            // block it fails with the usual error.
                                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                                            ClashLedger.paid(p, ResourceLocationArgument.getId(ctx, "spell").toString(),
                                                DoubleArgumentType.getDouble(ctx, "magicule"));
                                            return say(ctx, ArcanaText.tr("arcana.command.clashdev.paid"));
                                        }))))
                .then(Commands.literal("shot")
                        .then(Commands.argument("caster", EntityArgument.entity())
                                .then(Commands.argument("target", EntityArgument.entity())
                                        .then(Commands.argument("kind", StringArgumentType.word())
                                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(List.of("water", "fire", "fireball"), b))
                                                .then(Commands.argument("damage", FloatArgumentType.floatArg(0F, 200F))
                                                        .then(Commands.argument("magicule", DoubleArgumentType.doubleArg(0D, 1_000_000D))
                                                                .executes(ClashDevCommands::shot)))))))
                .then(Commands.literal("shotat")
                        .then(Commands.argument("caster", EntityArgument.entity())
                                .then(Commands.argument("at", Vec3Argument.vec3())
                                        .then(Commands.argument("kind", StringArgumentType.word())
                                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(List.of("water", "fire", "fireball"), b))
                                                .then(Commands.argument("damage", FloatArgumentType.floatArg(0F, 200F))
                                                        .then(Commands.argument("magicule", DoubleArgumentType.doubleArg(0D, 1_000_000D))
                                                                .executes(ClashDevCommands::shotAt)))))))
                .then(Commands.literal("beam")
                        .then(Commands.argument("caster", EntityArgument.entity())
                                .then(Commands.argument("target", EntityArgument.entity())
                                        .then(Commands.argument("damage", FloatArgumentType.floatArg(0F, 200F))
                                                .then(Commands.argument("magicule", DoubleArgumentType.doubleArg(0D, 1_000_000D))
                                                        .executes(ctx -> beam(ctx, "arcana:arc_bolt"))
                                                        .then(Commands.argument("spell", ResourceLocationArgument.id())
                                                                .executes(ctx -> beam(ctx, ResourceLocationArgument.getId(ctx, "spell").toString()))))))))
        );
    }

    /** One held beam from the caster toward the target, run through the real clash. A ray is sent to
     *  where the beam stopped, and the target is hurt only when nothing met the beam and it reached
     *  the target. */
    private static int beam(CommandContext<CommandSourceStack> ctx, String spellId) throws CommandSyntaxException {
        // The beam needs living ends and a server level, since it hurts and sends packets from
        // there.
        if (!(EntityArgument.getEntity(ctx, "caster") instanceof LivingEntity caster)
                || !(EntityArgument.getEntity(ctx, "target") instanceof LivingEntity target)
                || !(caster.level() instanceof ServerLevel level))
            return fail(ctx, ArcanaText.tr("arcana.command.clashdev.living"));
        // A mob caster is pointed at the target so it faces the fight, as in a real exchange.
        if (caster instanceof Mob mob) mob.setTarget(target);
        float damage = FloatArgumentType.getFloat(ctx, "damage");
        // Record the cast so the clash prices the beam as this spell.
        ClashLedger.record(caster.getUUID(), spellId,
                DoubleArgumentType.getDouble(ctx, "magicule"), level.getGameTime());
        net.minecraft.world.phys.Vec3 spellFrom = caster.getEyePosition();
        net.minecraft.world.phys.Vec3 dir = target.getEyePosition().subtract(spellFrom).normalize();
        // Clear of the caster, so the beam never begins inside it.
        net.minecraft.world.phys.Vec3 from = spellFrom.add(dir.scale(0.6D));
        // The beam reaches 40 blocks unless a block stops it first.
        net.minecraft.world.phys.Vec3 end = from.add(dir.scale(40.0D));
        net.minecraft.world.phys.BlockHitResult wall = level.clip(new net.minecraft.world.level.ClipContext(
                from, end, net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE,
                net.minecraft.world.phys.shapes.CollisionContext.empty()));
        // The wall hit, or the 40-block end point if nothing blocks, bounds the target test.
        net.minecraft.world.phys.Vec3 explicitEnd = wall.getLocation();
        // A clear shot ends on the target.
        Optional<net.minecraft.world.phys.Vec3> contact = target.getBoundingBox().inflate(0.2D).clip(from, explicitEnd);
        if (contact.isPresent()) explicitEnd = contact.get();
        // A non-null result is where another spell met this beam.
        net.minecraft.world.phys.Vec3 meeting = SpellClash.beam(caster, spellId, from, explicitEnd, 0.35D, damage);
        // A clash ends the beam where it was met; otherwise the ray runs to its own end.
        net.minecraft.world.phys.Vec3 spellEnd = meeting != null ? meeting : explicitEnd;
        // Everyone within 128 blocks of the muzzle is sent the ray.
        FireNet.near(level, from, 128.0D, null,
        new dev.arcana.network.AbilityPackets.Ray(
            caster.getUUID(), UUID.randomUUID(), 0, from, spellEnd,
            meeting == null && (contact.isPresent() || wall.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK),
            "spell_origin", "arcana:arc_bolt_ray", "arcana:arc_bolt_impact", "arcana:bolt_release"));
        // The target is hurt only on an unmet beam that actually reached it; a wall hit does no
        // damage.
        if (meeting == null && contact.isPresent()) {
            target.hurt(SpellClash.source(level, caster), damage);
        }
        return say(ctx, ArcanaText.tr(meeting == null ? "arcana.command.clashdev.struck" : "arcana.command.clashdev.clashed"));
    }

    /** MOB to TARGET. Fires a real shot of the named kind from the caster at the target's eyes and
     *  records the cast for the clash. */
    private static int shot(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        if (!(EntityArgument.getEntity(ctx, "caster") instanceof Mob caster)
                || !(EntityArgument.getEntity(ctx, "target") instanceof LivingEntity target)) {
            return fail(ctx, ArcanaText.tr("arcana.command.clashdev.caster_and_target"));
        }
        // Setting the target makes the mob face and fight the target it shoots at.
        caster.setTarget(target);
        return launch(ctx, caster, target.getEyePosition());
    }

    /** MOB to POINT, where there is no body to aim at. */
    private static int shotAt(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        if (!(EntityArgument.getEntity(ctx, "caster") instanceof Mob caster))
            return fail(ctx, ArcanaText.tr("arcana.command.clashdev.caster"));
        net.minecraft.world.phys.Vec3 aim = Vec3Argument.getVec3(ctx, "at");
        return launch(ctx, caster, aim);
    }

    /** @param at where the caster is aiming. */
    private static int launch(CommandContext<CommandSourceStack> ctx, Mob caster, net.minecraft.world.phys.Vec3 at) {
        float damage = FloatArgumentType.getFloat(ctx, "damage");
        String kind = StringArgumentType.getString(ctx, "kind");
        net.minecraft.world.phys.Vec3 eye = caster.getEyePosition();
        // The muzzle sits in front of the eye, toward the aim, so the shot leaves outside the body.
        net.minecraft.world.phys.Vec3 dir = at.subtract(eye).normalize();
        // The 0.9-block offset keeps the new shot from hitting its own caster on the first tick.
        net.minecraft.world.phys.Vec3 muzzle = eye.add(dir.scale(0.9D));
        String spell;
        switch (kind) {
            case "water" -> {
                dev.arcana.magic.watershot.WaterShotProjectile.launchMob(caster,
                        muzzle, at, damage, 48.0D);
                // Each kind maps to the spell id the clash prices it under.
                spell = "arcana:water_shot";
            }
            case "fire" -> {
                dev.arcana.magic.firegun.FireGunShot.launchMob(caster,
                        muzzle, dir, damage, 0);
                spell = "arcana:fire_gun";
            }
            case "fireball" -> {
                dev.arcana.magic.server.ArcanaFireball.launchMob(caster,
                        muzzle, at, damage, 48.0D);
                spell = "arcana:fireball";
            }
            default -> {
                // An unknown kind fires nothing and records no cast.
                return fail(ctx, ArcanaText.tr("arcana.command.clashdev.kinds"));
            }
        }
        // Record the cast so the clash prices it.
        ClashLedger.record(caster.getUUID(), spell,
                DoubleArgumentType.getDouble(ctx, "magicule"), caster.level().getGameTime());
        return say(ctx, ArcanaText.tr("arcana.command.clashdev.fired", kind));
    }


    private static int say(CommandContext<CommandSourceStack> ctx, String msg) {
        return say(ctx, Component.literal(msg));
    }

    private static int say(CommandContext<CommandSourceStack> ctx, Component msg) {
        ctx.getSource().sendSuccess(() -> msg, false);
        // Brigadier treats a positive result as success.
        return 1;
    }

    private static int fail(CommandContext<CommandSourceStack> ctx, Component msg) {
        ctx.getSource().sendFailure(msg);
        // Zero counts as a failed command for the caller.
        return 0;
    }
}
