package dev.arcana.magic.nimbus;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.realms.CelestialSites;
import dev.arcana.magic.realms.HeavenChunkGenerator;
import dev.arcana.magic.realms.HeavenClouds;
import dev.arcana.magic.realms.RealmLandmarks;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.magic.server.MagicCommandTargets;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import javax.annotation.Nullable;

import net.minecraft.commands.Commands;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/// Flying Nimbus — wild clouds drifting in Heaven, the Call Nimbus charm,
/// and the nimbus build commands.
///
/// Spawning only happens in the HEAVEN dimension.
@EventBusSubscriber(modid = "arcana")
public final class NimbusSpawns {
    /// Every EVERY ticks (one minute), each non-spectator player in Heaven
    /// has a one-in-CHANCE chance to draw a wild Nimbus.
    public static final int CHANCE = 20;
    /**
     * 1200 ticks at 20 per second is one minute; with CHANCE 20 a player averages one draw every
     * twenty minutes.
     */
    public static final int EVERY = 1200;

    /// Places farther than this (horizontally) from the player are not used.
    public static final double NEAR = 128;
    /// No new wild Nimbus while another wild one is within this range.
    public static final double APART = 160.0;
    /// Message colours.
    private static final int GOLD = 0xFFD23A;
    private static final int SHY = 0xC8A0A0;

    private NimbusSpawns() {}

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs on the server's global tick, so every player in Heaven is checked on the same tick.
        if (server.getTickCount() % EVERY != 0) return;
        ServerLevel heaven = server.getLevel(RealmTravel.HEAVEN);
        if (heaven == null || heaven.players().isEmpty()) return;

        Guard.run("Flying Nimbus", () -> {
            for (ServerPlayer player : heaven.players()) {
                if (player.isSpectator()) continue;
                // One roll per player per interval, so more players in Heaven means more draws.
                if (heaven.random.nextInt(CHANCE) != 0) continue;
                spawnNear(heaven, player);
            }
        });
    }

    /// Tries to add one wild Nimbus around the nearest place to the player;
    /// returns it, or null if none was added.
    @Nullable
    static Nimbus spawnNear(ServerLevel heaven, ServerPlayer player) {
        // No visitor while another wild one (state 0) is close by.
        if (!heaven.getEntitiesOfClass(Nimbus.class,
            new AABB(player.blockPosition()).inflate(APART),
            n -> n.state() == 0).isEmpty()) return null;
        // Null when the generator isn't Heaven's or no place lies within 128 blocks horizontally.
        Place place = place(heaven, player.position());
        if (place == null) return null;
        RandomSource random = heaven.random;
        // Eight tries at a loaded spot with room around the body.
        for (int tries = 0; tries < 8; tries++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // A ring at 0.6 to 1.2 times the place's reach, 8 to 16 blocks above it.
            double reach = place.reach() * (0.6 + 0.6 * random.nextDouble());
            Vec3 at = new Vec3(
                place.at().getX() + 0.5 + Math.cos(angle) * reach,
                place.at().getY() + 8 + random.nextInt(9),
                place.at().getZ() + 0.5 + Math.sin(angle) * reach);
            // Never spawns into an unloaded chunk, which would force a load or drop the entity.
            if (!heaven.hasChunkAt(net.minecraft.core.BlockPos.containing(at))) continue;
            // Two extra blocks on every side keep the cloud clear of terrain, not just its own 1.2
            // by 0.8 body.
            if (!heaven.noCollision(
                NimbusContent.NIMBUS.getDimensions().makeBoundingBox(at).inflate(2.0))) continue;
            Nimbus nimbus = Nimbus.wild(heaven, at);
            // A refused add uses up that try and moves on to the next angle.
            if (heaven.addFreshEntity(nimbus)) return nimbus;
        }
        return null;
    }

    /// A spot clouds settle around, and how far from it they may appear:
    /// cloud anchors, celestial site landings, or the Heaven gate landing.
    /// Only with the Heaven chunk generator.
    private record Place(net.minecraft.core.BlockPos at, double reach) {}

    @Nullable
    private static Place place(ServerLevel heaven, Vec3 from) {
        // Anchors and sites come from the Heaven generator's seed, so any other generator yields
        // no place.
        if (!(heaven.getChunkSource().getGenerator() instanceof HeavenChunkGenerator gen)) {
            return null;
        }
        long seed = gen.worldSeed();
        int x = (int) from.x;
        int z = (int) from.z;
        // Same 128 as NEAR: a square window here, then the circular distance check below cuts it
        // to a disc.
        int radius = 128;
        java.util.ArrayList<Place> places = new java.util.ArrayList<>();
        for (HeavenClouds.Anchor anchor : HeavenClouds.anchors(
            seed, x - radius, z - radius, x + radius, z + radius)) {
            places.add(new Place(new net.minecraft.core.BlockPos(
                anchor.x(), anchor.y(), anchor.z()), 20));
        }
        for (net.minecraft.core.BlockPos origin : CelestialSites.intersecting(seed,
            x - radius, z - radius, x + radius, z + radius, 0)) {
            // Site landings allow the widest ring, anchors the narrowest.
            places.add(new Place(origin.offset(CelestialSites.LANDING), 34));
        }
        // The gate landing is always a candidate but still has to be within 128 blocks to be
        // chosen.
        places.add(new Place(RealmLandmarks.HEAVEN_GATE_LANDING, 28));

        Place best = null;
        // Squared distances, so the start value is 128 squared and farther places never win.
        double nearest = 128.0 * 128.0;
        for (Place place : places) {
            // Horizontal distance.
            double d = place.at().getCenter().distanceToSqr(from.x, place.at().getY(), from.z);
            if (d < nearest) {
                nearest = d;
                best = place;
            }
        }
        return best;
    }

    /// Charming a wild Nimbus: with Pure Heart at CHARM or more the player
    /// learns Call Nimbus (placed in the first free slot) and the cloud
    /// leaves; below that it only puffs.
    static void charm(ServerPlayer player, Nimbus nimbus) {
        dev.arcana.magic.server.MagicProfile profile =
            dev.arcana.magic.server.MagicServer.INSTANCE.profile(player);
        // Already known: a hotbar notice only, and the cloud stays.
        if (profile.spells.contains("arcana:call_nimbus")) {
            player.displayClientMessage(ArcanaText.tr("arcana.nimbus.charm.known")
                .withStyle(s -> s.withColor(GOLD)), true);
            return;
        }
        int heart = PureHeart.of(player);
        if (heart < PureHeart.CHARM) {
            player.displayClientMessage(ArcanaText.tr("arcana.nimbus.charm.shy",
                ArcanaText.num(heart), ArcanaText.num(PureHeart.MAX), ArcanaText.num(PureHeart.CHARM))
                .withStyle(s -> s.withColor(SHY)), false);
            NimbusContent.sound(nimbus, NimbusContent.PUFF, 0.6f, 0.6f);
            return;
        }
        // If the spell is missing from the catalog nothing is learned and the cloud stays, with no
        // message.
        if (MagicCatalog.INSTANCE.spell("arcana:call_nimbus") == null) return;
        profile.spells.add("arcana:call_nimbus");
        // Only the first six slots are searched; if all are full the spell is learned but not
        // slotted.
        for (int i = 0; i < 6; i++) {
            if (profile.slots[i] == null || profile.slots[i].isBlank()) {
                profile.slots[i] = "arcana:call_nimbus";
                break;
            }
        }
        // Saved and synced before the messages so the client already has the spell when the notice
        // arrives.
        profile.save(player);
        dev.arcana.magic.server.MagicServer.INSTANCE.sync(player, false);
        dev.arcana.magic.server.MagicServer.notice(player, "LEARNED",
            ArcanaText.spell("arcana:call_nimbus"));
        player.displayClientMessage(ArcanaText.tr("arcana.nimbus.charm.taken",
            ArcanaText.spell("arcana:call_nimbus"))
            .withStyle(s -> s.withColor(GOLD)), false);
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        Vec3 chest = nimbus.position().add(0, 0.5, 0);
        level.sendParticles(new DustParticleOptions(new Vector3f(1.0f, 0.86f, 0.35f), 1.2f),
            chest.x, chest.y, chest.z, 30, 0.8, 0.4, 0.8, 0.02);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
            chest.x, chest.y + 0.4, chest.z, 8, 0.7, 0.3, 0.7, 0.02);
        NimbusContent.sound(nimbus, NimbusContent.CHARM, 1.0f, 1.0f);
        // Leaving happens last, after particles and sound have been placed at the cloud's
        // position.
        nimbus.leave();
    }

    /// build nimbus reports the call state; build nimbus wild spawns a wild
    /// Nimbus six blocks ahead; build nimbus heart N sets the Pure Heart (0–100).
    @SubscribeEvent
    public static void commands(net.neoforged.neoforge.event.RegisterCommandsEvent event) {
        MagicCommandTargets.registerBuild(event, Commands.literal("build")
            .then(Commands.literal("nimbus")
                .requires(src -> src.hasPermission(2))
                .executes(ctx -> {
                    ServerPlayer player = MagicCommandTargets.player(ctx);
                    ctx.getSource().sendSuccess(() -> Component.literal(
                        player.getGameProfile().getName() + ": " + NimbusCall.debug(player)), false);
                    return 1;
                })
                .then(Commands.literal("wild")
                    .executes(ctx -> {
                        ServerPlayer player = MagicCommandTargets.player(ctx);
                        // Flattens the look vector so looking up or down still puts the cloud
                        // level ahead; looking straight up or down gives a zero vector after
                        // normalizing.
                        Vec3 at = player.position().add(player.getLookAngle().multiply(1, 0, 1)
                            .normalize().scale(6)).add(0, 1.5, 0);
                        Nimbus wild = Nimbus.wild(player.serverLevel(), at);
                        // Unlike natural spawning, no room check is done, so only the level's
                        // refusal shows up as no room.
                        boolean added = player.serverLevel().addFreshEntity(wild);
                        ctx.getSource().sendSuccess(() -> added
                            ? ArcanaText.tr("arcana.command.nimbus.wild.added", player.getName())
                            : ArcanaText.tr("arcana.command.nimbus.wild.no_room"), true);
                        return added ? 1 : 0;
                    }))
                .then(Commands.literal("heart")
                    .then(Commands.argument("value", IntegerArgumentType.integer(0, PureHeart.MAX))
                        .executes(ctx -> {
                            ServerPlayer player = MagicCommandTargets.player(ctx);
                            PureHeart.set(player, IntegerArgumentType.getInteger(ctx, "value"));
                            ctx.getSource().sendSuccess(() -> ArcanaText.tr(
                                "arcana.command.nimbus.heart", player.getName(),
                                ArcanaText.num(PureHeart.of(player)),
                                ArcanaText.num(PureHeart.MAX)), true);
                            return 1;
                        })))));
    }
}
