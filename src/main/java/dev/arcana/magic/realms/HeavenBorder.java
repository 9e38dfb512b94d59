package dev.arcana.magic.realms;

import dev.arcana.text.ArcanaText;

import java.util.List;

import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.border.BorderChangeListener;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Keeps Heaven's world border in step with the Overworld's, converted by the
 * ratio of the two dimensions' coordinate scales.  A listener on the Overworld
 * border re-derives Heaven's on every resize, lerp and recenter, and a check
 * once a second catches any target that moved anyway.
 *
 * <p>Players in Heaven who end up beyond the border are carried back to a cloud
 * landing, or else to a safe spot near the Heaven gate.  This also runs on
 * login, dimension change and respawn.  Spectators and creative players are
 * left alone.
 */
@EventBusSubscriber(modid = "arcana")
public final class HeavenBorder {

    /** Blocks a player may stray beyond the border before being carried back. */
    static final double STRAY = 2.0;

    private HeavenBorder() {}

    /** The factor Overworld border sizes are divided by to get Heaven's. */
    public static double scale(MinecraftServer server, ServerLevel heaven) {
        return heaven.dimensionType().coordinateScale() / server.overworld().dimensionType().coordinateScale();
    }

    /**
     * Highest priority, so the listener is attached and the border set before lower-priority
     * handlers of the same event run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void started(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        // mirror every later change of the Overworld border
        server.overworld().getWorldBorder().addListener(new Follower(server));
        apply(server);
    }

    /** Re-derives Heaven's border size from the Overworld's and sends it to everyone in Heaven. */
    public static void apply(MinecraftServer server) {
        ServerLevel heaven = server.getLevel(RealmTravel.HEAVEN);
        if (heaven == null) return;
        WorldBorder source = server.overworld().getWorldBorder();
        WorldBorder border = heaven.getWorldBorder();
        double scale = scale(server, heaven);
        // A positive remaining time means the Overworld border is still moving.
        long remaining = source.getLerpRemainingTime();
        // a running Overworld lerp is copied with the same remaining time
        if (remaining > 0) {
            border.lerpSizeBetween(source.getSize() / scale, source.getLerpTarget() / scale, remaining);
        } else {
            border.setSize(source.getSize() / scale);
        }
        // A full initialize packet is sent so that clients in Heaven get the size and any running
        // lerp in one message.
        ClientboundInitializeBorderPacket packet = new ClientboundInitializeBorderPacket(border);
        for (ServerPlayer player : heaven.players()) player.connection.send(packet);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // This runs once every 20 ticks.
        if (server.getTickCount() % 20 != 0) return;
        ServerLevel heaven = server.getLevel(RealmTravel.HEAVEN);
        if (heaven == null) return;
        // re-derive only when the Overworld's target has moved
        double target = server.overworld().getWorldBorder().getLerpTarget() / scale(server, heaven);
        // The tolerance absorbs floating-point noise, so apply runs only on a real change.
        if (Math.abs(heaven.getWorldBorder().getLerpTarget() - target) > 1.0e-6) apply(server);
        // The loop iterates over a copy because bringBack may transport players, which can change
        // Heaven's player list.
        for (ServerPlayer player : List.copyOf(heaven.players())) bringBack(player);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) arrive(player);
    }

    @SubscribeEvent
    public static void arrived(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) arrive(player);
    }

    @SubscribeEvent
    public static void respawned(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) arrive(player);
    }

    /** Sends a player arriving in Heaven the current border and carries them back if they are outside it. */
    private static void arrive(ServerPlayer player) {
        // Events fire for any dimension; only arrivals in Heaven are handled.
        if (!player.level().dimension().equals(RealmTravel.HEAVEN)) return;
        player.connection.send(new ClientboundInitializeBorderPacket(player.serverLevel().getWorldBorder()));
        bringBack(player);
    }

    /** Carries one straying player back inside; {@code true} when they were moved. */
    static boolean bringBack(ServerPlayer player) {
        if (!player.level().dimension().equals(RealmTravel.HEAVEN)) return false;
        if (!player.isAlive() || player.isSpectator() || player.isCreative()) return false;
        ServerLevel level = player.serverLevel();
        // The distance is negative outside the border. Players up to STRAY blocks beyond it are
        // left where they are.
        if (level.getWorldBorder().getDistanceToBorder(player) >= -STRAY) return false;

        // A cloud landing at the player's own x and z is tried first. The fallback is a safe spot
        // near the Heaven gate.
        Vec3 at = RealmTravel.cloudArrival(level, player, player.getX(), player.getZ());
        if (at == null) at = RealmTravel.safeNear(level, player,
                Vec3.atBottomCenterOf(RealmLandmarks.ensureHeavenGate(level)), false);
        // If no spot is found or transport fails, the player is not moved and false is returned.
        if (at == null || !RealmTravel.transport(player, level, at)) return false;
        player.displayClientMessage(ArcanaText.tr("arcana.heaven.border.set_down"), true);
        return true;
    }

    /** Re-applies Heaven's border whenever the Overworld border's size or centre changes. */
    private record Follower(MinecraftServer server) implements BorderChangeListener {

        @Override
        public void onBorderSizeSet(WorldBorder border, double size) {
            apply(server);
        }

        @Override
        public void onBorderSizeLerping(WorldBorder border, double oldSize, double newSize, long time) {
            apply(server);
        }

        @Override
        public void onBorderCenterSet(WorldBorder border, double x, double z) {
            apply(server);
        }

        @Override public void onBorderSetWarningTime(WorldBorder border, int time) {}
        @Override public void onBorderSetWarningBlocks(WorldBorder border, int blocks) {}
        @Override public void onBorderSetDamagePerBlock(WorldBorder border, double damage) {}
        @Override public void onBorderSetDamageSafeZOne(WorldBorder border, double blocks) {}
    }
}
