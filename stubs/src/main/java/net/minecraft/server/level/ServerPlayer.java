// Stand-in for Minecraft's ServerPlayer: a connected player on the server (its connection, game mode, respawn point, dimension moves).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player implements net.minecraft.commands.CommandSource {
    // Where what a player is shown goes, with that player and whether it is an action-bar line (the stand-in's start prints it);
    // set by whoever runs the server.
    public interface MessageSink {
        void accept(ServerPlayer player, Component message, boolean overlay);
    }

    private static MessageSink messageSink = (player, message, overlay) -> { };

    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    public boolean wonGame;
    private final net.minecraft.server.PlayerAdvancements advancements = new net.minecraft.server.PlayerAdvancements();
    private ClientInformation clientInformation;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;
    private boolean isChangingDimension;
    private boolean disconnected;
    private Component tabListDisplayName;
    private boolean hasTabListName;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        moveTo(level.getSharedSpawnPos(), level.getSharedSpawnAngle(), 0.0F);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.clientInformation = clientInformation;
        // The inventory's changed slots go to the player's client.
        inventoryMenu.setSynchronizer((menu, slot, stack) -> {
            if (connection != null) connection.send(new net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket(menu.containerId, menu.incrementStateId(), slot, stack));
        });
    }

    public static void setMessageSink(MessageSink sink) {
        messageSink = sink;
    }

    public net.minecraft.server.PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public ChatVisiblity getChatVisibility() {
        return clientInformation.chatVisibility();
    }

    // ---- messages: handed to the sink as plain text, and sent to the player's client

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        messageSink.accept(this, message, overlay);
        if (connection != null) connection.send(new net.minecraft.network.protocol.game.ClientboundSystemChatPacket(message, overlay));
    }

    // A chat line reaches this player (decorated with its sender's name as the chat type says); its client gets the line.
    public void sendChatMessage(net.minecraft.network.chat.OutgoingChatMessage message, boolean filtered, net.minecraft.network.chat.ChatType.Bound type) {
        messageSink.accept(this, type.decorate(message.content()), false);
        if (connection == null) return;
        connection.send(message instanceof net.minecraft.network.chat.OutgoingChatMessage.Player player
                ? new net.minecraft.network.protocol.game.ClientboundPlayerChatPacket(player.message(), type)
                : new net.minecraft.network.protocol.game.ClientboundDisguisedChatPacket(message.content(), type));
    }

    public void displayClientMessage(Component message, boolean overlay) {
        sendSystemMessage(message, overlay);
    }

    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return true; }

    // The player's command permission level: an operator's level, else 0.
    public int getPermissionLevel() {
        return server.getProfilePermissions(getGameProfile());
    }

    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(this, position(), new net.minecraft.world.phys.Vec2(getXRot(), getYRot()), serverLevel(),
                getPermissionLevel(), getGameProfile().getName(), getDisplayName(), server, this);
    }

    // ---- game mode

    public boolean setGameMode(GameType mode) {
        return gameMode.changeGameModeForPlayer(mode);
    }

    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    // ---- respawn point

    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }
    public BlockPos getRespawnPosition() { return respawnPosition; }
    public float getRespawnAngle() { return respawnAngle; }
    public boolean isRespawnForced() { return respawnForced; }

    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerSetSpawnEvent(
                this, pos == null ? Level.OVERWORLD : dimension, pos, forced)).isCanceled()) return;
        if (pos == null) {
            this.respawnDimension = Level.OVERWORLD;
            this.respawnPosition = null;
            this.respawnAngle = 0.0F;
            this.respawnForced = false;
            return;
        }
        this.respawnDimension = dimension;
        this.respawnPosition = pos.immutable();
        this.respawnAngle = angle;
        this.respawnForced = forced;
        // Minecraft skips this message when the point is the same as before; this stub sends it on
        // every call.
        if (sendMessage) sendSystemMessage(Component.translatable("block.minecraft.set_spawn"));
    }

    // ---- connection state

    public boolean hasDisconnected() { return disconnected; }
    /**
     * Only the flag is set; Minecraft's disconnect also ejects passengers and gets a sleeping
     * player out of bed.
     */
    public void disconnect() { disconnected = true; }
    public boolean isChangingDimension() { return isChangingDimension; }

    // The name shown in the tab list (null: the display name): NeoForge's PlayerEvent.TabListNameFormat decides it once, until refreshed.
    public Component getTabListDisplayName() {
        if (!hasTabListName) {
            tabListDisplayName = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.player.PlayerEvent.TabListNameFormat(this)).getDisplayName();
            hasTabListName = true;
        }
        return tabListDisplayName;
    }

    public void refreshTabListName() {
        hasTabListName = false;
    }

    // A move within its level goes through its connection (its client is told, and the chunks around the new place load).
    @Override
    public void teleportTo(double x, double y, double z) {
        if (connection == null) {
            super.teleportTo(x, y, z);
            return;
        }
        connection.teleport(x, y, z, getYRot(), getXRot());
        for (net.minecraft.world.entity.Entity p : getPassengers()) p.setPos(x, y + getBbHeight(), z);
    }

    // ---- moving between levels

    // Another level is a change of dimension; within its own level the move goes through its connection.
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != level()) {
            changeDimension(new net.minecraft.world.level.portal.DimensionTransition(level, new net.minecraft.world.phys.Vec3(x, y, z),
                    net.minecraft.world.phys.Vec3.ZERO, yRot, xRot, net.minecraft.world.level.portal.DimensionTransition.DO_NOTHING));
        } else {
            connection.teleport(x, y, z, yRot, xRot);
        }
    }

    // A teleport to a place: within its level through its connection (its client is told), else over to the other level.
    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, java.util.Set<net.minecraft.world.entity.RelativeMovement> relative,
            float yRot, float xRot) {
        if (connection == null) return super.teleportTo(level, x, y, z, relative, yRot, xRot);
        if (level == level()) connection.teleport(x, y, z, yRot, xRot, relative);
        else teleportTo(level, x, y, z, yRot, xRot);
        setYHeadRot(yRot);
        return true;
    }

    // Moves the player to the transition's level and place, with its speed, unless NeoForge's EntityTravelToDimensionEvent
    // is cancelled; the transition's follow-up runs after.
    public net.minecraft.world.entity.Entity changeDimension(net.minecraft.world.level.portal.DimensionTransition transition) {
        ServerLevel target = transition.newLevel();
        if (isRemoved() || target == null) return null;
        if (!net.neoforged.neoforge.common.CommonHooks.onTravelToDimension(this, target.dimension())) return null;
        if (target != level()) {
            isChangingDimension = true;
            ServerLevel from = serverLevel();
            from.removeEntityFromStore(this);
            setServerLevel(target);
            moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
            // The client makes its player anew in the new level, then is told where it stands.
            if (connection != null) connection.send(new net.minecraft.network.protocol.game.ClientboundRespawnPacket(target.dimensionType(), target.dimension()));
            target.addFreshEntity(this);
            if (connection != null) connection.teleport(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
            isChangingDimension = false;
            net.neoforged.neoforge.event.EventHooks.firePlayerChangedDimensionEvent(this, from.dimension(), target.dimension());
        } else {
            connection.teleport(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
        }
        setDeltaMovement(transition.speed());
        transition.postDimensionTransition().onTransition(this);
        return this;
    }

    // Where the player respawns: its respawn point when set, else its level's spawn; the level is the respawn dimension's.
    public net.minecraft.world.level.portal.DimensionTransition findRespawnPositionAndUseSpawnBlock(boolean keepInventory,
            net.minecraft.world.level.portal.DimensionTransition.PostDimensionTransition post) {
        ServerLevel level = server.getLevel(respawnDimension);
        if (level == null) level = server.overworld();
        // Minecraft checks that the bed or anchor at the point still stands and uses an anchor's
        // charge; this stub takes the stored point as it is.
        if (respawnPosition != null) {
            return new net.minecraft.world.level.portal.DimensionTransition(level, net.minecraft.world.phys.Vec3.atBottomCenterOf(respawnPosition),
                    net.minecraft.world.phys.Vec3.ZERO, respawnAngle, 0.0F, post);
        }
        return new net.minecraft.world.level.portal.DimensionTransition(server.overworld(), this, post);
    }

    // What the player's client says it steers with (while riding): kept for whatever it rides.
    public void setPlayerInput(float strafe, float forward, boolean jumping, boolean sneaking) {
        xxa = strafe;
        zza = forward;
        setJumping(jumping);
        setShiftKeyDown(sneaking);
    }

    // Recipes the player has unlocked, by id.
    private final java.util.Set<net.minecraft.resources.ResourceLocation> knownRecipes = new java.util.HashSet<>();

    /**
     * Ids are only stored; unlike Minecraft, the client is sent no recipe packet and no
     * advancement trigger fires.
     */
    public int awardRecipesByKey(java.util.List<net.minecraft.resources.ResourceLocation> recipes) {
        int added = 0;
        for (net.minecraft.resources.ResourceLocation id : recipes) {
            if (server.getRecipeManager().byKey(id).isPresent() && knownRecipes.add(id)) added++;
        }
        return added;
    }

    // The level decides (its border, the server's spawn protection).
    @Override
    public boolean mayInteract(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        return super.mayInteract(level, pos) && level.mayInteract(this, pos);
    }

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    // The level's entity tick: the open menu sends its changes; the player's full tick runs from its connection once a server tick.
    @Override
    public void tick() {
        containerMenu.broadcastChanges();
    }

    public void doTick() {
        super.tick();
    }

    public void setServerLevel(ServerLevel level) {
        setLevel(level);
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    // The new player after a respawn (or the way back from the End, keepEverything) takes over from the old one: all of it, or
    // what survives death (inventory and experience under keepInventory or for a spectator; game mode, respawn point and
    // NeoForge's "PlayerPersisted" data always). NeoForge's PlayerEvent.Clone follows.
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        // Minecraft also hands over the ender chest contents here; this stub does not.
        setGameMode(that.gameMode.getGameModeForPlayer());
        if (keepEverything || level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY) || that.isSpectator()) {
            getInventory().load(that.getInventory().save(new net.minecraft.nbt.ListTag()));
            experienceLevel = that.experienceLevel;
            totalExperience = that.totalExperience;
            experienceProgress = that.experienceProgress;
        }
        if (keepEverything) {
            setHealth(that.getHealth());
            foodData = that.foodData;
            for (net.minecraft.world.effect.MobEffectInstance effect : that.getActiveEffects()) addEffect(new net.minecraft.world.effect.MobEffectInstance(effect));
            getPersistentData().merge(that.getPersistentData());
        } else if (that.getPersistentData().contains("PlayerPersisted")) {
            getPersistentData().put("PlayerPersisted", that.getPersistentData().get("PlayerPersisted").copy());
        }
        respawnDimension = that.respawnDimension;
        respawnPosition = that.respawnPosition;
        respawnAngle = that.respawnAngle;
        respawnForced = that.respawnForced;
        setLastDeathLocation(that.getLastDeathLocation());
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone(this, that, !keepEverything));
    }

    // ---- menus: each opened menu gets the next container id (1..100) and its client is told; closing goes back to the inventory

    private int containerCounter;

    @Override
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) {
        return openMenu(provider, null);
    }

    // The client is told to open the menu's screen; NeoForge's extra data, when given, is written for the client's copy of the menu.
    @Override
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider, Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return java.util.OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        net.minecraft.world.inventory.AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return java.util.OptionalInt.empty();
        containerMenu = menu;
        net.minecraft.network.RegistryFriendlyByteBuf data = extraData == null ? null
                : new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), registryAccess());
        if (data != null) extraData.accept(data);
        if (connection != null) connection.send(new net.minecraft.network.protocol.game.ClientboundOpenScreenPacket(menu.containerId, menu.getType(), provider.getDisplayName(), data));
        return java.util.OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        containerMenu.removed(this);
        super.closeContainer();
    }

    // ---- saving: what Player keeps, plus the level it is in, its game mode and its respawn point

    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Dimension", level().dimension().location().toString());
        // Written as the enum name, while Minecraft stores the game type's number under this key.
        tag.putString("playerGameType", gameMode.getGameModeForPlayer().name());
        if (respawnPosition != null) {
            tag.putInt("SpawnX", respawnPosition.getX());
            tag.putInt("SpawnY", respawnPosition.getY());
            tag.putInt("SpawnZ", respawnPosition.getZ());
            tag.putFloat("SpawnAngle", respawnAngle);
            tag.putBoolean("SpawnForced", respawnForced);
            tag.putString("SpawnDimension", respawnDimension.location().toString());
        }
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("playerGameType")) setGameMode(GameType.valueOf(tag.getString("playerGameType")));
        if (tag.contains("SpawnX")) {
            respawnPosition = new BlockPos(tag.getInt("SpawnX"), tag.getInt("SpawnY"), tag.getInt("SpawnZ"));
            respawnAngle = tag.getFloat("SpawnAngle");
            respawnForced = tag.getBoolean("SpawnForced");
            respawnDimension = ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
                    net.minecraft.resources.ResourceLocation.parse(tag.getString("SpawnDimension")));
        }
    }
}
